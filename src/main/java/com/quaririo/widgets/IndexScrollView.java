/*
 * A vertical index bar with one TextView row per letter: Hangul initial consonants when the
 * default locale is exactly ko_KR, A to Z otherwise, each list ending in "#". Touches go to a
 * GestureDetector; onDown and onScroll turn the touch's y into a row, highlight it, pass its text
 * to the OnScrollChangeListener and restart a two-second fade. The sizing fields are static, so
 * each init overwrites the values shared by every instance.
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

public class IndexScrollView extends LinearLayout implements GestureDetector.OnGestureListener {
	private static final String DEFAULT_INDEX_TEXT_COLOR = "#009DC6";
	private static final int DEFAULT_TEXT_SIZE = 10;
	/**
	 * Not final: init sets both per locale, Korean 22 and 18, other locales 17 and 13.
	 */
	private static int TEXT_HEIGHT = 22;
	private static int MAX_TEXT_SIZE = 18;
	private static float mDensity;
	private static int mTextSize;
	private static int mTextHeight;
	private static String[] INITIAL_SECTIONS;
	private static final String[] INITIAL_HANGUL_SECTIONS = { "ㄱ", "ㄴ", "ㄷ", "ㄹ",
			"ㅁ", "ㅂ", "ㅅ", "ㅇ", "ㅈ", "ㅊ", "ㅋ", "ㅌ", "ㅍ", "ㅎ", "#" };
	public static final String[] INITIAL_ENGLISH_SECTION =

	{ "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N",
			"O", "P", "Q", "R", "S", "T", "U",
			"V", "W", "X", "Y", "Z", "#" };

	private List<TextView> mTextViewList = new ArrayList<TextView>();
	private TextView mCurrentTextView;
	private String[] mSection;

	private GestureDetector gestureScanner;

	private TextView mOldTextView;

	public interface OnScrollChangeListener {
		public void onTrigger(String text);
	}

	OnScrollChangeListener onScrollChangeListener;

	/**
	 * Posted two seconds after the last touch to return the bar to its faded colours.
	 */
	private final class FadingWindow implements Runnable {
		@Override
		public void run() {
			fadingWindow();
		}
	}

	private FadingWindow mFadingWindow = new FadingWindow();
	Handler mHandler = new Handler();
	private Context m_context;

	public IndexScrollView(Context context) {
		super(context);
		m_context = context;
		init();
	}

	public IndexScrollView(Context context, AttributeSet attr) {
		super(context, attr);
		m_context = context;
		init();
	}

	void init() {
		mSection = null;
		mOldTextView = null;
		gestureScanner = new GestureDetector(this);
		mTextViewList.clear();

		// 인덱스 뷰
      Locale loc = Locale.getDefault();
    // The match is exact, so a plain "ko" locale or another Korean variant gets the English
    // letters.
    if(loc.toString().equals("ko_KR")){
    	INITIAL_SECTIONS= INITIAL_HANGUL_SECTIONS;
    	TEXT_HEIGHT = 22;
		MAX_TEXT_SIZE = 18;
    }
    else{
    	INITIAL_SECTIONS= INITIAL_ENGLISH_SECTION;
    	TEXT_HEIGHT = 17;
		MAX_TEXT_SIZE = 13;
    }

    LayoutInflater.from(getContext()).inflate(R.layout.index_scrollview, this, true);
	setGravity(Gravity.CENTER);
	setOrientation(LinearLayout.VERTICAL);
	setBackgroundResource(R.drawable.index_scrollview_border); //full size

	// scale sizes by screen density
	mDensity = m_context.getResources().getDisplayMetrics().density;
	// Example at density 2 with Korean: 22*2+0.5+5 = 49.5 gives 49-pixel rows, and 10*2+0.5 = 20.5
	// gives 20, capped to 18.
	mTextHeight = (int) (TEXT_HEIGHT * mDensity + 0.5f + 5);
	mTextSize = (int) (DEFAULT_TEXT_SIZE * mDensity + 0.5f);
	if (mTextSize > MAX_TEXT_SIZE)
		mTextSize = MAX_TEXT_SIZE;
	LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.WRAP_CONTENT, mTextHeight);
	TextView textView;
	for (int i = 0; i < INITIAL_SECTIONS.length; i++) {
		textView = new TextView(getContext());
		textView.setBackgroundColor(Color.TRANSPARENT); //full size
		textView.setText(INITIAL_SECTIONS[i]);
		textView.setTextColor(Color.WHITE);
		textView.setTextSize(mTextSize);
		textView.setTypeface(Typeface.DEFAULT_BOLD);
		textView.setGravity(Gravity.CENTER);
		addView(textView, params);
		mTextViewList.add(textView);
	}

	setFade(true);
}

