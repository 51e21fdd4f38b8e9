package com.quaririo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.EditText;

import com.quaririo.App;
import com.quaririo.AppHost;
import com.quaririo.AppRunner;
import com.quaririo.DialMain;
import com.quaririo.global.ServicePrefs;
import com.quaririo.maaltalk.R;
import com.quaririo.utils.AppPrefs;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import backend.BackendStandIn;

/** The older sign-up screen: international sign-up by country pick and code, and local sign-up through the identity page. */
@RunWith(AppRunner.class)
public class AuthActivityTest {

    private AppPrefs prefs;

    @Before
    public void setUp() throws Exception {
        AppHost.startBackend();
        ((App) AppHost.app()).setGlobalInfo();
        prefs = new AppPrefs(AppHost.app());
        prefs.setPreferenceBooleanValue("term_ok", true);
    }

    @After
    public void tearDown() {
        ServicePrefs.logout();
        BackendStandIn.stop();
    }

    @Test
    public void international_countryPick_numberAndCode_openTheAccount() throws Exception {
        ActivityController<AuthActivity> screen = Robolectric.buildActivity(AuthActivity.class).setup();
        Activity auth = screen.get();
        shadowOf(auth).getNextStartedActivityForResult();
        auth.findViewById(R.id.buttonCountryC).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(auth).getNextStartedActivityForResult();
        assertEquals(CountryList.class.getName(), pick.intent.getComponent().getClassName());
        shadowOf(auth).receiveResult(pick.intent, Activity.RESULT_OK, new Intent()
                .putExtra("COUNTRY_CODE", "+1").putExtra("COUNTRY_NAME", "USA").putExtra("COUNTRY_FLAG", "us"));

        ((EditText) auth.findViewById(R.id.editNumberC)).setText("202 555 0123");
        auth.findViewById(R.id.buttonAuthReqC).performClick();
        assertEquals("12025550123", prefs.getPreferenceStringValue("auth_cid"));
        screen.pause().resume(); // the user takes the verification call, which tells the code, and comes back

        ((EditText) auth.findViewById(R.id.editNumber)).setText(BackendStandIn.state().pendingCode("12025550123"));
        auth.findViewById(R.id.buttonAuthReq).performClick();

        assertEquals(BackendStandIn.state().accountByNumber("12025550123").id, prefs.getPreferenceStringValue("user_id"));
        assertEquals("+1", prefs.getPreferenceStringValue("dial_country_code"));
        assertTrue(ServicePrefs.mLogin);
        assertEquals(DialMain.class.getName(), shadowOf(auth).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void local_identityPageResult_opensTheAccount() throws Exception {
        Activity auth = Robolectric.buildActivity(AuthActivity.class).setup().get();
        ShadowActivity.IntentForResult page = shadowOf(auth).getNextStartedActivityForResult();
        WebClient web = Robolectric.buildActivity(WebClient.class, page.intent).setup().get();
        WebView view = web.findViewById(R.id.web_view);
        BackendStandIn.state().verifyNumber("821055556666");
        shadowOf(view).getWebViewClient().onPageFinished(view,
                "https://auth.talkservice.example/certcid_ok.php?cid=01055556666&country_code=82&distributor_id=&birth_date=19900101");

        shadowOf(auth).receiveResult(page.intent, shadowOf(web).getResultCode(), shadowOf(web).getResultIntent());

        assertEquals(BackendStandIn.state().accountByNumber("821055556666").id, prefs.getPreferenceStringValue("user_id"));
        assertEquals("+82", prefs.getPreferenceStringValue("dial_country_code"));
        assertEquals(DialMain.class.getName(), shadowOf(auth).getNextStartedActivity().getComponent().getClassName());
    }
}
