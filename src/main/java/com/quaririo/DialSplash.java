/*
 * Runs the launch screen: it records the start time, applies launch extras, asks for runtime
 * permissions, and then chooses between the sign-in screen and an automatic login before handing
 * off to DialMain. Control goes from onCreate, or from onRequestPermissionsResult once the core
 * permissions are granted, into MarshmallowResponse, which may stop at a roaming dialog, and then
 * into LoadGlobalInfo. LoadGlobalInfo starts a worker thread that refreshes the server URL table
 * into preferences when no user id is stored, then calls doProcess. doProcess only posts runnables
 * to mHandler on the main looper, so the auth screen or the login task starts after the delay. The
 * login result becomes a message on handler, which either opens the main screen or shows an error
 * dialog; mPrefs is the shared store for URLs, serials and credentials across these steps.
 */
package com.quaririo;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.StrictMode;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.databinding.DataBindingUtil;

import com.quaririo.global.ServicePrefs;
import com.quaririo.maaltalk.R;
import com.quaririo.maaltalk.databinding.DialSplashBinding;
import com.quaririo.service.Fcm;
import com.quaririo.sip.utils.PreferencesWrapper;
import com.quaririo.ui.AuthActivityV2;
import com.quaririo.utils.AppPrefs;
import com.quaririo.utils.DebugLog;
import com.quaririo.utils.HttpsClient;
import com.quaririo.utils.Log;
import com.quaririo.utils.WindowUtils;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every exit from this screen (main, auth, settings screens or a dialog's close button) calls
 * finish(), so the splash never stays under the next screen, and the empty onBackPressed means
 * only those exits can leave it.
 */
public class DialSplash extends AppCompatActivity {

    /**
     * Tag passed to Log.d and Log.e throughout, so every timing line and network trace from this
     * screen can be filtered together.
     */
    private static final String THIS_FILE = "DIAL070_SPLASH";
    /**
     * Message.what codes read by the anonymous handler; onPostExecute of the login task maps each
     * numeric login result onto one of these before sending it.
     */
    private static final int DIAL_LOGIN_START 		= 	1;
    private static final int DIAL_LOGIN_OK    		=   2;
    private static final int DIAL_LOGIN_ERROR 		=   3;
    private static final int DIAL_LOGIN_RETRY       =   4;
    private static final int DIAL_NETWORK_ERROR     =   5;
    private static final int DIAL_CHANGE_DEVICE     =   6;
    /**
     * Same object as this activity; it serves as the dialog context and is handed to
     * ServicePrefs.login inside the background task.
     */
    private Context mContext;
    /**
     * Filled by doProcess from preferences just before the login runnable is posted, and read
     * later by the login task on a pool thread, so they must be set before mLoginProcess runs.
     */
    private String mUserId, mUserPwd;
    /**
     * Timestamp of the last timing log; each step logs now minus this value and then moves it
     * forward. It is written from the main thread, from LoadGlobalInfo's worker thread and from
     * the login task.
     */
    long previousTime;
    private AppPrefs mPrefs;

    /**
     * Milliseconds handed to postDelayed in doProcess and to MarshmallowResponse; the NO_DELAY
     * extra sets it to 0, which both posts the next step at once and skips the roaming check.
     */
    private long delay = 10;
    /**
     * Value of the "push" extra, copied unchanged into the intent that opens DialMain.
     */
    private Boolean from_push = false;
    // 30 days in milliseconds
    private long mCompareMonth = 2592000000L;

    /**
     * Set only when the launch intent's scheme_call_type is "dial" or "call"; goMain forwards
     * callType and schemePhoneNumber only while this is true.
     */
    private Boolean isScheme = false;
    private String schemePhoneNumber;
    private String callType;

    /**
     * Optional extras copied from the launch intent in onCreate and forwarded to DialMain by
     * goMain only when non-null.
     */
    private String action;
    private String type;
    /**
     * Request code passed to requestPermissions; onRequestPermissionsResult ignores any result
     * that carries a different code.
     */
    private static final int REQUEST_CODE_PERMISSIONS = 1;

    /**
     * Read from the NO_DELAY extra in getIntentData; when true, onCreate sets delay to 0 before
     * the flow starts.
     */
    Boolean no_delay = false;

    /**
     * Binding for the splash layout, kept for the activity's lifetime after setContentView.
     */
    private DialSplashBinding binding;

    /**
     * Start and end times used only by goMain to log the whole launch duration in seconds.
     */
    long doProcessStartTime;
    long doProcessEndTime;


    /**
     * The scheme, action and type extras are read at the end, after the permission flow has been
     * started. This still works: goMain only runs from a message on the main looper, and that
     * message cannot be handled until onCreate returns.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DebugLog.d("onCreate()");
        // Inflates the splash layout through data binding; setting the lifecycle owner lets any
        // LiveData bound in that layout follow this activity.
        binding = DataBindingUtil.setContentView(this, R.layout.dial_splash);
        binding.setLifecycleOwner(this);

        WindowUtils.INSTANCE.setStatusBarColor(this, Color.BLACK);

        // Both the launch-duration clock and the step-timing clock start here, so the first step
        // log measures from onCreate.
        doProcessStartTime = System.currentTimeMillis();
        previousTime = doProcessStartTime;
        
        // Turns off StrictMode's thread checks for the current (main) thread, so disk or network
        // work done on it is not flagged or penalised.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        mContext = DialSplash.this;
        mPrefs = new AppPrefs(mContext);
        long curTime = System.currentTimeMillis();
        DebugLog.d("process time check start : " + curTime);
        // Stores the launch time in milliseconds as a string under maaltalk_start_time, for code
        // that reads the preference later.
        mPrefs.setPreferenceStringValue("maaltalk_start_time", curTime + "");
        Fcm.init();

        // A true result means the APN settings screen was opened and finish() was called, so the
        // rest of the setup must not run.
        if(getIntentData())
        	return;

        // With no delay, doProcess posts its runnable for immediate execution and
        // MarshmallowResponse bypasses the roaming dialog.
        if(no_delay) {
        	delay = 0;
        }
        
        // The log level is forced to 6 on every launch, both in the stored preference and in the
        // live Log setting, so an earlier setting does not survive a restart.
        mPrefs.setPreferenceStringValue("log_level", "6");
        Log.setLogLevel(6);

        // Default preferences are applied before any permission or login step reads them.
        checkPreferences();

        // Runtime permission checks exist only from API 23; on older releases install-time grants
        // apply, and the flow goes straight to MarshmallowResponse.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Statuses are queried up front; each denied one is added to the request list below.
            int read_contacts = checkSelfPermission(Manifest.permission.READ_CONTACTS);
            int record_audio = checkSelfPermission(Manifest.permission.RECORD_AUDIO);
            int read_phone_state = checkSelfPermission(Manifest.permission.READ_PHONE_STATE);
            int read_external_storage = checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE);
            int call_phone = checkSelfPermission(Manifest.permission.CALL_PHONE);
            int bluetooth = checkSelfPermission(Manifest.permission.BLUETOOTH);
            int request_ignore_battery_optimization = checkSelfPermission(Manifest.permission.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);

            // Collects only the permissions not yet granted, so an already granted one is never
            // requested again.
            List<String> permissions = new ArrayList<String>();

            if (read_contacts != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.READ_CONTACTS);
            }
            if(record_audio != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.RECORD_AUDIO);
            }
            if(read_phone_state != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.READ_PHONE_STATE);
            }
            // Up to API 28 the phone-state permission is checked again here; from API 29 the
            // phone-numbers permission is requested instead.
            if (Build.VERSION.SDK_INT <= 28) {
                if (checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                    permissions.add(Manifest.permission.READ_PHONE_STATE);
                }
            } else {
                if (checkSelfPermission(Manifest.permission.READ_PHONE_NUMBERS) != PackageManager.PERMISSION_GRANTED) {
                    permissions.add(Manifest.permission.READ_PHONE_NUMBERS);
                }
            }
            // Write access to external storage is requested only below API 29.
            if (Build.VERSION.SDK_INT < 29) {
                if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                }
            }
            // From Android 12 (API 31) the runtime Bluetooth connect permission is requested as
            // well as the older BLUETOOTH one.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                if (checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                    permissions.add(Manifest.permission.BLUETOOTH_CONNECT);
                }
            }
            if(read_external_storage != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            }
            if(call_phone != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.CALL_PHONE);
            }
            if(bluetooth != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.BLUETOOTH);
            }
            if (request_ignore_battery_optimization != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
            }

            // Media location access is requested only from API 29.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                if(checkSelfPermission(Manifest.permission.ACCESS_MEDIA_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    permissions.add(Manifest.permission.ACCESS_MEDIA_LOCATION);
                }
            }

            // When anything is missing, the flow pauses here and resumes in
            // onRequestPermissionsResult; nothing below in this branch starts the login.
            if (!permissions.isEmpty()) {
                requestPermissions(permissions.toArray(new String[permissions.size()]), REQUEST_CODE_PERMISSIONS);
                if (Build.VERSION.SDK_INT <= 28) {
                    if (!shouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO) &&
                            !shouldShowRequestPermissionRationale(Manifest.permission.READ_CONTACTS) &&
                            !shouldShowRequestPermissionRationale(Manifest.permission.READ_PHONE_STATE) &&
                            !shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE) &&
                            !shouldShowRequestPermissionRationale(Manifest.permission.CALL_PHONE) &&
                            !shouldShowRequestPermissionRationale(Manifest.permission.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS) &&
                            !shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_MEDIA_LOCATION)) {

                    }
                } else {
                    if (!shouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO) &&
                            !shouldShowRequestPermissionRationale(Manifest.permission.READ_CONTACTS) &&
                            !shouldShowRequestPermissionRationale(Manifest.permission.READ_PHONE_NUMBERS) &&
                            !shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE) &&
                            !shouldShowRequestPermissionRationale(Manifest.permission.CALL_PHONE) &&
                            !shouldShowRequestPermissionRationale(Manifest.permission.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS)) {

                    }
                }
            } else {
                // Every permission is already granted, so the elapsed time is logged and the flow
                // continues at once without a prompt.
                long time = System.currentTimeMillis();
                Log.d(THIS_FILE, "onCreate 2 current time milli : " + (time - previousTime) + " ms");
                previousTime = time;
                MarshmallowResponse(delay);
            }
        } else {
            // Below API 23 there is nothing to request, so the flow continues directly.
            MarshmallowResponse(delay);
        }

        //url scheme
        Intent intent = getIntent();

        Log.d(THIS_FILE, "url scheme 실행 : " + intent.getStringExtra("scheme_call_type"));

        // Only the values "dial" and "call" enable scheme forwarding; a missing extra or any other
        // value, for example "sms", leaves isScheme false, so DialMain gets no scheme extras.
        if (intent.getStringExtra("scheme_call_type") != null) {
            if (intent.getStringExtra("scheme_call_type").equals("dial") ||
                    intent.getStringExtra("scheme_call_type").equals("call")) {
                Log.d(THIS_FILE, "url scheme 실행");
                isScheme = true;
                callType = intent.getStringExtra("scheme_call_type");
                schemePhoneNumber = intent.getStringExtra("scheme_call_number");
            } else isScheme = false;
        } else {
            isScheme = false;
            Log.d(THIS_FILE, "url scheme 실행 아님");
        }

        // The extras are copied only when present, so a fresh launch without them leaves both
        // fields null and goMain omits them.
        if(intent.getStringExtra("action") != null) {
            action = intent.getStringExtra("action");
        }

        if(intent.getStringExtra("type") != null) {
            type = intent.getStringExtra("type");
        }
    }

    /**
     * Reads NO_DELAY and push from the extras; Bundle.getBoolean yields false for a missing key.
     * The data URI is checked only when the intent has extras, and a URI containing the
     * APN-settings scheme string opens the settings screen and returns true; every other case
     * returns false.
     */
    private boolean getIntentData() {
    	Bundle b = getIntent().getExtras();

        if(b != null) {
        	no_delay = b.getBoolean("NO_DELAY");
        	from_push = b.getBoolean("push");

        	DebugLog.d("no_delay --> " + no_delay);
            DebugLog.d("from_push --> " + from_push);

            Uri intentUri = getIntent().getData();

            if (intentUri != null) {
                // A substring match, so the URI may carry a query or a trailing path and still
                // trigger the APN screen.
                if(intentUri.toString().contains("maaltalk://set_apn")) {
                    navigateApnSettings();
                    return true;
                }
            }

        }

        return false;
    }

    /**
     * Opens the system APN settings and closes the splash; SINGLE_TOP stops a duplicate settings
     * screen when one is already on top.
     */
    private void navigateApnSettings() {
        Intent intent = new Intent(Settings.ACTION_APN_SETTINGS);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        finish();
    }

    /**
     * Created during field initialization on the main thread, so this Handler is bound to the main
     * looper, and its dialogs and activity starts always run on the UI thread.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            DebugLog.d("handleMessage()-->"+msg);

            switch (msg.what) {

                // A successful login goes straight to DialMain with the forwarded extras.
                case DIAL_LOGIN_OK:
                    goMain();
                    break;

                // The isFinishing check keeps a dialog from opening on an activity that is already
                // closing, which would fail to attach a window. The only button closes the splash.
                case DIAL_LOGIN_RETRY:
                    if (DialSplash.this != null && !DialSplash.this.isFinishing()) {
                        new MaterialAlertDialogBuilder(mContext)
                                .setTitle(getResources().getString(R.string.app_name))
                                .setMessage(getResources().getString(R.string.error_login_restart))
                                .setPositiveButton(getResources().getString(R.string.close), new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        finish();
                                    }

                                })
                                .show();
                    }
                    break;

                // arg1 carries the raw negative login code. -90 and -91 select SIM-specific
                // messages, and their close button calls goAuth, clearing stored credentials; any
                // other code, for example -5, shows the generic login error and only finishes. So
                // a result of -91 leads to the SIM-changed text and then the auth screen.
                case DIAL_LOGIN_ERROR:

                    if(DialSplash.this != null && !DialSplash.this.isFinishing()) {
                        final int rs = msg.arg1;
                        String message = getResources().getString(R.string.error_login);
                        if(rs == -90) {
                            message = getResources().getString(R.string.setting_sim_not_found);
                        } else if(rs == -91) {
                            message = getResources().getString(R.string.setting_sim_changed);
                        }

                        new MaterialAlertDialogBuilder(mContext)
                                .setTitle(getResources().getString(R.string.app_name))
                                .setMessage(message)
                                .setPositiveButton(getResources().getString(R.string.close), new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        if(rs == -90 || rs == -91)
                                            goAuth();
                                        else
                                            finish();
                                    }

                                })
                                .show();
                    }
                    break;

                // Shows the network restart message; closing it only finishes the splash, so the
                // user must relaunch.
                case DIAL_NETWORK_ERROR:
                    if(DialSplash.this != null && !DialSplash.this.isFinishing()) {
                        new MaterialAlertDialogBuilder(mContext)
                                .setTitle(getResources().getString(R.string.app_name))
                                .setMessage(getResources().getString(R.string.error_network_restart))
                                .setPositiveButton(getResources().getString(R.string.close), new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        finish();
                                    }

                                })
                                .show();
                    }
                    break;

                // Reached for login result -2; closing the dialog calls goAuth, which wipes the
                // saved credentials before the sign-in screen opens.
                case DIAL_CHANGE_DEVICE:
                    if(DialSplash.this != null && !DialSplash.this.isFinishing()) {
                        new MaterialAlertDialogBuilder(mContext)
                                .setTitle(getResources().getString(R.string.app_name))
                                .setMessage(getResources().getString(R.string.mt_change_device))
                                .setPositiveButton(getResources().getString(R.string.close), new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        goAuth();
                                    }

                                })
                                .show();
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * From API 23 the overlay right must be granted by the user and is queried with
     * Settings.canDrawOverlays; below that it is granted with the manifest, so true is returned.
     */
    public boolean checkDrawOverlayPermission(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.canDrawOverlays(context);
        }else {
            return true;
        }
    }

    /**
     * Non-null while the permission dialog is showing; showMarshmallowAlert returns early in that
     * case, so repeated permission results cannot stack dialogs. Both buttons reset it to null.
     */
    private AlertDialog mMsgDialog = null;

    /**
     * The dialog cannot be cancelled, so the user must pick a button: yes opens this app's system
     * details page, where permissions can be granted, and no closes the splash. Either way the
     * splash finishes, and the flow restarts on the next launch.
     */
    private void showMarshmallowAlert() {

        DebugLog.d("showMarshmallowAlert()");

        if (mMsgDialog != null) {
            return;
        }

        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this);

        builder.setTitle(getResources().getString(R.string.permission_setting));
        builder.setMessage(getResources().getString(R.string.permission_desc));
        builder.setCancelable(false);

        builder.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                mMsgDialog = null;
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                // A "package" URI built from this app's package name makes the details screen open
                // for this app rather than a list.
                Uri uri = Uri.fromParts("package", getPackageName(), null);
                intent.setData(uri);
                startActivity(intent);
                finish();
            }

        });

        builder.setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                mMsgDialog = null;
                finish();
            }

        });

        mMsgDialog = builder.create();
        mMsgDialog.show();
    }

    /**
     * Ignores grantResults and re-checks the permissions directly, so the outcome depends on the
     * state after the prompt. Only six core permissions must be granted: contacts, audio, phone
     * state (API 28 and below) or phone numbers (API 29 and up), external storage read, call phone
     * and battery-optimization. Denials of Bluetooth, storage write or media location do not stop
     * the flow.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {

        DebugLog.d("onRequestPermissionResult() --> requestCode : " + requestCode);



        if (requestCode == REQUEST_CODE_PERMISSIONS) {
            if (Build.VERSION.SDK_INT <= 28) {
                if (checkSelfPermission(Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED &&
                        checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED &&
                        checkSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED &&
                        checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
                        checkSelfPermission(Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED &&
                        checkSelfPermission(Manifest.permission.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS) == PackageManager.PERMISSION_GRANTED
                ) {
                    MarshmallowResponse(delay);
                } else {
                    showMarshmallowAlert();
                }

            } else {
                if (checkSelfPermission(Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED &&
                        checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED &&
                        checkSelfPermission(Manifest.permission.READ_PHONE_NUMBERS) == PackageManager.PERMISSION_GRANTED &&
                        checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
                        checkSelfPermission(Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED &&
                        checkSelfPermission(Manifest.permission.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS) == PackageManager.PERMISSION_GRANTED
                ) {
                    MarshmallowResponse(delay);
                } else {
                    showMarshmallowAlert();
                }

            }
        }


    }

    /**
     * A zero delay skips the roaming check entirely; otherwise a true result from checkRoaming
     * shows the roaming dialog, whose buttons decide whether loading continues.
     */
    private void MarshmallowResponse(long delay) {

        DebugLog.d("MarshmallowResponse() --> " + delay);

        if(delay == 0) {
        	LoadGlobalInfo();
        } else {
	        /* Local network roaming */
	        if (checkRoaming()) {
	            alertRoaming();
	        } else {
	            LoadGlobalInfo();
	        }
        }
    }

    /**
     * Returns true only when the device is roaming, the alert is due and a relevant network is
     * connected; in that case it also stores a new deadline of now plus 30 days and marks
     * data_roaming true. Example: data_roaming false, mobile connected, so alert and deadline set;
     * a relaunch within 30 days finds the deadline in the future and returns false; after it
     * passes the alert returns.
     */
    private boolean checkRoaming() {
        DebugLog.d("checkRoaming()");

        PreferencesWrapper pref = new PreferencesWrapper(this);

        TelephonyManager telephonyManager = (TelephonyManager) this
                .getSystemService(TELEPHONY_SERVICE);

        boolean isRoaming = telephonyManager.isNetworkRoaming();
        if(isRoaming) {

            //check LTE mode
            boolean isUseLte = pref.getPreferenceBooleanValue("use_lte_mode");
            // Network info is looked up by legacy type constants for Wi-Fi and mobile; both are
            // dereferenced below without null checks.
            ConnectivityManager cm = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo wifiIsConnected = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            NetworkInfo mobileIsConnected = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

            // An unset data_roaming flag means the alert has never been acknowledged, so it is
            // shown.
            boolean roamingOK = pref.getPreferenceBooleanValue("data_roaming");
            boolean showAlert = !roamingOK;

            long today = System.currentTimeMillis();

            if(roamingOK) {
                // The 30-day constant (2,592,000,000 ms, about one month after the epoch) is the
                // fallback if the stored deadline does not parse. Any current clock value is far
                // larger, so an unreadable deadline always makes the alert due.
                long compareLong = mCompareMonth;
                try {
                    String compareTime = pref.getPreferenceStringValue("data_roaming_compare");
                    compareLong = Long.parseLong(compareTime);
                } catch(NumberFormatException e) {

                }
                if(compareLong < today) showAlert = true;
            }

            // Wi-Fi counts only when the LTE-mode preference is on, while a connected mobile
            // network counts on its own; without a due alert neither branch fires.
            if((wifiIsConnected.isConnected() && isUseLte && showAlert)||
                (mobileIsConnected.isConnected() && showAlert)) {
                // The next alert deadline is stored as a decimal string of epoch milliseconds,
                // matching what the parse above expects.
                long compareMonthTime = today + mCompareMonth;
                String compareTime = String.valueOf(compareMonthTime);
                pref.setPreferenceStringValue("data_roaming_compare", compareTime);
                pref.setPreferenceBooleanValue("data_roaming", true);
                return true;
            }
        }
        return false;
    }

    /**
     * The dialog cannot be cancelled: yes opens the data roaming settings and finishes the splash,
     * and no continues with LoadGlobalInfo as if no roaming was found.
     */
    private void alertRoaming() {
        DebugLog.d("alertRoaming()");

        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this);

        builder.setTitle(getResources().getString(R.string.app_name));
        builder.setMessage(getResources().getString(R.string.roaming_data));
        builder.setCancelable(false);

        builder.setPositiveButton(getResources().getString(R.string.yes),new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(Settings.ACTION_DATA_ROAMING_SETTINGS);
                startActivity(intent);
                finish();
            }
        });

        builder.setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                LoadGlobalInfo();
            }
        });

        builder.show();
    }


    /**
     * Runs on LoadGlobalInfo's worker thread; it only posts to mHandler, so the auth screen or
     * login starts on the main thread after delay ms. Saved credentials are used only when auth_ok
     * is true and both id and password are non-empty; any other case, such as auth_ok true with an
     * empty password, goes to the auth screen.
     */
    private void doProcess() {
        long time = System.currentTimeMillis();
        DebugLog.d("doProcess() --> current time mills : " + (time - previousTime) + " ms");
        Log.d(THIS_FILE, "doProcess current time milli : " + (time - previousTime) + " ms");
        previousTime = time;

        Boolean bAuthOK = mPrefs.getPreferenceBooleanValue("auth_ok");
        mUserId = mPrefs.getPreferenceStringValue("user_id");
        mUserPwd = mPrefs.getPreferenceStringValue("user_pwd");

        if(!bAuthOK) {
            mHandler.postDelayed(mGoAuth, delay);
        } else {
            if(mUserId.length() > 0 && mUserPwd.length() > 0) {
                mHandler.postDelayed(mLoginProcess,  delay);
            } else {
                mHandler.postDelayed(mGoAuth, delay);
            }
        }
    }

    /**
     * Clears the auth flag, id, password and push id before opening the auth screen, so the next
     * launch will not try the stale credentials. mGoAuth, by contrast, leaves them untouched.
     */
    private void goAuth() {
        DebugLog.d("goAuth()");
        mPrefs.setPreferenceBooleanValue("auth_ok", false);
        mPrefs.setPreferenceStringValue("user_id", "");
        mPrefs.setPreferenceStringValue("user_pwd", "");
        mPrefs.setPreferenceStringValue("gcm_id", "");

        startActivity(new Intent(this, AuthActivityV2.class));
        finish();
    }

    /**
     * The duration is converted to seconds as a float, so 2350 ms is logged as 2.35 sec. The push
     * flag is always passed on, while scheme, action and type are added only when set.
     */
    private void goMain() {
        doProcessEndTime = System.currentTimeMillis();
        DebugLog.d("goMain() process during : " + (float)(doProcessEndTime - doProcessStartTime) / 1000 + " sec");
    	
    	// DialMain receives the push flag unconditionally, defaulting to false when the launch had
    	// no extras.
    	Intent main = new Intent(this, DialMain.class);
        main.putExtra("push", from_push);
        if(isScheme) {
            main.putExtra("scheme_call_type", callType);
            main.putExtra("scheme_call_number", schemePhoneNumber);
        }

        if(action !=null) {
            main.putExtra("action", action);
        }

        if(type !=null) {
            main.putExtra("type", type);
        }

        startActivity(main);
        finish();
    }

    /**
     * Left empty so the back key cannot interrupt the launch; the dialogs and screen changes are
     * the only ways out.
     */
    @Override
    public void onBackPressed() {

    }

    /**
     * Opens the auth screen without clearing stored credentials; doProcess schedules it when no
     * valid saved login exists.
     */
    final Runnable mGoAuth = new Runnable() {
        public void run() {
            Intent auth = new Intent(DialSplash.this, AuthActivityV2.class);
            startActivity(auth);
            finish();
        }
    };

    /**
     * Posted on the main looper by doProcess; it only starts the background login task.
     */
    final Runnable mLoginProcess = new Runnable() {

        public void run() {
            servicePrefsLogin();
        }
    };

    /**
     * Bound explicitly to the main looper, so runnables posted from LoadGlobalInfo's worker thread
     * run on the UI thread. Its handleMessage only hands off to the base class.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                default:
                    break;
            }
            super.handleMessage(msg);
        }
    };

    /**
     * The login runs on the shared thread pool, so it is not queued behind other AsyncTasks on the
     * default serial executor. onPostExecute runs on the main thread and maps the code: zero or
     * above means success, -2 a device change, -99 retry, and any other negative becomes
     * DIAL_LOGIN_ERROR with the code in arg1.
     */
    private void servicePrefsLogin() {
        AsyncTask<Void, Void, Integer> loginTask = new AsyncTask<Void, Void, Integer>() {

            protected Integer doInBackground(Void... args) {

                int result = ServicePrefs.login(mContext, mUserId, mUserPwd);
                DebugLog.d("servicePrefLogin() doInBackground() --> mLoginProcess current time mills : " + (System.currentTimeMillis() - previousTime) + " ms");

                return result;
            }

            protected void onPostExecute(Integer result) {
                DebugLog.d("onPostExecute() --> " + result);
                // The timing clock moves forward here so later step logs measure from the end of
                // the login.
                previousTime = System.currentTimeMillis();

                if(result >= 0) {
                    //Login success.
                    handler.sendEmptyMessage(DIAL_LOGIN_OK);
                } else if(result == -2) {
                    handler.sendEmptyMessage(DIAL_CHANGE_DEVICE);
                } else if(result == -99) {
                    handler.sendEmptyMessage(DIAL_LOGIN_RETRY);
                } else {
                    // obtainMessage carries the result in arg1 so the handler can tell the SIM
                    // codes -90 and -91 apart from other failures.
                    handler.sendMessage(handler.obtainMessage(DIAL_LOGIN_ERROR, result, 0));
                }

                super.onPostExecute(result);
            }
        };

        loginTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * The reset to defaults happens only once: the has_already_setup_service flag is stored right
     * after, so later launches keep the user's changed settings.
     */
    private void checkPreferences() {
        DebugLog.d("Current device "+Build.BRAND+"-"+Build.DEVICE+"-"+Build.MODEL);
        PreferencesWrapper prefs = new PreferencesWrapper(this);
        DebugLog.d("AlreadySetupService flag value --> "+prefs.hasAlreadySetupService());

        if (!prefs.hasAlreadySetupService()) {
            DebugLog.d("Set Default Prefs...");
            prefs.resetAllDefaultValues();
            prefs.setPreferenceBooleanValue("has_already_setup_service", true);
        }
    }

    /**
     * Network and preference work runs on a new plain thread, not the UI thread. A stored user id
     * skips the URL refresh; otherwise requestNewGlobalInfo runs first and doProcess follows
     * whatever it returns, so a failed refresh still moves on to login or auth.
     */
    private void LoadGlobalInfo() {
        DebugLog.d("LoadGlobalInfo() --> current time mills : " + (System.currentTimeMillis() - previousTime) + " ms");
        previousTime = System.currentTimeMillis();

        Thread mThread = new Thread() {
            @Override
            public void run() {

                String bALready = mPrefs.getPreferenceStringValue("user_id");

                if(bALready != null && bALready.length() > 0) {
                    //이미 이전에 처리를 한 경우에는 계속 진행
                    doProcess();
                } else {
                    //로그인 하지 않은 상테에서는 액션을 취하고...
                    requestNewGlobalInfo();
                    doProcess();
                }
            }
        };
        mThread.start();
    }

    /**
     * Posts to the info URL and parses the RESPONSE block. It returns -1 for an empty body, a
     * non-zero RES_CODE or any parse error, and 0 when the server version is not newer than the
     * stored serial or after the URL entries are saved. The new serial is stored before the URL
     * list is read.
     */
    private int requestGlobalInfo() {
        Log.d(THIS_FILE, "REQUEST GLOBAL INFO : START");
        String result = postGlobalInfo();
        Log.d(THIS_FILE, "REQUEST GLOBAL INFO : END");
        Log.d(THIS_FILE , "RESULT : " + result);
        if(result == null || result.length() == 0) return -1;

        try {
            String serialNumber;
            JSONObject jRoot = new JSONObject(result);

            JSONObject jObj = jRoot.getJSONObject("RESPONSE");
            Log.d("RES_CODE",jObj.getString("RES_CODE"));
            Log.d("RES_TYPE ",jObj.getString("RES_TYPE"));
            Log.d("RES_DESC ",jObj.getString("RES_DESC"));
            // RES_CODE is read as an int after being logged as a string, so a non-numeric code
            // throws and ends in the -1 path.
            int res_cd = jObj.getInt("RES_CODE");
            if (res_cd == 0) {
                jObj = jRoot.getJSONObject("MAALTALK_INFO");
                serialNumber = jObj.getString("VERSION");
                Log.d(THIS_FILE, "APP NEW VERSION=" + serialNumber);

                String client_version = mPrefs.getPreferenceStringValue("global_info_serial");
                Log.d(THIS_FILE, "APP CLIENT VERSION=" + client_version);

                // compareTo below 1 means equal or lexically smaller. Comparison is by characters,
                // not numerically: "0005" against a stored "0005" gives 0 and stops, while "0006"
                // gives a positive value and continues.
                if(serialNumber.compareTo(client_version) < 1) {
                    Log.d(THIS_FILE, "This position STOP");
                    return 0;
                } else {
                	Log.d(THIS_FILE, "This position PASS 1");
                	mPrefs.setPreferenceStringValue("global_info_serial", serialNumber);
                }

                // getJSONArray throws when URLS is absent, and the catch below turns that into -1.
                JSONArray jUrlsArr = jObj.getJSONArray("URLS");
                if(jUrlsArr == null) return -1;
                String name, url;
                // Every entry needs both NAME and URL; getString throws on a missing one, which
                // aborts the loop with -1 while keeping any preferences already written.
                for (int i = 0; i < jUrlsArr.length(); i++) {
                    name = jUrlsArr.getJSONObject(i).getString("NAME").toString();
                    url = jUrlsArr.getJSONObject(i).getString("URL").toString();
                    Log.d(THIS_FILE, "NAME=" + jUrlsArr.getJSONObject(i).getString("NAME"));
                    Log.d(THIS_FILE, "URL=" + jUrlsArr.getJSONObject(i).getString("URL"));

                    if (name != null) {
                        // Names are matched case-insensitively to fixed preference keys; unknown
                        // names are ignored, and a repeated name overwrites the value from the
                        // earlier entry.
                        if (name.equalsIgnoreCase("REQ_CLIENT_INFO")) {
                            mPrefs.setPreferenceStringValue("url_req_client_info", url);
                        } else if (name.equalsIgnoreCase("REQ_SVC_INFO")) {
                            mPrefs.setPreferenceStringValue("url_req_svc_info", url);
                        } else if (name.equalsIgnoreCase("REQ_VALIDCID_LOCL")) {
                            mPrefs.setPreferenceStringValue("url_req_validcid_locl", url);
                        } else if (name.equalsIgnoreCase("REQ_VALIDCID_INTL")) {
                            mPrefs.setPreferenceStringValue("url_req_validcid_intl", url);
                        } else if (name.equalsIgnoreCase("REQ_VALIDCID_CODE")) {
                            mPrefs.setPreferenceStringValue("url_req_validcid_code", url);
                        } else if (name.equalsIgnoreCase("REQ_ACCOUNT_INFO_LOCL")) {
                            mPrefs.setPreferenceStringValue("url_req_account_info_locl", url);
                        } else if (name.equalsIgnoreCase("REQ_ACCOUNT_INFO_INTL")) {
                            mPrefs.setPreferenceStringValue("url_req_account_info_intl", url);
                        } else if (name.equalsIgnoreCase("REQ_VALIDCID_LOCL_V2")) {
                            // ENC_V2 is an optional field of this same entry; when absent an empty
                            // string is stored, replacing any earlier value.
                            mPrefs.setPreferenceStringValue("url_req_validcid_locl_v2", url);
                            String enc_v2 = "";
                            if (jUrlsArr.getJSONObject(i).has("ENC_V2")) {
                                enc_v2 = jUrlsArr.getJSONObject(i).getString("ENC_V2").toString();
                            }
                            mPrefs.setPreferenceStringValue("url_req_validcid_locl_v2_enc_v2", enc_v2);
                        } else if (name.equalsIgnoreCase("REQ_VALIDCID_GLOBAL")) {
                            mPrefs.setPreferenceStringValue("url_req_valid_global", url);
                        } else if (name.equalsIgnoreCase("REQ_ACCOUNT_INFO_LOCL_V2")) {
                            mPrefs.setPreferenceStringValue("url_req_account_info_locl_v2", url);
                        } else if (name.equalsIgnoreCase("REQ_ACCOUNT_INFO_INTL_V2")) {
                            mPrefs.setPreferenceStringValue("url_req_account_info_intl_v2", url);
                        } else if (name.equalsIgnoreCase("REQ_ACCOUNT_INFO_LOCL_V3")) {
                            mPrefs.setPreferenceStringValue("url_req_account_info_locl_v3", url);
                        } else if (name.equalsIgnoreCase("POPUP")) {
                            // SERIAL is optional; without it an empty serial is stored next to the
                            // popup URL, overwriting the previous one.
                            String popup_serial = "";
                            if (jUrlsArr.getJSONObject(i).has("SERIAL")) {
                                popup_serial = jUrlsArr.getJSONObject(i).getString("SERIAL").toString();
                            }
                            mPrefs.setPreferenceStringValue("url_popup", url);
                            mPrefs.setPreferenceStringValue("url_popup_serial", popup_serial);
                        } else if (name.equalsIgnoreCase("REQ_BALANCE")) {
                            mPrefs.setPreferenceStringValue("url_req_balance", url);
                        } else if (name.equalsIgnoreCase("ADD_BALANCE")) {
                            mPrefs.setPreferenceStringValue("url_add_balance", url);
                        } else if (name.equalsIgnoreCase("ADD_BALANCE_EXTRA")) {
                            mPrefs.setPreferenceStringValue("url_add_balance_extra", url);
                        } else if (name.equalsIgnoreCase("MY_INFORMATION")) {
                            mPrefs.setPreferenceStringValue("url_my_information", url);
                        } else if (name.equalsIgnoreCase("CDR_INFO")) {
                            mPrefs.setPreferenceStringValue("url_cdr_info", url);
                        } else if (name.equalsIgnoreCase("REC_DIR")) {
                            mPrefs.setPreferenceStringValue("url_rec_dir", url);
                        } else if (name.equalsIgnoreCase("MESSAGE_INFO")) {
                            mPrefs.setPreferenceStringValue("url_message_info", url);
                        } else if (name.equalsIgnoreCase("REQ_HISTORY")) {
                            mPrefs.setPreferenceStringValue("url_req_history", url);
                        } else if (name.equalsIgnoreCase("SERVICE_INFO")) {
                            mPrefs.setPreferenceStringValue("url_service_info", url);
                        } else if (name.equalsIgnoreCase("MANUAL")) {
                            mPrefs.setPreferenceStringValue("url_manual", url);
                        } else if (name.equalsIgnoreCase("NOTICE")) {
                            mPrefs.setPreferenceStringValue("url_notice", url);
                        } else if (name.equalsIgnoreCase("FAQ")) {
                            mPrefs.setPreferenceStringValue("url_faq", url);
                        } else if (name.equalsIgnoreCase("QUESTION")) {
                            mPrefs.setPreferenceStringValue("url_question", url);
                        } else if (name.equalsIgnoreCase("KAKAO")) {
                            mPrefs.setPreferenceStringValue("url_kakao", url);
                        } else if (name.equalsIgnoreCase("RATE_INFO")) {
                            mPrefs.setPreferenceStringValue("url_rate_info", url);
                        } else if (name.equalsIgnoreCase("RATE_INFO_URL")) {
                            mPrefs.setPreferenceStringValue("url_rate", url);
                        } else if (name.equalsIgnoreCase("TERMS")) {
                            mPrefs.setPreferenceStringValue("url_terms", url);
                        } else if (name.equalsIgnoreCase("TERMS_TXT")) {
                            mPrefs.setPreferenceStringValue("url_terms_txt", url);
                            // INFO gates both texts: when INFO exists, USE is read too, and a
                            // missing USE throws and ends the whole parse with -1.
                            if (jUrlsArr.getJSONObject(i).has("INFO")) {
                                mPrefs.setPreferenceStringValue("url_terms_info_txt", jUrlsArr.getJSONObject(i).getString("INFO").toString());
                                mPrefs.setPreferenceStringValue("url_terms_use_txt", jUrlsArr.getJSONObject(i).getString("USE").toString());
                            }
                        } else if (name.equalsIgnoreCase("AD_INFO")) {
                            mPrefs.setPreferenceStringValue("url_ad_info", url);
                        } else if (name.equalsIgnoreCase("MSG_SEND")) {
                            mPrefs.setPreferenceStringValue("url_msg_send", url);
                        } else if (name.equalsIgnoreCase("UPDATE_SVR")) {
                            mPrefs.setPreferenceStringValue("url_update_svr", url);
                        } else if (name.equalsIgnoreCase("USER_MSG")) {
                            String user_msg_serial = "";
                            if (jUrlsArr.getJSONObject(i).has("SERIAL")) {
                                user_msg_serial = jUrlsArr.getJSONObject(i).getString("SERIAL").toString();
                            }
                            mPrefs.setPreferenceStringValue("url_user_msg", url);
                            mPrefs.setPreferenceStringValue("url_user_msg_serial", user_msg_serial);
                        } else if (name.equalsIgnoreCase("PUSH_MSG_INFO")) {
                            mPrefs.setPreferenceStringValue("url_push_msg_info", url);
                        } else if (name.equalsIgnoreCase("REQ_FORWARDING_INFO")) {
                            mPrefs.setPreferenceStringValue("url_req_forwardging_info", url);
                        } else if (name.equalsIgnoreCase("REQ_FORWARDING")) {
                            mPrefs.setPreferenceStringValue("url_req_forwardging", url);
                        } else if (name.equalsIgnoreCase("PUSH_RECORD")) {
                            mPrefs.setPreferenceStringValue("url_push_record", url);
                        } else if (name.equalsIgnoreCase("ANDROID_VERSION")) {
                            // This entry supplies a version rather than a URL; the shared
                            // serialNumber variable is reused only as a temporary after the info
                            // serial has already been stored.
                            if (jUrlsArr.getJSONObject(i).has("VERSION")) {
                                serialNumber = jUrlsArr.getJSONObject(i).getString("VERSION").toString();
                                mPrefs.setPreferenceStringValue("new_version", serialNumber);
                            }
                        } else if (name.equalsIgnoreCase("OPEN_DNS_SERVER")) {
                            // Domain and server are optional and independent, so either can be
                            // updated without the other.
                            if (jUrlsArr.getJSONObject(i).has("DOMAIN")) {
                                serialNumber = jUrlsArr.getJSONObject(i).getString("DOMAIN").toString();
                                mPrefs.setPreferenceStringValue("url_open_dns_domain", serialNumber);
                            }
                            if (jUrlsArr.getJSONObject(i).has("SERVER")) {
                                serialNumber = jUrlsArr.getJSONObject(i).getString("SERVER").toString();
                                mPrefs.setPreferenceStringValue("url_open_dns_sever", serialNumber);
                            }
                        } else if (name.equalsIgnoreCase("USIM_INFO_VERSION")) {
                            // Stores the USIM info version only when the entry carries VERSION;
                            // otherwise the earlier stored value stays.
                            if (jUrlsArr.getJSONObject(i).has("VERSION")) {
                                serialNumber = jUrlsArr.getJSONObject(i).getString("VERSION").toString();
                                mPrefs.setPreferenceStringValue("info_usim_ver", serialNumber);
                            }
                        } else if (name.equalsIgnoreCase("REQ_SVC_OUT")) {
                            mPrefs.setPreferenceStringValue("URL_SVC_OUT", url);
                        } else if (name.equalsIgnoreCase("USIM_POCKET_WIFI")) {
                            mPrefs.setPreferenceStringValue("url_usim_pocket_wifi", url);
                        } else if (name.equalsIgnoreCase("BRIDGE_PAYMENT")) {
                            mPrefs.setPreferenceStringValue("url_bridge_payment", url);
                        } else if (name.equalsIgnoreCase("USIM_LOOKUP")) {
                            mPrefs.setPreferenceStringValue("url_usim_lookup", url);
                        } else if (name.equalsIgnoreCase("USIM_ACTIVATION")) {
                            mPrefs.setPreferenceStringValue("url_pocket_wifi_setting", url);
                        } else if (name.equalsIgnoreCase("REQ_MYINFO")) {
                            mPrefs.setPreferenceStringValue("url_req_myinfo", url);
                        } else if (name.equalsIgnoreCase("REQ_CID_TYPE")) {
                            mPrefs.setPreferenceStringValue("url_req_cid_type", url);
                        } else if (name.equalsIgnoreCase("REQ_SVC_OUT_V2")) {
                            mPrefs.setPreferenceStringValue("url_req_svc_out_v2", url);
                        } else if (name.equalsIgnoreCase("REQ_GET_POCKET")) {
                            mPrefs.setPreferenceStringValue("req_get_pocket", url);
                        } else if (name.equalsIgnoreCase("COUPON_INFO")) {
                            mPrefs.setPreferenceStringValue("url_coupon_info", url);
                        }
                    }
                }
                // Reached after every entry has been handled; unknown names have been skipped
                // without error.
                return 0;
            } else {
                // A non-zero RES_CODE logs the server's type and description and reports failure
                // without touching any stored URL.
                Log.d(THIS_FILE, jObj.getString("RES_TYPE") + "ERROR =" + jObj.getString("RES_DESC"));
                return -1;
            }
        } catch (Exception e) {
            // Any exception, JSON or otherwise, is logged and falls through to the -1 return.
            Log.e(THIS_FILE, "JSON", e);
        }
        return -1;
    }

    /**
     * Records the run time, ensures a bundled info set is installed when the stored serial is
     * below App.INFO_JSON_VERSION, fetches the server's current serial and downloads the full list
     * only when that serial is newer. It returns 0 when no download is needed or the list is
     * saved, and -1 on an empty body or a parse error.
     */
    private int requestNewGlobalInfo() {
        DebugLog.d("requestNewGlobalInfo()");
        long curTime = System.currentTimeMillis();
        Log.d(THIS_FILE, "curTime:" + curTime);
        mPrefs.setPreferenceStringValue("info_splash_execution_time", curTime + "");

        Log.d(THIS_FILE, "REQUEST NEW GLOBAL INFO : START");

        String localInfoVersion = mPrefs.getPreferenceStringValue("global_info_serial");
        Log.d(THIS_FILE, "localInfoVersion : " + localInfoVersion);

        App mApp = (App)this.getApplicationContext();

        // The comparison is by characters; when the stored serial sorts below the app's constant,
        // setGlobalInfo on the App is called and the serial is read again.
        if(localInfoVersion.compareTo(App.INFO_JSON_VERSION) < 0) {
            mApp.setGlobalInfo();
            localInfoVersion = mPrefs.getPreferenceStringValue("global_info_serial");
            Log.d(THIS_FILE, "setup localInfoVersion : " + localInfoVersion);
        }

        // The return value is ignored; the serial is read back from preferences, so a failed fetch
        // leaves whatever value an earlier run stored.
        getServerInfoJsonVersion();
        String serverInfoVersion = mPrefs.getPreferenceStringValue("latest_global_info_serial");
        Log.d(THIS_FILE, "INFO JSON SERVER VERSION=" + serverInfoVersion);

        // A server serial equal to this fixed value stops the refresh without downloading.
        if(serverInfoVersion.equals("201901010001")) {
            Log.d(THIS_FILE, "This position STOP...");
            return 0;
        }

        // Below 1 means the server serial is equal or sorts lower: with server "0003" and local
        // "0003" compareTo is 0 and the refresh stops; with "0004" it proceeds.
        if(serverInfoVersion.compareTo(localInfoVersion) < 1) {
            Log.d(THIS_FILE, "This position STOP");
            return 0;
        }

        // Downloads the full info document only after the version checks agree that the server
        // copy is newer.
        String result = postNewGlobalInfo();
        Log.d(THIS_FILE, "REQUEST NEW GLOBAL INFO : END");
        Log.d(THIS_FILE , "NewGlobalInfo RESULT : " + result);
        if(result == null || result.length() == 0) return -1;

        try {
            String serialNumber;
            JSONObject jRoot = new JSONObject(result);

            // The top-level S field is required; without it getString throws and the method
            // returns -1 before any URL is written.
            serialNumber = jRoot.getString("S");
            Log.d("info_android.json serial", serialNumber);

            // getJSONObject throws when ITEMS is missing, so a document without it lands in the
            // catch below.
            JSONObject jObj = jRoot.getJSONObject("ITEMS");
            if (jObj == null) return -1;

            Log.d(THIS_FILE, "This position PASS 1 !!!");

            // A missing URLS array also throws, ending in the catch and -1.
            JSONArray jUrlsArr = jObj.getJSONArray("URLS");
            if(jUrlsArr == null) return -1;
            String name, url;
            // Same entry handling as requestGlobalInfo: NAME and URL are required per entry, names
            // match without case, and unknown names are skipped.
            for (int i = 0; i < jUrlsArr.length(); i++) {
                name = jUrlsArr.getJSONObject(i).getString("NAME").toString();
                url = jUrlsArr.getJSONObject(i).getString("URL").toString();
                Log.d(THIS_FILE, "NAME=" + jUrlsArr.getJSONObject(i).getString("NAME"));
                Log.d(THIS_FILE, "URL=" + jUrlsArr.getJSONObject(i).getString("URL"));

                if(name != null) {
                    if(name.equalsIgnoreCase("REQ_CLIENT_INFO")) {
                        mPrefs.setPreferenceStringValue("url_req_client_info", url);
                    } else if(name.equalsIgnoreCase("REQ_SVC_INFO")) {
                        mPrefs.setPreferenceStringValue("url_req_svc_info", url);
                    } else if(name.equalsIgnoreCase("REQ_VALIDCID_LOCL")) {
                        mPrefs.setPreferenceStringValue("url_req_validcid_locl", url);
                    } else if(name.equalsIgnoreCase("REQ_VALIDCID_INTL")) {
                        mPrefs.setPreferenceStringValue("url_req_validcid_intl", url);
                    } else if(name.equalsIgnoreCase("REQ_VALIDCID_CODE")) {
                        mPrefs.setPreferenceStringValue("url_req_validcid_code", url);
                    } else if(name.equalsIgnoreCase("REQ_ACCOUNT_INFO_LOCL")) {
                        mPrefs.setPreferenceStringValue("url_req_account_info_locl", url);
                    } else if(name.equalsIgnoreCase("REQ_ACCOUNT_INFO_INTL")) {
                        mPrefs.setPreferenceStringValue("url_req_account_info_intl", url);
                    } else if(name.equalsIgnoreCase("REQ_VALIDCID_LOCL_V2")) {
                        mPrefs.setPreferenceStringValue("url_req_validcid_locl_v2", url);
                    } else if(name.equalsIgnoreCase("ENC_V2")) {
                        mPrefs.setPreferenceStringValue("url_req_validcid_locl_v2_enc_v2", url);
                    } else if(name.equalsIgnoreCase("REQ_VALIDCID_GLOBAL")) {
                        mPrefs.setPreferenceStringValue("url_req_valid_global", url);
                    } else if(name.equalsIgnoreCase("REQ_ACCOUNT_INFO_LOCL_V2")) {
                        mPrefs.setPreferenceStringValue("url_req_account_info_locl_v2", url);
                    } else if(name.equalsIgnoreCase("REQ_ACCOUNT_INFO_INTL_V2")) {
                        mPrefs.setPreferenceStringValue("url_req_account_info_intl_v2", url);
                    } else if(name.equalsIgnoreCase("REQ_ACCOUNT_INFO_LOCL_V3")) {
                        mPrefs.setPreferenceStringValue("url_req_account_info_locl_v3", url);
                    } else if(name.equalsIgnoreCase("POPUP")) {
                        String popup_serial = "";
                        if(jUrlsArr.getJSONObject(i).has("SERIAL")) {
                            popup_serial = jUrlsArr.getJSONObject(i).getString("SERIAL").toString();
                        }
                        mPrefs.setPreferenceStringValue("url_popup", url);
                        mPrefs.setPreferenceStringValue("url_popup_serial", popup_serial);
                    } else if(name.equalsIgnoreCase("REQ_BALANCE")) {
                        mPrefs.setPreferenceStringValue("url_req_balance", url);
                    } else if(name.equalsIgnoreCase("ADD_BALANCE")) {
                        mPrefs.setPreferenceStringValue("url_add_balance", url);
                    } else if(name.equalsIgnoreCase("ADD_BALANCE_EXTRA")) {
                        mPrefs.setPreferenceStringValue("url_add_balance_extra", url);
                    } else if(name.equalsIgnoreCase("MY_INFORMATION")) {
                        mPrefs.setPreferenceStringValue("url_my_information", url);
                    } else if(name.equalsIgnoreCase("CDR_INFO")) {
                        mPrefs.setPreferenceStringValue("url_cdr_info", url);
                    } else if(name.equalsIgnoreCase("REC_DIR")) {
                        mPrefs.setPreferenceStringValue("url_rec_dir", url);
                    } else if(name.equalsIgnoreCase("MESSAGE_INFO")) {
                        mPrefs.setPreferenceStringValue("url_message_info", url);
                    } else if(name.equalsIgnoreCase("REQ_HISTORY")) {
                        mPrefs.setPreferenceStringValue("url_req_history", url);
                    } else if(name.equalsIgnoreCase("SERVICE_INFO")) {
                        mPrefs.setPreferenceStringValue("url_service_info", url);
                    } else if(name.equalsIgnoreCase("MANUAL")) {
                        mPrefs.setPreferenceStringValue("url_manual", url);
                    } else if(name.equalsIgnoreCase("NOTICE")) {
                        mPrefs.setPreferenceStringValue("url_notice", url);
                    } else if(name.equalsIgnoreCase("FAQ")) {
                        mPrefs.setPreferenceStringValue("url_faq", url);
                    } else if(name.equalsIgnoreCase("QUESTION")) {
                        mPrefs.setPreferenceStringValue("url_question", url);
                    } else if(name.equalsIgnoreCase("KAKAO")) {
                        mPrefs.setPreferenceStringValue("url_kakao", url);
                    } else if(name.equalsIgnoreCase("RATE_INFO")) {
                        mPrefs.setPreferenceStringValue("url_rate_info", url);
                    } else if(name.equalsIgnoreCase("RATE_INFO_URL")) {
                        mPrefs.setPreferenceStringValue("url_rate", url);
                    } else if(name.equalsIgnoreCase("TERMS")) {
                        mPrefs.setPreferenceStringValue("url_terms", url);
                    } else if(name.equalsIgnoreCase("TERMS_TXT")) {
                        mPrefs.setPreferenceStringValue("url_terms_txt", url);
                        // As in requestGlobalInfo, INFO's presence makes USE mandatory; a missing
                        // USE throws and aborts the rest of the list.
                        if(jUrlsArr.getJSONObject(i).has("INFO")) {
                            mPrefs.setPreferenceStringValue("url_terms_info_txt", jUrlsArr.getJSONObject(i).getString("INFO").toString());
                            mPrefs.setPreferenceStringValue("url_terms_use_txt", jUrlsArr.getJSONObject(i).getString("USE").toString());
                        }
                    } else if(name.equalsIgnoreCase("AD_INFO")) {
                        mPrefs.setPreferenceStringValue("url_ad_info", url);
                    } else if(name.equalsIgnoreCase("MSG_SEND")) {
                        mPrefs.setPreferenceStringValue("url_msg_send", url);
                    } else if(name.equalsIgnoreCase("UPDATE_SVR")) {
                        mPrefs.setPreferenceStringValue("url_update_svr", url);
                    } else if(name.equalsIgnoreCase("USER_MSG")) {
                        String user_msg_serial = "";
                        if(jUrlsArr.getJSONObject(i).has("SERIAL")) {
                            user_msg_serial = jUrlsArr.getJSONObject(i).getString("SERIAL").toString();
                        }
                        mPrefs.setPreferenceStringValue("url_user_msg", url);
                        mPrefs.setPreferenceStringValue("url_user_msg_serial", user_msg_serial);
                    } else if(name.equalsIgnoreCase("PUSH_MSG_INFO")) {
                        mPrefs.setPreferenceStringValue("url_push_msg_info", url);
                    } else if(name.equalsIgnoreCase("REQ_FORWARDING_INFO")) {
                        mPrefs.setPreferenceStringValue("url_req_forwardging_info", url);
                    } else if(name.equalsIgnoreCase("REQ_FORWARDING")) {
                        mPrefs.setPreferenceStringValue("url_req_forwardging", url);
                    } else if(name.equalsIgnoreCase("PUSH_RECORD")) {
                        mPrefs.setPreferenceStringValue("url_push_record", url);
                    } else if(name.equalsIgnoreCase("ANDROID_VERSION")) {
                        if(jUrlsArr.getJSONObject(i).has("VERSION")) {
                            serialNumber = jUrlsArr.getJSONObject(i).getString("VERSION").toString();
                            mPrefs.setPreferenceStringValue("new_version", serialNumber);
                        }
                    } else if(name.equalsIgnoreCase("OPEN_DNS_SERVER")) {
                        if(jUrlsArr.getJSONObject(i).has("DOMAIN")) {
                            serialNumber = jUrlsArr.getJSONObject(i).getString("DOMAIN").toString();
                            mPrefs.setPreferenceStringValue("url_open_dns_domain", serialNumber);
                        }
                        if(jUrlsArr.getJSONObject(i).has("SERVER")) {
                            serialNumber = jUrlsArr.getJSONObject(i).getString("SERVER").toString();
                            mPrefs.setPreferenceStringValue("url_open_dns_sever", serialNumber);
                        }
                    } else if(name.equalsIgnoreCase("USIM_INFO_VERSION")) {
                        if(jUrlsArr.getJSONObject(i).has("VERSION")) {
                            serialNumber = jUrlsArr.getJSONObject(i).getString("VERSION").toString();
                            mPrefs.setPreferenceStringValue("info_usim_ver", serialNumber);
                        }
                    } else if(name.equalsIgnoreCase("REQ_SVC_OUT")) {
                        mPrefs.setPreferenceStringValue("URL_SVC_OUT", url);
                    } else if(name.equalsIgnoreCase("USIM_POCKET_WIFI")) {
                        mPrefs.setPreferenceStringValue("url_usim_pocket_wifi", url);
                    } else if(name.equalsIgnoreCase("BRIDGE_PAYMENT")) {
                        mPrefs.setPreferenceStringValue("url_bridge_payment", url);
                    } else if(name.equalsIgnoreCase("USIM_LOOKUP")) {
                        mPrefs.setPreferenceStringValue("url_usim_lookup", url);
                    } else if(name.equalsIgnoreCase("USIM_ACTIVATION")) {
                        mPrefs.setPreferenceStringValue("url_pocket_wifi_setting", url);
                    } else if(name.equalsIgnoreCase("REQ_MYINFO")) {
                        mPrefs.setPreferenceStringValue("url_req_myinfo", url);
                    } else if(name.equalsIgnoreCase("REQ_CID_TYPE")) {
                        mPrefs.setPreferenceStringValue("url_req_cid_type", url);
                    } else if(name.equalsIgnoreCase("REQ_SVC_OUT_V2")) {
                        mPrefs.setPreferenceStringValue("url_req_svc_out_v2", url);
                    } else if(name.equalsIgnoreCase("REQ_GET_POCKET")) {
                        mPrefs.setPreferenceStringValue("req_get_pocket", url);
                    } else if(name.equalsIgnoreCase("COUPON_INFO")) {
                        mPrefs.setPreferenceStringValue("url_coupon_info", url);
                    }
                }
            }
            // The serial is saved only after every entry has been written, so a failure part way
            // through keeps the old serial and the next launch downloads again.
            mPrefs.setPreferenceStringValue("global_info_serial", jRoot.getString("S"));
            return 0;
        } catch (Exception e) {
            Log.e(THIS_FILE, "JSON", e);
        }
        return -1;
    }

    /**
     * Posts to the ini URL and expects JSON with S (info serial) and V (client version), saving
     * them as latest_global_info_serial and latest_client_ver. It returns S, or null for an empty
     * URL, a network error or bad JSON; if V is missing, S has already been saved but null is
     * returned.
     */
    private String getServerInfoJsonVersion() {
        String url = ServicePrefs.getIniAndroidURL();
        Log.d(THIS_FILE, "getServerInfoJsonVersion url : " + url);
        if(url == null || url.length() == 0) return null;

        try {
            // A new client is built for each call, and its connection manager is shut down in the
            // finally block, so no connection outlives the request.
            HttpClient client = new HttpsClient(this);
            HttpParams httpParams = client.getParams();
            // Connect and socket-read timeouts are each 10,000 ms, so no single wait for the
            // server lasts longer than 10 seconds.
            HttpConnectionParams.setConnectionTimeout(httpParams, 10000);
            HttpConnectionParams.setSoTimeout(httpParams, 10000);
            HttpPost httpPost = new HttpPost(url);
            httpPost.setHeader("User-Agent", ServicePrefs.getUserAgent());
            Log.d(THIS_FILE, "HTTPS POST EXEC");
            HttpResponse response = client.execute(httpPost);
            // readLine drops line breaks, so a multi-line response is joined into one string; JSON
            // parsing is unaffected because the breaks are only whitespace.
            BufferedReader br = new BufferedReader(new InputStreamReader((response.getEntity().getContent())));
            String input;
            StringBuilder sb = new StringBuilder();
            try {
                while ((input = br.readLine()) != null){
                    sb.append(input);
                }
            } finally {
                br.close();
                client.getConnectionManager().shutdown();
            }

            String serialNumber;

            try {
                JSONObject jRoot = new JSONObject(sb.toString());
                serialNumber = jRoot.getString("S");
                Log.d("serialServerAndroidInfo", serialNumber);
                mPrefs.setPreferenceStringValue("latest_global_info_serial", serialNumber);

                String versionServerAndroidClient = jRoot.getString("V");
                Log.d("versionServerAndroidClient", versionServerAndroidClient);
                mPrefs.setPreferenceStringValue("latest_client_ver", versionServerAndroidClient);

                return serialNumber;
            } catch (JSONException e) {
                Log.e(THIS_FILE, "JSON", e);
            }
        } catch (ClientProtocolException e) {
            Log.e(THIS_FILE, "ClientProtocolException : " + e);
        } catch (Exception e) {
            Log.e(THIS_FILE, "getServerInfoJsonVersion Exception : " + e);
        }
        return null;
    }

    /**
     * Returns the raw response body as one string, or null when the info URL is empty or any
     * exception occurs; the HTTP status code is not examined.
     */
    private String postGlobalInfo() {
        String url = ServicePrefs.getInfoURL();
        DebugLog.d("postGlobalInfo() --> " + url);
        if(url == null || url.length() == 0) return null;

        try {
            HttpClient client = new HttpsClient(this);
            HttpParams httpParams = client.getParams();
            HttpConnectionParams.setConnectionTimeout(httpParams, 10000);
            HttpConnectionParams.setSoTimeout(httpParams, 10000);
            HttpPost httpPost = new HttpPost(url);
            httpPost.setHeader("User-Agent", ServicePrefs.getUserAgent());
        	Log.d(THIS_FILE, "HTTPS POST EXEC");
            HttpResponse response = client.execute(httpPost);
            BufferedReader br = new BufferedReader(new InputStreamReader((response.getEntity().getContent())));
            String input;
            StringBuilder sb = new StringBuilder();
            try {
                while ((input = br.readLine()) != null){
                    sb.append(input);
                }
            } finally {
                br.close();
                client.getConnectionManager().shutdown();
            }
            return sb.toString();
        } catch (ClientProtocolException e) {
            Log.e(THIS_FILE, "ClientProtocolException", e);
        } catch (Exception e) {
            Log.e(THIS_FILE, "Exception", e);
        }
        return null;
    }

    /**
     * Same request as postGlobalInfo but against the new-info URL, with the reader opened inside
     * the try so the finally block can always shut down the client, even if execute throws. A
     * failure while closing the reader is only logged and does not change the returned body.
     */
    private String postNewGlobalInfo() {
        String url = ServicePrefs.getNewInfoURL();
        DebugLog.d("postNewGlobalInfo() --> " + url);
        if(url == null || url.length() == 0) return null;

        try {
            HttpClient client = new HttpsClient(this);
            BufferedReader br = null;
            try {
                HttpParams httpParams = client.getParams();
                HttpConnectionParams.setConnectionTimeout(httpParams, 10000);
                HttpConnectionParams.setSoTimeout(httpParams, 10000);
                HttpPost httpPost = new HttpPost(url);
                httpPost.setHeader("User-Agent", ServicePrefs.getUserAgent());
            	Log.d(THIS_FILE, "HTTPS POST EXEC");
                HttpResponse response = client.execute(httpPost);
                br = new BufferedReader(new InputStreamReader((response.getEntity().getContent())));
                String input;
                StringBuilder sb = new StringBuilder();
                while ((input = br.readLine()) != null){
                    sb.append(input);
                }
                return sb.toString();
            } finally {
                // The reader is null when execute or getContent threw, so it is closed only when
                // it was created.
                if (br != null) {
                    try {
                        br.close();
                    } catch (Exception e) {
                        Log.e(THIS_FILE, "Exception", e);
                    }
                }
                client.getConnectionManager().shutdown();
            }
        } catch (ClientProtocolException e) {
            Log.e(THIS_FILE, "ClientProtocolException", e);
        } catch (Exception e) {
            Log.e(THIS_FILE, "Exception", e);
        }
        return null;
    }

    /**
     * Reports true unconditionally; it checks nothing.
     */
    private boolean isValid() {
        return true;
    }
}
