/*
 * Keeps the app's local SQLite data behind one class. A nested SQLiteOpenHelper creates ten
 * tables, and the outer methods insert, query, update and trim favorites, recent calls, scores,
 * zones, call-time rows, SMS conversations and messages, push records, and travel steps and
 * categories. Every method goes through the single database handle that open() sets, so open()
 * must succeed before any other call, and close() ends use of that handle. The scoring methods
 * write per-number parts into scores, and updateScore sums them. getScoredFavorites, getScoreList
 * and the favorite trim join favorites to scores by phone number to rank them. Recent calls and
 * push records are capped by deleting rows before each insert, and a static flag shared by all
 * instances tracks whether recent calls changed since they were last read.
 */
package com.quaririo.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.quaririo.utils.ScoreUtils;

import java.util.Date;

/**
 * Each public method works on db, which stays null until open() succeeds, so any call before that
 * throws a NullPointerException. Methods that return a Cursor hand an open cursor to the caller,
 * who must close it, while the exist and count helpers close their own. Phone arguments pass
 * through String.valueOf, so a null number is bound as the text null and matches only rows holding
 * that text.
 */
public class DBManager {

	/**
	 * Log tag used by onUpgrade and the two travel insert methods; it is static but not final, so
	 * any class in this package can reassign it.
	 */
	static String THIS_FILE = "DB MANAGER";

	private static final String DATABASE_NAME = "com.dail070.database";
	private static final String FAVORITES_TABLE_NAME = "favorites";
	private static final String RECENTS_TABLE_NAME = "recents";
	private static final String SCORES_TABLE_NAME = "scores";
	private static final String ZONES_TABLE_NAME = "zones";
	private static final String CTIME_TABLE_NAME = "ctime";
	private static final String SMS_LIST_TABLE_NAME = "sms_list";
	private static final String SMS_MSG_TABLE_NAME = "sms_msg";
	private static final String PUSH_RECORD_NAME = "push_record";

	private static final String TRAVEL_STEP_TABLE_NAME = "travel_step";
	private static final String TRAVEL_CATEGORY_TABLE_NAME = "travel_category";

	/**
	 * Passed to SQLiteOpenHelper; raising it makes the helper call onUpgrade the next time an
	 * older database file is opened, and onUpgrade only reruns the create statements.
	 */
	private static final int DATABASE_VERSION = 11;

	/* autoDial과 매뉴얼의 수를 모두 합친 숫자 */
	private static final int MAX_FAVORITES_ITEM_COUNT = 24;
	/**
	 * Cap on rows kept in the recents table; inserts trim to one less, so the new row brings the
	 * count back to at most this value.
	 */
	private static final int MAX_RECENT_ITEM_COUNT = 200;
	/**
	 * Cap on push records, applied the same way: inserts trim to one less, and exportPushRecord
	 * trims to this value.
	 */
	private static final int MAX_PUSH_RECORD_COUNT = 200;

	/**
	 * Static, so one flag is shared by every DBManager instance and starts true. Trims, deletes
	 * and memo edits set it, and the two recent-call readers clear it after their own trim.
	 */
	private static boolean recentChanged = true;

	private final Context context;

	private DatabaseHelper DBHelper;
	/**
	 * Null until open() succeeds; each successful open() replaces it, and close() leaves the
	 * reference in place.
	 */
	private SQLiteDatabase db;
	/**
	 * Tracks only whether the last open() succeeded and close() has not run since; it does not ask
	 * the database itself.
	 */
	private boolean opened = false;

	/**
	 * Only builds the helper; no database file is opened or created until open() calls
	 * getWritableDatabase.
	 */
	public DBManager(Context ctx) {
		this.context = ctx;
		DBHelper = new DatabaseHelper(context);
	}

	/**
	 * Creates the database file on first use and runs onUpgrade when the stored version is below
	 * DATABASE_VERSION; the database is only obtained through getWritableDatabase in open().
	 */
	private static class DatabaseHelper extends SQLiteOpenHelper {
		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		/**
		 * Runs all ten create statements, with the two travel tables last. Each statement uses IF
		 * NOT EXISTS, so running them against a database that already has some of the tables adds
		 * only the missing ones.
		 */
		@Override
		public void onCreate(SQLiteDatabase db) {

			db.execSQL(TABLE_FAVORITES_CREATE);
			db.execSQL(TABLE_RECENTCALLS_CREATE);
			db.execSQL(TABLE_SCORES_CREATE);
			db.execSQL(TABLE_ZONES_CREATE);
			db.execSQL(TABLE_CTIME_CREATE);
			db.execSQL(TABLE_SMS_LIST_CREATE);
			db.execSQL(TABLE_SMS_MSG_CREATE);
			db.execSQL(TABLE_PUSH_RECORD_CREATE);

			db.execSQL(TABLE_TRAVEL_STEP);
			db.execSQL(TABLE_TRAVEL_CATEGORY);
		}

		/**
		 * Rerunning onCreate adds tables that the older file lacks, while existing tables keep
		 * their rows and their columns unchanged; no column is added or dropped here.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			Log.w(THIS_FILE, "Upgrading database from version " + oldVersion + " to " + newVersion);
			onCreate(db);
		}
	}

	/**
	 * Returns null, not this, when getWritableDatabase throws for any reason. db and opened then
	 * keep their earlier values, so callers must check the result before using other methods.
	 */
	public DBManager open() {

		try {
			db = DBHelper.getWritableDatabase();
		} catch (Exception e) {
			return null;
		}

		opened = true;

		return this;
	}

	/**
	 * Closing through the helper closes the database it handed out, but db is not cleared, so a
	 * later call without a new open() works on a closed database.
	 */
	public void close() {
		DBHelper.close();
		opened = false;
	}

	public boolean isOpen() {
		return opened;
	}

	/**
	 * FavoritesTable
	 */
	private static final String TABLE_FAVORITES_CREATE = "CREATE TABLE IF NOT EXISTS " + FAVORITES_TABLE_NAME + " (" + FavoritesData.FIELD_PK + " INTEGER PRIMARY KEY AUTOINCREMENT," + FavoritesData.FIELD_DISPLAYNAME + " TEXT," + FavoritesData.FIELD_PHONENUMBER + " TEXT," + FavoritesData.FIELD_UID + " TEXT," + FavoritesData.FIELD_IDENTIFIER + " TEXT," + FavoritesData.FIELD_SEARCH_NUMBER + " TEXT," + FavoritesData.FIELD_DENSITY + " INTEGER," + FavoritesData.FIELD_FIELD1 + " TEXT," + FavoritesData.FIELD_FIELD2 + " TEXT);";

	/**
	 * deleteExpiredFavorites(23) first keeps only the 23 highest-scored favorites that have a
	 * scores row, so with the new row at most 24 scored ones remain, the value of
	 * MAX_FAVORITES_ITEM_COUNT. Favorites without a scores row are neither counted nor removed.
	 * Returns the new row id, or -1 when the insert fails.
	 */
	public long insertFavorites(ContentValues initialValues) {

		deleteExpiredFavorites(23);

		return db.insert(FAVORITES_TABLE_NAME, null, initialValues);
	}

	/**
	 * Same trim as the ContentValues overload, then inserts the row built by
	 * FavoritesData.getContentValues.
	 */
	public long insertFavorites(FavoritesData favoritesData) {

		deleteExpiredFavorites(23);

		ContentValues initialValues = favoritesData.getContentValues();
		return db.insert(FAVORITES_TABLE_NAME, null, initialValues);
	}

	public Cursor getAllFavorites() {
		// LIMIT rides on the orderBy string, so the cursor holds at most 24 rows, densest first;
		// rows with equal density come back in no fixed order.
		return db.query(FAVORITES_TABLE_NAME, new String[] { FavoritesData.FIELD_PK, FavoritesData.FIELD_DISPLAYNAME, FavoritesData.FIELD_PHONENUMBER, FavoritesData.FIELD_UID, FavoritesData.FIELD_IDENTIFIER, FavoritesData.FIELD_SEARCH_NUMBER, FavoritesData.FIELD_FIELD1, FavoritesData.FIELD_FIELD2, FavoritesData.FIELD_DENSITY }, null, null, null, null, FavoritesData.FIELD_DENSITY + " DESC LIMIT " + MAX_FAVORITES_ITEM_COUNT);
	}

	// 즐겨찾기 화면에 스코어 조회용
	public Cursor getScoredFavorites() {
		// The inner join drops favorites without a scores row. Because scores.number is the
		// primary key, each favorite joins at most one score, but several favorites with the same
		// phone number each appear. The highest total comes first, capped at
		// MAX_FAVORITES_ITEM_COUNT.
		return db.rawQuery("SELECT " + FavoritesData.FIELD_PK + "," + FavoritesData.FIELD_DISPLAYNAME + "," + FavoritesData.FIELD_PHONENUMBER + "," + FavoritesData.FIELD_UID + "," + FavoritesData.FIELD_IDENTIFIER + "," + FavoritesData.FIELD_SEARCH_NUMBER + "," + FavoritesData.FIELD_DENSITY + "," + FavoritesData.FIELD_FIELD1 + "," + FavoritesData.FIELD_FIELD2 + " FROM " + FAVORITES_TABLE_NAME + " a INNER JOIN " + SCORES_TABLE_NAME + " b ON a." + FavoritesData.FIELD_PHONENUMBER + "=b." + ScoreData.FIELD_NUMBER + " order by b." + ScoreData.FIELD_SCORE + " desc limit " + MAX_FAVORITES_ITEM_COUNT, null);
	}

