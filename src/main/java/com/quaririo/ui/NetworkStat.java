/*
 * Shows the current call-quality level taken from SipService.RTT as an icon and text, refreshed
 * every second while the activity is bound to SipService. onResume binds; when the connection
 * arrives, the ISipService handle is stored and a Timer starts posting UPDATE_FROM_TIMER to the
 * main-thread handler, which redraws. A disconnect or onPause stops the timer and drops the
 * handle, so no refresh runs without a service. Any touch closes the activity.
 */
package com.quaririo.ui;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.TextView;

import com.quaririo.maaltalk.R;
import com.quaririo.sip.api.ISipService;
import com.quaririo.sip.api.SipProfileState;
import com.quaririo.sip.service.SipService;
import com.quaririo.utils.Log;

import java.util.Timer;
import java.util.TimerTask;

public class NetworkStat extends Activity {
	private static String THIS_FILE = "NETWORK STAT";

	private ImageView callUserAnt = null;
	private TextView mTextStat = null;
	private Timer connectTimer = null;
	private static final int UPDATE_FROM_TIMER = 1;
	
	
	// 1000ms Update
	private Handler handler = new Handler() {
		// Runs on the main thread, so the timer thread never touches views directly.
		public void handleMessage(Message msg) {
			if (msg.what == UPDATE_FROM_TIMER) {
				updateUIFromTimer();
			} else {
				super.handleMessage(msg);
			}
		}
	};

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.network_stat);

		// 인터넷 상태에 따른 아이콘
		callUserAnt = (ImageView) findViewById(R.id.call_user_ant);
		// 통화 권 상태 텍스트
		mTextStat = (TextView) findViewById(R.id.txt_stat);
	}

	@Override
	protected void onDestroy() {
		timerStop();
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		unbindFromService();
		super.onPause();
	}

	@Override
	protected void onResume() {
		bindToService();
		super.onResume();
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Any touch finishes the activity, and the event is still passed on.
		finish();
		return super.dispatchTouchEvent(ev);
	}
	
	/**
	 * Does nothing if a timer already exists. The first tick comes after 100 ms, then one every
	 * 1000 ms. It is synchronized with timerStop on the activity, so a start and a stop cannot
	 * interleave.
	 */
	private synchronized void timerStart() {
		if (connectTimer != null)
			return;

		try {
			connectTimer = new Timer();
			TimerTask connectUITimerTask = new TimerTask() {
				@Override
				public void run() {
					if (handler != null) {
						handler.sendMessage(handler.obtainMessage(UPDATE_FROM_TIMER));
					}
				}
			};
			connectTimer.schedule(connectUITimerTask, 100, 1000);
		} catch (Exception e) {

		}
	}

	private synchronized void timerStop() {
		if (connectTimer == null)
			return;
		// cancel stops further ticks and purge drops the cancelled task. The field is then cleared
		// so a later timerStart can create a new timer.
		connectTimer.cancel();
		connectTimer.purge();
		connectTimer = null;
	}
	
	private ISipService mSipService = null;
	/**
	 * Online means a service handle is held and account 0 reports isValidForCall; a
	 * RemoteException from the service counts as offline.
	 */
	private boolean checkOnline() {
		
		if (mSipService == null)
			return false;

		SipProfileState pjinfo = null;
		try {
			pjinfo = mSipService.getSipProfileState(0);
		} catch (RemoteException e) {
			e.printStackTrace();
			return false;
		}
		
		if (pjinfo != null && pjinfo.isValidForCall()) {
			return true;
		} else
			return false;
	}
	
	private void updateUIFromTimer() {

		if (checkOnline() == true) {
			
			int rtt = SipService.RTT;
			Log.d(THIS_FILE, "RTT : " + rtt);

			Resources res = getResources();
			String txtStat = res.getString(R.string.net_stat_offline);
			
			// Bands below 100, 150 and 200 pick levels 4, 3 and 2: an rtt of 130 shows img_call_3,
			// and 250 shows img_call_1.
			if (rtt < 100) {
				callUserAnt.setBackgroundResource(R.drawable.img_call_4);
				txtStat = res.getString(R.string.net_stat_4);
			} else if (rtt < 150) {
				callUserAnt.setBackgroundResource(R.drawable.img_call_3);
				txtStat = res.getString(R.string.net_stat_3);
			} else if (rtt < 200) {
				callUserAnt.setBackgroundResource(R.drawable.img_call_2);
				txtStat = res.getString(R.string.net_stat_2);
			} else {
				callUserAnt.setBackgroundResource(R.drawable.img_call_1);
				txtStat = res.getString(R.string.net_stat_1);
			}
			mTextStat.setText(txtStat + " (" + rtt + "ms)");
		}
		else {
			callUserAnt.setBackgroundResource(R.drawable.img_call_0);
			mTextStat.setText(this.getResources().getString(R.string.net_stat_offline));
		}
	}

	private ServiceConnection mSipConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The timer starts only once the binder arrives, so checkOnline has a handle to query.
			mSipService = ISipService.Stub.asInterface(service);
			timerStart();
		}
	
		public void onServiceDisconnected(ComponentName className) {
			// Should unbind at that point
			timerStop();
			mSipService = null;
		}
	};
	private boolean bindToService() {
		return bindService(new Intent(this, SipService.class), mSipConnection, Context.BIND_AUTO_CREATE);
	}
	
	/**
	 * The timer is stopped before unbinding. unbindService throws if nothing is bound, for example
	 * when bindService failed, and that is ignored.
	 */
	private void unbindFromService() {
		timerStop();
		try {
			unbindService(mSipConnection);
		} catch (Exception e) {
			// Just ignore that
		}
		mSipService = null;
	}
	

}
