package com.quaririo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.app.DownloadManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.quaririo.AppHost;
import com.quaririo.AppRunner;
import com.quaririo.db.DBManager;
import com.quaririo.db.SmsMsgData;
import com.quaririo.global.ServicePrefs;
import com.quaririo.maaltalk.R;
import com.quaririo.service.MessageService;
import com.quaririo.utils.AppPrefs;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import backend.BackendStandIn;
import backend.BackendState;

@RunWith(AppRunner.class)
public class SmsMsgContsActivityTest {
    private static final String NUMBER = "01033334444";

    @Before
    public void setUp() throws Exception {
        AppHost.startBackend();
        BackendState.Account a = BackendStandIn.state().addAccount("tester", "pw1234", "821012345678", 1000);
        a.did = "07011112222";
        AppPrefs prefs = new AppPrefs(AppHost.app());
        prefs.setPreferenceStringValue("user_id", "tester");
        prefs.setPreferenceStringValue("user_pwd", "pw1234");
        ServicePrefs.mUseMSG = true;
        SmsTest.conversation(NUMBER, "", "first", 1000L);
        SmsTest.conversation(NUMBER, "", "second", 2000L);
    }

    @After
    public void tearDown() {
        BackendStandIn.stop();
        ServicePrefs.mUseMSG = false;
    }

    private static SmsMsgContsActivity open() {
        Intent intent = new Intent(AppHost.app(), SmsMsgContsActivity.class).putExtra("number", NUMBER);
        return Robolectric.buildActivity(SmsMsgContsActivity.class, intent).setup().get();
    }

    private static int unread() {
        DBManager db = new DBManager(AppHost.app()).open();
        int n = db.getSmsNewMsgCount(NUMBER);
        db.close();
        return n;
    }

    private static void until(ListView list, int count) throws Exception {
        for (int i = 0; i < 50 && list.getCount() != count; i++) AppHost.run(200);
        assertEquals(count, list.getCount());
    }

    @Test
    public void conversation_showsAndMarksRead_sendsFromBar_andTakesNewMessages() throws Exception {
        assertEquals(2, unread());
        SmsMsgContsActivity screen = open();
        ListView list = screen.findViewById(R.id.sms_msg_conts_list);
        assertEquals(2, list.getCount());
        assertEquals(0, unread());

        ((EditText) screen.findViewById(R.id.sms_conts_msg)).setText("reply");
        screen.findViewById(R.id.btn_msg_conts_send).performClick();
        until(list, 3);
        for (int i = 0; i < 50 && BackendStandIn.state().messages().isEmpty(); i++) AppHost.run(200);
        List<BackendState.Message> sent = BackendStandIn.state().messages();
        assertEquals(NUMBER, sent.get(0).to);
        assertEquals("reply", sent.get(0).text);

        BackendStandIn.state().receiveMessage(NUMBER, "821012345678", "news");
        Intent start = null;
        for (Intent i; (i = shadowOf(AppHost.app()).getNextStartedService()) != null; ) start = i;
        assertEquals(MessageService.class.getName(), start.getComponent().getClassName());
        Robolectric.buildService(MessageService.class, start).create().startCommand(0, 1);
        until(list, 4);
        assertEquals(0, unread());
    }

    @Test
    public void sendThenLeave_sendsWithoutCrashing() throws Exception {
        ActivityController<SmsMsgContsActivity> screen = Robolectric.buildActivity(SmsMsgContsActivity.class,
                new Intent(AppHost.app(), SmsMsgContsActivity.class).putExtra("number", NUMBER)).setup();
        ((EditText) screen.get().findViewById(R.id.sms_conts_msg)).setText("bye");
        screen.get().findViewById(R.id.btn_msg_conts_send).performClick();
        screen.destroy();
        for (int i = 0; i < 50 && BackendStandIn.state().messages().isEmpty(); i++) AppHost.run(200);
        assertEquals("bye", BackendStandIn.state().messages().get(0).text);
    }

    @Test
    public void menu_callsThroughInCall_andDeleteModeDeletesAll() throws Exception {
        SmsMsgContsActivity screen = open();
        assertTrue(shadowOf(screen).clickMenuItem(R.id.action_call));
        Intent call = shadowOf(AppHost.app()).getNextStartedActivity();
        assertEquals("com.quaririo.sip.phone.action.INCALL", call.getAction());
        assertEquals(NUMBER, call.getStringExtra("call_number"));
        assertEquals(InCall.class.getName(), AppHost.app().getPackageManager()
                .resolveActivity(call.setPackage(AppHost.app().getPackageName()), 0).activityInfo.name);

        assertTrue(shadowOf(screen).clickMenuItem(R.id.action_contacts));
        Intent insert = shadowOf(AppHost.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSERT, insert.getAction());

        assertTrue(shadowOf(screen).clickMenuItem(R.id.action_delete));
        screen.findViewById(R.id.allitem).performClick();
        screen.findViewById(R.id.btn_sms_conts_delete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ListView list = screen.findViewById(R.id.sms_msg_conts_list);
        until(list, 0);
        DBManager db = new DBManager(AppHost.app()).open();
        assertEquals(0, db.getSmsMsg(NUMBER).getCount());
        db.close();
    }

    @Test
    public void rowLongPress_copiesText_andDeletesTheMessage() throws Exception {
        SmsMsgContsActivity screen = open();
        ListView list = screen.findViewById(R.id.sms_msg_conts_list);

        list.getAdapter().getView(0, null, list).findViewById(R.id.sms_msg_from).performLongClick();
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        ClipboardManager clipboard = (ClipboardManager) screen.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("first", clipboard.getText().toString());

        list.getAdapter().getView(0, null, list).findViewById(R.id.sms_msg_from).performLongClick();
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        assertEquals(1, list.getAdapter().getCount());
        DBManager db = new DBManager(AppHost.app()).open();
        assertEquals(1, db.getSmsMsg(NUMBER).getCount());
        db.close();
    }

    @Test
    public void voiceMail_listensAndDownloads_andDownloadCompleteIsShown() throws Exception {
        String vms = AppHost.app().getString(R.string.pns_vms_title);
        String file = "20260303/01033334444-0701111-20260303-0930.mp3";
        DBManager db = new DBManager(AppHost.app()).open();
        db.insertSmsMsg(new SmsMsgData(0, NUMBER, "me", NUMBER, 1, 0, vms, vms + "|" + file, 3000L));
        db.close();
        SmsMsgContsActivity screen = open();
        ListView list = screen.findViewById(R.id.sms_msg_conts_list);
        String dir = new AppPrefs(screen).getPreferenceStringValue("url_rec_dir");

        list.getAdapter().getView(2, null, list).findViewById(R.id.sms_msg_from).performClick();
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        Intent play = shadowOf(AppHost.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        assertEquals(Uri.parse(dir + "/" + file), play.getData());
        assertEquals("audio/*", play.getType());

        list.getAdapter().getView(2, null, list).findViewById(R.id.sms_msg_from).performClick();
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        ShadowDownloadManager downloads = shadowOf((DownloadManager) screen.getSystemService(Context.DOWNLOAD_SERVICE));
        assertEquals(1, downloads.getRequestCount());
        assertEquals(Uri.parse(dir + "/" + file), shadowOf(downloads.getRequest(0)).getUri());
        assertEquals("01033334444-0930.mp3", shadowOf(downloads.getRequest(0)).getTitle().toString());

        screen.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        AppHost.run(100);
        assertEquals(screen.getString(R.string.record_file_download_ok), ShadowToast.getTextOfLatestToast());
    }
}
