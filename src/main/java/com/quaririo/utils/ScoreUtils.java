package com.quaririo.utils;

import java.util.Calendar;
import java.util.Date;

/**
 * Rules behind the favorite scores DBManager keeps per number (each criterion scores 0 to 10).
 */
public class ScoreUtils {

    /**
     * The time of day of date as the minute of the day in the device time zone, 0 (00:00) to
     * 1439 (23:59); a day is 1440 units, which DBManager's call-time windows rely on.
     */
    public static int getTimeUnit(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        return cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE);
    }

    /**
     * Score of the total talk time in seconds: none for no talk, then 2, 4, 6, 8 for up to 1, 3,
     * 10 and 30 minutes, and 10 beyond.
     */
    public static int getScoreDuration(int seconds) {
        if (seconds <= 0) {
            return 0;
        } else if (seconds <= 60) {
            return 2;
        } else if (seconds <= 3 * 60) {
            return 4;
        } else if (seconds <= 10 * 60) {
            return 6;
        } else if (seconds <= 30 * 60) {
            return 8;
        }
        return 10;
    }

    /**
     * Score of the number of calls: one point per call, at most 10 (a new score row starts with
     * one call scoring 1).
     */
    public static int getScoreCallCount(int count) {
        if (count <= 0) {
            return 0;
        }
        return Math.min(count, 10);
    }
}
