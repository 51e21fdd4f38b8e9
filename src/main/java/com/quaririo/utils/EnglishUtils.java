package com.quaririo.utils;

/**
 * Alphabetical index sections for names outside Korean; callers add their own catch-all "#".
 */
public class EnglishUtils {

    public static final String[] INITIAL_ENGLISH_SECTION = { "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M",
            "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z" };

    /**
     * The section of a name: its first letter in upper case (A to Z), or "#" for anything else.
     */
    public static String getEnglishChar(String name) {
        if (name == null) {
            return "#";
        }
        String trimmed = name.trim();
        if (trimmed.length() == 0) {
            return "#";
        }
        char first = Character.toUpperCase(trimmed.charAt(0));
        if (first >= 'A' && first <= 'Z') {
            return String.valueOf(first);
        }
        return "#";
    }
}
