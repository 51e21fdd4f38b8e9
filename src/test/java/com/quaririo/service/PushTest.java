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
import android.database.Cursor;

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
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowJobScheduler;

import java.util.ArrayList;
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
}