	public Cursor getAutoFavorites() {
		// Selects rows whose field1 holds the literal AUTO, densest first, at most 20. Together
		// with the 4 rows getManualFavorites allows, that makes the 24 of
		// MAX_FAVORITES_ITEM_COUNT.
		return db.query(FAVORITES_TABLE_NAME, new String[] { FavoritesData.FIELD_PK, FavoritesData.FIELD_DISPLAYNAME, FavoritesData.FIELD_PHONENUMBER, FavoritesData.FIELD_UID, FavoritesData.FIELD_IDENTIFIER, FavoritesData.FIELD_SEARCH_NUMBER, FavoritesData.FIELD_FIELD1, FavoritesData.FIELD_FIELD2, FavoritesData.FIELD_DENSITY }, FavoritesData.FIELD_FIELD1 + "= 'AUTO'", null, null, null, FavoritesData.FIELD_DENSITY + " DESC LIMIT 20");
	}

	public Cursor getManualFavorites() {
		// Same query for the MANUAL marker, capped at 4 rows.
		return db.query(FAVORITES_TABLE_NAME, new String[] { FavoritesData.FIELD_PK, FavoritesData.FIELD_DISPLAYNAME, FavoritesData.FIELD_PHONENUMBER, FavoritesData.FIELD_UID, FavoritesData.FIELD_IDENTIFIER, FavoritesData.FIELD_SEARCH_NUMBER, FavoritesData.FIELD_FIELD1, FavoritesData.FIELD_FIELD2, FavoritesData.FIELD_DENSITY }, FavoritesData.FIELD_FIELD1 + "= 'MANUAL'", null, null, null, FavoritesData.FIELD_DENSITY + " DESC LIMIT 4");
	}

	public Cursor getFavorite(int pk) {
		// pk is written into the selection as a number rather than bound, and the projection
		// leaves out the key column itself.
		return db.query(FAVORITES_TABLE_NAME, new String[] { FavoritesData.FIELD_DISPLAYNAME, FavoritesData.FIELD_PHONENUMBER, FavoritesData.FIELD_UID, FavoritesData.FIELD_IDENTIFIER, FavoritesData.FIELD_SEARCH_NUMBER, FavoritesData.FIELD_FIELD1, FavoritesData.FIELD_FIELD2, FavoritesData.FIELD_DENSITY }, FavoritesData.FIELD_PK + "=" + Integer.toString(pk), null, null, null, null, null);
	}

	public Cursor getFavoriteByUid(int uid) {
		// uid is concatenated as an int while the uid column is TEXT. SQLite then applies text
		// affinity to the literal, so uid 5 matches a stored 5 but not 05.
		return db.query(FAVORITES_TABLE_NAME, new String[] { FavoritesData.FIELD_DISPLAYNAME, FavoritesData.FIELD_PHONENUMBER, FavoritesData.FIELD_UID, FavoritesData.FIELD_IDENTIFIER, FavoritesData.FIELD_SEARCH_NUMBER, FavoritesData.FIELD_FIELD1, FavoritesData.FIELD_FIELD2, FavoritesData.FIELD_DENSITY }, FavoritesData.FIELD_UID + "=" + uid, null, null, null, null, null);
	}

	public Cursor getFavoriteByPhone(String phoneNumber) {
		// Unlike the other by-phone favorite methods, this one matches the search-number column,
		// not the phone-number column, so the two can disagree when those columns hold different
		// text.
		return db.query(FAVORITES_TABLE_NAME, new String[] { FavoritesData.FIELD_UID, FavoritesData.FIELD_DISPLAYNAME, FavoritesData.FIELD_PHONENUMBER, FavoritesData.FIELD_UID, FavoritesData.FIELD_IDENTIFIER, FavoritesData.FIELD_FIELD1, FavoritesData.FIELD_FIELD2, FavoritesData.FIELD_DENSITY }, FavoritesData.FIELD_SEARCH_NUMBER + "=?", new String[] { String.valueOf(phoneNumber) }, null, null, null, null);
	}

	public boolean existFavoriteByPhone(String phoneNumber) {
		// Checks the phone-number column for an exact match. It returns true for one or more rows
		// and false for none or a null cursor, closing the cursor first.
		Cursor c = db.query(FAVORITES_TABLE_NAME, new String[] { FavoritesData.FIELD_UID, FavoritesData.FIELD_DISPLAYNAME, FavoritesData.FIELD_PHONENUMBER, FavoritesData.FIELD_UID, FavoritesData.FIELD_IDENTIFIER }, FavoritesData.FIELD_PHONENUMBER + "=?", new String[] { String.valueOf(phoneNumber) }, null, null, null);

		if (c == null)
			return false;

		boolean bRet = false;
		if (c.getCount() > 0) {
			bRet = true;
		}

		c.close();
		return bRet;
	}

	/**
	 * Sets density on every favorite row with this phone number and returns how many rows changed,
	 * which is 0 when the number is absent. Density sets the order in getAllFavorites and in the
	 * auto and manual lists.
	 */
	public int updateFavoriteDensity(String phoneNumber, int density) {
		ContentValues args = new ContentValues();
		args.clear();
		args.put(FavoritesData.FIELD_DENSITY, density);
		return db.update(FAVORITES_TABLE_NAME, args, FavoritesData.FIELD_PHONENUMBER + "=?", new String[] { String.valueOf(phoneNumber) });
	}

	/**
	 * Stores the memo in field2 of the row with this pk. Since pk is the primary key, the result
	 * is 1 when that row exists and 0 otherwise.
	 */
	public int updateFavoritesMemo(int pk, String memo) {
		ContentValues args = new ContentValues();
		args.clear();
		args.put(FavoritesData.FIELD_FIELD2, memo);
		return db.update(FAVORITES_TABLE_NAME, args, FavoritesData.FIELD_PK + "=" + pk, null);
	}

	public int updateFavoritesName(String phoneNumber, String newName) {
		ContentValues args = new ContentValues();
		args.clear();
		args.put(FavoritesData.FIELD_DISPLAYNAME, newName);
		return db.update(FAVORITES_TABLE_NAME, args, FavoritesData.FIELD_PHONENUMBER + "=?", new String[] { String.valueOf(phoneNumber) });
	}

	/**
	 * Clears the memo by writing an empty string rather than NULL, so readers get text of length
	 * zero.
	 */
	public int deleteFavoritesMemo(int pk) {
		ContentValues args = new ContentValues();
		args.clear();
		args.put(FavoritesData.FIELD_FIELD2, "");
		return db.update(FAVORITES_TABLE_NAME, args, FavoritesData.FIELD_PK + "=" + pk, null);
	}

	public boolean deleteFavoriteByPhone(String phoneNumber) {
		return db.delete(FAVORITES_TABLE_NAME, FavoritesData.FIELD_PHONENUMBER + "=?", new String[] { String.valueOf(phoneNumber) }) > 0;
	}

	/**
	 * The trim runs first and keeps the 24 highest-scored joined favorites. If the row with this
	 * pk was among those trimmed, the delete that follows finds nothing and the method returns
	 * false, even though the row is gone.
	 */
	public boolean deleteFavorite(int pk) {
		/* 먼저 지울 수 있는 기회를 줌 */
		deleteExpiredFavorites(MAX_FAVORITES_ITEM_COUNT);
		return db.delete(FAVORITES_TABLE_NAME, FavoritesData.FIELD_PK + "=" + pk, null) > 0;
	}

	public boolean deleteExpiredFavorites(int remainN) {
		// LIMIT -1 means no limit in SQLite, so the subquery picks every joined favorite after the
		// first remainN by descending score. For example, with 30 favorites joined to scores and
		// remainN 23, the 7 lowest-scored are deleted; with remainN 0, every scored favorite goes.
		// The method returns true however many rows went.
		db.execSQL("DELETE FROM " + FAVORITES_TABLE_NAME + " WHERE " + FavoritesData.FIELD_PK + " IN (SELECT " + FavoritesData.FIELD_PK + " FROM " + FAVORITES_TABLE_NAME + " a INNER JOIN " + SCORES_TABLE_NAME + " b ON a." + FavoritesData.FIELD_PHONENUMBER + "=b." + ScoreData.FIELD_NUMBER + " order by b." + ScoreData.FIELD_SCORE + " desc limit -1 offset " + remainN + ")");
		return true;
	}

	public boolean deleteAllFavorites() {
		return db.delete(FAVORITES_TABLE_NAME, null, null) > 0;
	}

	/**
	 * RecentCallsTable
	 */
	private static final String TABLE_RECENTCALLS_CREATE = "CREATE TABLE IF NOT EXISTS " + RECENTS_TABLE_NAME + " (" + RecentCallsData.FIELD_PK + " INTEGER PRIMARY KEY AUTOINCREMENT," + RecentCallsData.FIELD_COMPOSITE_NAME + " TEXT," + RecentCallsData.FIELD_DATE + " INTEGER," + RecentCallsData.FIELD_PHONENUMBER + " TEXT," + RecentCallsData.FIELD_TYPE + " INTEGER," + RecentCallsData.FIELD_IDENTIFIER + " INTEGER," + RecentCallsData.FIELD_DURATION + " INTEGER," + RecentCallsData.FIELD_CALL_TYPE + " INTEGER," + RecentCallsData.FIELD_HIDDEN + " INTEGER," + RecentCallsData.FIELD_CALL_MEMO + " TEXT," + RecentCallsData.FIELD_CALL_REC + " TEXT," + RecentCallsData.FIELD_FIELD1 + " TEXT," + RecentCallsData.FIELD_FIELD2 + " TEXT," + RecentCallsData.FIELD_FIELD3 + " TEXT," + RecentCallsData.FIELD_FIELD4 + " TEXT);";

	/**
	 * Trims to the 199 newest calls by date before inserting, so the table holds at most 200 rows
	 * afterward; the trim also sets recentChanged.
	 */
	public long insertRecentCalls(ContentValues initialValues) {
		removeExpiredRecentCalls(MAX_RECENT_ITEM_COUNT - 1);
		return db.insert(RECENTS_TABLE_NAME, null, initialValues);
	}

	/**
	 * Same trim and flag as the ContentValues overload.
	 */
	public long insertRecentCalls(RecentCallsData recentCallData) {
		removeExpiredRecentCalls(MAX_RECENT_ITEM_COUNT - 1);
		ContentValues initialValues = recentCallData.getContentValues();
		return db.insert(RECENTS_TABLE_NAME, null, initialValues);
	}

