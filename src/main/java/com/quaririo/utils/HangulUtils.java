package com.quaririo.utils;

/**
 * Korean initial-sound (choseong) helpers for the index sections and the contact/country search,
 * where a name can be found by the initial consonants of its syllables ("ㅎㄱㄷ" finds "홍길동").
 */
public class HangulUtils {

    private static final char HANGUL_FIRST = 0xAC00;
    private static final char HANGUL_LAST = 0xD7A3;
    // syllable = FIRST + (choseong * 21 + jungseong) * 28 + jongseong
    private static final int SYLLABLES_PER_CHOSEONG = 21 * 28;

    /** The 19 initial consonants in syllable order, as compatibility jamo. */
    private static final char[] CHOSEONG = { 'ㄱ', 'ㄲ', 'ㄴ', 'ㄷ', 'ㄸ', 'ㄹ', 'ㅁ', 'ㅂ', 'ㅃ', 'ㅅ', 'ㅆ', 'ㅇ', 'ㅈ', 'ㅉ', 'ㅊ', 'ㅋ', 'ㅌ', 'ㅍ', 'ㅎ' };

    /**
     * The section keys of the index bar, one per plain consonant; double consonants file under
     * their plain one. Callers add their own catch-all section ("기타") after these.
     */
    public static final String[] INITIAL_HANGUL_SECTION = { "ㄱ", "ㄴ", "ㄷ", "ㄹ", "ㅁ", "ㅂ", "ㅅ", "ㅇ", "ㅈ", "ㅊ", "ㅋ", "ㅌ", "ㅍ", "ㅎ" };

    /**
     * The consonants on each dial-pad digit (index = digit) of the Korean 천지인 keypad: a key
     * pressed once, twice or three times. Digits 1 to 3 carry vowels, so they have none.
     */
    public static final String[] INITIAL_HANGUL_KEYPAD = { "ㅇㅁ", "", "", "", "ㄱㅋㄲ", "ㄴㄹ", "ㄷㅌㄸ", "ㅂㅍㅃ", "ㅅㅎㅆ", "ㅈㅊㅉ" };

    private static boolean isSyllable(char c) {
        return c >= HANGUL_FIRST && c <= HANGUL_LAST;
    }

    private static boolean isChoseong(char c) {
        for (char cho : CHOSEONG) {
            if (cho == c) {
                return true;
            }
        }
        return false;
    }

    private static char choseongOf(char syllable) {
        return CHOSEONG[(syllable - HANGUL_FIRST) / SYLLABLES_PER_CHOSEONG];
    }

    private static char plain(char choseong) {
        switch (choseong) {
        case 'ㄲ':
            return 'ㄱ';
        case 'ㄸ':
            return 'ㄷ';
        case 'ㅃ':
            return 'ㅂ';
        case 'ㅆ':
            return 'ㅅ';
        case 'ㅉ':
            return 'ㅈ';
        default:
            return choseong;
        }
    }

    private static boolean matches(char textChar, char keyChar) {
        if (Character.toLowerCase(textChar) == Character.toLowerCase(keyChar)) {
            return true;
        }
        return isChoseong(keyChar) && isSyllable(textChar) && choseongOf(textChar) == keyChar;
    }

    /**
     * Returns text made searchable for key: where key occurs in text, letting each bare consonant
     * of key stand for a syllable starting with it (and letters match in any case), that part of
     * text is replaced by key itself, so text.indexOf(key) >= 0 tells a match. "김철수" with key
     * "ㄱㅊ" gives "ㄱㅊ수", with "김ㅊ" gives "김ㅊ수". Without a match text comes back unchanged.
     * Never null.
     */
    public static String getHangulInitialSound(String text, String key) {
        if (text == null) {
            return "";
        }
        if (key == null || key.length() == 0 || key.length() > text.length()) {
            return text;
        }
        for (int start = 0; start + key.length() <= text.length(); start++) {
            boolean found = true;
            for (int i = 0; i < key.length(); i++) {
                if (!matches(text.charAt(start + i), key.charAt(i))) {
                    found = false;
                    break;
                }
            }
            if (found) {
                return text.substring(0, start) + key + text.substring(start + key.length());
            }
        }
        return text;
    }

    /**
     * The section key (one of INITIAL_HANGUL_SECTION) of a name: the initial consonant of its
     * first character, a double consonant giving its plain one; "" when the name does not start
     * with Hangul.
     */
    public static String getHangulChosung(String name) {
        if (name == null) {
            return "";
        }
        String trimmed = name.trim();
        if (trimmed.length() == 0) {
            return "";
        }
        char first = trimmed.charAt(0);
        if (isSyllable(first)) {
            return String.valueOf(plain(choseongOf(first)));
        }
        if (isChoseong(first)) {
            return String.valueOf(plain(first));
        }
        return "";
    }

    /**
     * The initials of a name for a placeholder picture: the initial consonant of every Hangul
     * syllable ("홍길동" gives "ㅎㄱㄷ"), and the capital first letter of every other word
     * ("John Smith" gives "JS").
     */
    public static String getHangulInitialChoSung(String name) {
        StringBuilder initials = new StringBuilder();
        if (name == null) {
            return "";
        }
        boolean wordStart = true;
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            if (Character.isWhitespace(c)) {
                wordStart = true;
                continue;
            }
            if (isSyllable(c)) {
                initials.append(choseongOf(c));
            } else if (wordStart && Character.isLetterOrDigit(c)) {
                initials.append(Character.toUpperCase(c));
            }
            wordStart = false;
        }
        return initials.toString();
    }
}
