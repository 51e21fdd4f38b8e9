package com.quaririo.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ToggleButton;

import com.quaririo.maaltalk.R;
import com.quaririo.sip.api.SipCallSession;
import com.quaririo.sip.service.MediaManager;
import com.quaririo.utils.AppPrefs;

/**
 * In-call control panel. While a call rings it shows answer and decline; otherwise the call
 * buttons (mute, speaker, dial pad, hold, record, add contact, return, hang up) enabled as the
 * call state allows, and the DTMF Keypad. Buttons report to OnTriggerListener with the call last
 * given to setCallState; dial pad keys report to OnDialTriggerListener.
 *
 * Trigger codes: 1 hang up, 2 answer, 3 decline, 4/5 dial pad shown/hidden, 6/7 mute on/off,
 * 10/11 speaker on/off, 13 hold or resume, 15 record, 16 add contact, 18/19 return mode on/off,
 * 20 call the return number, 21 cancel the return call, 22 hand the caller over to the return call.
 *
 * Return mode (pref RETURN_ENABLED) forwards the caller of a connected incoming call: the dial pad
 * collects the number (no DTMF is sent meanwhile), send places the second call and, once that call
 * is connected, replace transfers the caller to it.
 */
public class InCallControls extends FrameLayout implements View.OnClickListener, Keypad.OnDialKeyListener {

	public interface OnTriggerListener {
		void onTrigger(int whichAction, SipCallSession call);
	}

	public interface OnDialTriggerListener {
		void onTrigger(int keyCode, int dialTone);
	}

	private static final int CLEAR_CALL = 1;
	private static final int TAKE_CALL = 2;
	private static final int DECLINE_CALL = 3;
	private static final int DIALPAD_ON = 4;
	private static final int DIALPAD_OFF = 5;
	private static final int MUTE_ON = 6;
	private static final int MUTE_OFF = 7;
	private static final int SPEAKER_ON = 10;
	private static final int SPEAKER_OFF = 11;
	private static final int TOGGLE_HOLD = 13;
	private static final int RECORD = 15;
	private static final int ADD_CONTACT = 16;
	private static final int RETURN_ON = 18;
	private static final int RETURN_OFF = 19;
	private static final int RETURN_SEND = 20;
	private static final int RETURN_CANCEL = 21;
	private static final int RETURN_REPLACE = 22;

	private static final int KEY_CONTACT = -1013;

	private OnTriggerListener onTriggerListener;
	private OnDialTriggerListener onDialTriggerListener;
	private SipCallSession mCall;
	private AppPrefs mPrefs;
	private boolean mReturnMode = false;

	private View mIncomingPanel;
	private View mCallPanel;
	private View mReturnPanel;
	private Keypad mKeypad;
	private ToggleButton mBtnMute;
	private ToggleButton mBtnSpeaker;
	private ToggleButton mBtnDialpad;
	private ToggleButton mBtnReturn;
	private Button mBtnHold;
	private Button mBtnRecord;
	private Button mBtnContact;
	private Button mBtnHangup;
	private Button mBtnReturnReplace;

	public InCallControls(Context context, AttributeSet attrs) {
		super(context, attrs);
		if (isInEditMode()) {
			return;
		}
		mPrefs = new AppPrefs(context);
		LayoutInflater.from(context).inflate(R.layout.incall_controls_panel, this, true);

		mIncomingPanel = findViewById(R.id.incall_incoming_panel);
		mCallPanel = findViewById(R.id.call_container_controls);
		mReturnPanel = findViewById(R.id.incall_return_panel);
		mKeypad = (Keypad) findViewById(R.id.incall_keypad);
		mBtnMute = (ToggleButton) findViewById(R.id.incall_btn_mute);
		mBtnSpeaker = (ToggleButton) findViewById(R.id.incall_btn_speaker);
		mBtnDialpad = (ToggleButton) findViewById(R.id.incall_btn_dialpad);
		mBtnReturn = (ToggleButton) findViewById(R.id.incall_btn_return);
		mBtnHold = (Button) findViewById(R.id.incall_btn_hold);
		mBtnRecord = (Button) findViewById(R.id.incall_btn_record);
		mBtnContact = (Button) findViewById(R.id.incall_btn_contact);
		mBtnHangup = (Button) findViewById(R.id.incall_btn_hangup);
		mBtnReturnReplace = (Button) findViewById(R.id.incall_btn_return_replace);

		int[] buttons = { R.id.incall_btn_answer, R.id.incall_btn_decline, R.id.incall_btn_mute,
				R.id.incall_btn_speaker, R.id.incall_btn_dialpad, R.id.incall_btn_hold, R.id.incall_btn_record,
				R.id.incall_btn_contact, R.id.incall_btn_return, R.id.incall_btn_hangup,
				R.id.incall_btn_return_send, R.id.incall_btn_return_cancel, R.id.incall_btn_return_replace };
		for (int id : buttons) {
			findViewById(id).setOnClickListener(this);
		}
		mKeypad.setOnDialKeyListener(this);

		setCallState(null);
	}

