package com.quaririo.service;

import android.app.Service;
import android.content.Intent;
import android.database.Cursor;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.quaririo.db.DBManager;
import com.quaririo.db.SmsListData;
import com.quaririo.db.SmsMsgData;
import com.quaririo.utils.AppPrefs;
import com.quaririo.utils.ContactHelper;
import com.quaririo.utils.DebugLog;
import com.quaririo.utils.HttpsClient;
import com.quaririo.utils.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fetches the messages received since the last fetch and stores them in the SMS tables; each
 * START (action com.quaririo.service.MessageService.START) runs one fetch, and a fetch that stored
 * anything sends com.quaririo.service.MessageService.NEW_MESSAGE.
 *
 * Request: POST to pref url_message_info + "?name=" + user id + "&seq=" + the sequence number of
 * the newest message already received (0 before the first fetch), empty body, 10 s timeouts.
 * That number is kept in pref msg_ts as 15 digits (Fcm reads its last two as a sequence).
 * Reply: {"RESPONSE":{"RES_CODE":"0",..},"MESSAGE_INFO":{"ITEMS":[{"SEQ":..,"TYPE":"SMS|LMS|MMS",
 * "FROM":..,"TO":..,"DATE":"yyyy-MM-dd HH:mm:ss" (Asia/Seoul),"MSG":..,"FILE1".."FILE3": image URLs
 * of an MMS}]}}. Each item after that number becomes an incoming, unread row from FROM to "me"
 * and refreshes the conversation of FROM.
 */
public class MessageService extends Service {

    private static final String THIS_FILE = "MESSAGE SERVICE";

    private static final String ACTION_START = "com.quaririo.service.MessageService.START";
    private static final String ACTION_NEW_MESSAGE = "com.quaririo.service.MessageService.NEW_MESSAGE";

    private ExecutorService mExecutor;
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mExecutor = Executors.newSingleThreadExecutor();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        if (intent == null || !ACTION_START.equals(intent.getAction())) {
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                int count = 0;
                try {
                    count = loadFromServer();
                } catch (Exception e) {
                    Log.e(THIS_FILE, "loadFromServer", e);
                }
                DebugLog.d("MessageService new messages --> " + count);
                if (count > 0) {
                    Intent newMessageIntent = new Intent(ACTION_NEW_MESSAGE);
                    newMessageIntent.setPackage(getPackageName());
                    sendBroadcast(newMessageIntent);
                }
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        stopSelf(startId);
                    }
                });
            }
        });
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        mExecutor.shutdown();
        super.onDestroy();
    }

    /** Returns the number of messages stored. */
    private int loadFromServer() throws Exception {
        AppPrefs prefs = new AppPrefs(this);
        String userId = prefs.getPreferenceStringValue("user_id");
        String url = prefs.getPreferenceStringValue("url_message_info");
        if (userId == null || userId.length() == 0 || url == null || url.length() == 0) {
            return 0;
        }
        long lastSeq = 0;
        String msgTs = prefs.getPreferenceStringValue("msg_ts");
        if (msgTs != null && msgTs.length() > 0) {
            try {
                lastSeq = Long.parseLong(msgTs);
            } catch (NumberFormatException e) {
                Log.e(THIS_FILE, "msg_ts " + msgTs, e);
            }
        }
        String result = postData(url + "?name=" + URLEncoder.encode(userId, "UTF-8") + "&seq=" + lastSeq);
        if (result == null || result.length() == 0) {
            return 0;
        }

        JSONObject js = new JSONObject(result);
        JSONObject res = js.getJSONObject("RESPONSE");
        if (!res.getString("RES_CODE").equalsIgnoreCase("0")) {
            Log.d(THIS_FILE, res.optString("RES_TYPE") + " ERROR = " + res.optString("RES_DESC"));
            return 0;
        }
        JSONArray items = js.getJSONObject("MESSAGE_INFO").getJSONArray("ITEMS");

        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        df.setTimeZone(TimeZone.getTimeZone("Asia/Seoul"));

        long newestSeq = lastSeq;
        Set<String> numbers = new LinkedHashSet<String>();
        int stored = 0;
        DBManager db = new DBManager(this);
        db.open();
        try {
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                long seq = item.optLong("SEQ", -1);
                String from = item.optString("FROM");
                if (seq <= lastSeq || from.length() == 0) {
                    continue;
                }
                long date = System.currentTimeMillis();
                String dt = item.optString("DATE");
                if (dt.length() > 0) {
                    try {
                        date = df.parse(dt).getTime();
                    } catch (Exception e) {
                        Log.e(THIS_FILE, "DATE " + dt, e);
                    }
                }
                SmsMsgData msgData = new SmsMsgData(seq, from, "me", from, 1, 1, "", item.optString("MSG"), date);
                msgData.setMediaValues(item.optString("FILE1"), item.optString("FILE2"), item.optString("FILE3"));
                if (db.insertSmsMsg(msgData) < 0) {
                    continue;
                }
                stored++;
                numbers.add(from);
                newestSeq = Math.max(newestSeq, seq);
            }
            for (String number : numbers) {
                updateMsgList(db, number);
            }
        } finally {
            db.close();
        }
        prefs.setPreferenceStringValue("msg_ts", String.format(Locale.US, "%015d", newestSeq));
        return stored;
    }

    /** Points the conversation of number at its newest message and counts its unread ones. */
    private void updateMsgList(DBManager db, String number) {
        Cursor cursor = db.getLastSmsMsg(number);
        if (cursor == null) {
            return;
        }
        if (!cursor.moveToFirst()) {
            cursor.close();
            return;
        }
        String msg = cursor.getString(cursor.getColumnIndex(SmsMsgData.FIELD_MSG));
        long date = cursor.getLong(cursor.getColumnIndex(SmsMsgData.FIELD_DATE));
        cursor.close();

        String name = ContactHelper.getContactsNameByPhoneNumber(this, number);
        if (name == null) {
            name = "";
        }
        int newMsgCount = db.getSmsNewMsgCount(number);
        if (db.existSmsList(number)) {
            db.updateSmsList(number, name, msg, 1, newMsgCount);
        } else {
            db.insertSmsList(new SmsListData(1, number, "me", 1, msg, name, date, newMsgCount));
        }
    }

    private String postData(String url) {
        try {
            HttpClient httpclient = new HttpsClient(this);
            HttpParams params = httpclient.getParams();
            HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
            HttpConnectionParams.setConnectionTimeout(params, 10000);
            HttpConnectionParams.setSoTimeout(params, 10000);

            HttpResponse response = httpclient.execute(new HttpPost(url));
            BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"));
            try {
                StringBuilder builder = new StringBuilder();
                for (String line = null; (line = reader.readLine()) != null;) {
                    builder.append(line);
                }
                return builder.toString();
            } finally {
                reader.close();
            }
        } catch (Exception e) {
            Log.e(THIS_FILE, "REQUEST MESSAGE", e);
            return null;
        }
    }
}
