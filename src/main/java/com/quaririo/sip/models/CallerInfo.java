package com.quaririo.sip.models;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import com.quaririo.sip.api.SipUri;
import com.quaririo.utils.Log;

/**
 * Who is on the other end of a call: the address book entry for the remote number, if any.
 */
public class CallerInfo {
    private static final String THIS_FILE = "CallerInfo";

    /** The remote user is a phone number. */
    private static final int CALL_TYPE_PHONE = 1;
    /** The remote user is a SIP address, not a number (nothing to dial or text back). */
    private static final int CALL_TYPE_SIP = 2;

    public String name;
    public String phoneNumber;
    public int callType;

    /**
     * Looks the remote user of sipUri up in the contacts. A number found there gives the contact's
     * name and number; one not found gives the number alone; a SIP address gives its display name.
     * Null when sipUri carries no user.
     */
    public static CallerInfo getCallerInfoFromSipUri(Context context, String sipUri) {
        SipUri.ParsedSipContactInfos parsed = SipUri.parseSipContact(sipUri);
        if (parsed.userName == null || parsed.userName.length() == 0) {
            return null;
        }
        CallerInfo info = new CallerInfo();
        if (!SipUri.isPhoneNumber(parsed.userName)) {
            info.callType = CALL_TYPE_SIP;
            info.name = parsed.displayName;
            info.phoneNumber = parsed.userName;
            return info;
        }
        info.callType = CALL_TYPE_PHONE;
        info.phoneNumber = parsed.userName;
        Cursor cursor = null;
        try {
            Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(parsed.userName));
            cursor = context.getContentResolver().query(uri, new String[] {
                    ContactsContract.PhoneLookup.DISPLAY_NAME, ContactsContract.PhoneLookup.NUMBER }, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                info.name = cursor.getString(0);
                if (cursor.getString(1) != null) {
                    info.phoneNumber = cursor.getString(1);
                }
            }
        } catch (Exception e) {
            Log.e(THIS_FILE, "contact lookup failed", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return info;
    }
}