	public void setOnTriggerListener(OnTriggerListener listener) {
		onTriggerListener = listener;
	}

	public void setOnDialTriggerListener(OnDialTriggerListener listener) {
		onDialTriggerListener = listener;
	}

	/**
	 * Shows the panel for the call: answer/decline while an incoming call rings, otherwise the call
	 * buttons, enabled once the call is connected. Null or an ended call disables everything.
	 */
	public void setCallState(SipCallSession call) {
		mCall = call;
		int state = (call == null) ? SipCallSession.InvState.NULL : call.getCallState();

		boolean ringing = call != null && call.isIncoming()
				&& (state == SipCallSession.InvState.INCOMING || state == SipCallSession.InvState.EARLY);
		boolean ended = state == SipCallSession.InvState.NULL || state == SipCallSession.InvState.DISCONNECTED;
		boolean confirmed = state == SipCallSession.InvState.CONFIRMED;

		mIncomingPanel.setVisibility(ringing ? View.VISIBLE : View.GONE);
		mCallPanel.setVisibility(ringing ? View.GONE : View.VISIBLE);

		mBtnMute.setEnabled(!ended);
		mBtnSpeaker.setEnabled(!ended);
		mBtnDialpad.setEnabled(!ended);
		mBtnHangup.setEnabled(!ended);
		mBtnHold.setEnabled(confirmed);
		mBtnRecord.setEnabled(confirmed);
		mBtnContact.setEnabled(!ended);
		mBtnReturn.setEnabled(confirmed && (mReturnMode || call.isIncoming()));

		if (ended && mReturnMode) {
			setReturnMode(false);
		}
	}

	/**
	 * Reflects the audio routing of the call on the mute and speaker buttons.
	 */
	public void setMediaState(MediaManager.MediaState mediaState) {
		if (mediaState == null) {
			return;
		}
		mBtnMute.setChecked(mediaState.isMicrophoneMute);
		mBtnSpeaker.setChecked(mediaState.isSpeakerphoneOn);
	}

	/**
	 * The call is being hung up: no further action is accepted from the panel.
	 */
	public void setHangup() {
		mIncomingPanel.setVisibility(View.GONE);
		mCallPanel.setVisibility(View.VISIBLE);
		setEnabledAll(false);
	}

	/**
	 * Declines the ringing call as the decline button does (trigger 3).
	 */
	public void declineCall() {
		dispatchTrigger(DECLINE_CALL);
	}

	/**
	 * The return call failed or ended: leaves return mode.
	 */
	public void setBtnReturnEnd() {
		setReturnMode(false);
	}

	/**
	 * The return call is connected: offers to hand the caller over to it.
	 */
	public void setBtnReturnReplaceVisible() {
		if (mReturnMode) {
			mBtnReturnReplace.setVisibility(View.VISIBLE);
		}
	}

	public String getReturnCallNumber() {
		return mKeypad.getReturnCallNumber();
	}

