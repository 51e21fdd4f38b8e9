/*
 * Shows the progress_circle_white layout as a dialog with no title bar and a transparent window
 * background.
 */
package com.quaririo.ui;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;

import com.quaririo.maaltalk.R;

public class CircleProgressBar extends Dialog {

	public CircleProgressBar(Context context) {
		super(context);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setBackgroundDrawableResource(android.R.color.transparent);
		setContentView(R.layout.progress_circle_white);
	}
}