private void fadingWindow() {
	setFade(true);
}

/**
 * Keeps a copy, so later changes to the caller's array do not reach this view.
 */
public void setSections(String[] Section) {
	if (mSection == null)
		mSection = new String[Section.length];
	mSection = Section.clone();
}

private void setTextColor(int color) {
	int length = mTextViewList.size();
	for (int i = 0; i < length; i++)
		mTextViewList.get(i).setTextColor(color);
}

private void setFade(boolean fade) {
	// Either argument gives the border background and grey #B4B5B4 text on every row.
	if (fade) {
		setBackgroundResource(R.drawable.index_scrollview_border); //full size
		setTextColor(Color.parseColor("#B4B5B4"));
	} else {
		setBackgroundResource(R.drawable.index_scrollview_border);
		setTextColor(Color.parseColor("#B4B5B4"));
	}
}

/**
 * Finds the row by repeatedly subtracting the row height: with 49-pixel rows, y 100 gives 51, then
 * 2, so row 2; y at most one row height, or negative, gives row 0; the index is capped at the last
 * row.
 */
private TextView setCurrentTextView(int y) {
	int index = 0;
	while (y > mTextHeight) {
		y -= mTextHeight;
		index++;
	}
	index = index >= mTextViewList.size() ? mTextViewList.size() - 1 : index;
	// The previous highlight is always reset to white, even when it is the same row.
	if (mOldTextView != null)
		mOldTextView.setTextColor(Color.WHITE);

	mCurrentTextView = mOldTextView = mTextViewList.get(index);
	mCurrentTextView.setTextColor(Color.parseColor(DEFAULT_INDEX_TEXT_COLOR));
	return mCurrentTextView;
}

/**
 * Uses the same mapping as setCurrentTextView but recolours only when the row changes; it needs
 * onDown to have run first so mOldTextView is set.
 */
private TextView getCurrentTextView(int y) {
	int index = 0;
	while (y > mTextHeight) {
		y -= mTextHeight;
		index++;
	}
	index = index >= mTextViewList.size() ? mTextViewList.size() - 1 : index;

	if (mOldTextView != mTextViewList.get(index)) {
		mOldTextView.setTextColor(Color.WHITE);

		mCurrentTextView = mOldTextView = mTextViewList.get(index);
		mCurrentTextView.setTextColor(Color.parseColor(DEFAULT_INDEX_TEXT_COLOR));
	}
	return mCurrentTextView;
}

@Override
public boolean onDown(MotionEvent e) {
	int y = (int) e.getY();
	TextView tv = setCurrentTextView(y);

	if (onScrollChangeListener != null) {

		// The listener gets the row's letter text.
		onScrollChangeListener.onTrigger(tv.getText().toString());
	}

	setFade(false);
	// setFade just turned every row grey, so the chosen row is coloured again after it.
	tv.setTextColor(Color.parseColor(DEFAULT_INDEX_TEXT_COLOR));
	// Removing the pending fade before posting restarts the two-second countdown on each touch.
	mHandler.removeCallbacks(mFadingWindow);
	mHandler.postDelayed(mFadingWindow, 2000);
	// Returning true makes onTouchEvent report the down as handled, so the view keeps getting the
	// moves that drive onScroll.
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
	// Uses e2, the current position, not the gesture's start.
	TextView tv = getCurrentTextView((int) e2.getY());

	if (onScrollChangeListener != null) {
		onScrollChangeListener.onTrigger(tv.getText().toString());
	}

	setFade(false);
	tv.setTextColor(Color.parseColor(DEFAULT_INDEX_TEXT_COLOR));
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
	// Every touch goes to the gesture detector, and its result becomes this view's result.
	return gestureScanner.onTouchEvent(event);
}

public void setOnScrollChangeListener(OnScrollChangeListener l) {
	onScrollChangeListener = l;
}
}
