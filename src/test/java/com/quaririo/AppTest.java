package com.quaririo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.quaririo.status.CallStatus;
import com.quaririo.ui.Dial;
import com.quaririo.utils.AppPrefs;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import backend.BackendStandIn;

/** App's start-up and its info files (ini_android.json, info_android.json) from the stand-in. */
@RunWith(AppRunner.class)
public class AppTest {

    private App app;
    private AppPrefs prefs;

    @Before
    public void setUp() throws Exception {
        AppHost.startBackend();
        app = (App) AppHost.app();
        prefs = new AppPrefs(app);
    }

    @After
    public void tearDown() {
        BackendStandIn.stop();
    }

    @Test
    public void startUp_tracksTheDialScreenInForeground() {
        assertSame(app, App.getGlobalApplicationContext());
        assertEquals(0, CallStatus.INSTANCE.getCurrentStatus());
        assertTrue(ProcessLifecycleOwner.get().getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.INITIALIZED));

        ActivityController<Dial> dial = Robolectric.buildActivity(Dial.class).setup();
        assertTrue(App.isDialForeground);
        dial.pause();
        assertFalse(App.isDialForeground);
        dial.stop().destroy();
    }

    @Test
    public void newerServerInfo_isDownloaded_andEveryNamedUrlStored() {
        assertEquals(0, app.setGlobalInfo());
        assertEquals(App.INFO_JSON_VERSION, prefs.getPreferenceStringValue("global_info_serial"));
        prefs.setPreferenceStringValue("url_req_svc_info", "");
        BackendStandIn.state().latestClientVersion = "2.5";

        assertEquals(BackendStandIn.state().infoSerial, app.getServerInfoJsonVersion());
        assertEquals("2.5", prefs.getPreferenceStringValue("latest_client_ver"));
        assertEquals(0, app.requestNewGlobalInfo(app));

        assertEquals(BackendStandIn.state().infoSerial, prefs.getPreferenceStringValue("global_info_serial"));
        assertTrue(prefs.getPreferenceStringValue("url_req_svc_info").endsWith("/req_svc_info.php"));
        assertEquals(BackendStandIn.dnsAddress(), prefs.getPreferenceStringValue("url_open_dns_sever"));
    }

    @Test
    public void serverInfoNotNewer_orNoReply_leavesTheStoredUrls() {
        app.setGlobalInfo();
        prefs.setPreferenceStringValue("url_req_svc_info", "");
        BackendStandIn.state().infoSerial = App.INFO_JSON_VERSION;
        app.getServerInfoJsonVersion();
        assertEquals(0, app.requestNewGlobalInfo(app));
        assertEquals("", prefs.getPreferenceStringValue("url_req_svc_info"));

        BackendStandIn.stop();
        assertNull(app.getServerInfoJsonVersion());
        assertEquals(App.INFO_JSON_VERSION, prefs.getPreferenceStringValue("latest_global_info_serial"));
    }
}
