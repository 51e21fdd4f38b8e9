package com.quaririo.ui;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

/**
 * The device contacts for the tests (Robolectric has no contacts provider): the phone rows the test
 * adds, answered for the phone list and for a lookup by number.
 */
public class PhoneBook extends ContentProvider {
    private static final List<String[]> rows = new ArrayList<>();

    /** Installs an empty phone book under the contacts authority. */
    public static void install() {
        rows.clear();
        ProviderInfo info = new ProviderInfo();
        info.authority = ContactsContract.AUTHORITY;
        Robolectric.buildContentProvider(PhoneBook.class).create(info);
    }

    public static void add(String name, String number) {
        rows.add(new String[] { String.valueOf(rows.size() + 1), name, number });
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        String lookup = uri.getPath().startsWith("/phone_lookup/") ? uri.getLastPathSegment().replaceAll("\\D", "") : null;
        if (projection == null) projection = new String[] { Phone._ID, Phone.DISPLAY_NAME, Phone.NUMBER };
        MatrixCursor c = new MatrixCursor(projection);
        for (String[] row : rows) {
            if (lookup != null && !row[2].replaceAll("\\D", "").equals(lookup)) continue;
            Object[] values = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) {
                String col = projection[i];
                if (col.equals(Phone._ID) || col.equals(Phone.CONTACT_ID) || col.equals(Phone.RAW_CONTACT_ID)) values[i] = row[0];
                else if (col.equals(Phone.DISPLAY_NAME)) values[i] = row[1];
                else if (col.equals(Phone.NUMBER)) values[i] = row[2];
            }
            c.addRow(values);
        }
        return c;
    }

    @Override public String getType(Uri uri) { return null; }
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String s, String[] a) { return 0; }
    @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
}
