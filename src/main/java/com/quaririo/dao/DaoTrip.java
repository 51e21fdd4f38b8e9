package com.quaririo.dao;

/**
 * The metadata of one photo: its path, EXIF date time, the place its GPS position resolves to, and
 * whether that place is in Korea (such photos do not start a trip). location_country_state is the
 * key consecutive photos are grouped by; date is "yyyy.MM.dd", categoryDate "yyyyMMdd".
 */
public class DaoTrip {

    private String filepath;
    private String datetime;
    private String address;
    private String location_country;
    private String location_country_state;
    private String location_state;
    private String countryCode;
    private String date;
    private String categoryDate;
    private double latitude;
    private double longitude;
    private boolean korea;

    public String getFilepath() {
        return filepath;
    }

    public void setFilepath(String filepath) {
        this.filepath = filepath;
    }

    public String getDatetime() {
        return datetime;
    }

    public void setDatetime(String datetime) {
        this.datetime = datetime;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getLocation_country() {
        return location_country;
    }

    public void setLocation_country(String location_country) {
        this.location_country = location_country;
    }

    public String getLocation_country_state() {
        return location_country_state;
    }

    public void setLocation_country_state(String location_country_state) {
        this.location_country_state = location_country_state;
    }

    public String getLocation_state() {
        return location_state;
    }

    public void setLocation_state(String location_state) {
        this.location_state = location_state;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getCategoryDate() {
        return categoryDate;
    }

    public void setCategoryDate(String categoryDate) {
        this.categoryDate = categoryDate;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public boolean isKorea() {
        return korea;
    }

    public void setKorea(boolean korea) {
        this.korea = korea;
    }
}
