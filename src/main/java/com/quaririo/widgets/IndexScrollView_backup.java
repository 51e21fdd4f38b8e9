/*
 * Builds a vertical strip of section letters and turns touches on it into section callbacks. The
 * letters are Hangul initials when the default locale string is exactly "ko_KR", and A to Z
 * otherwise; each letter is a fixed-height TextView. onTouchEvent hands every event to a
 * GestureDetector, whose onDown and onScroll map the touch's y coordinate to a row, recolor that
 * row and pass its text to the registered OnScrollChangeListener. Each such touch re-posts a
 * delayed runnable on mHandler that calls setFade two seconds later to reset the text color of
 * every row. The sizing values and the active section array are static, so every instance created
 * in the process overwrites them in init.
 */
package com.quaririo.widgets;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quaririo.maaltalk.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class IndexScrollView_backup extends LinearLayout implements GestureDetector.OnGestureListener {
	private static final int DEFAULT_TEXT_SIZE = 10;
	private static final String DEFAULT_INDEX_TEXT_COLOR = "#009DC6";

	private static final String[] INITIAL_HANGUL_SECTIONS = new String[] { "ㄱ",
			"ㄴ", "ㄷ", "ㄹ", "ㅁ", "ㅂ", "ㅅ", "ㅇ", "ㅈ", "ㅊ", "ㅋ", "ㅌ", "ㅍ", "ㅎ", "#" };
	public static final String[] INITIAL_ENGLISH_SECTION = new String[] { "A",
			"B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N",
			"O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z" ,"#"};

	/**
	 * Static and reassigned by each init call, so the most recently initialized instance decides
	 * which list later reads see.
	 */
	private static String[] INITIAL_SECTIONS;

	private static int TEXT_HEIGHT = 22;
	private static int MAX_TEXT_SIZE = 18;

	/**
	 * Row height in pixels. The row lookups step through y in units of this value, so it must
	 * match the LayoutParams height given to each row in init.
	 */
	private static int mTextHeight;
	private static int mTextSize;
	private static float mDensity;

	private String[] mSection;
	private TextView mOldTextView;
	private TextView mCurrentTextView;

	private GestureDetector gestureScanner;

	Handler mHandler = new Handler();

	private Context mContext;

	private List<TextView> mTextViewList = new ArrayList<TextView>();
	IndexScrollView_backup.OnScrollChangeListener onScrollChangeListener;

	public IndexScrollView_backup(Context c) {
		super(c);
		mContext = c;
		init();
	}

	public IndexScrollView_backup(Context c, AttributeSet attrs) {
		super(c, attrs);
		mContext = c;
		init();
	}

	void init() {
		mSection = null;
		mOldTextView = null;
		gestureScanner = new GestureDetector(this);

		mTextViewList.clear();

		// Locale.toString yields the language_country form, so only the exact "ko_KR" string
		// selects the Hangul list and its larger sizes; any other form, including one with a
		// variant suffix, falls to the English list.
		Locale cur_locale = Locale.getDefault();
		String cur_country = cur_locale.toString();

		if (cur_country.equals("ko_KR")) {
			INITIAL_SECTIONS = INITIAL_HANGUL_SECTIONS;
			TEXT_HEIGHT = 22;
			MAX_TEXT_SIZE = 18;
		} else {
			INITIAL_SECTIONS = INITIAL_ENGLISH_SECTION;
			TEXT_HEIGHT = 17;
			MAX_TEXT_SIZE = 13;
		}

		LayoutInflater.from(getContext()).inflate(R.layout.index_scrollview,
				this, true);

		setGravity(Gravity.CENTER);
		setOrientation(LinearLayout.VERTICAL);		
		setBackgroundResource(R.drawable.index_scrollview_border);

		mDensity = mContext.getResources().getDisplayMetrics().density;

		// Converts dp to px, rounding with +0.5 and adding five extra pixels; with density 2.0 and
		// the Hangul height 22 this is (int)(44 + 0.5 + 5) = 49.
		mTextHeight = (int) (TEXT_HEIGHT * mDensity + 0.5f + 5.0f);
		// The scaled size is capped at MAX_TEXT_SIZE; for example density 3.0 gives (int)(30.5) =
		// 30, which is cut to 18 for Korean or 13 otherwise. TextView.setTextSize(float) reads the
		// value in sp units.
		mTextSize = (int) (DEFAULT_TEXT_SIZE * mDensity + 0.5f);

		if (mTextSize > MAX_TEXT_SIZE)
			mTextSize = MAX_TEXT_SIZE;

		// One shared LayoutParams fixes every row at mTextHeight, which the y-to-row arithmetic in
		// the lookups depends on.
		LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT,
				mTextHeight);

		TextView textView;

		for (int i = 0; i < INITIAL_SECTIONS.length; i++) {

			textView = new TextView(getContext());
			textView.setBackgroundColor(0x00000000);
			textView.setText(INITIAL_SECTIONS[i]);
			textView.setTextColor(0xffffffff);
			textView.setTextSize(mTextSize);
			textView.setTypeface(Typeface.DEFAULT_BOLD);
			textView.setGravity(Gravity.CENTER);

			addView(textView, lp);
			mTextViewList.add(textView);
		}

		setFade(true);
	}
	
	/**
	 * Posted on mHandler as a single reused instance, so removeCallbacks followed by postDelayed
	 * keeps at most one pending reset.
	 */
	private final class FadingWindow implements Runnable {

		@Override
		public void run() {
			fadingWindow();
		}

	}

	private FadingWindow mFadingWindow = new FadingWindow();

	private void fadingWindow() {
		setFade(true);
	}

	/**
	 * Keeps its own copy of the caller's array, so later edits to the caller's array do not reach
	 * it; a null argument throws NullPointerException.
	 */
	public void setSections(String[] sections) {
		if (mSection == null)
			mSection = new String[sections.length];
		mSection = sections.clone();
	}

	private void setTextColor(int color) {
		for (int i = 0; i < mTextViewList.size(); i++) {
			mTextViewList.get(i).setTextColor(color);
		}
	}

	/**
	 * Resets every row to one gray and reapplies the border background. The touch handlers call it
	 * and then re-highlight the touched row afterwards.
	 */
	private void setFade(boolean change_color) {
		int scrolling_text_color = Color.parseColor("#B4B5B4");

		int text_color = change_color ? scrolling_text_color : scrolling_text_color;
		setBackgroundResource(R.drawable.index_scrollview_border);
		setTextColor(text_color);
	}

	/**
	 * Subtracts mTextHeight from y until the remainder is at most one row height. With a height of
	 * 49, y = 120 goes 120, 71, 22 and stops at row 2. A y past the bottom is clamped to the last
	 * row, and y at or below zero lands on row 0.
	 */
	private TextView setCurrentTextView(int y) {
		int i;
		for (i = 0, y = y; i < mTextViewList.size(); y -= mTextHeight, i++) {
			if (y <= mTextHeight)
				break;
		}

		if (i >= mTextViewList.size()) {
			i = mTextViewList.size() - 1;
		}

		// Unlike the scroll path, this recolors even when the row is unchanged, and it handles the
		// first touch when no row has been highlighted yet.
		if (mOldTextView != null) {
			mOldTextView.setTextColor(0xffffffff);
		}
		mOldTextView = mTextViewList.get(i);
		mCurrentTextView = mOldTextView;

		mCurrentTextView.setTextColor(Color.parseColor(DEFAULT_INDEX_TEXT_COLOR));

		return mCurrentTextView;
	}

	/**
	 * Uses the same row lookup as setCurrentTextView, but returns early without recoloring while
	 * the finger stays on one row. It relies on an earlier onDown having set mOldTextView.
	 */
	private TextView getCurrentTextView(int y) {
		int i;
		for (i = 0, y = y; i < mTextViewList.size(); y -= mTextHeight, i++) {
			if (y <= mTextHeight) {
				break;
			}
		}

		if (i >= mTextViewList.size()) {
			i = mTextViewList.size() - 1;
		}

		if (mOldTextView == mTextViewList.get(i)) {
			return mOldTextView;
		}

		mOldTextView.setTextColor(0xffffffff);

		mOldTextView = mTextViewList.get(i);
		mCurrentTextView = mOldTextView;
		mCurrentTextView.setTextColor(Color.parseColor(DEFAULT_INDEX_TEXT_COLOR));
		return mCurrentTextView;
	}

	@Override
	public boolean onDown(MotionEvent e) {
		int y = (int) e.getY();
		TextView textView = setCurrentTextView(y);
		String char_section = "";

		if (onScrollChangeListener != null) {
			char_section = textView.getText().toString();
			onScrollChangeListener.onTrigger(char_section);
		}

		// setFade turns every row gray, so the touched row's highlight has to be applied again
		// after it.
		setFade(false);
		textView.setTextColor(Color.parseColor(DEFAULT_INDEX_TEXT_COLOR));

		// Cancels any pending reset before posting a new one, so colors return two seconds after
		// the last touch rather than the first.
		mHandler.removeCallbacks(mFadingWindow);
		mHandler.postDelayed(mFadingWindow, 2000);
		// Returning true claims the gesture, so the detector goes on to receive the move events
		// that drive onScroll.
		return true;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {

	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		
		// Reads the current event's y rather than the starting event's, so the highlight follows
		// the finger.
		int y = (int) e2.getY();
		TextView textView = getCurrentTextView(y);
		
		String char_section = "" ;

		if (onScrollChangeListener != null) {
			char_section = textView.getText().toString();
			onScrollChangeListener.onTrigger(char_section);
		}

		setFade(false);
		textView.setTextColor(Color.parseColor(DEFAULT_INDEX_TEXT_COLOR));
		mHandler.removeCallbacks(mFadingWindow);
		mHandler.postDelayed(mFadingWindow, 2000);
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {

	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Every touch goes through the detector; its result tells the framework whether this view
		// keeps the rest of the gesture.
		return gestureScanner.onTouchEvent(event);
	}

	public void setOnScrollChangeListener(
			IndexScrollView_backup.OnScrollChangeListener listener) {
		this.onScrollChangeListener = listener;
	}

	/**
	 * Receives the text of the touched row on each down and on each scroll step, so a drag can
	 * deliver the same section several times in a row.
	 */
	public interface OnScrollChangeListener {
		void onTrigger(String section);
	}

}
