package com.quaririo.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.SQLException;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.os.RemoteException;
import android.os.Vibrator;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quaririo.App;
import com.quaririo.DialMain;
import com.quaririo.db.DBManager;
import com.quaririo.db.PushRecordData;
import com.quaririo.db.SmsListData;
import com.quaririo.db.SmsMsgData;
import com.quaririo.global.ServicePrefs;
import com.quaririo.maaltalk.R;
import com.quaririo.service.Fcm;
import com.quaririo.sip.api.ISipService;
import com.quaririo.sip.api.SipCallSession;
import com.quaririo.sip.api.SipProfileState;
import com.quaririo.sip.api.SipUri;
import com.quaririo.sip.models.CallerInfo;
import com.quaririo.sip.service.MediaManager;
import com.quaririo.sip.service.SipService;
import com.quaririo.sip.utils.CallsUtils;
import com.quaririo.sip.utils.Compatibility;
import com.quaririo.sip.utils.PreferencesWrapper;
import com.quaririo.utils.AppPrefs;
import com.quaririo.utils.ContactHelper;
import com.quaririo.utils.DebugLog;
import com.quaririo.utils.DialingFeedback;
import com.quaririo.utils.HttpsClient;
import com.quaririo.utils.Log;
import com.quaririo.widgets.InCallControls;
import com.quaririo.widgets.InCallInfo;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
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
import org.pjsip.pjsua.pjsuaConstants;

@SuppressWarnings("deprecation")
public class InCall extends Activity implements InCallControls.OnTriggerListener, SensorEventListener, InCallControls.OnDialTriggerListener {

    private static String THIS_FILE = "IN CALL";
    private static final int UPDATE_FROM_CALL = 1;
    private static final int UPDATE_FROM_MEDIA = 2;
    private static final int UPDATE_FROM_TIMER = 3;
    private static final int CMD_CLOSE = 4;
    private static final int CMD_FINISH = 5;
    private static final int SELECT_CALL = 6;

    private TextView bottomSheetHeading;
    private ImageView imgArrowUp;
    private ImageView imgArrowDown;

    private DisplayImageOptions options;
    private ImageLoadingListener animateFirstListener;
    private ArrayList<AdItem> adItems;
    private FrameLayout mainFrame;
    private ImageView mainBack;
    private InCallInfo inCallInfo;
    private InCallControls inCallControls;
    private BottomSheetBehavior bottomSheetBehavior;
    private ListView mListMsg;
    private View callInfoPanel;

    private String mAdUrl;
    private String mAdName;
    private ImageView imgBanner;
    private RelativeLayout rlBanner;
    private Button btnAdClose;
    private SipCallSession[] callsInfo = null;
    private DialingFeedback dialFeedback;
    private Handler mQuitHandler = null;
    private Runnable mQuitRunnable = null;

    public static boolean bMaaltalkRunned;

    private Context mContext = null;

    // Screen off / lock things
    private PowerManager.WakeLock wakeLock = null;
    private SensorManager sensorManager = null;
    private Sensor proximitySensor = null;
    private static final float PROXIMITY_THRESHOLD = 5.0f;
    private boolean proximitySensorTracked = false;
    private PowerManager powerManager = null;
    private PowerManager.WakeLock proximityWakeLock = null;
    App app;
    private Handler mHandler;
    private Runnable mRunnable;
    PreferencesWrapper prefsWrapper;

    private static int mAdImgIndex;
    private boolean isShowDetails = true;

    private AppPrefs mPrefs;
    private boolean isFirstRun = true;
    private boolean isQuitReq = false;
    private Dialog mMemoDialog = null;

    private String mCallNumber = null;
    private MediaManager.MediaState lastMediaState;

    private Boolean mSensor = true;
    private Boolean mSM = false;
    private Boolean mSMStart = false;

    private Integer smsMid = 0;
    private static final int SMS_SELECT_CONTACT = 1;
    private static final int SELECT_CALLS = 2;

    public static int currentState;
    private boolean skipInput;
    public static InCall currentContext;

    private ISipService mSipService = null;
    private ServiceConnection mSipConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            Log.i(THIS_FILE, "onServiceConnected");

