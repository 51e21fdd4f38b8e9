package com.quaririo.sip.utils.contacts;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import java.util.ArrayList;

/**
 * Contact lookups that differ by contacts API; ContactsUtils5 implements them on ContactsContract.
 */
public abstract class ContactsWrapper {
    /** The contact's photo, or null when there is none. */
    public abstract Bitmap getContactPhoto(Context context, Uri contactUri, Integer defaultPhotoId);

    /** The phone numbers (and SIP addresses, type "sip") of one contact. */
    public abstract ArrayList<Phone> getPhoneNumbers(Context context, String contactId);

    public static class Phone {
        public final String number;
        public final String type;

        public Phone(String number, String type) {
            this.number = number;
            this.type = type;
        }
    }
}
