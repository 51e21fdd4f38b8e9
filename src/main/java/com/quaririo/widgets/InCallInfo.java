/*
 * Shows the live state of one SIP call: the remote party's name and number, a status title, an
 * elapsed-time chronometer, the round-trip time with registration status, and a codec label that
 * can be tapped. A caller passes each new SipCallSession to setCallState, which refreshes the
 * name, title, timers, RTT and codec label in that order. Depending on the call state, a connect
 * timer or an active timer ticks every 500 ms on a Timer thread and posts a message to the
 * handler, so view updates run on the looper of the thread that built this view. RTT refreshes use
 * a short-lived thread that checks registration and then posts UPDATE_REG_STATE.
 */
package com.quaririo.widgets;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Chronometer;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.quaririo.global.ServicePrefs;
import com.quaririo.maaltalk.R;
import com.quaririo.sip.api.SipCallSession;
import com.quaririo.sip.api.SipProfileState;
import com.quaririo.sip.api.SipUri;
import com.quaririo.sip.models.CallerInfo;
import com.quaririo.sip.pjsip.PjSipCalls;
import com.quaririo.sip.service.SipService;
import com.quaririo.sip.utils.CallsUtils;
import com.quaririo.ui.CallStat;
import com.quaririo.utils.ContactHelper;
import com.quaririo.utils.Log;

import java.util.Timer;
import java.util.TimerTask;

public class InCallInfo extends FrameLayout {
	private final static String THIS_FILE = "InCallInfo";
	private TextView remoteName;
	private TextView title;
	private Chronometer elapsedTime;
	private TextView remotePhoneNumber;
	private ImageView callUserBack;
	private ImageView callUserAnt;
	private TextView CallUserRTT;
	private TextView CallUserCodec;
	private ImageView callLock;
	private TextView txt_number;
	/**
	 * Latest session passed to setCallState; null means no session, and the timer callbacks read
	 * it on the handler thread.
	 */
	SipCallSession callInfo = null;

	/**
	 * Set by setHangup and never cleared here; while true, the title shows a disconnect text and
	 * both timers stay stopped.
	 */
	private boolean isHangup = false;
	/**
	 * Last remote contact that was displayed; updateRemoteName compares against it
	 * case-insensitively to skip re-parsing and contact lookup when the contact is unchanged.
	 */
	String remoteUri = "";

	/**
	 * Written by the thread started in updateRTT and read in updateRegState, which runs only after
	 * that thread posts its message.
	 */
	private boolean reg_state_online = false;
	private static final int UPDATE_FROM_CONNECT_TIMER = 1;
	private static final int UPDATE_FROM_ACTIVE_TIMER = 2;
	private static final int UPDATE_REG_STATE = 3;
	private int m_Index = 0;
	private Context mContext;
	/**
	 * Last positive per-call RTT from PjSipCalls, or -1 when there is none; updateRegState falls
	 * back to SipService.RTT for any value of zero or below.
	 */
	private int callRTT = -1;
	/**
	 * Routes the timer and RTT-thread messages to their UI update methods; any other message goes
	 * to the default handling.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case UPDATE_FROM_CONNECT_TIMER:
				updateUIFromConnectTimer();
				break;
			case UPDATE_FROM_ACTIVE_TIMER:
				updateUIFromActiveTimer();
				break;
			case UPDATE_REG_STATE:
				updateRegState();
				break;
			default:
				super.handleMessage(msg);
			}
		}
	};
	/**
	 * Each timer is null while stopped; the start methods return early when it is set, so at most
	 * one of each runs at a time.
	 */
	private Timer connectTimer = null;
	private Timer activeTimer = null;

	public InCallInfo(Context context, AttributeSet attrs) {
		super(context, attrs);

		// In the layout editor this returns before the context is stored or the layout is
		// inflated.
		if (isInEditMode()) {
			return;
		}

		mContext = context;

		// Inflate layout
		LayoutInflater.from(context).inflate(R.layout.in_call_info, this, true);
	}

