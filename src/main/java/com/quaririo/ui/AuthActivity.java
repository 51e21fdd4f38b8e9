/*
 * Runs phone-number verification and account creation for the dialer, then signs the user in and
 * opens the main dial screen. On start it picks a default country from the device locale and shows
 * the terms screen once. After that it opens a web verification page, whose result comes back
 * through onActivityResult and is exchanged for an account by new_auth. A second, call-based path
 * (auth, gsmCall, auth_check) asks a server URL held in AppPrefs for a dial number or code, steps
 * through the VIEW_* screen modes and resumes in onResume when the user returns from the dialer.
 * Pending state is shared through the auth_cid preference and static fields, and server replies
 * are JSON whose RESPONSE.RES_CODE is 0 on success.
 */
package com.quaririo.ui;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.quaririo.DialMain;
import com.quaririo.global.ServicePrefs;
import com.quaririo.maaltalk.R;
import com.quaririo.utils.AppPrefs;
import com.quaririo.utils.ContactHelper;
import com.quaririo.utils.HttpsClient;
import com.quaririo.utils.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONObject;

/**
 * Click handlers, dialogs and result callbacks all run on the main thread, and no worker thread is
 * used, so each server call blocks until it returns or times out.
 */
public class AuthActivity extends Activity {

	private static final String THIS_FILE = "Auth";

	/**
	 * Request codes that onActivityResult switches on; each child activity is started with one, so
	 * its result reaches the matching branch.
	 */
	private static final int SELECT_COUNTRY = 1;
	private static final int SELECT_TERM  = 2;
	private static final int SELECT_AUTH = 3;
	private static final int SELECT_COUNTRY_C = 4;

	/**
	 * Dialing prefixes compared with the selected country code; only KOREA_CODE switches the
	 * screen to the Korea-specific layout and local flow.
	 */
	public static final String USA_CODE = "+1";
	public static final String KOREA_CODE = "+82";
	public static final String CHINA_CODE = "+86";
	public static final String JAPAN_CODE = "+81";
	
	public static final String KOREA_FLAG = "kr";
	
	/**
	 * Static, so these values survive the activity being destroyed and recreated in the same
	 * process; auth writes them and onCreate restores them over the locale defaults.
	 */
	private static String currentCode;
	private static String currentCountry;
	private static String currentNumber;
	private static String currentFlag;

	/**
	 * Screen state of the call-based flow, changed through SetViewMode and by the reset after a
	 * verify attempt; onResume reads it to decide whether a pending verification continues.
	 */
	private static int currentViewMode;
	private static final int VIEW_NORMAL = 0;
	private static final int VIEW_REQUEST = 1;
	private static final int VIEW_CALL = 2;
	private static final int VIEW_VERIFY = 3;

	/**
	 * Which option layout is shown; onBackPressed treats any value other than MENU_MAIN as a step
	 * to unwind rather than a reason to leave the activity.
	 */
	private static int currentMenuMode;
	private static final int MENU_MAIN = 0;
	private static final int MENU_INTER = 1;
	
	private Context mContext;


	private LinearLayout mLayoutA;
	private LinearLayout mLayoutB;
	private LinearLayout mLayoutC;

	private Button m_ButtonLocal;
	private Button m_ButtonInter;
	
	private LinearLayout mLayoutKorea;

	private Button m_ButtonCountry;
	private EditText m_EditTextDist;
	private EditText m_EditTextNumber;
	private TextView m_TextDistView;
	private TextView m_TextNameView;
	private Button m_ButtonGom;
	private ProgressBar m_ProgressBar;
	private TextView m_TextView;
	private Button m_ButtonReq;

	private TextView m_TitleText;

	private CheckBox m_CheckBox;
	private CheckBox m_CheckBoxOther;
	private Button m_ButtonCountryC;	
	private EditText m_EditTextDistC;
	private EditText m_EditTextNumberC;
	private Button m_ButtonReqC;
	private Button m_ButtonManual;

	private AppPrefs mPrefs;
	/**
	 * Selected country as a dialing prefix such as +82, its display name, and a flag drawable
	 * name; UpdateCode and NewAuthWebView read these.
	 */
	private String m_CountryCode = "";
	private String m_CountryName = "";
	private String m_CountryFlag = "";
	private String m_PhoneNumber = "";
	/**
	 * Number last handed to the dialer by gsmCall; onResume deletes the matching temporary contact
	 * and then sets this to null.
	 */
	private String m_DialNumber = "";
	
	/**
	 * Replaced in onCreate by the default locale string, for example en_US, and sent as the locale
	 * parameter of the web verification request.
	 */
	private String m_Locale = "ko_KR";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(THIS_FILE, "onCreate");

		mContext = this;

