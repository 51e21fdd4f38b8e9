package com.quaririo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import com.quaririo.AppHost;
import com.quaririo.AppRunner;
import com.quaririo.DialMain;
import com.quaririo.MainHost;
import com.quaririo.maaltalk.R;
import com.quaririo.sip.service.SipService;
import com.quaririo.utils.AppPrefs;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import backend.BackendState;

@RunWith(AppRunner.class)
public class HomeActivityTest {

    private ServiceController<SipService> sip;

    @After
    public void stop() {
        if (sip != null) sip.destroy();
        MainHost.close();
    }

    /** Home inside DialMain, with the SIP service DialMain asked for running, as Android runs it. */
    private Activity home() throws Exception {
        DialMain main = MainHost.open(null);
        sip = Robolectric.buildService(SipService.class).create();
        Activity home = MainHost.tab(main, DialMain.TAB_DIAL_TAG);
        AppHost.run(1500);
        return home;
    }

    /** The page a user submits in PayClient: the form post to the page's URL, and where the server sends it. */
    static String submit(String page, String form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(page).openConnection();
        c.setInstanceFollowRedirects(false);
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        String location = c.getHeaderField("Location");
        c.disconnect();
        return location == null ? page : new URL(new URL(page), location).toString();
    }

    private static PayClient openPage(Intent request) {
        return Robolectric.buildActivity(PayClient.class, request).setup().get();
    }

    private static void pageFinished(PayClient pay, String url) {
        WebView web = pay.findViewById(R.id.pay_client_web);
        shadowOf(web).getWebViewClient().onPageFinished(web, url);
    }

    @Test
    public void topUp_throughThePaymentPage_addsTheAmount_andHomeShowsTheNewBalance() throws Exception {
        BackendState.Account account = MainHost.account(1000);
        Activity home = home();
        assertTrue(AppHost.texts(home).contains("1000원"));

        home.findViewById(R.id.btnPay).performClick();
        Intent request = shadowOf(home).getNextStartedActivityForResult().intent;
        String url = request.getStringExtra("url");
        assertTrue(url, url.contains("?name=" + MainHost.ID + "&refresh="));
        PayClient pay = openPage(request);
        pageFinished(pay, submit(url, "name=" + MainHost.ID + "&amount=5000"));
        assertTrue(pay.isFinishing());
        assertEquals(6000, account.balance);

        shadowOf(home).receiveResult(request, shadowOf(pay).getResultCode(), shadowOf(pay).getResultIntent());
        AppHost.run(3000);
        assertTrue(AppHost.texts(home).toString(), AppHost.texts(home).contains("6000원"));
        assertTrue(AppHost.texts(home).contains(home.getString(R.string.pay_ok)));
    }

    @Test
    public void newUserMessage_opensOncePerSerial_andMaaltalkServerOpensTheServerDialog() throws Exception {
        MainHost.account(1000);
        AppPrefs prefs = new AppPrefs(AppHost.app());
        Activity home = home();
        Intent request = shadowOf(home).getNextStartedActivityForResult().intent;
        assertEquals(prefs.getPreferenceStringValue("url_user_msg") + "?name=" + MainHost.ID, request.getStringExtra("url"));
        assertTrue(request.getBooleanExtra("popup", false));
        assertEquals(prefs.getPreferenceStringValue("url_user_msg_serial"), prefs.getPreferenceStringValue("url_user_msg_old_serial"));

        shadowOf(home).receiveResult(request, Activity.RESULT_OK, new Intent().putExtra("ActivityResult", "maaltalk_server"));
        AppHost.run(300);
        assertTrue(AppHost.texts(home).contains(home.getString(R.string.title_my_svr)));

        home.findViewById(R.id.btnUsim).performClick();
        assertEquals(prefs.getPreferenceStringValue("url_usim_pocket_wifi"), shadowOf(home).getNextStartedActivity().getStringExtra("url"));
    }

    @Test
    public void balanceReplies_unlimitedPlanShown_refusedOrMalformedReplyKeepsTheShownBalance() throws Exception {
        MainHost.account(1000).productId = "1000";
        AppPrefs prefs = new AppPrefs(AppHost.app());
        Activity home = home();
        String unlimited = home.getString(R.string.balance_unlimited);
        assertTrue(AppHost.texts(home).toString(), AppHost.texts(home).contains(unlimited));

        prefs.setPreferenceStringValue("user_id", "nobody");
        AppHost.app().sendBroadcast(new Intent("com.quaririo.COMMAND").putExtra("commnad", "CHECK_BALANCE"));
        AppHost.run(1500);
        assertTrue(AppHost.texts(home).contains(unlimited));

        prefs.setPreferenceStringValue("user_id", MainHost.ID);
        prefs.setPreferenceStringValue("url_req_balance", prefs.getPreferenceStringValue("url_notice"));
        AppHost.app().sendBroadcast(new Intent("com.quaririo.COMMAND").putExtra("commnad", "CHECK_BALANCE"));
        AppHost.run(1500);
        assertTrue(AppHost.texts(home).contains(unlimited));
    }
}
