package com.quaririo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.quaririo.AppHost;
import com.quaririo.AppRunner;
import com.quaririo.global.ServicePrefs;
import com.quaririo.maaltalk.R;
import com.quaririo.sip.service.SipService;
import com.quaririo.status.CallStatus;
import com.soldario.aiCharts.ChartView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

/** The network quality test (Setting's "network" row) on a running SIP stack. */
@RunWith(AppRunner.class)
public class NetworkActivityTest {
    private ServiceController<SipService> sip;

    @Before
    public void login() throws Exception {
        ServicePrefs.mLogin = true;
        ServicePrefs.mUserID = "07012345678";
        ServicePrefs.mUserPWD = "secret";
        ServicePrefs.mProxyIP = "sip.maaltalk.example:5060";
        ServicePrefs.mRTT_IP = null; // no probe run of its own at start
        CallStatus.INSTANCE.init();
        sip = Robolectric.buildService(SipService.class).create().startCommand(0, 1);
        AppHost.run(200);
    }

    @After
    public void logout() {
        if (sip != null) sip.destroy();
        ServicePrefs.logout();
    }

    @Test
    public void qualityTest_chartsEachBlockOfProbes_andReportsTheEnd() throws Exception {
        ActivityController<NetworkActivity> controller = Robolectric.buildActivity(NetworkActivity.class).setup();
        NetworkActivity screen = controller.get();
        TextView loss = screen.findViewById(R.id.text_loss);
        TextView rtt = screen.findViewById(R.id.text_rtt);
        View reload = screen.findViewById(R.id.btn_web_navi_reload);
        assertEquals(View.INVISIBLE, reload.getVisibility());

        for (int i = 0; i < 300 && ShadowDialog.getLatestDialog() == null; i++) {
            Thread.sleep(100);
            AppHost.run(0);
        }

        // 500 probes over loopback, 20 ms apart (~10 s): blocks of 50 charted as they come, all answered
        ChartView chart = screen.findViewById(R.id.chart);
        assertTrue(chart.getSeries().get(0).getPoints().size() >= 3);
        assertEquals("100.000", loss.getText().toString());
        assertTrue(Double.parseDouble(rtt.getText().toString()) > 0);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(View.VISIBLE, reload.getVisibility());
        controller.pause().stop().destroy();
    }

    @Test
    public void withoutTheSipService_theRunEnds_andReloadIsOffered() throws Exception {
        sip.destroy();
        sip = null;
        ActivityController<NetworkActivity> controller = Robolectric.buildActivity(NetworkActivity.class).setup();
        View reload = controller.get().findViewById(R.id.btn_web_navi_reload);
        AppHost.until(() -> reload.getVisibility() == View.VISIBLE);
        controller.pause().stop().destroy();
    }
}
