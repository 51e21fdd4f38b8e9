/*
 * Handles incoming push payloads and the push token that lets the server reach this device.
 * handleReceive decodes the JSON in the "msg" extra, then passes it to one handler chosen by its
 * top-level key. Each handler may write a push record to the local database, drop duplicates, and
 * post a system notification or start the call or bridge screen. The token side works in order:
 * Register obtains the Firebase token, needSendToken checks the shared flags, and updateToken (or
 * PushTokenRegister off the main thread) posts both tokens through postFCM. Static state shared by
 * all of these includes the cached NotificationManager, the token flags, the last bridge push, and
 * the auto ring-stop timer.
 */
package com.quaririo.service;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.SQLException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;

import com.quaririo.App;
import com.quaririo.bridge.DialBridgeNew;
import com.quaririo.bridge.utils.BridgeMediaManager;
import com.quaririo.bridge.utils.BridgeRinger;
import com.quaririo.db.DBManager;
import com.quaririo.db.PushRecordData;
import com.quaririo.db.SmsListData;
import com.quaririo.db.SmsMsgData;
import com.quaririo.global.ServicePrefs;
import com.quaririo.maaltalk.R;
import com.quaririo.sip.service.SipService;
import com.quaririo.sip.utils.Compatibility;
import com.quaririo.sip.utils.PreferencesWrapper;
import com.quaririo.ui.InCall;
import com.quaririo.ui.MarshmallowResponse;
import com.quaririo.ui.SmsMsgContsActivity;
import com.quaririo.utils.AppPrefs;
import com.quaririo.utils.ContactHelper;
import com.quaririo.utils.DebugLog;
import com.quaririo.utils.HttpsClient;
import com.quaririo.utils.Log;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.NetworkInterface;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every member is static, so the fields below are shared by every caller, including the background
 * threads started by sendUrl and PushTokenRegister.
 */
public class Fcm {
    /**
     * Tag passed to Log calls; DebugLog calls in this class carry no tag.
     */
    private static final String THIS_FILE = "Dial070-FCM";

    /**
     * Firebase token from the last successful Register callback, and null after Reset; postFCM
     * sends the copy stored under the "gcm_id" preference, not this field.
     */
    public static String mRegistrationID;
    /**
     * Set true by any successful getInstanceId task, even one that yields an empty token; together
     * with PushyMQTT.mRegistrationOK it controls both Register's refetch and needSendToken.
     */
    public static boolean mRegistrationOK = false;

    private static String FCM_SENDER_ID = "480394280680";

    /**
     * On Android O and later, handleReceive deletes this channel if it still exists before making
     * sure NEW_CHANNEL_ID exists.
     */
    private static final String OLD_CHANNEL_ID = "channel_01";
    /**
     * Channel used by notice, message, VMS, MTO, callback, missed-call and in-call notifications;
     * every lazy creation gives it IMPORTANCE_HIGH, except in showNotificationForMissedCall, which
     * uses IMPORTANCE_DEFAULT.
     */
    public static final String NEW_CHANNEL_ID = "maaltalk_channel_01";

    /**
     * Both the bridge and the call channel are created with setSound(null, null), so posting on
     * them plays no channel sound.
     */
    public static final String BRIDGE_CHANNEL_ID = "maaltalk_channel_bridge";
    public static final String CALL_CHANNEL_ID = "maaltalk_channel_call";

    /**
     * Cached system service filled lazily by whichever handler runs first; on O and later the lazy
     * paths also create the channel they need, because a channel must exist before a notification
     * posted to it will show.
     */
    public static NotificationManager notificationManager;

    /**
     * One id per push kind: each handler cancels its id and then notifies with the same id, so a
     * new push of a kind replaces the previous one instead of stacking.
     */
    public static final int FCM_NOTIF_ID = 1001;
    public static final int FCM_NOTIF_NOTICE = 1002;
    public static final int FCM_NOTIF_CALL = 1003;
    public static final int FCM_NOTIF_VMS = 1004;
    public static final int FCM_NOTIF_CB = 1005;
    public static final int FCM_NOTIF_MSG = 1006;
    public static final int FCM_NOTIF_MTO = 1007;
    public static final int FCM_NOTIF_BRIDGE= 1008;

    /**
     * Database handle shared between processVMSV2 and updateMsgList; processVMSV2 opens it before
     * calling updateMsgList and closes and nulls it afterwards.
     */
    private static DBManager mDatabase;

    /**
     * Only stopMediaService reads mediaManager, and it returns early when it is null.
     */
    public static BridgeMediaManager mediaManager;
    /**
     * Created lazily by processBridge on Android Q and later and then kept for later bridge
     * pushes.
     */
    public static BridgeRinger ringer;

    /**
     * The current_time string and cid of the last bridge push that passed the duplicate check;
     * processBridge compares the next push against both.
     */
    private static String BRIDGE_TS = "";
    private static String bridge_cid = "";
    /**
     * processBridge sets this to 0 for a BYE bridge push and to 1 for any other status.
     */
    public static int BRIDGE_FINAL_STATUS;

    /**
     * Handler and Runnable are assigned together when a bridge ring is scheduled to stop, and
     * cleared together by cancelAutoRingStop.
     */
    private static Handler autoRingStopHandler;
    private static Runnable autoRingStopRunnable;

    /**
     * True only while updateToken waits on postFCM, so a concurrent needSendToken answers false
     * rather than starting a second upload.
     */
    private static boolean sending_token = false;
    /**
     * Set when updateToken is called before login, so needSendToken asks for a retry once login is
     * done.
     */
    private static boolean send_pending = false;
    /**
     * True once the server replied with RES_CODE 0; Reset clears it so the token is uploaded
     * again.
     */
    private static boolean send_token = false;

    public static String mode = "";

    public static void init() {
        // Push setup here only starts PushyMQTT; the Firebase token is requested separately
        // through Register.
        DebugLog.d("PushyMQTT init()");
        PushyMQTT.init();
    }

    public static void Startup(Context context) {
        // Sends an implicit broadcast with the START action; whichever receiver handles that
        // action decides what starts.
        context.sendBroadcast(new Intent("com.quaririo.service.START"));
    }

    /**
     * Returns the installed versionCode of the Play services package, or 0 when the package lookup
     * throws, for example when the package is not installed.
     */
    public static int GetPlayServicesVersion(Context context) {
        PackageInfo pinfo;
        int gPlayServicesVersion = 0;

        try {
            pinfo = context.getPackageManager().getPackageInfo("com.google.android.gms", 0);
            gPlayServicesVersion = pinfo.versionCode;
            Log.d(THIS_FILE, "GooglePlayServices Version : " + gPlayServicesVersion);
        } catch (Exception e) {
            e.printStackTrace();
            return gPlayServicesVersion;
        }

        return gPlayServicesVersion;
    }

