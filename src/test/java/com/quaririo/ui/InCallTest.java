package com.quaririo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.PowerManager;
import android.view.KeyEvent;
import android.view.View;

import android.app.AlertDialog;

import com.quaririo.AppHost;
import com.quaririo.AppRunner;
import com.quaririo.DialMain;
import com.quaririo.DialSplash;
import com.quaririo.db.DBManager;
import com.quaririo.global.ServicePrefs;
import com.quaririo.maaltalk.R;
import com.quaririo.sip.api.SipCallSession;
import com.quaririo.sip.pjsip.PjSipCalls;
import com.quaririo.sip.service.SipService;
import com.quaririo.status.CallStatus;
import com.quaririo.utils.AppPrefs;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.pjsip.pjsua.pjsua;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSensor;

import java.util.ArrayList;
import java.util.List;

import backend.BackendStandIn;
import backend.BackendState;

@RunWith(AppRunner.class)
public class InCallTest {
    private static final String ACTION_INCALL = "com.quaririo.sip.phone.action.INCALL";
    private ServiceController<SipService> sipService;

    @After
    public void stop() {
        if (sipService != null) sipService.destroy();
        BackendStandIn.stop();
        ServicePrefs.logout();
        com.quaririo.App.isDialMainForeground = false; // DialMain, once opened, stays resumed
    }

    /** SipService as Android runs it once the app starts or binds it. */
    private void hostSipService() {
        sipService = Robolectric.buildService(SipService.class).create();
        shadowOf(AppHost.app()).setComponentNameAndServiceForBindService(
                new ComponentName(AppHost.app(), SipService.class), sipService.get().onBind(new Intent()));
    }

    /** A logged-in user (as after DialSplash's login), SipService registered for them. */
    private void loggedIn(String password) throws Exception {
        AppHost.startBackend();
        BackendStandIn.addAccount("07012345678", "pw1234", "821012345678", 10000);
        ServicePrefs.mLogin = true;
        ServicePrefs.mUserID = "07012345678";
        ServicePrefs.mUserPWD = password;
        ServicePrefs.mProxyIP = "sip.maaltalk.example:5060";
        ServicePrefs.mRTT_IP = null;
        CallStatus.INSTANCE.init();
        shadowOf(AppHost.app()).grantPermissions(android.Manifest.permission.READ_PHONE_STATE,
                android.Manifest.permission.READ_PHONE_NUMBERS); // as asked for at the start
        hostSipService();
        AppHost.run(200);
    }

    private static SipCallSession[] calls() {
        return SipService.pjService.getCalls();
    }

    private static Activity open(Intent intent) throws Exception {
        Activity screen = Robolectric.buildActivity(InCall.class, intent.setPackage(AppHost.app().getPackageName()))
                .setup().get();
        AppHost.run(500);
        return screen;
    }

    /** The incoming call as DialMain.checkCall hands it to the screen. */
    private Activity ringing(String from) throws Exception {
        pjsua.receive_incoming_call("sip:" + from + "@sip.maaltalk.example");
        AppHost.run(200);
        return open(new Intent(ACTION_INCALL).putExtra("call_info", calls()[0]));
    }

    /** The call as the stack last reported it to the app. */
    private static SipCallSession lastCall() {
        SipCallSession last = null;
        for (Intent intent : shadowOf(AppHost.app()).getBroadcastIntents()) {
            if (SipService.ACTION_SIP_CALL_CHANGED.equals(intent.getAction())) last = intent.getParcelableExtra("call_info");
        }
        return last;
    }

    /** Lets the app run until the condition holds (background work included), at most 5 s. */
    private static void runUntil(java.util.function.BooleanSupplier done) throws Exception {
        for (int i = 0; i < 50 && !done.getAsBoolean(); i++) {
            AppHost.run(100);
            Thread.sleep(80);
        }
        assertTrue(done.getAsBoolean());
    }

    private static List<String> pushRecords() {
        DBManager db = new DBManager(AppHost.app());
        db.open();
        List<String> out = new ArrayList<>();
        Cursor c = db.exportPushRecord();
        while (c.moveToNext()) out.add(c.getString(c.getColumnIndexOrThrow("cid")) + " " + c.getString(c.getColumnIndexOrThrow("action")));
        c.close();
        db.close();
        return out;
    }

    private static void tap(Activity screen, int id) throws Exception {
        screen.findViewById(id).performClick();
        AppHost.run(300);
    }