            mSipService = ISipService.Stub.asInterface(service);
            try {
                if (mCallNumber != null) {
                    doSipCall(mCallNumber);
                } else {
                    callsInfo = mSipService.getCalls();
                    if (callsInfo != null) {
                        handler.sendMessage(handler.obtainMessage(UPDATE_FROM_CALL));
                        handler.sendMessage(handler.obtainMessage(UPDATE_FROM_MEDIA));
                    } else {
                        delayedQuit(2 * 1000);
                    }
                }
            } catch (RemoteException e) {
                Log.e(THIS_FILE, "Can't get back the call", e);
            }
        }

        public void onServiceDisconnected(ComponentName className) {
            Log.i(THIS_FILE, "onServiceDisconnected");
            mSipService = null;
            callsInfo = null;
        }
    };

    private BroadcastReceiver callStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("com.quaririo.sip.service.CALL_CHANGED")) {
                Log.i(THIS_FILE, "ACTION_SIP_CALL_CHANGED");
                if (mSipService != null) {
                    SipCallSession call = intent.getParcelableExtra("call_info");
                    try {
                        callsInfo = mSipService.getCalls();
                        if (callsInfo != null && callsInfo.length > 0) {
                            if (call.getLastStatus() == 403) {
                                for (SipCallSession callPjsip : callsInfo) {
                                    if (callPjsip.isActive() && callPjsip.isIncoming()) {
                                        inCallControls.setBtnReturnEnd();
                                    }
                                }
                            }
                        }
                    } catch (RemoteException e) {
                        Log.e(THIS_FILE, "Not able to retrieve calls");
                    }
                }
                handler.sendMessage(handler.obtainMessage(UPDATE_FROM_CALL));
            } else if (action.equals("com.quaririo.sip.service.MEDIA_CHANGED")) {
                handler.sendMessage(handler.obtainMessage(UPDATE_FROM_MEDIA));
            } else if (action.equals("com.quaririo.sip.service.BOTTOMSHEET")) {
                int visible = intent.getIntExtra("visible", View.INVISIBLE);
                setBottomSheetVisibility(visible);
            }
        }
    };

    private BroadcastReceiver dialCommandReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String command = intent.getStringExtra("commnad");
            if (command == null) {
                return;
            }

            if (command.equalsIgnoreCase("NOTICE")) {
                String url = intent.getStringExtra("notice_url");
                if (url != null && url.length() > 0) {
                    String title = intent.getStringExtra("notice_title");
                    showNotice(url, title);

                    String fbUrl = intent.getStringExtra("notice_fb_url");
                    if (fbUrl != null && fbUrl.length() > 0) {
                        Fcm.sendFeedback(context, fbUrl);
                    }
                }
            }
        }
    };

    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case UPDATE_FROM_CALL:
                updateUIFromCall();
                break;
            case UPDATE_FROM_MEDIA:
                updateUIFromMedia();
                break;
            case UPDATE_FROM_TIMER:
                updateUIFromTimer();
                break;
            case CMD_CLOSE:
                callInfoPanel.setVisibility(View.VISIBLE);
                inCallControls.setVisibility(View.GONE);
                break;
            case CMD_FINISH:
                finish();
                break;
            case SELECT_CALL:
                inCallInfo.setTitleForFail();
                String number = (String) msg.obj;
                if (number == null || number.length() == 0) {
                    return;
                }
                selectGSMCall(number);
                break;
            default:
                super.handleMessage(msg);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        DebugLog.d("onCreate()");

        setContentView(R.layout.in_call_activity);

        currentContext = this;
        bMaaltalkRunned = true;

        mContext = this;

        app = (App) this.getApplicationContext();
        app.isAd = false;
        mAdImgIndex = 0;

        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this)
                .threadPriority(Thread.NORM_PRIORITY - 2)
                .denyCacheImageMultipleSizesInMemory()
                .discCacheFileNameGenerator(new Md5FileNameGenerator())
                .tasksProcessingOrder(QueueProcessingType.LIFO)
                .writeDebugLogs()
                .build();
        // Initialize ImageLoader with configuration.
        ImageLoader.getInstance().init(config);
        options = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisc(true)
                .considerExifParams(true)
                .build();
        animateFirstListener = new AnimateFirstDisplayListener();
        rlBanner = (RelativeLayout)findViewById(R.id.rlBanner);
        imgBanner = (ImageView)findViewById(R.id.imgBanner);
        btnAdClose  = (Button)findViewById(R.id.btnAdClose);
        btnAdClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rlBanner.setVisibility(View.INVISIBLE);
            }
        });

        mPrefs = new AppPrefs(this);
        mPrefs.setPreferenceBooleanValue("RETURN_ENABLED", false);

        mMemoDialog = new Dialog(this);
        mMemoDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        prefsWrapper = new PreferencesWrapper(this);

        mainFrame = (FrameLayout) findViewById(R.id.mainFrame);
        mainBack = (ImageView) findViewById(R.id.mainBack);

        inCallInfo = (InCallInfo) findViewById(R.id.inCallInfo);

        inCallControls = (InCallControls) findViewById(R.id.CallControls);
        inCallControls.setOnTriggerListener(this);
        inCallControls.setOnDialTriggerListener(this);

        bottomSheetBehavior = BottomSheetBehavior.from(findViewById(R.id.bottomSheetLayout));
        bottomSheetHeading = (TextView) findViewById(R.id.bottomSheetHeading);
        imgArrowUp = (ImageView)findViewById(R.id.imgArrowUp);
        imgArrowDown= (ImageView) findViewById(R.id.imgArrowDown);
        imgArrowDown.setVisibility(View.INVISIBLE);

        findViewById(R.id.bottomSheetLayout).setVisibility(View.GONE);
        mListMsg = findViewById(R.id.listMsg);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this,
                android.R.layout.simple_list_item_1,
                getMsgList());
        mListMsg.setAdapter(adapter);
        mListMsg.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String msg = (String)parent.getAdapter().getItem(position);
                Toast.makeText(mContext, "\uc218\uc2e0\uac70\uc808 \uba54\uc2dc\uc9c0\ub97c \ubcf4\ub0c8\uc2b5\ub2c8\ub2e4.", Toast.LENGTH_SHORT).show();
                bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);

                // Take the caller's number while the call is still there, decline the call, then
                // send the chosen message to the caller (a hidden number gets none)
                String addr = getCallNumber();
                inCallControls.declineCall();
                if (addr == null) return;

                if(addr.startsWith("00982")) {
                    addr = "0" + addr.substring(5);
                } else if (addr.startsWith("00182")) {
                    addr = "0" + addr.substring(5);
                }

                ArrayList<Bitmap> fileList = new ArrayList<Bitmap>();
                sendSmsMessage(addr, msg, fileList);
            }
        });

        callInfoPanel = findViewById(R.id.callInfoPanel);

        dialFeedback = new DialingFeedback(this, true);
        mQuitHandler = new Handler();
        mQuitRunnable = new Runnable() {
            @Override
            public void run() {
                if (SipService.currentService != null && SipService.pjService != null) {
                    SipService.pjService.resetActiveCallSession();
                }
                InCall.this.finish();
            }
        };

        mCallNumber = null;
        Bundle b = getIntent().getExtras();
        if (b != null) {
            String phoneNumber = b.getString("call_number");
            if (phoneNumber != null && phoneNumber.length() > 0) {
                mCallNumber = phoneNumber;
            }
        }
        mainBack.setVisibility(View.GONE);

        mSensor = mPrefs.getPreferenceBooleanValue("sensor_enable");
        if (mSensor) {
            createLockResource();
        }

        bindToService();

        init();

        bottomSheetBehavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(View bottomSheet, int newState) {
                if (newState == BottomSheetBehavior.STATE_EXPANDED) {
                    bottomSheetHeading.setText(getString(R.string.reject_call_with_sms));
                } else {
                    bottomSheetHeading.setText(getString(R.string.reject_call_with_sms));
                }
                switch (newState) {
                    case BottomSheetBehavior.STATE_DRAGGING:
                        android.util.Log.e("Bottom Sheet Behaviour", "STATE_DRAGGING");
                        break;
                    case BottomSheetBehavior.STATE_EXPANDED:
                        android.util.Log.e("Bottom Sheet Behaviour", "STATE_EXPANDED");
                        imgArrowUp.setVisibility(View.INVISIBLE);
                        imgArrowDown.setVisibility(View.VISIBLE);
                        break;
                    case BottomSheetBehavior.STATE_COLLAPSED:
                        android.util.Log.e("Bottom Sheet Behaviour", "STATE_COLLAPSED");
                        imgArrowUp.setVisibility(View.VISIBLE);
                        imgArrowDown.setVisibility(View.INVISIBLE);
                        break;
                    case BottomSheetBehavior.STATE_HIDDEN:
                        android.util.Log.e("Bottom Sheet Behaviour", "STATE_HIDDEN");
                        break;
                    case BottomSheetBehavior.STATE_SETTLING:
                        android.util.Log.e("Bottom Sheet Behaviour", "STATE_SETTLING");
                        break;
                }
            }

            @Override
            public void onSlide(View bottomSheet, float slideOffset) {
            }
        });
    }

    private ArrayList getMsgList() {
        String json = mPrefs.getPreferenceStringValue("REJECT_CALL_MSG");
        if (json == null || json.trim().length() == 0) {
            json = mPrefs.getRejectCallMsgOriginArr();
        }
        Log.d(THIS_FILE, "json:" + json);
        ArrayList<String> msgList = new ArrayList();
        try {
            JSONObject jsonData = new JSONObject(json);
            JSONArray arr = jsonData.getJSONArray("list");
            if (arr != null) {
                int length = arr.length();
                for (int i = 0; i < length; i++) {
                    msgList.add(arr.get(i).toString());
                }
            }
        } catch (JSONException e) {
            Log.d(THIS_FILE, "JSONException:" + e.getMessage());
        }

        return msgList;
    }

    @Override
    protected void onStart() {
        Log.d(THIS_FILE, "Start in call");
        super.onStart();

        currentState = 1;

        if (mHandler == null) {
            mHandler = new Handler();
            mHandler.postDelayed(mRunnable, 10 * 1000);
        }

        if (proximitySensor != null) {
            WifiManager wifiMgr = ((WifiManager) mContext.getSystemService(Context.WIFI_SERVICE));
            boolean useProximity = (wifiMgr.getConnectionInfo() == null) ||
                    !prefsWrapper.keepAwakeInCall();
            boolean isSupported = false;
            if (powerManager != null && useProximity) {
                try {
                    Field f = PowerManager.class.getDeclaredField("PROXIMITY_SCREEN_OFF_WAKE_LOCK");
                    int proximityScreenOffWakeLock = (Integer) f.get(null);

                    if (Compatibility.isCompatible(17)) {
                        Method m = powerManager.getClass().getDeclaredMethod("isWakeLockLevelSupported",
                                int.class);
                        isSupported = (Boolean) m.invoke(powerManager, proximityScreenOffWakeLock);
                        Log.d(THIS_FILE, "Use 4.2 detection way for proximity sensor detection. Result is " + isSupported);
                    } else {
                        Method m = powerManager.getClass().getDeclaredMethod("getSupportedWakeLockFlags");
                        int flags = (Integer) m.invoke(powerManager);
                        Log.d(THIS_FILE, "Proxmity flags supported : " + flags);
                        if ((flags & proximityScreenOffWakeLock) != 0) {
                            isSupported = true;
                        }
                    }

                    if (Build.MODEL.toUpperCase().startsWith("SM")) {
                        int version = Build.VERSION.SDK_INT;
                        if (version >= 21) {
                            mSM = true;
                        }
                    }
                    if(isSupported && (mSMStart == false)){
                        Log.d(THIS_FILE, "We can use native screen locker !!");
                        proximityWakeLock = powerManager.newWakeLock(proximityScreenOffWakeLock, "maaltalk:com.quaririo.sip.CallProximity");
                        proximityWakeLock.setReferenceCounted(false);
                    }
                    if (mSM && (mSMStart == false)) {
                        mSMStart = true;
                    }
                } catch (Exception e) {
                    Log.d(THIS_FILE, "Impossible to get power manager supported wake lock flags");
                }
            }

            if (proximityWakeLock == null) {
                // Fall back to listening to the sensor ourselves
                isFirstRun = true;

                sensorManager.registerListener(this, proximitySensor,
                        SensorManager.SENSOR_DELAY_NORMAL);
                proximitySensorTracked = true;
            }
        }

        dialFeedback.resume();

        handler.sendMessage(handler.obtainMessage(UPDATE_FROM_CALL));
    }

    @Override
    public void onAttachedToWindow() {
        // Show on top of the lock screen and turn the screen on
        Window window = getWindow();

        window.setFlags(
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                        | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                        | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD,

                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                        | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                        | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
    }

    @Override
    protected void onStop() {

        currentState = 0;

        if (proximityWakeLock != null && proximityWakeLock.isHeld()) {
            if(mSM == false) {
                proximityWakeLock.release();
            }
        }

        if (proximitySensor != null && proximitySensorTracked) {
            proximitySensorTracked = false;
            sensorManager.unregisterListener(this);
        }

        dialFeedback.pause();

        super.onStop();
        Log.d(THIS_FILE, "Stop in call");

        if (mHandler != null) {
            mHandler.removeMessages(0);
            mHandler = null;
        }

    }

    @Override
    protected void onPause() {
        Log.d(THIS_FILE, "onPause");

        pauseProcess();

        super.onPause();
    }

    @Override
    protected void onResume() {
        Log.d(THIS_FILE, "onResume");

        super.onResume();
    }

    @Override
    protected void onDestroy() {
        Log.d(THIS_FILE, "Destroy in call");
        currentContext = null;
        bMaaltalkRunned = false;

        if (mMemoDialog != null && mMemoDialog.isShowing()) {
            mMemoDialog.dismiss();
        }

        if (mQuitHandler != null && mQuitRunnable != null) {
            mQuitHandler.removeCallbacks(mQuitRunnable);
        }

        unbindFromService();
        releaseLockResource();

        super.onDestroy();
    }

    private void pauseProcess() {

        if (mSipService != null) {
            SipCallSession call = getCurrentCallInfo();
            int callId = SipCallSession.INVALID_CALL_ID;
            int state = SipCallSession.InvState.NULL;

            if (call != null) {
                callId = call.getCallId();
                state = call.getCallState();
            }
            if (callId != SipCallSession.INVALID_CALL_ID && call != null) {

                if (call.isIncoming()) {
                    if (state == SipCallSession.InvState.INCOMING
                            || state == SipCallSession.InvState.EARLY) {
                        if (SipService.currentService != null && SipService.pjService != null) {
                            SipService.pjService.mediaManager.stopRing();
                        }

                    }
                }
            }
        }
    }
    private void createLockResource() {
        // PowerManager pour le wake lock

        powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        wakeLock = powerManager.newWakeLock(
                PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE,
                "maaltalk:com.quaririo.sip.onIncomingCall");


        // Proximity sensor
        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
        Log.d(THIS_FILE, "Proximty sensor : "+proximitySensor);
    }

    synchronized private void releaseLockResource() {
        // WakeLock
        if (wakeLock != null && wakeLock.isHeld()) {
            Log.d(THIS_FILE, "Releasing wake up lock");
            wakeLock.release();
            wakeLock = null;
        }

        if (proximityWakeLock != null && proximityWakeLock.isHeld()) {
            proximityWakeLock.release();
            proximityWakeLock = null;
        }
    }

    private boolean bindToService() {
        boolean result;
        Intent serviceIntent = new Intent(this, SipService.class);
        result = bindService(serviceIntent, mSipConnection, Context.BIND_AUTO_CREATE);
        IntentFilter filter = new IntentFilter("com.quaririo.sip.service.CALL_CHANGED");
        registerInternalReceiver(callStateReceiver, filter);
        filter = new IntentFilter("com.quaririo.sip.service.MEDIA_CHANGED");
        registerInternalReceiver(callStateReceiver, filter);
        filter = new IntentFilter("com.quaririo.COMMAND");
        registerInternalReceiver(dialCommandReceiver, filter);
        filter = new IntentFilter("com.quaririo.sip.service.BOTTOMSHEET");
        registerInternalReceiver(callStateReceiver, filter);

        return result;
    }

    private void registerInternalReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    private void doSipCall(final String number) {
        Log.d(THIS_FILE, "doSipCall:" + number);
        Thread cc = new Thread() {
            @Override
            public void run() {
                try {
                    SipProfileState account = mSipService.getSipProfileState(0);
                    if (account != null && account.isValidForCall()) {
                        int result = mSipService.makeCall(number, 0);
                        if (result != pjsuaConstants.PJ_SUCCESS) {
                            handler.sendMessage(handler.obtainMessage(SELECT_CALL, number));
                        }
                    } else {
                        Log.e(THIS_FILE, "Service can't be called to make the call");
                        handler.sendMessage(handler.obtainMessage(SELECT_CALL, number));
                    }
                } catch (RemoteException e) {
                    Log.e(THIS_FILE, "Service can't be called to make the call");
                    handler.sendMessage(handler.obtainMessage(SELECT_CALL, number));
                }
            }
        };
        cc.setPriority(Thread.MIN_PRIORITY);
        cc.start();
    }

    private void doSipXfer(final int srcCallid, final int destCallid) {
        Log.d(THIS_FILE, "doSipXfer srcCallid:" + srcCallid + ", destCallid:" + destCallid);
        Thread cc = new Thread() {
            @Override
            public void run() {
                try {
                    SipProfileState account = mSipService.getSipProfileState(0);
                    if (account != null && account.isValidForCall()) {
                        int result = mSipService.xferReplace(srcCallid, destCallid, 0);
                        if (result == pjsuaConstants.PJ_SUCCESS) {
                            Log.d(THIS_FILE, "doSipXfer PJ_SUCCESS");
                        } else {
                            Log.d(THIS_FILE, "doSipXfer PJ_SUCCESS is not");
                        }
                    } else {
                        Log.e(THIS_FILE, "Service can't be called to xfer the call");
                    }
                } catch (RemoteException e) {
                    Log.e(THIS_FILE, "Service can't be called to xfer the call");
                }
            }
        };
        cc.setPriority(Thread.MIN_PRIORITY);
        cc.start();
    }

    private void setBottomSheetVisibility(int visible) {
        findViewById(R.id.bottomSheetLayout).setVisibility(visible);
    }

    private void showNotice(String url, String title) {
        DialMain.skipCallview = true;

        Log.d(THIS_FILE, "showNotice : " + url);

        Intent intent = new Intent(mContext, WebClient.class);
        intent.putExtra("url", url);
        intent.putExtra("title", title);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
    }

    private void unbindFromService() {
        try {
            unbindService(mSipConnection);
        } catch (Exception e) {
            // Just ignore that
        }
        mSipService = null;
        try {
            unregisterReceiver(callStateReceiver);
        } catch (IllegalArgumentException e) {
            // Not registered
        }
        try {
            unregisterReceiver(dialCommandReceiver);
        } catch (Exception e) {
            Log.w(THIS_FILE, "Unable to unregisterReceiver : dialCommandReceiver",  e);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.setIntent(intent);

        Log.d(THIS_FILE, "New intent is launched");

        super.onNewIntent(intent);
    }

    private void selectGCall(String number) {

        Resources r = mContext.getResources();
        AlertDialog alert = new AlertDialog.Builder(mContext).create();
        alert.setTitle(R.string.make_gsm_call);
        alert.setMessage(r.getString(R.string.make_gcall_question));

        final String gCallNum = number;

        alert.setButton(r.getString(R.string.yes),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        DialMain.goGCall(mContext, gCallNum);
                        finish();
                    }
                });

        alert.setButton2(r.getString(R.string.no),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });
        alert.show();
    }

    private void selectGSMCall(String number) {

        Resources r = mContext.getResources();
        AlertDialog alert = new AlertDialog.Builder(mContext).create();
        alert.setTitle(R.string.make_gsm_call);
        alert.setMessage(r.getString(R.string.make_gsm_call_question));

        alert.setButton(r.getString(R.string.confirm),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });
        alert.show();
    }

    private SipCallSession getCurrentCallInfo() {
        Log.i(THIS_FILE, "getCurrentCallInfo");

        try {
            callsInfo = mSipService.getCalls();
            Log.i(THIS_FILE, "callsInfo size:" + (callsInfo == null ? 0 : callsInfo.length));
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        if (callsInfo == null) {
            return null;
        }

        long connectStartTime = 0;
        SipCallSession maxConnectCall = null;
        for (SipCallSession call : callsInfo) {
            Log.i(THIS_FILE, "getCurrentCallInfo getCallId:" + call.getCallId());
            Log.i(THIS_FILE, "getCurrentCallInfo isActive():" + call.isActive());
            Log.i(THIS_FILE, "getCurrentCallInfo getMediaStatus():" + call.getMediaStatus());
            Log.i(THIS_FILE, "getCurrentCallInfo getConnectStart():" + call.getConnectStart());
            if (call.isActive()) {
                if (connectStartTime < call.getConnectStart()) {
                    connectStartTime = call.getConnectStart();
                    maxConnectCall = call;
                }
            }
        }
        return maxConnectCall;
    }

    // Update state of Widget In Call
    private void updateUIFromCall() {
        if (mSipService == null) {
            return;
        }

        SipCallSession currentCall = getCurrentCallInfo();

        Log.d(THIS_FILE, ">> Call : " + currentCall);

        inCallInfo.setCallState(currentCall);
        inCallControls.setCallState(currentCall);

        if (mCallNumber != null) {
            if (currentCall == null) {
                inCallInfo.setTitleForCall(mCallNumber);
                return;
            } else {
                // The dialed call is now known to the service
                mCallNumber = null;
            }

        }

        // Update the state of call
        int state = SipCallSession.InvState.NULL;
        if (currentCall != null) {
            Log.d(THIS_FILE,
                    "Update ui from call " + currentCall.getCallId() + " state "
                            + CallsUtils.getStringCallState(currentCall, this));
            state = currentCall.getCallState();
            Log.d(THIS_FILE, "updateUIFromCall state:" + state);
        }
        if (state == SipCallSession.InvState.CALLING) {
            android.util.Log.i(THIS_FILE, "SipCallSession.InvState.CALLING app.isAd:" + app.isAd);
            if(app.isAd) {
                rlBanner.setVisibility(View.VISIBLE);
            } else {
                rlBanner.setVisibility(View.INVISIBLE);
            }
        }
        switch (state) {
        case SipCallSession.InvState.NULL: {
            Log.i(THIS_FILE, "WTF?");
        }
        case SipCallSession.InvState.DISCONNECTED:
            Log.d(THIS_FILE, "SipCallSession.InvState.DISCONNECTED : " + currentCall);

            AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
            if (audioManager.getRingerMode() != AudioManager.RINGER_MODE_SILENT) {
                closeCall();
            }

            delayedQuit(2 * 1000);

            new AppPrefs(mContext).setPreferenceStringValue("last_call_memo", "");
            if (mSM) {
                mSM = false;
                mSMStart = false;
            }

            if (SipService.pjService != null && SipService.pjService.mediaManager != null) {
                SipService.pjService.mediaManager.stopRing();
            }

            return;
        case SipCallSession.InvState.INCOMING:
        case SipCallSession.InvState.EARLY:
        case SipCallSession.InvState.CALLING: {
            if (wakeLock != null && !wakeLock.isHeld()) {
                Log.d(THIS_FILE, "Acquire wake up lock");
                wakeLock.acquire();
            }

            // Screen stays on for incoming calls, proximity lock for outgoing ones
            if (proximityWakeLock != null) {
                if (currentCall.isIncoming()) {
                    if (proximityWakeLock.isHeld()) {
                        proximityWakeLock.release();
                    }
                } else {
                    if (!proximityWakeLock.isHeld()) {
                        proximityWakeLock.acquire();
                    }
                }
            }
            break;
        }

        case SipCallSession.InvState.CONFIRMED: {
            if (wakeLock != null && wakeLock.isHeld()) {
                Log.d(THIS_FILE, "Releasing wake up lock - confirmed");
                wakeLock.release();
            }

            if (proximityWakeLock != null && !proximityWakeLock.isHeld()) {
                if (powerManager.isScreenOn()) {
                    proximityWakeLock.acquire();
                }
            }
            if (app.isAd) {
                rlBanner.setVisibility(View.VISIBLE);
            } else {
                rlBanner.setVisibility(View.INVISIBLE);
            }

            if (mSipService != null) {
                try {
                    SipCallSession[] calls = mSipService.getCalls();
                    if (calls != null && calls.length > 0) {
                        for (SipCallSession callInfo : calls) {
                            if (callInfo.isActive() && !callInfo.isIncoming()) {
                                if (callInfo.getCallId() == currentCall.getCallId()) {
                                    inCallControls.setBtnReturnReplaceVisible();
                                    break;
                                }
                            }
                        }
                    }
                } catch (RemoteException e) {
                    Log.e(THIS_FILE, "Not able to retrieve calls");
                }
            }

            break;
        }
        }

        if (currentCall != null) {
            currentCall.getMediaStatus();
        }

        Log.d(THIS_FILE, "we leave the update ui function");
    }

    private void updateUIFromMedia() {
        if (SipService.pjService != null && SipService.pjService.mediaManager != null && mSipService != null) {
            MediaManager.MediaState mediaState = SipService.pjService.mediaManager.getMediaState();
            Log.d(THIS_FILE, "Media update ....");
            if (!mediaState.equals(lastMediaState)) {
                lastMediaState = mediaState;
                inCallControls.setMediaState(mediaState);
            }
        }
    }

    private void updateUIFromTimer() {
        if (mSipService == null) {
            return;
        }
        getCurrentCallInfo();
    }

    @Override
    public void onTrigger(int what, final SipCallSession call) {
        if (skipInput) {
            return;
        }
        Log.d(THIS_FILE, "In Call Activity is triggered:" + what);
        Log.d(THIS_FILE, "We have a current call : " + call);
        Log.d(THIS_FILE, "call.getCallId() : " + call.getCallId());

        int callId = 0;
        try {
            switch (what) {
                case 1: // clear call
                case 3: // decline
                    Log.i(THIS_FILE, "CLEAR_CALL");

                    if (mSipService != null) {
                        inCallInfo.setHangup();
                        inCallControls.setHangup();

                        if (call != null
                                && call.getCallId() != SipCallSession.INVALID_CALL_ID) {
                            Thread th = new Thread() {
                                @Override
                                public void run() {
                                    try {
                                        mSipService.hangup(-1, 0);
                                        delayedQuit(2 * 1000);

                                        if (what == 3) {
                                            pushResponse("DECLINE");
                                        }
                                    } catch (RemoteException e) {
                                        e.printStackTrace();
                                    }
                                }
                            };
                            th.setPriority(Thread.MIN_PRIORITY);
                            th.start();
                        } else {
                            finish();
                        }
                    }
                    break;
                case 2: // take call
                    Log.i(THIS_FILE, "TAKE_CALL");

                    if (mSipService != null) {
                        inCallInfo.setAnswer();

                        if (call != null
                                && call.getCallId() != SipCallSession.INVALID_CALL_ID) {
                            final int callIdx = call.getCallId();
                            Thread th = new Thread() {
                                @Override
                                public void run() {
                                    try {
                                        mSipService.answer(callIdx, 200);
                                        pushResponse("TAKE");
                                    } catch (RemoteException e) {
                                        e.printStackTrace();
                                    }
                                }
                            };
                            th.setPriority(Thread.MIN_PRIORITY);
                            th.start();
                        }
                    }
                    break;
                case 4:
                case 5: {
                    ViewGroup unlockerContainer = (ViewGroup) inCallControls.findViewById(R.id.call_container_controls);
                    unlockerContainer.bringToFront();
                    break;
                }
                case 6: // mute on
                case 7: // mute off
                    if (mSipService != null) {
                        mSipService.setMicrophoneMute((what == 6));
                    }
                    break;
                case 10: // speaker on
                case 11: // speaker off
                    if (mSipService != null) {
                        mSipService.setSpeakerphoneOn((what == 10));
                    }
                    break;
                case 12: // details
                    isShowDetails = !isShowDetails;
                    break;
                case 13: { // hold
                    if (mSipService != null && call != null
                            && call.getCallId() != SipCallSession.INVALID_CALL_ID) {
                        if (call.getMediaStatus() == SipCallSession.MediaState.LOCAL_HOLD
                                || call.getMediaStatus() == SipCallSession.MediaState.NONE) {
                            mSipService.reinvite(call.getCallId(), true);
                        } else {
                            mSipService.hold(call.getCallId());
                        }
                    }
                    break;
                }
                case 15: { // record
                    toggleRec();
                    break;
                }
                case 16: { // contact
                    String number = getCallNumber();
                    if (number != null && SipUri.isPhoneNumber(number)) {
                        contactAdd(number);
                    }
                    break;
                }
                case 18: {
                    Log.i(THIS_FILE, "RETURN_ON");
                    if (mSipService == null) {
                        break;
                    }
                    try {
                        SipCallSession[] calls = mSipService.getCalls();
                        if (calls != null && calls.length > 0) {
                            for (SipCallSession callInfo : calls) {
                                Log.i(THIS_FILE, "getActiveCallInProgress getCallId:" + callInfo.getCallId());
                                Log.i(THIS_FILE, "getActiveCallInProgress getCallState:" + callInfo.getCallState());
                                Log.i(THIS_FILE, "getActiveCallInProgress getLastStatusText:" + callInfo.getLastStatusText());
                                Log.i(THIS_FILE, "getActiveCallInProgress getLastStatus:" + callInfo.getLastStatus());
                                Log.i(THIS_FILE, "getActiveCallInProgress getMediaStatus:" + callInfo.getMediaStatus());
                                Log.i(THIS_FILE, "getActiveCallInProgress getRemoteContact:" + callInfo.getRemoteContact());
                                Log.i(THIS_FILE, "getActiveCallInProgress isIncoming:" + callInfo.isIncoming());
                                Log.i(THIS_FILE, "getActiveCallInProgress isActive:" + callInfo.isActive());
                                Log.i(THIS_FILE, "getActiveCallInProgress isSecure:" + callInfo.isSecure());
                                Log.i(THIS_FILE, "getActiveCallInProgress getConnectStart:" + callInfo.getConnectStart());
                                Log.i(THIS_FILE, "getActiveCallInProgress getAccId:" + callInfo.getAccId());
                                Log.i(THIS_FILE, "getActiveCallInProgress callStart:" + callInfo.callStart);
                            }
                        }
                    } catch (RemoteException e) {
                        Log.e(THIS_FILE, "Not able to retrieve calls");
                    }
                    break;
                }
                case 19: {
                    Log.i(THIS_FILE, "RETURN_OFF");
                    break;
                }
                case 20: {
                    Log.i(THIS_FILE, "RETURN_SEND");
                    String strMsg = inCallControls.getReturnCallNumber();

                    if (strMsg.length() > 3) {
                        doSipCall(strMsg);
                    }
                    break;
                }
                case 21: {
                    Log.i(THIS_FILE, "RETURN_CANCEL");

                    if (mSipService == null) {
                        break;
                    }

                    try {
                        SipCallSession[] calls = mSipService.getCalls();
                        if (calls != null && calls.length > 0) {
                            int activeCallIdMine = 0;
                            int activeCallIdYour = 0;
                            for (SipCallSession callInfo : calls) {
                                Log.i(THIS_FILE, "getActiveCallInProgress getCallId:" + callInfo.getCallId());
                                Log.i(THIS_FILE, "getActiveCallInProgress getCallState:" + callInfo.getCallState());
                                Log.i(THIS_FILE, "getActiveCallInProgress getLastStatusText:" + callInfo.getLastStatusText());
                                Log.i(THIS_FILE, "getActiveCallInProgress getLastStatus:" + callInfo.getLastStatus());
                                Log.i(THIS_FILE, "getActiveCallInProgress getMediaStatus:" + callInfo.getMediaStatus());
                                Log.i(THIS_FILE, "getActiveCallInProgress getRemoteContact:" + callInfo.getRemoteContact());
                                Log.i(THIS_FILE, "getActiveCallInProgress isIncoming:" + callInfo.isIncoming());
                                Log.i(THIS_FILE, "getActiveCallInProgress isActive:" + callInfo.isActive());
                                Log.i(THIS_FILE, "getActiveCallInProgress isSecure:" + callInfo.isSecure());
                                Log.i(THIS_FILE, "getActiveCallInProgress getConnectStart:" + callInfo.getConnectStart());
                                Log.i(THIS_FILE, "getActiveCallInProgress getAccId:" + callInfo.getAccId());
                                Log.i(THIS_FILE, "getActiveCallInProgress callStart:" + callInfo.callStart);

                                if (callInfo.isActive()) {
                                    if (callInfo.isIncoming()) {
                                        activeCallIdMine = callInfo.getCallId();
                                    } else {
                                        activeCallIdYour = callInfo.getCallId();
                                    }
                                }
                            }
                            callId=activeCallIdYour;
                        }
                    } catch (RemoteException e) {
                        Log.e(THIS_FILE, "Not able to retrieve calls");
                    }

                    if (call != null
                            && call.getCallId() != SipCallSession.INVALID_CALL_ID) {
                        final int idx = callId;
                        Thread th = new Thread() {
                            @Override
                            public void run() {
                                try {
                                    Log.i(THIS_FILE, "RETURN_CANCEL:"+idx);
                                    mSipService.hangup(idx, 0);
                                } catch (RemoteException e) {
                                    e.printStackTrace();
                                }
                            }
                        };
                        th.setPriority(Thread.MIN_PRIORITY);
                        th.start();
                    }
                    break;
                }
                case 22: { // transfer incoming call onto the outgoing one
                    if (mSipService == null) {
                        break;
                    }

                    int activeCallIdMine = 0;
                    int activeCallIdYour = 0;
                    try {
                        SipCallSession[] calls = mSipService.getCalls();
                        if (calls != null && calls.length > 0) {
                            for (SipCallSession callInfo : calls) {
                                Log.i(THIS_FILE, "getActiveCallInProgress getCallId:" + callInfo.getCallId());
                                Log.i(THIS_FILE, "getActiveCallInProgress getCallState:" + callInfo.getCallState());
                                Log.i(THIS_FILE, "getActiveCallInProgress getLastStatusText:" + callInfo.getLastStatusText());
                                Log.i(THIS_FILE, "getActiveCallInProgress getLastStatus:" + callInfo.getLastStatus());
                                Log.i(THIS_FILE, "getActiveCallInProgress getMediaStatus:" + callInfo.getMediaStatus());
                                Log.i(THIS_FILE, "getActiveCallInProgress getRemoteContact:" + callInfo.getRemoteContact());
                                Log.i(THIS_FILE, "getActiveCallInProgress isIncoming:" + callInfo.isIncoming());
                                Log.i(THIS_FILE, "getActiveCallInProgress isActive:" + callInfo.isActive());
                                Log.i(THIS_FILE, "getActiveCallInProgress isSecure:" + callInfo.isSecure());
                                Log.i(THIS_FILE, "getActiveCallInProgress getConnectStart:" + callInfo.getConnectStart());
                                Log.i(THIS_FILE, "getActiveCallInProgress getAccId:" + callInfo.getAccId());
                                Log.i(THIS_FILE, "getActiveCallInProgress callStart:" + callInfo.callStart);

                                if (callInfo.isActive()) {
                                    if (callInfo.isIncoming()) {
                                        activeCallIdMine = callInfo.getCallId();
                                    } else {
                                        activeCallIdYour = callInfo.getCallId();
                                    }
                                }
                            }
                        }
                    } catch (RemoteException e) {
                        Log.e(THIS_FILE, "Not able to retrieve calls");
                    }
                    doSipXfer(activeCallIdMine, activeCallIdYour);
                    break;
                }
            }
        } catch (RemoteException e) {
            Log.e(THIS_FILE, "Was not able to call service method", e);
        }
    }

    @Override
    public void onTrigger(int keyCode, int dtmfToneType) {
        Log.d(THIS_FILE, "keyCode:" + keyCode + ", dialTone:" + dtmfToneType);
        if (mSipService != null) {

            SipCallSession call = getCurrentCallInfo();
            if (call != null && !(call.getCallId() == SipCallSession.INVALID_CALL_ID)) {
                if (keyCode == -1013) {
                    goContacts();
                } else {
                    try {
                        if (mPrefs.getPreferenceBooleanValue("RETURN_ENABLED") == true) {
                            // bypass
                        } else {
                            mSipService.sendDtmf(call.getCallId(), keyCode);
                        }
                        dialFeedback.giveFeedback(dtmfToneType);
                    } catch (RemoteException e) {
                        Log.e(THIS_FILE, "Was not able to send dtmf tone", e);
                    }
                }
            }
        }
    }

    private void goContacts() {

        Intent _intent = new Intent(this, Contacts.class);
        _intent.putExtra("SelectType", 0);
        startActivityForResult(_intent, SMS_SELECT_CONTACT);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (proximitySensorTracked && !isFirstRun) {
            // Check if call is on
            int tmpCnt = 0;
            if (callsInfo != null) {
                for (SipCallSession call : callsInfo) {
                    int state = call.getCallState();
                    boolean stateInUse = (state == SipCallSession.InvState.CONFIRMED
                            || state == SipCallSession.InvState.CONNECTING
                            || state == SipCallSession.InvState.CALLING
                            || (state == SipCallSession.InvState.EARLY && !call
                            .isIncoming()));
                    tmpCnt |= stateInUse ? 1 : 0;
                    if (tmpCnt != 0) {
                        break;
                    }
                }
            }
            float distance = event.values[0];
            final boolean covered = (distance >= 0.0 && distance < PROXIMITY_THRESHOLD && distance < event.sensor
                    .getMaximumRange());
            Log.d(THIS_FILE, "Distance is now " + distance);
            if (tmpCnt != 0 && covered) {
                // Disable touch events etc..
                skipInput = true;
                mainFrame.setVisibility(View.INVISIBLE);
                inCallControls.setVisibility(View.INVISIBLE);

                getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
            } else {
                skipInput = false;
                mainFrame.setVisibility(View.VISIBLE);
                inCallControls.setVisibility(View.VISIBLE);

                getWindow().addFlags(
                        WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN
                                | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
                getWindow().clearFlags( WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
        }

        if (isFirstRun) {
            isFirstRun = false;
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // While the screen is covered only the volume keys are handled here
        if (skipInput && (keyCode != KeyEvent.KEYCODE_VOLUME_UP && keyCode != KeyEvent.KEYCODE_VOLUME_DOWN)) {
            // Just don't touch anything
            return super.onKeyDown(keyCode, event);
        }

        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                return true;
            case KeyEvent.KEYCODE_CALL:
            case KeyEvent.KEYCODE_ENDCALL:
                return inCallControls.onKeyDown(keyCode, event);
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_VOLUME_DOWN: {
                Log.d(THIS_FILE, "onKeyDown: Volume button pressed");
                int stream = (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) ? AudioManager.ADJUST_LOWER
                        : AudioManager.ADJUST_RAISE;
                SipCallSession currentCall = getCurrentCallInfo();
                if (currentCall != null || mSipService == null) {
                    if (mSipService != null) {
                        try {
                            mSipService.adjustVolume(currentCall, stream, AudioManager.FLAG_SHOW_UI);
                        } catch (RemoteException e) {
                            Log.e(THIS_FILE, "Can't adjust volume", e);
                        }
                    }
                    return true;
                }
                break;
            }
            case KeyEvent.KEYCODE_SEARCH:
                return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        switch (keyCode) {
        case KeyEvent.KEYCODE_CALL:
        case KeyEvent.KEYCODE_ENDCALL:
        case KeyEvent.KEYCODE_VOLUME_UP:
        case KeyEvent.KEYCODE_VOLUME_DOWN:
        case KeyEvent.KEYCODE_SEARCH:
            // Keep them for us
            return true;
        }

        return super.onKeyUp(keyCode, event);
    }

    public boolean checkBackPressed() {
        if (mSipService != null) {
            if (getCurrentCallInfo() != null) {
                Thread th = new Thread() {
                    @Override
                    public void run() {
                        try {
                            mSipService.hangup(-1, 0);
                            delayedQuit(2 * 1000);
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }
                };
                th.setPriority(Thread.MIN_PRIORITY);
                th.start();
                return true;
            }
        }
        return false;
    }

    private synchronized void delayedQuit(long delay) {
        Log.d(THIS_FILE, "delayedQuit : " + isQuitReq);

        if(isQuitReq) {// 중복 호출 방지
            return;
        }

        isQuitReq = true;
        DialMain.checkStack = true;

        handler.sendMessage(handler.obtainMessage(CMD_CLOSE));
        if (delay > 0) {
            mQuitHandler.postDelayed(mQuitRunnable, 1000);
        } else {
            handler.sendMessage(handler.obtainMessage(CMD_FINISH));
        }
    }

    private String getCallNumber() {
        if (mSipService == null) {
            return null;
        }

        SipCallSession call = getCurrentCallInfo();
        if (call == null) {
            return null;
        }

        String number = null;
        String remoteContact = call.getRemoteContact();
        if (null != remoteContact) {

            SipUri.ParsedSipContactInfos parsedInfo = SipUri.parseSipContact(remoteContact);
            SipUri.getDisplayedSimpleContact(remoteContact);
            number = parsedInfo.userName;

            CallerInfo info = CallerInfo.getCallerInfoFromSipUri(mContext, remoteContact);
            if (info != null) {
                if (info.name == null || info.name.length() == 0) {
                    String phoneNumber = info.phoneNumber;
                }
                if (info.callType == 2) {
                    return null;
                }
            }

        }
        return number;
    }
    private void contactAdd(String number) {
        boolean bIsInContact = false;
        long contactId = 0;

        Cursor cursor = ContactHelper.getContactsByPhoneNumber(mContext, number);
        if (cursor != null) {
            if ((cursor != null) && (cursor.getCount() > 0)) {
                if (cursor.moveToFirst()) {
                    contactId = cursor.getLong(cursor.getColumnIndex("_id"));
                    bIsInContact = true;
                }
            }
            cursor.close();
        }

        ContactsDataContainer.clearContactsList();

        if (!bIsInContact) { // 아니다 주소록에 없다

            Intent intent = new Intent();
            intent.setAction("com.android.contacts.action.SHOW_OR_CREATE_CONTACT");// addanewcontact
            intent.addCategory("android.intent.category.DEFAULT");
            intent.setData(Uri.fromParts("tel", number, null));
            intent.putExtra("com.android.contacts.action.FORCE_CREATE", true);

            if (number.startsWith("01")) {
                intent.putExtra("data2",
                        ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
            } else {
                intent.putExtra("data2",
                        ContactsContract.CommonDataKinds.Phone.TYPE_OTHER);
            }

            startActivity(intent);
        } else {

            Intent intent = new Intent(Intent.ACTION_EDIT);
            Uri personUri = ContentUris.withAppendedId(
                    ContactsContract.Contacts.CONTENT_URI, contactId);
            intent.setData(personUri);

            startActivity(intent);

        }
    }

    private void toggleRec() {
        Log.d(THIS_FILE, "toggleRec");

        if (mSipService != null) {
            SipCallSession call = getCurrentCallInfo();
            if (call != null && !(call.getCallId() == SipCallSession.INVALID_CALL_ID)) {
                try {
                    mSipService.sendDtmf2(call.getCallId(), "*3");
                } catch (RemoteException e) {
                    Log.e(THIS_FILE, "Was not able to send dtmf tone", e);
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
        case SMS_SELECT_CONTACT: {
            if (resultCode == RESULT_OK) {
                String number = data.getStringExtra("PhoneNumber");
                number = number.replace("-", "");
                if (number.trim().length() > 0) {

                    inCallControls.setNumber(number);
                }
            }
            break;
        }

        case SELECT_CALLS:
            if (resultCode == RESULT_OK) {
                String str = data.getStringExtra("MEMO");
                if (str.length() > 0) {

                }
            }
            break;
        default:

        }
    }

    private String postAdInfo() {
        String mAdUrl = null;

        String userId = mPrefs.getPreferenceStringValue("user_id");
        String url = mPrefs.getPreferenceStringValue("url_ad_info");


        mAdUrl = String.format("%s?name=%s", url, userId);
        Log.d(THIS_FILE, "AD INFO URL=" + mAdUrl);

        String result = null;

        try {
            HttpClient httpClient = new HttpsClient(this);
            HttpParams httpParameters = httpClient.getParams();
            HttpConnectionParams.setConnectionTimeout(httpParameters, 5 * 1000);
            HttpConnectionParams.setSoTimeout(httpParameters, 5 * 1000);


            HttpPost httpPost = new HttpPost(mAdUrl);
            String ua = ServicePrefs.getUserAgent();
            httpPost.setHeader("User-Agent", ua);

            Log.d(THIS_FILE, "HTTPS POST EXEC");
            HttpResponse response = httpClient.execute(httpPost);

            BufferedReader rd = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
            StringBuilder sb = new StringBuilder();

            String line;
            while ((line = rd.readLine()) != null) {
                sb.append(line);
            }
            rd.close();

            result = sb.toString();
        } catch (ClientProtocolException e) {
            Log.e(THIS_FILE, "ClientProtocolException", e);
        } catch (Exception e) {
            Log.e(THIS_FILE, "Exception", e);
        }

        return result;
    }

    private int requestAdInfo () {
        Log.d(THIS_FILE,"REQUEST AD INFO : START");
        String result = postAdInfo();
        Log.d(THIS_FILE,"REQUEST AD INFO : END");
        Log.d(THIS_FILE,"RESULT : " + result);
        if(result == null || result.length() == 0) {
            return -1;
        }
        int iResult = -1;

        try {
            JSONObject json = new JSONObject(result);
            JSONObject jsonresponse = json.getJSONObject("RESPONSE");

            String strResult = "";
            String strError = "";
            String strType = "";

            strResult = jsonresponse.getString("RES_CODE");
            Log.d("RES_CODE",strResult);
            strType = jsonresponse.getString("RES_TYPE");
            Log.d("RES_TYPE ",strType);
            strError = jsonresponse.getString("RES_DESC");
            Log.d("RES_DESC ",strError);


            if(jsonresponse.getInt("RES_CODE") == 0) // 성공
            {
                JSONObject jsonObject = json.getJSONObject("AD_INFO");
                if(jsonObject == null) { // 정상적인 json 파일이 아닙니다.

                    return -1;
                }

                adItems = new ArrayList<AdItem>();

                app.isAd = false;

                JSONArray adItemArray = jsonObject.getJSONArray("ITEMS");
                if (adItemArray == null) // 정상적인 json 파일이 아닙니다.
                {
                    android.util.Log.i(THIS_FILE, "adItemArray == null");
                    return -1;
                }
                new AdItem();
                for (int i = 0; i < adItemArray.length(); i++) {
                    String adName = adItemArray.getJSONObject(i).getString("AD_NAME").toString();
                    String imgUrl = adItemArray.getJSONObject(i).getString("IMG_URL").toString();
                    String adUrl = adItemArray.getJSONObject(i).getString("AD_URL").toString();

                    AdItem adItem = new AdItem();
                    adItem.setAdName(adName);
                    adItem.setImgUrl(imgUrl);
                    adItem.setAdUrl(adUrl);

                    adItems.add(adItem);
                    Log.d(THIS_FILE, "AD_NAME=" + adName);
                    Log.d(THIS_FILE, "IMG_URL=" + imgUrl);
                    Log.d(THIS_FILE, "AD_URL=" + adUrl);
                }

                if(adItems.size() > 0) {

                    mAdUrl = adItems.get(mAdImgIndex).getAdUrl();
                    mAdName = adItems.get(mAdImgIndex).getAdName();

                    ImageLoader.getInstance().displayImage(adItems.get(mAdImgIndex).getImgUrl(), imgBanner, options, animateFirstListener);
                    app.isAd = true;
                } else {
                    app.isAd = false;
                }

                android.util.Log.i(THIS_FILE,"requestAdInfo app.isAd : "+app.isAd);

                iResult = 0;
            }
            else
            {
                Log.d(THIS_FILE, strType + "ERROR =" + strError);
                iResult = -1;
            }

        } catch (Exception e) {
            Log.e(THIS_FILE,"JSON:",e);
            iResult = -1;
        }
        return iResult;
    }


    static class AnimateFirstDisplayListener extends SimpleImageLoadingListener {

        static final List<String> displayedImages = Collections.synchronizedList(new LinkedList<String>());

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            if (loadedImage != null) {
                ImageView imageView = (ImageView) view;
                boolean firstDisplay = !displayedImages.contains(imageUri);
                if (firstDisplay) {
                    FadeInBitmapDisplayer.animate(imageView, 500);
                    displayedImages.add(imageUri);
                }
            }
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        Log.i(THIS_FILE, "onWindowFocusChanged : "+hasFocus);

        if(hasFocus) {
            if(app.isAd) {
                ViewGroup.LayoutParams vp = imgBanner.getLayoutParams();
                double width = rlBanner.getWidth();
                vp.height = (int) (width * 0.15625);
                imgBanner.setLayoutParams(vp);
            }
        }

        super.onWindowFocusChanged(hasFocus);
    }

    private void pushResponse(String callType) {
        long curr = System.currentTimeMillis();

        DBManager m_dbManager = new DBManager(mContext);

        try {
            m_dbManager.open();

            AppPrefs prefs = new AppPrefs(mContext);
            String dispNum = prefs.getPreferenceStringValue("user_id");

            TelephonyManager telManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
            String user070 = telManager.getLine1Number();

            String topTitle =  InCallInfo.getPhoneNumber();

            if (topTitle != null) {
                topTitle = topTitle.replace("-", "");
            }

            m_dbManager.insertPushRecord(new PushRecordData(0L, 0L, curr, "", "CALL", topTitle, dispNum, user070, callType));

            m_dbManager.close();
            m_dbManager = null;
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    private void closeCall() {

        Vibrator mVibrator = (Vibrator)this.getSystemService(Context.VIBRATOR_SERVICE);

        mVibrator.vibrate(1000);

    }
    private int sendSmsMessage(String receiver, String content, ArrayList<Bitmap> fileList) {

        DBManager m_dbManager = new DBManager(mContext);
        final String dstAddr = receiver;
        final String sendMsg = content;

        try {
            m_dbManager.open();

            String name = ContactHelper.getContactsNameByPhoneNumber(mContext, receiver);
            if (name == null) {
                name = receiver;
            }

            insertSmsList(m_dbManager, "me", receiver, name, content, fileList);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        m_dbManager.close();

        final ArrayList mediaFileMsg = new ArrayList<>();
        new Thread() {
            @Override
            public void run() {

                int res = Sms.sendMessageToServer(mContext, dstAddr, sendMsg, mediaFileMsg);
                if (res < 0) {

                    String pushMsg;

                    if (res == -2) {
                        pushMsg = "did";
                    } else if (res == -3) {
                        pushMsg = "balance";
                    } else if (res == -4) {
                        pushMsg = "expired";
                    } else if (res == -5) {
                        pushMsg = "verified";
                    } else if (res == -6) {
                        pushMsg = "status";
                    } else {
                        pushMsg = "";
                    }

                    Sms.deleteItem(mContext, smsMid);
                    Sms.updateDeleteList(mContext, dstAddr);

                    runOnUiThread(new Runnable() {
                        public void run() {
                            Sms.AlertFail(mContext, pushMsg);
                        }
                    });
                }
            }
        }.start();

        return 0;
    }

    private long insertSmsList(DBManager m_dbManager, String sender, String receiver, String receiverName, String body, ArrayList<Bitmap> mediaFileMsg) {

        long seq = 0;
        String name = ContactHelper.getContactsNameByPhoneNumber(mContext, receiver);

        int newMsgCount = m_dbManager.getSmsNewMsgCount(receiver);

        if (m_dbManager.existSmsList(receiver)) {
            m_dbManager.updateSmsList(receiver, name, body, 2, newMsgCount);
        } else {
            m_dbManager.insertSmsList(new SmsListData(1, receiver, receiverName, 2, body, name, System.currentTimeMillis(), newMsgCount));
        }

        // my number insert
        String myNumber = ServicePrefs.mUser070;

        // message insert
        long now = System.currentTimeMillis();
        SmsMsgData m_smsData = new SmsMsgData(0, sender, receiver, myNumber, 2, 0, "", body, now);
        seq = m_dbManager.insertSmsMsg(m_smsData);
        smsMid = (int)seq;

        return seq;
    }
    private void init() {
    }

}