	/**
	 * Looks up the child views, then outside edit mode shows the lock icon only when
	 * ServicePrefs.mSRTP is nonzero. Tapping the antenna image opens CallStat, and tapping the
	 * codec label calls togleCodec.
	 */
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		remoteName = (TextView) findViewById(R.id.name);
		txt_number = (TextView) findViewById(R.id.txt_number);
		title = (TextView) findViewById(R.id.title);
		elapsedTime = (Chronometer) findViewById(R.id.elapsedTime);
		remotePhoneNumber = (TextView) findViewById(R.id.phoneNumber);
		callUserBack = (ImageView) findViewById(R.id.call_user_bg);
		callUserAnt = (ImageView) findViewById(R.id.call_user_ant);
		CallUserRTT = (TextView) findViewById(R.id.callRTT);
		CallUserCodec = (TextView) findViewById(R.id.callCodec);
		callLock = (ImageView) findViewById(R.id.call_lock);

		if (isInEditMode()) {
			return;
		}

		if (ServicePrefs.mSRTP == 0) {
			callLock.setVisibility(View.INVISIBLE);
		} else {
			callLock.setVisibility(View.VISIBLE);
		}

		callUserAnt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent mIntent = new Intent(mContext, CallStat.class);
				mContext.startActivity(mIntent);
			}
		});

		CallUserCodec.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				togleCodec();
			}
		});

	}

	/**
	 * The label is hidden first, so it stays hidden unless the service, pjService and a session in
	 * state 5 are all present. A null or empty codec preference counts as SILK; G729 gets one
	 * label and any other value gets the other.
	 */
	private void showCodec() {
		CallUserCodec.setVisibility(View.INVISIBLE);

		if (SipService.currentService == null) {
			return;
		}
		if (SipService.pjService == null) {
			return;
		}

		if ((callInfo != null) && (callInfo.getCallState() == 5)) {
			String mEnable = SipService.pjService.prefsWrapper.getMediaCodec();

			if ((mEnable == null) || (mEnable.length() == 0)) {
				mEnable = "SILK";
			}

			if (mEnable.equals("G729")) {
				CallUserCodec.setText("일반음질");
			} else {
				CallUserCodec.setText("고음질");
			}
			CallUserCodec.setVisibility(View.VISIBLE);
		}

	}

	/**
	 * Flips the stored codec preference, refreshes the label, reapplies codec priorities, then
	 * calls callReinvite2 for the session unless its id is -1. For example, "G729" becomes "SILK",
	 * while "SILK", null or empty becomes "G729"; any other value also becomes "SILK".
	 */
	private void togleCodec() {
		if (SipService.currentService == null) {
			return;
		}

		if (SipService.pjService == null) {
			return;
		}

		if ((callInfo != null) && (callInfo.getCallState() == 5)) {
			String mEnable = SipService.pjService.prefsWrapper.getMediaCodec();

			// An unset codec counts as SILK, so it switches to G729
			if ((mEnable == null) || (mEnable.length() == 0) || mEnable.equals("SILK")) {
				mEnable = "G729";
			} else {
				mEnable = "SILK";
			}

			SipService.pjService.prefsWrapper.setMediaCodec(mEnable);
			showCodec();
			SipService.pjService.setCodecsPriorities();

			if (callInfo.getCallId() != -1) {
				int id = callInfo.getCallId();
				SipService.pjService.callReinvite2(id, 0);
			}
		}
	}

	/**
	 * Accepts null, which shows a disconnected title, stops both timers and leaves the previous
	 * remote name in place.
	 */
	public void setCallState(SipCallSession call) {
		callInfo = call;

		updateRemoteName();
		updateTitle();
		updateElapsedTimer();
		updateRTT();
		showCodec();
	}

	/**
	 * Reuses the current session, so the title becomes disconnecting when a session exists and
	 * disconnected otherwise, and both timers stop.
	 */
	public void setHangup() {
		isHangup = true;
		setCallState(callInfo);
	}

	/**
	 * Only the title changes; the next setCallState call overwrites it.
	 */
	public void setAnswer() {
		title.setText(R.string.call_state_answer);
	}

	/**
	 * Internal method to update the title from the call state
	 */
	synchronized private void updateTitle() {
		// A hangup overrides the session state; states 6 and 0 read as disconnected, and all other
		// states take their text from CallsUtils.
		if (isHangup) {
			if (callInfo != null) {
				title.setText(R.string.call_state_disconnecting);
			} else {
				title.setText(R.string.call_state_disconnected);
			}
		} else if (callInfo != null) {
			int state = callInfo.getCallState();
			if (state == 6 || state == 0) {
				title.setText(R.string.call_state_disconnected);
			} else {
				title.setText(CallsUtils.getStringCallState(callInfo, mContext));
			}
		} else {
			title.setText(R.string.call_state_disconnected);
		}
	}

	/**
	 * 내가 건 전화번호 확인
	 * 
	 * @param number
	 */
	public void setTitleForCall(String number) {
		Log.d(THIS_FILE, "number:" + number);
		// When a contact name is found, it is shown as the name with the number on the second
		// line; otherwise the number itself is the name and the second line is hidden.
		String mContact = ContactHelper.getContactsNameByPhoneNumber(mContext, number);
		if (mContact != null) {
			remoteName.setText(mContact);
			txt_number.setVisibility(View.VISIBLE);
			txt_number.setText(number);
		} else {
			remoteName.setText(number);
			txt_number.setVisibility(View.GONE);
			txt_number.setText("");
		}
		title.setText(R.string.call_state_calling);
	}

	/**
	 * 내가 콜을 연결시 상태 메세지
	 */
	public void setTitleForFail() {
		title.setText(R.string.call_state_fail);
	}

	/**
	 * Internal method to extract remote contact name
	 */
	synchronized private void updateRemoteName() {
		if (callInfo == null) {
			return;
		}
		String call_contact = callInfo.getRemoteContact();
		// The name shown is the CallerInfo name if it is non-empty, else the CallerInfo phone
		// number, else the SipUri display form; the number field always gets the parsed user name.
		if (call_contact != null && !call_contact.equalsIgnoreCase(remoteUri)) {
			remoteUri = call_contact;
			SipUri.ParsedSipContactInfos parsedInfo = SipUri.parseSipContact(remoteUri);
			String remoteContact = SipUri.getDisplayedSimpleContact(remoteUri);
			String remoteNumber = parsedInfo.userName;
			Log.d(THIS_FILE, "remoteContact:" + remoteContact);
			Log.d(THIS_FILE, "remoteNumber:" + remoteNumber);

			// This static field is shared by all instances, so getPhoneNumber returns the user
			// name of the most recent changed contact shown by any instance.
			mGetNumber = remoteNumber;

			CallerInfo callerInfo = CallerInfo.getCallerInfoFromSipUri(mContext, remoteUri);
			if (callerInfo != null) {
				if ((callerInfo.name == null) || (callerInfo.name.length() == 0)) {
					remoteContact = callerInfo.phoneNumber;
					txt_number.setVisibility(View.GONE);
					txt_number.setText("");
				} else {
					remoteContact = callerInfo.name;
					txt_number.setVisibility(View.VISIBLE);
					txt_number.setText(callerInfo.phoneNumber);
				}
			} else {
				txt_number.setVisibility(View.GONE);
				txt_number.setText("");
			}
			remoteName.setText(remoteContact);
			remotePhoneNumber.setText(remoteNumber);
		}
	}

	private static String mGetNumber;

	public static String getPhoneNumber() {
		return mGetNumber;
	};

	private void updateElapsedTimer() {
		// After a hangup or with no session, both timers are stopped here as well.
		if ((callInfo == null) || isHangup) {
			elapsedTime.stop();
			elapsedTime.setVisibility(View.GONE);
			title.setVisibility(View.VISIBLE);
			connectTimerStop();
			activeTimerStop();
		} else {
			// The base is set before the state switch so the chronometer counts from the connect
			// start. States outside 0 to 6 leave both timers as they are.
			elapsedTime.setBase(callInfo.getConnectStart());
			switch (callInfo.getCallState()) {
			case 0:
			case 6: {
				elapsedTime.stop();
				elapsedTime.setVisibility(View.GONE);
				title.setVisibility(View.VISIBLE);
				connectTimerStop();
				activeTimerStop();
				break;
			}

			case 1:
			case 2:
			case 3:
			// Here the chronometer runs hidden and the connect timer polls, with the title still
			// visible.
			case 4: {
				title.setVisibility(View.VISIBLE);
				elapsedTime.setVisibility(View.GONE);
				elapsedTime.start();
				connectTimerStart();
				break;
			}

			// Once in state 5, the title gives way to the visible chronometer, and the connect
			// timer is swapped for the active timer.
			case 5: {
				Log.d(THIS_FILE, "we start the timer now ");
				title.setVisibility(View.GONE);
				elapsedTime.start();
				elapsedTime.setVisibility(View.VISIBLE);
				connectTimerStop();
				activeTimerStart();
				break;
			}
			}
		}
	}

	/**
	 * Returns true only when the service exists and profile 0's state is valid for a call; any
	 * exception counts as offline.
	 */
	private boolean checkOnline() {
		if (SipService.currentService == null) {
			return false;
		}
		boolean ret = false;
		try {
			SipProfileState account_info = SipService.currentService.getSipProfileState(0);
			if (account_info != null) {
				if (account_info.isValidForCall()) {
					ret = true;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			ret = false;
		}
		return ret;
	}

	private void updateRTT() {
		// A new thread is started on each call, so ticks every 500 ms start a thread each time.
		new Thread() {
			@Override
			public void run() {
				try {
					reg_state_online = checkOnline();
					handler.sendEmptyMessage(UPDATE_REG_STATE);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
	}

	/**
	 * For example, callRTT 85 shows "85ms"; callRTT -1 with SipService.RTT at 120 shows "120ms";
	 * when offline, the offline text is shown whatever the RTT.
	 */
	private void updateRegState() {
		int _id = callRTT;
		if (_id <= 0) {
			_id = SipService.RTT;
		}
		if (reg_state_online == true)
			CallUserRTT.setText(_id + "ms");
		else
			CallUserRTT.setText(getResources().getString(R.string.net_stat_offline));
	}

	private void updateUIFromConnectTimer() {
		// Resetting to -1 makes the display use the service-wide RTT while the call is still
		// connecting.
		callRTT = -1;
		updateRTT();
	}

	private void updateUIFromActiveTimer() {
		if (callInfo == null) {
			return;
		}
		// Polls the per-call RTT; a positive value is kept, and anything else resets to -1 so the
		// service RTT is shown instead.
		int call_id = callInfo.getCallId();
		int _id = PjSipCalls.getCallRTT(call_id);
		if (_id > 0) {
			callRTT = _id;
			updateRTT();
		} else {
			callRTT = -1;
			updateRTT();
		}
	}

	synchronized private void connectTimerStart() {
		if (connectTimer != null) {
			return;
		}

		m_Index = 0;
		try {
			connectTimer = new Timer();
			TimerTask t = new TimerTask() {
				@Override
				public void run() {
					// Fire that into ui thread
					if (handler != null) {
						handler.sendMessage(handler.obtainMessage(UPDATE_FROM_CONNECT_TIMER));
					}
				}
			};
			// The first tick comes after 100 ms, then one every 500 ms until connectTimerStop
			// cancels it.
			connectTimer.schedule(t, 100, 500);
		} catch (Exception e) {

		}
	}

	synchronized private void connectTimerStop() {
		if (connectTimer == null) {
			return;
		}
		// A cancelled Timer cannot schedule again, so the field is cleared to let
		// connectTimerStart create a new one; the call background is also reset.
		connectTimer.cancel();
		connectTimer.purge();
		connectTimer = null;
		callUserBack.setBackgroundResource(R.drawable.img_call_bg_4);
	}

	synchronized private void activeTimerStart() {
		if (activeTimer != null) {
			return;
		}

		m_Index = 0;
		try {
			activeTimer = new Timer();
			TimerTask t = new TimerTask() {
				@Override
				public void run() {
					// Fire that into ui thread
					if (handler != null) {
						handler.sendMessage(handler
								.obtainMessage(UPDATE_FROM_ACTIVE_TIMER));
					}
				}
			};
			// The same 100 ms delay and 500 ms period as the connect timer, but the ticks drive
			// per-call RTT polling.
			activeTimer.schedule(t, 100, 500);
		} catch (Exception e) {

		}
	}

	synchronized private void activeTimerStop() {
		if (activeTimer == null) {
			return;
		}
		// Cancels and clears the active timer so a later start can build a new one, and resets the
		// call background image as the connect stop does.
		activeTimer.cancel();
		activeTimer.purge();
		activeTimer = null;
		callUserBack.setBackgroundResource(R.drawable.img_call_bg_4);
	}

}
