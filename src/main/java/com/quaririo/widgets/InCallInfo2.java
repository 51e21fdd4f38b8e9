/*
 * A call-screen panel that shows the remote party, a status title, an elapsed-time chronometer, a
 * network round-trip reading, a codec toggle and an SRTP lock icon. The owner passes each new call
 * session to setCallState, which refreshes the name, title, chronometer and timers, RTT reading
 * and codec label, in that order. In the pre-connect states a connect timer ticks every 500 ms and
 * rechecks registration; once the state is CONFIRMED an active timer polls the call's RTT from the
 * SIP layer instead. Timer threads and worker threads only post messages to a Handler created with
 * the view, so the views are changed on the thread that built it. The last parsed remote number is
 * kept in a static field that getPhoneNumber returns.
 */
package com.quaririo.widgets;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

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

public class InCallInfo2 extends RelativeLayout {
	private final static String THIS_FILE = "InCallInfo2";
	/**
	 * Latest session given to setCallState; null means there is no call, which the update methods
	 * treat as disconnected or skip.
	 */
	SipCallSession callInfo = null;
	
	private TextView title; // @+id/title;
	private TextView remoteName;
	private ImageView callLock;//@+id/call_lock
	private ImageView callUserBack;
    private ImageView callUserAnt; 
	private TextView CallUserRTT;
	private TextView CallUserCodec;
	private TextView txt_number;
	
	private Chronometer elapsedTime;
	
	private Context mContext = null;
	
	/**
	 * Set by setHangup and never cleared here, so after a hangup the title stays on the disconnect
	 * texts and both timers stay stopped.
	 */
	private boolean isHangup = false;
	
	
	/**
	 * Remote contact last shown; updateRemoteName compares against it, ignoring case, and skips
	 * the contact lookup when it is unchanged.
	 */
	String remoteUri="";
	
	/**
	 * Written by the worker thread in updateRTT and read by updateRegState on the handler's
	 * thread.
	 */
	private boolean reg_state_online = false;
	private int m_Index = 0;
	/**
	 * Latest positive RTT taken from the active timer; -1 or any non-positive value makes
	 * updateRegState fall back to SipService.RTT.
	 */
	private int callRTT = -1;
	/**
	 * Static, so it is shared by every instance and keeps its value after this view is gone.
	 */
	private static String mGetNumber;
	/**
	 * Handler message codes: connect-timer tick, active-timer tick, and a finished registration
	 * check.
	 */
	private final static int UPDATE_FROM_CONNECT_TIMER = 1;
	private final static int UPDATE_FROM_ACTIVE_TIMER = 2;
	private final static int UPDATE_REG_STATE = 3;
	
	public InCallInfo2(Context context) {
		super(context);
		mContext = context;
		
		LayoutInflater.from(context).inflate(R.layout.in_call_info_v2, this, true);		
	}
	
	public InCallInfo2(Context context, AttributeSet attrs) 
	{
		// In the layout editor it returns before inflating, which leaves mContext null.
		super(context, attrs);
		// skip inflation in the layout editor
		if ( this.isInEditMode() ) 
			return;
			
		mContext = context;		
		LayoutInflater.from(context).inflate(R.layout.in_call_info_v2, this, true);
	}
	
