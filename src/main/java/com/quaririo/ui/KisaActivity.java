/*
 * Shows a screen whose confirm button requests the runtime permissions the app needs and then
 * moves on to DialSplash. On Android 6 (M) and later it collects each permission not yet granted
 * and requests them together. When nothing is missing, or below M, it goes straight to the splash.
 * The result callback rechecks the required set itself and either continues or shows a dialog
 * offering the app's settings screen. goSplash records a preference flag before starting the
 * splash and closing this screen.
 */
package com.quaririo.ui;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.quaririo.DialSplash;
import com.quaririo.maaltalk.R;
import com.quaririo.utils.AppPrefs;
import com.quaririo.utils.DebugLog;

import java.util.ArrayList;
import java.util.List;

public class KisaActivity extends AppCompatActivity {

    /**
     * Request code matched in onRequestPermissionsResult; results with any other code are ignored.
     */
    private static final int REQUEST_CODE_PERMISSIONS = 1;
    private Context mContext = null;
    private TelephonyManager mTelephonyManager;
    /**
     * Non-null while the permission dialog is showing, which stops showMarshmallowAlert from
     * stacking a second one.
     */
    private AlertDialog mMsgDialog = null;
    private Button mConfirm;
    private AppPrefs mPrefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        DebugLog.d("onCreate()-->");
        mContext = this;
        mPrefs = new AppPrefs(this);

        setContentView(R.layout.activity_kisa);

        if (mTelephonyManager == null) {
            mTelephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        }
        mTelephonyManager.getSimState();
        mConfirm = findViewById(R.id.btn_confirm);
        mConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Runtime permissions exist only from M (API 23); below that they are granted at
                // install, so the button goes straight on.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                    int readContactPermission = checkSelfPermission(android.Manifest.permission.READ_CONTACTS);
                    int recordAudioPermission = checkSelfPermission(android.Manifest.permission.RECORD_AUDIO);
                    int readPhoneStatePhonePermission = checkSelfPermission(android.Manifest.permission.READ_PHONE_STATE);
                    int readExternalStoragePermission = checkSelfPermission(android.Manifest.permission.READ_EXTERNAL_STORAGE);
                    int callPhonePermission = checkSelfPermission(android.Manifest.permission.CALL_PHONE);
                    int bluetoothPermission = checkSelfPermission(android.Manifest.permission.BLUETOOTH);

                    // Only permissions still missing are requested, so an empty list means every
                    // permission checked here is already granted.
                    List<String> permissions = new ArrayList<String>();
                    if (readContactPermission != PackageManager.PERMISSION_GRANTED) {
                        permissions.add(android.Manifest.permission.READ_CONTACTS);
                    }
                    if (recordAudioPermission != PackageManager.PERMISSION_GRANTED) {
                        permissions.add(android.Manifest.permission.RECORD_AUDIO);
                    }
                    if (readPhoneStatePhonePermission != PackageManager.PERMISSION_GRANTED) {
                        permissions.add(android.Manifest.permission.READ_PHONE_STATE);
                    }
                    if (bluetoothPermission != PackageManager.PERMISSION_GRANTED) {
                        permissions.add(Manifest.permission.BLUETOOTH);
                    }

