/*
 * Edits a float with one decimal place in a dialog, using a SeekBar whose integer progress is the
 * value times ten. The dialog message, suffix, default and maximum come from android-namespace XML
 * attributes. The dialog view is built in code and loads the persisted value, and each progress
 * change updates mValue, the label and the change listener. The value is written to storage only
 * when the dialog closes with a positive result.
 */
package com.quaririo.widgets;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

public class SeekBarPreference extends DialogPreference implements SeekBar.OnSeekBarChangeListener
{
	private static final String androidns="http://schemas.android.com/apk/res/android";
	
	private SeekBar seekBar;
	private TextView splashText,valueText;
	private Context mContext;
	
	private String dialogMessage, suffix;
	private float mDefaultValue=0;
	private float mMax;
	private float mValue = 0.0F;
	
	public SeekBarPreference(Context context, AttributeSet attrs) {
		super(context,attrs);
		mContext = context;
		
		dialogMessage = attrs.getAttributeValue(androidns,"dialogMessage");
		suffix = attrs.getAttributeValue(androidns,"text");
		mDefaultValue =  attrs.getAttributeFloatValue(androidns, "defaultValue", 0);
		// The maximum is read as an int and is 10 when absent, so by default the bar spans
		// progress 0 to 100, shown as 0.0 to 10.0.
		mMax = attrs.getAttributeIntValue(androidns,"max",10);

	}
 
	@Override
	public void onProgressChanged(SeekBar seek, int value, boolean fromTouch)
	{
		// Progress 37 becomes 3.7 and is shown as "3.7" plus any suffix. mValue takes the new
		// value at once, before the dialog is confirmed or cancelled.
		double dbvalue = (double)value/10;
		String dispStr = String.valueOf(dbvalue);
		if (suffix != null){ 
			dispStr += suffix;
		}
		valueText.setText(dispStr);
		
		mValue = (float)dbvalue;
		// The change listener hears of each step, but its boolean result does not affect mValue or
		// the label.
		callChangeListener(new Float(mValue));	
	}
	public void onStartTrackingTouch(SeekBar seek) {}
	public void onStopTrackingTouch(SeekBar seek) {}
  
	public void setMax(float max) { mMax = max; }
	public float getMax() { return mMax; }
	
	/**
	 * Truncates to tenths for the bar, so 2.35 gives progress 23. mValue keeps the full value
	 * until the bar reports a change.
	 */
	public void setProgress(float progress) {
		mValue = progress; 
		if (seekBar != null)
			seekBar.setProgress((int)(progress*10.0));
	}
	public double getProgress() { return mValue; }

 
	@Override 
	protected View onCreateDialogView() {
		LinearLayout.LayoutParams params;
		LinearLayout layout = new LinearLayout(mContext);
		layout.setOrientation(LinearLayout.VERTICAL); 
		layout.setPadding(6,6,6,6);   
  
		splashText = new TextView(mContext);
		if (dialogMessage != null)
		{
			splashText.setText(dialogMessage);
		}
		layout.addView(splashText);
						
		valueText = new TextView(mContext); 
		valueText.setGravity(Gravity.CENTER_HORIZONTAL);
		valueText.setTextSize(32); 
		params = new LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.FILL_PARENT, 
			LinearLayout.LayoutParams.WRAP_CONTENT
		);
		layout.addView(valueText, params);
		   
		seekBar = new SeekBar(mContext);
		seekBar.setOnSeekBarChangeListener(this);
		layout.addView(seekBar, new LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.FILL_PARENT, 
			LinearLayout.LayoutParams.WRAP_CONTENT)
		);
		
		// The maximum is set before the progress because SeekBar clamps progress to its current
		// maximum.
		seekBar.setMax((int)(mMax*10));
		// When persisting, the stored float (or mDefaultValue if none is stored) replaces mValue
		// each time the dialog opens.
		if (shouldPersist())
		{ 
			mValue = (float)getPersistedFloat(mDefaultValue);
		}
		
		seekBar.setProgress((int)(mValue*10));
		String dispStr = String.valueOf((double)seekBar.getProgress()/10);
		if (suffix != null){
			dispStr += suffix;
		}
		valueText.setText(dispStr);
		return layout;
	}


	@Override
	protected void onBindDialogView(View v)
	{
		// Reapplies the maximum and progress on every bind; setProgress triggers onProgressChanged
		// only when the value differs.
		super.onBindDialogView(v);
		seekBar.setMax((int)(mMax*10));
		seekBar.setProgress((int)(mValue*10));	
	}
  
	@Override
	protected void onDialogClosed(boolean positiveResult)
	{
		super.onDialogClosed(positiveResult);
		  // Saving happens only on a positive close with persistence enabled. Otherwise storage is
		  // unchanged, while mValue keeps the last dragged value.
		  if (positiveResult && shouldPersist())
		  {
			  persistFloat((float)(mValue));
		  }
	} 
  
	@Override
	protected void onSetInitialValue(boolean restore, Object defaultValue)
	{
		super.onSetInitialValue(restore, defaultValue);
		if (restore) 
		{
			// Restoring reads the stored float, or the XML default when nothing is stored.
			// Otherwise the defaultValue passed in must be a non-null Float, or the cast and
			// unboxing throw.
			mValue = shouldPersist() ? (float)getPersistedFloat(mDefaultValue) : 0;
		}
		else 
		{
			mValue = (Float)defaultValue;
		}
	}
}
