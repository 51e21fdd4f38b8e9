/*
 * Runs phone-number sign-up and login: onCreate picks a default dial country from the device
 * locale, then either shows the terms screen or goes straight to a web authentication page opened
 * by NewAuthWebView. The web page returns the caller ID and profile through onActivityResult,
 * which, depending on auth_type, fetches account credentials synchronously in inter_auth or
 * through MyReqAccountInfoPostTask, which in turn starts MyReqSvcInfoPostTask to log in. Both
 * paths store the credentials in AppPrefs and open DialMain, first showing a notice when the
 * server reports the account on a device whose name does not contain this model. A separate SMS
 * check sends a hashed token to the user's number and waits for it in mSMSReceiver, with a timeout
 * kept in autoCloseSMS. Most failure dialogs send the user back to the web authentication step,
 * and SMS failures are also posted to a history URL.
 */
package com.quaririo.ui;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.quaririo.DialMain;
import com.quaririo.global.ServicePrefs;
import com.quaririo.maaltalk.R;
import com.quaririo.utils.AppPrefs;
import com.quaririo.utils.DebugLog;
import com.quaririo.utils.HttpsClient;
import com.quaririo.utils.Log;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;
import org.json.JSONObject;

public class AuthActivityV2 extends AppCompatActivity {

	/**
	 * Dial prefixes used as locale defaults in onCreate; KOREA_FLAG is the flag key paired with
	 * KOREA_CODE.
	 */
	public static final String USA_CODE = "+1";
	public static final String KOREA_CODE = "+82";
	public static final String KOREA_FLAG = "kr";
	public static final String CHINA_CODE = "+86";
	public static final String JAPAN_CODE = "+81";

	private static final String THIS_FILE = "AuthV2";

	/**
	 * Request codes for startActivityForResult, matched in onActivityResult;
	 * REQUEST_CODE_PERMISSIONS is matched in onRequestPermissionsResult instead.
	 */
	private static final int SELECT_TERM = 2;
	private static final int SELECT_AUTH = 3;
	private static final int SELECT_AUTH_CALL = 4;
	private static final int REQUEST_CODE_PERMISSIONS = 1;

	private Context mContext;
	private TextView m_TitleText;
	/**
	 * Selected country and number, first set from the locale in onCreate and then overridden by
	 * any non-null static current* value.
	 */
	private String m_CountryCode = "";
	private String m_CountryName = "";
	private String m_CountryFlag = "";
	private String m_PhoneNumber = "";
	/**
	 * Locale string in the Locale.toString form such as "ko_KR"; onCreate replaces it with the
	 * device default, and it is sent to the web authentication page.
	 */
	private String m_Locale = "ko_KR";
	private AppPrefs mPrefs;
	private TelephonyManager mTelephonyManager;
	private AlertDialog mSMSProgressDialog;

	/**
	 * Static, so these outlive a single activity instance; onCreate gives them priority over the
	 * locale defaults field by field.
	 */
	private static String currentCode;
	private static String currentFlag;
	private static String currentCountry;
	private static String currentNumber;

	/**
	 * Context of a pending SMS authentication, read by mSMSReceiver, sendSMS, reqNumberAuth and
	 * AuthError; the receiver calls substring and equals on mAuthCid and mAuthAuthType, so both
	 * must be non-null while an SMS check is pending.
	 */
	private String mAuthCid = null;
	private String mAuthCountryCode = null;
	private String mAuthDistributorID = null;
	private String mAuthBirthDate = null;
	private String mAuthUserName = null;
	private String mAuthGender = null;
	private String mAuthAuthType = null;
	private String mAuthValidCode = null;
	/**
	 * Shared "Loading" dialog: the account task creates it, the login task reuses or replaces it,
	 * and onDestroy dismisses it if it is still showing.
	 */
	private AlertDialog pDialog;
	private AlertDialog mMsgDialog = null;

	/**
	 * A non-null autoCloseSMS marks an SMS check in progress; setAutoCloseSMS sets it and
	 * cancelAutoCloseSMS clears it, and mSMSMsg holds the token that the reply body must contain.
	 */
	private Handler autoCloseSMS = null;
	private Runnable autoCloseSMSRunnable = null;
	private String mSMSMsg = null;

	/**
	 * Registered only between onResume and onPause, so replies that arrive while the screen is
	 * paused are not seen.
	 */
	private BroadcastReceiver mSMSReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// only handled while an auth SMS is pending
			if (autoCloseSMS == null) {
				return;
			}

