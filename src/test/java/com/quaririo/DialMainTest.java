package com.quaririo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TabHost;

import androidx.appcompat.app.AlertDialog;

import com.quaririo.maaltalk.R;
import com.quaririo.oauth.OauthLoginActivity;
import com.quaririo.ui.AuthActivityV2;
import com.quaririo.service.StartForegroundService;
import com.quaririo.ui.PayClient;
import com.quaririo.ui.SmsMsgContsActivity;
import com.quaririo.ui.WebClient;
import com.quaririo.utils.AppPrefs;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.Map;

import backend.BackendStandIn;

@RunWith(AppRunner.class)
public class DialMainTest {

    @After
    public void stop() {
        MainHost.close();
    }

    private static Intent nextStarted() {
        return shadowOf(AppHost.app()).getNextStartedActivity();
    }

    private static void command(String command, String key, String value) throws Exception {
        Intent it = new Intent("com.quaririo.COMMAND").putExtra("commnad", command);
        if (key != null) it.putExtra(key, value);
        AppHost.app().sendBroadcast(it);
        AppHost.run(300);
    }

    @Test
    public void start_fromLauncher_opensFiveTabs_homeShowsNumberAndBalance_dialButtonOpensDial() throws Exception {
        MainHost.account(12340).did = "07012345678";
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        Activity screen = Robolectric.buildActivity(DialSplash.class, launcher).setup().get();
        for (int step = 0; step < 4 && !(screen instanceof DialMain); step++) {
            AppHost.settle(screen, 8000);
            screen = AppHost.startNext();
        }
        DialMain main = (DialMain) screen;
        AppHost.run(2000);
        TabHost tabs = main.findViewById(android.R.id.tabhost);
        assertEquals(5, tabCount(tabs));
        Activity home = MainHost.tab(main, DialMain.TAB_DIAL_TAG);
        AppHost.run(2000);
        List<String> texts = AppHost.texts(home);
        assertTrue(texts.toString(), texts.contains("12340원"));
        assertTrue(texts.toString(), texts.contains("070-123-45678"));

        main.findViewById(R.id.imgBtnDial).performClick();
        Intent next;
        do next = shadowOf(AppHost.app()).getNextStartedActivity();
        while (next != null && !com.quaririo.ui.Dial.class.getName().equals(next.getComponent() == null ? null : next.getComponent().getClassName()));
        assertTrue("the dial button opens Dial", next != null);
    }

    private static int tabCount(TabHost tabs) {
        String[] tags = { DialMain.TAB_DIAL_TAG, DialMain.TAB_CALLS_TAG, DialMain.TAB_CONTACT_TAG, DialMain.TAB_MESSAGE_TAG, DialMain.TAB_SETTING_TAG };
        int n = 0;
        for (String tag : tags) if (shadowOf(tabs).getSpecByTag(tag) != null) n++;
        return n;
    }

    @Test
    public void commandReceiver_opensNoticeAndMessage_keypadShowsHome_quitEnds() throws Exception {
        MainHost.account(1000);
        DialMain main = MainHost.open(null);
        // at start it asks for the permissions it lacks, storage read among them
        assertTrue(java.util.Arrays.asList(shadowOf(main).getLastRequestedPermission().requestedPermissions)
                .contains(android.Manifest.permission.READ_EXTERNAL_STORAGE));
        TabHost tabs = main.findViewById(android.R.id.tabhost);
        while (nextStarted() != null) ;

        command("NOTICE", "notice_url", "http://www.talkservice.example/notice/1");
        Intent notice = nextStarted();
        assertEquals(WebClient.class.getName(), notice.getComponent().getClassName());
        assertEquals("http://www.talkservice.example/notice/1", notice.getStringExtra("url"));

        command("MESSAGE", "message_number", "01099998888");
        Intent message = nextStarted();
        assertEquals(SmsMsgContsActivity.class.getName(), message.getComponent().getClassName());

        tabs.setCurrentTab(3);
        DialMain.mainBackPressed(main);
        AppHost.run(300);
        assertEquals(0, tabs.getCurrentTab());

        command("QUIT", null, null);
        assertTrue(main.isFinishing());
    }