	public void setNumber(String number) {
		mKeypad.setNumber(number);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (mCall == null) {
			return false;
		}
		int state = mCall.getCallState();
		boolean ringing = mCall.isIncoming()
				&& (state == SipCallSession.InvState.INCOMING || state == SipCallSession.InvState.EARLY);

		switch (keyCode) {
		case KeyEvent.KEYCODE_CALL:
			if (ringing) {
				dispatchTrigger(TAKE_CALL);
			}
			return true;
		case KeyEvent.KEYCODE_ENDCALL:
			if (ringing) {
				dispatchTrigger(DECLINE_CALL);
			} else if (state != SipCallSession.InvState.DISCONNECTED && state != SipCallSession.InvState.NULL) {
				dispatchTrigger(CLEAR_CALL);
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.incall_btn_answer) {
			dispatchTrigger(TAKE_CALL);
		} else if (id == R.id.incall_btn_decline) {
			dispatchTrigger(DECLINE_CALL);
		} else if (id == R.id.incall_btn_hangup) {
			dispatchTrigger(CLEAR_CALL);
		} else if (id == R.id.incall_btn_mute) {
			dispatchTrigger(mBtnMute.isChecked() ? MUTE_ON : MUTE_OFF);
		} else if (id == R.id.incall_btn_speaker) {
			dispatchTrigger(mBtnSpeaker.isChecked() ? SPEAKER_ON : SPEAKER_OFF);
		} else if (id == R.id.incall_btn_dialpad) {
			setDialpadVisible(mBtnDialpad.isChecked());
		} else if (id == R.id.incall_btn_hold) {
			dispatchTrigger(TOGGLE_HOLD);
		} else if (id == R.id.incall_btn_record) {
			dispatchTrigger(RECORD);
		} else if (id == R.id.incall_btn_contact) {
			dispatchTrigger(ADD_CONTACT);
		} else if (id == R.id.incall_btn_return) {
			setReturnMode(mBtnReturn.isChecked());
		} else if (id == R.id.incall_btn_return_send) {
			dispatchTrigger(RETURN_SEND);
		} else if (id == R.id.incall_btn_return_cancel) {
			mBtnReturnReplace.setVisibility(View.GONE);
			dispatchTrigger(RETURN_CANCEL);
		} else if (id == R.id.incall_btn_return_replace) {
			dispatchTrigger(RETURN_REPLACE);
		}
	}

	/**
	 * Dial pad keys: the contact key and the digits go to the dial listener; the long presses of
	 * # and * (the keypad has stored the typed number) are not tones and are not passed on.
	 */
	@Override
	public void onTrigger(int keyCode, int dialTone) {
		if (keyCode < 0 && keyCode != KEY_CONTACT) {
			return;
		}
		if (onDialTriggerListener != null) {
			onDialTriggerListener.onTrigger(keyCode, dialTone);
		}
	}

	private void setDialpadVisible(boolean visible) {
		mBtnDialpad.setChecked(visible);
		mKeypad.setVisibility(visible ? View.VISIBLE : View.GONE);
		dispatchTrigger(visible ? DIALPAD_ON : DIALPAD_OFF);
	}

	private void setReturnMode(boolean on) {
		boolean changed = mReturnMode != on;
		mReturnMode = on;
		mPrefs.setPreferenceBooleanValue(AppPrefs.RETURN_ENABLED, on);
		mBtnReturn.setChecked(on);
		mReturnPanel.setVisibility(on ? View.VISIBLE : View.GONE);
		mBtnReturnReplace.setVisibility(View.GONE);
		mKeypad.setMode(on ? "RETURN" : null);
		mKeypad.clearDTMF();
		if (on) {
			setDialpadVisible(true);
		}
		if (changed) {
			dispatchTrigger(on ? RETURN_ON : RETURN_OFF);
		}
	}

	private void setEnabledAll(boolean enabled) {
		mBtnMute.setEnabled(enabled);
		mBtnSpeaker.setEnabled(enabled);
		mBtnDialpad.setEnabled(enabled);
		mBtnHold.setEnabled(enabled);
		mBtnRecord.setEnabled(enabled);
		mBtnContact.setEnabled(enabled);
		mBtnReturn.setEnabled(enabled);
		mBtnHangup.setEnabled(enabled);
		findViewById(R.id.incall_btn_return_send).setEnabled(enabled);
		findViewById(R.id.incall_btn_return_cancel).setEnabled(enabled);
		mBtnReturnReplace.setEnabled(enabled);
	}

	/**
	 * InCall reads the call of every trigger, so nothing is sent before a call is known.
	 */
	private void dispatchTrigger(int whichAction) {
		if (onTriggerListener != null && mCall != null) {
			onTriggerListener.onTrigger(whichAction, mCall);
		}
	}
}
