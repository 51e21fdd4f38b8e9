/*
 * Provides a dial pad view that wires its digit, star and pound buttons, reports presses to one
 * OnDialKeyListener and echoes each pressed key's character into an EditText. Short clicks go
 * through dispatchDialKeyEvent, which looks up the button id in keypadButtons to get a tone index
 * and a key code. Long clicks on star or pound save the field's text under RETURN_CALL_NUMBER in
 * AppPrefs and send a negative code instead; the contact button also sends a fixed negative code.
 * A delete button, shown or hidden from the RETURN_ENABLED preference or by setMode, removes one
 * character by sending a DEL key to the field. With no listener set, presses neither notify anyone
 * nor change the typed text.
 */
package com.quaririo.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quaririo.maaltalk.R;
import com.quaririo.utils.AppPrefs;
import com.quaririo.utils.Log;

import java.util.HashMap;
import java.util.Map;

public class Keypad extends LinearLayout implements View.OnClickListener, View.OnLongClickListener {

	private static final String THIS_FILE = "DIAL070_KEYPAD";
	private Context mContext;
	private AppPrefs prefs;
	
	// Interface to implement to get the tone to play
	public interface OnDialKeyListener {
		public void onTrigger(int keyCode, int dialTone);
	}
	private OnDialKeyListener onDialKeyListener;

	private TextView mTxtReturnManual;
	private ImageButton btn_number_delete;
	
	private ImageButton btn_msg_contact;
	
	/**
	 * Only the exact string "RETURN" shows the delete button; null or any other value hides it.
	 * This must run after construction, which is where the button is looked up.
	 */
	public void setMode(String mode)
	{
		if (mode != null) {
			if (mode.equals("RETURN")) {
				btn_number_delete.setVisibility(View.VISIBLE);
			}else{
				btn_number_delete.setVisibility(View.GONE);
			}
		}else{
			btn_number_delete.setVisibility(View.GONE);
		}
	}

	private EditText mEditDTMFNumber;
	/**
	 * Replaces the text and moves the cursor to its end; a null number throws at number.length().
	 */
	public void setNumber(String number)
	{
		mEditDTMFNumber.setText(number);
		mEditDTMFNumber.setSelection(number.length());
	}
	
	/**
	 * Only star and pound have long-press meanings. Returning true for them consumes the press, so
	 * no click follows; other buttons return false and still get a normal click when released.
	 */
	@Override
	public boolean onLongClick(View v) {
		switch (v.getId()) {
		case R.id.buttonpound:
			Log.d("Keypad","buttonpound long Clicked");
			dispatchLongDialKeyEvent(v.getId());
			return true;
		case R.id.buttonstar:
			Log.d("Keypad","buttonstar long Clicked");
			dispatchLongDialKeyEvent(v.getId());
			return true;
			
		}
		return false;
	}
	
