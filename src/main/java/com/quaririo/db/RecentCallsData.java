package com.quaririo.db;

import android.content.ContentValues;

/**
 * One row of the recents table. type is the call direction (1 incoming, 2 outgoing, 3 missed,
 * 5 voicemail); call_type 0 or 4 marks a normal call, the only kinds DBManager lists.
 */
public class RecentCallsData {

    public static final String FIELD_PK = "_id";
    public static final String FIELD_COMPOSITE_NAME = "composite_name";
    public static final String FIELD_DATE = "date";
    public static final String FIELD_PHONENUMBER = "phone_number";
    public static final String FIELD_TYPE = "type";
    public static final String FIELD_IDENTIFIER = "identifier";
    public static final String FIELD_DURATION = "duration";
    public static final String FIELD_CALL_TYPE = "call_type";
    public static final String FIELD_HIDDEN = "hidden";
    public static final String FIELD_CALL_MEMO = "call_memo";
    public static final String FIELD_CALL_REC = "call_rec";
    public static final String FIELD_FIELD1 = "field1";
    public static final String FIELD_FIELD2 = "field2";
    public static final String FIELD_FIELD3 = "field3";
    public static final String FIELD_FIELD4 = "field4";

    private int id;
    private String composite_name;
    private long call_date;
    private String phone_number;
    private int type;
    private int identifier;
    private long duration;
    private int call_type;
    private int hidden;
    private String call_memo;
    private String call_rec;

    public RecentCallsData() {
    }

    public RecentCallsData(String compositeName, String phoneNumber, long date, int identifier, int type, int duration, int callType, int hidden, String callMemo, String callRec) {
        this.composite_name = compositeName;
        this.phone_number = phoneNumber;
        this.call_date = date;
        this.identifier = identifier;
        this.type = type;
        this.duration = duration;
        this.call_type = callType;
        this.hidden = hidden;
        this.call_memo = callMemo;
        this.call_rec = callRec;
    }

    public ContentValues getContentValues() {
        ContentValues values = new ContentValues();
        values.put(FIELD_COMPOSITE_NAME, composite_name);
        values.put(FIELD_DATE, call_date);
        values.put(FIELD_PHONENUMBER, phone_number);
        values.put(FIELD_TYPE, type);
        values.put(FIELD_IDENTIFIER, identifier);
        values.put(FIELD_DURATION, duration);
        values.put(FIELD_CALL_TYPE, call_type);
        values.put(FIELD_HIDDEN, hidden);
        values.put(FIELD_CALL_MEMO, call_memo);
        values.put(FIELD_CALL_REC, call_rec);
        return values;
    }

    public int getID() {
        return id;
    }

    public void setID(int id) {
        this.id = id;
    }

    public String getComposite_name() {
        return composite_name;
    }

    public void setComposite_name(String composite_name) {
        this.composite_name = composite_name;
    }

    public long getCall_date() {
        return call_date;
    }

    public void setCall_date(long call_date) {
        this.call_date = call_date;
    }

    public String getPhone_number() {
        return phone_number;
    }

    public void setPhone_number(String phone_number) {
        this.phone_number = phone_number;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public int getCall_type() {
        return call_type;
    }

    public void setCall_type(int call_type) {
        this.call_type = call_type;
    }

    public int getHidden() {
        return hidden;
    }

    public void setHidden(int hidden) {
        this.hidden = hidden;
    }

    public String getCall_memo() {
        return call_memo;
    }

    public void setCall_memo(String call_memo) {
        this.call_memo = call_memo;
    }

    public String getCall_rec() {
        return call_rec;
    }

    public void setCall_rec(String call_rec) {
        this.call_rec = call_rec;
    }
}
