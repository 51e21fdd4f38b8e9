package com.quaririo.service;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.Settings;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.quaririo.maaltalk.R;
import com.quaririo.utils.DebugLog;

import java.text.SimpleDateFormat;
import java.util.TimeZone;

/**
 * Floating reminder of a bridge call, shown over the dialer that the bridge screen (DialBridge2)
 * opened for it. Extras: CID (caller), TIME (when the call came, ms), dial_number (the number to
 * dial to take it), NAME (caller's name), ID (the bridge notification, cancelled on close).
 * A tap dials dial_number again; the close button or the end of the bridge's 60 s closes it.
 * It needs the "display over other apps" permission and ends at once without it.
 */
public class BridgePopupService extends Service {

    private static final long BRIDGE_EXPIRED_TIME = 60 * 1000;

    private WindowManager mManager;
    private View mView = null;
    private TextView mTextName;
    private TextView mTextPhone;
    private TextView mTextDesc;

    private String mDialNumber;
    private int mId;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Runnable mAutoCloseRunnable = new Runnable() {
        @Override
        public void run() {
            close();
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null) {
            return START_NOT_STICKY;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(this)) {
            DebugLog.d("BridgePopupService no overlay permission");
            stopSelf();
            return START_NOT_STICKY;
        }
        String cid = intent.getStringExtra("CID");
        String name = intent.getStringExtra("NAME");
        long time = intent.getLongExtra("TIME", 0L);
        mDialNumber = intent.getStringExtra("dial_number");
        mId = intent.getIntExtra("ID", 0);
        if (cid == null) cid = "";
        if (name == null || name.length() == 0) name = cid;

        if (mView == null) {
            addPopupView();
        }
        SimpleDateFormat sdf = new SimpleDateFormat("aa hh:mm");
        sdf.setTimeZone(TimeZone.getTimeZone("Asia/Seoul"));
        mTextName.setText(name);
        mTextPhone.setText(cid);
        mTextDesc.setText(getString(R.string.svc_bridge_popup_desc, sdf.format(time > 0 ? time : System.currentTimeMillis())));

        long now = System.currentTimeMillis();
        long delay = time > 0 && time <= now ? Math.max(0, time + BRIDGE_EXPIRED_TIME - now) : BRIDGE_EXPIRED_TIME;
        mHandler.removeCallbacks(mAutoCloseRunnable);
        mHandler.postDelayed(mAutoCloseRunnable, delay);
        return START_NOT_STICKY;
    }

    private void addPopupView() {
        mView = LayoutInflater.from(this).inflate(R.layout.popup_floating, null);
        mTextName = (TextView) mView.findViewById(R.id.mto_name);
        mTextPhone = (TextView) mView.findViewById(R.id.mto_phone);
        mTextDesc = (TextView) mView.findViewById(R.id.mto_desc);
        mView.findViewById(R.id.mto_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
            }
        });
        mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mDialNumber != null && mDialNumber.length() > 0) {
                    Intent dial = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + mDialNumber));
                    dial.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(dial);
                }
                close();
            }
        });

        int type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                : WindowManager.LayoutParams.TYPE_PHONE;
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                type,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        mManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        mManager.addView(mView, params);
    }

    private void close() {
        if (mId != 0) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(mId);
        }
        stopSelf();
    }

    @Override
    public void onDestroy() {
        mHandler.removeCallbacks(mAutoCloseRunnable);
        if (mView != null) {
            mManager.removeView(mView);
            mView = null;
        }
        super.onDestroy();
    }
}
