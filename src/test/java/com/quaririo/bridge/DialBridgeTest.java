package com.quaririo.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.Intent;
import android.database.Cursor;

import com.quaririo.AppHost;
import com.quaririo.AppRunner;
import com.quaririo.db.DBManager;
import com.quaririo.maaltalk.R;
import com.quaririo.service.Fcm;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

/** The call-forward alert, as the bridge push (Fcm.processBridge) or DialMain.goBridge opens it. */
@RunWith(AppRunner.class)
public class DialBridgeTest {

    @Before
    public void pendingBridge() {
        Fcm.BRIDGE_FINAL_STATUS = 1; // processBridge: the forwarded call is still waiting
        shadowOf(AppHost.app()).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.CALL_PHONE);
    }

    @After
    public void reset() {
        Fcm.BRIDGE_FINAL_STATUS = 0;
    }

    private static <T extends Activity> T open(Class<T> type) throws Exception {
        Intent intent = new Intent("com.quaririo.bridge.action.BRIDGE").setPackage(AppHost.app().getPackageName())
                .putExtra("cid", "0215550000").putExtra("dial_number", "07011112222")
                .putExtra("expired_time", 300000L);
        T screen = Robolectric.buildActivity(type, intent).setup().get();
        AppHost.run(300);
        return screen;
    }

    private static List<String> pushRecords() {
        DBManager db = new DBManager(AppHost.app());
        db.open();
        List<String> out = new ArrayList<>();
        Cursor c = db.exportPushRecord();
        while (c.moveToNext()) out.add(c.getString(c.getColumnIndexOrThrow("action")));
        c.close();
        db.close();
        return out;
    }

    @Test
    public void take_callsTheForwardNumberOnThePhone() throws Exception {
        Activity bridge = open(DialBridgeNew.class);
        assertTrue(AppHost.texts(bridge).contains("0215550000"));
        bridge.findViewById(R.id.takeCallButton).performClick();
        Intent call = shadowOf(AppHost.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:07011112222", call.getDataString());
        assertEquals(List.of("TAKE"), pushRecords());
        assertTrue(bridge.isFinishing());
    }

    @Test
    public void decline_recordsItAndCloses() throws Exception {
        Activity bridge = open(DialBridgeNew.class);
        bridge.findViewById(R.id.declineCallButton).performClick();
        assertEquals(List.of("DECLINE"), pushRecords());
        assertTrue(bridge.isFinishing());
        assertEquals(null, shadowOf(AppHost.app()).getNextStartedActivity());
    }

    @Test
    public void unanswered_becomesAMissedCallAfterAMinute() throws Exception {
        Activity bridge = open(DialBridgeNew.class);
        AppHost.run(59000);
        assertTrue(!bridge.isFinishing());
        AppHost.run(1500);
        assertTrue(bridge.isFinishing());
        NotificationManager nm = (NotificationManager) AppHost.app().getSystemService(android.content.Context.NOTIFICATION_SERVICE);
        assertNotNull(shadowOf(nm).getNotification(2003));
        assertEquals("com.quaririo.sip.phone.action.CALLLOG",
                shadowOf(shadowOf(nm).getNotification(2003).contentIntent).getSavedIntent().getAction());
    }

    @Test
    public void olderBridgeScreens_takeAndDialTheForwardNumber() throws Exception {
        open(DialBridge.class).findViewById(R.id.takeCallButton).performClick();
        assertEquals("tel:07011112222", shadowOf(AppHost.app()).getNextStartedActivity().getDataString());

        // the alert comes up over the lock screen
        shadowOf((android.app.KeyguardManager) AppHost.app().getSystemService(android.content.Context.KEYGUARD_SERVICE)).setKeyguardLocked(true);
        Activity bridge2 = open(DialBridge2.class);
        bridge2.findViewById(R.id.root).performClick();
        assertEquals("tel:07011112222", shadowOf(AppHost.app()).getNextStartedActivity().getDataString());
        Intent popup = shadowOf(AppHost.app()).getNextStartedService();
        assertEquals("com.quaririo.service.BridgePopupService", popup.getComponent().getClassName());
        assertEquals("0215550000", popup.getStringExtra("CID"));
    }
}
