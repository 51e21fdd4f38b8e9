/*
 * Shows the signed-in account's number, plan, expiry days and balance, and opens the payment, USIM
 * and user-message web pages in PayClient. onCreate fills the screen from the values last saved in
 * AppPrefs, so something is shown before fresh data arrives. While the activity is resumed, a
 * receiver for HOME_UPDATE_BALANCE broadcasts passes each update to setHomeData. setHomeData turns
 * the raw extras into text, progress and visibility by product id, then writes the displayed text
 * back under the same keys onCreate reads. PayClient results return through onActivityResult,
 * which may request another balance check, change the SIP stack and show a dialog.
 */
package com.quaririo.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.telephony.PhoneNumberUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.quaririo.DialMain;
import com.quaririo.global.ServicePrefs;
import com.quaririo.maaltalk.R;
import com.quaririo.sip.service.SipService;
import com.quaririo.utils.AppPrefs;
import com.quaririo.utils.DebugLog;
import com.quaririo.utils.Log;
import com.quaririo.utils.OnSingleClickListener;

public class HomeActivity extends AppCompatActivity {
	private static final String TAG = "HomeActivity";

	private AppPrefs mPrefs;

	private Context mContext;

	/**
	 * Non-null exactly while the receiver is registered; registerUpdateBalanceReceiver and
	 * unregisterUpdateBalanceReceiver use it as the registration flag.
	 */
	private BroadcastReceiver mBrUpdateBalance = null;
	/**
	 * Action matched by the receiver; broadcasts carrying it must hold the string extras that
	 * setHomeData reads.
	 */
	public static final String BC_HOME_UPDATE_BALANCE = "HOME_UPDATE_BALANCE";

	private ProgressBar progressBalance;

	private TextView txtMyNumber;
	private TextView txtLabelExpirationDate2;
	private TextView txtExpirationDate;

	private TextView txtMyPlan;
	private TextView txtLabelPlanExpirationDate2;
	private TextView txtPlanExpirationDate;

	private TextView txtLabelMyBalance;
	private TextView txtMyBalance;

	private TextView txtVersion;

	private TextView txtMyDistributor;

	private TextView txtLabelExpirationDate3;
	private TextView txtLabelPlanExpirationDate3;
	private TextView txtMyMaxBalance;