    @Test
    public void outgoingCall_fromDialMainCommand_isPlacedShownAndHungUp() throws Exception {
        AppHost.startBackend();
        BackendStandIn.addAccount("01012345678", "pw1234", "821012345678", 10000);
        AppPrefs prefs = new AppPrefs(AppHost.app());
        prefs.setPreferenceBooleanValue("auth_ok", true);
        prefs.setPreferenceBooleanValue("term_ok", true);
        prefs.setPreferenceStringValue("user_id", "01012345678");
        prefs.setPreferenceStringValue("user_pwd", "pw1234");
        prefs.setPreferenceStringValue("my_phone_number", "821012345678");
        prefs.setPreferenceStringValue("url_open_dns_sever", BackendStandIn.dnsAddress());
        Activity screen = Robolectric.buildActivity(DialSplash.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        while (!(screen instanceof DialMain)) {
            AppHost.settle(screen, 8000);
            Intent next = shadowOf(AppHost.app()).peekNextStartedActivity();
            if (next != null && next.getComponent() != null
                    && next.getComponent().getClassName().equals(DialMain.class.getName())) hostSipService();
            screen = AppHost.startNext();
            assertNotNull(screen);
        }
        AppHost.settle(screen, 3000);

        screen.sendBroadcast(new Intent(DialMain.ACTION_DIAL_COMMAND).setPackage(screen.getPackageName())
                .putExtra(DialMain.EXTRA_COMMAND, "CALL").putExtra("call_number", "010-2222-3333"));
        AppHost.settle(screen, 3000);
        Activity inCall = AppHost.startNext();
        AppHost.run(1000);
        assertTrue(inCall instanceof InCall);
        SipCallSession call = calls()[0];
        assertEquals("sip:01022223333@" + ServicePrefs.mProxyIP, call.getRemoteContact());
        assertEquals(SipCallSession.InvState.CONFIRMED, call.getCallState());
        assertTrue(AppHost.texts(inCall).contains("01022223333"));

        tap(inCall, R.id.incall_btn_hangup);
        runUntil(inCall::isFinishing);
        assertEquals(SipCallSession.InvState.DISCONNECTED, lastCall().getCallState());
        assertEquals(200, lastCall().getLastStatus());
    }

    @Test
    public void incomingCall_answered_isConfirmedAndRecordedTaken() throws Exception {
        loggedIn("pw1234");
        Activity inCall = ringing("01055556666");
        assertEquals(View.VISIBLE, inCall.findViewById(R.id.incall_incoming_panel).getVisibility());
        assertTrue(AppHost.texts(inCall).contains("01055556666"));

        tap(inCall, R.id.incall_btn_answer);
        assertEquals(SipCallSession.InvState.CONFIRMED, calls()[0].getCallState());
        assertFalse(SipService.pjService.mediaManager.isRinging());
        runUntil(() -> pushRecords().equals(List.of("01055556666 TAKE")));
        assertFalse(inCall.isFinishing());
    }

    @Test
    public void incomingCall_declined_isRefusedRecordedAndClosed() throws Exception {
        loggedIn("pw1234");
        Activity inCall = ringing("01055556666");
        tap(inCall, R.id.incall_btn_decline);
        runUntil(() -> inCall.isFinishing() && pushRecords().equals(List.of("01055556666 DECLINE")));
        assertEquals(603, lastCall().getLastStatus());
    }

    @Test
    public void incomingCall_rejectedWithAMessage_isDeclinedAndTheMessageReachesTheCaller() throws Exception {
        loggedIn("pw1234");
        BackendStandIn.state().account("07012345678").did = "07012345678";
        AppPrefs prefs = new AppPrefs(AppHost.app());
        prefs.setPreferenceStringValue("user_id", "07012345678");
        prefs.setPreferenceStringValue("user_pwd", "pw1234");
        prefs.setPreferenceStringValue(AppPrefs.REJECT_CALL_MSG, "{\"list\":[\"In a meeting\",\"Call you later\"]}");
        Activity inCall = ringing("01055556666");
        assertEquals(View.VISIBLE, inCall.findViewById(R.id.bottomSheetLayout).getVisibility());

        shadowOf((android.widget.ListView) inCall.findViewById(R.id.listMsg)).performItemClick(1);
        runUntil(() -> inCall.isFinishing() && BackendStandIn.state().messages().size() == 1);
        assertEquals(603, lastCall().getLastStatus());
        BackendState.Message sms = BackendStandIn.state().messages().get(0);
        assertEquals("01055556666 Call you later", sms.to + " " + sms.text);
    }

    @Test
    public void unregisteredAccount_offersTheGsmCall_andCloses() throws Exception {
        loggedIn(""); // the registrar refuses: not valid for calls
        Activity inCall = open(new Intent(ACTION_INCALL).putExtra("call_number", "01022223333"));
        assertEquals(null, calls());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(inCall.getString(R.string.make_gsm_call_question), shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.run(100);
        assertTrue(inCall.isFinishing());
    }

    @Test
    public void callControls_muteSpeakerHoldRecordAndKeypad_reachTheCall() throws Exception {
        loggedIn("pw1234");
        Activity inCall = open(new Intent(ACTION_INCALL).putExtra("call_number", "01022223333"));
        runUntil(() -> calls() != null && calls()[0].getCallState() == SipCallSession.InvState.CONFIRMED);
        int id = calls()[0].getCallId();
        tap(inCall, R.id.incall_btn_mute);
        tap(inCall, R.id.incall_btn_speaker);
        assertTrue(SipService.pjService.mediaManager.getMediaState().isMicrophoneMute);
        assertTrue(SipService.pjService.mediaManager.getMediaState().isSpeakerphoneOn);
        tap(inCall, R.id.incall_btn_hold);
        assertTrue(PjSipCalls.dumpCallInfo(id).contains("media local hold"));
        tap(inCall, R.id.incall_btn_hold);
        assertTrue(PjSipCalls.dumpCallInfo(id).contains("media active"));
        tap(inCall, R.id.incall_btn_record);
        tap(inCall, R.id.incall_btn_dialpad);
        tap(inCall, R.id.button5);
        runUntil(() -> PjSipCalls.dumpCallInfo(id).contains("DTMF sent *35"));
        sipHangupAll();
    }

    private static void sipHangupAll() throws Exception {
        SipService.pjService.callHangup(-1, 0);
        AppHost.run(1500);
    }

    @Test
    public void returnFeature_callsAPickedContact_cancelsThenHandsTheCallerOver() throws Exception {
        loggedIn("pw1234");
        Activity inCall = ringing("01055556666");
        tap(inCall, R.id.incall_btn_answer);
        runUntil(() -> calls()[0].getCallState() == SipCallSession.InvState.CONFIRMED);
        tap(inCall, R.id.incall_btn_return);
        tap(inCall, R.id.btn_msg_contact);
        Intent pick = shadowOf(inCall).getNextStartedActivityForResult().intent;
        assertEquals(Contacts.class.getName(), pick.getComponent().getClassName());
        shadowOf(inCall).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("PhoneNumber", "010-7777-8888"));

        tap(inCall, R.id.incall_btn_return_send);
        runUntil(() -> calls().length == 2 && calls()[1].getCallState() == SipCallSession.InvState.CONFIRMED);
        assertEquals("sip:01077778888@" + ServicePrefs.mProxyIP, calls()[1].getRemoteContact());
        tap(inCall, R.id.incall_btn_return_cancel);
        runUntil(() -> !calls()[1].isActive());
        assertTrue(calls()[0].isActive());

        tap(inCall, R.id.incall_btn_return_send);
        runUntil(() -> java.util.Arrays.stream(calls()).anyMatch(
                c -> !c.isIncoming() && c.getCallState() == SipCallSession.InvState.CONFIRMED));
        runUntil(() -> inCall.findViewById(R.id.incall_btn_return_replace).getVisibility() == View.VISIBLE);
        tap(inCall, R.id.incall_btn_return_replace);
        runUntil(inCall::isFinishing);
        assertEquals("Call transferred", lastCall().getLastStatusText());
    }

    @Test
    public void noticeCommand_duringACall_opensTheNoticeAndSendsItsFeedback() throws Exception {
        loggedIn("pw1234");
        Activity inCall = open(new Intent(ACTION_INCALL).putExtra("call_number", "01022223333"));
        BackendState.Push push = BackendStandIn.state().sendNotice("07012345678", "점검 안내");
        org.json.JSONObject notice = new org.json.JSONObject(push.payload).getJSONObject("notice");
        inCall.sendBroadcast(new Intent("com.quaririo.COMMAND").setPackage(inCall.getPackageName()).putExtra("commnad", "NOTICE")
                .putExtra("notice_url", notice.getString("url")).putExtra("notice_title", "점검 안내")
                .putExtra("notice_fb_url", notice.getString("fb")));
        AppHost.run(200);
        Intent web = shadowOf(AppHost.app()).getNextStartedActivity();
        assertEquals(WebClient.class.getName(), web.getComponent().getClassName());
        assertEquals(notice.getString("url"), web.getStringExtra("url"));
        runUntil(() -> push.feedback != null);
        assertEquals("07012345678", push.feedback.get("uid"));
        sipHangupAll();
    }

    @Test
    public void volumeDown_whileRinging_silencesTheRingButKeepsTheCall() throws Exception {
        loggedIn("pw1234");
        Activity inCall = ringing("01055556666");
        assertTrue(SipService.pjService.mediaManager.isRinging());
        inCall.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        assertFalse(SipService.pjService.mediaManager.isRinging());
        assertEquals(SipCallSession.InvState.EARLY, calls()[0].getCallState());
        assertFalse(inCall.isFinishing());
        sipHangupAll();
    }

    private static void sense(SensorManager sensors, Sensor proximity, float distance) {
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(proximity).setValues(new float[] { distance }).setTimestamp(System.nanoTime()).build());
    }

