/*
 * Shows a draggable floating overlay window with the name, phone number and description carried by
 * the start intent, and records each start as a row in the local database. onCreate inflates the
 * layout, adds it to the window manager, looks up the text and close views and arms a 10-second
 * auto-close timer. onStartCommand then fills the views from the intent extras and logs a "START"
 * record. Either the close button or the timer cancels the notification whose id came in the
 * intent and stops the service, and onDestroy removes the overlay window.
 */
package com.quaririo.service;

import android.Manifest;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.SQLException;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import com.quaririo.db.DBManager;
import com.quaririo.db.PushRecordData;
import com.quaririo.maaltalk.R;
import com.quaririo.utils.AppPrefs;
import com.quaririo.utils.DebugLog;

public class PopupService extends Service {
    private static final String THIS_FILE = "POPUP SERVICE";
    private Context mContext;

    private WindowManager mManager;
    private WindowManager.LayoutParams mParams;
    private View mView;

    private TextView mTextName;
    private TextView mTextPhone;
    private TextView mTextDesc;
    private ImageButton mButtonClose;

    private String mName;
    private String mNumber;
    private String mDesc;
    private int mId;

    private Handler autoCloseHandler = null;
    private Runnable autoCloseRunnable = null;

    private NotificationManager mNotificationManager = null;

    private int MAX_X = -1;
    private int MAX_Y = -1;

    private int PREV_X;
    private int PREV_Y;

    private float START_X;
    private float START_Y;

    /**
     * Replaces any pending timer with one that, after lDelay milliseconds, cancels notification
     * mId, drops the notification manager and stops the service. The Handler binds to the calling
     * thread's looper, the main thread when called from onCreate, so the runnable runs there.
     */
    private void setAutoClose(long lDelay)
    {
        // Cancelling first keeps at most one timer pending, so a second call restarts the
        // countdown instead of adding a second stop.
        cancelAutoClose();

        autoCloseRunnable = new Runnable() {
            @Override
            public void run() {
                mNotificationManager.cancel(mId);
                mNotificationManager = null;
                stopService();
            }
        };

        autoCloseHandler = new Handler();
        autoCloseHandler.postDelayed(autoCloseRunnable, lDelay);
    }

    /**
     * Removes the pending runnable and drops both references; when nothing is armed it does
     * nothing.
     */
    private void cancelAutoClose()
    {
        if (autoCloseHandler != null) {
            if (autoCloseRunnable != null) {
                autoCloseHandler.removeCallbacks(autoCloseRunnable);
                autoCloseRunnable = null;
            }
            autoCloseHandler = null;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Missing NAME and PHONE become empty strings below, DESC is shown as given, and a missing
        // ID gives 0, which is then the notification id cancelled on close.
        mName = intent.getStringExtra("NAME");
        mNumber = intent.getStringExtra("PHONE");
        mDesc = intent.getStringExtra("DESC");
        mId = intent.getIntExtra("ID", 0);

        if (mName == null) mName = "";
        if (mNumber == null) mNumber = "";

        // These views exist because onCreate always runs before the first onStartCommand; a
        // repeated start only overwrites the text and leaves the auto-close countdown from
        // onCreate running.
        mTextName.setText(mName);
        mTextPhone.setText(mNumber);
        mTextDesc.setText(mDesc);
        // One push record is written per start command, so repeated starts give repeated rows.
        pushResponse("START");
        // Not sticky: a restart after the process died would come without the intent this reads.
        return START_NOT_STICKY;
    }

    /**
     * On press the listener stores the raw screen position and the window's current offset; on
     * move it sets the offset to that stored offset plus the finger's travel. A press at (100,200)
     * with offset (0,0) followed by a move to (130,260) gives offset (30,60). Returning false lets
     * the view's own touch handling run as well.
     */
    private View.OnTouchListener mViewTouchListener = new View.OnTouchListener(){

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()){
                case MotionEvent.ACTION_DOWN :
                    // MAX_X stays -1 until the first press, by which time the view has been laid
                    // out and has a real width and height.
                    if (MAX_X == -1)
                        setMaxPosition();

                    START_X = event.getRawX();
                    START_Y = event.getRawY();
                    // With CENTER gravity, x and y are offsets from the screen centre, so the
                    // window starts centred at (0,0).
                    PREV_X = mParams.x;
                    PREV_Y = mParams.y;
                    break;

                case MotionEvent.ACTION_UP :
                    float xDiff = event.getRawX() - START_X;
                    float yDiff = event.getRawY() - START_Y;
                    if (Math.abs(xDiff) < 30 && Math.abs(yDiff) < 30) {
                    }
                    break;

                case MotionEvent.ACTION_MOVE :
                    int x =(int) (event.getRawX() - START_X);
                    int y =(int) (event.getRawY() - START_Y);
                    mParams.x = PREV_X + x;
                    mParams.y = PREV_Y + y;
                    // Each move pushes the new offset to the window manager so the overlay follows
                    // the finger.
                    mManager.updateViewLayout(mView, mParams);
                    break;
            }
            return false;
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();

        mContext = this;

       LayoutInflater layoutInflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
       // Inflated with no parent because the view becomes the root of its own window, added below.
       mView = layoutInflater.inflate(R.layout.popup_floating, null);
       mView.setOnTouchListener(mViewTouchListener);

       // From Android O on, app overlays must use TYPE_APPLICATION_OVERLAY; earlier releases use
       // the system error type. FLAG_NOT_FOCUSABLE keeps key focus with other windows and passes
       // touches outside the popup to them, and the other flags let it show over and wake the lock
       // screen.
       mParams = new WindowManager.LayoutParams(
               WindowManager.LayoutParams.WRAP_CONTENT,
               WindowManager.LayoutParams.WRAP_CONTENT,
               Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_SYSTEM_ERROR,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                        WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                        WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                        WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD,
                        PixelFormat.TRANSLUCENT
       );

       mParams.gravity = Gravity.CENTER;

       mManager = (WindowManager) getSystemService(WINDOW_SERVICE);
       mManager.addView(mView, mParams);

       mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

       mTextName = (TextView)mView.findViewById(R.id.mto_name);
       mTextPhone = (TextView)mView.findViewById(R.id.mto_phone);
       mTextDesc = (TextView)mView.findViewById(R.id.mto_desc);
       mButtonClose = (ImageButton) mView.findViewById(R.id.mto_close);

       // Does what the timer does, but first cancels the timer so it cannot fire after the service
       // has stopped.
       mButtonClose.setOnClickListener(new View.OnClickListener() {
           @Override
           public void onClick(View v) {
               cancelAutoClose();
               mNotificationManager.cancel(mId);
               mNotificationManager = null;
               stopService();
           }
       });

       // 10 * 1000 ms, so the popup closes itself after 10 seconds unless closed earlier.
       setAutoClose(10 * 1000);
    }