	//Associates key and tones
	private static final Map<Integer, int[]> keypadButtons;
	static {
		// Each value is {tone index, key code}; dispatchDialKeyEvent passes index 1 as keyCode and
		// index 0 as dialTone. Star uses tone 10 and pound uses 11. The key set also decides which
		// buttons onFinishInflate wires.
		keypadButtons = new HashMap<Integer, int[]>() {
			private static final long serialVersionUID = -6640726621906396734L;
			{
				put(R.id.button0, new int[] {0, KeyEvent.KEYCODE_0});
				put(R.id.button1, new int[] {1, KeyEvent.KEYCODE_1});
				put(R.id.button2, new int[] {2, KeyEvent.KEYCODE_2});
				put(R.id.button3, new int[] {3, KeyEvent.KEYCODE_3});
				put(R.id.button4, new int[] {4, KeyEvent.KEYCODE_4});
				put(R.id.button5, new int[] {5, KeyEvent.KEYCODE_5});
				put(R.id.button6, new int[] {6, KeyEvent.KEYCODE_6});
				put(R.id.button7, new int[] {7, KeyEvent.KEYCODE_7});
				put(R.id.button8, new int[] {8, KeyEvent.KEYCODE_8});
				put(R.id.button9, new int[] {9, KeyEvent.KEYCODE_9});
				put(R.id.buttonpound, new int[] {11, KeyEvent.KEYCODE_POUND});
				put(R.id.buttonstar, new int[] {10, KeyEvent.KEYCODE_STAR});
			}
		};
	};
	
	
	public Keypad(Context context, AttributeSet attrs) {
		super(context, attrs);
		if (this.isInEditMode()) {//skip setup while rendering in the editor
			return;
		}
		mContext = context; 
		prefs = new AppPrefs(mContext);
		
		LayoutInflater.from(context).inflate(R.layout.keypad, this, true);
		mEditDTMFNumber = (EditText) findViewById(R.id.edit_dtmf_number);
		mTxtReturnManual = (TextView) findViewById(R.id.txtReturnManual);
		
		btn_msg_contact = (ImageButton) findViewById(R.id.btn_msg_contact);
		btn_number_delete = (ImageButton) findViewById(R.id.btn_number_delete);
		btn_number_delete.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Feeding a DEL key-down to the EditText lets it delete at the cursor the way a
				// hardware key would, instead of trimming the string here.
				KeyEvent keyDownEvent = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL);		
				mEditDTMFNumber.onKeyDown(KeyEvent.KEYCODE_DEL, keyDownEvent);
			}
		});
		btn_msg_contact.setOnClickListener(this);
		
		// Sets the initial visibility from the stored preference; setMode can change it later.
		if (prefs.getPreferenceBooleanValue("RETURN_ENABLED")) {
			btn_number_delete.setVisibility(View.VISIBLE);
		}else {
			btn_number_delete.setVisibility(View.GONE);
		}
		
	}

	
	//Need to set listener after layout is inflated
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		Log.d("DIAL070_KEYPAD","onFinishInflate"); 
		if (this.isInEditMode()) {//skip setup while rendering in the editor
			return;
		}
		
		// Every id in the map must exist in the inflated layout as an ImageButton; otherwise
		// findViewById returns null and setting the listener throws.
		for (Integer buttonId : keypadButtons.keySet()) {
			ImageButton btn = (ImageButton) findViewById(buttonId);
			btn.setOnClickListener(this);
			btn.setOnLongClickListener(this);
		}
	}

	/**
	 * Keypad listens to events from individual keys and dispatch a 
	 * generic event to key pressed from a certain view.
	 * @param listener The listener class that will receive events.
	 */
	public void setOnDialKeyListener(OnDialKeyListener listener) {
		onDialKeyListener = listener;
	}

	private void dispatchDialKeyEvent(int viewId) {
		if(onDialKeyListener != null) {
			if(viewId == R.id.btn_msg_contact){
				// The contact button reports the fixed code -1013 with tone 0 and appends no
				// character.
				onDialKeyListener.onTrigger(-1013, 0);
			}
			else if(keypadButtons.containsKey(viewId)) {
				int[] key = keypadButtons.get(viewId);
				// The key code goes first and the tone index second, the reverse of the array
				// order; button5, for example, reports (KEYCODE_5, 5) and then appends "5".
				onDialKeyListener.onTrigger(key[1], key[0]);
				addDTMF(key[1]);
			}
		}
	}
	
	private void dispatchLongDialKeyEvent(int viewId) {
		if(onDialKeyListener != null) {
			// The field's text is saved before the listener fires, so a listener that reads
			// RETURN_CALL_NUMBER sees the current number. Pound sends -1011 and star sends -1012,
			// each with its tone index.
			if(viewId == R.id.buttonpound) {
				int[] key = keypadButtons.get(viewId);
				prefs.setPreferenceStringValue("RETURN_CALL_NUMBER", mEditDTMFNumber.getText().toString());
				onDialKeyListener.onTrigger(-1011, key[0]);
			}else if (viewId == R.id.buttonstar) {
				int[] key = keypadButtons.get(viewId);
				prefs.setPreferenceStringValue("RETURN_CALL_NUMBER", mEditDTMFNumber.getText().toString());
				onDialKeyListener.onTrigger(-1012, key[0]);
			}
		}
	}

	
	/**
	 * Returns trimmed text, whereas the copy a long press stores is untrimmed.
	 */
	public String getReturnCallNumber() {
		return mEditDTMFNumber.getText().toString().trim();
	}
	
	@Override
	public void onClick(View v) {
		dispatchDialKeyEvent(v.getId());
	}

	public void addDTMF (int keyCode)
	{
		String code = getKeyCode(keyCode);
		mEditDTMFNumber.append(code);
	}
	
	public void clearDTMF()
	{
		mEditDTMFNumber.setText("");
	}

	/**
	 * Maps the twelve dial key codes to their characters; any other code gives an empty string, so
	 * addDTMF appends nothing.
	 */
	public String getKeyCode(int keyCode)
	{
		switch (keyCode) {			
			case KeyEvent.KEYCODE_0:
				return "0";
			case KeyEvent.KEYCODE_1:
				return "1";
			case KeyEvent.KEYCODE_2:
				return "2";
			case KeyEvent.KEYCODE_3:
				return "3";
			case KeyEvent.KEYCODE_4:
				return "4";
			case KeyEvent.KEYCODE_5:
				return "5";
			case KeyEvent.KEYCODE_6:
				return "6";
			case KeyEvent.KEYCODE_7:
				return "7";
			case KeyEvent.KEYCODE_8:
				return "8";
			case KeyEvent.KEYCODE_9:
				return "9";
			case KeyEvent.KEYCODE_STAR:
				return "*";
			case KeyEvent.KEYCODE_POUND:
				return "#";
		}		
		return "";
	}	
}
