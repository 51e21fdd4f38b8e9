package com.quaririo.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.quaririo.AppHost;
import com.quaririo.AppRunner;
import com.quaririo.DialSplash;
import com.quaririo.utils.AppPrefs;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import backend.BackendStandIn;

/**
 * Starts the app as its host does: com.quaririo.App, then the launcher activity DialSplash, from the
 * real manifest and resources, with the backend stand-in running; prints each screen it reaches and
 * the texts that screen shows. With -Dmaaltalk.login=id:password:number a login is stored first
 * (and the account exists on the stand-in), as after an earlier sign-up.
 * Run: mvn -B -q test-compile exec:exec@start [-Dmaaltalk.login=...]
 */
@RunWith(AppRunner.class)
public class AppStart {

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(AppStart.class);
        result.getFailures().forEach(f -> System.out.println("[host] failed: " + f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        AppHost.startBackend();
        String login = System.getProperty("maaltalk.login", "");
        if (!login.isEmpty()) storeLogin(login.split(":"));

        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        Activity screen = Robolectric.buildActivity(DialSplash.class, launcher).setup().get();
        for (int step = 0; screen != null && step < 6; step++) {
            AppHost.settle(screen, 8000);
            print(screen);
            screen = AppHost.startNext();
        }
        BackendStandIn.stop();
    }

    private static void storeLogin(String[] login) {
        BackendStandIn.addAccount(login[0], login[1], login[2], 10000);
        AppPrefs prefs = new AppPrefs(AppHost.app());
        prefs.setPreferenceBooleanValue("auth_ok", true);
        prefs.setPreferenceBooleanValue("term_ok", true);
        prefs.setPreferenceStringValue("user_id", login[0]);
        prefs.setPreferenceStringValue("user_pwd", login[1]);
        prefs.setPreferenceStringValue("my_phone_number", login[2]);
        prefs.setPreferenceStringValue("url_open_dns_sever", BackendStandIn.dnsAddress());
    }

    private static void print(Activity screen) {
        System.out.println("[screen] " + screen.getClass().getName());
        for (String text : AppHost.texts(screen)) System.out.println("    " + text.replace('\n', ' '));
    }
}
