package com.quaririo.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.quaririo.global.ServicePrefs;
import com.quaririo.maaltalk.R;
import com.quaririo.utils.Log;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Number search with two sources: the bundled call-center list (filtered as the user types) and
 * the Naver place search (sent on the search key). A tap on an entry with a number returns
 * RESULT_OK with extras Type ("call_center" or "naver") and PhoneNumber (the number without
 * separators).
 */
public class Search extends AppCompatActivity {
	private static final String THIS_FILE = "DIAL070_SEARCH";

	static final String TYPE_CALL_CENTER = "call_center";
	static final String TYPE_NAVER = "naver";
	private static final String NAVER_LOCAL_URL = "https://openapi.naver.com/v1/search/local.json";

	private EditText mEditSearch;
	private ListView mList;
	private TextView mEmpty;
	private ProgressBar mProgress;
	private CallCenterListAdapter mAdapter;

	private String mType = TYPE_CALL_CENTER;
	private ArrayList<CallCenterResult> mCallCenters;
	private int mNaverRequest = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search_page);

		mEditSearch = (EditText) findViewById(R.id.search_page_edit);
		mList = (ListView) findViewById(R.id.search_page_list);
		mEmpty = (TextView) findViewById(R.id.search_page_empty);
		mProgress = (ProgressBar) findViewById(R.id.search_page_progress);

		mAdapter = new CallCenterListAdapter(this);
		mList.setAdapter(mAdapter);
		mList.setEmptyView(mEmpty);
		mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				CallCenterResult item = (CallCenterResult) mAdapter.getItem(position);
				if (item != null) {
					select(item);
				}
			}
		});

		CallCenterParser parser = new CallCenterParser();
		parser.parseXml(this);
		mCallCenters = new ArrayList<CallCenterResult>(parser.getResult());

		((RadioGroup) findViewById(R.id.search_page_type)).setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				mType = (checkedId == R.id.search_page_naver) ? TYPE_NAVER : TYPE_CALL_CENTER;
				mNaverRequest++;
				mProgress.setVisibility(View.GONE);
				showResult(new ArrayList<CallCenterResult>());
				if (TYPE_CALL_CENTER.equals(mType)) {
					filterCallCenters(mEditSearch.getText().toString());
				}
			}
		});

		mEditSearch.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				if (TYPE_CALL_CENTER.equals(mType)) {
					filterCallCenters(s.toString());
				}
			}
		});
		mEditSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					search();
					return true;
				}
				return false;
			}
		});
		((Button) findViewById(R.id.search_page_go)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				search();
			}
		});

		filterCallCenters("");
	}

	private void search() {
		String query = mEditSearch.getText().toString().trim();
		if (TYPE_CALL_CENTER.equals(mType)) {
			filterCallCenters(query);
		} else if (query.length() > 0) {
			searchNaver(query);
		}
	}

	private void showResult(ArrayList<CallCenterResult> result) {
		mAdapter.setData(result);
		mAdapter.notifyDataSetChanged();
	}

	/**
	 * Keeps the call centers whose name or address contains the text, ignoring case.
	 */
	private void filterCallCenters(String text) {
		String key = text.trim().toLowerCase(Locale.getDefault());
		ArrayList<CallCenterResult> result = new ArrayList<CallCenterResult>();
		for (CallCenterResult item : mCallCenters) {
			if (key.length() == 0 || contains(item.getTitle(), key) || contains(item.getAddress(), key)) {
				result.add(item);
			}
		}
		showResult(result);
	}

	private static boolean contains(String value, String key) {
		return value != null && value.toLowerCase(Locale.getDefault()).contains(key);
	}

	private void searchNaver(final String query) {
		final int request = ++mNaverRequest;
		mProgress.setVisibility(View.VISIBLE);
		showResult(new ArrayList<CallCenterResult>());

		new Thread() {
			@Override
			public void run() {
				final ArrayList<CallCenterResult> result = requestNaver(query);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (request != mNaverRequest || isFinishing()) {
							return;
						}
						mProgress.setVisibility(View.GONE);
						showResult(result);
					}
				});
			}
		}.start();
	}

	/**
	 * Naver local search: items with title (may hold &lt;b&gt; marks), address and telephone.
	 */
	private ArrayList<CallCenterResult> requestNaver(String query) {
		ArrayList<CallCenterResult> result = new ArrayList<CallCenterResult>();
		HttpURLConnection conn = null;
		try {
			String url = NAVER_LOCAL_URL + "?query=" + URLEncoder.encode(query, "UTF-8") + "&display=" + ServicePrefs.NAVER_RESULT_CNT;
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			conn.setRequestProperty("X-Naver-Client-Id", ServicePrefs.NAVER_CLIENT_ID);
			conn.setRequestProperty("X-Naver-Client-Secret", ServicePrefs.NAVER_CLIENT_SECRET);
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				Log.e(THIS_FILE, "naver search: HTTP " + conn.getResponseCode());
				return result;
			}

			InputStream in = conn.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int n;
			while ((n = in.read(buffer)) > 0) {
				out.write(buffer, 0, n);
			}
			in.close();

			JSONArray items = new JSONObject(out.toString("UTF-8")).getJSONArray("items");
			for (int i = 0; i < items.length(); i++) {
				JSONObject obj = items.getJSONObject(i);
				CallCenterResult item = new CallCenterResult();
				item.setTitle(obj.optString("title"));
				String road = obj.optString("roadAddress");
				item.setAddress(road.length() > 0 ? road : obj.optString("address"));
				item.setTelephone(obj.optString("telephone"));
				item.setMapX(obj.optString("mapx"));
				item.setMapY(obj.optString("mapy"));
				result.add(item);
			}
		} catch (Exception e) {
			Log.e(THIS_FILE, "naver search: " + e.getMessage());
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
		return result;
	}

	private void select(CallCenterResult item) {
		String number = dialNumber(item.getTelephone());
		if (number.length() == 0) {
			Toast.makeText(this, getString(R.string.nui_search_no_number, Html.fromHtml(String.valueOf(item.getTitle())).toString()), Toast.LENGTH_SHORT).show();
			return;
		}

		Intent data = new Intent();
		data.putExtra("Type", mType);
		data.putExtra("PhoneNumber", number);
		setResult(RESULT_OK, data);
		finish();
	}

	/**
	 * Keeps the digits, '*', '#' and a leading '+', e.g. "+82 2-123-4567" gives "+8221234567".
	 */
	static String dialNumber(String telephone) {
		if (telephone == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < telephone.length(); i++) {
			char c = telephone.charAt(i);
			if ((c >= '0' && c <= '9') || c == '*' || c == '#' || (c == '+' && sb.length() == 0)) {
				sb.append(c);
			}
		}
		return sb.toString();
	}
}
