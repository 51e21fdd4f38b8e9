package com.quaririo.ui;

import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.quaririo.maaltalk.R;
import com.quaririo.utils.AppPrefs;
import com.quaririo.utils.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Terms screen shown before sign-up. It shows the terms of use, the privacy policy and the privacy
 * usage notice (texts read from url_terms_txt, url_terms_info_txt and url_terms_use_txt). Confirm is
 * enabled once all three are accepted; it records term_ok = true and returns RESULT_OK. Leaving
 * otherwise returns RESULT_CANCELED and term_ok stays unset.
 */
public class TermsActivity extends AppCompatActivity {
	private static final String THIS_FILE = "DIAL070_TERMS";

	private AppPrefs mPrefs;
	private CheckBox mChkTerms;
	private CheckBox mChkInfo;
	private CheckBox mChkUse;
	private CheckBox mChkAll;
	private Button mBtnConfirm;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.terms_page);
		setTitle(R.string.title_terms);

		mPrefs = new AppPrefs(this);
		setResult(RESULT_CANCELED);

		loadText((TextView) findViewById(R.id.terms_text), mPrefs.getPreferenceStringValue(AppPrefs.URL_TERMS_TXT));
		loadText((TextView) findViewById(R.id.terms_info_text), mPrefs.getPreferenceStringValue(AppPrefs.URL_TERMS_INFO_TXT));
		loadText((TextView) findViewById(R.id.terms_use_text), mPrefs.getPreferenceStringValue(AppPrefs.URL_TERMS_USE_TXT));

		mChkTerms = (CheckBox) findViewById(R.id.terms_agree);
		mChkInfo = (CheckBox) findViewById(R.id.terms_info_agree);
		mChkUse = (CheckBox) findViewById(R.id.terms_use_agree);
		mChkAll = (CheckBox) findViewById(R.id.terms_agree_all);
		mBtnConfirm = (Button) findViewById(R.id.terms_confirm);

		CompoundButton.OnCheckedChangeListener each = new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				updateConfirm();
			}
		};
		mChkTerms.setOnCheckedChangeListener(each);
		mChkInfo.setOnCheckedChangeListener(each);
		mChkUse.setOnCheckedChangeListener(each);

		mChkAll.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				boolean all = mChkAll.isChecked();
				mChkTerms.setChecked(all);
				mChkInfo.setChecked(all);
				mChkUse.setChecked(all);
			}
		});

		mBtnConfirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!allChecked()) {
					return;
				}
				mPrefs.setPreferenceBooleanValue(AppPrefs.TERM_OK, true);
				setResult(RESULT_OK);
				finish();
			}
		});

		((Button) findViewById(R.id.terms_cancel)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		updateConfirm();
	}

	private boolean allChecked() {
		return mChkTerms.isChecked() && mChkInfo.isChecked() && mChkUse.isChecked();
	}

	private void updateConfirm() {
		boolean all = allChecked();
		mChkAll.setChecked(all);
		mBtnConfirm.setEnabled(all);
	}

	/**
	 * Reads a text document off the UI thread and shows it; a missing URL or a failed read shows
	 * the "could not load" text instead.
	 */
	private void loadText(final TextView view, final String url) {
		view.setMovementMethod(new ScrollingMovementMethod());
		if (url == null || url.length() == 0) {
			view.setText(R.string.nui_terms_load_fail);
			return;
		}

		view.setText(R.string.loading);
		new Thread() {
			@Override
			public void run() {
				String text = null;
				HttpURLConnection conn = null;
				try {
					conn = (HttpURLConnection) new URL(url).openConnection();
					conn.setConnectTimeout(10000);
					conn.setReadTimeout(10000);
					if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
						InputStream in = conn.getInputStream();
						ByteArrayOutputStream out = new ByteArrayOutputStream();
						byte[] buffer = new byte[4096];
						int n;
						while ((n = in.read(buffer)) > 0) {
							out.write(buffer, 0, n);
						}
						in.close();
						text = out.toString("UTF-8");
					}
				} catch (Exception e) {
					Log.e(THIS_FILE, "load " + url + " : " + e.getMessage());
				} finally {
					if (conn != null) {
						conn.disconnect();
					}
				}

				final String result = text;
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (result != null) {
							view.setText(result);
						} else {
							view.setText(R.string.nui_terms_load_fail);
						}
					}
				});
			}
		}.start();
	}
}
