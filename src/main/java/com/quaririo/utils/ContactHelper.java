package com.quaririo.utils;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.PhoneLookup;
import android.provider.ContactsContract.RawContacts;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Looks numbers up in the device contacts. Names are cached per number (found or not) until
 * listClear, which screens call when they come back, since contacts may have changed meanwhile.
 * Without the contacts permission every lookup finds nothing.
 */
public class ContactHelper {

    private static final String THIS_FILE = "ContactHelper";

    private static final Map<String, String> nameCache = new HashMap<String, String>();

    public static void listClear() {
        synchronized (nameCache) {
            nameCache.clear();
        }
    }

    /**
     * The contacts matching the number, with the columns _id (the contact id) and display_name;
     * null when the number is empty or the lookup fails.
     */
    public static Cursor getContactsByPhoneNumber(Context context, String number) {
        if (TextUtils.isEmpty(number)) {
            return null;
        }
        Uri uri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
        try {
            return context.getContentResolver().query(uri, new String[] { PhoneLookup._ID, PhoneLookup.DISPLAY_NAME }, null, null, null);
        } catch (Exception e) {
            Log.e(THIS_FILE, "getContactsByPhoneNumber", e);
            return null;
        }
    }

    /**
     * The display name of the contact with this number, or null when there is none.
     */
    public static String getContactsNameByPhoneNumber(Context context, String number) {
        if (TextUtils.isEmpty(number)) {
            return null;
        }
        synchronized (nameCache) {
            if (nameCache.containsKey(number)) {
                return nameCache.get(number);
            }
        }

        String name = null;
        Cursor cursor = getContactsByPhoneNumber(context, number);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    name = cursor.getString(cursor.getColumnIndex(PhoneLookup.DISPLAY_NAME));
                }
            } finally {
                cursor.close();
            }
        }

        synchronized (nameCache) {
            nameCache.put(number, name);
        }
        return name;
    }

    /**
     * The photo of the contact with this number, or null when there is no contact or no photo.
     */
    public static Uri getPhotoUriByPhoneNumber(Context context, String number) {
        if (TextUtils.isEmpty(number)) {
            return null;
        }
        Uri uri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, new String[] { PhoneLookup.PHOTO_URI }, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                String photo = cursor.getString(0);
                if (!TextUtils.isEmpty(photo)) {
                    return Uri.parse(photo);
                }
            }
        } catch (Exception e) {
            Log.e(THIS_FILE, "getPhotoUriByPhoneNumber", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * The label of a phone type (ContactsContract Phone.TYPE_*); a type the platform does not know
     * gets the generic "custom" label.
     */
    public static String getPhoneTypeName(Context context, int phoneType) {
        return Phone.getTypeLabel(context.getResources(), phoneType, "").toString();
    }

    /**
     * Adds a contact named name holding number, so that the phone app shows that name while the
     * number is dialled. removeDirectNumber takes it away again.
     */
    public static void addDirectNumber(Context context, String name, String number) {
        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
        ops.add(ContentProviderOperation.newInsert(RawContacts.CONTENT_URI)
                .withValue(RawContacts.ACCOUNT_TYPE, null)
                .withValue(RawContacts.ACCOUNT_NAME, null)
                .build());
        ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                .withValue(ContactsContract.Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE)
                .withValue(StructuredName.DISPLAY_NAME, name)
                .build());
        ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                .withValue(ContactsContract.Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE)
                .withValue(Phone.NUMBER, number)
                .withValue(Phone.TYPE, Phone.TYPE_OTHER)
                .build());
        try {
            context.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
        } catch (Exception e) {
            Log.e(THIS_FILE, "addDirectNumber", e);
        }
        listClear();
    }

    /**
     * Deletes the contacts named name that hold number (those addDirectNumber added).
     */
    public static void removeDirectNumber(Context context, String name, String number) {
        ContentResolver resolver = context.getContentResolver();
        Cursor cursor = null;
        try {
            cursor = resolver.query(Phone.CONTENT_URI, new String[] { Phone.RAW_CONTACT_ID },
                    Phone.DISPLAY_NAME + "=? AND " + Phone.NUMBER + "=?", new String[] { name, number }, null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    long rawId = cursor.getLong(0);
                    resolver.delete(RawContacts.CONTENT_URI.buildUpon()
                            .appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true").build(),
                            RawContacts._ID + "=?", new String[] { String.valueOf(rawId) });
                }
            }
        } catch (Exception e) {
            Log.e(THIS_FILE, "removeDirectNumber", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        listClear();
    }
}
