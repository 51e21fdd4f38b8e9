/*
 * Runs a two-step caller-id verification screen. On creation it reads the country code, caller id,
 * distributor id, birth date, name and gender from the launching Intent. It then sends the first
 * request to the server in preference url_req_validcid_intl and stores the returned CID under
 * auth_cid. The user enters a three-digit code, and completeAuth sends it with the same details to
 * the url_req_validcid_code server. On success it stores the returned id and password, logs in
 * through ServicePrefs and opens DialMain. Both requests go through postData, which returns the
 * raw response body or null.
 */
package com.quaririo.ui;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

import androidx.appcompat.app.AlertDialog;

import com.quaririo.DialMain;
import com.quaririo.global.ServicePrefs;
import com.quaririo.maaltalk.R;
import com.quaririo.utils.AppPrefs;
import com.quaririo.utils.HttpsClient;
import com.quaririo.utils.Log;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONObject;

public class AuthCallActivity extends Activity {

	private final static String THIS_FILE = "AuthCallActivity";

	private EditText  mEdtCode;
	private String m_CountryCode;
	private String mAuthCid;
	private String mAuthDistributorID;
	private String mAuthBirthDate;
	private String mAuthUserName;
	private String mAuthGender;
	private String mCode;


	private Context mContext;
	private AppPrefs mPrefs;
	/**
	 * The elapsedRealtime values of the last accepted Retry and Next taps, used to ignore repeat
	 * taps within 2000 ms.
	 */
	private long	mLastClickTime = 0;
	private long	mLastClickTime2 = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_auth_call);

		mContext = this;
		mPrefs = new AppPrefs(this);

		mEdtCode = (EditText) findViewById(R.id.edtCode);

		ImageButton btnClose = (ImageButton) findViewById(R.id.btn_web_navi_close);
		Button btnRetry = (Button) findViewById(R.id.btnRetry);
		Button btnNext = (Button) findViewById(R.id.btnNext);

		btnClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		btnRetry.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A tap within two seconds of the last accepted one is dropped. For example, after
				// a tap at 3500 ms, a tap at 5000 ms is ignored, while one at 5600 ms resends the
				// request.
				if (SystemClock.elapsedRealtime() - mLastClickTime < 2000)
					return;
				mLastClickTime = SystemClock.elapsedRealtime();

				reqNumberAuth();
			}
		});
		btnNext.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (SystemClock.elapsedRealtime() - mLastClickTime2 < 2000)
					return;
				mLastClickTime2 = SystemClock.elapsedRealtime();

				String strCode = mEdtCode.getText().toString().trim();
				// Only the trimmed length is checked, so any three characters, such as "1a2",
				// reach completeAuth, which reads the field again itself.
				if( strCode.length() == 3 ){
					completeAuth();
				}
				else{
					showMessage("3자리의 인증코드를 입력해주세요.");
				}

			}
		});


		Intent intent = getIntent();
		m_CountryCode = intent.getStringExtra("country_code");
		mAuthCid = intent.getStringExtra("callerid");
		mAuthDistributorID = intent.getStringExtra("distributor_id");
		mAuthBirthDate = intent.getStringExtra("birth_date");
		mAuthUserName = intent.getStringExtra("user_name");
		mAuthGender = intent.getStringExtra("gender");

		// The first verification request goes out as soon as the extras are read, so Retry only
		// repeats it.
		reqNumberAuth();
	}

	private void showMessage(String strMsg){
		AlertDialog.Builder alert = new MaterialAlertDialogBuilder(this);
		alert.setTitle(getResources().getString(R.string.app_name));
		alert.setMessage(strMsg);
		// The confirm listener is empty, so the dialog just closes.
		alert.setPositiveButton(getResources().getString(R.string.confirm), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});

		alert.show();
	}

	/**
	 * Returns 0 when the server accepts the request and returns a non-empty CID, and -1 otherwise,
	 * after showing a message for each failure. Neither caller uses the returned value.
	 */
	private int reqNumberAuth(){
		int nRet = -1;
		String nation;
		String strServer = mPrefs.getPreferenceStringValue("url_req_validcid_intl");
		// A missing or empty server URL stops here, before any network work.
		if( strServer == null || strServer.length() == 0 ){
			Log.e(THIS_FILE, "URL_REQ_VALIDCID_INTL ERROR");
			showMessage("URL_REQ_VALIDCID_INTL ERROR");
			return nRet;
		}
		String encCid = mAuthCid;
		String encDistributorID = mAuthDistributorID;
		try {
			// The encoded values are kept in locals, so the fields keep the raw text. For example,
			// "+82" becomes "%2B82" on every call.
			encCid = URLEncoder.encode(mAuthCid, "utf-8");
			encDistributorID = URLEncoder.encode(mAuthDistributorID, "utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		// Every value travels in the query string of the POST URL. Only the caller id and
		// distributor id are URL-encoded; the country code, birth date and gender are appended as
		// they are.
		nation = strServer + "?"+"country_code="+m_CountryCode+"&"+"callerid="
				+encCid+"&"+"distributor_id="+encDistributorID+"&"+"birth_date="
				+mAuthBirthDate+"&"+"gender="+mAuthGender;


		String jsonStr = postData(mContext, nation);
		Log.d(THIS_FILE, "JSON : " + jsonStr);
		// postData returns null on any transport or read failure, and that is shown here as a
		// server error.
		if( jsonStr == null ){
			Log.e(THIS_FILE, "NOT RESPONSE");
			showMessage(getResources().getString(R.string.error_server));
			return nRet;
		}

		String dialedNumber = null;
		String cid = null;


		try
		{
			JSONObject root = new JSONObject(jsonStr);
			JSONObject res = root.getJSONObject("RESPONSE");
			// RESPONSE INFO
			String res_code = res.getString("RES_CODE");
			String res_type = res.getString("RES_TYPE");
			String res_desc = res.getString("RES_DESC");
			Log.d("RES_CODE", ""+res_code);
			Log.d("RES_TYPE ", ""+res_type);
			Log.d("RES_DESC ", ""+res_desc);

			// RES_CODE is read again as an int, and any nonzero value is an error whose RES_DESC
			// is shown to the user. A missing field or a non-numeric code throws and lands in the
			// catch below.
			if( res.getInt("RES_CODE") != 0 ){
				Log.d(THIS_FILE, "TYPE=" + res.getString("RES_TYPE")+" ERROR ="+res.getString("RES_DESC"));
				showMessage(res.getString("RES_DESC"));
				return nRet;
			}
			// CERT_INFO INFO
			JSONObject modify_account_info = root.getJSONObject("CERT_INFO");

			// CERT_INFO must be present or getJSONObject throws, while its DIAL_NUMBER and CID
			// entries are read only when present.
			if (modify_account_info.has("DIAL_NUMBER")) {
				dialedNumber = modify_account_info.getString("DIAL_NUMBER");
			}
			if (modify_account_info.has("CID")) {
				cid = modify_account_info.getString("CID");
			}

			nRet=0;

		} catch (Exception e) {
			Log.e(THIS_FILE, "JSON", e);
			showMessage(getResources().getString(R.string.error_data_recv));
			return nRet;
		}

		// A missing or empty CID fails the request even when RES_CODE was 0.
		if( cid == null || cid.length() == 0 ){
			showMessage(getResources().getString(R.string.auth_number_error_cid));
			return -1;
		}

		// Spaces are stripped before saving, so "10 1234 5678" is stored as "1012345678" under
		// auth_cid, which completeAuth clears after a successful check.
		cid = cid.replaceAll(" ", "");
		mPrefs.setPreferenceStringValue("auth_cid", cid);

		return nRet;
	}

	/**
	 * Sends the entered code with the stored details. On success it saves the account, logs in and
	 * opens DialMain, or it shows the logout notice when the account is reported in use on another
	 * device model. Each failure shows a message and keeps the user on this screen.
	 */
	private void completeAuth(){
		Intent intent;
		String nation;
	    String country_code = m_CountryCode;
		String strServer = mPrefs.getPreferenceStringValue("url_req_validcid_code");
		if( strServer == null || strServer.length() == 0 ){
			Log.e(THIS_FILE, "URL_REQ_VALIDCID_CODE ERROR");
			showMessage("URL_REQ_VALIDCID_CODE ERROR");
			return;
		}
		String encCid = mAuthCid;
		String encDistributorID = mAuthDistributorID;
		String encUserName = mAuthUserName;
		try {
			encCid = URLEncoder.encode(mAuthCid, "utf-8");
			encDistributorID = URLEncoder.encode(mAuthDistributorID, "utf-8");
			// The user name is encoded only when present; a null name stays null and is appended
			// to the URL as the text "null".
			if (mAuthUserName != null) encUserName = URLEncoder.encode(mAuthUserName, "utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		// The code is read from the field again here, trimmed, and sent unencoded as valid_code.
		nation = strServer+"?"+"valid_code="+mEdtCode.getText().toString().trim()+"&"+"country_code="
				+country_code+"&"+"cid="+encCid+"&"+"distributor_id="+encDistributorID+"&"
				+"birth_date="+mAuthBirthDate+"&"+"user_name="+encUserName+"&"+"gender="+mAuthGender;


		String jsonStr = postData(mContext, nation);
		// 응답에 비밀번호가 포함되므로 내용은 기록하지 않는다
		Log.d(THIS_FILE, "completeAuth JSON length:" + (jsonStr != null ? jsonStr.length() : -1));
		if( jsonStr == null ){
			Log.e(THIS_FILE, "NOT RESPONSE");
			showMessage(getResources().getString(R.string.error_server));
			return;
		}
		String mId = null;
		String mPwd = null;
		String exist = null;
		String mCid = null;
		String device = null;

		try
		{
			JSONObject root = new JSONObject(jsonStr);
			JSONObject res = root.getJSONObject("RESPONSE");

			// RESPONSE INFO
			String res_code = res.getString("RES_CODE");
			String res_type = res.getString("RES_TYPE");
			String res_desc = res.getString("RES_DESC");
			Log.d("RES_CODE", ""+res_code);
			Log.d("RES_TYPE ", ""+res_type);
			Log.d("RES_DESC ", ""+res_desc);
			// As in reqNumberAuth, a nonzero RES_CODE shows RES_DESC and stops here.
			if( res.getInt("RES_CODE") != 0 ){
				Log.d(THIS_FILE, "TYPE=" + res.getString("RES_TYPE")+" ERROR ="+res.getString("RES_DESC"));
				showMessage(res.getString("RES_DESC"));
				return;
			}
			// CREATE_ACCOUNT_INFO INFO

			JSONObject create_account_info = root.getJSONObject("CREATE_ACCOUNT_INFO");

			// Each CREATE_ACCOUNT_INFO entry is optional at this point. Only ID and PASSWORD are
			// required below, while EXIST, CID and DEVICE may stay null.
			if( create_account_info.has("ID") ){
				mId = create_account_info.getString("ID");
			}
			if( create_account_info.has("PASSWORD") ){
				mPwd = create_account_info.getString("PASSWORD");
			}
			if( create_account_info.has("EXIST") ){
				exist = create_account_info.getString("EXIST");
			}
			if( create_account_info.has("CID") ){
				mCid = create_account_info.getString("CID");
			}
			if( create_account_info.has("DEVICE") ){
				device = create_account_info.getString("DEVICE");
			}

		} catch (Exception e) {
			Log.e(THIS_FILE, "JSON", e);
			showMessage(getResources().getString(R.string.error_data_recv));
			return;
		}

		if( mId == null || mId.length() == 0 ){
			showMessage(getResources().getString(R.string.auth_number_error_id));
			return;
		}
		if( mPwd == null || mPwd.length() == 0 ){
			showMessage(getResources().getString(R.string.auth_number_error_pwd));
			return;
		}

		//ID와 비밀번호를 저장
		mPrefs.setPreferenceStringValue("my_phone_number", mCid);
		// The preferences are written before login is tried, so the new id, password and auth_ok
		// stay saved even if ServicePrefs.login fails. The pending CID that reqNumberAuth stored
		// is cleared here.
		mPrefs.setPreferenceStringValue("auth_cid", "");
		mPrefs.setPreferenceStringValue("user_id", mId);
		mPrefs.setPreferenceStringValue("user_pwd", mPwd);
		mPrefs.setPreferenceBooleanValue("auto_login", true);
		mPrefs.setPreferenceBooleanValue("auth_ok", true);

		//로그인
		if( ServicePrefs.login(this, mId, mPwd) >= 0 ){

			// With EXIST reported and a DEVICE text that does not contain this phone's model name,
			// the notice is shown and DialMain opens only after it is confirmed. For example,
			// DEVICE "ABC-1" on model "XYZ-2" shows the notice, while an empty DEVICE or model
			// goes straight on.
			String model = Build.MODEL;
			if( exist != null ){
				if( exist.equals("EXIST") ){
					if( model != null && model.length() > 0 && device != null && device.length() > 0 && !device.contains(model) ){

						//다른 곳에서 접속된 경우 로그아웃
						logoutAlert();

						return;
					}
				}
			}

			intent = new Intent(this, DialMain.class);
			startActivity(intent);
			finish();
		}
		else{
			// A negative result from ServicePrefs.login keeps the user here with an error message.
			showMessage(getResources().getString(R.string.error_login));
		}

	}
	/**
	 * Only the confirm button opens DialMain and finishes this activity.
	 */
	private void logoutAlert(){
		AlertDialog.Builder aDialog = new MaterialAlertDialogBuilder(this);
		aDialog.setTitle(getResources().getString(R.string.app_name));
		aDialog.setMessage( getResources().getString(R.string.mt_logout_notice) );
		aDialog.setPositiveButton(getResources().getString(R.string.confirm), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent	intent = new Intent(AuthCallActivity.this, DialMain.class);
				startActivity(intent);
				finish();
			}
		});
		aDialog.show();
	}
	/**
	 * Posts to the full URL with no body, so every parameter travels in the query string. The
	 * response lines are joined without separators. Any exception, including a timeout, makes it
	 * return null.
	 */
	private String postData(Context context, String url) {

		// Create a new HttpClient and Post Header
		Log.d(THIS_FILE, "REQ : "+url);

		try {

			HttpClient httpclient = new HttpsClient(context);
			HttpParams httpParameters = httpclient.getParams();

			// The connection timeout and the socket read timeout are both 20000 ms.
			HttpConnectionParams.setConnectionTimeout(httpParameters, 20000);
			HttpConnectionParams.setSoTimeout(httpParameters, 20000);
			HttpPost httppost = new HttpPost(url);

			Log.d(THIS_FILE, "HTTPS POST EXEC");
			// Execute HTTP Post Request
			HttpResponse response = httpclient.execute(httppost);

			// 입력 스트림 구성
			BufferedReader reader =
					new BufferedReader(new InputStreamReader(response.getEntity().getContent()));

			// 문자열 연결 객체
			StringBuilder builder = new StringBuilder();
			try {
				String line;
				// 읽어들인 문자열을 연결한다.
				while ((line = reader.readLine()) != null) {
					builder.append(line);
				}
			} finally {
				// The reader is closed even when reading fails; the exception then reaches the
				// outer catch and null is returned.
				reader.close();
			}
			return builder.toString();

		} catch (ClientProtocolException e) {

			Log.e(THIS_FILE, "ClientProtocolException",e);

		} catch (Exception e) {
			Log.e(THIS_FILE, "Exception",e);
		}
		return null;


	}
}