	@Override
	protected void onFinishInflate() 
	{
		super.onFinishInflate();
		
		remoteName = (TextView) findViewById(R.id.name);
		remoteName.setSelected(true);
		txt_number = (TextView) findViewById(R.id.txt_number);
		title = (TextView) findViewById(R.id.title);
		elapsedTime = (Chronometer) findViewById(R.id.elapsedTime);
		callUserBack = (ImageView) findViewById(R.id.call_user_bg);
		callUserAnt = (ImageView) findViewById(R.id.call_user_ant);
		CallUserRTT = (TextView) findViewById(R.id.callRTT);
		CallUserCodec = (TextView) findViewById(R.id.callCodec);
		callLock = (ImageView) findViewById(R.id.call_lock);
		
		if ( !this.isInEditMode() ) //the layout editor does not support these resources
		{
		// A zero SRTP preference hides the lock icon; any other value shows it.
		if( ServicePrefs.mSRTP == 0 )					
			callLock.setVisibility(View.INVISIBLE);					
		else
			callLock.setVisibility(View.VISIBLE); 		
		
		// Click
	  	callUserAnt.setOnClickListener(new OnClickListener() 
	  	{
			public void onClick(View v) 
			{
				// Tapping the signal icon opens the CallStat activity.
				Intent intent = new Intent(mContext, CallStat.class);
				mContext.startActivity(intent);
			}	
		});
			
		CallUserCodec.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v) 
			{
				togleCodec();
			}	
		});
		}

	}
	
	private void showCodec()
	{
		// Hidden first, so any early return below leaves the label hidden; it shows only when the
		// service, pjService and a session exist and the call state equals 5.
		CallUserCodec.setVisibility(View.INVISIBLE);
		if(SipService.currentService == null)return;
		if(SipService.pjService == null)return;
		if(callInfo == null)return;
		if(callInfo.getCallState() != 5)return;
		
		String use_codec = SipService.pjService.prefsWrapper.getMediaCodec();
		// A null or empty codec preference is treated as SILK, so the label shows one text for
		// G729 and the other for any other codec.
		if(use_codec == null || use_codec.length() == 0) use_codec = "SILK";
		if(use_codec.equals("G729"))
			CallUserCodec.setText("일반음질");
		else
			CallUserCodec.setText("고음질");	
		
		CallUserCodec.setVisibility(View.VISIBLE);
	}
	
	private void togleCodec()
	{
		// Uses the same guards as showCodec, so the dialog can open only while the label is
		// visible.
		if(SipService.currentService == null) return;
		if(SipService.pjService == null) return;
		if(callInfo == null) return;
		if(callInfo.getCallState() != 5) return;
		
		String str_from = "일반음질";
		String str_to = "고음질";
		
		final String use_codec;
		String codec = SipService.pjService.prefsWrapper.getMediaCodec();
		if(codec == null || codec.length() == 0) codec = "SILK";
		// Flips the stored codec: SILK (or an empty preference) becomes G729, and any other value,
		// G729 included, becomes SILK.
		if(codec.equals("SILK"))
		{
			use_codec = "G729";
		}
		else
		{
			use_codec = "SILK";
		}
		
		// The two labels swap so the dialog names the current quality first and the target second;
		// a stored G729 gives SILK as the target and keeps the default order.
		if(use_codec.equals("G729"))
		{
			str_from = "고음질";
			str_to = "일반음질";
		}
				
		
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setMessage("현재 " + str_from + " 상태입니다.\n" + str_to + "로 변경하시겠습니까?");
		
		builder.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// On confirm it stores the new codec, refreshes the label, reapplies the codec
				// priorities and, when the call has an id other than -1, sends callReinvite2 for
				// it.
				SipService.pjService.prefsWrapper.setMediaCodec(use_codec);
				showCodec();
				SipService.pjService.setCodecsPriorities();
				if(callInfo != null && callInfo.getCallId() != -1)
				{
					int callId = callInfo.getCallId();
					SipService.pjService.callReinvite2(callId, 0);
				}
			}
		});
		builder.setNegativeButton( getResources().getString(R.string.no), new DialogInterface.OnClickListener() {			
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		
		builder.setTitle("음질 변경");
		builder.create();
		builder.show();
	}
	
	//전화 연결 상태
	public void setCallState(SipCallSession call) 
	{				
		// Stored first because every update method below reads callInfo.
		callInfo = call;
		updateRemoteName();
		updateTitle();
		updateElapsedTimer();
		updateRTT();
		showCodec();
	}
	
	//전화 끊기	
	public void setHangup() 
	{		
		// Re-runs the whole refresh with the current session so the title becomes disconnecting
		// (or disconnected when callInfo is null) and both timers stop.
		isHangup = true;		
		setCallState(callInfo) ;			
	}
	
	//전화 받기
	public void setAnswer() 
	{
		// Only sets the title; the next setCallState replaces it.
		title.setText(R.string.call_state_answer);		
	}
			
	private synchronized void updateTitle()
	{
		if (isHangup)
		{
			if (callInfo != null)
				title.setText(R.string.call_state_disconnecting);
			else
				title.setText(R.string.call_state_disconnected);
			return;
		} 
		else //phone call. 
		{
			if (callInfo != null) 
			{
				// NULL and DISCONNECTED show the disconnected text; every other state takes its
				// text from CallsUtils.
				switch (callInfo.getCallState()) 
				{
					case SipCallSession.InvState.NULL:
					case SipCallSession.InvState.DISCONNECTED:
						title.setText(R.string.call_state_disconnected);
						break;
	
					default:
						title.setText(CallsUtils.getStringCallState(callInfo, mContext));
						break;
				}
			} 
			else 
				title.setText(R.string.call_state_disconnected);
		}
	}	
	
	/**
	 * Works without a session: a contact name found for the number goes in the name field with the
	 * number below it; otherwise the number stands alone.
	 */
	public void setTitleForCall(String number)
	{
		Log.d(THIS_FILE, "number:" +number);
		String strName = ContactHelper.getContactsNameByPhoneNumber(mContext, number);
		if(strName != null)
		{
			remoteName.setText(strName);
			txt_number.setVisibility(View.VISIBLE);
			txt_number.setText(number);
		}else
		{
			remoteName.setText(number);
			txt_number.setVisibility(View.GONE);
			txt_number.setText("");
		}
		title.setText(R.string.call_state_calling);
	}
	
	public void setTitleForFail()
	{
		title.setText(R.string.call_state_fail);		
	}
	
	private synchronized void updateRemoteName() 
	{
		if(callInfo == null)
			return;
		
		String remoteContact = callInfo.getRemoteContact();
		if(remoteContact == null || remoteContact.equalsIgnoreCase(remoteUri))
			return;

		remoteUri = remoteContact;		
		
		// The display string is the fallback name, and the parsed user part becomes the static
		// number.
		String finalContact = SipUri.getDisplayedSimpleContact(remoteContact);
		SipUri.ParsedSipContactInfos parsedInfo = SipUri.parseSipContact(remoteContact);
		String finalNumber = parsedInfo.userName;
		
		mGetNumber = finalNumber;
		
		Log.d(THIS_FILE, "remoteContact:" +finalContact);
		Log.d(THIS_FILE, "remoteNumber:" +finalNumber);
				
		// A match with a non-empty name shows that name plus its number; an empty name shows the
		// number as the name; no match keeps the SIP display string.
		CallerInfo callerInfo = CallerInfo.getCallerInfoFromSipUri(mContext, remoteUri);
		if (callerInfo != null) 
		{
			finalContact = callerInfo.name;
			if(finalContact == null || finalContact.length() == 0){
				finalContact = callerInfo.phoneNumber;
				txt_number.setVisibility(View.GONE);
				txt_number.setText("");
			}else{
				txt_number.setVisibility(View.VISIBLE);
				txt_number.setText(callerInfo.phoneNumber);
			}
			
		}
		else	//없으면 문자 그대로 찍어준다.
		{
			txt_number.setVisibility(View.GONE);
			txt_number.setText("");
		}
		
		remoteName.setText(finalContact); 

	}
		
	private void updateElapsedTimer()
	{
		if (callInfo != null && !isHangup) 
		{
			// The chronometer base is reset from the session's connect start on every update,
			// before the state decides whether it runs.
			elapsedTime.setBase(callInfo.getConnectStart());

			switch (callInfo.getCallState()) 
			{
				case SipCallSession.InvState.NULL:

				case SipCallSession.InvState.DISCONNECTED:
					elapsedTime.stop();
					elapsedTime.setVisibility(View.GONE);
					title.setVisibility(View.VISIBLE);
					
					connectTimerStop();
					activeTimerStop();
					break;
				// Pre-connect states run the chronometer hidden and start the connect timer;
				// CONFIRMED shows the chronometer in place of the title and swaps that timer for
				// the active timer.
				case SipCallSession.InvState.CALLING:
				case SipCallSession.InvState.INCOMING:
				case SipCallSession.InvState.EARLY:
				case SipCallSession.InvState.CONNECTING:
					title.setVisibility(View.VISIBLE);
					elapsedTime.setVisibility(View.GONE);
					elapsedTime.start();
					
					connectTimerStart();
					break;
				case SipCallSession.InvState.CONFIRMED:
					Log.d(THIS_FILE, "we start the timer now ");
					title.setVisibility(View.GONE);
					elapsedTime.start();
					elapsedTime.setVisibility(View.VISIBLE);
					
					connectTimerStop();
					activeTimerStart();
					break;
				default:
					break;
			}
		}
		else
		{
			// Reached on hangup or without a session: stops everything and restores the title.
			elapsedTime.stop();
			elapsedTime.setVisibility(View.GONE);
			title.setVisibility(View.VISIBLE);
			
			connectTimerStop();
			activeTimerStop();
		}
			
	}
	
	private boolean checkOnline() 
	{
		// Checks the profile state of account 0; a missing service, an exception or a null state
		// all count as offline, and only isValidForCall gives online.
		if(SipService.currentService == null) return false;
		SipProfileState info;
		try {
			info = SipService.currentService.getSipProfileState(0);
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
			return false;
		}
		boolean isonline = false;
		if (info != null) 
		{
			if ( info.isValidForCall() ) 
				isonline = true;
		}	
		
		return isonline;
		
	}
	
	private void updateRTT()
	{
		// Runs the check on a new thread per call and then posts UPDATE_REG_STATE; it is called on
		// every setCallState and every timer tick that needs a refresh, so each tick starts one
		// short-lived thread.
		Thread t = new Thread()
		{
			public void run()
			{
				try
				{
					reg_state_online = checkOnline();
					handler.sendEmptyMessage(UPDATE_REG_STATE);
					
				} catch (Exception e) 
				{
					e.printStackTrace();
				}
			}
		};
		t.start();
	}
	
	private void updateRegState()
	{
		int rtt = callRTT;
		// Example: callRTT -1 and SipService.RTT 120 give "120ms"; when offline, the offline
		// string is shown instead.
		if(rtt <= 0) rtt = SipService.RTT;  
		
		if (reg_state_online)	
			CallUserRTT.setText( String.valueOf(rtt) + "ms" );		
		else	CallUserRTT.setText( getResources().getString(R.string.net_stat_offline) );	
	}
	
	//--- Handler for timer and registration state updates on the UI thread
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Runs on the thread the view was built on, so each of these updates can touch views.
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
	 * Null while stopped; the start method returns early when it is set, so repeated pre-connect
	 * updates do not stack timers.
	 */
	private Timer connectTimer = null;
	private synchronized void connectTimerStart()
	{
		if(connectTimer != null) return;
		m_Index = 0;
		try 
		{
			connectTimer = new Timer();
			TimerTask mTask = new TimerTask() 
			{
				@Override
				public void run() 
				{
					if (handler != null)
						handler.sendMessage(handler.obtainMessage(UPDATE_FROM_CONNECT_TIMER));			
				}
			};
			// The first tick comes after 100 ms, then one every 500 ms; the task only posts a
			// message.
			connectTimer.schedule(mTask, 100, 500);
		} 
		catch (Exception e) 
		{
		}
	}
	
	private synchronized void connectTimerStop()
	{
		if(connectTimer == null) return;
		connectTimer.cancel();
		// Cancelled and nulled because a cancelled java.util.Timer cannot be scheduled again, so
		// the next start builds a new one.
		connectTimer.purge();
		connectTimer = null;
		// restore the static background
		callUserBack.setBackgroundResource(R.drawable.img_call_bg_4); 
	}
	
	private void updateUIFromConnectTimer()
	{
		
		// Clears the stored RTT so before connection the reading falls back to SipService.RTT.
		callRTT = -1;
		updateRTT();
	}
	
	private Timer activeTimer = null;
	private synchronized void activeTimerStart()
	{
		
		if(activeTimer != null) return;
		m_Index = 0;
		try 
		{
			activeTimer = new Timer();
			TimerTask mTask = new TimerTask() 
			{
				@Override
				public void run() 
				{
					if (handler != null)
						handler.sendMessage(handler.obtainMessage(UPDATE_FROM_ACTIVE_TIMER));			
				}
			};
			activeTimer.schedule(mTask, 100, 500);
		} 
		catch (Exception e) 
		{
		}
	}
	
	private synchronized void activeTimerStop()
	{
		if(activeTimer == null) return;
		activeTimer.cancel();
		activeTimer.purge();
		activeTimer = null;
		// restore the static background
		callUserBack.setBackgroundResource(R.drawable.img_call_bg_4); 
	}
	
	private void updateUIFromActiveTimer()
	{
		if(callInfo == null)
			return;

		
		// A positive RTT is stored and shown; otherwise callRTT becomes -1 and the reading is not
		// refreshed on that tick.
		int rtt = PjSipCalls.getCallRTT(callInfo.getCallId());
		if(rtt > 0)
		{
			callRTT = rtt;
			updateRTT();
		}else callRTT = -1;
	}

	public static String getPhoneNumber()
	{
		// Null until updateRemoteName has parsed a remote contact.
		return mGetNumber;
	}
}
