package com.quaririo.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ProgressBar;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.quaririo.maaltalk.R;
import com.quaririo.utils.AppPrefs;
import com.quaririo.utils.HttpsClient;
import com.quaririo.utils.Log;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Service cancellation. After the user confirms, the account (pref user_id) is sent to
 * url_req_svc_out_v2. The server's reply text is shown and the screen returns RESULT_OK with
 * extra ActivityResult = "SUCCESS" (RES_CODE 0) or the server's description; when no reply could
 * be read it returns "FAIL". Leaving without sending returns RESULT_CANCELED.
 */
public class ServiceOutActivity extends AppCompatActivity {
	private static final String THIS_FILE = "DIAL070_SVC_OUT";

	private static ServiceOutActivity sActive;

	private AppPrefs mPrefs;
	private Button mBtnOut;
	private ProgressBar mProgress;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.service_out_page);
		setTitle(R.string.nui_svc_out_title);
		sActive = this;

		mPrefs = new AppPrefs(this);
		mProgress = (ProgressBar) findViewById(R.id.svc_out_progress);
		mBtnOut = (Button) findViewById(R.id.svc_out_request);
		mBtnOut.setEnabled(false);

		((CheckBox) findViewById(R.id.svc_out_agree)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				mBtnOut.setEnabled(isChecked);
			}
		});

		mBtnOut.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new AlertDialog.Builder(ServiceOutActivity.this)
						.setTitle(R.string.nui_svc_out_title)
						.setMessage(R.string.nui_svc_out_question)
						.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								requestServiceOut();
							}
						})
						.setNegativeButton(R.string.no, null)
						.show();
			}
		});

		((Button) findViewById(R.id.svc_out_cancel)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
	}

	@Override
	protected void onDestroy() {
		if (sActive == this) {
			sActive = null;
		}
		super.onDestroy();
	}

	private void requestServiceOut() {
		mBtnOut.setEnabled(false);
		mProgress.setVisibility(View.VISIBLE);

		final String url = mPrefs.getPreferenceStringValue(AppPrefs.URL_REQ_SVC_OUT_V2);
		final List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("name", mPrefs.getPreferenceStringValue(AppPrefs.USER_ID)));

		new Thread() {
			@Override
			public void run() {
				final String reply = post(url, params);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						ServiceOutActivity target = sActive;
						if (target != null) {
							target.onReply(reply);
						}
					}
				});
			}
		}.start();
	}

	/**
	 * Form POST; returns the reply body, or null when the request fails or the status is not 200.
	 */
	private String post(String url, List<NameValuePair> params) {
		if (url == null || url.length() == 0) {
			return null;
		}
		try {
			HttpClient httpClient = new HttpsClient(this);
			HttpParams httpParams = httpClient.getParams();
			HttpConnectionParams.setConnectionTimeout(httpParams, 20000);
			HttpConnectionParams.setSoTimeout(httpParams, 20000);

			HttpPost httpPost = new HttpPost(url);
			httpPost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
			HttpResponse response = httpClient.execute(httpPost);
			String body = EntityUtils.toString(response.getEntity(), "UTF-8");
			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				Log.e(THIS_FILE, "POST status: " + response.getStatusLine());
				return null;
			}
			return body;
		} catch (Exception e) {
			Log.e(THIS_FILE, "POST " + url, e);
			return null;
		}
	}

	private void onReply(String reply) {
		if (isFinishing()) {
			return;
		}
		mProgress.setVisibility(View.GONE);

		String result;
		String message;
		try {
			JSONObject response = new JSONObject(reply).getJSONObject("RESPONSE");
			message = response.getString("RES_DESC");
			result = response.getInt("RES_CODE") == 0 ? "SUCCESS" : message;
		} catch (Exception e) {
			Log.e(THIS_FILE, "reply: " + reply);
			finishWith("FAIL");
			return;
		}

		final String activityResult = result;
		new AlertDialog.Builder(this)
				.setTitle(R.string.nui_svc_out_title)
				.setMessage(message)
				.setCancelable(false)
				.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finishWith(activityResult);
					}
				})
				.show();
	}

	private void finishWith(String result) {
		Intent it = new Intent();
		it.putExtra("ActivityResult", result);
		setResult(RESULT_OK, it);
		finish();
	}
}
