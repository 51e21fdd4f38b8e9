/*
 * Logs native phone calls and turns them into per-number favorite and score records, running as a
 * JobIntentService. Phone-state and outgoing-call intents are enqueued through enqueueWork and
 * routed by onProcess. RINGING or NEW_OUTGOING_CALL stores the cleaned number and the call type.
 * OFFHOOK marks the call connected and stamps the start time. IDLE stamps the end time and writes
 * the results through DBManager. A call's state lives in instance fields, so its events only
 * combine when they reach the same service instance; onCreate opens the database and onDestroy
 * closes it.
 */
package com.quaririo.service;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import androidx.core.app.JobIntentService;

import com.quaririo.db.CTimeData;
import com.quaririo.db.DBManager;
import com.quaririo.db.FavoritesData;
import com.quaririo.db.ScoreData;
import com.quaririo.db.ZoneData;
import com.quaririo.global.ServicePrefs;
import com.quaririo.maaltalk.R;
import com.quaririo.sip.utils.PreferencesWrapper;
import com.quaririo.utils.AppPrefs;
import com.quaririo.utils.ContactHelper;
import com.quaririo.utils.Log;
import com.quaririo.utils.ScoreUtils;
import com.quaririo.utils.Util;

import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PhoneStateJobIntentService extends JobIntentService {

    private static final String THIS_FILE = "PhoneStateJobIntentService";

    public static final String ACTION_INCOMMING = "com.quaririo.service.PhoneStateJobIntentService.INCOMMING_CALL";
    public static final String ACTION_OUTGOING = "com.quaririo.service.PhoneStateJobIntentService.OUTGOING_CALL";
    public static final String ACTION_START = "com.quaririo.service.PhoneStateJobIntentService.ACTION_START";

    /**
     * Wall-clock millis taken at OFFHOOK, and reset to 0 when an incoming call rings. A value of 0
     * skips the duration and call-time scoring.
     */
    private long startTime;
    private long endTime;
    /**
     * The cleaned number of the current call. MergeFavorite and InsertRecentCalls return without
     * writing while it is empty.
     */
    private String PhoneNumber = "";
    private boolean IsConnected = false;
    /**
     * Set to 1 for incoming and 2 for outgoing. InsertRecentCalls rewrites 1 to 3 when the call
     * never went off-hook.
     */
    private int mCallType;
    private Context mContext;
    private DBManager mDatabase;
    private AppPrefs mPrefs;
    private PreferencesWrapper mSysPrefs;

    /**
     * JobIntentService expects one fixed job ID per service class, so all work enqueued for this
     * service shares this value.
     */
    static final int JOB_ID = 3000;

    static void enqueueWork(Context context, Intent intent) {
        enqueueWork(context, PhoneStateJobIntentService.class, JOB_ID, intent);
    }

    @Override
    protected void onHandleWork(Intent intent) {
        Log.d(THIS_FILE,"PhoneStateJobIntentService onHandleWork");
        // A null intent stops the service at once, so no handler runs against stale call state.
        if(intent == null) {
            Log.e(THIS_FILE, "onProcess: Intent is null!");
            stopSelf();
            return;
        }
        Log.d(THIS_FILE, "onProcess : " + Build.DEVICE);
        onProcess(intent);
    }

    public void onCreate() {
        super.onCreate();

        Log.d(THIS_FILE,"PhoneStateJobIntentService onCreate");
        // The database is opened once per service instance and closed in onDestroy, so the
        // handlers can use mDatabase without reopening it.
        mDatabase = new DBManager(this);

        mContext = this;

        mPrefs = new AppPrefs(this);
        mSysPrefs = new PreferencesWrapper(this);

        if (!mDatabase.isOpen()) {
            mDatabase.open();
        }
    }

    public void onDestroy() {
        Log.d(THIS_FILE,"PhoneStateJobIntentService onDestroy");

        // Close failures are caught and printed so that super.onDestroy() still runs.
        try {
            if (mDatabase.isOpen()) {
                mDatabase.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        Log.d(THIS_FILE,"PhoneStateJobIntentService onDestroy : Database Close!!");
        super.onDestroy();
    }

    private void onProcess(Intent intent) {
        String action = intent.getAction();
        Bundle bundle = intent.getExtras();

        // Intents with no action or no extras are ignored without calling stopSelf.
        if(action == null) {
           return;
        }

        if(bundle == null) {
            Log.e(THIS_FILE, "onProcess: Bundle is null!");
            return;
        }

        if(action.equals(TelephonyManager.ACTION_PHONE_STATE_CHANGED)) {
            // The phone-state extra chooses the handler (IDLE, RINGING or OFFHOOK); any other
            // value is only logged.
            String data = bundle.getString(TelephonyManager.EXTRA_STATE);

            if(data.equals(TelephonyManager.EXTRA_STATE_IDLE)) {
                OnIdle();
            } else if(data.equals(TelephonyManager.EXTRA_STATE_RINGING)) {
                OnIncomingCall(bundle.getString(TelephonyManager.EXTRA_INCOMING_NUMBER));
            } else if(data.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)) {
                OnOffHook();
            } else {
                Log.d(THIS_FILE, " EXTRA_STATE : " + data);
            }
        } else if(action.equals(Intent.ACTION_NEW_OUTGOING_CALL)) {
            OnOutgoingCall(bundle.getString(Intent.EXTRA_PHONE_NUMBER));
        } else {
            Log.d(THIS_FILE, " CALL STATE : " + action);
        }

        return;
    }

    private void OnIncomingCall(String phonenumber) {
        Log.d(THIS_FILE,"INCOMMING CALL : " + phonenumber);
        // ACTION_INCOMMING is broadcast with no extras before the number is read. A null number is
        // replaced by the call_cid_not_found string, so PhoneNumber is not left empty.
        sendBroadcast(new Intent(ACTION_INCOMMING));

        if(phonenumber == null) {
            phonenumber = getResources().getString(R.string.call_cid_not_found);
        }

        PhoneNumber = phonenumber;
        // "+82" is turned into "0" before "+", "*", "#" and "-" are stripped. For example,
        // "+82-10-1234-5678" becomes "01012345678".
        PhoneNumber = PhoneNumber.replaceAll("\\+82","0");
        PhoneNumber = PhoneNumber.replaceAll("\\+", "");
        PhoneNumber = PhoneNumber.replaceAll("\\*", "");
        PhoneNumber = PhoneNumber.replaceAll("\\#", "");
        PhoneNumber = PhoneNumber.replaceAll("\\-", "");

        // incoming
        mCallType = 1;

        IsConnected = false;
        // Clearing startTime means a ring that never goes off-hook ends with a duration of 0 and
        // no call-time entry.
        startTime = 0;
    }

    private void OnOutgoingCall(String phonenumber) {
        Log.d(THIS_FILE,"OUTGOING CALL : " + phonenumber);
        sendBroadcast(new Intent(ACTION_OUTGOING));

        if(phonenumber == null) {
            phonenumber = getResources().getString(R.string.call_cid_not_found);
        }

        // This does the same cleanup as for incoming calls, but startTime is left as it was
        // instead of being cleared.
        PhoneNumber = phonenumber;
        PhoneNumber = PhoneNumber.replaceAll("\\+82","0");
        PhoneNumber = PhoneNumber.replaceAll("\\+", "");
        PhoneNumber = PhoneNumber.replaceAll("\\*", "");
        PhoneNumber = PhoneNumber.replaceAll("\\#", "");
        PhoneNumber = PhoneNumber.replaceAll("\\-", "");

        // outgoing
        mCallType = 2;

        IsConnected = false;
    }

    private void OnOffHook() {
        Log.d(THIS_FILE,"OFFHOOK");

        // Going off-hook counts as connected for both directions. The startTime taken here is the
        // base for the duration computed at IDLE.
        IsConnected = true;

        startTime = System.currentTimeMillis();
    }

    /**
     * The favorite merge and then the score update run only once the "auth_ok" preference is set. The service stops itself
     * after IDLE.
     */
    private void OnIdle() {
        Log.d(THIS_FILE,"IDLE");

        // endTime is captured before any database work, so slow writes do not lengthen the
        // recorded duration.
        endTime = System.currentTimeMillis();

        if(mPrefs.getPreferenceBooleanValue("auth_ok")) {
            // MergeFavorite runs first, so a favorite it has just inserted is already found by
            // existFavoriteByPhone in InsertRecentCalls. This lets a number's first call get
            // scored.
            MergeFavorite();
            InsertRecentCalls();
        }

        stopSelf();
    }

    private void MergeFavorite() {
        if(mDatabase == null) return;

        if(PhoneNumber == null || PhoneNumber.length() == 0) {
            return;
        }

        String number = PhoneNumber.replaceAll("\\+82","0");
        number = number.replaceAll("\\+", "");
        number = number.replaceAll("\\*", "");
        number = number.replaceAll("\\#", "");
        number = number.replaceAll("\\-", "");

        int density = 1;
        String name = "";
        String call_name = number;
        boolean exist = false;
        // Values with "<" or "@" are read as a SIP URI. For example, "Alice" <sip:1005@host> gives
        // group 2 "1005", which becomes call_name; group 1 is used only if the user part is empty.
        // Here name stays empty and no contact lookup happens, and if the pattern does not match,
        // the cleaned number is kept.
        if (PhoneNumber.contains("<") || PhoneNumber.contains("@")) {
            // For Display Name <1005@192.168.0.194>
            Matcher m = Pattern.compile("^(?:\")?([^<\"]*)(?:\")?[ ]*(?:<)?sip(?:s)?:([^@]*)@[^>]*(?:>)?").matcher(PhoneNumber);
            if (m.matches()) {
                if(!TextUtils.isEmpty(m.group(2))) {
                    call_name = m.group(2);
                } else if(!TextUtils.isEmpty(m.group(1))) {
                    call_name = m.group(1);
                }
            }
        } else {
            // For a plain number, the contact name is used as the display name, and the number
            // itself is used when no contact matches.
            String tempName = ContactHelper.getContactsNameByPhoneNumber(this, number);
            if (tempName != null) {
                name = tempName;
            } else {
                name = number;
            }
        }

        // For an existing favorite, density becomes the stored value plus one, so 4 becomes 5. If
        // the cursor cannot move to its first row, the row still counts as existing and density
        // stays 1.
        Cursor cursor = mDatabase.getFavoriteByPhone(call_name);

        if(cursor != null) {
            if(cursor.getCount() > 0){
                if (cursor.moveToFirst()) {
                    density = cursor.getInt(cursor.getColumnIndex(FavoritesData.FIELD_DENSITY)) + 1;
                }
                exist = true;
            }
            cursor.close();
        }

        if(exist) {
            try {
                mDatabase.updateFavoriteDensity(call_name, density);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // A new favorite is inserted only when the "use_favorite" system preference is on,
            // with density 1 and tagged "AUTO". Insert and update errors are printed and not
            // rethrown.
            if(mSysPrefs.getPreferenceBooleanValue("use_favorite")) {
                FavoritesData data = new FavoritesData(name, call_name, "", "", call_name, "AUTO", "", 1);

                try {
                    mDatabase.insertFavorites(data);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Builds the score for the finished call. Every database write below sits inside the ontop
     * branch, so a number with no favorite row leaves the zone, call-time and score tables
     * unchanged.
     */
    private void InsertRecentCalls() {
        if(PhoneNumber == null || PhoneNumber.length() == 0) {
            return;
        }

        String number = PhoneNumber.replaceAll("\\+82","0");
        number = number.replaceAll("\\+", "");
        number = number.replaceAll("\\*", "");
        number = number.replaceAll("\\#", "");
        number = number.replaceAll("\\-", "");


        String tempcallername = "";
        String call_name = number;

        // tempcallername is filled only by the contact lookup, so SIP-style numbers never earn the
        // contact score.
        if (PhoneNumber.contains("<") || PhoneNumber.contains("@")) {
            // For Display Name <1005@192.168.0.194>
            Matcher m = Pattern.compile("^(?:\")?([^<\"]*)(?:\")?[ ]*(?:<)?sip(?:s)?:([^@]*)@[^>]*(?:>)?").matcher(PhoneNumber);
            if (m.matches()) {
                if(!TextUtils.isEmpty(m.group(2))) {
                    call_name = m.group(2);
                } else if(!TextUtils.isEmpty(m.group(1))) {
                    call_name = m.group(1);
                }
            }
        } else {
            String contactName = ContactHelper.getContactsNameByPhoneNumber(this, number);
            if (contactName != null) {
                tempcallername = contactName;
            }
        }

        int call_dur = 0;

        // Integer division truncates the result. For example, startTime 10000 and endTime 75500
        // give 65 seconds, and a zero startTime leaves 0.
        if(startTime != 0 && endTime - startTime > 0) {
            call_dur = (int)((endTime - startTime) / 1000);
        }

        // an incoming call that never connected counts as missed
        if(mCallType == 1 && !IsConnected) {
            mCallType = 3;
        }

        if(mDatabase == null) return;

        // A fresh AppPrefs on mContext, which shadows the field, supplies the saved last location.
        AppPrefs mPrefs = new AppPrefs(mContext);

        // Default component scores. scoreCallDur starts from this call's duration alone and is
        // recomputed from the running total when a score row already exists.
        int scoreRegular = 1;
        int scoreLocation = 0;
        int scoreCallStart = 4;
        int scoreContactAdd = 0;
        int contactAdd = 0;
        int scoreCallDur = ScoreUtils.getScoreDuration(call_dur);
        int scoreCallState = 0;
        int scoreCallCount = 0;
        int scoreFavoriteAdd = 0;

        int ontop = 0;
        boolean existFavorites = mDatabase.existFavoriteByPhone(call_name);
        if (existFavorites) {
            ontop = 1;
            scoreFavoriteAdd = 10;
        }
        if (ontop > 0) {
            // The saved last_loc latitude and longitude are compared with each stored zone. The
            // first zone within 500 m counts as a match and ends the loop, so a zone 320 m away
            // matches and one 800 m away does not.
            if(ServicePrefs.checkGps(mContext)) {
                Double curlatitude = Util.parseDouble( mPrefs.getPreferenceStringValue("last_loc_latitude"));
                Double curlongitude = Util.parseDouble( mPrefs.getPreferenceStringValue("last_loc_longitude"));

                Cursor zoneCursor = mDatabase.getZones();
                if(zoneCursor != null) {
                    boolean existLocation = false;
                    if (zoneCursor.moveToFirst()) {
                        do {
                            Double lastLatitude = zoneCursor.getDouble(zoneCursor.getColumnIndex(ZoneData.FIELD_LATITUDE));
                            Double lastLongitude = zoneCursor.getDouble(zoneCursor.getColumnIndex(ZoneData.FIELD_LONGITUDE));
                            String lastNumber = zoneCursor.getString(zoneCursor.getColumnIndex(ZoneData.FIELD_NUMBER));

                            Location loc1 = new Location("point A");
                            loc1.setLatitude(lastLatitude);
                            loc1.setLongitude(lastLongitude);
                            Location loc2 = new Location("point B");
                            loc2.setLatitude(curlatitude);
                            loc2.setLongitude(curlongitude);
                            Log.d(THIS_FILE, "Number=" + lastNumber + ",lastLatitude=" + lastLatitude + ",lastLongitude=" + lastLongitude);
                            float distance = loc1.distanceTo(loc2);
                            Log.d(THIS_FILE,"DISTANECE=" + distance);
                            if (distance <= 500.0F) {
                                existLocation = true;
                                break;
                            }
                        } while (zoneCursor.moveToNext());
                    }
                    zoneCursor.close();

                    if (existLocation) {
                        scoreLocation = 10;
                    } else {
                        // scoreLocation is 10 whether a zone matched or not. With no match, or no
                        // zone cursor at all, the current position is stored as a new zone for
                        // call_name with zone id 0.
                        scoreLocation = 10;

                        ZoneData data = new ZoneData(call_name, curlatitude, curlongitude, 0);
                        mDatabase.insertZones(data);
                    }
                } else {
                    scoreLocation = 10;
                    // 기본 zone 등록
                    ZoneData data = new ZoneData(call_name, curlatitude, curlongitude, 0);
                    mDatabase.insertZones(data);
                }

                // This location score update is issued before the code checks whether a score row
                // exists for call_name.
                mDatabase.updateScoreLocation(call_name, scoreLocation);
            }

            // Only a connected call (non-zero startTime) adds a call-time entry, deduplicated by
            // number and start date, and raises scoreCallStart from 4 to 10.
            if(startTime != 0) {
                Date callDate = new Date(startTime);

                if(!mDatabase.existCTimeByPhone(call_name, callDate)) {
                    CTimeData data = new CTimeData(call_name, callDate);
                    mDatabase.insertCTime(data);
                }

                scoreCallStart = 10;
                mDatabase.updateScoreCTime(call_name, scoreCallStart);
            }

            if(tempcallername.length() > 0) {
                scoreContactAdd = 6;
                contactAdd = 1;
            }

            // A missed call (type 3) scores 10 for call state, and connected or outgoing calls
            // score 6.
            if(mCallType == 3) {
                scoreCallState = 10;
            } else {
                scoreCallState = 6;
            }

            scoreFavoriteAdd = 10;

            // For an existing row, the stored count and total duration are read, the count is
            // incremented and this call's seconds are added. For example, a stored 4 calls and 300
            // s plus a 65 s call give 5 and 365, both rescored through ScoreUtils.
            if(mDatabase.existScoreByPhone(call_name)) {
                int call_count = 1;
                int call_getdur = call_dur;
                Cursor scoreCursor = mDatabase.getScoreByPhone(call_name);
                if(scoreCursor != null) {
                    if (scoreCursor.getCount() > 0) {
                        if (scoreCursor.moveToFirst()) {
                            call_count = scoreCursor.getInt(scoreCursor.getColumnIndex(ScoreData.FIELD_CALL_COUNT));
                            call_getdur = scoreCursor.getInt(scoreCursor.getColumnIndex(ScoreData.FIELD_CALL_DUR));
                        }
                    }
                    scoreCursor.close();
                }

                call_count++;

                scoreCallCount = ScoreUtils.getScoreCallCount(call_count);
                call_getdur += call_dur;
                scoreCallDur = ScoreUtils.getScoreDuration(call_getdur);

                // The total written here sums the seven component scores without scoreRegular,
                // which only the insert branch adds.
                mDatabase.updateScoreCall(call_name, scoreLocation, call_count, endTime, 1, call_getdur, contactAdd, scoreCallCount,
                        scoreCallStart, scoreCallDur, scoreCallState, scoreContactAdd, scoreLocation + scoreCallCount + scoreCallStart + scoreCallDur +
                                scoreCallState + scoreContactAdd + scoreFavoriteAdd);
            } else {
                // On a number's first scored call, a new row stores count 1, this call's duration
                // and endTime as FIELD_CALL_START. Its total is, for example, 1 + 10 + 10 +
                // scoreCallDur + 6 + 0 + 10 for a connected favorite call with GPS on and no
                // contact name.
                ContentValues values = new ContentValues();
                values.put(ScoreData.FIELD_NUMBER, call_name);
                values.put(ScoreData.FIELD_SCORE, scoreRegular + scoreLocation + scoreCallStart + scoreCallDur + scoreCallState + scoreContactAdd + scoreFavoriteAdd);
                values.put(ScoreData.FIELD_ZONE_ID, 0);
                values.put(ScoreData.FIELD_ZONE_SCORE, scoreLocation);
                values.put(ScoreData.FIELD_CALL_COUNT, 1);
                values.put(ScoreData.FIELD_CALL_COUNT_SCORE, 1);
                values.put(ScoreData.FIELD_CALL_START, endTime);
                values.put(ScoreData.FIELD_CALL_START_SCORE, scoreCallStart);
                values.put(ScoreData.FIELD_CALL_DUR, call_dur);
                values.put(ScoreData.FIELD_CALL_DUR_SCORE, scoreCallDur);
                values.put(ScoreData.FIELD_CALL_STATE, 1);
                values.put(ScoreData.FIELD_CALL_STATE_SCORE, scoreCallState);
                values.put(ScoreData.FIELD_CON_ADD, contactAdd);
                values.put(ScoreData.FIELD_CON_ADD_SCORE, scoreContactAdd);
                values.put(ScoreData.FIELD_FAV_ADD, ontop);
                values.put(ScoreData.FIELD_FAV_ADD_SCORE, scoreFavoriteAdd);
                values.put(ScoreData.FIELD_CAL_ADD, 0);
                values.put(ScoreData.FIELD_CAL_ADD_SCORE, 0);
                values.put(ScoreData.FIELD_F1, 0);
                values.put(ScoreData.FIELD_F1_SCORE, 0);

                mDatabase.insertScores(values);
            }
        }
    }
}
