package com.quaririo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.DownloadListener;
import android.webkit.WebView;
import android.widget.TextView;

import com.quaririo.AppHost;
import com.quaririo.AppRunner;
import com.quaririo.maaltalk.R;
import com.quaririo.utils.AppPrefs;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import backend.BackendStandIn;
import backend.BackendState;

/** WebClient, the in-app browser: page, reload, close, the identity-page result, popups, notices, downloads. */
@RunWith(AppRunner.class)
public class WebClientTest {

    @Before
    public void setUp() throws Exception {
        AppHost.startBackend();
    }

    @After
    public void tearDown() {
        BackendStandIn.stop();
    }

    private static WebClient open(Intent intent) {
        return Robolectric.buildActivity(WebClient.class, intent.setClass(AppHost.app(), WebClient.class)).setup().get();
    }

    private static WebView web(Activity screen) {
        return screen.findViewById(R.id.web_view);
    }

    @Test
    public void page_showsItsTitle_reloads_andCloses() {
        WebClient screen = open(new Intent().putExtra("url", "https://store.talkservice.example/service/faq.php").putExtra("title", "FAQ"));
        assertEquals("FAQ", ((TextView) screen.findViewById(R.id.web_title)).getText().toString());
        assertEquals("https://store.talkservice.example/service/faq.php", shadowOf(web(screen)).getLastLoadedUrl());

        screen.findViewById(R.id.btn_web_navi_reload).performClick();
        assertEquals(1, shadowOf(web(screen)).getReloadInvocations());
        screen.findViewById(R.id.btn_web_navi_close).performClick();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void identityPageResult_isHandedBack_perPageType() {
        WebClient call = open(new Intent().putExtra("url", "https://auth.talkservice.example/certcid_talk/SMART_ENC_V2/mt_auth.php"));
        shadowOf(web(call)).getWebViewClient().onPageFinished(web(call),
                "https://auth.talkservice.example/certcid_inter_call.php?cid=2025550123&country_code=%2B1&valid_code=123&flag=us");
        Intent result = shadowOf(call).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(call).getResultCode());
        assertEquals("inter_call", result.getStringExtra("auth_type"));
        assertEquals("1", result.getStringExtra("country_code"));
        assertEquals("123", result.getStringExtra("valid_code"));
        assertEquals("us", result.getStringExtra("flag"));

        WebClient local = open(new Intent().putExtra("url", "https://auth.talkservice.example/certcid_talk/SMART_ENC_V2/mt_auth.php"));
        shadowOf(web(local)).getWebViewClient().onPageFinished(web(local),
                "https://auth.talkservice.example/certcid_ok.php?cid=01012345678&country_code=82&flag=xx");
        assertEquals("local", shadowOf(local).getResultIntent().getStringExtra("auth_type"));
        assertEquals("kr", shadowOf(local).getResultIntent().getStringExtra("flag"));
    }

    @Test
    public void popup_closesOnClosedPage_only() {
        WebClient popup = open(new Intent().putExtra("url", "http://www.talkservice.example/user_msg.php").putExtra("popup", true));
        shadowOf(web(popup)).getWebViewClient().onPageFinished(web(popup), "http://www.talkservice.example/user_msg.php");
        assertTrue(!popup.isFinishing());
        shadowOf(web(popup)).getWebViewClient().onPageFinished(web(popup), "http://www.talkservice.example/closed.php");
        assertTrue(popup.isFinishing());
    }

    @Test
    public void pendingNotice_isShown_once_andItsFeedbackSent() throws Exception {
        BackendState.Account account = BackendStandIn.addAccount("01012345678", "pw1234", "821012345678", 100);
        BackendState.Push push = BackendStandIn.state().sendNotice(account.id, "Maintenance");
        JSONObject notice = new JSONObject(push.payload).getJSONObject("notice");
        AppPrefs prefs = new AppPrefs(AppHost.app());
        prefs.setPreferenceStringValue("user_id", account.id);
        prefs.setPreferenceStringValue("notice_url", notice.getString("url"));
        prefs.setPreferenceStringValue("notice_title", "Maintenance");
        prefs.setPreferenceStringValue("notice_fb_url", notice.getString("fb"));

        WebClient screen = open(new Intent().putExtra("url", "http://www.talkservice.example/"));
        AppHost.run(1000);

        assertEquals(notice.getString("url"), shadowOf(web(screen)).getLastLoadedUrl());
        assertEquals("Maintenance", ((TextView) screen.findViewById(R.id.web_title)).getText().toString());
        assertEquals("", prefs.getPreferenceStringValue("notice_url"));
        assertNotNull(push.feedback);
    }

    @Test
    public void download_fromTheFileServer_goesToDownloads() throws Exception {
        WebClient screen = open(new Intent().putExtra("url", "http://www.talkservice.example/"));
        DownloadListener listener = shadowOf(web(screen)).getDownloadListener();
        DownloadManager downloads = (DownloadManager) screen.getSystemService(Context.DOWNLOAD_SERVICE);

        listener.onDownloadStart("http://www.talkservice.example/ticket.png", "UA", "", "image/png", 10);
        listener.onDownloadStart("http://203.0.113.10/coupon/ticket.png", "UA", "attachment; filename=ticket.png", "image/png", 10);
        for (int i = 0; i < 50 && shadowOf(downloads).getRequestCount() == 0; i++) Thread.sleep(100);
        Thread.sleep(300);

        assertEquals(1, shadowOf(downloads).getRequestCount());
        DownloadManager.Request request = null;
        for (long id = 0; request == null && id < 3; id++) request = shadowOf(downloads).getRequest(id);
        assertEquals(Uri.parse("http://203.0.113.10/coupon/ticket.png"), shadowOf(request).getUri());
    }
}
