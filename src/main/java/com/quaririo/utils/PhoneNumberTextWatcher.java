package com.quaririo.utils;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Formats a Korean phone number with dashes as it is typed or set: "02-123-4567",
 * "010-1234-5678", "1588-1234", "123-4567". Text holding anything but digits and dashes (a '+',
 * '*', '#', a SIP name) is left alone, as is a number too long for these patterns.
 */
public class PhoneNumberTextWatcher implements TextWatcher {

    private boolean formatting;

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        if (formatting) {
            return;
        }
        String current = s.toString();
        if (!current.matches("[0-9-]*")) {
            return;
        }
        String digits = current.replace("-", "");
        String formatted = format(digits);
        if (formatted == null) {
            formatted = digits;
        }
        if (!formatted.equals(current)) {
            formatting = true;
            s.replace(0, s.length(), formatted);
            formatting = false;
        }
    }

    /** The dashed form of a digit string, or null when no pattern fits. */
    private static String format(String digits) {
        int n = digits.length();
        if (digits.startsWith("02")) {
            return withPrefix("02", digits.substring(2));
        }
        if (digits.startsWith("0")) {
            if (n <= 3) {
                return digits;
            }
            return withPrefix(digits.substring(0, 3), digits.substring(3));
        }
        if (digits.startsWith("1")) {
            // service numbers such as 1588-1234
            if (n <= 4) {
                return digits;
            }
            return n <= 8 ? digits.substring(0, 4) + "-" + digits.substring(4) : null;
        }
        // a local number without area code
        if (n <= 3) {
            return digits;
        }
        if (n <= 7) {
            return digits.substring(0, 3) + "-" + digits.substring(3);
        }
        return n == 8 ? digits.substring(0, 4) + "-" + digits.substring(4) : null;
    }

    private static String withPrefix(String prefix, String rest) {
        int n = rest.length();
        if (n == 0) {
            return prefix;
        }
        if (n <= 3) {
            return prefix + "-" + rest;
        }
        if (n <= 7) {
            return prefix + "-" + rest.substring(0, 3) + "-" + rest.substring(3);
        }
        if (n == 8) {
            return prefix + "-" + rest.substring(0, 4) + "-" + rest.substring(4);
        }
        return null;
    }
}
