package com.quaririo.db;

import android.content.ContentValues;

/**
 * One row of the push_record table: when a push was sent, received and answered (epoch ms), how
 * it came (push_type, e.g. the "from" of the push), what it was (push_value: CALL, BRIDGE, MSG...),
 * and the user's action on it.
 */
public class PushRecordData {

    public static final String FIELD_PID = "pid";
    public static final String FIELD_PUSH_TIME = "push_time";
    public static final String FIELD_RECEIVE_TIME = "receive_time";
    public static final String FIELD_RESPONSE_TIME = "response_time";
    public static final String FIELD_PUSH_TYPE = "push_type";
    public static final String FIELD_PUSH_VALUE = "push_value";
    public static final String FIELD_CID = "cid";
    public static final String FIELD_USERID = "userid";
    public static final String FIELD_PHONE_NUMBER = "phone_number";
    public static final String FIELD_ACTION = "action";

    private final long pushTime;
    private final long receiveTime;
    private final long responseTime;
    private final String pushType;
    private final String pushValue;
    private final String cid;
    private final String userId;
    private final String phoneNumber;
    private final String action;

    public PushRecordData(long pushTime, long receiveTime, long responseTime, String pushType, String pushValue, String cid, String userId, String phoneNumber, String action) {
        this.pushTime = pushTime;
        this.receiveTime = receiveTime;
        this.responseTime = responseTime;
        this.pushType = pushType;
        this.pushValue = pushValue;
        this.cid = cid;
        this.userId = userId;
        this.phoneNumber = phoneNumber;
        this.action = action;
    }

    public ContentValues getContentValues() {
        ContentValues values = new ContentValues();
        values.put(FIELD_PUSH_TIME, pushTime);
        values.put(FIELD_RECEIVE_TIME, receiveTime);
        values.put(FIELD_RESPONSE_TIME, responseTime);
        values.put(FIELD_PUSH_TYPE, pushType);
        values.put(FIELD_PUSH_VALUE, pushValue);
        values.put(FIELD_CID, cid);
        values.put(FIELD_USERID, userId);
        values.put(FIELD_PHONE_NUMBER, phoneNumber);
        values.put(FIELD_ACTION, action);
        return values;
    }
}
