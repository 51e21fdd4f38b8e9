package com.quaririo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.widget.TextView;

import com.quaririo.AppHost;
import com.quaririo.AppRunner;
import com.quaririo.global.ServicePrefs;
import com.quaririo.maaltalk.R;
import com.quaririo.sip.api.ISipService;
import com.quaririo.sip.service.SipService;
import com.quaririo.status.CallStatus;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

/** CallStat (statistics during a call) and NetworkStat (antenna by RTT), bound to the running SipService. */
@RunWith(AppRunner.class)
public class SipStatScreensTest {
    private ServiceController<SipService> sip;
    private ISipService binder;

    @Before
    public void startSip() throws Exception {
        ServicePrefs.mLogin = true;
        ServicePrefs.mUserID = "07012345678";
        ServicePrefs.mUserPWD = "secret";
        ServicePrefs.mProxyIP = "sip.maaltalk.example:5060";
        ServicePrefs.mRTT_IP = null;
        CallStatus.INSTANCE.init();
        sip = Robolectric.buildService(SipService.class).create().startCommand(0, 1);
        // bindService(SipService) reaches the running service, as on Android
        Intent bind = new Intent(AppHost.app(), SipService.class);
        android.os.IBinder b = sip.get().onBind(bind);
        shadowOf(AppHost.app()).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(AppHost.app(), SipService.class), b);
        binder = ISipService.Stub.asInterface(b);
        AppHost.run(200);
    }

    @After
    public void stopSip() {
        sip.destroy();
        SipService.RTT = 0;
        ServicePrefs.logout();
    }

    /** Lets the screen's 1 s timer tick (a real Timer thread) and the main looper run. */
    private static void tick() throws Exception {
        for (int i = 0; i < 12; i++) {
            Thread.sleep(100);
            AppHost.run(0);
        }
    }

    @Test
    public void callStat_showsTheCallsStatistics_andClosesWhenTheCallEnds() throws Exception {
        binder.makeCall("0212345678", 0);
        AppHost.run(200);
        ActivityController<CallStat> controller = Robolectric.buildActivity(CallStat.class).setup();
        tick();

        String stat = ((TextView) controller.get().findViewById(R.id.txt_stat)).getText().toString();
        assertTrue(stat, stat.contains("0212345678"));
        assertFalse(controller.get().isFinishing());

        binder.hangup(-1, 0);
        AppHost.run(200);
        tick();
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void networkStat_showsTheAntennaByRttBand_andOfflineWithoutRegistration() throws Exception {
        ActivityController<NetworkStat> controller = Robolectric.buildActivity(NetworkStat.class).setup();
        Activity screen = controller.get();
        TextView text = screen.findViewById(R.id.txt_stat);
        int[][] bands = { { 99, R.string.net_stat_4 }, { 149, R.string.net_stat_3 }, { 199, R.string.net_stat_2 }, { 200, R.string.net_stat_1 } };
        for (int[] band : bands) {
            SipService.RTT = band[0];
            tick();
            assertEquals(screen.getString(band[1]) + " (" + band[0] + "ms)", text.getText().toString());
        }

        sip.get().onDestroy(); // the stack goes down: profile 0 no longer valid for calls
        tick();
        assertEquals(screen.getString(R.string.net_stat_offline), text.getText().toString());
        controller.pause().stop().destroy();
    }
}