	/**
	 * Request codes used to launch PayClient and matched in onActivityResult to tell a payment
	 * page result from a user-message popup result.
	 */
	private static final int SELECT_PAYMENT = 1;
	private static final int SELECT_USER_MSG = 6;
	/**
	 * Set on the first userMsg call, so the popup check runs at most once per activity instance
	 * even though onResume calls it on every resume.
	 */
	private boolean mUserMsg = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_home);
		DebugLog.d("onCreate()");
		try {
			// getSupportActionBar can return null when the theme has no action bar; the resulting
			// NullPointerException is caught and logged, so the activity still starts.
			getSupportActionBar().hide();
		} catch (NullPointerException ne) {
			Log.e("HomeActivity", "nullpointer");
			ne.printStackTrace();
		}
		mContext = this;
		mPrefs = new AppPrefs(this);

		txtMyNumber = (TextView)findViewById(R.id.txtMyNumber);
		txtLabelExpirationDate2 = (TextView)findViewById(R.id.txtLabelExpirationDate2);
		txtExpirationDate = (TextView)findViewById(R.id.txtExpirationDate);
		txtMyPlan = (TextView)findViewById(R.id.txtMyPlan);
		txtLabelPlanExpirationDate2 = (TextView)findViewById(R.id.txtLabelPlanExpirationDate2);
		txtPlanExpirationDate = (TextView)findViewById(R.id.txtPlanExpirationDate);
		txtLabelMyBalance = (TextView)findViewById(R.id.txtLabelMyBalance);
		txtMyBalance = (TextView)findViewById(R.id.txtMyBalance);
		txtMyDistributor = (TextView)findViewById(R.id.txtMyDistributor);

		txtLabelExpirationDate3 = (TextView)findViewById(R.id.txtLabelExpirationDate3);
		txtLabelPlanExpirationDate3 = (TextView)findViewById(R.id.txtLabelPlanExpirationDate3);
		txtMyMaxBalance = (TextView)findViewById(R.id.txtMyMaxBalance);

		progressBalance = (ProgressBar)findViewById(R.id.progressBalance);

		txtVersion = (TextView)findViewById(R.id.txtVersion);

		// The bar's max and progress are set from saved preferences further down; this only makes
		// sure it is shown.
		progressBalance.setVisibility(View.VISIBLE);

		Button btnPay = (Button)findViewById(R.id.btnPay);
		Button btnCoupon = (Button)findViewById(R.id.btnCoupon);
		Button btnUsim = (Button)findViewById(R.id.btnUsim);

		btnPay.setOnClickListener(new OnSingleClickListener() {
			@Override
			public void onSingleClick(View v) {
				DebugLog.d("clicked --> btnPay");

				// 일반
				String mUrl = mPrefs.getPreferenceStringValue("url_add_balance");
				DebugLog.d("test_v2 clicked btnPay url: " + mUrl);

				// A pay type of "1", in any case, swaps in the alternate add-balance URL; any
				// other value or null keeps the default URL read above.
				if(ServicePrefs.mPayType != null && ServicePrefs.mPayType.equalsIgnoreCase("1")){ // 연동 타입에 따라서, 분기처리
					mUrl = mPrefs.getPreferenceStringValue("url_add_balance_extra");
				}

				String userName = mPrefs.getPreferenceStringValue("user_id");
				// Both the URL and the user id must be non-empty, otherwise the click does
				// nothing.
				if (mUrl == null || mUrl.length() == 0)
					return;

				if (userName == null || userName.length() == 0)
					return;

				// The current time in milliseconds is appended as refresh, so each request URL
				// differs, e.g. "<url>?name=<id>&refresh=<millis>".
				String urlFull = String.format("%s?name=%s&refresh=%s", mUrl, userName, "" + System.currentTimeMillis());

				DebugLog.d("test_v2 clicked btnPay urlFull: " + urlFull);

				Intent it = new Intent(mContext, PayClient.class);
				it.putExtra("url", urlFull);
				it.putExtra("title", getResources().getString(R.string.title_my_point));
				// Started for a result so that onActivityResult can react to the payment outcome
				// under SELECT_PAYMENT.
				startActivityForResult(it, SELECT_PAYMENT);
			}
		});

		btnCoupon.setOnClickListener(new OnSingleClickListener() {
			@Override
			public void onSingleClick(View v) {
				DebugLog.d("clicked --> btnCoupon");

				Toast.makeText(HomeActivity.this, "해당 기능은 현재 정비중입니다.", Toast.LENGTH_SHORT).show();
			}
		});

		btnUsim.setOnClickListener(new OnSingleClickListener() {
			@Override
			public void onSingleClick(View v) {
				DebugLog.d("clicked --> btnUsim");
				String mUrl = mPrefs.getPreferenceStringValue("url_usim_pocket_wifi");
				if (mUrl == null || mUrl.length() == 0)
					return;

				Intent it = new Intent(mContext, PayClient.class);
				it.putExtra("url", mUrl);
				it.putExtra("title", getResources().getString(R.string.title_usim_pocket));
				// Started without a request code, so nothing comes back to onActivityResult from
				// this page.
				HomeActivity.this.startActivity(it);
			}
		});

		txtVersion.setText(ServicePrefs.getVersion());

		// 가장 최근에 갱신된 값 읽어오기
		txtMyNumber.setText(mPrefs.getPreferenceStringValue("HOME_DID"));
		// These keys are the ones setHomeData writes, so the screen shows the display strings from
		// the last update exactly as they were, including suffixes and commas.
		txtLabelExpirationDate2.setText(mPrefs.getPreferenceStringValue("DID_DATE_EXPIRED"));
		txtExpirationDate.setText(mPrefs.getPreferenceStringValue("HOME_DID_EXPIRED"));
		txtMyPlan.setText(mPrefs.getPreferenceStringValue("HOME_PLAN_NAME"));
		txtLabelPlanExpirationDate2.setText(mPrefs.getPreferenceStringValue("HOME_PLAN_DATE_EXPIRED"));
		txtPlanExpirationDate.setText(mPrefs.getPreferenceStringValue("HOME_PLAN_EXPIRED"));
		txtLabelMyBalance.setText(mPrefs.getPreferenceStringValue("HOME_LABEL_BALANCE"));
		txtMyBalance.setText(mPrefs.getPreferenceStringValue("HOME_BALANCE"));
		txtMyMaxBalance.setText(mPrefs.getPreferenceStringValue("HOME_BALANCE_MAX"));
		txtMyDistributor.setText(mPrefs.getPreferenceStringValue("HOME_DISTRIBUTOR_ID"));

		// Max is set before progress so a saved progress is not clamped against the bar's previous
		// max.
		progressBalance.setMax(mPrefs.getPreferenceIntegerValue("HOME_PROGRESS_MAX"));
		progressBalance.setProgress(mPrefs.getPreferenceIntegerValue("HOME_PROGRESS"));

		// Visibility is restored only when a four-character product id was saved, matching the
		// success branch of setHomeData. Comparing the saved label text with "- - -" or the
		// expired strings rebuilds the hidden state that setHomeData chose.
		if(mPrefs.getPreferenceStringValue("HOME_PRODUCT_ID").length()==4) {
			txtExpirationDate.setVisibility(View.VISIBLE);
			txtLabelExpirationDate3.setVisibility(View.VISIBLE);
			String didDateExpired = mPrefs.getPreferenceStringValue("DID_DATE_EXPIRED");
			if (didDateExpired.equals("- - -") || didDateExpired.equals(getString(R.string.balance_expiration_070num))) {
				txtExpirationDate.setVisibility(View.INVISIBLE);
				txtLabelExpirationDate3.setVisibility(View.INVISIBLE);
			}
			String planExpirationDate = mPrefs.getPreferenceStringValue("HOME_PLAN_DATE_EXPIRED");

			if (planExpirationDate.equals("- - -") || planExpirationDate.equals(getString(R.string.balance_expiration_plan))) {
				txtPlanExpirationDate.setVisibility(View.INVISIBLE);
				txtLabelPlanExpirationDate3.setVisibility(View.INVISIBLE);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		DebugLog.d("onResume()");

		// Registered before the balance-check broadcast below, so an update that arrives as
		// HOME_UPDATE_BALANCE while this activity is resumed reaches setHomeData.
		registerUpdateBalanceReceiver();
		userMsg(); 	// 사용자 정보변경 팝업창

		// 번호가 비어 있으면 잔액조회 요청
		if(txtMyNumber.getText().toString().trim().length()==0) {
			// An empty number means no data has been shown or saved yet, so a CHECK_BALANCE
			// command is broadcast under the extra key "commnad".
			Intent it = new Intent("com.quaririo.COMMAND");
			it.putExtra("commnad", "CHECK_BALANCE");   					// 잔액조회
			sendBroadcast(it);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		DebugLog.d("onPause()");

		// Unregistering in onPause means updates sent while the activity is not resumed are not
		// applied here; the next onResume shows saved data until another update arrives.
		unregisterUpdateBalanceReceiver();
	}

	@Override
	public void onBackPressed() {
		// Back is forwarded to the parent activity, so the parent decides what back does.
		getParent().onBackPressed();
	}

	/**
	 * Turns a HOME_UPDATE_BALANCE broadcast into screen state and saves it. Views change only when
	 * RES_CODE is "0" and the product id has four characters. The MAX visibility check and the
	 * save to preferences run in every case, so a failed update saves the current screen again
	 * along with the received product id.
	 */
	private void setHomeData(Intent intent) {
		Log.i(TAG, "setHomeData");
		DebugLog.d("intent --> " + intent.getClass().getSimpleName());

		String RES_CODE = intent.getStringExtra("RES_CODE");
		String DID = intent.getStringExtra("DID");
		String DID_DATE_EXPIRED = intent.getStringExtra("DID_DATE_EXPIRED");
		String DID_EXPIRED = intent.getStringExtra("DID_EXPIRED");
		String PLAN_NAME = intent.getStringExtra("PLAN_NAME");
		String PLAN_DATE_EXPIRED = intent.getStringExtra("PLAN_DATE_EXPIRED");
		String PLAN_EXPIRED = intent.getStringExtra("PLAN_EXPIRED");
		String BALANCE_MONEY = intent.getStringExtra("BALANCE_MONEY");
		String BALANCE_TIME = intent.getStringExtra("BALANCE_TIME");
		String BALANCE_TIME_MAX = intent.getStringExtra("BALANCE_TIME_MAX");
		String PRODUCT_ID = intent.getStringExtra("PRODUCT_ID");

		String DISTRIBUTOR_ID = intent.getStringExtra("DISTRIBUTOR_ID");

		if (RES_CODE.equals("0") && PRODUCT_ID.length()==4) { // 성공
			String strMyNumber = DID;
			String strExpirationDate2 = DID_DATE_EXPIRED;
			String strExpirationDate = DID_EXPIRED;
			String strMyPlan = PLAN_NAME;
			String strPlanExpriatuionDate = PLAN_DATE_EXPIRED;
			String strPlanExpriedate = PLAN_EXPIRED;
			String strMyBalance = "";

			// Order matters here: the exact ids "1000" and "4100" are caught before the
			// startsWith("1") and startsWith("4") branch below. "2081" shows an empty balance and
			// leaves the progress bar as it was. The other two show the unlimited string with a
			// full 10 of 10 bar.
			if (PRODUCT_ID.equals("1000") || PRODUCT_ID.equals("2081") || PRODUCT_ID.equals("4100")) {
				txtLabelMyBalance.setText(getString(R.string.balance_time));
				if(PRODUCT_ID.equals("2081")){
					strMyBalance = "";
				} else {
					strMyBalance = getString(R.string.balance_unlimited);
					txtMyMaxBalance.setText("MAX");
					progressBalance.setMax(10);
					progressBalance.setProgress(10);
				}
			} else if (PRODUCT_ID.equals("0000") || PRODUCT_ID.startsWith("1") || PRODUCT_ID.startsWith("4")) {
				txtLabelMyBalance.setText(getString(R.string.balance_time));
				try {
					// Time balance, e.g. BALANCE_TIME "35" gives "35" plus the minute suffix, "0"
					// gives the charge-required text, and null or empty also gives
					// charge-required.
					if (BALANCE_TIME != null && BALANCE_TIME.length() > 0 && Integer.parseInt(BALANCE_TIME) < 1) {
						strMyBalance = getString(R.string.balance_required_charge);
					} else if(BALANCE_TIME != null && BALANCE_TIME.length() > 0 && Integer.parseInt(BALANCE_TIME) >= 1){
						strMyBalance = BALANCE_TIME + getString(R.string.balance_minute);
					}else{
						strMyBalance = getString(R.string.balance_required_charge);
					}
					// A max of at least 10 is used as the bar scale, e.g. max "60" with time "35"
					// gives progress 35 of 60. A smaller or missing max shows the "MAX"
					// placeholder with a full 10 of 10 bar. A null BALANCE_TIME with a valid max
					// lands in the catch, because parseInt throws on null.
					if (BALANCE_TIME_MAX != null && BALANCE_TIME_MAX.length() > 0 && Integer.parseInt(BALANCE_TIME_MAX) >= 10) {
						txtMyMaxBalance.setText(BALANCE_TIME_MAX + getString(R.string.balance_minute));
						progressBalance.setMax(Integer.parseInt(BALANCE_TIME_MAX));
						progressBalance.setProgress(Integer.parseInt(BALANCE_TIME));
					} else {
						txtMyMaxBalance.setText("MAX");
						progressBalance.setMax(10);
						progressBalance.setProgress(10);
					}
				} catch (NumberFormatException e) {
					strMyBalance = getString(R.string.balance_required_charge);
					txtMyMaxBalance.setText("MAX");
					progressBalance.setMax(10);
					progressBalance.setProgress(0);
				}
			} else if (PRODUCT_ID.equals("9000") || PRODUCT_ID.startsWith("3")) {
				txtLabelMyBalance.setText(getString(R.string.balance_money));

				txtMyMaxBalance.setText("MAX");
				progressBalance.setMax(10);
				progressBalance.setProgress(10);

				try {
					if ((BALANCE_MONEY != null) && (BALANCE_MONEY.length() > 0) && Integer.parseInt(BALANCE_MONEY) < 100) {
						strMyBalance = getString(R.string.balance_required_charge);
						progressBalance.setProgress(0);
					} else if ((BALANCE_MONEY != null) && (BALANCE_MONEY.length() > 0) && Integer.parseInt(BALANCE_MONEY) >= 100) {
						strMyBalance = BALANCE_MONEY + getString(R.string.balance_won);
					} else{
						strMyBalance = getString(R.string.balance_required_charge);
						progressBalance.setProgress(0);
					}
				} catch (NumberFormatException e) {
					strMyBalance = getString(R.string.balance_required_charge);
					progressBalance.setProgress(0);
				}
			} else {
				// Any other four-character id, such as one starting with "2" other than "2081",
				// shows "?" and leaves the max text and bar unchanged.
				strMyBalance = "?";
			}

			// Number expiry views are made visible first, so each case below only has to hide
			// them.
			txtExpirationDate.setVisibility(View.VISIBLE);
			txtLabelExpirationDate3.setVisibility(View.VISIBLE);

			// An empty DID shows the no-number text and hides the expiry day count. The label
			// becomes "- - -", which onCreate later checks to keep it hidden.
			if (DID.length() == 0) // 전화번호 미부여
			{
				strMyNumber = getString(R.string.balance_no_070num);
				txtExpirationDate.setVisibility(View.INVISIBLE);
				txtLabelExpirationDate3.setVisibility(View.INVISIBLE);
				strExpirationDate2 = "- - -";
			} else {
				strMyNumber = PhoneNumberUtils.formatNumber(DID);
				try {
					// A day count of zero or less replaces the label with the expired text and
					// hides the count. A positive count, e.g. "12", keeps the date label with a
					// trailing comma before the shown "12" plus the day suffix. A non-numeric
					// count is treated as expired.
					if (DID_EXPIRED != null && DID_EXPIRED.length() > 0 && Integer.parseInt(DID_EXPIRED) <= 0) {
						strExpirationDate2 = getString(R.string.balance_expiration_070num);
						txtExpirationDate.setVisibility(View.INVISIBLE);
						txtLabelExpirationDate3.setVisibility(View.INVISIBLE);
					} else if (DID_EXPIRED.length() > 0 && Integer.parseInt(DID_EXPIRED) > 0) {
						strExpirationDate2 = strExpirationDate2 + ",";
					}
				} catch (NumberFormatException e) {
					strExpirationDate2 = getString(R.string.balance_expiration_070num);
					txtExpirationDate.setVisibility(View.INVISIBLE);
					txtLabelExpirationDate3.setVisibility(View.INVISIBLE);
				}
			}

			try {
				// Products with id "9000", "0000" or starting with "3" hide plan expiry and use "-
				// - -" as the label. The other ids are checked against PLAN_EXPIRED.
				if (PRODUCT_ID.equals("9000") || PRODUCT_ID.startsWith("3")) {
					txtPlanExpirationDate.setVisibility(View.INVISIBLE);
					txtLabelPlanExpirationDate3.setVisibility(View.INVISIBLE);
					strPlanExpriatuionDate = "- - -";

				} else if(PRODUCT_ID.equals("0000")){
					txtPlanExpirationDate.setVisibility(View.INVISIBLE);
					txtLabelPlanExpirationDate3.setVisibility(View.INVISIBLE);
					strPlanExpriatuionDate = "- - -";
				} else{
					// An expired plan (zero or less, or not a number) also overrides the balance
					// computed above with the charge-required text. For example, a "1000" product
					// with PLAN_EXPIRED "0" shows charge-required on a 0 of 10 bar instead of
					// unlimited.
					if (PLAN_EXPIRED != null && PLAN_EXPIRED.length() > 0 && Integer.parseInt(PLAN_EXPIRED) <= 0) {
						strPlanExpriatuionDate = getString(R.string.balance_expiration_plan);
						strMyBalance = getString(R.string.balance_required_charge);
						txtPlanExpirationDate.setVisibility(View.INVISIBLE);
						txtLabelPlanExpirationDate3.setVisibility(View.INVISIBLE);
						progressBalance.setMax(10);
						progressBalance.setProgress(0);
					} else if (PLAN_EXPIRED.length() > 0 && Integer.parseInt(PLAN_EXPIRED) > 0) {
						strPlanExpriatuionDate = strPlanExpriatuionDate + ",";
						txtPlanExpirationDate.setVisibility(View.VISIBLE);
						txtLabelPlanExpirationDate3.setVisibility(View.VISIBLE);
					}
				}
			} catch (NumberFormatException e) {
				strPlanExpriatuionDate = getString(R.string.balance_expiration_plan);
				strMyBalance = getString(R.string.balance_required_charge);
				txtPlanExpirationDate.setVisibility(View.INVISIBLE);
				txtLabelPlanExpirationDate3.setVisibility(View.INVISIBLE);
			}

			txtMyNumber.setText(strMyNumber);
			txtLabelExpirationDate2.setText(strExpirationDate2);
			// The day suffix is added even when the count view is hidden, so the saved text always
			// carries it.
			txtExpirationDate.setText(strExpirationDate + getString(R.string.balance_day));
			txtMyPlan.setText(strMyPlan);
			txtLabelPlanExpirationDate2.setText(strPlanExpriatuionDate);
			txtPlanExpirationDate.setText(strPlanExpriedate + getString(R.string.balance_day));
			txtMyBalance.setText(strMyBalance);

			txtMyDistributor.setText(DISTRIBUTOR_ID);
		}

		// "MAX" acts as a placeholder meaning no real maximum, so its view is hidden. The
		// placeholder itself is still saved to preferences below.
		if(txtMyMaxBalance.getText().toString().equals("MAX")){	// 최대잔액이 없는 경우 안보이게
			txtMyMaxBalance.setVisibility(View.INVISIBLE);
		} else {
			txtMyMaxBalance.setVisibility(View.VISIBLE);
		}

		Log.i(TAG, "progressBalance.getProgress():" + progressBalance.getProgress());

		// 가장최근 정보를 저장
		mPrefs.setPreferenceStringValue("HOME_DID", txtMyNumber.getText().toString());
		mPrefs.setPreferenceStringValue("DID_DATE_EXPIRED", txtLabelExpirationDate2.getText().toString());
		mPrefs.setPreferenceStringValue("HOME_DID_EXPIRED", txtExpirationDate.getText().toString());
		mPrefs.setPreferenceStringValue("HOME_PLAN_NAME", txtMyPlan.getText().toString());
		mPrefs.setPreferenceStringValue("HOME_PLAN_DATE_EXPIRED", txtLabelPlanExpirationDate2.getText().toString());
		mPrefs.setPreferenceStringValue("HOME_PLAN_EXPIRED", txtPlanExpirationDate.getText().toString());
		mPrefs.setPreferenceStringValue("HOME_LABEL_BALANCE", txtLabelMyBalance.getText().toString());
		mPrefs.setPreferenceStringValue("HOME_BALANCE", txtMyBalance.getText().toString());
		mPrefs.setPreferenceStringValue("HOME_BALANCE_MAX", txtMyMaxBalance.getText().toString());
		mPrefs.setPreferenceStringValue("HOME_DISTRIBUTOR_ID", txtMyDistributor.getText().toString());
		mPrefs.setPreferenceIntegerValue("HOME_PROGRESS", progressBalance.getProgress());
		mPrefs.setPreferenceIntegerValue("HOME_PROGRESS_MAX", progressBalance.getMax());
		mPrefs.setPreferenceStringValue("HOME_PRODUCT_ID", PRODUCT_ID);
	}

	/**
	 * Creating the receiver only when none exists keeps repeated onResume calls from registering
	 * it twice. RECEIVER_NOT_EXPORTED limits delivery to broadcasts sent from within this app.
	 */
	private void registerUpdateBalanceReceiver() {
		if (mBrUpdateBalance != null)
			return;

		mBrUpdateBalance = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (intent.getAction().equals(BC_HOME_UPDATE_BALANCE)) {
					setHomeData(intent);
				}
			}
		};
		IntentFilter iFilter = new IntentFilter();
		iFilter.addAction(BC_HOME_UPDATE_BALANCE);
		registerReceiver(mBrUpdateBalance, iFilter, Context.RECEIVER_NOT_EXPORTED);
	}

	private void unregisterUpdateBalanceReceiver() {
		if (mBrUpdateBalance != null) {
			unregisterReceiver(mBrUpdateBalance);
			// Cleared after unregistering, so the next registerUpdateBalanceReceiver call builds
			// and registers a fresh receiver.
			mBrUpdateBalance = null;
		}
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if(requestCode == SELECT_PAYMENT){
			// Without RESULT_OK the cancel text is shown; with it, the PayClient "ActivityResult"
			// string is shown whatever it says.
			String ret = getResources().getString(R.string.setting_pay_cancel);
			if (resultCode == RESULT_OK) {
				ret = data.getExtras().getString("ActivityResult");

				// Only a result equal to the pay_ok string requests a new balance check, and
				// changes the SIP stack when login_check returns zero or more.
				if(ret.equals(getResources().getString(R.string.pay_ok))){
					Intent it = new Intent("com.quaririo.COMMAND");
					it.putExtra("commnad", "CHECK_BALANCE"); // 잔액조회
					sendBroadcast(it);

					// 로그인 상태면 SIP 스택 변경
					if(ServicePrefs.login_check(HomeActivity.this) >= 0) {
						SipService.currentService.changeSipStack();
					}
				}
			}

			Alert(this, ret);
		}
		else if(requestCode == SELECT_USER_MSG){
			if (resultCode == RESULT_OK) {
				String ret = data.getExtras().getString("ActivityResult");
				// The results "popup" and "maaltalk_server" show no alert. Any other result is
				// handled like a payment result: pay_ok triggers a balance check and SIP stack
				// change, and the text is shown in an alert.
				if(!ret.equals("popup") && !ret.equals("maaltalk_server")){
					if(ret.equals(getResources().getString(R.string.pay_ok))){
						Intent it = new Intent("com.quaririo.COMMAND");
						it.putExtra("commnad", "CHECK_BALANCE"); // 잔액조회
						sendBroadcast(it);

						// 로그인 상태면 SIP 스택 변경
						if(ServicePrefs.login_check(HomeActivity.this) >= 0) {
							SipService.currentService.changeSipStack();
						}
					}
					Alert(this, ret);
				}

				// "maaltalk_server" opens a dialog built from the svr_dialog layout, whose change
				// button calls ServicePrefs.DNSLookUp. Cancel just closes the dialog.
				if(ret.equals("maaltalk_server")){
					AlertDialog.Builder aDialog = new AlertDialog.Builder(this);
					LayoutInflater inflater = getLayoutInflater();
					final View textEntryView = inflater.inflate(R.layout.svr_dialog,null);
					aDialog.setView(textEntryView);

					aDialog.setPositiveButton(getResources().getString(R.string.change), new AlertDialog.OnClickListener(){
						public void onClick(DialogInterface dialog, int which){
							ServicePrefs.DNSLookUp(mContext);
						}
					});

					aDialog.setNegativeButton(getResources().getString(R.string.cancel), new AlertDialog.OnClickListener(){
						public void onClick(DialogInterface dialog, int which){
							dialog.cancel();
						}
					});
					aDialog.setTitle(mContext.getResources().getString(R.string.title_my_svr));
					aDialog.show();
				}

			}
		}
	}

	/**
	 * Shows a message under the app name with one close button. The button's listener is empty
	 * because AlertDialog buttons dismiss the dialog on their own.
	 */
	private static void Alert(Context context, String message) {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
		alertDialog.setMessage(message);

		alertDialog.setPositiveButton(context.getResources().getString(R.string.close), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		});

		alertDialog.setTitle(context.getResources().getString(R.string.app_name));
		alertDialog.show();
	}


	// 사용자정보 변경창
	private void userMsg()
	{
		// The flag is set before the login and URL checks, so a skipped check is not retried until
		// a new activity instance is created.
		if(mUserMsg) {
			return;
		}

		mUserMsg = true;

		String userName = mPrefs.getPreferenceStringValue("user_id");

		if (userName == null || userName.length() <= 0) return;   // 미로그인은 skip

		String mUrlUserMsg = mPrefs.getPreferenceStringValue("url_user_msg");
		if(mUrlUserMsg == null || mUrlUserMsg.length() == 0)	// URL이 없는 경우 skip
			return;

		// 마지막에 읽은 serial번호 확인
		String mUrlUserMsgSerial = mPrefs.getPreferenceStringValue("url_user_msg_serial");								// 서버에서 받은 시리얼번호
		String mUrlUserMsgOldSerial = mPrefs.getPreferenceStringValue("url_user_msg_old_serial");	// 마지막에 읽은 시리얼번호
		String mPopupOldSerial = mPrefs.getPreferenceStringValue("url_popup_old_serial");					// 최초 팝업창에서 읽은 시리얼번호

		String mUserMsgDistributorid = mPrefs.getPreferenceStringValue("distributor_id");

		if(mUrlUserMsgOldSerial == null) mUrlUserMsgOldSerial = "";
		if(mPopupOldSerial == null) mPopupOldSerial = "";

		// 최초 팝업창 시리얼이 없고 서버 시리얼이 새로우면 팝업 표시
		if(mPopupOldSerial.length() == 0 &&
				mUrlUserMsgSerial != null &&
				!mUrlUserMsgSerial.equalsIgnoreCase(mUrlUserMsgOldSerial)){
			DialMain.skipClose = true;
			// The server serial is saved as read before the page opens, so the popup appears once
			// per new serial even if the user leaves without finishing it.
			mPrefs.setPreferenceStringValue("url_user_msg_old_serial", mUrlUserMsgSerial);

			// Unlike the payment URL, no refresh value is added; only the user id is appended.
			String urlFull = String.format("%s?name=%s", mUrlUserMsg, userName);

			Intent it = new Intent(this, PayClient.class);
			it.putExtra("url", urlFull);
			it.putExtra("title", getResources().getString(R.string.title_user_msg));
			it.putExtra("popup", true);
			// Started under SELECT_USER_MSG with the popup extra, so its result takes the
			// user-message branch of onActivityResult.
			startActivityForResult(it, SELECT_USER_MSG);
		}
	}
}
