package com.quaririo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.SeekBar;


import com.quaririo.AppHost;
import com.quaririo.AppRunner;
import com.quaririo.DialMain;
import com.quaririo.MainHost;
import com.quaririo.global.ServicePrefs;
import com.quaririo.oauth.OauthLoginActivityTest;
import com.quaririo.maaltalk.R;
import com.quaririo.service.Fcm;
import com.quaririo.sip.service.SipService;
import com.quaririo.sip.utils.PreferencesWrapper;
import com.quaririo.utils.AppPrefs;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import backend.BackendStandIn;
import backend.BackendState;

/** The Setting tab's server, sound, ringtone, inquiry, version and network rows, tapped as a user does. */
@RunWith(AppRunner.class)
public class SettingRowsTest {
    private final String version = ServicePrefs.DIAL_VERSION;
    private ServiceController<SipService> sip;

    @After
    public void stop() {
        if (sip != null) sip.destroy();
        Fcm.mRegistrationID = null;
        ServicePrefs.DIAL_VERSION = version;
        DialMain.skipClose = false;
        DialMain.skipCallview = false;
        MainHost.close();
    }

    private static String shown(Activity screen) {
        return AppHost.texts(screen).toString();
    }

    @Test
    public void serverChange_movesTheAccountToTheServerTheDnsNames() throws Exception {
        BackendState.Account account = MainHost.account(1000);
        BackendStandIn.state().putDnsRecord("cs2.talkservice.example", "127.0.0.2");
        BackendStandIn.state().addSipServer("127.0.0.2");
        sip = Robolectric.buildService(SipService.class).create();
        Activity setting = SettingTest.setting();

        SettingTest.click(setting, R.id.layout_mysvr);
        SettingTest.press(DialogInterface.BUTTON_POSITIVE);
        AppHost.run(2000);

        assertEquals("127.0.0.2", account.sipServer);
        assertTrue(shown(setting), shown(setting).contains("127.0.0.2" + setting.getString(R.string.svr_change)));
    }

    @Test
    public void volumes_storeTheChosenPercentAsAFactor() throws Exception {
        MainHost.account(1000);
        PreferencesWrapper prefs = new PreferencesWrapper(AppHost.app());
        Activity setting = SettingTest.setting();

        SettingTest.click(setting, R.id.layout_send_volumn);
        ((SeekBar) ShadowDialog.getLatestDialog().findViewById(R.id.sbVal)).setProgress(37);
        assertTrue(shown(setting).contains("45%"));
        SettingTest.press(DialogInterface.BUTTON_POSITIVE);
        SettingTest.click(setting, R.id.layout_recv_volumn);
        ((SeekBar) ShadowDialog.getLatestDialog().findViewById(R.id.sbVal)).setProgress(190);
        SettingTest.press(DialogInterface.BUTTON_POSITIVE);

        assertEquals(0.45f, prefs.getPreferenceFloatValue("snd_mic_level"), 1e-6);
        assertEquals(2.0f, prefs.getPreferenceFloatValue("snd_speaker_level"), 1e-6);
    }

    @Test
    public void ringtone_pickedInThePicker_isStoredWithItsFile() throws Exception {
        MainHost.account(1000);
        Robolectric.setupContentProvider(TravelFootprintTest.Gallery.class, "media");
        ContentValues tone = new ContentValues();
        tone.put(MediaStore.MediaColumns.DATA, "/system/media/audio/ringtones/Bell.ogg");
        Uri picked = AppHost.app().getContentResolver().insert(MediaStore.Audio.Media.INTERNAL_CONTENT_URI, tone);
        Activity setting = SettingTest.setting();

        Intent picker = SettingTest.click(setting, R.id.layout_ringtone);
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.getAction());
        shadowOf(setting).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, picked));
        AppHost.run(300);

        AppPrefs prefs = new AppPrefs(AppHost.app());
        assertEquals(picked.toString(), prefs.getPreferenceStringValue("ringtone_uri"));
        assertEquals("/system/media/audio/ringtones/Bell.ogg", prefs.getPreferenceStringValue("ringtone_dir"));
        assertTrue(shown(setting).contains(setting.getString(R.string.ringtone_setting)));
    }

    @Test
    public void inquiry_mailsWithoutKakaoTalk_opensTheChannelWithIt() throws Exception {
        MainHost.account(1000);
        Activity setting = SettingTest.setting();

        Intent mail = SettingTest.click(setting, R.id.layout_kakao);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:privacy@company.example", mail.getDataString());

        OauthLoginActivityTest.installKakaoTalk();
        assertTrue(SettingTest.click(setting, R.id.layout_kakao).getDataString().startsWith("kakaoplus://plusfriend/friend/"));
    }

    @Test
    public void versionCheck_readsTheStorePage_offersTheUpdateOnlyWhenNewer() throws Exception {
        MainHost.account(1000);
        PackageInfo installed = shadowOf(AppHost.app().getPackageManager()).getInternalMutablePackageInfo(AppHost.app().getPackageName());
        installed.versionName = "3.12.104";
        BackendStandIn.state().latestClientVersion = "3.12.104";
        Fcm.mRegistrationID = "token-1";
        Activity setting = SettingTest.setting();

        SettingTest.click(setting, R.id.layout_version);
        AppHost.until(() -> shown(setting).contains(setting.getString(R.string.new_version_status)));

        BackendStandIn.state().latestClientVersion = "3.12.105";
        SettingTest.click(setting, R.id.layout_version);
        AppHost.until(() -> shown(setting).contains(setting.getString(R.string.title_new_version)));
        SettingTest.press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("market://details?id=com.quaririo.maaltalk", shadowOf(AppHost.app()).getNextStartedActivity().getDataString());
    }

    @Test
    public void versionCheck_comparesNumberByNumber_3_12IsNewerThan3_9() throws Exception {
        MainHost.account(1000);
        PackageInfo installed = shadowOf(AppHost.app().getPackageManager()).getInternalMutablePackageInfo(AppHost.app().getPackageName());
        installed.versionName = "3.9.104";
        Fcm.mRegistrationID = "token-1";
        Activity setting = SettingTest.setting();

        BackendStandIn.state().latestClientVersion = "3.12.104";
        SettingTest.click(setting, R.id.layout_version);
        AppHost.until(() -> shown(setting).contains(setting.getString(R.string.title_new_version)));
    }

    @Test
    public void networkRow_opensTheQualityTest_withDialMainKeptOpen() throws Exception {
        MainHost.account(1000);
        Activity setting = SettingTest.setting();

        Intent network = SettingTest.click(setting, R.id.layout_network_stat);

        assertEquals(NetworkActivity.class.getName(), network.getComponent().getClassName());
        assertTrue(DialMain.skipClose && DialMain.skipCallview);
    }
}
