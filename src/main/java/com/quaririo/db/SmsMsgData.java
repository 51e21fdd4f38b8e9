package com.quaririo.db;

import android.content.ContentValues;

/**
 * One row of the sms_msg table. msg_type 1 is received, 2 sent; from is "me" for the user's own
 * messages; callback "PUSH" marks a push notice. file1..file3 are local paths of attached pictures.
 * DBManager.insertSmsMsg stores the new row id back into msgSeq.
 */
public class SmsMsgData {

    public static final String FIELD_ID = "_id";
    public static final String FIELD_MSG_SEQ = "msg_seq";
    public static final String FIELD_MSG_TYPE = "msg_type";
    // "from" and "to" are SQL keywords, so the columns carry a prefix
    public static final String FIELD_FROM = "msg_from";
    public static final String FIELD_TO = "msg_to";
    public static final String FIELD_CALLBACK = "callback";
    public static final String FIELD_DATE = "date";
    public static final String FIELD_MSG = "msg";
    public static final String FIELD_NEW = "new";
    public static final String FIELD_SUBJECT = "subject";
    public static final String FIELD_FILE1 = "file1";
    public static final String FIELD_FILE2 = "file2";
    public static final String FIELD_FILE3 = "file3";
    public static final String FIELD_FIELD1 = "field1";
    public static final String FIELD_FIELD2 = "field2";
    public static final String FIELD_FIELD3 = "field3";
    public static final String FIELD_FIELD4 = "field4";

    public long msgSeq;
    public String file1;
    public String file2;
    public String file3;

    private final String from;
    private final String to;
    private final String callback;
    private final int msgType;
    private final int newFlag;
    private final String subject;
    private final String msg;
    private final long date;

    public SmsMsgData(long msgSeq, String from, String to, String callback, int msgType, int newFlag, String subject, String msg, long date) {
        this.msgSeq = msgSeq;
        this.from = from;
        this.to = to;
        this.callback = callback;
        this.msgType = msgType;
        this.newFlag = newFlag;
        this.subject = subject;
        this.msg = msg;
        this.date = date;
    }

    public void setMediaValues(String file1, String file2, String file3) {
        this.file1 = file1;
        this.file2 = file2;
        this.file3 = file3;
    }

    public ContentValues getContentValues() {
        ContentValues values = new ContentValues();
        values.put(FIELD_MSG_SEQ, msgSeq);
        values.put(FIELD_MSG_TYPE, msgType);
        values.put(FIELD_FROM, from);
        values.put(FIELD_TO, to);
        values.put(FIELD_CALLBACK, callback);
        values.put(FIELD_DATE, date);
        values.put(FIELD_MSG, msg);
        values.put(FIELD_NEW, newFlag);
        values.put(FIELD_SUBJECT, subject);
        values.put(FIELD_FILE1, file1);
        values.put(FIELD_FILE2, file2);
        values.put(FIELD_FILE3, file3);
        return values;
    }
}
