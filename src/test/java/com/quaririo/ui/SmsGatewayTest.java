package com.quaririo.ui;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.quaririo.AppHost;
import com.quaririo.AppRunner;
import com.quaririo.utils.AppPrefs;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;

import com.sun.net.httpserver.HttpServer;

import backend.BackendStandIn;
import backend.BackendState;

/** The rules Sms.sendMessageToServer applies: the message type it asks for and the gateway's reply codes. */
@RunWith(AppRunner.class)
public class SmsGatewayTest {
    private static final String TO = "01099998888";
    private BackendState.Account account;
    private Application app;

    @Before
    public void setUp() throws Exception {
        AppHost.startBackend();
        account = BackendStandIn.state().addAccount("tester", "pw1234", "821012345678", 10000);
        account.did = "07011112222";
        app = AppHost.app();
        AppPrefs prefs = new AppPrefs(app);
        prefs.setPreferenceStringValue("user_id", "tester");
        prefs.setPreferenceStringValue("user_pwd", "pw1234");
    }

    @After
    public void tearDown() {
        BackendStandIn.stop();
    }

    private static String repeat(char c, int n) {
        char[] a = new char[n];
        Arrays.fill(a, c);
        return new String(a);
    }

    private String lastType() {
        java.util.List<BackendState.Message> sent = BackendStandIn.state().messages();
        return sent.get(sent.size() - 1).type;
    }

    @Test
    public void type_followsEucKrBytesAndPictures() throws Exception {
        assertEquals(0, Sms.sendMessageToServer(app, TO, repeat('a', 90), null));
        assertEquals("SMS", lastType());
        assertEquals(0, Sms.sendMessageToServer(app, TO, repeat('\uac00', 45) + "a", null));
        assertEquals("LMS", lastType());

        File picture = new File(app.getFilesDir(), "p.jpg");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            out.write(new byte[] { (byte) 0xFF, (byte) 0xD8, 1, 2, 3 });
        }
        ArrayList<String> files = new ArrayList<String>();
        files.add(picture.getPath());
        files.add(new File(app.getFilesDir(), "missing.jpg").getPath());
        assertEquals(0, Sms.sendMessageToServer(app, TO, "pic", files));
        assertEquals("MMS", lastType());
        assertEquals(1, BackendStandIn.state().messages().get(2).images.size());
        assertEquals(10000 - BackendState.SMS_PRICE - BackendState.LMS_PRICE - BackendState.MMS_PRICE, account.balance);
    }

    @Test
    public void replyCodes_nameTheReason() throws Exception {
        account.balance = BackendState.SMS_PRICE - 1;
        assertEquals(-3, Sms.sendMessageToServer(app, TO, "x", null));
        account.didExpiry = "2000-01-01";
        assertEquals(-4, Sms.sendMessageToServer(app, TO, "x", null));
        account.did = "";
        assertEquals(-2, Sms.sendMessageToServer(app, TO, "x", null));
        account.verified = false;
        assertEquals(-5, Sms.sendMessageToServer(app, TO, "x", null));
        account.status = "S";
        assertEquals(-6, Sms.sendMessageToServer(app, TO, "x", null));
        account.pwd = "other";
        assertEquals(-1, Sms.sendMessageToServer(app, TO, "x", null));
        assertEquals(0, BackendStandIn.state().messages().size());

        String port = String.valueOf(BackendStandIn.port());
        BackendStandIn.stop();
        System.setProperty("https.proxyHost", "127.0.0.1"); // the gateway is unreachable: nothing listens there now
        System.setProperty("https.proxyPort", port);
        try {
            assertEquals(-99, Sms.sendMessageToServer(app, TO, "x", null));
        } finally {
            System.clearProperty("https.proxyHost");
            System.clearProperty("https.proxyPort");
        }
    }

    @Test
    public void replyMissingAField_isAFailure() throws Exception {
        Field http = BackendStandIn.class.getDeclaredField("http");
        http.setAccessible(true);
        ((HttpServer) http.get(null)).createContext("/api/req_send.php", ex -> {
            byte[] body = "{\"RESPONSE\":{\"RES_CODE\":\"0\",\"RES_TYPE\":\"MSG_SEND\"}}".getBytes("UTF-8");
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        assertEquals(-1, Sms.sendMessageToServer(app, TO, "x", null));
    }
}
