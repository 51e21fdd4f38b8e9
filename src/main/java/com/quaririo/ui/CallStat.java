/*
 * Shows the detailed statistics text for the current SIP call, refreshed every second, and closes
 * on any touch. onResume binds to SipService and registers a receiver for call and media changes;
 * once connected, the call list is fetched and a timer starts. Timer ticks and broadcasts both
 * post UPDATE_FROM_TIMER to a handler on the main thread, which picks the first call not in state
 * 0 or 6 and displays PjSipCalls.dumpCallInfo for it. The activity finishes itself when the
 * service is gone or no such call exists, and onPause stops the timer and unbinds.
 */
package com.quaririo.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.view.MotionEvent;
import android.widget.TextView;

import com.quaririo.maaltalk.R;
import com.quaririo.sip.api.ISipService;
import com.quaririo.sip.api.SipCallSession;
import com.quaririo.sip.pjsip.PjSipCalls;
import com.quaririo.sip.service.SipService;
import com.quaririo.utils.Log;

import java.util.Timer;
import java.util.TimerTask;

public class CallStat extends Activity {
	//Static const
	private static String THIS_FILE = "CALL STAT";
	/**
	 * Message code posted by both the timer and the broadcast receiver.
	 */
	private static final int UPDATE_FROM_TIMER = 1;

	private TextView mTextStat;
	/**
	 * Non-null only while ticking; created and cleared only inside the synchronized start and stop
	 * methods.
	 */
	private Timer connectTimer = null;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.call_stat);
		mTextStat = (TextView) findViewById(R.id.txt_stat);
	}

	@Override
	protected void onDestroy() {
		// Safe no-op when onPause has already stopped the timer, since timerStop returns early on
		// null.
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
		// Any touch ends the screen; the event is still dispatched normally.
		finish();
		return super.dispatchTouchEvent(ev);
	}

	/**
	 * Built during activity construction on the main thread, so handleMessage runs on the UI
	 * thread and may update the TextView.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// Handle timer event
			switch (msg.what) {
			case UPDATE_FROM_TIMER:
				CallStat.this.updateUIFromTimer();
				break;
			default:
				super.handleMessage(msg);
				break;
			}
		};

	};


	private synchronized void timerStart() {
		// The early return keeps a repeated connection callback from starting a second timer.
		if (connectTimer != null) {
			return;
		}

		try {
			connectTimer = new Timer();
			TimerTask doAsynchronousTask = new TimerTask() {
				@Override
				public void run() {
					if (handler != null) {
						handler.sendMessage(handler.obtainMessage(UPDATE_FROM_TIMER));
					}
				}
			};

			// First tick after 100 ms, then every 1000 ms; the timer thread only posts messages.
			connectTimer.schedule(doAsynchronousTask, 100, 1000);
		} catch (Exception e) {
			// doAsynchronousTask refused
		}
	}

	private synchronized void timerStop() {
		if (connectTimer == null) {
			return;
		}
		connectTimer.cancel();
		// Cancel stops future runs, purge drops them from the queue, and nulling lets timerStart
		// create a new timer.
		connectTimer.purge();
		connectTimer = null;
	}

	private ISipService mSipService = null;
	/**
	 * A snapshot from getCalls, refreshed on connection and on CALL_CHANGED but not on timer
	 * ticks.
	 */
	private SipCallSession[] callsInfo = null;


	private ServiceConnection mSipConnection = new ServiceConnection() {

		public void onServiceConnected(ComponentName name, IBinder binder) {
			mSipService = ISipService.Stub.asInterface(binder);
			try {
				callsInfo = mSipService.getCalls();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
			// Start timer to update ui's timer :
			timerStart();
		}

		public void onServiceDisconnected(ComponentName name) {
			timerStop();
			mSipService = null;
		}

	};


	private BroadcastReceiver callStateReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals("com.quaririo.sip.service.CALL_CHANGED")) {
				if (mSipService != null) {
					try {
						callsInfo = mSipService.getCalls();
					} catch (RemoteException e) {
						Log.e(THIS_FILE, "Not able to retrieve calls");
					}
				}
				// Posted even without a service, so the update then finishes the activity.
				handler.sendMessage(handler.obtainMessage(UPDATE_FROM_TIMER));
			} else if (action.equals("com.quaririo.sip.service.MEDIA_CHANGED")) {
				// A media change only redraws; the call snapshot is not refetched.
				handler.sendMessage(handler.obtainMessage(UPDATE_FROM_TIMER));
			}
		}
	};

	private SipCallSession getCurrentCallInfo() {
		if(callsInfo == null) {
			return null;
		}

		for (SipCallSession callInfo : callsInfo) {
			int callState = callInfo.getCallState();
			SipCallSession openGsmCallInfo = null;

			// Skip calls in state 0 or 6 (no active call)
			if (callState == 0 || callState == 6) {
				continue;
			}
			// The first remaining session in array order wins; with states [6, 3] the second entry
			// is returned.
			openGsmCallInfo = callInfo;
			if (openGsmCallInfo != null) {
				return openGsmCallInfo;
			}
		}
		return null;
	}

	private void updateUIFromTimer() {

		SipCallSession currentCall = null;

		// Get current sip call in case of
		if (mSipService == null) {
			finish();
			return;
		}

		currentCall = getCurrentCallInfo();

		// No current call we are done here
		if (currentCall == null) {
			finish();
			return;
		}

		// Obtain detailed info internally
		String dumpCallInfo = PjSipCalls.dumpCallInfo(currentCall.getCallId());

		mTextStat.setText(dumpCallInfo);


	}

	private boolean bindToService() {
		// BIND_AUTO_CREATE starts the service if needed; onResume ignores the returned flag.
		boolean bindRet = bindService(new Intent(this, SipService.class), mSipConnection, Context.BIND_AUTO_CREATE);

		// One receiver is registered under two filters, and the single unregisterReceiver call in
		// unbindFromService removes both.
		registerReceiver(callStateReceiver, new IntentFilter("com.quaririo.sip.service.CALL_CHANGED"));
		registerReceiver(callStateReceiver, new IntentFilter("com.quaririo.sip.service.MEDIA_CHANGED"));
		return bindRet;
	}

	private void unbindFromService() {
		// Ensure timer is down
		timerStop();
		// Unbind from sip service
		try {
			unbindService(mSipConnection);
		} catch (Exception e) {
			// Service already lost somehow ?!
		}
		// Cleared here because onServiceDisconnected is not called on an explicit unbind.
		mSipService = null;
		// Unregister self events
		try {
			unregisterReceiver(callStateReceiver);
		} catch (IllegalArgumentException e) {
			// Nothing to do here : not sure why this one
		}
	}


}