    @Test
    public void proximitySensor_coveredDuringACall_blanksTheScreenAndIgnoresTouches() throws Exception {
        loggedIn("pw1234");
        SensorManager sensors = AppHost.app().getSystemService(SensorManager.class);
        Sensor proximity = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
        shadowOf(proximity).setMaximumRange(5f);
        shadowOf(sensors).addSensor(proximity); // a device without the proximity wake lock: the screen listens itself
        Activity inCall = open(new Intent(ACTION_INCALL).putExtra("call_number", "01022223333"));
        runUntil(() -> calls() != null && calls()[0].getCallState() == SipCallSession.InvState.CONFIRMED);
        assertTrue(shadowOf(sensors).hasListener((SensorEventListener) inCall, proximity));

        sense(sensors, proximity, 5f); // the first reading
        sense(sensors, proximity, 0f); // held to the ear
        assertEquals(View.INVISIBLE, inCall.findViewById(R.id.CallControls).getVisibility());
        tap(inCall, R.id.incall_btn_hangup); // a cheek on the screen
        assertEquals(SipCallSession.InvState.CONFIRMED, calls()[0].getCallState());
        sense(sensors, proximity, 5f);
        assertEquals(View.VISIBLE, inCall.findViewById(R.id.CallControls).getVisibility());
        sipHangupAll();
        sense(sensors, proximity, 0f); // no call in use: the screen stays on
        assertEquals(View.VISIBLE, inCall.findViewById(R.id.CallControls).getVisibility());
    }

