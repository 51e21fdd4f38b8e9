package com.quaririo.db;

import android.content.ContentValues;

/**
 * One row of the sms_list table: a conversation summary per phone number. user_type 2 marks an
 * internal (app-to-app) conversation and sorts first; user_name is the contact name shown in the
 * list, the one updateSmsList also writes.
 */
public class SmsListData {

    public static final String FIELD_ID = "_id";
    public static final String FIELD_USER_TYPE = "user_type";
    public static final String FIELD_USER_NAME = "user_name";
    public static final String FIELD_MSG_TYPE = "msg_type";
    public static final String FIELD_PHONE_NUMBER = "phone_number";
    public static final String FIELD_LAST_DATE = "last_date";
    public static final String FIELD_LAST_MSG = "last_msg";
    public static final String FIELD_NEW_MSG = "new_msg";

    private final int userType;
    private final String phoneNumber;
    private final int msgType;
    private final String lastMsg;
    private final String userName;
    private final long lastDate;
    private final int newMsg;

    /**
     * @param name     the name the caller shows for the number (or "me"); the table keeps only
     *                 userName
     * @param userName the contact name stored as user_name
     */
    public SmsListData(int userType, String phoneNumber, String name, int msgType, String lastMsg, String userName, long lastDate, int newMsg) {
        this.userType = userType;
        this.phoneNumber = phoneNumber;
        this.msgType = msgType;
        this.lastMsg = lastMsg;
        this.userName = userName;
        this.lastDate = lastDate;
        this.newMsg = newMsg;
    }

    public ContentValues getContentValues() {
        ContentValues values = new ContentValues();
        values.put(FIELD_USER_TYPE, userType);
        values.put(FIELD_USER_NAME, userName);
        values.put(FIELD_MSG_TYPE, msgType);
        values.put(FIELD_PHONE_NUMBER, phoneNumber);
        values.put(FIELD_LAST_DATE, lastDate);
        values.put(FIELD_LAST_MSG, lastMsg);
        values.put(FIELD_NEW_MSG, newMsg);
        return values;
    }
}
