package com.quaririo.db;

import android.content.ContentValues;

/**
 * One row of the travel_step table: a photo taken abroad, with its place and dates, filed under a
 * travel category (category_num). date is the photo's original EXIF date time, simple_date its
 * "yyyy.MM.dd" day.
 */
public class TravelStepData {

    public static final String FIELD_PK = "_id";
    public static final String FIELD_PATH = "path";
    public static final String FIELD_URI_PATH = "uri_path";
    public static final String FIELD_THUMBNAIL_PATH = "thumbnail_path";
    public static final String FIELD_LATITUDE = "latitude";
    public static final String FIELD_LONGITUDE = "longitude";
    public static final String FIELD_COUNTRY_NAME = "country_name";
    public static final String FIELD_COUNTRY_CODE = "country_code";
    public static final String FIELD_ADDRESS = "address";
    public static final String FIELD_DATE = "date";
    public static final String FIELD_SIMPLE_DATE = "simple_date";
    public static final String FIELD_CATEGORY_NUM = "category_num";

    private String path;
    private String uri_path;
    private double latitude;
    private double longitude;
    private String country_name;
    private String country_code;
    private String address;
    private String origin_date;
    private String simple_date;
    private String category_num;

    public ContentValues getContentValues() {
        ContentValues values = new ContentValues();
        values.put(FIELD_PATH, path);
        values.put(FIELD_URI_PATH, uri_path);
        values.put(FIELD_LATITUDE, latitude);
        values.put(FIELD_LONGITUDE, longitude);
        values.put(FIELD_COUNTRY_NAME, country_name);
        values.put(FIELD_COUNTRY_CODE, country_code);
        values.put(FIELD_ADDRESS, address);
        values.put(FIELD_DATE, origin_date);
        values.put(FIELD_SIMPLE_DATE, simple_date);
        values.put(FIELD_CATEGORY_NUM, category_num);
        return values;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setUri_path(String uri_path) {
        this.uri_path = uri_path;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public void setCountry_name(String country_name) {
        this.country_name = country_name;
    }

    public void setCountry_code(String country_code) {
        this.country_code = country_code;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setOrigin_date(String origin_date) {
        this.origin_date = origin_date;
    }

    public void setSimple_date(String simple_date) {
        this.simple_date = simple_date;
    }

    public void setCategory_num(String category_num) {
        this.category_num = category_num;
    }
}