    /**
     * Stops this service through an explicit intent; it takes no argument, so it overloads the
     * inherited stopService(Intent) instead of overriding it.
     */
    private void stopService()
    {
        Intent service  = new Intent(this, PopupService.class);
        stopService(service);
    }

    /**
     * Stores display size minus view size: a 1080-pixel-wide display and a 600-pixel-wide view
     * give MAX_X 480.
     */
    private void setMaxPosition(){
        DisplayMetrics mrtrics = new DisplayMetrics();
        mManager.getDefaultDisplay().getMetrics(mrtrics);
        MAX_X = mrtrics.widthPixels - mView.getWidth();
        MAX_Y = mrtrics.heightPixels - mView.getHeight();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The null check and reset keep removeView from running twice for the same view.
        if (mView != null){
            WindowManager manager = (WindowManager)getSystemService(WINDOW_SERVICE);
            manager.removeView(mView);
            mView = null;
        }
    }

    /**
     * Writes one push-event row holding the current time, type "MTO", the number from the intent,
     * the stored user id, this device's line number and the action.
     */
    private void pushResponse(String action){

        DebugLog.d("msg action --> " + action);

        long ts = System.currentTimeMillis();

        DBManager dbm = new DBManager(mContext);
        try{
            dbm.open();

            AppPrefs preferences = new AppPrefs(mContext);
            String userID = preferences.getPreferenceStringValue("user_id");

            TelephonyManager tMgr = (TelephonyManager)mContext.getSystemService(Context.TELEPHONY_SERVICE);
            String strNumber;
            // Up to Android P the line number is governed by READ_PHONE_STATE, later by
            // READ_PHONE_NUMBERS; without the permission the literal "Not Found" is stored.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P){
                strNumber = (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) ? tMgr.getLine1Number() : "Not Found";
            }else{
                strNumber = (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_NUMBERS) == PackageManager.PERMISSION_GRANTED) ? tMgr.getLine1Number() : "Not Found";
            }

            PushRecordData pushRecordData = new PushRecordData(0L, 0L, ts, "", "MTO", mNumber, userID, strNumber, action);
            dbm.insertPushRecord(pushRecordData);

            dbm.close();

        } catch (SQLException e) {
            e.printStackTrace();
        }
    }
}