    @Test
    public void launchExtras_startForegroundIsKeptAndStartsTheService_crashReportIsUploaded() throws Exception {
        MainHost.account(1000);
        new AppPrefs(AppHost.app()).setPreferenceStringValue("last_error_data", "java.lang.IllegalStateException: boom");
        DialMain main = MainHost.open(new Intent().putExtra(DialMain.START_FOREGROUND, 1));
        AppHost.run(1500);

        assertTrue(new AppPrefs(main).getPreferenceBooleanValue("start_foreground"));
        boolean started = false;
        Intent service;
        while ((service = shadowOf(AppHost.app()).getNextStartedService()) != null) {
            started |= service.getComponent() != null && service.getComponent().getClassName().equals(StartForegroundService.class.getName());
        }
        assertTrue(started);
        boolean reported = false;
        for (Map<String, String> h : BackendStandIn.state().history()) {
            reported |= "ERROR".equals(h.get("param4")) && h.get("param5").contains("boom");
        }
        assertTrue(BackendStandIn.state().history().toString(), reported);
    }

    @Test
    public void publicActions_openTheirPages_andBackAsksBeforeQuitting() throws Exception {
        MainHost.account(1000);
        DialMain main = MainHost.open(null);
        while (nextStarted() != null) ;

        main.actionNotice();
        assertEquals(new AppPrefs(main).getPreferenceStringValue("url_notice"), nextStarted().getStringExtra("url"));
        main.myPoint();
        Intent pay = nextStarted();
        assertEquals(PayClient.class.getName(), pay.getComponent().getClassName());
        assertTrue(pay.getStringExtra("url").endsWith("?name=" + MainHost.ID));
        main.myInfo();
        assertEquals(OauthLoginActivity.class.getName(), nextStarted().getComponent().getClassName());
        main.kakaoAsk();
        assertEquals(Intent.ACTION_SENDTO, nextStarted().getAction());

        main.deviceChange();
        AppHost.run(200);
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.run(200);
        assertEquals(AuthActivityV2.class.getName(), nextStarted().getComponent().getClassName());
        assertEquals("", new AppPrefs(main).getPreferenceStringValue("user_id"));
    }

    @Test
    public void newerVersion_offersTheUpdate_andLaterFetchesTheNewInfoFileIntoTheUrlTable() throws Exception {
        MainHost.account(1000);
        BackendStandIn.state().latestClientVersion = "9.9";
        BackendStandIn.state().infoSerial = "209912310001";
        AppPrefs prefs = new AppPrefs(AppHost.app());
        DialMain main = MainHost.open(null);
        prefs.setPreferenceStringValue("url_req_cid_type", "");
        AppHost.run(2000);

        android.app.Dialog update = ShadowDialog.getLatestDialog();
        assertTrue(AppHost.texts(main).toString(), AppHost.texts(main).contains(main.getString(R.string.title_new_version)));
        if (update instanceof AlertDialog) ((AlertDialog) update).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        else ((android.app.AlertDialog) update).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppHost.run(2000);
        assertEquals("209912310001", prefs.getPreferenceStringValue("global_info_serial"));
        assertTrue(prefs.getPreferenceStringValue("url_req_cid_type").endsWith("/req_cid_type.php"));
    }

    @Test
    public void callLogLaunch_showsRecents_andBatteryPromptOpensTheSystemPage() throws Exception {
        MainHost.account(1000);
        DialMain main = MainHost.open(new Intent().putExtra("action", "com.quaririo.sip.phone.action.CALLLOG"));
        assertEquals(1, ((TabHost) main.findViewById(android.R.id.tabhost)).getCurrentTab());
        while (nextStarted() != null) ;

        AlertDialog prompt = null;
        for (android.app.Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof AlertDialog && d.isShowing()) prompt = (AlertDialog) d;
        }
        assertEquals(main.getString(R.string.maaltalk_battery_optimization_alert), ((android.widget.TextView) prompt.findViewById(android.R.id.message)).getText().toString());
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.run(200);
        assertEquals(android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, nextStarted().getAction());
    }
}
