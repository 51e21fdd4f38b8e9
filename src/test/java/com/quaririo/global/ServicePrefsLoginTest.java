package com.quaririo.global;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.quaririo.App;
import com.quaririo.AppHost;
import com.quaririo.AppRunner;
import com.quaririo.utils.AppPrefs;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import backend.BackendStandIn;
import backend.BackendState;

/** Login through ServicePrefs.login against the backend stand-in, and its result codes. */
@RunWith(AppRunner.class)
public class ServicePrefsLoginTest {

    private AppPrefs prefs;

    @Before
    public void setUp() throws Exception {
        AppHost.startBackend();
        ((App) AppHost.app()).setGlobalInfo();
        prefs = new AppPrefs(AppHost.app());
    }

    @After
    public void tearDown() {
        ServicePrefs.logout();
        BackendStandIn.stop();
    }

    @Test
    public void goodAccount_logsIn_andStoresItsSettings() {
        BackendState.Account account = BackendStandIn.addAccount("01012345678", "pw1234", "821012345678", 5000);
        account.payType = "1";
        account.distributorId = "s1000";
        account.tls = "1";

        assertEquals(0, ServicePrefs.login(AppHost.app(), "01012345678", "pw1234"));

        assertTrue(ServicePrefs.mLogin);
        assertEquals("01012345678", ServicePrefs.mUserID);
        assertEquals("1", ServicePrefs.mPayType);
        assertEquals(2, ServicePrefs.mTransport);
        assertEquals("s1000", prefs.getPreferenceStringValue("distributor_id"));
        assertEquals("1", prefs.getPreferenceStringValue("conf_pay_type"));
        assertEquals(ServicePrefs.getLoginVersion(), account.loginVersion);
    }

    @Test
    public void refusedAccount_returnsMinus2_andStaysLoggedOut() {
        BackendStandIn.addAccount("01012345678", "pw1234", "821012345678", 5000);

        assertEquals(-2, ServicePrefs.login(AppHost.app(), "01012345678", "wrong"));
        assertFalse(ServicePrefs.mLogin);
    }

    @Test
    public void malformedReply_returnsMinus1() {
        BackendStandIn.addAccount("01012345678", "pw1234", "821012345678", 5000);
        prefs.setPreferenceStringValue("url_req_svc_info", "http://www.talkservice.example/terms.txt");

        assertEquals(-1, ServicePrefs.login(AppHost.app(), "01012345678", "pw1234"));
        assertFalse(ServicePrefs.mLogin);
    }

    @Test
    public void simCheck_withoutSim_returnsMinus90() {
        BackendStandIn.addAccount("01012345678", "pw1234", "821012345678", 5000).simCheck = "Y";
        prefs.setPreferenceStringValue("my_phone_number", "821012345678");

        assertEquals(-90, ServicePrefs.login(AppHost.app(), "01012345678", "pw1234"));
    }

    @Test
    public void noReply_isMinus99_untilAGoodLoginWasBackedUp() {
        BackendStandIn.addAccount("01012345678", "pw1234", "821012345678", 5000);
        prefs.setPreferenceStringValue("url_req_svc_info", "");
        assertEquals(-99, ServicePrefs.login(AppHost.app(), "01012345678", "pw1234"));

        ((App) AppHost.app()).setGlobalInfo();
        assertEquals(0, ServicePrefs.login(AppHost.app(), "01012345678", "pw1234"));
        BackendStandIn.stop();

        assertEquals(0, ServicePrefs.login(AppHost.app(), "01012345678", "pw1234"));
        assertTrue(ServicePrefs.mLogin);
    }
}