                    // READ_PHONE_NUMBERS is requested only from API 29 upward.
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) { // 28
                        if(checkSelfPermission(Manifest.permission.READ_PHONE_NUMBERS) != PackageManager.PERMISSION_GRANTED) {
                            permissions.add(Manifest.permission.READ_PHONE_NUMBERS);
                        }
                    }
                    // BLUETOOTH_CONNECT is a runtime permission only from S (API 31), so it is
                    // checked only there.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        if (checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                            permissions.add(Manifest.permission.BLUETOOTH_CONNECT);
                        }
                    }

                    if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                        int writeExternalStoragePermission = checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
                        if (writeExternalStoragePermission != PackageManager.PERMISSION_GRANTED) {
                            permissions.add(android.Manifest.permission.READ_EXTERNAL_STORAGE);
                        }
                    }
                    if (readExternalStoragePermission != PackageManager.PERMISSION_GRANTED) {
                        permissions.add(android.Manifest.permission.READ_EXTERNAL_STORAGE);
                    }
                    if (callPhonePermission != PackageManager.PERMISSION_GRANTED) {
                        permissions.add(android.Manifest.permission.CALL_PHONE);
                    }

                    if (!permissions.isEmpty()) {
                        // requestPermissions returns at once, and the user's answers arrive later
                        // in onRequestPermissionsResult with REQUEST_CODE_PERMISSIONS.
                        requestPermissions(permissions.toArray(new String[permissions.size()]), REQUEST_CODE_PERMISSIONS);
                        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) { // 28
                            if (!shouldShowRequestPermissionRationale(android.Manifest.permission.RECORD_AUDIO) &&
                                    !shouldShowRequestPermissionRationale(android.Manifest.permission.READ_CONTACTS) &&
                                    !shouldShowRequestPermissionRationale(android.Manifest.permission.READ_PHONE_STATE) &&
                                    !shouldShowRequestPermissionRationale(android.Manifest.permission.READ_EXTERNAL_STORAGE) &&
                                    !shouldShowRequestPermissionRationale(android.Manifest.permission.CALL_PHONE)) {

                            }
                        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {  //31
                            if (!shouldShowRequestPermissionRationale(android.Manifest.permission.RECORD_AUDIO) &&
                                    !shouldShowRequestPermissionRationale(android.Manifest.permission.READ_CONTACTS) &&
                                    !shouldShowRequestPermissionRationale(android.Manifest.permission.READ_PHONE_STATE) &&
                                    !shouldShowRequestPermissionRationale(android.Manifest.permission.READ_PHONE_NUMBERS) &&
                                    !shouldShowRequestPermissionRationale(android.Manifest.permission.READ_EXTERNAL_STORAGE) &&
                                    !shouldShowRequestPermissionRationale(android.Manifest.permission.CALL_PHONE)) {

                            }
                        } else {
                            if (!shouldShowRequestPermissionRationale(android.Manifest.permission.RECORD_AUDIO) &&
                                    !shouldShowRequestPermissionRationale(android.Manifest.permission.READ_CONTACTS) &&
                                    !shouldShowRequestPermissionRationale(android.Manifest.permission.READ_PHONE_STATE) &&
                                    !shouldShowRequestPermissionRationale(android.Manifest.permission.READ_PHONE_NUMBERS) &&
                                    !shouldShowRequestPermissionRationale(android.Manifest.permission.READ_EXTERNAL_STORAGE) &&
                                    !shouldShowRequestPermissionRationale(android.Manifest.permission.CALL_PHONE)) {

                            }
                        }
                    } else {
                        // Nothing is missing, so no request is made and no result callback will
                        // come; the splash starts directly.
                        goSplash();
                    }
                } else {
                    goSplash();
                }
            }
        });
    }

    /**
     * Shown when a required permission is still denied after the request. The dialog cannot be
     * cancelled, so the user must choose. Yes opens this app's system details page, where
     * permissions can be changed, and finishes; no just finishes. Both buttons clear mMsgDialog
     * first so a later call can show the dialog again.
     */
    private void showMarshmallowAlert() {

        if(mMsgDialog != null) return;
        AlertDialog.Builder dlg = new AlertDialog.Builder(this);
        dlg.setTitle(mContext.getResources().getString(R.string.permission_setting));
        dlg.setMessage(getResources().getString(R.string.permission_desc));
        dlg.setCancelable(false);
        dlg.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                mMsgDialog = null;
                Intent appSettingIntent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                // The package URI selects this app's entry in the settings screen.
                appSettingIntent.setData(Uri.fromParts("package", KisaActivity.this.getPackageName(), null));
                startActivity(appSettingIntent);
                finish();
            }
        });
        dlg.setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                mMsgDialog = null;
                finish();
            }
        });

        mMsgDialog = dlg.create();
        mMsgDialog.show();
    }
    /**
     * checkSelfPermission needs API 23, and this callback follows only a request made on M or
     * later.
     */
    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // grantResults is not read; each permission is rechecked directly, so the outcome reflects
        // the current grant state, not only this request. Up to P, five permissions must be
        // granted; above P, READ_PHONE_NUMBERS is also required. BLUETOOTH and BLUETOOTH_CONNECT
        // are requested but not checked, so denying them still leads to the splash.
        if (requestCode == REQUEST_CODE_PERMISSIONS) {
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) { // 28
                if (checkSelfPermission(android.Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED &&
                        checkSelfPermission(android.Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED &&
                        checkSelfPermission(android.Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED &&
                        checkSelfPermission(android.Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
                        checkSelfPermission(android.Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
                    goSplash();
                } else {
                    showMarshmallowAlert();
                }
            } else {
                if (checkSelfPermission(android.Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED &&
                        checkSelfPermission(android.Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED &&
                        checkSelfPermission(android.Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED &&
                        checkSelfPermission(Manifest.permission.READ_PHONE_NUMBERS) == PackageManager.PERMISSION_GRANTED &&
                        checkSelfPermission(android.Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
                        checkSelfPermission(android.Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
                    goSplash();
                } else {
                    showMarshmallowAlert();
                }
            }
        }
    }
    /**
     * Stores include_advice_kisa as true, starts DialSplash and finishes, so pressing back does
     * not return to this screen.
     */
    private void goSplash() {

        mPrefs.setPreferenceBooleanValue("include_advice_kisa", true);
        Intent intent = new Intent(this, DialSplash.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();
    }
}