	public boolean isRecentChanged() {
		return recentChanged;
	}

	public Cursor getAllRecentNormalCalls() {
		// The trim comes first and the flag is cleared after it, because the trim itself sets the
		// flag; swapping the two lines would leave the flag true after every read.
		removeExpiredRecentCalls(MAX_RECENT_ITEM_COUNT);
		recentChanged = false;
		// Only call types 0 and 4 are kept. The cursor is newest first, and MAX_RECENT_ITEM_COUNT
		// goes in as the separate limit argument.
		String selection = RecentCallsData.FIELD_CALL_TYPE + "= 0" + " OR " + RecentCallsData.FIELD_CALL_TYPE + " = 4";
		return db.query(RECENTS_TABLE_NAME, new String[] { RecentCallsData.FIELD_PK, RecentCallsData.FIELD_COMPOSITE_NAME, RecentCallsData.FIELD_DATE, RecentCallsData.FIELD_PHONENUMBER, RecentCallsData.FIELD_TYPE, RecentCallsData.FIELD_IDENTIFIER, RecentCallsData.FIELD_DURATION, RecentCallsData.FIELD_CALL_TYPE, RecentCallsData.FIELD_HIDDEN, RecentCallsData.FIELD_CALL_MEMO, RecentCallsData.FIELD_CALL_REC }, selection, null, null, null, RecentCallsData.FIELD_DATE + " DESC", String.valueOf(MAX_RECENT_ITEM_COUNT));
	}

	public Cursor getRecentCalls(int pk) {
		return db.query(RECENTS_TABLE_NAME, new String[] { RecentCallsData.FIELD_COMPOSITE_NAME, RecentCallsData.FIELD_DATE, RecentCallsData.FIELD_PHONENUMBER, RecentCallsData.FIELD_TYPE, RecentCallsData.FIELD_IDENTIFIER, RecentCallsData.FIELD_DURATION, RecentCallsData.FIELD_CALL_TYPE, RecentCallsData.FIELD_HIDDEN, RecentCallsData.FIELD_CALL_MEMO, RecentCallsData.FIELD_CALL_REC }, RecentCallsData.FIELD_PK + "=" + Integer.toString(pk), null, null, null, null, null);
	}

	public Cursor searchRecentNormalCalls(String query) {
		removeExpiredRecentCalls(MAX_RECENT_ITEM_COUNT);
		recentChanged = false;
		// Both number and name matches are limited to call types 0 and 4. COLLATE
		// NOCASE applies only to the name comparison.
		String selection = "(" + RecentCallsData.FIELD_CALL_TYPE + "= 0" + " OR " + RecentCallsData.FIELD_CALL_TYPE + " = 4) AND (" + RecentCallsData.FIELD_PHONENUMBER + " LIKE ? OR " + RecentCallsData.FIELD_COMPOSITE_NAME + " LIKE ? COLLATE NOCASE)";
		// The query text is wrapped in percent signs and bound, so any percent sign or underscore
		// it holds still acts as a LIKE wildcard. An empty query becomes %% and matches every row
		// of those types whose number or name is not NULL.
		String pattern = "%" + query + "%";
		return db.query(RECENTS_TABLE_NAME, new String[] { RecentCallsData.FIELD_PK, RecentCallsData.FIELD_COMPOSITE_NAME, RecentCallsData.FIELD_DATE, RecentCallsData.FIELD_PHONENUMBER, RecentCallsData.FIELD_TYPE, RecentCallsData.FIELD_IDENTIFIER, RecentCallsData.FIELD_DURATION, RecentCallsData.FIELD_CALL_TYPE, RecentCallsData.FIELD_HIDDEN, RecentCallsData.FIELD_CALL_MEMO, RecentCallsData.FIELD_CALL_REC }, selection, new String[] { pattern, pattern }, null, null, RecentCallsData.FIELD_DATE + " DESC", String.valueOf(MAX_RECENT_ITEM_COUNT));
	}

	/**
	 * The flag is set before the delete, so it turns true even when no row had this pk.
	 */
	public boolean deleteRecentCalls(int pk) {
		recentChanged = true;
		return db.delete(RECENTS_TABLE_NAME, RecentCallsData.FIELD_PK + "=" + pk, null) > 0;
	}

	/**
	 * Writes the memo to the call row with this pk and marks recents as changed; the result is 0
	 * or 1 because pk is the primary key.
	 */
	public int updateCallsMemo(int pk, String memo) {
		recentChanged = true;
		ContentValues args = new ContentValues();
		args.clear();
		args.put(RecentCallsData.FIELD_CALL_MEMO, memo);
		return db.update(RECENTS_TABLE_NAME, args, RecentCallsData.FIELD_PK + "=" + pk, null);
	}

	/**
	 * Clears the memo with an empty string, as deleteFavoritesMemo does, not with NULL.
	 */
	public int deleteCallsMemo(int pk) {
		recentChanged = true;
		ContentValues args = new ContentValues();
		args.clear();
		args.put(RecentCallsData.FIELD_CALL_MEMO, "");
		return db.update(RECENTS_TABLE_NAME, args, RecentCallsData.FIELD_PK + "=" + pk, null);
	}

	public boolean deleteAllRecentCalls() {

		recentChanged = true;
		return db.delete(RECENTS_TABLE_NAME, null, null) > 0;
	}

	public void removeExpiredRecentCalls(int remainN) {

		// The flag is set even when the delete below removes nothing.
		recentChanged = true;

		// Keeps the remainN newest rows by date and deletes the rest; LIMIT -1 with OFFSET skips
		// the first remainN without capping what follows. For example, 205 rows with remainN 199
		// lose the 6 oldest, and rows that share a date at the cut-off are split in no fixed
		// order.
		String whereClause = RecentCallsData.FIELD_PK + " IN (SELECT " + RecentCallsData.FIELD_PK + " FROM " + RECENTS_TABLE_NAME + " ORDER BY " + RecentCallsData.FIELD_DATE + " DESC LIMIT -1 OFFSET " + remainN + ")";
		db.delete(RECENTS_TABLE_NAME, whereClause, null);

	}

	public boolean checkRecentCalls(long date) {
		// The date goes in as a quoted literal. SQLite applies the column's INTEGER affinity to
		// it, so the comparison is numeric and needs the exact stored value. The result is true
		// when at least one call has that date.
		Cursor c = db.query(RECENTS_TABLE_NAME, new String[] { RecentCallsData.FIELD_PK }, RecentCallsData.FIELD_DATE + "='" + String.valueOf(date) + "'", null, null, null, null);
		if (c == null)
			return false;

		boolean bRet = false;
		if (c.getCount() > 0) {
			bRet = true;
		}
		c.close();

		return bRet;
	}

	public long getLastCallDate() {
		// Takes the newest date, at most one row. The result is 0 when the table is empty or the
		// cursor is null, so 0 also means there are no calls.
		Cursor c = db.query(RECENTS_TABLE_NAME, new String[] { RecentCallsData.FIELD_DATE }, null, null, null, null, RecentCallsData.FIELD_DATE + " DESC LIMIT 1");

		if (c == null)
			return 0;

		long nRet = 0;
		if (c.getCount() > 0) {
			c.moveToFirst();
			nRet = c.getLong(c.getColumnIndex(RecentCallsData.FIELD_DATE));
		}
		c.close();

		return nRet;
	}

	/**
	 * ScoresTable
	 */
	private static final String TABLE_SCORES_CREATE = "CREATE TABLE IF NOT EXISTS " + SCORES_TABLE_NAME + " (" + ScoreData.FIELD_NUMBER + " TEXT PRIMARY KEY," + ScoreData.FIELD_SCORE + " INTEGER," + ScoreData.FIELD_ZONE_ID + " INTEGER," + ScoreData.FIELD_ZONE_SCORE + " INTEGER," + ScoreData.FIELD_CALL_COUNT + " INTEGER," + ScoreData.FIELD_CALL_COUNT_SCORE + " INTEGER," + ScoreData.FIELD_CALL_START + " INTEGER," + ScoreData.FIELD_CALL_START_SCORE + " INTEGER," + ScoreData.FIELD_CALL_DUR + " INTEGER," + ScoreData.FIELD_CALL_DUR_SCORE + " INTEGER," + ScoreData.FIELD_CALL_STATE + " INTEGER," + ScoreData.FIELD_CALL_STATE_SCORE + " INTEGER," + ScoreData.FIELD_CON_ADD + " INTEGER," + ScoreData.FIELD_CON_ADD_SCORE + " INTEGER," + ScoreData.FIELD_FAV_ADD + " INTEGER," + ScoreData.FIELD_FAV_ADD_SCORE + " INTEGER," + ScoreData.FIELD_CAL_ADD + " INTEGER," + ScoreData.FIELD_CAL_ADD_SCORE + " INTEGER," + ScoreData.FIELD_F1 + " INTEGER," + ScoreData.FIELD_F1_SCORE + " INTEGER);";

	/**
	 * scores.number is the primary key, so inserting a number that already has a row fails and
	 * insert returns -1. existScoreByPhone tells whether a number needs the insert or one of the
	 * update methods.
	 */
	public long insertScores(ContentValues iValues) {
		return db.insert(SCORES_TABLE_NAME, null, iValues);
	}

	public long insertScores(ScoreData scoreData) {
		ContentValues initialValues = scoreData.getContentValues();
		return db.insert(SCORES_TABLE_NAME, null, initialValues);
	}

	public boolean existScoreByPhone(String phoneNumber) {
		Cursor c = db.query(SCORES_TABLE_NAME, new String[] { ScoreData.FIELD_SCORE }, ScoreData.FIELD_NUMBER + "=?", new String[] { String.valueOf(phoneNumber) }, null, null, null);

		if (c == null)
			return false;

		boolean bRet = false;
		if (c.getCount() > 0) {
			bRet = true;
		}

		c.close();
		return bRet;
	}

