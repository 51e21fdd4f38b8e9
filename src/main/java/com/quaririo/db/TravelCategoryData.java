package com.quaririo.db;

import android.content.ContentValues;

/**
 * One row of the travel_category table: one trip (consecutive photos in one country). path holds
 * the trip's photo paths joined by "######"; dates are "yyyy.MM.dd".
 */
public class TravelCategoryData {

    public static final String FIELD_PK = "_id";
    public static final String FIELD_PATH = "path";
    public static final String FIELD_THUMBNAIL_PATH = "thumbnail_path";
    public static final String FIELD_COUNTRY_NAME = "country_name";
    public static final String FIELD_COUNTRY_CODE = "country_code";
    public static final String FIELD_STARTDATE = "start_date";
    public static final String FIELD_ENDDATE = "end_date";
    public static final String FIELD_PHOTO_COUNT = "photo_count";
    public static final String FIELD_CATEGORY_NUM = "category_num";

    private String path;
    private String country_name;
    private String start_date;
    private String end_date;
    private int photo_count;
    private String category_num;

    public ContentValues getContentValues() {
        ContentValues values = new ContentValues();
        values.put(FIELD_PATH, path);
        values.put(FIELD_COUNTRY_NAME, country_name);
        values.put(FIELD_STARTDATE, start_date);
        values.put(FIELD_ENDDATE, end_date);
        values.put(FIELD_PHOTO_COUNT, photo_count);
        values.put(FIELD_CATEGORY_NUM, category_num);
        return values;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setCountry_name(String country_name) {
        this.country_name = country_name;
    }

    public void setStart_date(String start_date) {
        this.start_date = start_date;
    }

    public String getEnd_date() {
        return end_date;
    }

    public void setEnd_date(String end_date) {
        this.end_date = end_date;
    }

    public int getPhoto_count() {
        return photo_count;
    }

    public void setPhoto_count(int photo_count) {
        this.photo_count = photo_count;
    }

    public String getCategory_num() {
        return category_num;
    }

    public void setCategory_num(String category_num) {
        this.category_num = category_num;
    }
}