			if (intent.getAction().equals("android.provider.Telephony.SMS_RECEIVED")) {
				Bundle bundle = intent.getExtras();
				if (bundle != null) {
					// The "pdus" extra holds the raw parts of one incoming message; only the first
					// part's sender and body are checked below.
					Object[] pdus = (Object[]) bundle.get("pdus");
					SmsMessage[] messages = new SmsMessage[pdus.length];
					for (int i = 0; i < pdus.length; i++) {
						messages[i] = SmsMessage.createFromPdu((byte[]) pdus[i]);
					}

					String sender = messages[0].getOriginatingAddress();
					if (sender != null && sender.length() != 0) {
						// Removes Unicode space separators and dashes so that only digits and a
						// possible "+" remain, e.g. "+82 10-1234-5678" becomes "+821012345678",
						// whose last 8 characters "12345678" match a cid of "01012345678".
						String smsNumber = sender.trim().replaceAll("\\p{Z}", "").replaceAll("-", "");
						String body = messages[0].getMessageBody().toString();

						// the SMS must come back from the same number (last 8 digits)
						if (smsNumber != null && smsNumber.substring(smsNumber.length() - 8, smsNumber.length()).equals(mAuthCid.substring(mAuthCid.length() - 8, mAuthCid.length()))) {
							// The body only has to contain the token, so text around it is
							// accepted; a matching sender without the token is ignored and the
							// timeout keeps running.
							if (body.contains(mSMSMsg)) {
								cancelAutoCloseSMS();
								Log.d(THIS_FILE, "AUTH SMS SUCCESS");

								// Same split as for the web result: "inter_call" runs the
								// synchronous inter_auth, and any other type goes through the
								// async account task.
								if (mAuthAuthType.equals("inter_call")) {
									inter_auth(mAuthCid, mAuthValidCode, mAuthBirthDate, mAuthUserName, mAuthGender);
								} else {
									new_auth(mAuthCid, mAuthCountryCode, mAuthDistributorID, mAuthBirthDate, mAuthUserName, mAuthGender, mAuthAuthType);
								}
							}
						} else if (body.contains(mSMSMsg)) {
							String errStr = "Auth CID = " + mAuthCid + "\nSMS Number = " + smsNumber;
							AuthError(errStr);
							cancelAutoCloseSMS();
							alertMsg(getString(R.string.mt_usim_error));
						}
					}
				}
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		DebugLog.d("onCreate()-->");

		mContext = this;

		setContentView(R.layout.activity_auth);

		// The country picker row is hidden; the country comes from the locale or the static values
		// instead.
		LinearLayout cunLL = (LinearLayout)findViewById(R.id.linearLayoutC);
		cunLL.setVisibility(View.GONE);

		mPrefs = new AppPrefs(this);
		
		// locale_select is rewritten from the device locale just before it is read below, so the
		// Korea branch follows the current device locale on every create.
		m_Locale = Locale.getDefault().toString();
		if(m_Locale.equals("ko_KR")) {
			mPrefs.setPreferenceStringValue("locale_select", "한국어");
		} else {
			mPrefs.setPreferenceStringValue("locale_select", "영어");
		}

		String selectedLocale = mPrefs.getPreferenceStringValue("locale_select");
		if(selectedLocale != null && selectedLocale.equals("한국어")) {
			m_CountryCode = KOREA_CODE;
			m_CountryName = getResources().getString(R.string.country_korea);
			m_CountryFlag = KOREA_FLAG;
		} else {
			// Non-Korean locales map by prefix: "ja" to Japan, "zh_CN" to China, and anything else
			// (e.g. "en_GB" or "zh_TW") to the USA with +1.
			if(m_Locale.startsWith("ja")) {
				m_CountryCode = JAPAN_CODE;
				m_CountryName = getResources().getString(R.string.country_japan);
				m_CountryFlag = "jp";
			} else if ( m_Locale.startsWith("zh_CN")) {
				m_CountryCode = CHINA_CODE;
				m_CountryName = getResources().getString(R.string.country_china);
				m_CountryFlag = "cn";
			} else {
				m_CountryCode = USA_CODE;
				m_CountryName = getResources().getString(R.string.country_usa);
				m_CountryFlag = "us";
			}
		}

		m_PhoneNumber = "";

		// Each static value overrides only its own field, so a partly set group mixes static and
		// locale values.
		if(currentCode != null) {
			m_CountryCode = currentCode;
		}

		if(currentCountry != null) {
			m_CountryName = currentCountry;
		}
		if(currentNumber != null) {
			m_PhoneNumber = currentNumber;
		}
		if(currentFlag != null) {
			m_CountryFlag = currentFlag;
		}

		if(mTelephonyManager == null)
			mTelephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

		// Until term_ok is set, the terms screen comes first, and its SELECT_TERM result opens the
		// web step; otherwise the web step opens at once.
		boolean termsOk = mPrefs.getPreferenceBooleanValue("term_ok");
		DebugLog.d("termsOk check --> " + termsOk);

		if(termsOk  == false) {
			navigateTerms();
		} else {
			NewAuthWebView();
		}
	}

	/**
	 * The result arrives under SELECT_TERM, where anything but RESULT_OK closes this activity.
	 */
	private void navigateTerms() {
		Intent intent = new Intent(this, TermsActivity.class);
		startActivityForResult(intent, SELECT_TERM);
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
		// Must stay paired with the registration in onResume; unregistering a receiver that is not
		// registered throws IllegalArgumentException.
		unregisterReceiver(mSMSReceiver);
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		DebugLog.d("onResume()");

		// Lifts the thread policy so the blocking HTTP calls made on the UI thread (inter_auth,
		// getPocketInfo, AuthError) are not rejected by StrictMode.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		StrictMode.setThreadPolicy(policy);
		
		// Start listening the sms broadcast intent
		registerReceiver(mSMSReceiver, new IntentFilter("android.provider.Telephony.SMS_RECEIVED"), android.Manifest.permission.BROADCAST_SMS, null);
		Log.d(THIS_FILE, "onResume");
	}

	@Override
	protected void onDestroy() {
		Log.d(THIS_FILE, "onDestroy");
		DebugLog.d("onDestroy()");

		// Dismisses the loading dialog so it is not left attached to a destroyed window if the
		// activity ends mid-request.
		if (pDialog != null && pDialog.isShowing()) {
			pDialog.dismiss();
		}
		super.onDestroy();
	}

