package com.quaririo.db;

import android.content.ContentValues;

/**
 * One row of the favorites table. The column names double as Intent extra keys (Contacts to Dial).
 * field1 holds the register type ("AUTO" or "MANUAL"), field2 the memo; search_number is the key
 * getFavoriteByPhone looks up, density the sort weight.
 */
public class FavoritesData {

    public static final String FIELD_PK = "_id";
    public static final String FIELD_DISPLAYNAME = "display_name";
    // Must differ from ScoreData.FIELD_NUMBER: DBManager selects unqualified columns from a join
    // of favorites and scores.
    public static final String FIELD_PHONENUMBER = "phone_number";
    public static final String FIELD_UID = "uid";
    public static final String FIELD_IDENTIFIER = "identifier";
    public static final String FIELD_SEARCH_NUMBER = "search_number";
    public static final String FIELD_DENSITY = "density";
    public static final String FIELD_FIELD1 = "field1";
    public static final String FIELD_FIELD2 = "field2";

    private final String displayName;
    private final String phoneNumber;
    private final String uid;
    private final String identifier;
    private final String searchNumber;
    private final String field1;
    private final String field2;
    private final int density;

    public FavoritesData(String displayName, String phoneNumber, String uid, String identifier, String searchNumber, String field1, String field2, int density) {
        this.displayName = displayName;
        this.phoneNumber = phoneNumber;
        this.uid = uid;
        this.identifier = identifier;
        this.searchNumber = searchNumber;
        this.field1 = field1;
        this.field2 = field2;
        this.density = density;
    }

    public ContentValues getContentValues() {
        ContentValues values = new ContentValues();
        values.put(FIELD_DISPLAYNAME, displayName);
        values.put(FIELD_PHONENUMBER, phoneNumber);
        values.put(FIELD_UID, uid);
        values.put(FIELD_IDENTIFIER, identifier);
        values.put(FIELD_SEARCH_NUMBER, searchNumber);
        values.put(FIELD_DENSITY, density);
        values.put(FIELD_FIELD1, field1);
        values.put(FIELD_FIELD2, field2);
        return values;
    }
}
