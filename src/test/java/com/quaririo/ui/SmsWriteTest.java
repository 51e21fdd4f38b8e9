package com.quaririo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.widget.EditText;
import android.widget.TextView;

import com.quaririo.AppHost;
import com.quaririo.AppRunner;
import com.quaririo.db.DBManager;
import com.quaririo.global.ServicePrefs;
import com.quaririo.maaltalk.R;
import com.quaririo.utils.AppPrefs;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import backend.BackendStandIn;
import backend.BackendState;

@RunWith(AppRunner.class)
public class SmsWriteTest {
    private static final String TO = "01055551234";
    private BackendState.Account account;

    @Before
    public void setUp() throws Exception {
        AppHost.startBackend();
        account = BackendStandIn.state().addAccount("tester", "pw1234", "821012345678", 1000);
        account.did = "07011112222";
        AppPrefs prefs = new AppPrefs(AppHost.app());
        prefs.setPreferenceStringValue("user_id", "tester");
        prefs.setPreferenceStringValue("user_pwd", "pw1234");
        ServicePrefs.mUseMSG = true;
    }

    @After
    public void tearDown() {
        BackendStandIn.stop();
        ServicePrefs.mUseMSG = false;
    }

    private SmsWrite open(String phone) {
        Intent intent = new Intent(AppHost.app(), SmsWrite.class);
        if (phone != null) intent.putExtra("phone", phone);
        return Robolectric.buildActivity(SmsWrite.class, intent).setup().get();
    }

    private void send(Activity screen, String text) throws Exception {
        ((EditText) screen.findViewById(R.id.edit_message)).setText(text);
        screen.findViewById(R.id.btn_message_send).performClick();
        for (int i = 0; i < 50 && shadowOf(AppHost.app()).peekNextStartedActivity() == null
                && (ShadowDialog.getLatestDialog() == null || ShadowDialog.getLatestDialog() instanceof ProgressDialog); i++) {
            AppHost.run(200);
        }
        AppHost.run(200);
    }

    private int rows() {
        DBManager db = new DBManager(AppHost.app()).open();
        Cursor c = db.getSmsMsg(TO);
        int n = c.getCount();
        c.close();
        db.close();
        return n;
    }

    @Test
    public void send_reachesGateway_storesRow_andOpensConversation() throws Exception {
        SmsWrite screen = open(TO);
        send(screen, "hello there");

        List<BackendState.Message> sent = BackendStandIn.state().messages();
        assertEquals(1, sent.size());
        assertEquals("SMS", sent.get(0).type);
        assertEquals(TO, sent.get(0).to);
        assertEquals("hello there", sent.get(0).text);
        assertEquals(1000 - BackendState.SMS_PRICE, account.balance);
        assertEquals(1, rows());
        Intent next = shadowOf(AppHost.app()).getNextStartedActivity();
        assertEquals(SmsMsgContsActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(TO, next.getStringExtra("number"));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void failedSend_removesRow_andAlertsTheReason() throws Exception {
        account.balance = BackendState.SMS_PRICE - 1;
        SmsWrite screen = open(TO);
        send(screen, "hello");

        assertEquals(0, rows());
        assertTrue(AppHost.texts(screen).contains(screen.getString(R.string.msg_fail_balance)));
        assertFalse(screen.isFinishing());
        assertEquals(BackendState.SMS_PRICE - 1, account.balance);
    }

    @Test
    public void emptyNumberOrText_sendsNothing() throws Exception {
        SmsWrite screen = open(null);
        send(screen, "hello");
        screen.<EditText>findViewById(R.id.receiver_input).setText(TO);
        send(screen, "");

        assertEquals(0, BackendStandIn.state().messages().size());
        assertEquals(0, rows());
    }

    @Test
    public void counter_showsBytesLeftThenLms() {
        SmsWrite screen = open(TO);
        EditText message = screen.findViewById(R.id.edit_message);
        TextView counter = screen.findViewById(R.id.sms_conts_length);
        message.setText("\uac00\uac00abc");
        assertEquals("83/90", counter.getText().toString());
        message.setText(new String(new char[90]).replace('\0', 'a'));
        assertEquals("0/90", counter.getText().toString());
        message.setText(new String(new char[46]).replace('\0', '\uac00'));
        assertEquals("LMS", counter.getText().toString());
    }

    @Test
    public void contactButton_picksTheNumberThroughContacts() {
        SmsWrite screen = open(null);
        screen.findViewById(R.id.btn_msg_contact).performClick();
        Intent pick = shadowOf(AppHost.app()).getNextStartedActivity();
        assertEquals(Contacts.class.getName(), pick.getComponent().getClassName());
        assertEquals(0, pick.getIntExtra("SelectType", -1));
        shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("PhoneNumber", "010-5555-1234"));
        assertEquals(TO, screen.<EditText>findViewById(R.id.receiver_input).getText().toString());
    }
}