	public Cursor getScoreByPhone(String phoneNumber) {
		// Returns every score column except the number itself; there is at most one row, because
		// number is the primary key.
		return db.query(SCORES_TABLE_NAME, new String[] { ScoreData.FIELD_SCORE, ScoreData.FIELD_ZONE_ID, ScoreData.FIELD_ZONE_SCORE, ScoreData.FIELD_CALL_COUNT, ScoreData.FIELD_CALL_COUNT_SCORE, ScoreData.FIELD_CALL_START, ScoreData.FIELD_CALL_START_SCORE, ScoreData.FIELD_CALL_DUR, ScoreData.FIELD_CALL_DUR_SCORE, ScoreData.FIELD_CALL_STATE, ScoreData.FIELD_CALL_STATE_SCORE, ScoreData.FIELD_CON_ADD, ScoreData.FIELD_CON_ADD_SCORE, ScoreData.FIELD_FAV_ADD, ScoreData.FIELD_FAV_ADD_SCORE, ScoreData.FIELD_CAL_ADD, ScoreData.FIELD_CAL_ADD_SCORE, ScoreData.FIELD_F1, ScoreData.FIELD_F1_SCORE }, ScoreData.FIELD_NUMBER + "=?", new String[] { String.valueOf(phoneNumber) }, null, null, null);
	}

	/**
	 * Overwrites the call-related parts, the zone part and the stored total in one update, with
	 * the caller supplying the total. Zone id, favorite, calendar and f1 columns keep their
	 * values. Returns 1 if the number has a row, else 0.
	 */
	public int updateScoreCall(String phoneNumber, int zoneScore, int callCount, long callStart, int callState, int callDur, int conAdd, int callCountScore, int callStartScore, int callDurScore, int callStateScore, int conAddScore, int score) {
		ContentValues args = new ContentValues();
		args.clear();
		args.put(ScoreData.FIELD_ZONE_SCORE, zoneScore);
		args.put(ScoreData.FIELD_CALL_COUNT, callCount);
		args.put(ScoreData.FIELD_CALL_START, callStart);
		args.put(ScoreData.FIELD_CALL_STATE, callState);
		args.put(ScoreData.FIELD_CALL_DUR, callDur);
		args.put(ScoreData.FIELD_CON_ADD, conAdd);
		args.put(ScoreData.FIELD_CALL_COUNT_SCORE, callCountScore);
		args.put(ScoreData.FIELD_CALL_START_SCORE, callStartScore);
		args.put(ScoreData.FIELD_CALL_STATE_SCORE, callStateScore);
		args.put(ScoreData.FIELD_CALL_DUR_SCORE, callDurScore);
		args.put(ScoreData.FIELD_CON_ADD_SCORE, conAddScore);
		args.put(ScoreData.FIELD_SCORE, score);
		return db.update(SCORES_TABLE_NAME, args, ScoreData.FIELD_NUMBER + "=?", new String[] { String.valueOf(phoneNumber) });
	}

	public int updateScoreContact(String phoneNumber, int conAdd, int conAddScore) {
		ContentValues args = new ContentValues();
		args.clear();
		args.put(ScoreData.FIELD_CON_ADD, conAdd);
		args.put(ScoreData.FIELD_CON_ADD_SCORE, conAddScore);
		return db.update(SCORES_TABLE_NAME, args, ScoreData.FIELD_NUMBER + "=?", new String[] { String.valueOf(phoneNumber) });
	}

	public int updateScoreFavorite(String phoneNumber, int favAdd, int favAddScore) {
		ContentValues args = new ContentValues();
		args.clear();
		args.put(ScoreData.FIELD_FAV_ADD, favAdd);
		args.put(ScoreData.FIELD_FAV_ADD_SCORE, favAddScore);
		return db.update(SCORES_TABLE_NAME, args, ScoreData.FIELD_NUMBER + "=?", new String[] { String.valueOf(phoneNumber) });
	}

	/**
	 * Changes only the zone part; the stored total stays as it was until updateScore or
	 * updateScoreCall writes it.
	 */
	public int updateScoreLocation(String phoneNumber, int zoneScore) {
		ContentValues args = new ContentValues();
		args.clear();
		args.put(ScoreData.FIELD_ZONE_SCORE, zoneScore);
		return db.update(SCORES_TABLE_NAME, args, ScoreData.FIELD_NUMBER + "=?", new String[] { String.valueOf(phoneNumber) });
	}

	/**
	 * Zeroes the zone part and zone id on every row and returns how many rows were touched.
	 */
	public int updateResetScoreLocation() {
		ContentValues args = new ContentValues();
		args.clear();
		args.put(ScoreData.FIELD_ZONE_SCORE, 0);
		args.put(ScoreData.FIELD_ZONE_ID, 0);
		return db.update(SCORES_TABLE_NAME, args, null, null);
	}

	public int updateScoreZone() {
		// Any number with at least one zone whose distance is 2000 or less gets zone id 2 and zone
		// score 10. Other rows keep their values, so running updateResetScoreLocation beforehand
		// is what clears stale zone scores. The method returns 0 whatever changed.
		db.execSQL("UPDATE " + SCORES_TABLE_NAME + " SET zone_id" + " = 2, " + "zone_score" + " = 10" + " WHERE number IN (SELECT number FROM " + ZONES_TABLE_NAME + " WHERE distance <= " + 2000 + ")");
		return 0;
	}

	public int updateScoreCTime(String phoneNumber, int callStartScore) {
		ContentValues args = new ContentValues();
		args.clear();
		args.put(ScoreData.FIELD_CALL_START_SCORE, callStartScore);
		return db.update(SCORES_TABLE_NAME, args, ScoreData.FIELD_NUMBER + "=?", new String[] { String.valueOf(phoneNumber) });
	}

	/**
	 * Rewrites call_start_score for every row using the ctime table and the current time. All rows
	 * start at 4, then three passes over narrowing windows that end now set 6, 8 and 10. Each
	 * later pass overwrites the earlier ones, so a number ends with the score of the narrowest
	 * window any of its ctime rows falls in. ctime_count is not read, and the stored total is left
	 * for updateScore.
	 */
	public int updateScoreCTime() {
		// Uses the same ScoreUtils.getTimeUnit conversion that existCTimeByPhone applies to its
		// date, so both compare against ctime values in one unit.
		int ctime = ScoreUtils.getTimeUnit(new Date());

		db.execSQL("UPDATE " + SCORES_TABLE_NAME + " SET call_start_score = 4");

		// ctime is in units where a full day is 1440, so subtracting 180, 120 and 60 gives the
		// three windows ending now. When the start falls before midnight, the window is split in
		// two: values up to ctime, plus values from 1440 plus the negative start. For example,
		// with ctime 100, 1440 + (100 - 180) = 1360.
		int ctime_30m = ctime - 180;
		// Worked case with ctime 600: this window is 420 to 600, the next is 480 to 600 and the
		// last is 540 to 600, so a number whose ctime is 500 ends with 8 and one at 560 ends with
		// 10.
		if (ctime_30m < 0) {
			db.execSQL("UPDATE " + SCORES_TABLE_NAME + " SET call_start_score = 6 WHERE number IN (SELECT number FROM " + CTIME_TABLE_NAME + " WHERE ctime <= " + String.valueOf(ctime) + ")");
			db.execSQL("UPDATE " + SCORES_TABLE_NAME + " SET call_start_score = 6 WHERE number IN (SELECT number FROM " + CTIME_TABLE_NAME + " WHERE ctime >= " + String.valueOf(1440 + ctime_30m) + ")");
		} else {
			db.execSQL("UPDATE " + SCORES_TABLE_NAME + " SET call_start_score = 6 WHERE number IN (SELECT number FROM " + CTIME_TABLE_NAME + " WHERE ctime >= " + String.valueOf(ctime_30m) + " and ctime <= " + String.valueOf(ctime) + ")");
		}

		int ctime_20m = ctime - 120;
		// Same split with the 120 offset; with ctime 50 the two parts are 0 to 50 and 1370 upward.
		if (ctime_20m < 0) {
			db.execSQL("UPDATE " + SCORES_TABLE_NAME + " SET call_start_score = 8 WHERE number IN (SELECT number FROM " + CTIME_TABLE_NAME + " WHERE ctime <= " + String.valueOf(ctime) + ")");
			db.execSQL("UPDATE " + SCORES_TABLE_NAME + " SET call_start_score = 8 WHERE number IN (SELECT number FROM " + CTIME_TABLE_NAME + " WHERE ctime >= " + String.valueOf(1440 + ctime_20m) + ")");
		} else {
			db.execSQL("UPDATE " + SCORES_TABLE_NAME + " SET call_start_score = 8 WHERE number IN (SELECT number FROM " + CTIME_TABLE_NAME + " WHERE ctime >= " + String.valueOf(ctime_20m) + " and ctime <= " + String.valueOf(ctime) + ")");
		}

		int ctime_10m = ctime - 60;
		// With the 60 offset, a ctime of exactly 60 gives 0, which is not negative, so the
		// single-range statement runs for 0 to 60.
		if (ctime_10m < 0) {
			db.execSQL("UPDATE " + SCORES_TABLE_NAME + " SET call_start_score = 10 WHERE number IN (SELECT number FROM " + CTIME_TABLE_NAME + " WHERE ctime <= " + String.valueOf(ctime) + ")");
			db.execSQL("UPDATE " + SCORES_TABLE_NAME + " SET call_start_score = 10 WHERE number IN (SELECT number FROM " + CTIME_TABLE_NAME + " WHERE ctime >= " + String.valueOf(1440 + ctime_10m) + ")");
		} else {
			db.execSQL("UPDATE " + SCORES_TABLE_NAME + " SET call_start_score = 10 WHERE number IN (SELECT number FROM " + CTIME_TABLE_NAME + " WHERE ctime >= " + String.valueOf(ctime_10m) + " and ctime <= " + String.valueOf(ctime) + ")");
		}

		return 0;
	}

