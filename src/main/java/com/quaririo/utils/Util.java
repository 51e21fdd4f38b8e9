package com.quaririo.utils;

/**
 * Small conversions for values the app keeps as preference strings.
 */
public class Util {

    /** The number a stored string holds, or 0 when it is empty or not a number. */
    public static Double parseDouble(String value) {
        try {
            return Double.valueOf(value.trim());
        } catch (NullPointerException | NumberFormatException e) {
            return 0.0;
        }
    }
}
