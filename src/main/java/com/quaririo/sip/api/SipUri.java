package com.quaririo.sip.api;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parsing of SIP contacts ("Name" <sip:user@domain;params>) and phone numbers.
 */
public class SipUri {
    private static final Pattern SIP_CONTACT = Pattern.compile(
            "^\\s*(?:\"?([^\"<]*?)\"?\\s*<)?(sips?):([^@;>]+)(?:@([^;>]+))?.*$", Pattern.CASE_INSENSITIVE);
    private static final Pattern PHONE_NUMBER = Pattern.compile("^\\+?[0-9*#()\\- ]*[0-9][0-9*#()\\- ]*$");

    public static class ParsedSipContactInfos {
        public String displayName;
        public String userName;
        public String domain;
    }

    /** A dialable number: digits with an optional leading +, and *, #, dashes, spaces or brackets. */
    public static boolean isPhoneNumber(String number) {
        return number != null && PHONE_NUMBER.matcher(number.trim()).matches();
    }

    /** Splits a contact into display name, user and domain; a bare "user" gives only the user. */
    public static ParsedSipContactInfos parseSipContact(String sipContact) {
        ParsedSipContactInfos infos = new ParsedSipContactInfos();
        if (sipContact == null) {
            return infos;
        }
        Matcher m = SIP_CONTACT.matcher(sipContact);
        if (m.matches()) {
            String display = m.group(1);
            infos.displayName = (display != null && display.trim().length() > 0) ? display.trim() : null;
            infos.userName = m.group(3);
            infos.domain = m.group(4);
        } else {
            infos.userName = sipContact.replaceAll("[<>\"]", "").trim();
        }
        return infos;
    }

    /** What to show for a contact: its display name, else its user part, else the contact itself. */
    public static String getDisplayedSimpleContact(String sipContact) {
        ParsedSipContactInfos infos = parseSipContact(sipContact);
        if (infos.displayName != null) {
            return infos.displayName;
        }
        if (infos.userName != null && infos.userName.length() > 0) {
            return infos.userName;
        }
        return sipContact;
    }
}
