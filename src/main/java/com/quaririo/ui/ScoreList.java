package com.quaririo.ui;

import android.database.Cursor;
import android.os.Bundle;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import androidx.appcompat.app.AppCompatActivity;

import com.quaririo.db.DBManager;
import com.quaririo.db.FavoritesData;
import com.quaririo.db.ScoreData;
import com.quaririo.maaltalk.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Lists the favorites that have a score, best first, each with its total score and the parts it
 * is made of (location, call count, call time, call length, call result, contact, favorite).
 */
public class ScoreList extends AppCompatActivity {

	private static final String KEY_TITLE = "title";
	private static final String KEY_SCORE = "score";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.score_list_page);
		setTitle(R.string.score_list);

		ArrayList<HashMap<String, String>> rows = new ArrayList<HashMap<String, String>>();

		DBManager db = new DBManager(this);
		try {
			db.open();
			Cursor c = db.getScoreList();
			if (c != null) {
				while (c.moveToNext()) {
					HashMap<String, String> row = new HashMap<String, String>();
					row.put(KEY_TITLE, c.getString(c.getColumnIndex(FavoritesData.FIELD_DISPLAYNAME)) + " (" + c.getString(c.getColumnIndex(FavoritesData.FIELD_PHONENUMBER)) + ")");
					row.put(KEY_SCORE, getString(R.string.nui_score_row,
							c.getInt(c.getColumnIndex(ScoreData.FIELD_SCORE)),
							c.getInt(c.getColumnIndex(ScoreData.FIELD_ZONE_SCORE)),
							c.getInt(c.getColumnIndex(ScoreData.FIELD_CALL_COUNT_SCORE)),
							c.getInt(c.getColumnIndex(ScoreData.FIELD_CALL_START_SCORE)),
							c.getInt(c.getColumnIndex(ScoreData.FIELD_CALL_DUR_SCORE)),
							c.getInt(c.getColumnIndex(ScoreData.FIELD_CALL_STATE_SCORE)),
							c.getInt(c.getColumnIndex(ScoreData.FIELD_CON_ADD_SCORE)),
							c.getInt(c.getColumnIndex(ScoreData.FIELD_FAV_ADD_SCORE))));
					rows.add(row);
				}
				c.close();
			}
		} finally {
			db.close();
		}

		ListView list = (ListView) findViewById(R.id.score_list_view);
		list.setEmptyView(findViewById(R.id.score_list_empty));
		list.setAdapter(new SimpleAdapter(this, rows, android.R.layout.simple_list_item_2,
				new String[] { KEY_TITLE, KEY_SCORE }, new int[] { android.R.id.text1, android.R.id.text2 }));
	}
}
