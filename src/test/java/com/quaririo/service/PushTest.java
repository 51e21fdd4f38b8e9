package com.quaririo.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobWorkItem;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.google.firebase.messaging.RemoteMessage;
import com.quaririo.AppHost;
import com.quaririo.AppRunner;
import com.quaririo.db.DBManager;
import com.quaririo.db.PushRecordData;
import com.quaririo.utils.AppPrefs;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowJobScheduler;

import com.quaririo.db.SmsMsgData;
import com.quaririo.global.ServicePrefs;
import com.quaririo.sip.service.SipService;
import com.quaririo.status.CallStatus;
import com.quaririo.status.WaitingStatus;
import com.quaririo.view.entitiy.CallData;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;
import java.util.List;

import backend.BackendStandIn;
import backend.BackendState;

/** Pushes delivered as FCM and Pushy deliver them, run through PushJobIntentService into Fcm. */
@RunWith(AppRunner.class)
@Config(shadows = PushTest.RecordingJobScheduler.class)
public class PushTest {

    /** JobScheduler that keeps the work items enqueued, so the test can run the job as the system would. */
    @Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
    public static class RecordingJobScheduler extends ShadowJobScheduler.ShadowJobSchedulerImpl {
        static final List<Intent> work = new ArrayList<>();

        @Implementation
        @Override
        public int enqueue(JobInfo job, JobWorkItem item) {
            work.add(item.getIntent());
            return super.enqueue(job, item);
        }
    }

    private Application app;
    private BackendState.Account account;

    @Before
    public void setUp() throws Exception {
        AppHost.startBackend();
        app = AppHost.app();
        account = BackendStandIn.addAccount("07012345678", "pw1234", "01012345678", 1000);
        AppPrefs prefs = new AppPrefs(app);
        prefs.setPreferenceStringValue("user_id", account.id);
        prefs.setPreferenceStringValue("my_phone_number", account.number);
        RecordingJobScheduler.work.clear();
        // a fresh process: no SIP service or call screen left over from another test class
        com.quaririo.sip.service.SipService.currentService = null;
        com.quaririo.sip.service.SipService.pjService = null;
        com.quaririo.ui.InCall.currentContext = null;
        com.quaririo.ui.InCall.currentState = 0;
        com.quaririo.App.isDialMainForeground = false;
    }

    @After
    public void tearDown() {
        BackendStandIn.stop();
        RecordingJobScheduler.work.clear();
    }

    /** Delivers a data message as FCM does, then runs the jobs it enqueued. */
    private MyFirebaseMessagingService fcm(String payload) throws Exception {
        MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        service.onMessageReceived(new RemoteMessage.Builder("480394280680@fcm.googleapis.com").addData("msg", payload).build());
        runJobs();
        return service;
    }

    private void runJobs() throws Exception {
        List<Intent> jobs = new ArrayList<>(RecordingJobScheduler.work);
        RecordingJobScheduler.work.clear();
        for (Intent work : jobs) {
            Robolectric.buildService(PushJobIntentService.class).create().get().onHandleWork(work);
        }
        AppHost.run(300);
    }

    private Notification posted(int id) {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(nm).getNotification(id);
    }

    private static String text(Notification n, String key) {
        CharSequence s = n.extras.getCharSequence(key);
        return s == null ? null : s.toString();
    }

    /** push_value and cid of each push record, oldest first. */
    private List<String> records() {
        DBManager db = new DBManager(app);
        db.open();
        List<String> list = new ArrayList<>();
        try (Cursor c = db.exportPushRecord()) {
            while (c.moveToNext()) {
                list.add(c.getString(c.getColumnIndexOrThrow(PushRecordData.FIELD_PUSH_VALUE)) + ":"
                        + c.getString(c.getColumnIndexOrThrow(PushRecordData.FIELD_CID)));
            }
        }
        db.close();
        return list;
    }

