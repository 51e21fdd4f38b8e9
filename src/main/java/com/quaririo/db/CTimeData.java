package com.quaririo.db;

import android.content.ContentValues;

import com.quaririo.utils.ScoreUtils;

import java.util.Date;

/**
 * One row of the ctime table: the time of day (ScoreUtils.getTimeUnit, minute of the day) at which
 * a number was called. DBManager.updateScoreCTime scores numbers called around the current time.
 */
public class CTimeData {

    public static final String FIELD_CTIME_ID = "_id";
    public static final String FIELD_NUMBER = "number";
    public static final String FIELD_CTIME = "ctime";
    public static final String FIELD_CTIME_COUNT = "ctime_count";

    private final String number;
    private final int ctime;

    public CTimeData(String number, Date callDate) {
        this.number = number;
        this.ctime = ScoreUtils.getTimeUnit(callDate);
    }

    public ContentValues getContentValues() {
        ContentValues values = new ContentValues();
        values.put(FIELD_NUMBER, number);
        values.put(FIELD_CTIME, ctime);
        // the call that created the row counts once
        values.put(FIELD_CTIME_COUNT, 1);
        return values;
    }
}
