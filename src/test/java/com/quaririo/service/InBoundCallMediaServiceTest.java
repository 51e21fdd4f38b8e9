package com.quaririo.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.quaririo.App;
import com.quaririo.AppHost;
import com.quaririo.AppRunner;
import com.quaririo.global.ServicePrefs;
import com.quaririo.maaltalk.R;
import com.quaririo.sip.api.SipCallSession;
import com.quaririo.sip.service.SipService;
import com.quaririo.status.CallStatus;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.pjsip.pjsua.pjsua;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.List;

/** The incoming-call push's foreground service, started as MyFirebaseMessagingService starts it. */
@RunWith(AppRunner.class)
public class InBoundCallMediaServiceTest {
    private ServiceController<SipService> sip;
    private ServiceController<InBoundCallMediaService> media;

    @Before
    public void loggedIn() {
        ServicePrefs.mLogin = true;
        ServicePrefs.mUserID = "07012345678";
        ServicePrefs.mUserPWD = "pw1234";
        ServicePrefs.mProxyIP = "sip.maaltalk.example:5060";
        ServicePrefs.mRTT_IP = null;
        CallStatus.INSTANCE.init();
        App.isDialMainForeground = false; // the push finds the app in the background
        shadowOf(AppHost.app()).grantPermissions(android.Manifest.permission.READ_PHONE_STATE);
    }

    @After
    public void stop() {
        if (media != null) media.destroy();
        if (sip != null) sip.destroy();
        ServicePrefs.logout();
    }

    /** The push arrives while the app is in the background: the service starts; SipService is created when it asks for it. */
    private InBoundCallMediaService push(String cid) {
        android.app.ActivityManager.RunningAppProcessInfo process = new android.app.ActivityManager.RunningAppProcessInfo(
                AppHost.app().getPackageName(), android.os.Process.myPid(), null);
        process.importance = android.app.ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND_SERVICE;
        shadowOf((android.app.ActivityManager) AppHost.app().getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(List.of(process));
        sip = Robolectric.buildService(SipService.class).create();
        shadowOf(AppHost.app()).setComponentNameAndServiceForBindService(
                new ComponentName(AppHost.app(), SipService.class), sip.get().onBind(new Intent()));
        media = Robolectric.buildService(InBoundCallMediaService.class,
                new Intent(AppHost.app(), InBoundCallMediaService.class).putExtra("cid", cid)).create().startCommand(0, 1);
        return media.get();
    }

    private static Notification shown() {
        NotificationManager nm = (NotificationManager) AppHost.app().getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(nm).getNotification(12345);
    }

    /** The notification's own view, as the status bar inflates it. */
    private static View inflate(Notification n) {
        android.widget.RemoteViews views = n.headsUpContentView != null ? n.headsUpContentView
                : n.bigContentView != null ? n.bigContentView : n.contentView;
        return views.apply(AppHost.app(), new FrameLayout(AppHost.app()));
    }

    private static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        if (view instanceof TextView) out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return out;
    }

    private static SipCallSession lastCall() {
        SipCallSession last = null;
        for (Intent intent : shadowOf(AppHost.app()).getBroadcastIntents()) {
            if (SipService.ACTION_SIP_CALL_CHANGED.equals(intent.getAction())) last = intent.getParcelableExtra("call_info");
        }
        return last;
    }

    @Test
    public void incomingPush_showsTheCall_andTheNotificationDeclinesIt() throws Exception {
        InBoundCallMediaService service = push("01055556666");
        assertEquals(12345, shadowOf(service).getLastForegroundNotificationId());
        assertEquals(SipService.class.getName(), shadowOf(AppHost.app()).getNextStartedService().getComponent().getClassName());
        assertTrue(texts(inflate(shown())).contains("전화 수신 요청을 처리중."));
        AppHost.run(300);

        pjsua.receive_incoming_call("sip:01055556666@sip.maaltalk.example");
        AppHost.run(300);
        Notification ringing = shown();
        assertTrue(texts(inflate(ringing)).contains("01055556666"));
        assertEquals("com.quaririo.sip.phone.action.DIALER", shadowOf(ringing.fullScreenIntent).getSavedIntent().getAction());

        inflate(ringing).findViewById(R.id.container_decline).performClick();
        AppHost.run(500);
        assertEquals(603, lastCall().getLastStatus());
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertEquals(SipService.class.getName(), shadowOf(AppHost.app()).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void answeredCall_turnsTheNotificationIntoTheOngoingCall() throws Exception {
        push("01055556666");
        AppHost.run(300);
        int callId = pjsua.receive_incoming_call("sip:01055556666@sip.maaltalk.example");
        AppHost.run(300);
        SipService.pjService.callAnswer(callId, 200); // taken on the call screen
        AppHost.run(300);
        List<String> shown = texts(inflate(shown()));
        assertTrue(shown.contains("통화중"));
        assertTrue(shown.contains("01055556666"));
    }

    @Test
    public void nativeCallGoingOffHook_whileRinging_endsTheSipCall() throws Exception {
        push("01055556666");
        AppHost.run(300);
        pjsua.receive_incoming_call("sip:01055556666@sip.maaltalk.example");
        AppHost.run(300);
        shadowOf(AppHost.app()).clearStartedServices();
        AppHost.app().sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
        AppHost.run(100);
        TelephonyManager tm = (TelephonyManager) AppHost.app().getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        AppHost.run(300);
        assertEquals(SipCallSession.InvState.DISCONNECTED, lastCall().getCallState());
        assertEquals(SipService.class.getName(), shadowOf(AppHost.app()).getNextStoppedService().getComponent().getClassName());
        assertEquals(TelephonyManager.CALL_STATE_OFFHOOK, CallStatus.INSTANCE.getNativeStatus());
    }
}
