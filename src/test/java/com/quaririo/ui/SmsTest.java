package com.quaririo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.quaririo.AppHost;
import com.quaririo.AppRunner;
import com.quaririo.db.DBManager;
import com.quaririo.db.SmsListData;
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
import org.robolectric.shadows.ShadowDialog;

import backend.BackendStandIn;

@RunWith(AppRunner.class)
public class SmsTest {

    @Before
    public void setUp() throws Exception {
        AppHost.startBackend();
        BackendStandIn.state().addAccount("tester", "pw1234", "821012345678", 1000);
        new AppPrefs(AppHost.app()).setPreferenceStringValue("user_id", "tester");
        ServicePrefs.mUseMSG = true;
    }

    @After
    public void tearDown() {
        BackendStandIn.stop();
        ServicePrefs.mUseMSG = false;
    }

    /** A conversation with one incoming message, as the app stores it. */
    static void conversation(String number, String name, String text, long date) {
        DBManager db = new DBManager(AppHost.app()).open();
        db.insertSmsMsg(new SmsMsgData(0, number, "me", number, 1, 1, "", text, date));
        db.insertSmsList(new SmsListData(1, number, name, 1, text, name, date, 1));
        db.close();
    }

    private static Sms open() {
        return Robolectric.buildActivity(Sms.class).setup().get();
    }

    private static String row(ListView list, int pos, int id) {
        return ((TextView) list.getAdapter().getView(pos, null, list).findViewById(id)).getText().toString();
    }

    @Test
    public void tab_startsMessageService_andItsNewMessageRefreshesTheList() throws Exception {
        BackendStandIn.state().receiveMessage("01077778888", "821012345678", "are you there");
        Sms screen = open();
        ListView list = screen.findViewById(R.id.sms_list);
        assertEquals(0, list.getAdapter().getCount());

        Intent start = shadowOf(AppHost.app()).getNextStartedService();
        assertEquals(MessageService.class.getName(), start.getComponent().getClassName());
        Robolectric.buildService(MessageService.class, start).create().startCommand(0, 1);
        for (int i = 0; i < 50 && list.getAdapter().getCount() == 0; i++) AppHost.run(200);

        assertEquals(1, list.getAdapter().getCount());
        assertEquals("are you there", row(list, 0, R.id.sms_row_last_msg));
    }

    @Test
    public void rows_openAndDelete_buttonsOpenSearchAndWrite() throws Exception {
        conversation("01011110000", "Kim", "first", 1000L);
        conversation("01022220000", "Lee", "second", 2000L);
        Sms screen = open();
        ListView list = screen.findViewById(R.id.sms_list);
        assertEquals(2, list.getAdapter().getCount());

        shadowOf(list).performItemClick(0);
        Intent conv = shadowOf(AppHost.app()).getNextStartedActivity();
        assertEquals(SmsMsgContsActivity.class.getName(), conv.getComponent().getClassName());
        assertEquals("01022220000", conv.getStringExtra("number"));

        screen.findViewById(R.id.contacts_search).performClick();
        assertEquals(SmsSearch.class.getName(), shadowOf(AppHost.app()).getNextStartedActivity().getComponent().getClassName());
        AppHost.run(800); // the button ignores taps within 700 ms of the device's start
        screen.findViewById(R.id.btn_new_msg).performClick();
        assertEquals(SmsWrite.class.getName(), shadowOf(AppHost.app()).getNextStartedActivity().getComponent().getClassName());

        list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(0, null, list), 0, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        AppHost.run(200);
        assertEquals(1, list.getAdapter().getCount());
        DBManager db = new DBManager(AppHost.app()).open();
        assertFalse(db.existSmsList("01022220000"));
        assertEquals(0, db.getSmsMsg("01022220000").getCount());
        db.close();
    }

    @Test
    public void menu_sortsTheList_andOpensSmsEdit() throws Exception {
        conversation("01011110000", "Park", "old", 1000L);
        conversation("01022220000", "Choi", "new", 2000L);
        conversation("01033330000", "Ahn", "mid", 1500L);
        Sms screen = open();
        ListView list = screen.findViewById(R.id.sms_list);
        assertEquals("new", row(list, 0, R.id.sms_row_last_msg));

        assertTrue(shadowOf(screen).clickMenuItem(4));
        AlertDialog sort = (AlertDialog) ShadowDialog.getLatestDialog();
        sort.getListView().performItemClick(null, 1, 1);
        AppHost.run(100);
        assertEquals("old", row(list, 0, R.id.sms_row_last_msg));
        assertEquals("new", row(list, 2, R.id.sms_row_last_msg));

        assertTrue(shadowOf(screen).clickMenuItem(3));
        assertEquals(SmsEdit.class.getName(), shadowOf(AppHost.app()).getNextStartedActivity().getComponent().getClassName());
    }
}