	public void updateScore() {
		// Sums eight parts into score; f1_score is not part of the sum. In SQL a NULL part makes
		// the whole sum NULL, so a row missing any of these values gets a NULL total.
		db.execSQL("UPDATE " + SCORES_TABLE_NAME + " SET " + "score" + " = " + "zone_score" + " + " + "call_count_score" + " + " + "call_start_score" + " + " + "call_dur_score" + " + " + "call_state_score" + " + " + "con_add_score" + " + " + "fav_add_score" + " + " + "cal_add_score");
	}

	public Cursor getScoreList() {
		// Uses the same join as getScoredFavorites and returns name, number, total and each part
		// except the calendar and f1 parts. The highest total comes first, capped at a literal 24.
		return db.rawQuery("SELECT " + FavoritesData.FIELD_DISPLAYNAME + ", " + FavoritesData.FIELD_PHONENUMBER + ", " + ScoreData.FIELD_SCORE + ", " + ScoreData.FIELD_ZONE_SCORE + ", " + ScoreData.FIELD_CALL_COUNT_SCORE + ", " + ScoreData.FIELD_CALL_START_SCORE + ", " + ScoreData.FIELD_CALL_DUR_SCORE + ", " + ScoreData.FIELD_CALL_STATE_SCORE + ", " + ScoreData.FIELD_CON_ADD_SCORE + ", " + ScoreData.FIELD_FAV_ADD_SCORE + " FROM " + FAVORITES_TABLE_NAME + " a INNER JOIN " + SCORES_TABLE_NAME + " b ON a." + FavoritesData.FIELD_PHONENUMBER + "=b." + ScoreData.FIELD_NUMBER + " order by b." + ScoreData.FIELD_SCORE + " desc limit 24", null);
	}

	/**
	 * ZonesTable
	 */
	private static final String TABLE_ZONES_CREATE = "CREATE TABLE IF NOT EXISTS " + ZONES_TABLE_NAME + " (" + ZoneData.FIELD_ZONE_ID + " INTEGER PRIMARY KEY AUTOINCREMENT," + ZoneData.FIELD_NUMBER + " TEXT," + ZoneData.FIELD_LATITUDE + " DOUBLE," + ZoneData.FIELD_LONGITUDE + " DOUBLE," + ZoneData.FIELD_DISTANCE + " INTEGER);";

	/**
	 * zone id autoincrements, so each insert adds a new zone even when the number already has one;
	 * existZoneByPhone tells whether one exists.
	 */
	public long insertZones(ContentValues iValues) {
		return db.insert(ZONES_TABLE_NAME, null, iValues);
	}

	public long insertZones(ZoneData zoneData) {
		ContentValues initialValues = zoneData.getContentValues();
		return db.insert(ZONES_TABLE_NAME, null, initialValues);
	}

	public boolean existZoneByPhone(String phoneNumber) {
		Cursor c = db.query(ZONES_TABLE_NAME, new String[] { ZoneData.FIELD_ZONE_ID }, ZoneData.FIELD_NUMBER + "=?", new String[] { String.valueOf(phoneNumber) }, null, null, null);

		if (c == null)
			return false;

		boolean bRet = false;
		if (c.getCount() > 0) {
			bRet = true;
		}

		c.close();
		return bRet;
	}

	public Cursor getZones() {
		return db.query(ZONES_TABLE_NAME, new String[] { ZoneData.FIELD_ZONE_ID, ZoneData.FIELD_NUMBER, ZoneData.FIELD_LATITUDE, ZoneData.FIELD_LONGITUDE, ZoneData.FIELD_DISTANCE }, null, null, null, null, null);
	}

	public Cursor getZoneByPhone(String phoneNumber) {
		// Returns every zone of this number; several rows are possible because number is not
		// unique in zones.
		return db.query(ZONES_TABLE_NAME, new String[] { ZoneData.FIELD_ZONE_ID, ZoneData.FIELD_LATITUDE, ZoneData.FIELD_LONGITUDE, ZoneData.FIELD_DISTANCE }, ZoneData.FIELD_NUMBER + "=?", new String[] { String.valueOf(phoneNumber) }, null, null, null);
	}

	/**
	 * Addressed by zone id, not by number; returns 1 when the id exists, else 0.
	 */
	public int updateZoneDistance(int zoneId, int distance) {
		ContentValues args = new ContentValues();
		args.clear();
		args.put(ZoneData.FIELD_DISTANCE, distance);
		return db.update(ZONES_TABLE_NAME, args, ZoneData.FIELD_ZONE_ID + "=" + zoneId, null);
	}

	/**
	 * Zeroes the coordinates and distance on every zone of this number. A distance of 0 then
	 * passes the 2000 test in updateScoreZone.
	 */
	public int updateResetZones(String phoneNumber) {
		ContentValues args = new ContentValues();
		args.clear();
		args.put(ZoneData.FIELD_LATITUDE, 0.0);
		args.put(ZoneData.FIELD_LONGITUDE, 0.0);
		args.put(ZoneData.FIELD_DISTANCE, 0);
		return db.update(ZONES_TABLE_NAME, args, ZoneData.FIELD_NUMBER + "=?", new String[] { String.valueOf(phoneNumber) });
	}

	/**
	 * CTimeTable
	 */
	private static final String TABLE_CTIME_CREATE = "CREATE TABLE IF NOT EXISTS " + CTIME_TABLE_NAME + " (" + CTimeData.FIELD_CTIME_ID + " INTEGER PRIMARY KEY AUTOINCREMENT," + CTimeData.FIELD_NUMBER + " TEXT," + CTimeData.FIELD_CTIME + " INTEGER," + CTimeData.FIELD_CTIME_COUNT + " INTEGER);";

	/**
	 * Each insert adds a new row; existCTimeByPhone checks whether a row with the same number and
	 * unit is already there.
	 */
	public long insertCTime(ContentValues iValues) {
		return db.insert(CTIME_TABLE_NAME, null, iValues);
	}

	public long insertCTime(CTimeData cTimeData) {
		ContentValues initialValues = cTimeData.getContentValues();
		return db.insert(CTIME_TABLE_NAME, null, initialValues);
	}

	public boolean existCTimeByPhone(String phoneNumber, Date date) {

		// The number and converted unit are bound as text. SQLite applies the ctime column's
		// INTEGER affinity to the bound value, so it compares as a number and needs an exact
		// match.
		int ctime = ScoreUtils.getTimeUnit(date);

		Cursor c = db.query(CTIME_TABLE_NAME, new String[] { CTimeData.FIELD_CTIME_ID }, CTimeData.FIELD_NUMBER + "=? and " + CTimeData.FIELD_CTIME + "=?", new String[] { String.valueOf(phoneNumber), String.valueOf(ctime) }, null, null, null);

		if (c == null)
			return false;

		boolean bRet = false;
		if (c.getCount() > 0) {
			bRet = true;
		}

		c.close();
		return bRet;
	}

	public Cursor getCTime() {
		return db.query(CTIME_TABLE_NAME, new String[] { CTimeData.FIELD_CTIME_ID, CTimeData.FIELD_NUMBER, CTimeData.FIELD_CTIME, CTimeData.FIELD_CTIME_COUNT }, null, null, null, null, null);
	}

	public Cursor getCTimeByPhone(String phoneNumber) {
		return db.query(CTIME_TABLE_NAME, new String[] { CTimeData.FIELD_CTIME_ID, CTimeData.FIELD_CTIME, CTimeData.FIELD_CTIME_COUNT }, CTimeData.FIELD_NUMBER + "=?", new String[] { String.valueOf(phoneNumber) }, null, null, null);
	}

	/**
	 * Sets the count to 1 for this row rather than adding to it; updateResetCTime sets 0 for every
	 * row of a number.
	 */
	public int updateCTimeCount(int cTimeId) {
		ContentValues args = new ContentValues();
		args.clear();
		args.put(CTimeData.FIELD_CTIME_COUNT, 1);
		return db.update(CTIME_TABLE_NAME, args, CTimeData.FIELD_CTIME_ID + "=" + cTimeId, null);
	}

	public int updateResetCTime(String phoneNumber) {
		ContentValues args = new ContentValues();
		args.clear();
		args.put(CTimeData.FIELD_CTIME_COUNT, 0);
		return db.update(CTIME_TABLE_NAME, args, CTimeData.FIELD_NUMBER + "=?", new String[] { String.valueOf(phoneNumber) });
	}

	/**
	 * sms_list table
	 */
	private static final String TABLE_SMS_LIST_CREATE = "CREATE TABLE IF NOT EXISTS " + SMS_LIST_TABLE_NAME + " (" + SmsListData.FIELD_ID + " INTEGER PRIMARY KEY AUTOINCREMENT," + SmsListData.FIELD_USER_TYPE + " INTEGER," + SmsListData.FIELD_USER_NAME + " TEXT," + SmsListData.FIELD_MSG_TYPE + " INTEGER," + SmsListData.FIELD_PHONE_NUMBER + " TEXT," + SmsListData.FIELD_LAST_DATE + " INTEGER," + SmsListData.FIELD_LAST_MSG + " TEXT," + SmsListData.FIELD_NEW_MSG + " INTEGER);";

	/**
	 * id autoincrements and phone number is not unique, so existSmsList is what keeps a number to
	 * one list row. The update methods change every row that has the number.
	 */
	public long insertSmsList(SmsListData smsListData) {
		ContentValues initialValues = smsListData.getContentValues();

		return db.insert(SMS_LIST_TABLE_NAME, null, initialValues);
	}

	/**
	 * Stamps the last date with System.currentTimeMillis(), while updateMsgSmsList changes the
	 * same other fields but keeps the stored date.
	 */
	public int updateSmsList(String phoneNumber, String userName, String lastMsg, int msgType, int newMsg) {
		long lastDate = System.currentTimeMillis();
		ContentValues args = new ContentValues();
		args.clear();
		args.put(SmsListData.FIELD_LAST_DATE, lastDate);
		args.put(SmsListData.FIELD_LAST_MSG, lastMsg);
		args.put(SmsListData.FIELD_MSG_TYPE, msgType);
		args.put(SmsListData.FIELD_USER_NAME, userName);
		args.put(SmsListData.FIELD_NEW_MSG, newMsg);
		return db.update(SMS_LIST_TABLE_NAME, args, SmsListData.FIELD_PHONE_NUMBER + "=?", new String[] { String.valueOf(phoneNumber) });
	}