    // mRegistrationID : 현재 동기화 진행이 완료된 FCM 토근이 최신 값
    public static boolean Register(final Context context) {
        // Register only starts an asynchronous token request and always returns true, so the
        // caller cannot learn the token from the return value; the result lands later in
        // mRegistrationID and the "gcm_id" preference.
        DebugLog.d("FCM Register --> " + context.getClass().getSimpleName());

        // The fetch runs when either registration is incomplete, so a pending PushyMQTT
        // registration alone still causes a fresh Firebase request.
        if(!mRegistrationOK || !PushyMQTT.mRegistrationOK) {
            DebugLog.d("FCM !mRegistrationOK || !PushyMQTT.mRegistrationOK is true");
            FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                @Override
                public void onComplete(Task<InstanceIdResult> task) {
                    // The listener runs later on the task's callback thread, so it builds its own
                    // AppPrefs from the captured context.
                    AppPrefs appPrefs = new AppPrefs(context);

                    // On failure mRegistrationOK stays false, so the next Register call tries
                    // again.
                    if (!task.isSuccessful()) {
                        DebugLog.d("FCM getInstanceId failed --> " + task.getException().getMessage());
                        //FCM 토큰 획득 실패할 경우 SharedPrefs에 ""값을 넣음
                        appPrefs.setPreferenceStringValue("gcm_id", "");

                        return;
                    }

                    InstanceIdResult instanceIdResult = task.getResult();

                    mRegistrationID = instanceIdResult.getToken();
                    DebugLog.d("FCM registrationId --> " + mRegistrationID);
                    // The flag turns true before the token is checked, so a null or empty token
                    // still counts as registered and postFCM would then send an empty "gcm_id".
                    mRegistrationOK = true;
                    DebugLog.d("FCM registrationOK change true");

                    if (mRegistrationID != null && mRegistrationID.length() > 0) {
                        DebugLog.d("FCM REG-ID --> " + mRegistrationID);

                        appPrefs.setPreferenceStringValue("gcm_id", mRegistrationID);
                    } else {
                        DebugLog.d("FCM REG-ID --> ERROR");
                        appPrefs.setPreferenceStringValue("gcm_id", "");
                    }
                }
            });
        }
        else {
            DebugLog.d("FCM !mRegistrationOK || !PushyMQTT.mRegistrationOK is false");
        }

        return true;
    }

    public static void Reset(Context context) {
        // Clears only the Firebase side; PushyMQTT state and the sending_token and send_pending
        // flags are left as they are.
        DebugLog.d("Reset caller --> " + context.getClass().getSimpleName());

        mRegistrationID = null;
        mRegistrationOK = false;
        // With send_token false, needSendToken returns true again as soon as both registrations
        // complete.
        send_token = false;

        AppPrefs appPrefs = new AppPrefs(context);
        appPrefs.setPreferenceStringValue("gcm_id", "");
        appPrefs.setPreferenceStringValue("gcm_ver", "");
    }

    public static boolean needSendToken() {
        // The checks run in order and the first match decides; for example, with both
        // registrations done, no upload running, nothing pending and send_token false the result
        // is true, and after a successful upload sets send_token it becomes false.
        DebugLog.d("Check.1 FCM 발급절차가 완료되었는지 검사");
        if (!mRegistrationOK) return false;
        DebugLog.d("Check.2 PUSHY 발급절차가 완료되었는지 검사");
        if (!PushyMQTT.mRegistrationOK) return false;
        DebugLog.d("Check.3 전송중일경우 처리(보내지 않음)");
        if (sending_token) return false;
        DebugLog.d("Check.4 서버로 전송하려하지만 아직 로그인이 안된 경우 처리");
        // A pending request wins over send_token: if updateToken was called while logged out, this
        // returns true even when an earlier upload had already succeeded.
        if (send_pending) return true;
        DebugLog.d("Check.5 전송이 아직 안된 경우 처리");
        if (!send_token) return true;
        return false;
    }

    // SERVER에 TOKEN 전송
    public static boolean updateToken(Context context, String _mode) {

        // Blocks on the network through postFCM, so it must not run on the main thread;
        // PushTokenRegister wraps it in a background thread, and _mode is only logged.
        DebugLog.d("updateToken mode --> " + _mode + " | context --> " + context.getClass().getSimpleName());

        // 사용자 로그인이 안된 경우 전송하지 않음.
        if (!ServicePrefs.mLogin) {
            // Returns false without contacting the server; the pending flag makes needSendToken
            // return true later, so the caller is expected to call again after SIP login.
            send_pending = true;
            DebugLog.d("ServicePrefs.mLogin is false");
            return false; // 이경우 나중에 Sip Login 성공후 SendToken을 호출해 줘야 한다.
        }

        // Clearing the flag here means a later logged-out call is the only thing that can set it
        // again.
        send_pending = false;

        DebugLog.d("updateToken pass");

        DebugLog.d("SEND FCM   TOKEN --> " + new AppPrefs(context).getPreferenceStringValue("gcm_id"));
        DebugLog.d("SEND PUSHY TOKEN --> " + PushyMQTT.mRegistrationID);

        // Brackets the blocking upload so needSendToken reports false while it runs; the flag is
        // reset whether postFCM returns a body, an empty string or null.
        sending_token = true;

        String result = postFCM(context);

        sending_token = false;

        // postFCM returns null on a non-200 status or when an exception struck before the body was
        // read; it returns an empty string when credentials or the URL are missing, and that case
        // still reaches the true return below.
        if (result == null) return false;

        DebugLog.d("SEND TOKEN RESULT --> " + result);

        // Only a body that contains the exact text "RES_CODE":"0" marks the token as delivered; a
        // body such as {"RES_CODE":"1"} still returns true, but send_token stays false, so
        // needSendToken keeps asking for another upload.
        if ((result != null) && (result.length() > 0) && result.contains("\"RES_CODE\":\"0\"")) {
            send_token = true;
        }

        return true;
    }

    /**
     * Entry point for a received push intent; any missing extra or unparsable JSON makes it return
     * quietly without notifying.
     */
    public static void handleReceive(final Context context, Intent intent) {

        DebugLog.d("caller context --> " + context.getClass().getSimpleName());
        DebugLog.d("action --> " + intent.getAction());

        final Bundle bundle = intent.getExtras();

        if(bundle == null) return;

        Log.d(THIS_FILE, bundle + " ");

        String regMessage = bundle.getString("msg");

        if(regMessage == null) return;

        DebugLog.d("message --> " + regMessage);

        // On O and later, makes sure the current high-importance channel exists before any handler
        // posts to it, and removes the older channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            if (notificationManager.getNotificationChannel(OLD_CHANNEL_ID) != null) {
                notificationManager.deleteNotificationChannel(OLD_CHANNEL_ID);
            }

            if (notificationManager.getNotificationChannel(NEW_CHANNEL_ID) == null) {
                CharSequence name = context.getString(R.string.app_name);
                NotificationChannel notificationChannel = new NotificationChannel(NEW_CHANNEL_ID, name, NotificationManager.IMPORTANCE_HIGH);
                notificationManager.createNotificationChannel(notificationChannel);
            }
        } else {
            notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        }

        // The "from" extra is passed down as pushType, which the handlers store in the push
        // record.
        String pushType = bundle.getString("from");

        DebugLog.d("FCM MSG --> " + regMessage);

        try {
            // getJSONObject throws JSONException for a missing key, so a payload without "aps"
            // ends in the outer catch and is dropped.
            JSONObject rootJson = new JSONObject(regMessage);
            JSONObject apsJson = rootJson.getJSONObject("aps");

            if (apsJson == null) return;

            String regAlertMessage = apsJson.getString("alert");

            if (regAlertMessage != null) {

                // Each probe sits in its own try because a missing key throws; the probes run in
                // the order msg, call, bridge, notice, vms, mto, cb, master, and the first key
                // present wins.
                try {
                    JSONObject noticeJson = rootJson.getJSONObject("msg");
                    if (noticeJson != null) {
                        DebugLog.d("MESSAGE(SMS, LMS) --> processMsg");
                        processMsg(context, apsJson, noticeJson, pushType);
                        return;
                    }
                } catch (Exception e) {
                }

                try {
                    JSONObject callJson = rootJson.getJSONObject("call");
                    if (callJson != null) {
                        DebugLog.d("MESSAGE CALL --> processCall() | processCall_FCM()");
                        // A non-idle cellular call state sends the push to processCall_FCM, which
                        // only posts a notification and a toast; an idle state goes to
                        // processCall.
                        TelephonyManager t = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

                        if (t.getCallState() != TelephonyManager.CALL_STATE_IDLE) {
                            DebugLog.d("MESSAGE CALL --> processCall_FCM");
                            processCall_FCM(context, apsJson, callJson);
                        } else {
                            DebugLog.d("MESSAGE CALL --> processCall");
                            processCall(context, apsJson, callJson, pushType);
                        }

                        return;
                    }
                } catch (Exception e) {
                }

                try {
                    // Unlike the other branches, no return follows the bridge handler, so a
                    // payload that also carries notice, vms, mto, cb or master is handled by that
                    // branch too.
                    JSONObject bridgeJson = rootJson.getJSONObject("bridge");
                    if (bridgeJson != null) {
                        DebugLog.d("MESSAGE BRIDGE --> processBridge()");
                        processBridge(context, apsJson, bridgeJson, pushType);
                    }
                } catch (Exception e) {
                }

                try {
                    JSONObject noticeJson = rootJson.getJSONObject("notice");
                    if (noticeJson != null) {
                        DebugLog.d("MESSAGE NOTICE --> processNotice()");
                        processNotice(context, apsJson, noticeJson, pushType);
                        return;
                    }
                } catch (Exception e) {
                }

                try {
                    JSONObject vmsJson = rootJson.getJSONObject("vms");
                    if (vmsJson != null) {
                        DebugLog.d("MESSAGE VMS --> processVMSV2()");
                        processVMSV2(context, apsJson, vmsJson);
                        return;
                    }
                } catch (Exception e) {
                }

                try {
                    JSONObject mtoJson = rootJson.getJSONObject("mto");
                    if (mtoJson != null) {
                        DebugLog.d("MESSAGE MTO --> processMTO()");
                        processMTO(context, apsJson, mtoJson, pushType);
                        return;
                    }
                } catch (Exception e) {
                }

                try {
                    JSONObject cbJson = rootJson.getJSONObject("cb");
                    if (cbJson != null) {
                        DebugLog.d("MESSAGE CB(callback) --> processCallback()");
                        processCallBack(context, apsJson, cbJson);
                        return;
                    }
                } catch (Exception e) {
                }

                try {
                    // A "master" push only acts when the SIP service is running.
                    JSONObject masterJson = rootJson.getJSONObject("master");
                    if (masterJson != null && SipService.currentService != null) {
                        DebugLog.d("MESSAGE master --> changeSipStack()");

                        // 자동 로그인 처리중에는 동작 시키지 않음
                        boolean mOnline = false;
                        // login_check must return 0 or more before the stack is switched; a
                        // negative value skips it, as during auto login.
                        if (ServicePrefs.login_check(context) >= 0) mOnline = true;

                        if (mOnline) {
                            SipService.currentService.changeSipStack();
                        }
                    }
                } catch (Exception e) {
                }

                return;
            }
        } catch (Exception e) {
            return;
        }

        return;
    }

    /**
     * Records the notice in the push table, sends the feedback request, then posts
     * FCM_NOTIF_NOTICE with an optional downloaded image and keeps the URL, feedback URL and title
     * in preferences for later use.
     */
    private static void processNotice(Context context, JSONObject apsJson, JSONObject noticeJson, String pushType) {

        DebugLog.d("NOTICE --> " + context.getClass().getSimpleName() + " | notice --> " + noticeJson.toString() + " | pushType --> " + pushType);

        String msg = "";
        try {
            msg = apsJson.getString("alert");
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        sdf.setTimeZone(TimeZone.getTimeZone("Asia/Seoul"));

        // Receive time in epoch milliseconds, stored as the second field of the push record.
        long compareDate = System.currentTimeMillis();

        //Push 수신 내역 저장.
        try {
            // getString throws when "name" is missing, which skips the record through the generic
            // catch while the notification still goes out.
            String noticeType = noticeJson.getString("name");

            DBManager push_db = new DBManager(context);
            push_db.open();

            AppPrefs prefs = new AppPrefs(context);
            String userId = prefs.getPreferenceStringValue("user_id");
            String my_phone = "";

            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

            // Below API 28 the phone number needs READ_PHONE_STATE, and from 28 on it needs
            // READ_PHONE_NUMBERS; without the permission the literal "not Found" is stored
            // instead.
            if (Build.VERSION.SDK_INT < 28) {
                if (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                    my_phone = tm.getLine1Number();

                } else {
                    my_phone = "not Found";
                }

            } else {
                if (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_NUMBERS) == PackageManager.PERMISSION_GRANTED) {
                    my_phone = tm.getLine1Number();

                } else {
                    my_phone = "not Found";
                }
            }

            // The first value is 0 because a notice has no parsed server time, unlike the call,
            // bridge and MTO records; the kind is stored as "NOTICE".
            long insertPushRecordResult = push_db.insertPushRecord(new PushRecordData(0L, compareDate, 0L, pushType, "NOTICE", noticeType, userId, my_phone, ""));
            DebugLog.d("MSG insertPushRecord Result --> " + insertPushRecordResult);
            push_db.close();
        } catch (SQLException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Defaults apply when keys are absent: the title from resources and the URL as the service
        // domain root; a getString failure partway leaves later fields at their defaults.
        String title = context.getString(R.string.pns_notice_title);
        String url = "http://" + ServicePrefs.getDomain() + "/";
        String img = "";
        String fb = "";

        try {
            if (noticeJson.has("name")) {
                title = noticeJson.getString("name");
            }

            if (noticeJson.has("url")) url = noticeJson.getString("url");
            if (noticeJson.has("img")) img = noticeJson.getString("img");
            if (noticeJson.has("fb")) fb = noticeJson.getString("fb");
        } catch (Exception e) {
            // ignore !
        }

        // sendFeedback returns at once for an empty fb, so only notices that carry a feedback URL
        // trigger a request.
        sendFeedback(context, fb);

        if (notificationManager == null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

                NotificationChannel notificationChannel = new NotificationChannel(NEW_CHANNEL_ID, context.getString(R.string.app_name), NotificationManager.IMPORTANCE_HIGH);
                notificationManager.createNotificationChannel(notificationChannel);
            } else {
                notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            }
        }

        Intent intent = new Intent("com.quaririo.sip.phone.action.DIALER");
        intent.putExtra("push", true);
        intent.putExtra("id", FCM_NOTIF_NOTICE);
        intent.putExtra("notice_url", url);
        intent.putExtra("notice_img_url", img);
        intent.putExtra("notice_fb_url", fb);
        intent.putExtra("notice_title", title);

        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);

        // A random request code from 0 to 99 keeps successive PendingIntents apart under
        // FLAG_UPDATE_CURRENT; two pushes that draw the same code share one PendingIntent, and the
        // later extras overwrite the earlier ones.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, (int) (Math.random() * 100), intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Notification notification = null;
        Bitmap image = null;

        // The image is fetched synchronously on the calling thread; any exception or
        // OutOfMemoryError leaves image null, which selects the plain notification below.
        if (img.length() > 0) {
            try {
                URL url_value = new URL(img);
                InputStream img_stream = (InputStream) url_value.getContent();
                try {
                    image = BitmapFactory.decodeStream(img_stream);
                } finally {
                    img_stream.close();
                }
            } catch (IOException e1) {
                e1.printStackTrace();
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // The big-picture style is used only when an image was decoded and the API level is at
        // least 14; otherwise MarshmallowResponse builds the notification.
        if (image != null && Compatibility.isCompatible(14)) {
            NotificationCompat.BigPictureStyle pictureStyle = new NotificationCompat.BigPictureStyle();
            pictureStyle.setBigContentTitle(title);
            pictureStyle.setSummaryText(msg);

            if (image != null) {
                pictureStyle.bigPicture(image);
            }

            NotificationCompat.Builder nb;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                nb = new NotificationCompat.Builder(context, NEW_CHANNEL_ID).setSmallIcon(R.drawable.noti_notice).setAutoCancel(true).setContentIntent(pendingIntent).setContentTitle(title).setContentText(msg).setTicker(msg).setStyle(pictureStyle);
            } else {
                nb = new NotificationCompat.Builder(context).setSmallIcon(R.drawable.noti_notice).setAutoCancel(true).setContentIntent(pendingIntent).setContentTitle(title).setContentText(msg).setTicker(msg).setStyle(pictureStyle);
            }

            // Before API 21 the max priority is set on the builder; from 21 on the priority is not
            // set here.
            if (!Compatibility.isCompatible(21)) {
                nb.setPriority(NotificationCompat.PRIORITY_MAX);
            }

            notification = nb.build();

        } else {
            notification = MarshmallowResponse.createNotification(context, pendingIntent, NEW_CHANNEL_ID, title, msg, R.drawable.noti_notice);
        }

        DebugLog.d("Ringtone/vibrate inFCM Notification Process");

        notification.flags |= Notification.FLAG_AUTO_CANCEL; // 클릭하면 자동으로 제거함.
        notification.sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // The vibrate array alternates off and on durations in milliseconds, starting with 1000 ms
        // off and then 1000 ms on.
        notification.vibrate = new long[]{1000L, 1000L, 500L, 500L, 200L, 200L, 200L, 200L, 200L, 200L};
        notification.when = System.currentTimeMillis();

        // Cancelling first and then notifying with the same id replaces any older notice.
        notificationManager.cancel(FCM_NOTIF_NOTICE);
        notificationManager.notify(FCM_NOTIF_NOTICE, notification);

        // The last notice's URL, feedback URL and title are kept in preferences.
        AppPrefs prefs = new AppPrefs(context);
        prefs.setPreferenceStringValue("notice_url", url);
        prefs.setPreferenceStringValue("notice_fb_url", fb);
        prefs.setPreferenceStringValue("notice_title", title);
    }

    public static void cancelNotice(Context context) {

        // Posting or cancelling needs the manager, so it is fetched lazily here, and on O and
        // later the default channel is created too.
        if (notificationManager == null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

                NotificationChannel notificationChannel = new NotificationChannel(NEW_CHANNEL_ID, context.getString(R.string.app_name), NotificationManager.IMPORTANCE_HIGH);
                notificationManager.createNotificationChannel(notificationChannel);
            } else {
                notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            }
        }

        notificationManager.cancel(FCM_NOTIF_NOTICE);
    }

    public static void cancelMTO(Context context) {

        // Removes only the MTO notification and leaves the other kinds in place.
        DebugLog.d("canceMTO caller --> " + context.getClass().getSimpleName());

        if (notificationManager == null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

                NotificationChannel notificationChannel = new NotificationChannel(NEW_CHANNEL_ID, context.getString(R.string.app_name), NotificationManager.IMPORTANCE_HIGH);
                notificationManager.createNotificationChannel(notificationChannel);
            } else {
                notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            }
        }

        notificationManager.cancel(FCM_NOTIF_MTO);
    }

    /**
     * Records the message push, sends its feedback URL, and posts FCM_NOTIF_MSG unless the
     * conversation with the same number is already on screen.
     */
    private static void processMsg(final Context context, JSONObject apsJson, JSONObject msgJson, String pushType) {

        DebugLog.d("MSG --> " + msgJson.toString() + " | caller --> " + context.getClass().getSimpleName() + " | pushType --> " + pushType);

        String msg = "";
        try {
            msg = apsJson.getString("alert");
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        sdf.setTimeZone(TimeZone.getTimeZone("Asia/Seoul"));
        long compareDate = System.currentTimeMillis();

        String fb = "";
        String img = "";

        //Push 수신 내역 저장.
        try {
            String cid = msgJson.getString("name");

            DBManager push_db = new DBManager(context);
            push_db.open();

            AppPrefs prefs = new AppPrefs(context);
            String userId = prefs.getPreferenceStringValue("user_id");
            String my_phone = "";
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

            // The boundary here is <= 28, so at API 28 this handler checks READ_PHONE_STATE,
            // whereas processNotice checks READ_PHONE_NUMBERS at that level.
            if (Build.VERSION.SDK_INT <= 28) {
                if (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                    my_phone = tm.getLine1Number();

                } else {
                    my_phone = "not Found";
                }

            } else {
                if (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_NUMBERS) == PackageManager.PERMISSION_GRANTED) {
                    my_phone = tm.getLine1Number();

                } else {
                    my_phone = "not Found";
                }
            }

            long insertPushRecordResult = push_db.insertPushRecord(new PushRecordData(0L, compareDate, 0L, pushType, "MSG", cid, userId, my_phone, ""));
            DebugLog.d("MSG insertPushRecord result --> " + insertPushRecordResult);
            push_db.close();
        } catch (SQLException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The "name" field is treated as the sender's number: it becomes the title, the key for
        // contact lookup, and the "message_number" extra.
        String title = context.getString(R.string.pns_msg_title);

        try {
            if (msgJson.has("name")) title = msgJson.getString("name");
            if (msgJson.has("img")) {
                img = msgJson.getString("img");
            }
            if (msgJson.has("fb")) fb = msgJson.getString("fb");
        } catch (Exception e) {
            // ignore !
        }

        sendFeedback(context, fb);

        // Returns without a notification when the open conversation's number matches the sender,
        // ignoring case; the record and the feedback have already been handled by then.
        if (SmsMsgContsActivity.currentContext != null) {
            String number = SmsMsgContsActivity.currentContext.getNumber();

            if (number != null && number.length() > 0 && number.equalsIgnoreCase(title)) {
                return;
            }
        }

        if (notificationManager == null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

                NotificationChannel notificationChannel = new NotificationChannel(NEW_CHANNEL_ID, context.getString(R.string.app_name), NotificationManager.IMPORTANCE_HIGH);
                notificationManager.createNotificationChannel(notificationChannel);
            } else {
                notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            }
        }

        Intent intent = new Intent("com.quaririo.sip.phone.action.DIALER");
        // "push" is false here, unlike the notice, call and MTO intents.
        intent.putExtra("push", false);
        intent.putExtra("id", FCM_NOTIF_MSG);
        intent.putExtra("message_title", msg);
        intent.putExtra("message_number", title); // FCM 메시지에서 name" = "숫자" 로 전송해 주어야 함.

        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, (int) (Math.random() * 100), intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Notification notification = null;

        Bitmap image = null;

        if (img.length() > 0) {
            try {
                URL url_value = new URL(img);
                // Same fetch-on-calling-thread image load as in processNotice, but without closing
                // the stream; any failure leaves image null.
                image = BitmapFactory.decodeStream((InputStream) url_value.getContent());
            } catch (IOException e1) {
                e1.printStackTrace();
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        String contactName = "";

        // The contact name falls back to the raw number when no contact matches; an empty title
        // leaves contactName as "".
        if (title != null && title.length() > 0) {
            contactName = ContactHelper.getContactsNameByPhoneNumber(context, title);

            Log.d(THIS_FILE, "title:" + contactName);

            if (contactName == null) {
                contactName = title;
            }
        }

        if (image != null && Compatibility.isCompatible(14)) {
            NotificationCompat.BigPictureStyle pictureStyle = new NotificationCompat.BigPictureStyle();

            pictureStyle.setBigContentTitle(title);
            pictureStyle.setSummaryText(msg);

            if (image != null) {
                pictureStyle.bigPicture(image);
            }

            NotificationCompat.Builder nb;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                nb = new NotificationCompat.Builder(context, NEW_CHANNEL_ID).setSmallIcon(R.drawable.noti_notice).setAutoCancel(true).setContentIntent(pendingIntent).setContentTitle(contactName).setContentText(msg).setTicker(msg).setStyle(pictureStyle);
            } else {
                nb = new NotificationCompat.Builder(context).setSmallIcon(R.drawable.noti_notice).setAutoCancel(true).setContentIntent(pendingIntent).setContentTitle(contactName).setContentText(msg).setTicker(msg).setStyle(pictureStyle);
            }

            if (!Compatibility.isCompatible(21)) {
                nb.setPriority(NotificationCompat.PRIORITY_MAX);
            }

            notification = nb.build();

        } else {
            notification = MarshmallowResponse.createNotification(context, pendingIntent, NEW_CHANNEL_ID, contactName, msg, R.drawable.noti_notice);
        }

        notification.flags |= Notification.FLAG_AUTO_CANCEL; // 클릭하면 자동으로 제거함.
        notification.sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // The vibration is shorter than the notice pattern: 1000 ms off, 1000 ms on, then 500 ms
        // off.
        notification.vibrate = new long[]{1000L, 1000L, 500L};
        notification.when = System.currentTimeMillis();

        notificationManager.cancel(FCM_NOTIF_MSG);
        notificationManager.notify(FCM_NOTIF_MSG, notification);
    }

    public static void cancelMsg(Context context) {

        DebugLog.d("cancelMsg caller --> " + context.getClass().getSimpleName());

        if (notificationManager == null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

                NotificationChannel notificationChannel = new NotificationChannel(NEW_CHANNEL_ID, context.getString(R.string.app_name), NotificationManager.IMPORTANCE_HIGH);
                notificationManager.createNotificationChannel(notificationChannel);
            } else {
                notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            }
        }

        notificationManager.cancel(FCM_NOTIF_MSG);
    }

    /**
     * Used when the cellular line is busy: it posts FCM_NOTIF_CALL and shows a toast, without
     * recording the push or checking SIP state.
     */
    private static void processCall_FCM(Context context, JSONObject apsJson, JSONObject callJson) {
        DebugLog.d("processCall_FCM caller --> " + context.getClass().getSimpleName() + " | call msg --> " + callJson.toString());

        String title = context.getString(R.string.pns_call_title);
        String msg = "";

        try {
            msg = apsJson.getString("alert");
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }

        String cid = "";

        try {
            // A missing "cid" leaves cid null, so neither the contact lookup nor the "gcm_cid"
            // extra happens.
            cid = callJson.getString("cid");
        } catch (JSONException e) {
            e.printStackTrace();
            cid = null;
        }

        if (cid != null && cid.length() > 0) {

            String phoneName = ContactHelper.getContactsNameByPhoneNumber(context, cid);

            // When a contact matches, the title becomes the call title plus " : <name>" and the
            // body becomes "<name> (<cid>)"; otherwise the server's alert text stays.
            if (phoneName != null && phoneName.length() > 0) {
                title += (" : " + phoneName);
                msg = (phoneName + " (" + cid + ")");
            }
        }

        if (notificationManager == null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

                NotificationChannel notificationChannel = new NotificationChannel(NEW_CHANNEL_ID, context.getString(R.string.app_name), NotificationManager.IMPORTANCE_HIGH);
                notificationManager.createNotificationChannel(notificationChannel);
            } else {
                notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            }
        }

        Notification notification = null;

        Intent intent = new Intent("com.quaririo.sip.phone.action.DIALER");
        intent.putExtra("push", true);

        if (cid != null && cid.length() > 0) intent.putExtra("gcm_cid", cid);
        intent.putExtra("id", FCM_NOTIF_CALL);

        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);

        PendingIntent pending_intent = PendingIntent.getActivity(context, (int) (Math.random() * 100), intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        notification = MarshmallowResponse.createNotification(context, pending_intent, NEW_CHANNEL_ID, title, msg, R.drawable.noti_inbound);

        notification.when = System.currentTimeMillis();
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        // Uses the system default sound and vibration rather than explicit values.
        notification.defaults |= Notification.DEFAULT_SOUND;
        notification.defaults |= Notification.DEFAULT_VIBRATE;

        notificationManager.cancel(FCM_NOTIF_CALL);
        notificationManager.notify(FCM_NOTIF_CALL, notification);

        // The toast repeats the notification body, including the contact name when one was found.
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }

    public static void stopMediaService() {
        DebugLog.d("yield media service from bridgemediamanager to mediamanager");

        // Returns quietly when no media manager was ever assigned.
        if (mediaManager == null) return;

        mediaManager.stopAnnoucing();
        mediaManager.stopService();
    }

    /**
     * Handles an incoming-call push: it records it, leaves early when the app is already busy with
     * SIP, stops ringing and shows a missed call on BYE (API 29 and later), then prepares the call
     * notification.
     */
    private static void processCall(final Context context, JSONObject apsJson, JSONObject callJson, String pushType) {

        Log.d(THIS_FILE, "processCall " + SipService.currentService);
        DebugLog.d("processCall --> " + SipService.currentService);

        DebugLog.d("caller --> " + context.getClass().getSimpleName());
        DebugLog.d("aps --> " + apsJson);
        DebugLog.d("call --> " + callJson);
        DebugLog.d("push_type --> " + pushType);

        String title = context.getString(R.string.pns_call_title);
        String msg = "";

        try {
            msg = apsJson.getString("alert");
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }

        // Only the parsed server time is stored as the push's call time; compareDate is the
        // receive time.
        DebugLog.d("==== START CALL STATE SAVE PROCESS...");

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        sdf.setTimeZone(TimeZone.getTimeZone("Asia/Seoul"));
        long compareDate = System.currentTimeMillis();
        long call_current_time = System.currentTimeMillis();

        //Push 수신 내역 저장.
        String cid = null;
        String status = "";
        String statusValue = "";

        try {
            if (callJson.has("status")) {
                status = callJson.optString("status");
                DebugLog.d("status --> " + status);
            }

            // A BYE status is recorded as "CALL_BYE" and skips the busy checks, so a hang-up is
            // still processed while the service is running.
            if (status.equals("BYE")) {
                statusValue = "CALL_BYE";
            } else {
                // For a new call, the take-call flag is reset first, so a BYE that follows can
                // tell whether the user picked the call up.
                statusValue = "CALL";

                //걸려온 전화 bye 수신시 이전에 눌려저 있던 당겨 받기 테스트
                App.isCallTakeClicked = false;

                // 전화 통화중에는 동작 안함
                // 수신 팝업이 떠 있거나 통화중일 경우
                if( SipService.currentService != null ) {
                    // A running SIP service means the call reaches the app through SIP, so the
                    // push is ignored.
                    DebugLog.d("SERVICE RUNNING !!");
                    return;
                }

                // A non-zero InCall state means a call screen is active, so the push is skipped as
                // busy.
                if ((InCall.currentContext != null) && (InCall.currentState != 0)) {
                    DebugLog.d("SKIP FCM CALL: BUSY");
                    return;
                }
            }
            // A missing "cid" throws, which jumps to the catch, skips the record, and leaves cid
            // null.
            cid = callJson.getString("cid");

            // 수신푸시 수신시간을 저장
            if (callJson.has("current_time")) {
                String dt = callJson.getString("current_time");

                if (dt != null && dt.length() > 0) {
                    try {
                        // The time is parsed as Asia/Seoul; the record is written only when
                        // "current_time" is present and parses, and a parse failure skips the
                        // record.
                        call_current_time = sdf.parse(dt).getTime();

                        DBManager push_db = new DBManager(context);
                        push_db.open();

                        AppPrefs prefs = new AppPrefs(context);
                        String userId = prefs.getPreferenceStringValue("user_id");
                        String my_phone = "";
                        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

                        // The boundary is > 28 here, so API 28 checks READ_PHONE_STATE, the same
                        // as in processMsg.
                        if (Build.VERSION.SDK_INT > 28) {
                            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_NUMBERS) == PackageManager.PERMISSION_GRANTED) {
                                my_phone = tm.getLine1Number();

                            } else {
                                my_phone = "not Found";
                            }

                        } else {
                            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                                my_phone = tm.getLine1Number();

                            } else {
                                my_phone = "not Found";
                            }
                        }

                        // The first two fields hold the server's call time and the local receive
                        // time.
                        push_db.insertPushRecord(new PushRecordData(call_current_time, compareDate, 0L, pushType, statusValue, cid, userId, my_phone, ""));
                        push_db.close();
                    } catch (SQLException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (cid != null && cid.length() > 0) {
            String phoneName = ContactHelper.getContactsNameByPhoneNumber(context, cid);

            // Same title and body rewrite as in processCall_FCM when the caller is a known
            // contact.
            if (phoneName != null && phoneName.length() > 0) {
                title += (" : " + phoneName);
                msg = (phoneName + " (" + cid + ")");
            }

        }

        DebugLog.d("==== END CALL STATE SAVE PROCESS...");
        DebugLog.d("==== START NOTIFICATION PROCESS...");

        // BYE handling applies only from Android Q on: without a take-call click it cancels the
        // auto stop, posts a missed-call notification and stops ringing; after a click it only
        // stops ringing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (status.equals("BYE") && !App.isCallTakeClicked) {
                Log.i(THIS_FILE, "CALL status BYE");
                DebugLog.d("CALL status BYE --> 안드로이드 10 벨소리 관련 처리");
                cancelAutoRingStop();
                showNotificationForMissedCall(context, msg);
                stopRing();
            } else if (status.equals("BYE")) {
                DebugLog.d("BRIDGE status BYE --> ");
                cancelAutoRingStop();
                stopRing();
            }
        }

        // While the main dialer screen is in front with SIP running, no notification is prepared.
        if (SipService.currentService != null && App.isDialMainForeground) {
            Log.e(THIS_FILE, "SERVICE RUNNING !!");
            DebugLog.d("SERVICE RUNNING !!");
            return;
        }

        // The call channel has no sound. When the manager was cached earlier, the channel is
        // created only if missing and named with the call title rather than the app name.
        if (notificationManager == null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

                NotificationChannel notificationChannel = new NotificationChannel(CALL_CHANNEL_ID, context.getString(R.string.app_name), NotificationManager.IMPORTANCE_HIGH);
                notificationChannel.setSound(null, null);
                notificationManager.createNotificationChannel(notificationChannel);
            } else {
                notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            }
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (notificationManager.getNotificationChannel(CALL_CHANNEL_ID) == null) {
                    NotificationChannel notificationChannel = new NotificationChannel(CALL_CHANNEL_ID, context.getString(R.string.pns_call_title), NotificationManager.IMPORTANCE_HIGH);
                    notificationChannel.setSound(null, null);
                    notificationManager.createNotificationChannel(notificationChannel);
                }
            }
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Marks the app as started from a push before the dialer intent is prepared.
            ServicePrefs.mPush = true;

            Intent intent = new Intent("com.quaririo.sip.phone.action.DIALER");
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            intent.putExtra("NO_DELAY", true);
            intent.putExtra("ANDROID10_CLICK", true);

            intent.putExtra("push", true);

            // Request code 0 with FLAG_UPDATE_CURRENT means every call push on Q and later reuses
            // one PendingIntent and refreshes its extras.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            Notification notification = MarshmallowResponse.createNotification(context, pendingIntent, Fcm.CALL_CHANNEL_ID, title, msg, R.drawable.noti_inbound);
            notification.flags |= Notification.FLAG_AUTO_CANCEL;
            notification.when = System.currentTimeMillis();
        } else {
            // Below Q the intent carries the caller id and the call notification id, with a random
            // request code as in the other handlers.
            Intent intent = new Intent("com.quaririo.sip.phone.action.DIALER");
            intent.putExtra("push", true);

            if (cid != null && cid.length() > 0) { intent.putExtra("gcm_cid", cid);}
            intent.putExtra("id", FCM_NOTIF_CALL);

            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);

            PendingIntent pending_intent = PendingIntent.getActivity(context, (int)(Math.random() * 100), intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            Notification notification = MarshmallowResponse.createNotification(context, pending_intent, NEW_CHANNEL_ID, title, msg, R.drawable.noti_inbound);

            notification.flags |= Notification.FLAG_AUTO_CANCEL;
            notification.when = System.currentTimeMillis();
        }
    }

    /**
     * Safe to call repeatedly: it removes the scheduled stop if one exists and nulls both fields,
     * so a later ring schedules a fresh one.
     */
    public static void cancelAutoRingStop() {

        DebugLog.d("cancelAutoRingStop()");

        if(autoRingStopHandler != null) {
            DebugLog.d("cancelAutoRingStop !!");

            if(autoRingStopRunnable != null) {
                autoRingStopHandler.removeCallbacks(autoRingStopRunnable);
                autoRingStopRunnable = null;
            }

            autoRingStopHandler = null;
        }
    }

    /**
     * Sends the "in_call_notification_answer" broadcast through the application context, then
     * clears the call and bridge notifications when a manager is cached.
     */
    public static void stopRing() {
        DebugLog.d("stopRing()");

        Intent inCallIntent = new Intent("in_call_notification_answer");
        App.getGlobalApplicationContext().sendBroadcast(inCallIntent);

        if(notificationManager != null) notificationManager.cancel(FCM_NOTIF_CALL);
        if(notificationManager != null) notificationManager.cancel(FCM_NOTIF_BRIDGE);
    }

    /**
     * Posts a missed-call notification that opens the call log; caller_name becomes the body text.
     */
    private static void showNotificationForMissedCall(Context context, String caller_name) {
        DebugLog.d("caller --> " + context.getClass().getSimpleName());
        DebugLog.d("displayName --> " + caller_name);

        if (notificationManager == null) {
            notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            // This lazy path creates the default channel with IMPORTANCE_DEFAULT, unlike the other
            // handlers, but only when no manager was cached yet.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel notificationChannel = new NotificationChannel(NEW_CHANNEL_ID, context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT);
                notificationManager.createNotificationChannel(notificationChannel);
            }
        }

        CharSequence text = "말톡 " + context.getText(R.string.missed_call);
        Intent intent = new Intent("com.quaririo.sip.phone.action.CALLLOG");
        Bundle extras = new Bundle();
        extras.putString("action", "com.quaririo.sip.phone.action.CALLLOG");

        intent.putExtras(extras);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);

        // FLAG_CANCEL_CURRENT with request code 0 replaces any earlier call-log PendingIntent
        // instead of updating it.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Notification missedCall = null;

        missedCall = MarshmallowResponse.createNotification(context, pendingIntent, NEW_CHANNEL_ID, text.toString(), caller_name, R.drawable.noti_missed);

        // The fixed id 2003 is outside the FCM_NOTIF range, so each new missed call replaces the
        // previous one and is not cleared by stopRing.
        notificationManager.notify(2003, missedCall);
    }

    /**
     * Handles a bridge push: it records it, drops duplicates within two seconds, and on Q and
     * later prepares the ring and notification; otherwise, while the push is under five minutes
     * old, it starts or ends the bridge screen.
     */
    private static void processBridge(final Context context, JSONObject apsJson, JSONObject bridgeJson, String pushType) {
        DebugLog.d("caller --> " + context.getClass().getSimpleName());
        DebugLog.d("bridge --> " + bridgeJson.toString());
        DebugLog.d("pushType --> " + pushType);

        String msg = "";

        try {
            msg = apsJson.getString("alert");
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        sdf.setTimeZone(TimeZone.getTimeZone("Asia/Seoul"));

        // After parsing the push time this holds the age of the push
        long compareDate = System.currentTimeMillis();
        // Parsed server time of the push; it stays at the current time when "current_time" is
        // missing or does not parse.
        long call_current_time = System.currentTimeMillis();
        long receive_time = System.currentTimeMillis();
        Log.d(THIS_FILE, "now: " + sdf.format(compareDate));

        String cid = null;
        String dial_number = null;
        String status = "";
        // Default lifetime of five minutes (300000 ms), reduced below by the push's age.
        long expired_time = 5 * 60 * 1000;

        try {
            if(bridgeJson.has("cid")) cid = bridgeJson.getString("cid");

            if(bridgeJson.has("dial_number")) dial_number = bridgeJson.getString("dial_number");
            if(bridgeJson.has("status")) status = bridgeJson.getString("status");

            // A null status, possible only if getString yields null, is treated as a non-BYE push.
            if(status != null && status.equals("BYE") ) {
                BRIDGE_FINAL_STATUS = 0;
            }
            else  {
                BRIDGE_FINAL_STATUS = 1;
                //걸려온 전화 bye 수신시 이전에 눌려저 있던 당겨 받기 테스트
                App.isCallTakeClicked = false;
            }

            if(bridgeJson.has("current_time")) {
                String dt = bridgeJson.getString("current_time");
                if(dt != null && dt.length() > 0) {
                    //Push 수신 내역 저장.
                    try {
                        call_current_time = sdf.parse(dt).getTime();
                        // Worked example: a push stamped 90 s before now gives compareDate 90000
                        // and expired_time 300000 - 90000 = 210000; a parse failure leaves
                        // compareDate at the raw current time, far above the five-minute limit
                        // below.
                        compareDate -= call_current_time;
                        expired_time = 5 * 60 * 1000 - compareDate;

                        DBManager push_db = new DBManager(context);
                        push_db.open();

                        AppPrefs prefs = new AppPrefs(context);
                        String userId = prefs.getPreferenceStringValue("user_id");
                        String my_phone = "";

                        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

                        if(Build.VERSION.SDK_INT > 28) {
                            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_NUMBERS) == PackageManager.PERMISSION_GRANTED) {
                                my_phone = tm.getLine1Number();

                            } else {
                                my_phone = "not Found";
                            }

                        } else {
                            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                                my_phone = tm.getLine1Number();

                            } else {
                                my_phone = "not Found";
                            }
                        }

                        // Stored as kind "BRIDGE", with the server time first and the receive time
                        // second.
                        push_db.insertPushRecord(new PushRecordData(call_current_time, receive_time, 0L, pushType, "BRIDGE", cid, userId, my_phone, ""));
                        push_db.close();
                    } catch (SQLException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                DebugLog.d("BRIDGE_TS --> " + BRIDGE_TS);
                DebugLog.d("BRIDGE_TS push date --> " + dt);

                // Skip a duplicate push for the same caller arriving within the limit
                if((BRIDGE_TS != null) && (BRIDGE_TS.length() > 0) && !status.equals("BYE") ){

                    // Worked example: a second non-BYE push for the same cid stamped 1.5 s after
                    // the saved one gives diffmiliSec 1500 and diffSec 1, which is under 2, so it
                    // is dropped; at 2 s or more it is processed.
                    long hotfix_limit = 2;

                    SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    Date _date2 = null;
                    long diffSec = -1;
                    long diffmiliSec = -1;

                    try
                    {
                        // This formatter uses the default time zone, but both strings go through
                        // it, so the difference in milliseconds is unaffected.
                        _date2 = sdf2.parse(BRIDGE_TS);
                        Date _date_current = sdf2.parse(dt);
                        diffmiliSec = (_date_current.getTime()-_date2.getTime());
                        diffSec = Math.abs(diffmiliSec/1000);
                    }
                    catch (Exception e)
                    {
                        Log.e(THIS_FILE, e.getLocalizedMessage());
                        diffSec = -1000000;
                    }

                    // The sentinel -1000000 marks a parse failure and skips the duplicate test; an
                    // exact -1 ms difference is also treated as unset.
                    if((diffSec != -1000000) && (diffmiliSec != -1)) {
                        if( (diffSec >= 0L) && (diffSec < hotfix_limit) && bridge_cid.equals(cid) ) {
                            DebugLog.d("BRIDGE OVERLAP --> " + diffSec);
                            return;
                        }
                    }

                }

                // Saved only when "current_time" exists, including BYE pushes, so the next push is
                // compared with the latest one seen; any exception in this block is swallowed and
                // processing continues.
                BRIDGE_TS = dt;
                bridge_cid = cid;
            }
        } catch (Exception e) {
        }

        DebugLog.d("cid --> " + cid);
        DebugLog.d("dialNumber --> " + dial_number);
        DebugLog.d("compareDate --> " + compareDate);

        String phoneName = "";

        // The displayed name falls back to the cid when no contact matches and stays "" when the
        // cid is empty.
        if (cid != null && cid.length() > 0) {
            phoneName = ContactHelper.getContactsNameByPhoneNumber(context, cid);

            if (phoneName == null) {
                phoneName = cid;
            }
        }

        // Ensures the silent bridge channel exists; an already cached manager only creates it when
        // missing.
        if (notificationManager == null) {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

                NotificationChannel notificationChannel = new NotificationChannel(BRIDGE_CHANNEL_ID, context.getString(R.string.app_name), NotificationManager.IMPORTANCE_HIGH);
                notificationChannel.setSound(null, null);
                notificationManager.createNotificationChannel(notificationChannel);
            } else {
                notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            }
        } else {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (notificationManager.getNotificationChannel(BRIDGE_CHANNEL_ID) == null) {
                    NotificationChannel notificationChannel = new NotificationChannel(BRIDGE_CHANNEL_ID, context.getString(R.string.app_name), NotificationManager.IMPORTANCE_HIGH);
                    notificationChannel.setSound(null, null);
                    notificationManager.createNotificationChannel(notificationChannel);
                }
            }
        }

        // From Q on, a BYE falls through to the section below after stopping the ring, while a
        // non-BYE push returns inside this block.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (status.equals("BYE") && !App.isCallTakeClicked ) {
                Log.i(THIS_FILE, "BRIDGE status BYE");
                cancelAutoRingStop();
                showNotificationForMissedCall(context, phoneName);
                stopRing();
            } else if (!status.equals("BYE")) {
                String title2 = "말톡브릿지 : " + phoneName;

                Intent intent = new Intent("com.quaririo.bridge.action.BRIDGE");
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                intent.putExtra("cid", cid);
                intent.putExtra("dial_number", dial_number);
                intent.putExtra("expired_time", expired_time);

                // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent, so the latest
                // cid, dial number and expired_time replace the earlier ones.
                PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

                if(ringer == null) ringer = new BridgeRinger(context);

                // The stop timer is scheduled only when the ringer is not already ringing, so
                // repeated pushes during one ring do not stack timers.
                if (!ringer.isRinging()) {
                    new PreferencesWrapper(context);
                    DebugLog.d("ringer.ring() called in FCM 1758");

                    // Stop ringing automatically after one minute
                    autoRingStopRunnable = new Runnable() {
                        public void run() {
                            DebugLog.d("autoRingStopHandler");
                            Fcm.stopRing();
                        }
                    };

                    autoRingStopHandler = new Handler(Looper.getMainLooper());
                    // Posts to the main looper so the stop runs even when this is called from a
                    // worker thread; 60000 ms is one minute.
                    autoRingStopHandler.postDelayed(autoRingStopRunnable, 60000);

                }

                Notification notification = MarshmallowResponse.createNotification(context, pendingIntent, BRIDGE_CHANNEL_ID, title2, msg, R.drawable.noti_inbound);
                notification.flags |= Notification.FLAG_AUTO_CANCEL;
                notification.when = System.currentTimeMillis();

                return;
            } else {
                Log.i(THIS_FILE, "BRIDGE status BYE");
                cancelAutoRingStop();
                stopRing();
            }
        }

        // The static bridge instance, if any, decides below between starting a new bridge screen
        // and ending the current one.
        DialBridgeNew dialBridge = (DialBridgeNew) DialBridgeNew.mBridge;
        DebugLog.d("DialBridge --> " + (dialBridge != null ? dialBridge.getClass().getSimpleName() : null));

        Integer closeTime = 5 * 60 * 1000;


        // Applies only while the push is younger than five minutes; with an unparsed time
        // compareDate is the raw clock value, so this branch is skipped.
        if (compareDate < closeTime) {

            if (dialBridge == null) {
                // With no active bridge, a BYE or a missing cid has nothing to start.
                if (status.equals("BYE") || cid == null || cid.length() <= 0) return;

                DebugLog.d("GO BRIDGE");

                Intent intent = new Intent("com.quaririo.bridge.action.BRIDGE");
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);

                intent.putExtra("cid", cid);
                intent.putExtra("dial_number", dial_number);
                intent.putExtra("expired_time", expired_time);

                context.startActivity(intent);
            } else {
                // With an active bridge, only a BYE acts: it shows that bridge's missed-call
                // notification, using its display name or the cid, and then finishes it.
                if (!status.equals("BYE")) return;

                DebugLog.d("BYE BRIDGE 2");

                String caller_name = dialBridge.getDisplayName();

                if (caller_name == null) caller_name = cid;

                dialBridge.showNotificationForMissedCall(context, caller_name);

                dialBridge.finish();
            }
        } else {
            DebugLog.d("compareDate >= closeTime");
        }
    }

    /**
     * Posts a VMS notification whose tap intent carries the "number" field; a missing "number"
     * aborts before notifying.
     */
    private static void processVMS(Context context, JSONObject apsJson, JSONObject vmsJson) {
        Log.d(THIS_FILE, "VMS");

        String msg = "";

        try {
            msg = apsJson.getString("alert");
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }

        if (notificationManager == null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

                NotificationChannel notificationChannel = new NotificationChannel(NEW_CHANNEL_ID, context.getString(R.string.app_name), NotificationManager.IMPORTANCE_HIGH);
                notificationManager.createNotificationChannel(notificationChannel);
            } else {
                notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            }
        }

        String number = "";

        try {
            number = vmsJson.getString("number");
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }

        Intent intent = new Intent("com.quaririo.sip.phone.action.DIALER");
        intent.putExtra("push", true);
        intent.putExtra("id", FCM_NOTIF_VMS);
        if (number != null && number.length() > 0) intent.putExtra("call_number", number);

        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);

        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification notification = null;

        notification = MarshmallowResponse.createNotification(context, pendingIntent, NEW_CHANNEL_ID, context.getString(R.string.pns_vms_title).toString(), msg, R.drawable.noti_vms);

        notification.flags |= Notification.FLAG_AUTO_CANCEL;

        String sound_name = null;

        try {
            String temp_url = apsJson.getString("sound");
            // The sound file's extension is dropped to form a raw resource name, for example
            // "alert.wav" becomes "alert"; a missing "sound" key leaves the notification's sound
            // unset.
            if (temp_url != null) sound_name = temp_url.split("\\.")[0];
        } catch (Exception e) {
        }

        if (sound_name != null) {
            notification.sound = Uri.parse("android.resource://" + context.getPackageName() + "/raw/" + sound_name);
        }

        notification.vibrate = new long[]{1000L, 1000L, 500L, 500L, 200L, 200L, 200L, 200L, 200L, 200L};
        notification.when = System.currentTimeMillis();

        notificationManager.cancel(FCM_NOTIF_VMS);
        notificationManager.notify(FCM_NOTIF_VMS, notification);
    }

    /**
     * Stores a voice-message push as an inbox message with its audio file, refreshes the
     * conversation list, broadcasts NEW_MESSAGE, and posts FCM_NOTIF_VMS unless that conversation
     * is on screen.
     */
    private static void processVMSV2(Context context, JSONObject apsJson, JSONObject vmsJson) {
        Log.d(THIS_FILE, "VMSV2");

        String msg = "";

        try {
            msg = apsJson.getString("alert");
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }

        AppPrefs prefs = new AppPrefs(context);
        String title = context.getString(R.string.pns_vms_title);
        String cid = "";

        try {
            if(vmsJson.has("cid")) cid = vmsJson.getString("cid");

            String timestamp = "";
            if(vmsJson.has("current_time")) timestamp = vmsJson.getString("current_time");

            String mp3Url = "";
            String userMessageFileName = "";

            if(vmsJson.has("file_name")) {

                // PUSH에 메시지 파일명이 포함됨.
                mp3Url = vmsJson.getString("file_name");

                // The first eight characters of the file name become a folder: "ABCDEFGH12"
                // becomes "ABCDEFGH/ABCDEFGH12.mp3"; a name shorter than eight characters throws
                // here, and the outer catch then skips storage but still notifies.
                String mp3Path = mp3Url.substring(0,8);

                mp3Url = mp3Path + "/" + mp3Url;
                if(!mp3Url.endsWith(".mp3")) mp3Url += ".mp3";

                // MP3 URL과 제목을 하나의 문자열로 저장. 제목 + "|" + "URL"
                userMessageFileName = title + "|" + mp3Url;
            }

            String last_timestamp = prefs.getPreferenceStringValue("vms_ts");
            String last_user_message_file_name = prefs.getPreferenceStringValue("vms_file_name");

            // The duplicate test needs both saved values to be non-empty, and the timestamps
            // compare as text; in yyyy-MM-dd HH:mm:ss form that matches time order, so an equal or
            // older stamp, or the same file, is dropped.
            if((last_timestamp != null ) && (last_timestamp.length() > 0) && (last_user_message_file_name != null) && (last_user_message_file_name.length()>0)) {
                if( (last_timestamp.compareTo(timestamp) >= 0) || (mp3Url.equals(last_user_message_file_name))) {
                    Log.d(THIS_FILE, "VMS OVERLAP");
                    return;
                }
            }

            // Saved before the database work, so a failed insert still blocks a redelivery of the
            // same push.
            prefs.setPreferenceStringValue("vms_ts", timestamp);
            prefs.setPreferenceStringValue("vms_file_name", mp3Url);

            // A fresh handle is put in the shared field because updateMsgList reads it from there.
            mDatabase = new DBManager(context);

            if(!mDatabase.isOpen()) mDatabase.open();

            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            sdf.setTimeZone(TimeZone.getTimeZone("Asia/Seoul"));

            long compareDate = System.currentTimeMillis();
            if((timestamp != null) && (timestamp.length() > 0)) {
                try {
                    compareDate = sdf.parse(timestamp).getTime();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            try {
                String msg_no = prefs.getPreferenceStringValue("msg_ts");
                if(msg_no == null || msg_no.length() <= 0) msg_no = "000000000000000";

                // Only the characters from index 13 on are parsed: the 15-character fallback gives
                // "00" and 0, and a stored value shorter than 14 characters throws into the catch
                // below.
                int msg_no_int = Integer.parseInt(msg_no.substring(13));

                // The title and "title|url" string are stored as the message text, with
                // compareDate as the server time, or now when the stamp is missing or invalid.
                SmsMsgData msgData = new SmsMsgData(msg_no_int, cid, "me", cid, 1, 1, title, userMessageFileName, compareDate);
                msgData.setMediaValues("", "","");

                mDatabase.insertSmsMsg(msgData);

                // Must run while mDatabase is still open, because updateMsgList reads from it.
                updateMsgList(context, cid);

                if(mDatabase != null) {
                    if(mDatabase.isOpen()) {
                        mDatabase.close();
                    }
                    mDatabase = null;
                }

                //새로운 메시지가 도착하였음을 알려 준다.
                Intent newMessageIntent = new Intent("com.quaririo.service.MessageService.NEW_MESSAGE");
                // Listeners are told through a broadcast only after the message row and the list
                // are updated.
                context.sendBroadcast(newMessageIntent);

            } catch(Exception e) {
                try {
                    Log.e(THIS_FILE, "DB", e);
                } catch(Exception ie) {}
                if(mDatabase != null) {
                    if(mDatabase.isOpen()) {
                        mDatabase.close();
                    }
                    mDatabase = null;
                }
            }
        } catch(Exception e) {
        }

        String caller_name = "";

        if (cid != null && cid.length() > 0) {
            caller_name = ContactHelper.getContactsNameByPhoneNumber(context, cid);

            if (caller_name == null) caller_name = cid;
        }

        // Below API 26 the message service is started directly with startService.
        if(Build.VERSION.SDK_INT < 26) {
            Intent service_intent = new Intent(context, MessageService.class);
            service_intent.setAction("com.quaririo.service.MessageService.START");
            context.startService(service_intent);
        }

        // No notification when the open conversation is with the same cid; the message is already
        // stored by then.
        if(SmsMsgContsActivity.currentContext != null) {
            String number = SmsMsgContsActivity.currentContext.getNumber();

            if (number != null && number.length() > 0 && number.equalsIgnoreCase(cid)) {
                return;
            }
        }

        if(notificationManager == null) {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

                NotificationChannel notificationChannel = new NotificationChannel(NEW_CHANNEL_ID, context.getString(R.string.app_name), NotificationManager.IMPORTANCE_HIGH);
                notificationManager.createNotificationChannel(notificationChannel);
            } else {
                notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            }
        }

        Intent intent = new Intent("com.quaririo.sip.phone.action.DIALER");
        intent.putExtra("push", false);
        intent.putExtra("id", FCM_NOTIF_MSG);
        intent.putExtra("message_title", msg);
        intent.putExtra("message_number",cid);

        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);

        PendingIntent pendingIntent = PendingIntent.getActivity(context, (int) (Math.random() * 100), intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE );
        Notification notification = null;

        notification = MarshmallowResponse.createNotification(context, pendingIntent, NEW_CHANNEL_ID, title + " : " + caller_name, msg, R.drawable.noti_vms);

        notification.flags |= Notification.FLAG_AUTO_CANCEL;

        notification.sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        notification.vibrate = new long[] { 1000, 1000, 500, 500, 200, 200, 200, 200, 200, 200 };
        notification.when = System.currentTimeMillis();

        notificationManager.cancel(FCM_NOTIF_VMS);
        notificationManager.notify(FCM_NOTIF_VMS, notification);
    }

    /**
     * Records an MTO push, drops a repeat or older stamp, ignores pushes older than 150 seconds,
     * then posts FCM_NOTIF_MTO with a long vibration and no sound.
     */
    private static void processMTO(Context context, JSONObject apsJson, JSONObject mtoJson, String pushType) {

        DebugLog.d("caller --> " + context.getClass().getSimpleName());
        DebugLog.d("mto --> " + mtoJson.toString());
        DebugLog.d("pushType --> " + pushType);

        String msg = "";

        try {
            msg = apsJson.getString("alert");
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }

        String title = context.getString(R.string.mto);
        long compareDate = System.currentTimeMillis();
        long call_current_time = System.currentTimeMillis();

        String cid = "";

        try {
            if (mtoJson.has("cid")) {
                cid = mtoJson.getString("cid");
            }

            if (mtoJson.has("current_time")) {
                String dt = mtoJson.getString("current_time");
                SimpleDateFormat etime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                etime.setTimeZone(TimeZone.getTimeZone("Asia/Seoul"));

                if (dt != null && dt.length() > 0) {
                    //Push 수신 내역 저장.
                    try {
                        // A missing or unparsable stamp leaves call_current_time at now, so the
                        // age test below passes.
                        call_current_time = etime.parse(dt).getTime();

                        DBManager push_db = new DBManager(context);
                        push_db.open();

                        AppPrefs prefs = new AppPrefs(context);
                        String userId = prefs.getPreferenceStringValue("user_id");
                        String my_phone = "";

                        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

                        if(Build.VERSION.SDK_INT <= 28) {
                            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                                my_phone = tm.getLine1Number();

                            } else {
                                my_phone = "not Found";
                            }

                        } else {
                            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_NUMBERS) == PackageManager.PERMISSION_GRANTED) {
                                my_phone = tm.getLine1Number();

                            } else {
                                my_phone = "not Found";
                            }
                        }

                        push_db.insertPushRecord(new PushRecordData(call_current_time, compareDate, 0L, pushType, "MTO", cid, userId, my_phone, ""));
                        push_db.close();
                    } catch (SQLException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                AppPrefs appPrefs = new AppPrefs(context);

                String mto_ts = appPrefs.getPreferenceStringValue("mto_ts");

                // Stamps compare as text; any stamp equal to or older than the saved one is a
                // duplicate, and an empty stamp after a saved one is dropped too, because any
                // non-empty string compares above "".
                if (mto_ts != null && (mto_ts.length() > 0 && mto_ts.compareTo(dt) >= 0)) {
                    DebugLog.d("MTO OVERLAP");
                    return;
                }

                appPrefs.setPreferenceStringValue("mto_ts", dt);
            }
        } catch (Exception e) {
        }

        // Worked example: a push stamped 120 s ago gives 120000, which is within 150000 ms and is
        // shown, while one 200 s old returns without notifying.
        long compare_date = System.currentTimeMillis() - call_current_time;
        long limit_sec = 150000;

        if (compare_date > limit_sec) return;

        String phone_name = "";

        if (cid != null && cid.length() > 0) {
            phone_name = ContactHelper.getContactsNameByPhoneNumber(context, cid);

            if (phone_name == null) phone_name = cid;
        }

        if (notificationManager == null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

                NotificationChannel notificationChannel =
                        new NotificationChannel(NEW_CHANNEL_ID, context.getString(R.string.app_name), NotificationManager.IMPORTANCE_HIGH);
                notificationManager.createNotificationChannel(notificationChannel);
            } else {
                notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            }
        }

        Notification notification = null;
        Intent intent = new Intent("com.quaririo.sip.phone.action.DIALER");
        intent.putExtra("push", true);
        intent.putExtra("id", FCM_NOTIF_MTO);

        // The caller id goes out in the "mto" extra; without a cid the tap intent carries only the
        // id.
        if (cid != null && cid.length() > 0) intent.putExtra("mto", cid);

        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);

        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        notification = MarshmallowResponse.createNotification(context, pendingIntent, NEW_CHANNEL_ID, title + " : " + phone_name, msg, R.drawable.noti_inbound);

        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        notification.sound = null;
        // Sound is cleared and the vibration starts at once: seven 1000 ms pulses with 250 ms
        // gaps, then 500 ms off and a last 1000 ms pulse.
        notification.vibrate = new long[] { 0, 1000, 250, 1000, 250, 1000, 250, 1000, 250, 1000, 250, 1000, 250, 1000, 500, 1000 };
        notification.when = System.currentTimeMillis();

        notificationManager.cancel(FCM_NOTIF_MTO);
        notificationManager.notify(FCM_NOTIF_MTO, notification);
    }

    /**
     * Posts FCM_NOTIF_CB with the "cbnum" field as the number to call; it reuses the VMS title and
     * icon, and a missing "cbnum" aborts.
     */
    private static void processCallBack(Context context, JSONObject apsJson, JSONObject callbackJson) {
        DebugLog.d("caller --> " + context.getClass().getSimpleName());
        DebugLog.d("callback --> " + callbackJson.toString());

        String msg = "";

        try {
            msg = apsJson.getString("alert");
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }

        if (notificationManager == null) {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

                NotificationChannel notificationChannel = new NotificationChannel(NEW_CHANNEL_ID, context.getString(R.string.app_name), NotificationManager.IMPORTANCE_HIGH);
                notificationManager.createNotificationChannel(notificationChannel);
            } else {
                notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            }
        }

        String number = "";

        try {
            number = callbackJson.getString("cbnum");
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }

        Intent intent = new Intent("com.quaririo.sip.phone.action.DIALER");
        intent.putExtra("push", true);
        intent.putExtra("id", FCM_NOTIF_CB);
        if (number != null && number.length() > 0) intent.putExtra("call_number", number);

        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);

        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification notification = null;

        notification = MarshmallowResponse.createNotification(context, pendingIntent, NEW_CHANNEL_ID, context.getString(R.string.pns_vms_title).toString(), msg, R.drawable.noti_vms);

        notification.flags |= Notification.FLAG_AUTO_CANCEL;

        String sound_name = null;

        try {
            String temp_url = apsJson.getString("sound");
            // The sound name is derived as in processVMS, and the notification keeps no sound when
            // "sound" is absent.
            if (temp_url != null) sound_name = temp_url.split("\\.")[0];
        } catch (Exception e) {
        }

        if (sound_name != null) {
            notification.sound = Uri.parse("android.resource://" + context.getPackageName() + "/raw/" + sound_name);
        }

        notification.vibrate = new long[]{1000L, 1000L, 500L, 500L, 200L, 200L, 200L, 200L, 200L, 200L};
        notification.when = System.currentTimeMillis();

        notificationManager.cancel(FCM_NOTIF_CB);
        notificationManager.notify(FCM_NOTIF_CB, notification);
    }

    /**
     * Performs the blocking token upload and returns the response body on status 200, null on any
     * other status, an empty string when credentials or the URL are missing, and on an exception
     * whatever result holds, null unless the body had already been read.
     */
    private static String postFCM(Context context) {
        DebugLog.d("caller --> " + context.getClass().getSimpleName());

        // FCM TOKEN을 전송한다.(로그인되어 있는 경우에만...)
        String result = "";
        String user_id = ServicePrefs.mUserID;
        String user_pwd = ServicePrefs.mUserPWD;
        AppPrefs mainPrefs = new AppPrefs(context);

        // Credentials come from the live session first and fall back to the saved preferences;
        // with neither, nothing is sent.
        if (user_id == null || user_id.length() == 0) {
            user_id = mainPrefs.getPreferenceStringValue("user_id");
            user_pwd = mainPrefs.getPreferenceStringValue("user_pwd");
        }

        if (user_id == null || user_id.length() == 0) {
            DebugLog.d("REQ_CLIENT_INFO --> ERROR AUTH INFO");
            return "";
        }

        String model = Build.MODEL;

        if (model == null) model = "none";
        String sipMediaCodec = "";

        PreferencesWrapper preferencesWarpper = new PreferencesWrapper(context);
        sipMediaCodec = preferencesWarpper.getMediaCodec();
        if (sipMediaCodec == null) sipMediaCodec = "silk";

        String release = Build.VERSION.RELEASE;
        if (release == null) release = "none";

        // The device field looks like "<model>(<release>,<codec>)", for example "ABC(10,silk)",
        // where "silk" is used when no codec is saved.
        model += "(" + release + "," + sipMediaCodec + ")";

        String gcm_id = mainPrefs.getPreferenceStringValue("gcm_id");

        DebugLog.d("FCM_TOKEN --> " + gcm_id);
        DebugLog.d("PUSHY TOKEN --> " + PushyMQTT.mRegistrationID);

        String req_client_info_url = mainPrefs.getPreferenceStringValue("url_req_client_info");
        DebugLog.d("REQ_CLIENT_INFO --> " + req_client_info_url);

        // The endpoint comes from preferences, so no upload happens until it has been stored.
        if (req_client_info_url == null || req_client_info_url.length() == 0) return "";

        // Switched from "" to null so that an exception before the body is read returns null,
        // which updateToken treats as a failure.
        result = null;

        HttpClient httpClient = null;
        try {
            httpClient = new HttpsClient(context);
            HttpParams params = httpClient.getParams();
            // Both connection and socket timeouts are 20 seconds, so a call can block the calling
            // thread about that long per stage.
            HttpConnectionParams.setConnectionTimeout(params, 20000);
            HttpConnectionParams.setSoTimeout(params, 20000);
            HttpPost postMethod = new HttpPost(req_client_info_url);

            DebugLog.d("REQ_CLIENT_INFO param1: " + user_id);
            // The log shows a mask instead of the password, but the real password goes in the
            // request body.
            DebugLog.d("REQ_CLIENT_INFO param2: ****");
            DebugLog.d("REQ_CLIENT_INFO param3: " + "ANDROID");
            DebugLog.d("REQ_CLIENT_INFO param4: " + Build.VERSION.SDK);
            DebugLog.d("REQ_CLIENT_INFO param5: " + gcm_id);
            DebugLog.d("REQ_CLIENT_INFO param6: " + "0");
            DebugLog.d("REQ_CLIENT_INFO param7: " + ServicePrefs.getLoginVersion());
            DebugLog.d("REQ_CLIENT_INFO param8: " + model);
            DebugLog.d("REQ_CLIENT_INFO param9: " + "");

            List<NameValuePair> postData = new ArrayList<NameValuePair>();

            postData.add(new BasicNameValuePair("param1", user_id));
            postData.add(new BasicNameValuePair("param2", user_pwd));
            postData.add(new BasicNameValuePair("param3", "ANDROID"));
            postData.add(new BasicNameValuePair("param4", Build.VERSION.SDK));
            // param5 carries the Firebase token from preferences and param9 the PushyMQTT token;
            // either may be empty or null if that registration did not complete.
            postData.add(new BasicNameValuePair("param5", gcm_id));              //FCM Token
            postData.add(new BasicNameValuePair("param6", "0"));

            Log.d(THIS_FILE, "getLoginVersion:" + ServicePrefs.getLoginVersion());
            postData.add(new BasicNameValuePair("param7", ServicePrefs.getLoginVersion()));
            postData.add(new BasicNameValuePair("param8", model));
            postData.add(new BasicNameValuePair("param9", PushyMQTT.mRegistrationID));       //Pushy MQTT Token

            // Form fields are URL-encoded as UTF-8.
            postMethod.setEntity(new UrlEncodedFormEntity(postData, "UTF-8"));

            HttpResponse response = httpClient.execute(postMethod);
            BufferedReader br = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));

            StringBuilder builder = new StringBuilder();
            String output;

            try {
                while ((output = br.readLine()) != null) {
                    builder.append(output);
                }
            } finally {
                // The reader is closed in finally even when readLine throws.
                br.close();
            }

            result = builder.toString();
            DebugLog.d("HTTP POST EXEC --> " + result);

            // The body is read before the status is checked, so a non-200 reply is logged with its
            // status line and then reported as null.
            if (response.getStatusLine().getStatusCode() != 200) {
                DebugLog.d("HTTPS POST STATUS --> " + response.getStatusLine().toString());
                return null;
            }

            return result;

        } catch (ClientProtocolException e) {
            DebugLog.d("ClientProtocolException --> " + e.getMessage());
            e.printStackTrace();

            return result;
        } catch (Exception e) {
            DebugLog.d("Exception --> " + e.getMessage());
            e.printStackTrace();

            return result;
        }
    }

    /**
     * Builds the feedback GET URL and fires it on a background thread; a null or empty URL is
     * ignored.
     */
    public static void sendFeedback(Context context, String feedbackUrl) {
        DebugLog.d("caller --> " + context.getClass().getSimpleName());
        DebugLog.d("url --> " + feedbackUrl);

        if(feedbackUrl == null) return;

        if(feedbackUrl.length() == 0) return;

        // 채널 유형
        String did="2";
        // 사용자의 전화번호
        String cid="";
        // 사용자의 고유값
        String uid="";

        AppPrefs prefs = new AppPrefs(context);

        cid = prefs.getPreferenceStringValue("my_phone_number");
        if(cid == null) cid = "";

        String uid_str = ServicePrefs.mUserID;
        if(uid_str != null) uid = uid_str;

        // The extra fields are appended with "&", so the feedback URL must already carry a query:
        // "...?id=7" becomes "...?id=7&did=2&cid=<number>&uid=<user id>", with missing values sent
        // empty.
        String url = feedbackUrl + "&did=" + did + "&cid=" + cid + "&uid=" + uid;
        Log.d(THIS_FILE, "FEEDBACK GET : " + url );
        sendUrl(context, url);
    }

    /**
     * Runs the GET on a new thread because network calls block; the body is only logged, and
     * failures are logged and dropped.
     */
    private static void sendUrl(final Context context, final String url) {
        DebugLog.d("caller --> " + context.getClass().getSimpleName());
        DebugLog.d("url --> " + url);

        Thread thread = new Thread() {
            public void run() {
                try {
                    HttpClient httpClient = new HttpsClient(context);
                    HttpParams params = httpClient.getParams();
                    HttpConnectionParams.setConnectionTimeout(params, 20000);
                    HttpConnectionParams.setSoTimeout(params, 20000);
                    HttpGet getMethod = new HttpGet(url);
                    String userAgent = ServicePrefs.getUserAgent();
                    // The request carries the app's User-Agent from ServicePrefs.
                    getMethod.setHeader("User-Agent", userAgent);

                    DebugLog.d("HTTPS GET EXEC");
                    HttpResponse response = httpClient.execute(getMethod);
                    BufferedReader br = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));

                    StringBuilder builder = new StringBuilder();
                    String output;

                    while ((output = br.readLine()) != null) {
                        builder.append(output);
                    }

                    br.close();
                    String result = builder.toString();
                    DebugLog.d("FEEDBACK RESULT --> " + result);
                } catch (ClientProtocolException e) {
                    DebugLog.d("ClientProtocolException --> " + e.getMessage());
                    e.printStackTrace();
                } catch (Exception e) {
                    DebugLog.d("Exception --> " + e.getMessage());
                    e.printStackTrace();
                }
            }
        };

        // Low priority keeps the feedback request from competing with foreground work.
        thread.setPriority(Thread.MIN_PRIORITY);
        thread.start();
    }

    /**
     * Brings the conversation-list row for the number in line with its newest message, updating it
     * if one exists or inserting it otherwise; it needs mDatabase open.
     */
    private static void updateMsgList(Context context, String callbackPhoneNumber) {
        DebugLog.d("caller --> " + context.getClass().getSimpleName());
        DebugLog.d("callback --> " + callbackPhoneNumber);

        Cursor cursor = null;
        cursor = mDatabase.getLastSmsMsg(callbackPhoneNumber);

        // No cursor, or an empty one, means there is no message to summarise, so the list is left
        // unchanged.
        if(cursor == null) return;

        if(!cursor.moveToFirst()) {
            cursor.close();
            return;
        }

        String vms_number = callbackPhoneNumber;
        String phoneName = ContactHelper.getContactsNameByPhoneNumber(context, vms_number);

        if(phoneName == null) phoneName = "";

        // Text and date of the newest message become the row's preview; the cursor is closed
        // before the count query.
        String msg = cursor.getString(cursor.getColumnIndex(SmsMsgData.FIELD_MSG));
        long date = cursor.getLong(cursor.getColumnIndex(SmsMsgData.FIELD_DATE));

        cursor.close();

        // The unread count is recalculated from the message table instead of being incremented, so
        // repeated calls do not overcount.
        int newMsgCount = mDatabase.getSmsNewMsgCount(vms_number);

        if(mDatabase.existSmsList(vms_number))
        {
            mDatabase.updateSmsList(vms_number, phoneName, msg, 1, newMsgCount);
        }
        else
        {
            // A new row takes the contact name, or "" when none matches, along with the newest
            // preview and the current unread count.
            SmsListData smsListData = new SmsListData(1, vms_number, "me", 1, msg, phoneName, date, newMsgCount);

            mDatabase.insertSmsList(smsListData);
        }
    }

    /**
     * Returns the hardware address of the interface named wlan0 in upper-case hex pairs joined by
     * colons, or "" when that interface is absent, has no address, or enumeration throws.
     */
    public static String getMACAddress() {
        String macAddress = "";
        try {
            List<NetworkInterface> all = Collections.list(NetworkInterface.getNetworkInterfaces());

            for (NetworkInterface nif : all) {
                if (!nif.getName().equalsIgnoreCase("wlan0")) continue;

                byte[] macBytes = nif.getHardwareAddress();
                if(macBytes == null) return "";

                StringBuilder res1 = new StringBuilder();

                for (int i = 0; i < macBytes.length; i++) {
                    // Each byte is written as two hex digits plus a colon, so six bytes give 18
                    // characters, and dropping the last colon leaves 17.
                    res1.append(String.format("%02X:", macBytes[i]));
                }

                if (res1.length() > 0) res1.deleteCharAt(res1.length() - 1);

                macAddress = res1.toString();

                return macAddress;
            }
        } catch (Exception ex) {
        }

        return macAddress;
    }

    /**
     * Starts MessageService with its START action; processVMSV2 does the same inline below API 26.
     */
    @SuppressWarnings("unused")
    private static void startMessageService(Context context) {
        Log.d(THIS_FILE, "MESSAGE SERVICE START !!");

        Intent service_intent = new Intent(context, MessageService.class);
        service_intent.setAction("com.quaririo.service.MessageService.START");
        context.startService(service_intent);
    }

    /**
     * Stops MessageService with an explicit intent for that class.
     */
    @SuppressWarnings("unused")
    private static void stopMessageService(Context context) {
        Log.d(THIS_FILE, "MESSAGE SERVICE STOP !!");

        Intent service_intent = new Intent(context, MessageService.class);
        context.stopService(service_intent);
    }

    /**
     * Runs updateToken on a low-priority background thread so postFCM's network wait stays off the
     * caller's thread; the result is not reported back, and exceptions are only printed.
     */
    public static void PushTokenRegister(final Context context) {
        DebugLog.d("caller --> " + context.getClass().getSimpleName());

        Thread thread = new Thread() {
            public void run() {
                try {
                    updateToken(context, "pushy");
                } catch(Exception e) {
                    e.printStackTrace();
                }
            }
        };

        thread.setPriority(Thread.MIN_PRIORITY);
        thread.start();
    }
}