    @Test
    public void noticePush_postsTheNotice_recordsIt_andSendsFeedback() throws Exception {
        BackendState.Push push = BackendStandIn.state().sendNotice(account.id, "Rates fall in May");

        fcm(push.payload);

        Notification n = posted(Fcm.FCM_NOTIF_NOTICE);
        assertNotNull(n);
        assertEquals("Rates fall in May", text(n, Notification.EXTRA_TITLE));
        assertEquals("[NOTICE:Rates fall in May]", records().toString());
        for (int i = 0; i < 100 && push.feedback == null; i++) Thread.sleep(50); // the feedback GET runs on its own thread
        assertNotNull(push.feedback);
        assertEquals(account.number, push.feedback.get("cid"));
    }

    @Test
    public void msgPush_postsTheMessage_andRecordsIt() throws Exception {
        fcm("{\"aps\":{\"alert\":\"see you at 7\"},\"msg\":{\"name\":\"01055550001\"}}");

        Notification n = posted(Fcm.FCM_NOTIF_MSG);
        assertNotNull(n);
        assertEquals("see you at 7", text(n, Notification.EXTRA_TEXT));
        assertEquals("[MSG:01055550001]", records().toString());
    }

    private static String seoul(long millis) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        f.setTimeZone(TimeZone.getTimeZone("Asia/Seoul"));
        return f.format(new Date(millis));
    }

    private static String push(String type, String alert, String body) {
        return "{\"aps\":{\"alert\":\"" + alert + "\"},\"" + type + "\":{" + body + "}}";
    }

    private static String call(String cid, String status) {
        return push("call", "call from " + cid, "\"cid\":\"" + cid + "\",\"status\":\"" + status
                + "\",\"current_time\":\"" + seoul(System.currentTimeMillis()) + "\"");
    }

    private static String bridge(String cid, String status) {
        return push("bridge", "bridge from " + cid, "\"cid\":\"" + cid + "\",\"dial_number\":\"0212345678\",\"status\":\""
                + status + "\",\"current_time\":\"" + seoul(System.currentTimeMillis()) + "\"");
    }

    private static String mto(String cid, long when) {
        return push("mto", "roaming call from " + cid, "\"cid\":\"" + cid + "\",\"current_time\":\"" + seoul(when) + "\"");
    }

    private int broadcasts(String action) {
        int n = 0;
        for (Intent i : shadowOf(app).getBroadcastIntents()) if (action.equals(i.getAction())) n++;
        return n;
    }

    @Test
    public void callPush_startsTheIncomingCallService_andByeStopsItWithAMissedCall() throws Exception {
        CallStatus.INSTANCE.init();
        fcm(call("01077770001", ""));

        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(InBoundCallMediaService.class.getName(), started.getComponent().getClassName());
        assertEquals("01077770001", started.getStringExtra("cid"));

        fcm(call("01077770001", "BYE"));

        Intent stopped = shadowOf(app).getNextStoppedService();
        assertEquals(InBoundCallMediaService.class.getName(), stopped.getComponent().getClassName());
        assertNotNull(posted(2003));
        assertEquals("[CALL:01077770001, CALL_BYE:01077770001]", records().toString());
    }

    @Test
    public void callPush_duringACall_queuesTheCallerInsteadOfRinging() throws Exception {
        CallStatus.INSTANCE.init();
        CallStatus.INSTANCE.update(new CallData(3, 0, "01099990000"));
        try {
            fcm(call("01077770002", ""));

            assertNull(shadowOf(app).getNextStartedService());
            assertEquals("01077770002", WaitingStatus.callWaitQueue.peek());
        } finally {
            WaitingStatus.callWaitQueue.clear();
            CallStatus.INSTANCE.init();
        }
    }

    @Test
    public void bridgePush_startsTheBridgeService_andByeEndsItWithAMissedCall() throws Exception {
        CallStatus.INSTANCE.init();
        fcm(bridge("01066660001", ""));

        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(InBoundBridgeMediaService.class.getName(), started.getComponent().getClassName());
        assertEquals("01066660001", started.getStringExtra("cid"));

        fcm(bridge("01066660001", "BYE"));

        assertEquals(1, broadcasts("in_bridge_call_received_bye"));
        assertEquals(InBoundBridgeMediaService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertNotNull(posted(2003));
        assertEquals("[BRIDGE:01066660001, BRIDGE:01066660001]", records().toString());
    }

    @Test
    public void callPush_duringANativeCall_onlyPostsTheCallNotification() throws Exception {
        CallStatus.INSTANCE.init();
        TelephonyManager tm = app.getSystemService(TelephonyManager.class);
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        try {
            fcm(call("01077770003", ""));
        } finally {
            shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_IDLE);
        }

        Notification n = posted(Fcm.FCM_NOTIF_CALL);
        assertEquals("01077770003", shadowOf(n.contentIntent).getSavedIntent().getStringExtra("gcm_cid"));
        assertEquals("[]", records().toString());
    }

    @Test
    public void bridgePush_repeatedWithinTwoSeconds_ringsOnce() throws Exception {
        CallStatus.INSTANCE.init();
        String payload = bridge("01066660002", "");
        fcm(payload);
        fcm(payload); // the same push delivered twice

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61)); // the ring stops by itself after a minute
        assertEquals(1, broadcasts("in_call_notification_answer"));
    }

    @Test
    public void mtoPush_isBroadcastAndPosted_onceAndOnlyWhileFresh() throws Exception {
        long now = System.currentTimeMillis();
        String payload = mto("01044440001", now);
        fcm(payload);

        assertEquals(1, broadcasts("mto_msg_received"));
        Notification n = posted(Fcm.FCM_NOTIF_MTO);
        assertEquals("roaming call from 01044440001", text(n, Notification.EXTRA_TEXT));

        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancelAll();
        fcm(payload); // the same push again
        assertNull(posted(Fcm.FCM_NOTIF_MTO));

        fcm(mto("01044440002", now + 1000 - 200000)); // older than 150 s
        assertNull(posted(Fcm.FCM_NOTIF_MTO));
    }

    @Test
    public void vmsPush_storesTheVoiceMessage_andPostsIt_once() throws Exception {
        String payload = push("vms", "new voice message", "\"cid\":\"01033330001\",\"current_time\":\""
                + seoul(System.currentTimeMillis()) + "\",\"file_name\":\"20261218_0001\"");
        fcm(payload);

        assertEquals(1, broadcasts("com.quaririo.service.MessageService.NEW_MESSAGE"));
        assertNotNull(posted(Fcm.FCM_NOTIF_VMS));
        DBManager db = new DBManager(app);
        db.open();
        try (Cursor c = db.getLastSmsMsg("01033330001")) {
            assertTrue(c.moveToFirst());
            assertTrue(c.getString(c.getColumnIndexOrThrow(SmsMsgData.FIELD_MSG)).endsWith("|20261218/20261218_0001.mp3"));
        }
        db.close();

        fcm(payload); // the same push again
        assertEquals(1, broadcasts("com.quaririo.service.MessageService.NEW_MESSAGE"));
    }

    @Test
    public void callbackPush_postsTheNumberToCallBack() throws Exception {
        fcm(push("cb", "please call back", "\"cbnum\":\"0215990070\""));

        Notification n = posted(Fcm.FCM_NOTIF_CB);
        assertEquals("please call back", text(n, Notification.EXTRA_TEXT));
        assertEquals("0215990070", shadowOf(n.contentIntent).getSavedIntent().getStringExtra("call_number"));
    }

    @Test
    public void masterPush_logsInAgain_andReRegistersTheSipAccount() throws Exception {
        ServicePrefs.mLogin = true;
        ServicePrefs.mUserID = account.id;
        ServicePrefs.mUserPWD = account.pwd;
        String proxy = ServicePrefs.mProxyIP;
        ServicePrefs.mProxyIP = "sip.maaltalk.example:5060";
        ServicePrefs.mRTT_IP = null;
        ServiceController<SipService> sip = Robolectric.buildService(SipService.class).create();
        try {
            AppHost.run(100);
            int registrations = broadcasts(SipService.ACTION_SIP_REGISTRATION_CHANGED);
            fcm(push("master", "server moved", ""));

            assertEquals(ServicePrefs.getLoginVersion(), account.loginVersion); // the login reached the backend
            assertEquals("0", ServicePrefs.mProxyIP); // the proxy is read under a hidden (blank) key
            assertTrue(broadcasts(SipService.ACTION_SIP_REGISTRATION_CHANGED) > registrations);
            NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
            assertEquals(0, shadowOf(nm).size());
            assertEquals("[]", records().toString());
        } finally {
            sip.destroy();
            ServicePrefs.logout();
            ServicePrefs.mProxyIP = proxy;
            ServicePrefs.mRTT_IP = null; // the login set it to "0" too
        }
    }

    @Test
    public void pushyBroadcast_isHandledLikeAnFcmPush() throws Exception {
        new PushyBroadcastReceiver().onReceive(app, new Intent("pushy.me")
                .putExtra("msg", "{\"aps\":{\"alert\":\"hi\"},\"msg\":{\"name\":\"01055550002\"}}"));
        runJobs();

        assertNotNull(posted(Fcm.FCM_NOTIF_MSG));
        assertEquals("[MSG:01055550002]", records().toString());
    }

    @Test
    public void malformedPushes_areDropped() throws Exception {
        fcm("{\"aps\":{\"alert\":\"x\"},\"call\":");
        fcm("{\"msg\":{\"name\":\"01055550003\"}}"); // no aps
        fcm(push("unknown", "x", ""));

        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(0, shadowOf(nm).size());
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals("[]", records().toString());
    }

    @Test
    public void pushyToken_andFcmToken_reachTheBackend_onlyWhenLoggedIn() throws Exception {
        // the device has granted what the manifest asks for
        shadowOf(app).grantPermissions(app.getPackageManager().getPackageInfo(app.getPackageName(),
                PackageManager.GET_PERMISSIONS).requestedPermissions);
        AppPrefs prefs = new AppPrefs(app);
        prefs.setPreferenceStringValue("gcm_id", "fcm-token-1");
        prefs.setPreferenceStringValue("url_req_client_info", "https://if.talkservice.example/talk/req_client_info.php");
        ServicePrefs.mUserID = account.id;
        ServicePrefs.mUserPWD = account.pwd;
        try {
            PushyMQTT.Register(app);
            for (int i = 0; i < 300 && PushyMQTT.mRegistrationID == null; i++) {
                Thread.sleep(100);
                AppHost.run(0);
            }
            assertNotNull(PushyMQTT.mRegistrationID);

            ServicePrefs.mLogin = false;
            assertFalse(Fcm.updateToken(app, "Main"));
            assertEquals("", account.fcmToken);

            ServicePrefs.mLogin = true;
            assertTrue(Fcm.updateToken(app, "Main"));
            assertEquals("fcm-token-1", account.fcmToken);
            assertEquals(PushyMQTT.mRegistrationID, account.pushyToken);
        } finally {
            PushyMQTT.mRegistrationID = null;
            PushyMQTT.mRegistrationOK = false;
            ServicePrefs.logout();
        }
    }

    @Test
    public void newToken_dropsTheOldToken_andKeepsNoneWhenFirebaseGivesNone() throws Exception {
        AppPrefs prefs = new AppPrefs(app);
        prefs.setPreferenceStringValue("gcm_id", "fcm-token-old");

        Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onNewToken("fcm-token-new");
        AppHost.run(1000);

        assertEquals("", prefs.getPreferenceStringValue("gcm_id"));
        assertFalse(Fcm.mRegistrationOK);
    }
}