	public int updateMsgSmsList(String phoneNumber, String userName, String lastMsg, int msgType, int newMsg) {
		ContentValues args = new ContentValues();
		args.clear();
		args.put(SmsListData.FIELD_LAST_MSG, lastMsg);
		args.put(SmsListData.FIELD_MSG_TYPE, msgType);
		args.put(SmsListData.FIELD_USER_NAME, userName);
		args.put(SmsListData.FIELD_NEW_MSG, newMsg);
		return db.update(SMS_LIST_TABLE_NAME, args, SmsListData.FIELD_PHONE_NUMBER + "=?", new String[] { String.valueOf(phoneNumber) });
	}

	public Cursor getAllSmsList(int sortLevel) {
		String sortQuery = null;

		// Every order starts with user_type descending. Level 0 then puts the newest last message
		// first, 1 the oldest first, and 2 sorts by user name with Android's LOCALIZED collation.
		// Any other level leaves sortQuery null, so rows come in no set order.
		switch (sortLevel) {
		case 0:
			sortQuery = SmsListData.FIELD_USER_TYPE + " DESC, " + SmsListData.FIELD_LAST_DATE + " DESC";
			break;
		case 1:
			sortQuery = SmsListData.FIELD_USER_TYPE + " DESC, " + SmsListData.FIELD_LAST_DATE + " ASC";
			break;
		case 2:
			sortQuery = SmsListData.FIELD_USER_TYPE + " DESC, " + SmsListData.FIELD_USER_NAME + " COLLATE LOCALIZED ASC";
			break;
		}

		return db.query(SMS_LIST_TABLE_NAME, new String[] { SmsListData.FIELD_ID, SmsListData.FIELD_USER_NAME, SmsListData.FIELD_PHONE_NUMBER, SmsListData.FIELD_MSG_TYPE, SmsListData.FIELD_NEW_MSG, SmsListData.FIELD_LAST_DATE, SmsListData.FIELD_LAST_MSG }, null, null, null, null, sortQuery);
	}

	public boolean existSmsList(String phoneNumber) {
		Cursor c = db.query(SMS_LIST_TABLE_NAME, new String[] { SmsListData.FIELD_ID, SmsListData.FIELD_PHONE_NUMBER, SmsListData.FIELD_MSG_TYPE, SmsListData.FIELD_NEW_MSG, SmsListData.FIELD_LAST_DATE, SmsListData.FIELD_LAST_MSG }, SmsListData.FIELD_PHONE_NUMBER + "=?", new String[] { String.valueOf(phoneNumber) }, null, null, null);

		if (c == null)
			return false;

		boolean bRet = false;
		if (c.getCount() > 0) {
			bRet = true;
		}

		c.close();
		return bRet;
	}

	public boolean deleteSmsList(String phoneNumber) {
		return db.delete(SMS_LIST_TABLE_NAME, SmsListData.FIELD_PHONE_NUMBER + "=?", new String[] { String.valueOf(phoneNumber) }) > 0;
	}

	public boolean deleteAllSmsList() {
		return db.delete(SMS_LIST_TABLE_NAME, null, null) > 0;
	}

	/**
	 * sms_msg table
	 */
	private static final String TABLE_SMS_MSG_CREATE = "CREATE TABLE IF NOT EXISTS " + SMS_MSG_TABLE_NAME + " (" + SmsMsgData.FIELD_ID + " INTEGER PRIMARY KEY AUTOINCREMENT," + SmsMsgData.FIELD_MSG_SEQ + " INTEGER," + SmsMsgData.FIELD_MSG_TYPE + " INTEGER," + SmsMsgData.FIELD_FROM + " TEXT," + SmsMsgData.FIELD_TO + " TEXT," + SmsMsgData.FIELD_CALLBACK + " TEXT," + SmsMsgData.FIELD_DATE + " INTEGER," + SmsMsgData.FIELD_MSG + " TEXT," + SmsMsgData.FIELD_NEW + " TEXT," + SmsMsgData.FIELD_SUBJECT + " TEXT," + SmsMsgData.FIELD_FILE1 + " TEXT," + SmsMsgData.FIELD_FILE2 + " TEXT," + SmsMsgData.FIELD_FILE3 + " TEXT," + SmsMsgData.FIELD_FIELD1 + " TEXT," + SmsMsgData.FIELD_FIELD2 + " TEXT," + SmsMsgData.FIELD_FIELD3 + " TEXT," + SmsMsgData.FIELD_FIELD4 + " TEXT);";

	/**
	 * Inserts the message and copies the new row id, or -1 on failure, into smsMsgData.msgSeq.
	 * updateSmsMsgFile later finds the row through that value, so it relies on an object that went
	 * through this method.
	 */
	public long insertSmsMsg(SmsMsgData smsMsgData) {

		ContentValues initialValues = smsMsgData.getContentValues();

		long msgSeq = db.insert(SMS_MSG_TABLE_NAME, null, initialValues);
		smsMsgData.msgSeq = msgSeq;
		return msgSeq;
	}

	/**
	 * sortOrder is inserted as is after both the date and the sequence column; with ASC the oldest
	 * message comes first, and equal dates fall back to sequence order in the same direction.
	 */
	public Cursor getAllSmsMsg(String sortOrder, int msgType) {
		String selection = null;

		/* only types 1 to 3 filter the result */
		switch (msgType) {
		case 1:
		case 2:
		case 3:
			selection = SmsMsgData.FIELD_MSG_TYPE + "=" + Integer.toString(msgType);
			break;
		}

		return db.query(SMS_MSG_TABLE_NAME, new String[] { SmsMsgData.FIELD_ID, SmsMsgData.FIELD_MSG_SEQ, SmsMsgData.FIELD_FROM, SmsMsgData.FIELD_TO, SmsMsgData.FIELD_CALLBACK, SmsMsgData.FIELD_MSG_TYPE, SmsMsgData.FIELD_DATE, SmsMsgData.FIELD_NEW, SmsMsgData.FIELD_MSG, SmsMsgData.FIELD_SUBJECT, SmsMsgData.FIELD_FILE1, SmsMsgData.FIELD_FILE2, SmsMsgData.FIELD_FILE3 },
				selection, null, null, null, SmsMsgData.FIELD_DATE + " " + sortOrder + ", " + SmsMsgData.FIELD_MSG_SEQ + " " + sortOrder);
	}

	public Cursor getSmsMsg(String user_phone) {
		// Returns the whole conversation with one number, sent or received, oldest first; msg_seq
		// breaks ties between messages with the same date.
		return db.query(
				SMS_MSG_TABLE_NAME,
				new String[] { SmsMsgData.FIELD_ID, SmsMsgData.FIELD_MSG_SEQ, SmsMsgData.FIELD_FROM, SmsMsgData.FIELD_TO, SmsMsgData.FIELD_CALLBACK, SmsMsgData.FIELD_MSG_TYPE, SmsMsgData.FIELD_DATE, SmsMsgData.FIELD_NEW, SmsMsgData.FIELD_MSG, SmsMsgData.FIELD_SUBJECT, SmsMsgData.FIELD_FILE1, SmsMsgData.FIELD_FILE2, SmsMsgData.FIELD_FILE3 },
				SmsMsgData.FIELD_FROM + "=? OR " + SmsMsgData.FIELD_TO + "=?", new String[] { String.valueOf(user_phone), String.valueOf(user_phone) }, null, null, SmsMsgData.FIELD_DATE + " ASC, " + SmsMsgData.FIELD_MSG_SEQ + " ASC");
	}

	public int getSmsMsgCount(String user_phone) {
		// Counts only rows with a message type above 0 in this conversation and returns -1 when
		// the cursor is null, so 0 means no such messages.
		Cursor c = db.query(SMS_MSG_TABLE_NAME, new String[] { SmsMsgData.FIELD_ID }, "(" + SmsMsgData.FIELD_FROM + "=? OR " + SmsMsgData.FIELD_TO + "=?) AND " + SmsMsgData.FIELD_MSG_TYPE + " > 0", new String[] { String.valueOf(user_phone), String.valueOf(user_phone) }, null, null, null);

		if (c != null) {
			int count = c.getCount();
			c.close();
			return count;
		} else {
			return -1;
		}

	}

	public int getSmsNewMsgCount(String user_phone) {
		Cursor c;

		// A null or empty number switches to counting unread messages across all conversations. In
		// both branches the new column, stored as TEXT, must differ from 0 and the message type
		// must be above 0.
		if (user_phone != null && user_phone.length() > 0) {
			c = db.query(SMS_MSG_TABLE_NAME, new String[] { SmsMsgData.FIELD_ID }, "(" + SmsMsgData.FIELD_FROM + "=? OR " + SmsMsgData.FIELD_TO + "=?) AND " + SmsMsgData.FIELD_MSG_TYPE + " > 0 AND " + SmsMsgData.FIELD_NEW + " <> 0", new String[] { String.valueOf(user_phone), String.valueOf(user_phone) }, null, null, null);
		} else {
			c = db.query(SMS_MSG_TABLE_NAME, new String[] { SmsMsgData.FIELD_ID }, SmsMsgData.FIELD_MSG_TYPE + " > 0 AND " + SmsMsgData.FIELD_NEW + " <> 0", null, null, null, null);
		}

		if (c != null) {
			int count = c.getCount();
			c.close();
			return count;
		} else {
			return -1;
		}

	}

