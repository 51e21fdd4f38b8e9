/*
 * Login screen that checks the typed id and password with ServicePrefs.login. On a non-negative
 * result it saves both in AppPrefs, clears the cached contacts and switches to DialMain. On
 * failure it posts DIAL_LOGIN_ERROR to the handler, which shows an error dialog. When auto_login
 * is off, onCreate prefills a stored user_id.
 */
package com.quaririo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;

import com.quaririo.global.ServicePrefs;
import com.quaririo.maaltalk.R;
import com.quaririo.ui.ContactsDataContainer;
import com.quaririo.utils.AppPrefs;
import com.quaririo.utils.Log;

public class DialLogin extends Activity {

	private static final String THIS_FILE = "DialLogin";

	private Context mContext;

	private AppPrefs mPrefs = null;

	private ImageButton mLogin;
	private ImageButton mRegister;

	private EditText mId;
	private EditText mPassword;

	private InputMethodManager mImm;

	/**
	 * Message code posted by goLogin and matched in handleMessage.
	 */
	private static final int DIAL_LOGIN_ERROR = 3;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(THIS_FILE, "onCreate : START");
		mContext = this;
		setContentView(R.layout.dial_login);

		mPrefs = new AppPrefs(mContext);

		mLogin = (ImageButton) findViewById(R.id.btn_login);
		// mImm is assigned later in onCreate, but no click can arrive until onCreate returns, so
		// the listener always sees it set.
		mLogin.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// softkeyboard hide
				mImm.hideSoftInputFromWindow(mPassword.getWindowToken(), 0);
				goLogin();
			}
		});
		
		mRegister = (ImageButton) findViewById(R.id.btn_register);
		mRegister.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				goRegister();
			}
		});
		
		mId = (EditText) findViewById(R.id.edit_user_id);
		mPassword = (EditText) findViewById(R.id.edit_user_pwd);
		mImm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		
		// With a saved id, e.g. "alice", the id field is filled and focus jumps to the password
		// field.
		if(!mPrefs.getPreferenceBooleanValue("auto_login")) {
			String userId = mPrefs.getPreferenceStringValue("user_id");
			if (userId != null && userId.length() > 0) {
				mId.setText(userId);
				mPassword.requestFocus();
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
	
	private void goLogin() {
		String id = mId.getText().toString();
		String pwd = mPassword.getText().toString();
		// Any result of zero or more counts as success; only negative values show the error
		// dialog.
		if(ServicePrefs.login(this, id, pwd) >= 0) {
			mPrefs.setPreferenceStringValue("user_id", id);
			mPrefs.setPreferenceStringValue("user_pwd", pwd);
			// Runs before goMain so no contact list cached before this login is carried into the
			// main screen.
			ContactsDataContainer.clearContactsList();
			goMain();
		} else {
			handler.sendEmptyMessage(DIAL_LOGIN_ERROR);
		}
	}
	
	private void goRegister() {
		;
	}
	
	private void goMain() {
		Intent intent = new Intent(DialLogin.this, DialMain.class);
		startActivity(intent);
		// Finishing removes this screen from the back stack, so Back from DialMain does not return
		// here.
		finish();
	}

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == DIAL_LOGIN_ERROR) {
				// Skips the dialog once the activity is closing, so no dialog is attached to a
				// window being torn down.
				if (DialLogin.this == null || isFinishing())
					return;
				AlertDialog.Builder builder = new AlertDialog.Builder(DialLogin.this);
				builder.setTitle(getResources().getString(R.string.app_name));
				builder.setMessage(getResources().getString(R.string.error_login));
				builder.setIcon(R.drawable.ic_launcher);
				builder.setNegativeButton(getResources().getString(R.string.close),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							// Only the password is cleared; the id stays for the retry.
							mPassword.setText("");
							mPassword.requestFocus();
						}
					});
				builder.show();
			}
		}
	};
}
