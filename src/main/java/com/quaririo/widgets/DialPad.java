/*
 * Turns taps on the inflated dial-pad buttons into callbacks that carry a key code and a tone
 * index. The static table mDialButtons maps each button view id to a pair; onFinishInflate
 * registers this view as click listener on every id in it, and onClick looks the clicked id up and
 * forwards it to the one OnDialKeyListener set by the host.
 */
package com.quaririo.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.quaririo.maaltalk.R;

import java.util.HashMap;
import java.util.Map;

public class DialPad extends LinearLayout implements View.OnClickListener {


    /**
     * Each value is {tone index, key code}; buttons without a digit or symbol use -1 as the tone
     * index.
     */
    private static final Map<Integer, int[]> mDialButtons = new HashMap<Integer, int[]>() {

        private static final long serialVersionUID = 1L;

        {
            put(R.id.dial_0, new int[]{0, KeyEvent.KEYCODE_0});
            put(R.id.dial_1, new int[]{1, KeyEvent.KEYCODE_1});
            put(R.id.dial_2, new int[]{2, KeyEvent.KEYCODE_2});
            put(R.id.dial_3, new int[]{3, KeyEvent.KEYCODE_3});
            put(R.id.dial_4, new int[]{4, KeyEvent.KEYCODE_4});
            put(R.id.dial_5, new int[]{5, KeyEvent.KEYCODE_5});
            put(R.id.dial_6, new int[]{6, KeyEvent.KEYCODE_6});
            put(R.id.dial_7, new int[]{7, KeyEvent.KEYCODE_7});
            put(R.id.dial_8, new int[]{8, KeyEvent.KEYCODE_8});
            put(R.id.dial_9, new int[]{9, KeyEvent.KEYCODE_9});

            // Star and pound take tone indexes 10 and 11, after the digits 0 to 9.
            put(R.id.dial_pound, new int[]{11, KeyEvent.KEYCODE_POUND});
            put(R.id.dial_star, new int[]{10, KeyEvent.KEYCODE_STAR});
            // Custom key codes for the non-digit buttons
            put(R.id.dial_gcall, new int[]{-1, 10002});
            put(R.id.dial_call, new int[]{-1, 10003});
            put(R.id.dial_contact, new int[]{-1, 10001});
            put(R.id.imgBtnClose, new int[]{-1, 10005});
        }
    };

    public DialPad(Context context, AttributeSet attrs) {
        super(context, attrs);
        // In the layout editor the pad stays empty and unwired.
        if (isInEditMode())
            return;
        LayoutInflater.from(context).inflate(R.layout.dialpad, this, true);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        if (isInEditMode())
            return;

        // Every id in the table must exist in R.layout.dialpad as an ImageButton; a missing id
        // makes findViewById return null and this call throw.
        for (Integer i : mDialButtons.keySet())
            ((ImageButton) findViewById(i)).setOnClickListener(this);
    }

    OnDialKeyListener onDialKeyListener;

    public void setOnDialKeyListener(OnDialKeyListener onDialKeyListener) {
        this.onDialKeyListener = onDialKeyListener;
    }

    private void dispatchDialKeyEvent(int buttonId) {
        // Clicks that arrive before a listener is set are dropped.
        if (onDialKeyListener == null) return;
        if (!mDialButtons.containsKey(buttonId)) return;
        int[] data = mDialButtons.get(buttonId);
        // The order is swapped from storage: data[1] is the key code and data[0] the tone, so
        // dial_5 gives onTrigger(KEYCODE_5, 5) and dial_call gives onTrigger(10003, -1).
        onDialKeyListener.onTrigger(data[1], data[0]);
    }

    @Override
    public void onClick(View v) {
        dispatchDialKeyEvent(v.getId());
    }

    public interface OnDialKeyListener {
        void onTrigger(int keyCode, int dialPadTone);
    }
}
