package com.quaririo.db;

import android.content.ContentValues;

/**
 * One row of the scores table, keyed by number. Each criterion has a raw value and a score; score
 * is their sum (DBManager.updateScore). The names are fixed by the raw SQL in DBManager.
 */
public class ScoreData {

    public static final String FIELD_NUMBER = "number";
    public static final String FIELD_SCORE = "score";
    public static final String FIELD_ZONE_ID = "zone_id";
    public static final String FIELD_ZONE_SCORE = "zone_score";
    public static final String FIELD_CALL_COUNT = "call_count";
    public static final String FIELD_CALL_COUNT_SCORE = "call_count_score";
    public static final String FIELD_CALL_START = "call_start";
    public static final String FIELD_CALL_START_SCORE = "call_start_score";
    public static final String FIELD_CALL_DUR = "call_dur";
    public static final String FIELD_CALL_DUR_SCORE = "call_dur_score";
    public static final String FIELD_CALL_STATE = "call_state";
    public static final String FIELD_CALL_STATE_SCORE = "call_state_score";
    public static final String FIELD_CON_ADD = "con_add";
    public static final String FIELD_CON_ADD_SCORE = "con_add_score";
    public static final String FIELD_FAV_ADD = "fav_add";
    public static final String FIELD_FAV_ADD_SCORE = "fav_add_score";
    public static final String FIELD_CAL_ADD = "cal_add";
    public static final String FIELD_CAL_ADD_SCORE = "cal_add_score";
    public static final String FIELD_F1 = "f1";
    public static final String FIELD_F1_SCORE = "f1_score";

    public String number;
    public int score;
    public int zoneId;
    public int zoneScore;
    public int callCount;
    public int callCountScore;
    public long callStart;
    public int callStartScore;
    public int callDur;
    public int callDurScore;
    public int callState;
    public int callStateScore;
    public int conAdd;
    public int conAddScore;
    public int favAdd;
    public int favAddScore;
    public int calAdd;
    public int calAddScore;
    public int f1;
    public int f1Score;

    public ContentValues getContentValues() {
        ContentValues values = new ContentValues();
        values.put(FIELD_NUMBER, number);
        values.put(FIELD_SCORE, score);
        values.put(FIELD_ZONE_ID, zoneId);
        values.put(FIELD_ZONE_SCORE, zoneScore);
        values.put(FIELD_CALL_COUNT, callCount);
        values.put(FIELD_CALL_COUNT_SCORE, callCountScore);
        values.put(FIELD_CALL_START, callStart);
        values.put(FIELD_CALL_START_SCORE, callStartScore);
        values.put(FIELD_CALL_DUR, callDur);
        values.put(FIELD_CALL_DUR_SCORE, callDurScore);
        values.put(FIELD_CALL_STATE, callState);
        values.put(FIELD_CALL_STATE_SCORE, callStateScore);
        values.put(FIELD_CON_ADD, conAdd);
        values.put(FIELD_CON_ADD_SCORE, conAddScore);
        values.put(FIELD_FAV_ADD, favAdd);
        values.put(FIELD_FAV_ADD_SCORE, favAddScore);
        values.put(FIELD_CAL_ADD, calAdd);
        values.put(FIELD_CAL_ADD_SCORE, calAddScore);
        values.put(FIELD_F1, f1);
        values.put(FIELD_F1_SCORE, f1Score);
        return values;
    }
}
