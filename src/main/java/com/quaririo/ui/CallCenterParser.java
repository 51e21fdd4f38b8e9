/*
 * Loads the app's bundled call-center list from a raw JSON resource and turns each item into a
 * CallCenterResult, choosing Korean or English title and address from the default locale. parseXml
 * must run before getResult, which hands back the list it filled. The list is built only when the
 * top-level RESPONSE reports code 0, and any read or JSON failure is logged rather than thrown.
 */
package com.quaririo.ui;

import android.content.Context;

import com.quaririo.maaltalk.R;
import com.quaririo.utils.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class CallCenterParser {
	private static final String THIS_FILE = "DIAL070_CALL_CENTER_PARSER";
	/**
	 * Holds the entry built most recently; it is still null after a parse that produced no items,
	 * so an empty ITEMS array makes the next call read the resource again.
	 */
	private CallCenterResult mCr = null;
	ArrayList<CallCenterResult> parseResult = new ArrayList<CallCenterResult>();
	String tag;
	int parseXml(Context context) {
		String result = "";
		InputStream is = null;

		// Once mCr is set by a successful parse, later calls skip parsing and keep the list
		// from that parse.
		if(mCr == null) {
			parseResult.clear();

			is = context.getResources().openRawResource(R.raw.call_center_all);

			try{
				// The buffer is sized from available(), and the loop keeps reading until the
				// stream reports end of data.
				byte[] b = new byte[is.available()];
				while (is.read(b) != -1);
				is.close();

				// Decoded with the platform default charset.
				result = new String(b);

				try {
					JSONObject json = new JSONObject(result);
					JSONObject response = json.getJSONObject("RESPONSE");

					// 응답 정보 파싱
					Log.d(THIS_FILE, response.getString("RES_CODE"));
					Log.d(THIS_FILE, response.getString("RES_TYPE"));
					Log.d(THIS_FILE, response.getString("RES_DESC"));

					// RES_CODE is read both as a string for logging and as an int here; any value
					// other than 0 leaves the list empty.
					if (response.getInt("RES_CODE") == 0) {

						JSONObject info = json.getJSONObject("CALL_CENTER_INFO");
						// SERIAL값 파싱
						Log.d(THIS_FILE, "SERIAL=" + info.getString("SERIAL"));

						JSONArray array = info.getJSONArray("ITEMS");
						for (int i = 0; i < array.length(); i++) {
							// A fresh object per item keeps every list entry distinct.
							mCr = new CallCenterResult();

							// 한국어 로케일
							if (Locale.getDefault().toString().equals("ko_KR")) {
								mCr.setTitle(array.getJSONObject(i).getString("TITLE_KO").toString());
								mCr.setAddress(array.getJSONObject(i).getString("ADDRESS_KO").toString());
							}
							// 그 외 로케일(영문)
							else {
								mCr.setTitle(array.getJSONObject(i).getString("TITLE_EN").toString());
								mCr.setAddress(array.getJSONObject(i).getString("ADDRESS_EN").toString());
							}

							// A missing key throws, jumping to the catch below and ending the loop
							// with only the earlier items in the list.
							mCr.setDescription(array.getJSONObject(i).getString("DESC").toString());
							mCr.setCode(array.getJSONObject(i).getString("CODE").toString());
							mCr.setTelephone(array.getJSONObject(i).getString("NUMBER").toString());
							mCr.setMapX(array.getJSONObject(i).getString("MAPX").toString());
							mCr.setMapY(array.getJSONObject(i).getString("MAPY").toString());

							parseResult.add(mCr);
						}
					} else {
						Log.d(THIS_FILE, "TYPE=" + response.getString("RES_TYPE") + " ERROR ="+response.getString("RES_DESC"));

					}
				} catch (Exception e) {
					Log.e(THIS_FILE, "JSON ERROR=" + e.getMessage());
				}
			} catch(IOException e) {
				Log.d(THIS_FILE, "ERROR =" + e.getMessage());
			} finally {
				try {
					// The stream is closed again here even after the close inside the try.
					is.close();
				} catch (IOException e) {
					Log.d(THIS_FILE, "ERROR =" + e.getMessage());
				}
			}
		}
		// Always returns 0, so callers learn the outcome only from getResult.
		return 0;

	}

	/**
	 * Returns the live list, not a copy.
	 */
	ArrayList<CallCenterResult> getResult() {
		return this.parseResult;

	}

	CallCenterParser() {

	}
}