    @Test
    public void proximityWakeLock_whereTheDeviceHasOne_isHeldDuringTheCallInsteadOfListening() throws Exception {
        loggedIn("pw1234");
        SensorManager sensors = AppHost.app().getSystemService(SensorManager.class);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY));
        ActivityController<InCall> screen = Robolectric.buildActivity(InCall.class, new Intent(ACTION_INCALL)
                .setPackage(AppHost.app().getPackageName()).putExtra("call_number", "01022223333")).create();
        shadowOf(screen.get().getSystemService(PowerManager.class))
                .setIsWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, true);
        screen.start().resume().visible();
        runUntil(() -> calls() != null && calls()[0].getCallState() == SipCallSession.InvState.CONFIRMED);
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertEquals("maaltalk:com.quaririo.sip.CallProximity", shadowOf(lock).getTag());
        assertTrue(lock.isHeld());
        assertFalse(shadowOf(sensors).hasListener(screen.get()));
        screen.pause().stop(); // the screen is left: the system no longer blanks it
        assertFalse(lock.isHeld());
        sipHangupAll();
    }

    @Test
    public void addContact_opensTheContactsAppForTheRemoteNumber() throws Exception {
        loggedIn("pw1234");
        Activity inCall = open(new Intent(ACTION_INCALL).putExtra("call_number", "01022223333"));
        runUntil(() -> calls() != null && calls()[0].getCallState() == SipCallSession.InvState.CONFIRMED);
        tap(inCall, R.id.incall_btn_contact);
        Intent add = shadowOf(AppHost.app()).getNextStartedActivity();
        assertEquals("com.android.contacts.action.SHOW_OR_CREATE_CONTACT", add.getAction());
        assertEquals("tel:01022223333", add.getDataString());
        sipHangupAll();
    }
}