	public Cursor getMoreSmsMsg(String user_phone) {
		// Unlike getSmsNewMsgCount, which treats anything other than 0 as new, this returns only
		// rows whose new value equals 1, of any message type, oldest first.
		return db.query(SMS_MSG_TABLE_NAME, new String[] { SmsMsgData.FIELD_ID, SmsMsgData.FIELD_MSG_SEQ, SmsMsgData.FIELD_FROM, SmsMsgData.FIELD_TO, SmsMsgData.FIELD_CALLBACK, SmsMsgData.FIELD_MSG_TYPE, SmsMsgData.FIELD_DATE, SmsMsgData.FIELD_NEW, SmsMsgData.FIELD_MSG, SmsMsgData.FIELD_SUBJECT, SmsMsgData.FIELD_FILE1, SmsMsgData.FIELD_FILE2, SmsMsgData.FIELD_FILE3 },
		"(" + SmsMsgData.FIELD_FROM + "=? OR " + SmsMsgData.FIELD_TO + "=?) AND " + SmsMsgData.FIELD_NEW + "= 1", new String[] { String.valueOf(user_phone), String.valueOf(user_phone) }, null, null, SmsMsgData.FIELD_DATE + " ASC, " + SmsMsgData.FIELD_MSG_SEQ + " ASC");
	}

	public Cursor getLastSmsRecvMsg() {
		// Returns the latest message of type 1 across all numbers; the cursor holds zero or one
		// row.
		return db.query(SMS_MSG_TABLE_NAME, new String[] { SmsMsgData.FIELD_ID, SmsMsgData.FIELD_MSG_SEQ, SmsMsgData.FIELD_FROM, SmsMsgData.FIELD_TO, SmsMsgData.FIELD_CALLBACK, SmsMsgData.FIELD_MSG_TYPE, SmsMsgData.FIELD_DATE, SmsMsgData.FIELD_NEW, SmsMsgData.FIELD_MSG, SmsMsgData.FIELD_SUBJECT, SmsMsgData.FIELD_FILE1, SmsMsgData.FIELD_FILE2, SmsMsgData.FIELD_FILE3 }, SmsMsgData.FIELD_MSG_TYPE + "= 1", null, null, null, SmsMsgData.FIELD_DATE + " DESC, " + SmsMsgData.FIELD_MSG_SEQ + " DESC LIMIT 1");
	}

	public Cursor getLastPushRecvMsg() {
		// Matches the literal PUSH in the callback column. There is no sequence tiebreak, so
		// between two such messages with the same date, either may be returned.
		return db.query(SMS_MSG_TABLE_NAME, new String[] { SmsMsgData.FIELD_ID, SmsMsgData.FIELD_MSG_SEQ, SmsMsgData.FIELD_FROM, SmsMsgData.FIELD_TO, SmsMsgData.FIELD_CALLBACK, SmsMsgData.FIELD_MSG_TYPE, SmsMsgData.FIELD_DATE, SmsMsgData.FIELD_NEW, SmsMsgData.FIELD_MSG, SmsMsgData.FIELD_SUBJECT, SmsMsgData.FIELD_FILE1, SmsMsgData.FIELD_FILE2, SmsMsgData.FIELD_FILE3 }, SmsMsgData.FIELD_CALLBACK + "= 'PUSH'", null, null, null, SmsMsgData.FIELD_DATE + " DESC LIMIT 1");
	}

	public Cursor getLastSmsMsg(String user_phone) {
		// Returns the last message of one conversation, of any type, as zero or one row.
		return db.query(SMS_MSG_TABLE_NAME, new String[] { SmsMsgData.FIELD_ID, SmsMsgData.FIELD_MSG_SEQ, SmsMsgData.FIELD_FROM, SmsMsgData.FIELD_TO, SmsMsgData.FIELD_CALLBACK, SmsMsgData.FIELD_MSG_TYPE, SmsMsgData.FIELD_DATE, SmsMsgData.FIELD_NEW, SmsMsgData.FIELD_MSG, SmsMsgData.FIELD_SUBJECT, SmsMsgData.FIELD_FILE1, SmsMsgData.FIELD_FILE2, SmsMsgData.FIELD_FILE3 }, SmsMsgData.FIELD_FROM + "=? OR " + SmsMsgData.FIELD_TO + "=?", new String[] { String.valueOf(user_phone), String.valueOf(user_phone) }, null, null, SmsMsgData.FIELD_DATE + " DESC, " + SmsMsgData.FIELD_MSG_SEQ + " DESC LIMIT 1");
	}

	public int updateSmsMsgFile(SmsMsgData smsMsgData) {
		ContentValues args = new ContentValues();
		args.clear();
		args.put(SmsMsgData.FIELD_FILE1, smsMsgData.file1);
		args.put(SmsMsgData.FIELD_FILE2, smsMsgData.file2);
		args.put(SmsMsgData.FIELD_FILE3, smsMsgData.file3);

		// The row is found by comparing _id with msgSeq written as a quoted literal, which the
		// integer key column compares numerically. The update count is discarded, and the method
		// always returns 0.
		db.update(SMS_MSG_TABLE_NAME, args, SmsMsgData.FIELD_ID + "='" + smsMsgData.msgSeq + "'", null);

		return 0;
	}

	/**
	 * Marks the whole conversation read in sms_msg, then clears the new-message count on the list
	 * row for the same number. The two updates run separately, not in one transaction, and the
	 * method always returns 0.
	 */
	public int updateReadSmsMsg(String user_phone) {
		ContentValues args = new ContentValues();
		args.clear();
		args.put(SmsMsgData.FIELD_NEW, 0);
		db.update(SMS_MSG_TABLE_NAME, args, SmsMsgData.FIELD_FROM + "=? OR " + SmsMsgData.FIELD_TO + "=?", new String[] { String.valueOf(user_phone), String.valueOf(user_phone) });

		args.clear();
		args.put(SmsListData.FIELD_NEW_MSG, 0);
		db.update(SMS_LIST_TABLE_NAME, args, SmsListData.FIELD_PHONE_NUMBER + "=?", new String[] { String.valueOf(user_phone) });

		return 0;
	}

	/**
	 * Deletes every message sent from or to this number; the sms_list row for the number is left
	 * alone, and deleteSmsList removes that.
	 */
	public boolean deleteSmsMsg(String user_phone) {
		return db.delete(SMS_MSG_TABLE_NAME, SmsMsgData.FIELD_FROM + "=? OR " + SmsMsgData.FIELD_TO + "=?", new String[] { String.valueOf(user_phone), String.valueOf(user_phone) }) > 0;
	}

	public boolean deleteSmsMsg(int _id) {
		return db.delete(SMS_MSG_TABLE_NAME, SmsMsgData.FIELD_ID + "=" + _id, null) > 0;
	}

	public boolean deleteAllSmsMsg() {
		return db.delete(SMS_MSG_TABLE_NAME, null, null) > 0;
	}

	public boolean isTodayFirstMsg(String phoneNumber, String msg) {
		// A message from or to this number with the same text counts. The method returns true when
		// nothing matches or the cursor is null.
		Cursor c = db.query(SMS_MSG_TABLE_NAME, new String[] { SmsMsgData.FIELD_ID }, "(" + SmsMsgData.FIELD_FROM + "=? OR " + SmsMsgData.FIELD_TO + "=?) AND " + SmsMsgData.FIELD_MSG + "=?", new String[] { String.valueOf(phoneNumber), String.valueOf(phoneNumber), String.valueOf(msg) }, null, null, null);

		if (c == null)
			return true;

		boolean bRet = true;
		if (c.getCount() > 0) {
			bRet = false;
		}

		c.close();
		return bRet;
	}

	public Cursor getSmsMsgImg(String user_phone) {
		// Returns ids and the three file columns of one conversation, in the same
		// date-then-sequence order as getSmsMsg.
		return db.query(SMS_MSG_TABLE_NAME, new String[] { SmsMsgData.FIELD_ID, SmsMsgData.FIELD_FILE1, SmsMsgData.FIELD_FILE2, SmsMsgData.FIELD_FILE3 }, SmsMsgData.FIELD_FROM + "=? OR " + SmsMsgData.FIELD_TO + "=?", new String[] { String.valueOf(user_phone), String.valueOf(user_phone) }, null, null, SmsMsgData.FIELD_DATE + " ASC, " + SmsMsgData.FIELD_MSG_SEQ + " ASC");
	}

	/**
	 * Push History
	 */
	private static final String TABLE_PUSH_RECORD_CREATE = "CREATE TABLE IF NOT EXISTS " + PUSH_RECORD_NAME + " (" + PushRecordData.FIELD_PID + " INTEGER PRIMARY KEY NOT NULL," + PushRecordData.FIELD_PUSH_TIME + " INTEGER," + PushRecordData.FIELD_RECEIVE_TIME + " INTEGER," + PushRecordData.FIELD_RESPONSE_TIME + " INTEGER," + PushRecordData.FIELD_PUSH_TYPE + " TEXT," + PushRecordData.FIELD_PUSH_VALUE + " TEXT," + PushRecordData.FIELD_CID + " TEXT," + PushRecordData.FIELD_USERID + " TEXT," + PushRecordData.FIELD_PHONE_NUMBER + " TEXT," + PushRecordData.FIELD_ACTION + " TEXT);";

	/**
	 * Keeps the 199 rows with the highest pid, then inserts, so the table holds at most 200 rows
	 * afterward.
	 */
	public long insertPushRecord(PushRecordData pushRecordData) {
		removeExpiredPushRecord(MAX_PUSH_RECORD_COUNT - 1);
		ContentValues initialValues = pushRecordData.getContentValues();
		return db.insert(PUSH_RECORD_NAME, null, initialValues);
	}

	public void removeExpiredPushRecord(int remainN) {
		// Trims by pid, not by any time column: rows beyond the remainN highest pids are deleted.
		// For example, 203 rows with remainN 199 lose the 4 lowest pids.
		String whereClause = PushRecordData.FIELD_PID + " IN (SELECT " + PushRecordData.FIELD_PID + " FROM " + PUSH_RECORD_NAME + " ORDER BY " + PushRecordData.FIELD_PID + " DESC LIMIT -1 OFFSET " + remainN + ")";
		db.delete(PUSH_RECORD_NAME, whereClause, null);

	}

