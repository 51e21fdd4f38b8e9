package com.quaririo.oauth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import androidx.appcompat.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.RadioButton;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Status;
import com.quaririo.AppHost;
import com.quaririo.AppRunner;
import com.quaririo.MainHost;
import com.quaririo.global.ServicePrefs;
import com.quaririo.maaltalk.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;

import backend.BackendState;

@RunWith(AppRunner.class)
public class OauthLoginActivityTest {

    @After
    public void stop() {
        MainHost.close();
    }

    /** The sign-in screen as Setting's my-info row opens it, after the app's login. */
    private static Activity open() throws Exception {
        // An installed app is signed; the host's package record gets a signing certificate.
        shadowOf(AppHost.app().getPackageManager()).getInternalMutablePackageInfo(AppHost.app().getPackageName()).signatures =
                new android.content.pm.Signature[] { new android.content.pm.Signature("3082") };
        ((com.quaririo.App) AppHost.app()).setGlobalInfo();
        assertEquals(0, ServicePrefs.login(AppHost.app(), MainHost.ID, MainHost.PWD));
        return Robolectric.buildActivity(OauthLoginActivity.class, new Intent(AppHost.app(), OauthLoginActivity.class)).setup().get();
    }

    @Test
    public void googleSignIn_recordsTheAccountOnTheServer_andReturnsItsAnswer() throws Exception {
        BackendState.Account account = MainHost.account(1000);
        Activity screen = open();
        screen.findViewById(R.id.login_google).performClick();
        Intent signIn = shadowOf(screen).getNextStartedActivityForResult().intent;

        GoogleSignInAccount google = GoogleSignInAccount.zaa("g-1234", null, "u1@mail.example", "U One", null, null, null, 0L, "g-1234", Collections.emptySet());
        Intent answer = new Intent().putExtra("googleSignInAccount", google).putExtra("googleSignInStatus", Status.RESULT_SUCCESS);
        shadowOf(screen).receiveResult(signIn, Activity.RESULT_OK, answer);
        AppHost.run(1500);

        assertEquals("google", account.oauthType);
        assertEquals("g-1234", account.oauthId);
        assertEquals("u1@mail.example", account.email);
        assertTrue(screen.isFinishing());
        assertEquals("SUCCESS", shadowOf(screen).getResultIntent().getStringExtra("ActivityResult"));
    }

    @Test
    public void callerIdType_switchedTo070_isStoredOnTheServer() throws Exception {
        BackendState.Account account = MainHost.account(1000);
        account.did = "07012345678";
        Activity screen = open();
        // The login reply names the 070 number under a field hidden in this tree; it is stored as after that login.
        new com.quaririo.utils.AppPrefs(screen).setPreferenceStringValue("conf_num_070", account.did);
        screen.findViewById(R.id.mt_cid_type).performClick();
        AppHost.run(200);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((RadioButton) dialog.findViewById(R.id.rg_dnid)).setChecked(true);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.run(500);
        assertEquals("d", account.cidType);
    }
}