	/**
	 * Returns the SIM line number in local form, "" when the platform returns null, or the literal
	 * "Not Found" when the needed permission is missing.
	 */
	private String getMyPhoneNumber(){
		DebugLog.d("getMyPhoneNumber()");

		if(mTelephonyManager == null)
			mTelephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

		String line1Num;
		// Above Android 9 the line number needs READ_PHONE_NUMBERS; on 9 and below
		// READ_PHONE_STATE is checked instead.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
			if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.READ_PHONE_NUMBERS) == PackageManager.PERMISSION_GRANTED) {
				line1Num = mTelephonyManager.getLine1Number();
			} else {
				line1Num = "Not Found";
			}
		} else {
			if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
				line1Num = mTelephonyManager.getLine1Number();
			} else {
				line1Num = "Not Found";
			}
		}

		if(line1Num == null) {
			return "";
		} else {
			// A Korean international prefix becomes a trunk zero, e.g. "+821012345678" becomes
			// "01012345678".
			if (line1Num.startsWith("+82")) {
				line1Num = line1Num.replace("+82", "0");
			}

			return line1Num;
		}
	}

	/**
	 * Every message shown here reopens the web authentication step on confirm, so an error
	 * restarts the flow.
	 */
	private void showMessage(String message) {
		DebugLog.d("showMessage()");

		new MaterialAlertDialogBuilder(this)
		.setTitle(getResources().getString(R.string.app_name))
		.setMessage(message)
		.setPositiveButton(getResources().getString(R.string.confirm), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				NewAuthWebView();
			}
		})
		.show();
	}

	@Override
	public void onBackPressed() {

		super.onBackPressed();
	}

	/**
	 * Sends an HTTPS POST with no body, because every parameter is already in query_url, and
	 * returns the whole response text; it blocks the calling thread and returns null after logging
	 * any exception.
	 */
	public static String postData(final Context context, String query_url) {
		DebugLog.d("postData() --> " + query_url);

		Log.d(THIS_FILE, "REQ : " + query_url);
		try{
			HttpClient httpClient = new HttpsClient(context);
			HttpParams httpParameters = httpClient.getParams();
			HttpProtocolParams.setVersion(httpParameters, HttpVersion.HTTP_1_1);
			// Connect and read timeouts are each 20000 ms, so an unresponsive server fails after
			// about 20 seconds per phase.
			HttpConnectionParams.setConnectionTimeout(httpParameters, 20000);
			HttpConnectionParams.setSoTimeout(httpParameters, 20000);
			HttpPost httppost = new HttpPost(query_url);
			Log.d(THIS_FILE, "HTTPS POST EXEC");

			HttpResponse response = httpClient.execute(httppost);

			BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
			try {
				StringBuilder responseString = new StringBuilder();
				String one_line = null;
				// readLine drops line breaks, so a multi-line JSON reply is joined into one line,
				// which still parses.
				while ((one_line = reader.readLine()) != null){
					responseString.append(one_line);
				}
				return responseString.toString();
			} finally {
				reader.close();
			}

		}catch(ClientProtocolException e){
			Log.e(THIS_FILE, "ClientProtocolException", e);
		}catch(Exception e) {
			Log.e(THIS_FILE, "Exception", e);
		}

		// Reached only when an exception was caught; callers treat null as "no response".
		return null;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		DebugLog.d("onActivityResult() --> requestCode : " + requestCode);

		// SELECT_AUTH_CALL, SELECT_AUTH and SELECT_TERM are handled; any other request code is
		// ignored.
		switch(requestCode) {
			// On success opens the dialer main screen and closes this one.
			case SELECT_AUTH_CALL: {
				if (resultCode == RESULT_OK) {
					String id = data.getStringExtra("id");
					String pwd = data.getStringExtra("pwd");

					Intent intent = new Intent(this, DialMain.class);
					startActivity(intent);

					finish();
				}
			} break;

			// The web step returns the caller ID, distributor, profile fields and auth_type as
			// extras; a cancel closes this activity.
			case SELECT_AUTH: {
				if (resultCode == RESULT_OK) {
					String cid = data.getStringExtra("cid");
					String distributor_id = data.getStringExtra("distributor_id");
					String country_code = data.getStringExtra("country_code");
					String birth_date = data.getStringExtra("birth_date");
					String user_name = data.getStringExtra("user_name");
					// Only user_name is percent-encoded before it is concatenated into request
					// URLs, e.g. a space becomes "%20".
					if (user_name != null && user_name.length() > 0)
						user_name = Uri.encode(user_name);
					String gender = data.getStringExtra("gender");
					String auth_type = data.getStringExtra("auth_type");
					String valid_code = data.getStringExtra("valid_code");
					String adm_auth = data.getStringExtra("adm_auth");

					//Usim 가입시 Global로그인시 자동가입
					if (compareNumber(cid) > 1) {
						if (distributor_id != null && distributor_id.length() > 0 && country_code != null && country_code.length() > 0 && country_code.equals("82") && (distributor_id.equals("a8000") || distributor_id.equals("usim30"))) {
							getPocketInfo(cid, distributor_id);
						}
					}

					String dialing_flag = data.getStringExtra("flag");
					// Country code is stored with a "+" prefix, e.g. "82" becomes "+82", together
					// with the flag key for the dialer.
					mPrefs.setPreferenceStringValue("dial_country_code", "+" + country_code);
					mPrefs.setPreferenceStringValue("dial_country_flag", dialing_flag);

					// auth_type must be non-null here; "inter_call" goes to inter_auth, and every
					// other value goes to new_auth.
					if(auth_type.equals("inter_call")) {
						inter_auth(cid, valid_code, birth_date, user_name, gender);
					} else {
						new_auth(cid, country_code, distributor_id, birth_date, user_name, gender, auth_type);
					}
				} else {
					finish();
				}
			} break;

			// Accepting terms opens the web step; declining closes this activity.
			case SELECT_TERM: {
				if (resultCode != RESULT_OK) {
					finish();
				} else {
					NewAuthWebView();
				}
			} break;
		}
	}

	/**
	 * Hands the pending mAuth* values to AuthCallActivity and closes this screen;
	 * ReqNumberAuthListener calls it from a dialog button.
	 */
	public void reqNumberAuth() {
		DebugLog.d("reqNumberAuth()");

		Intent intent = new Intent(this, AuthCallActivity.class);
		// CLEAR_TOP with SINGLE_TOP reuses an AuthCallActivity already in the task instead of
		// stacking a new one.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.putExtra("country_code", mAuthCountryCode);
		intent.putExtra("callerid", mAuthCid);
		intent.putExtra("distributor_id", mAuthDistributorID);
		intent.putExtra("birth_date", mAuthBirthDate);
		intent.putExtra("user_name", mAuthUserName);
		intent.putExtra("gender", mAuthGender);
		startActivity(intent);

		finish();
	}

	/**
	 * Does nothing when the url_req_valid_global preference is empty, so the user is left on this
	 * screen with no dialog.
	 */
	final void NewAuthWebView() {
		DebugLog.d("newAuthWebView()");

		String url_post = mPrefs.getPreferenceStringValue("url_req_valid_global");
		Log.d(THIS_FILE, "NewAuthWebView url:"+url_post);
		if (url_post != null && url_post.length() > 0) {

			// Adds a leading "+" when it is missing, e.g. "82" becomes "+82", and the change is
			// kept in m_CountryCode.
			if(m_CountryCode.startsWith("+")==false) {
				m_CountryCode = "+" + m_CountryCode;
			}
			// Uri.encode turns "+82" into "%2B82", so the server does not read the plus as a
			// space; the extras below carry the unencoded values.
			String urlStr = url_post + "?locale=" + Uri.encode(m_Locale) + "&country_code=" + Uri.encode(m_CountryCode);
			Log.d(THIS_FILE, "NewAuthWebView urlStr:"+urlStr);

			Intent intent = new Intent(this, WebClient.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			intent.putExtra("url", urlStr);
			intent.putExtra("title", getResources().getString(R.string.auth_number_self));
			intent.putExtra("url_post", url_post);
			intent.putExtra("locale", m_Locale);
			intent.putExtra("country_code", m_CountryCode);
			// The SIM number in local form, "" or "Not Found", as produced by getMyPhoneNumber.
			intent.putExtra("phone_number", getMyPhoneNumber());

			startActivityForResult(intent, SELECT_AUTH);
		}
	}

	/**
	 * Runs synchronously on the calling thread, which is the UI thread from onActivityResult and
	 * from the SMS receiver; it returns -1 after showing a message on any failure and 0 otherwise.
	 */
	public int inter_auth(String number, String validCode, String birthDate, String username, String gender) {
		DebugLog.d("inter_auth() --> number : " + number + " | code : " + validCode);

		// Removes plain spaces only, e.g. "010 1234 5678" becomes "01012345678"; this stripped
		// value is what gets stored as my_phone_number.
		String call_number = number;
		if (call_number != null)
			call_number = call_number.replaceAll(" ", "");

		String query_url = mPrefs.getPreferenceStringValue("url_req_account_info_intl");
		if (query_url == null || query_url.length() == 0) {
			Log.e(THIS_FILE, "URL_REQ_ACCOUNT_INFO_INTL ERROR");
			showMessage("URL_REQ_ACCOUNT_INFO_INTL ERROR");
			return -1;
		}

		// The values are appended without encoding, so they must already be URL-safe, as user_name
		// is from onActivityResult.
		query_url += "?cid="+call_number+"&valid_code="+validCode;
		query_url += "&birth_date="+birthDate+"&user_name="+username+"&gender="+gender;

		String jsonStr = postData(mContext, query_url);

		if(jsonStr == null) {
			Log.e(THIS_FILE, "NOT RESPONSE");
	        showMessage(getResources().getString(R.string.error_server));
			return -1;
		}

		String id = null;
		String pwd = null;
		String exist = null;
		String device = null;

		try {
			JSONObject reader_root = new JSONObject(jsonStr);

	        JSONObject response_object = reader_root.getJSONObject("RESPONSE");

	        Log.d("RES_CODE", response_object.getString("RES_CODE"));
	        Log.d("RES_TYPE ", response_object.getString("RES_TYPE"));
	        Log.d("RES_DESC ", response_object.getString("RES_DESC"));

	        // RES_CODE 0 means success; any other code shows the server's RES_DESC, and a missing
	        // key throws into the catch below.
	        if (response_object.getInt("RES_CODE") != 0) {
	            Log.d(THIS_FILE, "TYPE=" + response_object.getString("RES_TYPE") + " ERROR =" + response_object.getString("RES_DESC"));
	            showMessage(response_object.getString("RES_DESC"));
				return -1;
	        }

			// ID and PASSWORD are required below; EXIST and DEVICE are optional and only feed the
			// device check after login.
			JSONObject create_object = reader_root.getJSONObject("CREATE_ACCOUNT_INFO");

			if (create_object.has("ID"))
				id = create_object.getString("ID");
			if (create_object.has("PASSWORD"))
				pwd = create_object.getString("PASSWORD");
			if( create_object.has("EXIST"))
				exist = create_object.getString("EXIST");
			if( create_object.has("DEVICE"))
				device = create_object.getString("DEVICE");
		} catch (Exception e) {
			Log.e(THIS_FILE, "JSON", e);
			showMessage(getResources().getString(R.string.error_data_recv));
			return -1;
		}

		if (id == null || id.length() == 0) {
			showMessage(getResources().getString(R.string.auth_number_error_id));
			return -1;
		} else if (pwd == null || pwd.length() == 0) {
			showMessage(getResources().getString(R.string.auth_number_error_pwd));
			return -1;
		}

		// PREF 입력.
		mPrefs.setPreferenceStringValue("my_phone_number", call_number);
		// Credentials and flags are stored before the login attempt, so they remain saved even
		// when ServicePrefs.login fails.
		mPrefs.setPreferenceStringValue("auth_cid", "");
		mPrefs.setPreferenceStringValue("user_id", id);
		mPrefs.setPreferenceStringValue("user_pwd", pwd);
		mPrefs.setPreferenceBooleanValue("auto_login", true);
		mPrefs.setPreferenceBooleanValue("auth_ok", true);

		//2.로그인

		if (ServicePrefs.login(this, id, pwd) < 0) {
			showMessage(getResources().getString(R.string.error_login));
			return -1;
		} else {

		    // If the server reports EXIST and its DEVICE text does not contain Build.MODEL, e.g.
		    // DEVICE "ModelA" with model "ModelB", a notice is shown before DialMain opens.
		    String m_model = Build.MODEL;

            if( exist!=null && exist.equals("EXIST") && m_model!=null && m_model.length()>0 && device!=null && device.length()>0 && !device.contains(m_model)){
                logoutAlert();
            }else{
                Intent intent = new Intent(this, DialMain.class);
                startActivity(intent);
                finish();
                return 0;
            }
		}

		// Reached only after logoutAlert, whose confirm button opens DialMain and finishes.
		return 0;
	}

	/**
	 * Returns 0 at once; the result is handled in the task callbacks, and the argument order must
	 * match the arg[0] to arg[6] indices in doInBackground.
	 */
	public int new_auth(String number, String country_code,  String distributor_id,String birth_date,String username,String gender,String auth_type) {
		DebugLog.d("new_auth()");

		MyReqAccountInfoPostTask createTask = new MyReqAccountInfoPostTask();
		createTask.execute(number, country_code, distributor_id, birth_date, username, gender, auth_type);
		return 0;
	}

	/**
	 * Returns 1 when the last 8 characters of the SIM number and userInput match, 2 when the
	 * permission is missing or the number is null or empty, and 3 otherwise; both strings need at
	 * least 8 characters for the suffix comparison.
	 */
	private int compareNumber(String userInput)
	{
		DebugLog.d("compareNumber() --> " + userInput);

		if(mTelephonyManager == null)
			mTelephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		
		String line1Num;
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
			if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.READ_PHONE_NUMBERS) == PackageManager.PERMISSION_GRANTED) {
				line1Num = mTelephonyManager.getLine1Number();
			} else {
				return 2;
			}
		} else {
			if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
				line1Num = mTelephonyManager.getLine1Number();
			} else {
				return 2;
			}
		}

		if(line1Num == null || line1Num.length() == 0)
			return 2;

		// E.g. SIM "+821012345678" and input "01012345678" both end in "12345678", so the result
		// is 1 even though the prefixes differ.
		if(line1Num!=null && line1Num.substring(line1Num.length()-8,line1Num.length()).equals(userInput.substring(userInput.length()-8,userInput.length())))
		{
			return 1;
		}

		return 3;
	}

	/**
	 * Synchronous POST to req_get_pocket; returns true only when RES_CODE is 0, and false when the
	 * URL is missing, there is no response, or the JSON fails to parse.
	 */
	private boolean getPocketInfo(String cid, String distributor_id){
		DebugLog.d("getPocketInfo() --> cid : " + cid + " | distributor_id : " + distributor_id);

		String query_url = mPrefs.getPreferenceStringValue("req_get_pocket");
		if (query_url == null || query_url.length() == 0) {
			return false;
		}
		query_url += "?cid=" + cid + "&distributor_id=" + distributor_id;

		String jsonStr = postData(mContext, query_url);

		if(jsonStr == null) {
			Log.e(THIS_FILE, "NOT RESPONSE");
			return false;
		}

		try {
			JSONObject reader_root = new JSONObject(jsonStr);

			JSONObject response_object = reader_root.getJSONObject("RESPONSE");

			Log.d("RES_CODE", response_object.getString("RES_CODE"));
			Log.d("RES_TYPE ", response_object.getString("RES_TYPE"));
			Log.d("RES_DESC ", response_object.getString("RES_DESC"));

			if (response_object.getInt("RES_CODE") != 0) {
				Log.d(THIS_FILE, "TYPE=" + response_object.getString("RES_TYPE") + " ERROR =" + response_object.getString("RES_DESC"));
				response_object.getString("RES_DESC");
				return false;
			}
			return true;
		} catch (Exception e) {
			Log.e(THIS_FILE, "JSON", e);
			return false;
		}
	}

	/**
	 * Fetches account credentials off the UI thread, then, on success, stores them and starts
	 * MyReqSvcInfoPostTask, leaving pDialog showing for it to reuse.
	 */
	public class MyReqAccountInfoPostTask extends AsyncTask<String, Integer, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(AuthActivityV2.this);
			builder.setMessage("Loading");
			builder.setCancelable(false);
			pDialog = builder.create();
			pDialog.show();

			// The message view exists only after show(), which is why the text is centred after
			// the dialog is displayed.
			TextView tvMsg = (TextView)pDialog.findViewById(android.R.id.message);
			tvMsg.setGravity(Gravity.CENTER);
		}

		@Override
		protected String doInBackground(String... arg) {
			String msisdn = arg[0];
			String country_code = arg[1];
			String distributor_id = arg[2];
			String birth_date = arg[3];
			String user_name = arg[4];
			String gender = arg[5];

			String query_url = "";
			// auth_type "local" selects the local v3 endpoint; every other value uses the
			// international v2 endpoint.
			if(arg[6].equals("local")) {
				query_url = mPrefs.getPreferenceStringValue("url_req_account_info_locl_v3");
			} else {
				query_url = mPrefs.getPreferenceStringValue("url_req_account_info_intl_v2");
			}

			if (query_url == null || query_url.length() == 0) {
				Log.e(THIS_FILE, "URL_REQ_ACCOUNT_INFO ERROR");
				runOnUiThread(new Runnable() {
					public void run() {
						showMessage("URL_REQ_ACCOUNT_INFO ERROR");
					}
				});
				// Returning "" makes onPostExecute treat it as no response, so a server error
				// dialog follows the URL error dialog.
				return "";
			}
			if(msisdn != null)
				msisdn = msisdn.replaceAll(" ", "");
			
			// Parameters are appended unencoded, in the same order as the execute call in
			// new_auth.
			query_url = query_url+"?cid="+msisdn+"&country_code="+country_code+"&distributor_id="+distributor_id+"&birth_date="+birth_date+"&user_name="+user_name+"&gender="+gender;
			DebugLog.d("test_v2 AuthActivityV2 query_url: " + query_url);
			String result = postData(mContext, query_url);
			DebugLog.d("test_v2 AuthActivityV2 postData result length: " + (result != null ? result.length() : 0));

			return result;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
		}

		@Override
		protected void onPostExecute(String jsonData) {
			Log.d(THIS_FILE, "JSON length:" + (jsonData != null ? jsonData.length() : 0));

			// Trimming makes a whitespace-only reply count as empty, the same as null.
			if(jsonData == null || jsonData.trim().length()==0) {
				Log.e(THIS_FILE, "NOT RESPONSE");

				// Skips dialogs when the activity is already closing, since showing one on a
				// finishing activity can fail.
				if(!isFinishing()) {
					if(pDialog != null && pDialog.isShowing())
						pDialog.dismiss();

			        showMessage(getResources().getString(R.string.error_server));
				}
			} else {
				String id = null;
				String pwd = null;
				String cid = null;
				String exist = null;
				String device = null;

				try {
					JSONObject reader_root = new JSONObject(jsonData);

					JSONObject response_object = reader_root.getJSONObject("RESPONSE");
		
					Log.d("RES_CODE", response_object.getString("RES_CODE"));
					Log.d("RES_TYPE ", response_object.getString("RES_TYPE"));
					Log.d("RES_DESC ", response_object.getString("RES_DESC"));
		
					// Same response envelope as inter_auth: a non-zero RES_CODE dismisses Loading
					// and shows RES_DESC.
					if (response_object.getInt("RES_CODE") != 0) {
						Log.d(THIS_FILE, "TYPE=" + response_object.getString("RES_TYPE") + " ERROR =" + response_object.getString("RES_DESC"));
						String msg = response_object.getString("RES_DESC");

						pDialog.dismiss();
				        showMessage(msg);

						return;
					}

					JSONObject create_object = reader_root.getJSONObject("CREATE_ACCOUNT_INFO");
		
					if (create_object.has("ID"))
						id = create_object.getString("ID");
					if (create_object.has("PASSWORD"))
						pwd = create_object.getString("PASSWORD");
					// This path stores the server's CID as my_phone_number, whereas inter_auth
					// stores the number it was given.
					if (create_object.has("CID"))
						cid = create_object.getString("CID");
					if( create_object.has("EXIST"))
						exist = create_object.getString("EXIST");
					if( create_object.has("DEVICE"))
						device = create_object.getString("DEVICE");
				} catch (Exception e) {
					Log.e(THIS_FILE, "JSON", e);

					pDialog.dismiss();
			        showMessage(getResources().getString(R.string.error_data_recv));

					return;
				}

				if (id == null || id.length() == 0) {
					pDialog.dismiss();
			        showMessage(getResources().getString(R.string.auth_number_error_id));
					return;
				} else if (pwd == null || pwd.length() == 0) {
					pDialog.dismiss();
			        showMessage(getResources().getString(R.string.auth_number_error_pwd));
					return;
				} 

				// PREF 입력.
				mPrefs.setPreferenceStringValue("my_phone_number", cid);
				mPrefs.setPreferenceStringValue("auth_cid", "");
				mPrefs.setPreferenceStringValue("user_id", id);
				mPrefs.setPreferenceStringValue("user_pwd", pwd);
				mPrefs.setPreferenceBooleanValue("auto_login", true);
				mPrefs.setPreferenceBooleanValue("auth_ok", true);

				// Login runs in a second task; exist and device travel with it for the device
				// check after login.
				new MyReqSvcInfoPostTask().execute(id, pwd, cid, exist, device);

				super.onPostExecute(jsonData);
			}
		}

	}

	/**
	 * Logs in off the UI thread, then opens DialMain or shows the device notice; the fields carry
	 * the arguments from doInBackground to onPostExecute.
	 */
	public class MyReqSvcInfoPostTask extends AsyncTask<String, Integer, Integer> {
		String id;
		String pwd;
		String cid;
		String exist;
		String device;
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
            // pDialog must already exist from the account task; a new Loading dialog is made only
            // if the old one is no longer showing.
            if (!pDialog.isShowing()) {
				MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(AuthActivityV2.this);
				builder.setMessage("Loading");
				builder.setCancelable(false);
				pDialog = builder.create();
            	pDialog.show();
            }
		}
	
		@Override
		protected Integer doInBackground(String... arg) {
			id = arg[0];
			pwd = arg[1];
			cid = arg[2];

			exist = arg[3];
			device = arg[4];

			// A negative value from ServicePrefs.login means failure, as in inter_auth.
			return ServicePrefs.login(AuthActivityV2.this, id, pwd);
		}
	
		@Override
		protected void onProgressUpdate(Integer... values) {
		}

		@Override
		protected void onPostExecute(Integer res) {
	    	if (res < 0) {
	    		pDialog.dismiss();
	    		showMessage(getResources().getString(R.string.error_login));
			} else {
				String model = Build.MODEL;

				// Same device check as in inter_auth: a server-reported device that does not
				// contain this model shows the notice first.
				if( exist!=null && exist.equals("EXIST") && model!=null && model.length()>0 && device!=null && device.length()>0 &&!device.contains(model)){
					logoutAlert();
				}else {
					Intent intent = new Intent(AuthActivityV2.this, DialMain.class);
					startActivity(intent);
					finish();
				}
			}
			
			super.onPostExecute(res);
		}
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// The SMS check needs both RECEIVE_SMS and SEND_SMS; if either is denied, the settings
		// prompt is shown instead.
		if(requestCode == REQUEST_CODE_PERMISSIONS) {
			if(checkSelfPermission(android.Manifest.permission.RECEIVE_SMS) == PackageManager.PERMISSION_GRANTED 
				&& checkSelfPermission(android.Manifest.permission.SEND_SMS) == PackageManager.PERMISSION_GRANTED) {
				sendSMS();
			} else {
				showMarshmallowAlert();
			}
		}
	}
	
	/**
	 * Asks the user to grant permissions in the app's settings page; both buttons finish this
	 * activity.
	 */
	private void showMarshmallowAlert()
	{
		DebugLog.d("showMarshMallowAlert()");
		
		// A non-null mMsgDialog means one is already showing, which keeps the dialogs from
		// stacking; both buttons reset it.
		if(mMsgDialog != null) {
			return;
		}
		
		MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this);
		builder.setTitle(getResources().getString(R.string.permission_setting));
		builder.setMessage(getResources().getString(R.string.permission_desc));
		builder.setCancelable(false);
		builder.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				mMsgDialog = null;

				Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
				intent.setData(Uri.fromParts("package", getPackageName(), null));
				startActivity(intent);
				finish();
			}
		});
		builder.setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				mMsgDialog = null;
				finish();
			}
		});
		
		mMsgDialog = builder.create();
		mMsgDialog.show();
	}
	
	/**
	 * Ignored while an SMS check is pending; otherwise it shows a non-cancelable progress dialog
	 * and schedules the timeout, e.g. 20000 ms from sendSMS.
	 */
	public void setAutoCloseSMS(final long delayMS) {
		DebugLog.d("setAutoCloseSMS() --> " + delayMS);
		
		if(autoCloseSMS != null) {
			return;
		}
		
        Log.d(THIS_FILE, "autoCloseSMS ("+delayMS+")");

        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this);
		builder.setTitle(getResources().getString(R.string.app_name));
        builder.setMessage(getResources().getString(R.string.sms_send_desc));
        builder.setCancelable(false);
        mSMSProgressDialog = builder.create();
        mSMSProgressDialog.show();


		// On timeout it clears the pending state first, so a late reply is ignored, then reports
		// "TIME OUT (20000)" and shows the count error.
		autoCloseSMSRunnable = new Runnable() {
			public void run() {
				cancelAutoCloseSMS();
				Log.d(THIS_FILE, "TIME OUT");
				final String errStr = "TIME OUT ("+delayMS+")";
				AuthError(errStr);
				alertMsg(getString(R.string.mt_sms_count_error));
			}
		};
		
		// Assigned last, because a non-null handler is what tells the receiver that a check is
		// pending.
		autoCloseSMS = new Handler();
		autoCloseSMS.postDelayed(autoCloseSMSRunnable, delayMS);
	}

	/**
	 * Does nothing when no check is pending, so the timeout, the receiver and the send-result
	 * callback can each call it.
	 */
	public void cancelAutoCloseSMS() {
		DebugLog.d("cancelAutoCloseSMS()");
		
		if(autoCloseSMS != null) {
	        Log.d(THIS_FILE, "cancelAutoClose !!");
	
	        if(autoCloseSMSRunnable != null) {
				autoCloseSMS.removeCallbacks(autoCloseSMSRunnable);
				autoCloseSMSRunnable = null;
	        }
	        
	        // The progress dialog is cancelled and released only if it is still showing.
	        if(mSMSProgressDialog != null) {
	        	if(mSMSProgressDialog.isShowing()) {
	        		mSMSProgressDialog.cancel();
	        		mSMSProgressDialog = null;
	        	}
	        }
	
			autoCloseSMS = null;
		}
	}

	private void alertMsg(String message) {
		DebugLog.d("alertMsg()");

		// The customer-service text is appended to every message, and confirm reopens the web
		// step.
		String msg = message + getResources().getString(R.string.mt_cs_maaltalk);
		new MaterialAlertDialogBuilder(this)
		.setTitle(getResources().getString(R.string.app_name))
		.setMessage(msg)
		.setPositiveButton(getResources().getString(R.string.confirm), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				NewAuthWebView();
			}
		})
		.show();
	}
	
	/**
	 * Starts the timeout before sending, so a send that never reports back still ends in the
	 * timeout path.
	 */
	private void sendSMS() {
		DebugLog.d("sendSMS()");
		
		setAutoCloseSMS(20000L);

		 //---when the SMS has been sent---
		PendingIntent sentPI = PendingIntent.getBroadcast(this, 0,
		    new Intent("SMS_SENT"), PendingIntent.FLAG_IMMUTABLE);

		// Any result other than RESULT_OK, including codes not listed below that leave errStr
		// null, cancels the pending check, reports it and alerts the user.
		registerReceiver(new BroadcastReceiver(){
		    @Override
		    public void onReceive(Context context, Intent intent) {
		    	String errStr = null;
		        switch (getResultCode())
		        {
		            case Activity.RESULT_OK:
		            	errStr = "SMS sent";
		                break;
		            case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
		            	errStr = "Generic failure : " + intent.getIntExtra("errorCode", -1);
		                break;
		            case SmsManager.RESULT_ERROR_NO_SERVICE:
		            	errStr = "No service";
		                break;
		            case SmsManager.RESULT_ERROR_NULL_PDU:
		            	errStr = "Null PDU";
		                break;
		            case SmsManager.RESULT_ERROR_RADIO_OFF:
		            	errStr = "Radio off";
		                break;
		        }
		        
		        if(errStr == null || errStr.equals("SMS sent") == false) {
		        	cancelAutoCloseSMS();
		        	Log.d(THIS_FILE, "SMS RESULT : " + errStr);
		        	AuthError(errStr);
		        	alertMsg("Error : " + errStr + "\n" + getString(R.string.mt_sms_error));
		        }
		    }
		}, new IntentFilter("SMS_SENT"));

		Date now = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
        String dateS = sdf.format(now);

		// The token is the MD5 hex of a 14-digit local timestamp followed by mAuthCid, so each
		// attempt sends a different text.
		mSMSMsg = md5(dateS + mAuthCid);

		String smsNumber;
		// For country "82" the cid is used as is; otherwise the code is joined without a "+", e.g.
		// "1" + "5551234567" gives "15551234567".
		if (mAuthCountryCode.equals("82")) {
			smsNumber = mAuthCid;
		} else {
			smsNumber = mAuthCountryCode + mAuthCid;
		}
		
	    SmsManager sms = SmsManager.getDefault();
	    sms.sendTextMessage(smsNumber, null, mSMSMsg, sentPI, null);
	}

	private static String md5(String in) {
		DebugLog.d("md5() --> " + in);

		MessageDigest digest;
		try {
			digest = MessageDigest.getInstance("MD5");
			digest.update(in.getBytes());
			byte[] hash = digest.digest();
			// hex digits are not zero padded
			StringBuilder sb = new StringBuilder();
			for (byte b : hash) {
				// Because there is no padding, a byte 0x0a becomes "a" and the result can be
				// shorter than 32 characters; matching still works because the receiver looks for
				// this same string.
				sb.append(Integer.toHexString(b & 0xff));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			// If MD5 is unavailable, the Base64 of the input is used as the token instead.
			return Base64.encodeToString(in.getBytes(), Base64.NO_WRAP);
		}
	}

	/**
	 * Posts an error record to url_req_history with 15-second timeouts on the calling thread; it
	 * returns quietly when the URL is missing and logs any exception.
	 */
	private void AuthError(String msg) {
		DebugLog.d("authError() --> " + msg);
		
		//1. url
		String query_url = mPrefs.getPreferenceStringValue("url_req_history");
		if (query_url == null || query_url.length() == 0) {
			return;
		}

	    String model = ServicePrefs.getModel();
	    
	    Log.d(THIS_FILE, "AuthError : " + query_url);
		//2. parameters
		try{
			HttpClient httpClient = new HttpsClient(mContext);
			HttpParams httpParameters = httpClient.getParams();

			HttpConnectionParams.setConnectionTimeout(httpParameters, 15000); 
			HttpConnectionParams.setSoTimeout(httpParameters, 15000); 

			HttpPost httppost = new HttpPost(query_url);

			// Form fields: the cid, the app version with the model, the fixed tag "AuthError", and
			// the message text.
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(4);
			nameValuePairs.add(new BasicNameValuePair("param1", mAuthCid));
			nameValuePairs.add(new BasicNameValuePair("param2", ServicePrefs.getVersion() + " " + model));
			nameValuePairs.add(new BasicNameValuePair("param3", "AuthError"));
			nameValuePairs.add(new BasicNameValuePair("param4", msg));
			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8));

			Log.d(THIS_FILE, "HTTPS POST EXEC");

			HttpResponse response = httpClient.execute(httppost);
		
			Log.d(THIS_FILE, "HTTPS POST EXEC OK");
			
			BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
			try {
				String one_line = null;
				// The body is read and discarded only to drain the response before the reader is
				// closed.
				while ((one_line = reader.readLine()) != null){
				}
			} finally {
				reader.close();
			}
		}catch(ClientProtocolException e){
			Log.e(THIS_FILE, "ClientProtocolException", e);
		}catch(Exception e) {
			Log.e(THIS_FILE, "Exception", e);
		}
	}

	/**
	 * Only a notice: its single button still opens DialMain and finishes this activity.
	 */
	private void logoutAlert() {
		DebugLog.d("logoutAlert()");

		new MaterialAlertDialogBuilder(this)
				.setTitle(getResources().getString(R.string.app_name))
				.setMessage(getResources().getString(R.string.mt_logout_notice))
				.setPositiveButton(getResources().getString(R.string.confirm), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent(AuthActivityV2.this, DialMain.class);
						startActivity(intent);
						finish();
					}
				})
				.show();
	}
}