	/**
	 * Finds records by push time written as a quoted literal and stores the action with the
	 * current time as the response time. Every record sharing that push time is updated, and the
	 * result is how many were.
	 */
	public int updatePushRecord(long push_time, String action) {
		ContentValues args = new ContentValues();
		args.clear();
		long rsp_time = System.currentTimeMillis();
		args.put(PushRecordData.FIELD_ACTION, action);
		args.put(PushRecordData.FIELD_RESPONSE_TIME, rsp_time);
		return db.update(PUSH_RECORD_NAME, args, PushRecordData.FIELD_PUSH_TIME + "='" + push_time + "'", null);
	}

	public Cursor exportPushRecord() {
		// Trims to 200 first, then returns all columns of every remaining row, in no set order.
		removeExpiredPushRecord(MAX_PUSH_RECORD_COUNT);
		return db.rawQuery("SELECT * FROM " + PUSH_RECORD_NAME, null);
	}

	public int getPushRecordCount() {
		// Returns how many records are stored. The cursor is closed before returning.
		Cursor c = db.query(PUSH_RECORD_NAME, new String[] { PushRecordData.FIELD_PID }, null, null, null, null, PushRecordData.FIELD_PID + " DESC");

		// A null cursor also yields 0, so 0 does not tell an empty table from a failed query.
		if (c == null)
			return 0;
		int count = c.getCount();
		c.close();
		return count;
	}

	/**
	 * Travel Step Table
	 */
	private final static String TABLE_TRAVEL_STEP = "CREATE TABLE IF NOT EXISTS " + TRAVEL_STEP_TABLE_NAME + " (" + TravelStepData.FIELD_PK + " INTEGER PRIMARY KEY AUTOINCREMENT," + TravelStepData.FIELD_PATH + " TEXT NOT NULL UNIQUE," +
                                                                        TravelStepData.FIELD_URI_PATH + " TEXT NOT NULL UNIQUE," + TravelStepData.FIELD_THUMBNAIL_PATH + " TEXT," + TravelStepData.FIELD_LATITUDE + " INTEGER DEFAULT 0," + TravelStepData.FIELD_LONGITUDE + " INTEGER DEFAULT 0," +
                                                                        TravelStepData.FIELD_COUNTRY_NAME + " TEXT NOT NULL," + TravelStepData.FIELD_COUNTRY_CODE + " TEXT," + TravelStepData.FIELD_ADDRESS + " TEXT," + TravelStepData.FIELD_DATE + " TEXT NOT NULL," +
                                                                        TravelStepData.FIELD_SIMPLE_DATE + " TEXT NOT NULL," + TravelStepData.FIELD_CATEGORY_NUM + " TEXT NOT NULL);";

	/**
	 * insertOrThrow raises SQLException on a constraint failure, such as a path or URI path
	 * already stored or a NOT NULL column left empty. The exception is logged and -1 returned.
	 */
	public long insertTravelStep(TravelStepData travelStepData) {
	    try {
            ContentValues initialValues = travelStepData.getContentValues();

            return db.insertOrThrow(TRAVEL_STEP_TABLE_NAME, null, initialValues);
        } catch (SQLException se) {
	        Log.e(THIS_FILE,  "error:" + se.getLocalizedMessage());
            return -1;
        }
    }

    //TravelCategoryData
    private final static String TABLE_TRAVEL_CATEGORY = "CREATE TABLE IF NOT EXISTS " + TRAVEL_CATEGORY_TABLE_NAME + " (" + TravelCategoryData.FIELD_PK + " INTEGER PRIMARY KEY AUTOINCREMENT," + TravelCategoryData.FIELD_PATH + " TEXT NOT NULL UNIQUE," +
                                                        TravelCategoryData.FIELD_THUMBNAIL_PATH + " TEXT," + TravelCategoryData.FIELD_COUNTRY_NAME + " TEXT NOT NULL," + TravelCategoryData.FIELD_COUNTRY_CODE + " TEXT," +
                                                        TravelCategoryData.FIELD_STARTDATE + " TEXT NOT NULL," + TravelCategoryData.FIELD_ENDDATE + " TEXT NOT NULL," + TravelCategoryData.FIELD_PHOTO_COUNT + " INTEGER DEFAULT 0," +
                                                        TravelCategoryData.FIELD_CATEGORY_NUM + " TEXT NOT NULL UNIQUE);";

    /**
     * Inserts a new category, or updates the one that already has the same category number. Only
     * an insert returns the new row id. A null argument or the update path leaves -1, so a
     * non-negative result is the only sign of a fresh insert.
     */
    public long insertTravelCategory(TravelCategoryData travelCategoryData) {
	    long returnValue = -1;

	    if (travelCategoryData != null) {
            String categoryNum = travelCategoryData.getCategory_num();
            // The lookup cursor is closed at the end of the method, on both branches.
            Cursor cursor = isTravelCategoryData(categoryNum);

            //로컬 디비에 인덱스 저장
            if (cursor == null || cursor.getCount() <= 0) {
                try {
                    ContentValues initialValues = travelCategoryData.getContentValues();
                    // db.insert catches SQLException itself and returns -1, so a clash such as a
                    // duplicate path shows up as -1 from this call.
                    returnValue = db.insert(TRAVEL_CATEGORY_TABLE_NAME, null, initialValues);
                } catch (SQLException se) {
                    Log.e(THIS_FILE,  "error:" + se.getLocalizedMessage());
                    returnValue = -1;
                }
            } else {//디비에 정보 수정
                cursor.moveToFirst();
                cursor.getString(cursor.getColumnIndex(TravelCategoryData.FIELD_PATH));

                // For an existing category, only path, photo count and end date are replaced;
                // start date, country and thumbnail keep their stored values, and the update count
                // is not used.
                ContentValues args = new ContentValues();
                args.clear();
                args.put(TravelCategoryData.FIELD_PATH, travelCategoryData.getPath());
                args.put(TravelCategoryData.FIELD_PHOTO_COUNT, travelCategoryData.getPhoto_count());
                args.put(TravelCategoryData.FIELD_ENDDATE, travelCategoryData.getEnd_date());
                db.update(TRAVEL_CATEGORY_TABLE_NAME, args, TravelCategoryData.FIELD_CATEGORY_NUM + "=?", new String[] { String.valueOf(categoryNum) });
            }
            if (cursor != null)
                cursor.close();
        }

        return returnValue;
    }

    public Cursor getTravelCategoryData() {
        // Start and end dates are TEXT, so this orders by string comparison: greatest start text
        // first, and the higher pk first among equal starts.
        String query = "SELECT * FROM " + TRAVEL_CATEGORY_TABLE_NAME + " ORDER BY " + TravelCategoryData.FIELD_STARTDATE + " DESC, " + TravelCategoryData.FIELD_PK +" DESC;";

        return db.rawQuery(query, null);
    }

    public Cursor isTravelCategoryData(String category_num) {
        // category_num is UNIQUE, so at most one row can match and the ORDER BY and LIMIT do not
        // change the result; the caller must close the returned cursor.
        String query = "SELECT * FROM " + TRAVEL_CATEGORY_TABLE_NAME + " WHERE " + TravelCategoryData.FIELD_CATEGORY_NUM + "=? ORDER BY " + TravelCategoryData.FIELD_STARTDATE + " DESC, " + TravelCategoryData.FIELD_PK + " DESC LIMIT 1";

        return db.rawQuery(query, new String[] { String.valueOf(category_num) });
    }

    public Cursor getTravelCategoryRecentLastCategoryNumData() {
	    // Returns the single category-number column of the category that sorts first by start date
	    // text, then by highest pk.
	    String query = "SELECT " + TravelCategoryData.FIELD_CATEGORY_NUM + " FROM " + TRAVEL_CATEGORY_TABLE_NAME + " ORDER BY " + TravelCategoryData.FIELD_STARTDATE + " DESC," + TravelCategoryData.FIELD_PK + " DESC LIMIT 1";

        return db.rawQuery(query, null);
    }

	public Cursor getTravelStepData(String category_num) {
		// Returns the steps of one category by ascending date text; date is TEXT NOT NULL, so the
		// order follows string comparison.
		String query = "SELECT * FROM " + TRAVEL_STEP_TABLE_NAME + " WHERE " + TravelStepData.FIELD_CATEGORY_NUM + "=? ORDER BY " + TravelStepData.FIELD_DATE + " ASC";

		return db.rawQuery(query, new String[] { String.valueOf(category_num) });
	}
	public Cursor getTravelStepRecentLastData(String category_num) {
	    // Returns the latest step of a category by date text, the higher pk first among equal
	    // dates, as zero or one row.
	    String query = "SELECT * FROM " + TRAVEL_STEP_TABLE_NAME + " WHERE " + TravelStepData.FIELD_CATEGORY_NUM  + "=? ORDER BY " + TravelStepData.FIELD_DATE +" DESC," + TravelStepData.FIELD_PK + " DESC " + " LIMIT 1";

	    return db.rawQuery(query, new String[] { String.valueOf(category_num) });
    }

    private final static String TABLE_TRAVEL_CATEGORY_DROP = "DROP TABLE IF EXISTS " + TRAVEL_CATEGORY_TABLE_NAME + ";";
	private final static String TABLE_TRAVEL_STEP_DROP = "DROP TABLE IF EXISTS " + TRAVEL_STEP_TABLE_NAME + ";";
    /**
     * Drops both travel tables with their rows. Until createTravelTable runs, the travel queries
     * throw, and insertTravelStep logs and returns -1.
     */
    public void dropTravelData() {
	    db.execSQL(TABLE_TRAVEL_CATEGORY_DROP);
	    db.execSQL(TABLE_TRAVEL_STEP_DROP);
    }

    /**
     * Recreates both travel tables with IF NOT EXISTS, so it does nothing when they already exist;
     * run after dropTravelData, it leaves both tables empty.
     */
    public void createTravelTable() {
        db.execSQL(TABLE_TRAVEL_CATEGORY);
        db.execSQL(TABLE_TRAVEL_STEP);
    }
}
