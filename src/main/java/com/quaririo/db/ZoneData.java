package com.quaririo.db;

import android.content.ContentValues;

/**
 * One row of the zones table: a place (latitude, longitude) where a number was called, and its
 * distance in metres; DBManager.updateScoreZone scores numbers with a zone within 2000 m.
 */
public class ZoneData {

    public static final String FIELD_ZONE_ID = "_id";
    public static final String FIELD_NUMBER = "number";
    public static final String FIELD_LATITUDE = "latitude";
    public static final String FIELD_LONGITUDE = "longitude";
    public static final String FIELD_DISTANCE = "distance";

    private final String number;
    private final Double latitude;
    private final Double longitude;
    private final int distance;

    public ZoneData(String number, Double latitude, Double longitude, int distance) {
        this.number = number;
        this.latitude = latitude;
        this.longitude = longitude;
        this.distance = distance;
    }

    public ContentValues getContentValues() {
        ContentValues values = new ContentValues();
        values.put(FIELD_NUMBER, number);
        values.put(FIELD_LATITUDE, latitude);
        values.put(FIELD_LONGITUDE, longitude);
        values.put(FIELD_DISTANCE, distance);
        return values;
    }
}
