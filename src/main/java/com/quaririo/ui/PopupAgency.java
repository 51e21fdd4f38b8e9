/*
 * Shows a small popup with three actions: set call forwarding, cancel it, or close. Each
 * forwarding action builds a tel: URI from a fixed code, with ServicePrefs.mUser070 appended when
 * setting. It asks for confirmation in a single AlertDialog and, on yes, opens the dialer with
 * that URI through makeCall. The agency code from the AGENCY extra decides which cancel code is
 * used. When a permission request with REQUEST_CODE_PERMISSIONS is answered, a grant dials the
 * stored number, and otherwise the user is offered the app's settings page.
 */
package com.quaririo.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import com.quaririo.global.ServicePrefs;
import com.quaririo.maaltalk.R;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

public class PopupAgency extends Activity {
	private Context mContext = null;
	private String mAgency = null;
	private AlertDialog mMsgDialog = null;
	private String mNumber;
	
	private Button mBtnCallfw;
	private Button mBtnCallfwCancel;
	private Button mBtnCancel;
	private final static int REQUEST_CODE_PERMISSIONS = 1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.popup_agency);
		mContext = this;

		Bundle bundle = getIntent().getExtras();
		if ( bundle != null ) { 
			mAgency = bundle.getString("AGENCY");
			// A bundle without AGENCY closes the popup. finish only schedules the close, so the
			// rest of onCreate still runs.
			if ( mAgency == null ) {
				this.finish();
			}
		}
		
		// window size
		WindowManager.LayoutParams params = getWindow().getAttributes();
		// 300 dp converted to pixels sets the popup width, for example 600 px at density 2.
		int pixels = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 300, getResources().getDisplayMetrics());
		params.width = pixels;
		getWindow().setAttributes(params);
		
		final Resources res = mContext.getResources();
		
		mBtnCallfw = (Button) findViewById(R.id.btnCallfw);
		mBtnCallfw.setOnClickListener(new android.view.View.OnClickListener() {
			public void onClick(View v) {
				
				String Message = res.getString(R.string.ask_agency_callfw);
				// The prompt puts the user's number in quotes ahead of the resource text, and the
				// dial string is the *71 prefix followed by that number.
				String phoneNumberFull = "'" +  ServicePrefs.mUser070 + "' " + Message; 
				String numberDial = "tel:*71" + ServicePrefs.mUser070;
				showCallfwAlert(res, phoneNumberFull, numberDial);
			}
		});
		
		mBtnCallfwCancel = (Button) findViewById(R.id.btnCallfwCancel);
		mBtnCallfwCancel.setOnClickListener(new android.view.View.OnClickListener() {
			public void onClick(View v) {

				String Message = res.getString(R.string.ask_agency_callfw_cancel);
				String numberDial;
				// Three agency codes use the *73 string and every other code uses *710; mAgency
				// has to be non-null by this point.
				if (mAgency.equals("45005") || mAgency.equals("45011") || mAgency.equals("45012")) { // 전체
					numberDial = "tel:*73";
				} else {// 부분취소
					numberDial = "tel:*710";
				}
				showCallfwAlert(res, Message, numberDial);
			}
		});
		
		mBtnCancel = (Button) findViewById(R.id.btnCancel);
		mBtnCancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				PopupAgency.this.finish();
			}
		});
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {

		super.onResume();
	}

	private void showCallfwAlert(final Resources res, String message, final String number) {
		// Only one confirm dialog at a time; the buttons or cancelling reset mMsgDialog so a new one can open.
		if ( mMsgDialog != null )
			return;
		
		mMsgDialog = new AlertDialog.Builder(mContext).create();
		mMsgDialog.setTitle(R.string.title_agency);
		mMsgDialog.setMessage(message);
		// Yes stores the number in mNumber before dialing, so a later makeCall from the permission
		// result uses the same URI.
		mMsgDialog.setButton(res.getString(R.string.yes), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				mNumber = number;
				makeCall();
				mMsgDialog = null;
			}
		});
		mMsgDialog.setButton2(res.getString(R.string.no), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				mMsgDialog = null;
			}
		});
		mMsgDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				mMsgDialog = null;
			}
		});
		mMsgDialog.show();
	}
	
	private void makeCall() {
		// ACTION_DIAL only opens the dialer with the number filled in; the user still places the
		// call.
		Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(mNumber));
		startActivity(intent);
	}
	
	// 권한이 필요한 함수는 체크를 해서 권한 설정이 되지 않았을 경우 다시 권한설정을 할 수 있도록 해야 한다
		@Override
		public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			// Only this request code is handled. A grant dials mNumber from the last confirmed
			// dialog. A refusal or an empty result opens a dialog that the back key cannot
			// dismiss.
			if(requestCode == REQUEST_CODE_PERMISSIONS) {
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					makeCall();	// 권한 설정 완료. 이 함수는 권한이 필요한 함수
				}
				else { 			// 권한 설정 거부
					MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this);
					builder.setTitle(getResources().getString(R.string.permission_setting));
					builder.setMessage(getResources().getString(R.string.permission_desc));
					builder.setCancelable(false);
					builder.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int i) {
							mMsgDialog = null;
							// Opens this app's details page in the system settings so the
							// permission can be granted there, then closes the popup.
							Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
							intent.setData(Uri.fromParts("package", getPackageName(), null));
							startActivity(intent);
							finish();
						}
					});
					builder.setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int i) {
							// Both choices reset mMsgDialog and close the popup.
							mMsgDialog = null;
							finish();
						}
					});
					builder.show();
				}
			}
		}

		/**
		 * Returns false at the first permission not granted. Below API 23, or with a null context
		 * or list, it returns true without checking.
		 */
		private static boolean hasPermissions(Context context, String... permissions) {
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && context != null && permissions != null) {
				for(String permission : permissions)
					if(ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED)
						return false;
			}
			return true;
		}

}