		// The custom title feature has to be requested before setContentView, and its layout can
		// only be set afterwards, so these three calls keep this order.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activity_auth);

		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,R.layout.custom_left_title);		


		mLayoutA = (LinearLayout)findViewById(R.id.linearLayoutA);
		mLayoutB = (LinearLayout)findViewById(R.id.linearLayoutB);
		mLayoutC = (LinearLayout)findViewById(R.id.linearLayoutC);
		mLayoutKorea = (LinearLayout)findViewById(R.id.linearLayoutKorea);		
		// The layouts must be looked up before SetMenuMode, which changes their visibility.
		SetMenuMode(MENU_MAIN);

		m_ButtonLocal = (Button)findViewById(R.id.buttonLocal);
		m_ButtonLocal.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				ShowLocalAuth();
			}
		});

		m_ButtonInter = (Button)findViewById(R.id.buttonInter);
		m_ButtonInter.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				SetMenuMode(MENU_INTER);
				SetViewMode(VIEW_NORMAL);
			}
		});

		m_TitleText = (TextView)findViewById(R.id.left_title);
		m_TitleText.setTextColor(0xFFFFFFFF);
		m_TitleText.setTypeface(Typeface.DEFAULT_BOLD);
		m_TitleText.setText(mContext.getResources().getString(R.string.app_name));

		mPrefs = new AppPrefs(this);
		
		// The label stored under locale_select depends only on whether the default locale is
		// exactly ko_KR, and the next block reads it back to choose the default country.
		m_Locale = Locale.getDefault().toString();
		if(m_Locale.equals("ko_KR"))
		{
			mPrefs.setPreferenceStringValue("locale_select", "한국어");
		}
		else
		{
			mPrefs.setPreferenceStringValue("locale_select", "영어");
		}
		
		String mlocale_select = mPrefs.getPreferenceStringValue("locale_select");
		// Default country: the ko_KR label gives +82, a locale starting with ja gives +81, one
		// starting with zh_CN gives +86, and any other falls back to +1.
		if( mlocale_select != null && mlocale_select.equals("한국어") )
		{
			m_CountryCode = KOREA_CODE;
			m_CountryName = getResources().getString(R.string.country_korea);
			m_CountryFlag = KOREA_FLAG;
		}
		else if(m_Locale.startsWith("ja"))
		{
			m_CountryCode = JAPAN_CODE;
			m_CountryName = getResources().getString(R.string.country_japan);
			m_CountryFlag = "jp";
		}
		else if(m_Locale.startsWith("zh_CN"))
		{
			m_CountryCode = CHINA_CODE;
			m_CountryName = getResources().getString(R.string.country_china);
			m_CountryFlag = "cn";
		}
		else
		{
			m_CountryCode = USA_CODE;
			m_CountryName = getResources().getString(R.string.country_usa);
			m_CountryFlag = "us";
		}
		m_PhoneNumber = "";


		// Values saved by an earlier auth call override the locale defaults, so a recreated screen
		// keeps the country and number the user entered.
		if (currentCode != null) {
			m_CountryCode = currentCode;
		}

		if (currentCountry != null) {
			m_CountryName = currentCountry;
		}

		if (currentNumber != null) {
			m_PhoneNumber = currentNumber;
		}

		if (currentFlag != null) {
			m_CountryFlag = currentFlag;
		}

		m_ButtonCountry = (Button)findViewById(R.id.buttonCountry);
		m_ButtonCountry.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				ShowCountry();
			}
		});

		m_ButtonCountryC = (Button)findViewById(R.id.buttonCountryC);
		m_ButtonCountryC.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				ShowCountryC();
			}
		});

		m_EditTextNumber = (EditText)findViewById(R.id.editNumber);
		m_EditTextNumber.setText("");

		m_EditTextNumberC = (EditText)findViewById(R.id.editNumberC);
		m_EditTextNumberC.setText("");

		m_TextDistView = (TextView)findViewById(R.id.textEditDist);
		m_EditTextDist = (EditText)findViewById(R.id.editDist);
		m_EditTextDist.setText("");

		m_EditTextDistC = (EditText)findViewById(R.id.editDistC);
		m_EditTextDistC.setText("");

		m_EditTextNumberC.setText(m_PhoneNumber);

		// For Korea the free number field is hidden but keeps its space, and the Korea-specific
		// layout is shown in its place.
		if (m_CountryCode.equals(KOREA_CODE)) {			
			m_EditTextNumberC.setVisibility(View.INVISIBLE);	
			mLayoutKorea.setVisibility(View.VISIBLE);
		} 

		m_ButtonGom = (Button)findViewById(R.id.buttonDistGom);
		m_ButtonGom.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				// Fills the second panel's distributor field with a fixed code.
				m_EditTextDistC.setText("s1000");
			}
		}); 
		
		m_ButtonManual = (Button)findViewById(R.id.buttonManual);
		m_ButtonManual.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				ShowManual();
			}
		});			

		m_ButtonReq = (Button)findViewById(R.id.buttonAuthReq);
		m_ButtonReq.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {

				// The same button starts a request in VIEW_NORMAL and submits the received code in
				// VIEW_VERIFY; in VIEW_VERIFY the number field holds the code, because SetViewMode
				// cleared it for entry.
				if(currentViewMode == VIEW_NORMAL)
				{
					AuthRequest();
				}
				else if(currentViewMode == VIEW_VERIFY)
				{
					String cid = mPrefs.getPreferenceStringValue("auth_cid");
					String phone = m_EditTextNumber.getText().toString();

					// A negative result means auth_check has already shown an error dialog; the
					// pending cid is then cleared and the screen returns to its start state.
					if (auth_check(cid,phone) < 0 ) {
						auth_cancel();
						SetViewMode(VIEW_NORMAL);
						SetMenuMode(MENU_MAIN);						
					}
					// Reset whatever the outcome, so the next press starts a new request instead
					// of submitting another code.
					currentViewMode = VIEW_NORMAL;
				}				
			}
		}); 

		m_ButtonReqC = (Button)findViewById(R.id.buttonAuthReqC);
		m_ButtonReqC.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {

				// Copies the second panel's inputs into the fields that AuthRequest and
				// ShowLocalAuthC read, stripping spaces from the distributor code.
				String dist =  m_EditTextDistC.getText().toString();
				dist = dist.replaceAll(" ", "");
				m_EditTextDist.setText(dist);

				String number =  m_EditTextNumberC.getText().toString();
				m_EditTextNumber.setText(number);				

				if( m_CountryCode!=null && m_CountryCode.length()>0 ) {

					// Korea goes to the web verification page; other countries need a non-empty
					// number before the server request, otherwise a hint toast appears.
					if( m_CountryCode.equals(KOREA_CODE) ) {
						ShowLocalAuthC();										
					} else {
						if( number!=null && number.length()>0 ) {
							SetMenuMode(MENU_INTER);
							SetViewMode(VIEW_NORMAL);
							AuthRequest();							
						} else {
							toastMessage();
						}
					}
				} else {
					toastMessage();
				}
			}
		}); 

		m_ProgressBar = (ProgressBar)findViewById(R.id.progressBar);

		m_TextView = (TextView)findViewById(R.id.textViewAuth);


		m_TextNameView = (TextView)findViewById(R.id.textEditName);

		m_CheckBox = (CheckBox)findViewById(R.id.cb_oversea);

		m_CheckBoxOther = (CheckBox)findViewById(R.id.cb_other);
		m_CheckBoxOther.setVisibility(View.GONE);

		// The terms screen is shown until term_ok is set; its result then decides in
		// onActivityResult whether web verification opens or the activity closes.
		if( mPrefs.getPreferenceBooleanValue("term_ok") == false ) {
			Intent intent = new Intent(this, TermsActivity.class);
			startActivityForResult(intent, SELECT_TERM);
		} else { 
			NewAuthWebView();
		}		
	}
	
	/**
	 * Shows the authentication hint from a custom layout as a long toast centred on the screen.
	 */
	private void toastMessage()
	{	
		LayoutInflater inflater = getLayoutInflater();
		View layout = inflater.inflate(R.layout.toast_view, null);
		TextView toast_text = (TextView) layout.findViewById(R.id.toast_text);
		
		toast_text.setText(mContext.getResources().getString(R.string.ui_auth_desc));
		Toast toast = new Toast(mContext);
		toast.setView(layout);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.setDuration(Toast.LENGTH_LONG);
		toast.show();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.auth, menu);
		return true;
	}

	@Override
	protected void onPause() {
		Log.d(THIS_FILE, "onPause");
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Permitting everything on the main thread lets postData's blocking HTTP calls run from
		// click and result handlers, which the default thread policy would otherwise stop.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		StrictMode.setThreadPolicy(policy);    
		Log.d(THIS_FILE, "onResume");

		// Removes the temporary contact that gsmCall created for the dial number, once the user is
		// back from the dialer.
		if (m_DialNumber != null && m_DialNumber.length() > 0) {
			ContactHelper.removeDirectNumber(this, getResources().getString(R.string.auth_number_contact_name),m_DialNumber);
			m_DialNumber = null;
		}

		// A non-empty auth_cid means a call-based verification is pending. Returning in VIEW_CALL
		// means the dialer was used, so code entry follows, while VIEW_NORMAL and VIEW_REQUEST
		// drop the pending cid.
		String cid = mPrefs.getPreferenceStringValue("auth_cid");

		if (cid != null && cid.length() > 0) {
			if (currentViewMode == VIEW_NORMAL) { 
				auth_cancel();				
				SetViewMode(VIEW_NORMAL);	
			} else if (currentViewMode == VIEW_CALL) {
				SetViewMode(VIEW_VERIFY);
			}
			else if (currentViewMode == VIEW_VERIFY) {
				SetViewMode(VIEW_VERIFY);
			}
			else {				
				auth_cancel();

				SetViewMode(VIEW_NORMAL);
			}
		} else {
			SetViewMode(VIEW_NORMAL);
		}

		// Refreshes the country buttons and hint text after the mode switch.
		UpdateCode();
	}

	@Override
	protected void onDestroy() {
		Log.d(THIS_FILE, "onDestroy");

		super.onDestroy();
	}

	/**
	 * Returns the SIM line number when at least one of READ_SMS, READ_PHONE_NUMBERS or
	 * READ_PHONE_STATE is granted, and the text Not Found when none is. A null line number becomes
	 * an empty string, and a leading +82 becomes a local 0 prefix, so +821012345678 turns into
	 * 01012345678.
	 */
	private String getMyPhoneNumber(){

		TelephonyManager tMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

		String mPhoneNumber = "Not Found";
		if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_SMS) != PackageManager.PERMISSION_GRANTED&& ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_NUMBERS) != PackageManager.PERMISSION_GRANTED&& ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {

		} else {
			mPhoneNumber = tMgr.getLine1Number();
		}

		if( mPhoneNumber == null ) {
			mPhoneNumber = "";
		} else {
			if( mPhoneNumber.startsWith("+82") ) {
				mPhoneNumber = mPhoneNumber.replace("+82","0");
			}			
		}		

		return mPhoneNumber;
	}	

	/**
	 * getPhoneState Check
	 */
	private boolean getPhoneState() {
		// True only when the device has a phone radio and the SIM reports READY; auth uses a false
		// result to stop waiting for the verification call.
		TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (telephony.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
			return false;
		} else {
			int simState = telephony.getSimState();
			if(simState == TelephonyManager.SIM_STATE_READY) {
				return true;
			} else {				
				return false;
			}
		}
	}		

	/**
	 * Every dialog from this helper, errors included, reopens the web verification page when
	 * confirmed, so failures lead back to the start of that flow.
	 */
	private void showMessage(String msg) {
		Resources res = getResources();
		AlertDialog alertDialog = new AlertDialog.Builder(this).create();
		alertDialog.setMessage(msg);
		alertDialog.setButton(res.getString(R.string.confirm),
				new android.content.DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				NewAuthWebView();
			}
		});

		alertDialog.show();
	}

	/**
	 * Asks before dialing the number the server returned; declining clears the pending cid, so
	 * onResume will not move on to code entry.
	 */
	private void confirmCall(final String number) {
		Resources res = getResources();
		AlertDialog alertDialog = new AlertDialog.Builder(this).create();
		alertDialog.setTitle(getResources().getString(R.string.auth_number_tittle));
		alertDialog.setMessage(getResources().getString(R.string.auth_number_quest));

		alertDialog.setButton(res.getString(R.string.yes),
				new android.content.DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				gsmCall(number);
			}
		});

		alertDialog.setButton2(res.getString(R.string.no),
				new android.content.DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				auth_cancel();
			}
		});

		alertDialog.show();
	}

	@Override
	public void onBackPressed() {
		// Inside an option layout, Back abandons the pending verification and returns to the main
		// menu and web page instead of closing the activity.
		if (currentMenuMode != MENU_MAIN) {
			auth_cancel();
			SetMenuMode(MENU_MAIN);
			NewAuthWebView();			
			return;
		}
		super.onBackPressed();
	}

	/**
	 * MENU_MAIN hides all three option layouts and MENU_INTER shows only layout B; any other value
	 * is recorded without changing visibility.
	 */
	private void SetMenuMode(final int mode) {

		switch (mode) {
		case MENU_MAIN:	
			mLayoutA.setVisibility(View.GONE);
			mLayoutB.setVisibility(View.GONE);
			mLayoutC.setVisibility(View.GONE);
			break;

		case MENU_INTER:
			mLayoutA.setVisibility(View.GONE);
			mLayoutB.setVisibility(View.VISIBLE);
			mLayoutC.setVisibility(View.GONE);
			break;			
		}
		currentMenuMode = mode;
	}

	/**
	 * Each mode sets the visibility of the country button, number and distributor fields, request
	 * button, progress bar and status text. VIEW_REQUEST and VIEW_CALL hide the inputs behind a
	 * progress bar, while VIEW_VERIFY reuses the emptied number field for the received code.
	 */
	private void SetViewMode(final int mode) {

		switch (mode) {
		case VIEW_NORMAL:

			m_ButtonCountry.setVisibility(View.VISIBLE);

			m_TextNameView.setVisibility(View.GONE);

			m_EditTextNumber.setVisibility(View.VISIBLE);
			m_TextDistView.setVisibility(View.VISIBLE);
			m_EditTextDist.setVisibility(View.VISIBLE);
			m_ButtonReq.setVisibility(View.VISIBLE);

			m_ProgressBar.setVisibility(View.GONE);
			m_TextView.setVisibility(View.VISIBLE);
			// UpdateCode restores the hint text and checkbox state that the other modes overwrite.
			UpdateCode();
			break;

		case VIEW_REQUEST:
			m_ButtonCountry.setVisibility(View.GONE);

			m_TextNameView.setVisibility(View.GONE);

			m_EditTextNumber.setVisibility(View.GONE);
			m_TextDistView.setVisibility(View.GONE);
			m_EditTextDist.setVisibility(View.GONE);
			m_ButtonReq.setVisibility(View.GONE);
			m_CheckBox.setVisibility(View.GONE);
			m_ProgressBar.setVisibility(View.VISIBLE);
			m_TextView.setVisibility(View.VISIBLE);
			m_TextView.setText(getResources().getString(R.string.auth_number_process));
			break;

		case VIEW_CALL:
			m_ButtonCountry.setVisibility(View.GONE);

			m_TextNameView.setVisibility(View.GONE);

			m_EditTextNumber.setVisibility(View.GONE);
			m_TextDistView.setVisibility(View.GONE);
			m_EditTextDist.setVisibility(View.GONE);
			m_ButtonReq.setVisibility(View.GONE);
			m_CheckBox.setVisibility(View.GONE);
			m_ProgressBar.setVisibility(View.VISIBLE);
			m_TextView.setVisibility(View.VISIBLE);
			m_TextView.setText(getResources().getString(R.string.auth_number_wait_call));
			break;

		case VIEW_VERIFY:


			m_ButtonCountry.setVisibility(View.GONE);

			m_TextNameView.setVisibility(View.VISIBLE);

			m_EditTextNumber.setVisibility(View.VISIBLE);
			m_TextDistView.setVisibility(View.GONE);
			m_EditTextDist.setVisibility(View.GONE);
			m_ButtonReq.setVisibility(View.VISIBLE);

			m_ProgressBar.setVisibility(View.GONE);
			m_EditTextNumber.setText("");
			m_CheckBox.setVisibility(View.GONE);
			m_TextView.setVisibility(View.VISIBLE);
			m_TextView.setText(getResources().getString(R.string.auth_number_input_code));
			break;		

		}
		currentViewMode = mode;
	}

	/**
	 * Shows the selected prefix on both country buttons, swaps between the number field and the
	 * Korea layout, and sets the hint text and the overseas checkbox. For Korea the checkbox is
	 * shown unchecked, and for other countries it is hidden and unchecked.
	 */
	private void UpdateCode() {
		m_ButtonCountry.setText(m_CountryCode);
		m_ButtonCountryC.setText(m_CountryCode);

		if (m_CountryCode.equals(KOREA_CODE)) {						
			m_EditTextNumberC.setVisibility(View.INVISIBLE);	
			mLayoutKorea.setVisibility(View.VISIBLE);
		} else {						
			mLayoutKorea.setVisibility(View.GONE);

			m_EditTextNumberC.setText(m_PhoneNumber);
			m_EditTextNumberC.setEnabled(true);
			m_EditTextNumberC.setVisibility(View.VISIBLE);
			m_EditTextNumberC.requestFocus();			
		}		

		// The flag name is looked up as a drawable in this package, so kr resolves to a drawable
		// named kr; an id of 0 means no such drawable, and the buttons keep their previous icon.
		int id = getResources().getIdentifier(m_CountryFlag,"drawable", mContext.getPackageName());
		if(id != 0)
		{
			Drawable dw = getResources().getDrawable(id);			
			m_ButtonCountry.setCompoundDrawablesWithIntrinsicBounds(dw,null,null,null);
			m_ButtonCountryC.setCompoundDrawablesWithIntrinsicBounds(dw,null,null,null);			
		}

		String code = m_CountryCode;
		Log.e(THIS_FILE, "CODE : " + code);
		if( code!=null && code.equals(KOREA_CODE)  ) {
			m_TextView.setText(getResources().getString(R.string.auth_number_call_quest));
			m_CheckBox.setVisibility(View.VISIBLE);
			m_CheckBox.setChecked(false);
		} else {
			m_TextView.setText(getResources().getString(R.string.auth_number_call_oversea));
			m_CheckBox.setVisibility(View.GONE);
			m_CheckBox.setChecked(false);
		}
	}	

	/**
	 * Strips separators and spaces from the typed number. An empty number shows a prompt and opens
	 * the keyboard 200 ms later, after the focus change, while a non-empty one goes to auth with
	 * the distributor code.
	 */
	private void AuthRequest() {

		String number =  m_EditTextNumber.getText().toString();
		// Any failure in stripSeparators leaves the number as typed.
		try {
			number = PhoneNumberUtils.stripSeparators(number);

		} catch (Exception e) {
		}	

		number = number.replaceAll(" ", "");
		if (number.length() == 0) {
			showMessage(getResources().getString(R.string.auth_number_input_number));
			m_EditTextNumber.requestFocus();
			m_EditTextNumber.postDelayed(new Runnable() {
				@Override
				public void run() {
					InputMethodManager inputMgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					inputMgr.showSoftInput(m_EditTextNumber, 0);
				}
			}, 200);
		} else {
			
			String dist = m_EditTextDist.getText().toString();
			dist = dist.replaceAll(" ", "");
			
			auth(number,dist);			
		}		
	}

	/**
	 * Get JSON
	 */
	public static String postData(Context context, String url)
	{
		// Sends a POST with no body to the full URL, query string included, and returns the
		// response body. Connect and read timeouts are 20000 ms each, and any exception is logged
		// and gives null, which callers treat as no server response.
		Log.d(THIS_FILE, "REQ : " + url);


		try {		
			HttpClient httpClient = new HttpsClient(context);

			HttpParams params = httpClient.getParams();
			HttpConnectionParams.setConnectionTimeout(params, 20000);
			HttpConnectionParams.setSoTimeout(params, 20000);

			HttpPost httppost = new HttpPost(url);

			Log.d(THIS_FILE, "HTTPS POST EXEC");
			HttpResponse response = httpClient.execute(httppost);

			// Get the response
			BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));

			try {
				StringBuilder builder = new StringBuilder();
				String line;
				while ((line = reader.readLine()) != null) {
					// Lines are appended with no separator, so a multi-line JSON reply is parsed
					// as a single line.
					builder.append(line);
				}
				return builder.toString();
			} finally {
				// Closing in finally releases the stream whether reading succeeds or throws.
				reader.close();
			}

		} catch (ClientProtocolException e) {
			Log.e(THIS_FILE, "ClientProtocolException",e);
		} catch (Exception e) {
			Log.e(THIS_FILE, "Exception",e);
		}
		
		return null;
	}

	/**
	 * URL-encodes a query value as UTF-8, so +82 becomes %2B82; null stays null, and an encoding
	 * failure returns the value unchanged.
	 */
	private static String encodeParam(String value) {
		if (value == null) {
			return null;
		}
		try {
			return URLEncoder.encode(value, "utf-8");
		} catch (UnsupportedEncodingException e) {
			return value;
		}
	}

	/**
	 * Reads the static currentCode, which auth sets from the selected country just before checking
	 * it.
	 */
	private Boolean isKorea() {
		if (currentCode != null && currentCode.equals(KOREA_CODE)) {
			return true;
		}

		return false;
	}	
	
	/**
	 * Saves the selection in the static fields, picks the international or local request URL from
	 * preferences and asks the server for verification data. Returns 0 once the next step has
	 * started and -1 after showing an error dialog.
	 */
	public int auth(String cid,String distributor_id) { 
		currentCode = m_CountryCode;
		currentCountry = m_CountryName;
		currentNumber = cid;
		currentFlag = m_CountryFlag;
		
		String url;
		
		if (isKorea() == false) {
			url = mPrefs.getPreferenceStringValue("url_req_validcid_intl");

			if (url == null ||url.length() == 0) {
				Log.e(THIS_FILE, "URL_REQ_VALIDCID_INTL ERROR");
				showMessage("URL_REQ_VALIDCID_INTL ERROR");
				return -1;
			}
		} else {
			url = mPrefs.getPreferenceStringValue("url_req_validcid_locl");

			if (url == null ||url.length() == 0) {
				Log.e(THIS_FILE, "URL_REQ_VALIDCID_LOCL ERROR");
				showMessage("URL_REQ_VALIDCID_LOCL ERROR");				
				return -1;
			}
		}
		
		try {
			// Both values are encoded here and inserted directly below, while the country code
			// goes through encodeParam instead.
			cid = URLEncoder.encode(cid, "utf-8");
			distributor_id = URLEncoder.encode(distributor_id, "utf-8");
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}		

		String req = url + "?country_code=" + encodeParam(currentCode) + "&" 
				+ "callerid=" + cid + "&" 
				+ "distributor_id=" + distributor_id;

		

		// A null body means the request failed or timed out inside postData.
		String js = postData(mContext, req);
		if (js == null) {
			Log.e(THIS_FILE, "NOT RESPONSE");
			showMessage(getResources().getString(R.string.error_server));
			return -1;
		}

		String dial_number = null;
		String caller_id = null;

		try {
			JSONObject json = new JSONObject(js);
			
			JSONObject json_res = json.getJSONObject("RESPONSE");

			Log.d("RES_CODE", json_res.getString("RES_CODE"));
			Log.d("RES_TYPE ", json_res.getString("RES_TYPE"));
			Log.d("RES_DESC ", json_res.getString("RES_DESC"));

			// A nonzero RES_CODE is a refusal by the server, and its RES_DESC text is shown to the
			// user as is.
			if (json_res.getInt("RES_CODE") != 0) {
				Log.d(THIS_FILE, "TYPE=" + json_res.getString("RES_TYPE") + " ERROR =" + json_res.getString("RES_DESC"));
				showMessage(json_res.getString("RES_DESC"));
				
				return -1;
			}

			JSONObject json_cert = json.getJSONObject("CERT_INFO");			
			if (json_cert.has("DIAL_NUMBER")) {
				dial_number = json_cert.getString("DIAL_NUMBER");
			}
			
			if (json_cert.has("CID")) {
				caller_id = json_cert.getString("CID");
			}

		} catch (Exception e) {
			// A missing RESPONSE or CERT_INFO object, or a RES_CODE that is not a number, lands
			// here and shows the data error.
			Log.e(THIS_FILE, "JSON",e);
			showMessage(getResources().getString(R.string.error_data_recv));
			return -1;
		}
		
		
		// Korea needs both the number to dial and the caller id. The id is stored without spaces
		// as auth_cid, marking a pending verification, before the user confirms the call.
		if( isKorea() ) {
			
			
		    if (dial_number == null || dial_number.length() == 0) {
		    	showMessage(getResources().getString(R.string.auth_number_error_contact));
		    	
		    	return -1;
		    }
		    
		    if (caller_id == null || caller_id.length() == 0) {
		    	showMessage(getResources().getString(R.string.auth_number_error_cid));
		    	
		    	return -1;
		    }
		    
		    caller_id = caller_id.replaceAll(" ", "");
		    mPrefs.setPreferenceStringValue("auth_cid", caller_id);
		    confirmCall(dial_number);
		    
		} else {			
			
			// Other countries need only the caller id; the screen waits in VIEW_CALL until
			// onResume or the delayed switch below moves it to code entry.
			if (caller_id == null || caller_id.length() == 0) {
		    	showMessage(getResources().getString(R.string.auth_number_error_cid));
		    	
		    	return -1;
		    }
			
		    caller_id = caller_id.replaceAll(" ", "");		    
		    mPrefs.setPreferenceStringValue("auth_cid", caller_id);
		    
		    SetViewMode(VIEW_CALL);
			boolean verify = getPhoneState();
			if( verify == false ) {
				// Without a usable SIM no call arrives, so go straight to code entry
				final Handler handler = new Handler();
				// The switch runs 2000 ms later on this thread's looper, so the waiting screen
				// stays visible briefly first.
				handler.postDelayed(new Runnable(){
					public void run() {
						SetViewMode(VIEW_VERIFY);
					}
				}, 2000);				
			}
		}

		return 0;
	}
	
	/**
	 * Unless the overseas box is ticked, every +82 becomes 0, so +8215881234 is dialed as
	 * 015881234. The number is saved as a named contact before the dialer opens, and m_DialNumber
	 * lets onResume remove that contact afterwards.
	 */
	private void gsmCall(String number) {
		Log.i(THIS_FILE, "gsmCall : " + number);

		if (m_CheckBox.isChecked() == false) {
			number = number.replaceAll("\\+82","0");
		} 

		m_DialNumber = number;
		SetViewMode(VIEW_CALL);
		ContactHelper.addDirectNumber(this, getResources().getString(R.string.auth_number_contact_name),number);	

		// ACTION_DIAL only fills in the dialer; the user still places the call.
		Intent driver = new Intent(android.content.Intent.ACTION_DIAL,
				Uri.parse(String.format("tel:%s", number)));
		driver.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(driver);		
	}
	
	/**
	 * Submits the received code with the pending cid and, on success, stores the credentials, logs
	 * in and opens DialMain. A non-null code selects the international URL with cid and
	 * valid_code, and null selects the local URL with cid only.
	 */
	public int auth_check(String cid,String valid_code) {
		
		if( cid !=null ) {
			cid = cid.replaceAll(" ", "");
		}
		
		String url;		
		
		if (valid_code != null) {
			url = mPrefs.getPreferenceStringValue("url_req_account_info_intl");

			if (url == null || url.length() == 0) {				
				Log.e(THIS_FILE, "URL_REQ_ACCOUNT_INFO_INTL ERROR");
				showMessage("URL_REQ_ACCOUNT_INFO_INTL ERROR");				
				return -1;
			}
			url = ( url + "?cid=" + encodeParam(cid) ) + ( "&valid_code=" + encodeParam(valid_code) );

		} else {
			url = mPrefs.getPreferenceStringValue("url_req_account_info_locl");

			if (url == null ||url.length() == 0) {				
				Log.e(THIS_FILE, "URL_REQ_ACCOUNT_INFO_LOCL ERROR");				
				showMessage("URL_REQ_ACCOUNT_INFO_LOCL ERROR");				
				return -1;
			}
			url = url + "?cid=" + encodeParam(cid);
		}	

		String js = postData(mContext, url);
		if (js == null) {
			Log.e(THIS_FILE, "NOT RESPONSE");
			showMessage(getResources().getString(R.string.error_server));
			return -1;
		}

		String id = null;
		String pwd = null;		

		try {
			JSONObject json = new JSONObject(js);
			
			JSONObject json_res = json.getJSONObject("RESPONSE");

			Log.d("RES_CODE", json_res.getString("RES_CODE"));
			Log.d("RES_TYPE ", json_res.getString("RES_TYPE"));
			Log.d("RES_DESC ", json_res.getString("RES_DESC"));

			if (json_res.getInt("RES_CODE") != 0) {
				Log.d(THIS_FILE, "TYPE=" + json_res.getString("RES_TYPE") + " ERROR =" + json_res.getString("RES_DESC"));
				showMessage(json_res.getString("RES_DESC"));
				
				return -1;
			}

			// Credentials come from CREATE_ACCOUNT_INFO; both ID and PASSWORD must be non-empty,
			// as checked below.
			JSONObject json_cert = json.getJSONObject("CREATE_ACCOUNT_INFO");
			if (json_cert.has("ID")) {
				id = json_cert.getString("ID");
			}
			if (json_cert.has("PASSWORD")) {
				pwd = json_cert.getString("PASSWORD");
			}
			

		} catch (Exception e) {
			Log.e(THIS_FILE, "JSON",e);
			showMessage(getResources().getString(R.string.error_data_recv));
			
			return -1;
		}    

		if (id == null || id.length() == 0) {
			showMessage(getResources().getString(R.string.auth_number_error_id));
			
			return -1;
		}    

		if (pwd == null || pwd.length() == 0) {
			showMessage(getResources().getString(R.string.auth_number_error_pwd));
			
			return -1;
		}

		// auth_cid is read as the user's number before it is cleared, so these two writes must
		// stay in this order.
		String phone = mPrefs.getPreferenceStringValue("auth_cid");		
		mPrefs.setPreferenceStringValue("my_phone_number",  phone);

		mPrefs.setPreferenceStringValue("auth_cid",  "");

		// Credentials and the auto_login and auth_ok flags are stored before the login attempt, so
		// they stay stored when login fails.
		mPrefs.setPreferenceStringValue("user_id",  id);
		mPrefs.setPreferenceStringValue("user_pwd",  pwd);
		mPrefs.setPreferenceBooleanValue("auto_login", true);
		mPrefs.setPreferenceBooleanValue("auth_ok",  true);

		// finish removes this screen, so Back from DialMain does not return to verification.
		if (ServicePrefs.login(this, id, pwd) >= 0) {
			Intent intent = new Intent(this, DialMain.class);
			startActivity(intent);
			finish();
		} else { 
			showMessage(getResources().getString(R.string.error_login));
			
			return -1;
		}

		return 0;
	}	
	
	/**
	 * An empty auth_cid is what tells onResume that no verification is pending.
	 */
	public void auth_cancel() {
		mPrefs.setPreferenceStringValue("auth_cid", "");
	}
	
	/**
	 * Both pickers open the same country list and differ only in request code, which decides
	 * whether a Korea choice opens the web page or just refreshes the screen.
	 */
	private void ShowCountry() {
		Intent intent = new Intent(this, CountryList.class);
		startActivityForResult(intent, SELECT_COUNTRY);
	}

	private void ShowCountryC() {
		Intent intent = new Intent(this, CountryList.class);
		startActivityForResult(intent, SELECT_COUNTRY_C);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case SELECT_COUNTRY:

			if (resultCode == Activity.RESULT_OK) {
				Log.d(THIS_FILE, "RESULT : " + data.toString());

				// The chosen country is also stored as the dial country; picking Korea here goes
				// straight to the web verification page.
				m_CountryCode = data.getStringExtra("COUNTRY_CODE");
				m_CountryName = data.getStringExtra("COUNTRY_NAME");
				m_CountryFlag = data.getStringExtra("COUNTRY_FLAG");
				
				mPrefs.setPreferenceStringValue("dial_country_code",  m_CountryCode);
				mPrefs.setPreferenceStringValue("dial_country_flag",  m_CountryFlag);

				if( m_CountryCode.equals(KOREA_CODE) ) {
					ShowLocalAuth();
				} else {
					UpdateCode();
				}
			}

			break;

		case SELECT_COUNTRY_C:

			if (resultCode == Activity.RESULT_OK) {
				Log.d(THIS_FILE, "RESULT : " + data.toString());

				m_CountryCode = data.getStringExtra("COUNTRY_CODE");
				m_CountryName = data.getStringExtra("COUNTRY_NAME");
				m_CountryFlag = data.getStringExtra("COUNTRY_FLAG");

				mPrefs.setPreferenceStringValue("dial_country_code",  m_CountryCode);
				mPrefs.setPreferenceStringValue("dial_country_flag",  m_CountryFlag);

				UpdateCode();
			}

			break;			

		case SELECT_TERM:

			if (resultCode == Activity.RESULT_OK) {
				NewAuthWebView();
			} else { 
				finish();
			}
			break;

		case SELECT_AUTH:
			if(resultCode == Activity.RESULT_OK) {

				// The web page returns the verified number, a country code without its plus sign,
				// distributor, birth date, auth type and flag; the stored dial country gets the
				// prefix, so 82 becomes +82.
				String cid = data.getStringExtra("cid");
				String code = data.getStringExtra("country_code");
				String distributor = data.getStringExtra("distributor_id");
				String birth = data.getStringExtra("birth_date");
				String auth_type = data.getStringExtra("auth_type");
				String country_flag = data.getStringExtra("flag"); 
				
				mPrefs.setPreferenceStringValue("dial_country_code",  (String.valueOf("+") + code));
				mPrefs.setPreferenceStringValue("dial_country_flag",  country_flag);
				
				int nResult =  new_auth(cid,code,distributor,birth,auth_type);
				// On failure new_auth has already shown its error dialog, whose confirm button
				// reopens the web page, so only the menu is reset here.
				if( nResult < 0 ) { 
					SetMenuMode(MENU_MAIN);					
				}
			} else { 
				// Leaving the web page without a result closes this activity.
				SetMenuMode(MENU_MAIN);
				finish();
			}			
			break;				
		}
	}
	/**
	 * Opens the local web verification page from the url_req_validcid_locl_v2 preference, and does
	 * nothing when that preference is unset.
	 */
	private void ShowLocalAuth() {
		String url = mPrefs.getPreferenceStringValue("url_req_validcid_locl_v2");
		Log.d(THIS_FILE, "ShowLocalAuth url:" + url);
		if (url == null ||url.length() == 0) {
			return;
		}

		Intent i = new Intent (this, WebClient.class);
		i.putExtra("url", url);
		i.putExtra("title", getResources().getString(R.string.auth_number_self));

		startActivityForResult (i , SELECT_AUTH);

	}
	/**
	 * Opens the same page as ShowLocalAuth, with the distributor code from the main distributor
	 * field added as a query parameter.
	 */
	private void ShowLocalAuthC() {
		String url = mPrefs.getPreferenceStringValue("url_req_validcid_locl_v2");
		Log.d(THIS_FILE, "ShowLocalAuthC url:" + url);
		if (url == null ||url.length() == 0) {
			return;
		}

		String dist = m_EditTextDist.getText().toString();

		url = url + "?distributor_id=" + encodeParam(dist);

		Intent i = new Intent (this, WebClient.class);
		i.putExtra("url", url);
		i.putExtra("title", getResources().getString(R.string.auth_number_self));

		startActivityForResult (i , SELECT_AUTH);

	}	
	/**
	 * Opens a fixed verification page instead of a preference URL; its result arrives as
	 * SELECT_AUTH like the others.
	 */
	private void ShowManual() {		
		String url = "https://auth.provider.example/certcid/SMART_ENC_V2/cert_check.php";
		
		Intent i = new Intent (this, WebClient.class);
		i.putExtra("url", url);
		i.putExtra("title", getResources().getString(R.string.auth_number_self));
		startActivityForResult (i , SELECT_AUTH);		
	}
	
	/**
	 * Exchanges an already verified cid, country code and distributor for account credentials and
	 * logs in as auth_check does, but stores the response CID as the user's number instead of the
	 * pending auth_cid.
	 */
	public int auth_local(String cid,String country_code, String distributor_id) {
		String url = mPrefs.getPreferenceStringValue("url_req_account_info_locl_v2");

		if (url == null ||url.length() == 0) {			
			Log.e(THIS_FILE, "URL_REQ_ACCOUNT_INFO_LOCL_V2 ERROR");				
			showMessage("URL_REQ_ACCOUNT_INFO_LOCL_V2 ERROR");			
			return -1;
		}

		String req = url + "?cid=" + encodeParam(cid) + "&country_code=" + encodeParam(country_code) + "&distributor_id=" + encodeParam(distributor_id);

		String js = postData(mContext, req);
		if (js == null) {
			Log.e(THIS_FILE, "NOT RESPONSE");			
			showMessage(getResources().getString(R.string.error_server));			
			return -1;
		}

		String id = null;
		String pwd = null;
		String caller_id = null;

		try {
			JSONObject json = new JSONObject(js);
			
			JSONObject json_res = json.getJSONObject("RESPONSE");

			Log.d("RES_CODE", json_res.getString("RES_CODE"));
			Log.d("RES_TYPE ", json_res.getString("RES_TYPE"));
			Log.d("RES_DESC ", json_res.getString("RES_DESC"));

			if (json_res.getInt("RES_CODE") != 0) {
				Log.d(THIS_FILE, "TYPE=" + json_res.getString("RES_TYPE") + " ERROR =" + json_res.getString("RES_DESC"));
				
				showMessage(json_res.getString("RES_DESC"));					
				return -1;
			}

			JSONObject json_cert = json.getJSONObject("CREATE_ACCOUNT_INFO");
			if (json_cert.has("ID")) {
				id = json_cert.getString("ID");
			}
			if (json_cert.has("PASSWORD")) {
				pwd = json_cert.getString("PASSWORD");
			}
			if (json_cert.has("CID")) {
				caller_id = json_cert.getString("CID");
			}			

		} catch (Exception e) {
			Log.e(THIS_FILE, "JSON", e);			
			showMessage(getResources().getString(R.string.error_data_recv));
			return -1;
		}    

		if (id == null || id.length() == 0) {

			showMessage(getResources().getString(R.string.auth_number_error_id));
			return -1;
		}    

		if (pwd == null || pwd.length() == 0) {			
			showMessage(getResources().getString(R.string.auth_number_error_pwd));
			return -1;
		}		

		mPrefs.setPreferenceStringValue("my_phone_number",  caller_id);

		mPrefs.setPreferenceStringValue("auth_cid",  "");

		mPrefs.setPreferenceStringValue("user_id",  id);
		mPrefs.setPreferenceStringValue("user_pwd",  pwd);
		mPrefs.setPreferenceBooleanValue("auto_login", true);
		mPrefs.setPreferenceBooleanValue("auth_ok",  true);

		if (ServicePrefs.login(this, id, pwd) >= 0) {
			Intent intent = new Intent(this, DialMain.class);
			startActivity(intent);
			finish();
		} else { 
			showMessage(getResources().getString(R.string.error_login));			
			return -1;
		}

		return 0;
	}
	
	/**
	 * SINGLE_TOP and CLEAR_TOP reuse a WebClient already on top and close activities above an
	 * existing one, so repeated calls do not stack copies.
	 */
	private void ShowNewAuth(String url) {
		if (url == null ||url.length() == 0) {
			return;
		}

		Intent i = new Intent (this, WebClient.class);
		i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP |
				Intent.FLAG_ACTIVITY_CLEAR_TOP);  
		i.putExtra("url", url);
		i.putExtra("title", getResources().getString(R.string.auth_number_self));

		startActivityForResult (i , SELECT_AUTH);
	}	

	/**
	 * Builds the entry URL for web verification from the locale, the country code, the SIM number
	 * from getMyPhoneNumber and two fixed version flags. Returns without opening anything when
	 * url_req_validcid_locl_v2_enc_v2 is unset.
	 */
	private void NewAuthWebView() {
		
		String url = mPrefs.getPreferenceStringValue("url_req_validcid_locl_v2_enc_v2");
		if (url == null || url.length() <= 0) {
			return;
		}
		
		// The code is sent with a leading plus, so 82 becomes +82, and the field itself is updated
		// too.
		if( m_CountryCode.startsWith("+") == false ) {
			m_CountryCode = "+" + m_CountryCode;
		}
				
		String req = url + "?locale=" + encodeParam(m_Locale)
				+ "&country_code=" + encodeParam(m_CountryCode)
				+ "&phone_number=" + encodeParam(getMyPhoneNumber())				
				+ "&v2=y"
				+ "&ver=2";
		
		ShowNewAuth(req);
	}
	
	/**
	 * Turns the web verification result into an account: an auth_type of local chooses the local
	 * v3 URL, and any other value the international v2 URL. Success stores the response CID as the
	 * user's number along with the credentials, logs in and opens DialMain; failure shows a dialog
	 * and returns -1.
	 */
	public int new_auth(String caller_id,String country_code, String distributor_code, String birth_date,String auth_type) {
		String url = "";
		if (auth_type.equals("local")) {
			url = mPrefs.getPreferenceStringValue("url_req_account_info_locl_v3");
		} else { 
			url = mPrefs.getPreferenceStringValue("url_req_account_info_intl_v2");
		}		

		if (url == null ||url.length() == 0) {			
			Log.e(THIS_FILE, "URL_REQ_ACCOUNT_INFO ERROR");			
			showMessage("URL_REQ_ACCOUNT_INFO ERROR");			
			return -1;
		}
		
		String req = url + "?cid=" + encodeParam(caller_id) + "&country_code=" + encodeParam(country_code) + "&distributor_id=" + encodeParam(distributor_code) + "&birth_date=" + encodeParam(birth_date);		

		String js = postData(mContext, req);
		if (js == null) {
			Log.e(THIS_FILE, "NOT RESPONSE");			
			showMessage(getResources().getString(R.string.error_server));			
			return -1;
		}

		String id = null;
		String pwd = null;
		String cid = null;

		try {
			JSONObject json = new JSONObject(js);
			
			JSONObject json_res = json.getJSONObject("RESPONSE");

			Log.d("RES_CODE", json_res.getString("RES_CODE"));
			Log.d("RES_TYPE ", json_res.getString("RES_TYPE"));
			Log.d("RES_DESC ", json_res.getString("RES_DESC"));

			if (json_res.getInt("RES_CODE") != 0) {
				Log.d(THIS_FILE, "TYPE=" + json_res.getString("RES_TYPE") + " ERROR =" + json_res.getString("RES_DESC"));
				
				showMessage(json_res.getString("RES_DESC"));					
				return -1;
			}

			JSONObject json_cert = json.getJSONObject("CREATE_ACCOUNT_INFO");
			if (json_cert.has("ID")) {
				id = json_cert.getString("ID");
			}
			if (json_cert.has("PASSWORD")) {
				pwd = json_cert.getString("PASSWORD");
			}
			if (json_cert.has("CID")) {
				cid = json_cert.getString("CID");
			}			

		} catch (Exception e) {
			Log.e(THIS_FILE, "JSON", e);			
			showMessage(getResources().getString(R.string.error_data_recv));
			return -1;
		}    

		if (id == null || id.length() == 0) {

			showMessage(getResources().getString(R.string.auth_number_error_id));
			return -1;
		}    

		if (pwd == null || pwd.length() == 0) {			
			showMessage(getResources().getString(R.string.auth_number_error_pwd));
			return -1;
		}

		mPrefs.setPreferenceStringValue("my_phone_number",  cid);

		mPrefs.setPreferenceStringValue("auth_cid",  "");

		mPrefs.setPreferenceStringValue("user_id",  id);
		mPrefs.setPreferenceStringValue("user_pwd",  pwd);
		mPrefs.setPreferenceBooleanValue("auto_login", true);
		mPrefs.setPreferenceBooleanValue("auth_ok",  true);

		if (ServicePrefs.login(this, id, pwd) >= 0) {
			Intent intent = new Intent(this, DialMain.class);
			startActivity(intent);
			finish();
		} else { 
			showMessage(getResources().getString(R.string.error_login));			
			return -1;
		}

		return 0;
	}
}
