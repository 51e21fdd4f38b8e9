/*
 * Inflates the in-call control layout into itself and drives its bottom sheet through
 * BottomSheetBehavior, swapping two arrow icons as the sheet changes state. The constructor looks
 * up the behavior and both arrows once, shows only the up arrow at the start, and registers a
 * callback that flips the arrows; the other states are only logged.
 */
package com.quaririo.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.quaririo.maaltalk.R;
import com.google.android.material.bottomsheet.BottomSheetBehavior;

public class InCallControlBottomSheet extends FrameLayout {

    private BottomSheetBehavior bottomSheetBehavior;
    private ImageView imgArrowUp, imgArrowDown;
    private TextView bottomSheetHeading;

    public InCallControlBottomSheet(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.in_call_control_bottom_sheet, this, true);

        // BottomSheetBehavior.from throws IllegalArgumentException unless bottomSheetLayout is a
        // child of a CoordinatorLayout and carries this behavior.
        bottomSheetBehavior = BottomSheetBehavior.from(findViewById(R.id.bottomSheetLayout));
        imgArrowUp = findViewById(R.id.imgArrowUp);
        imgArrowDown = findViewById(R.id.imgArrowDown);
        // Before any callback fires, only the up arrow shows, the same as the collapsed case
        // below.
        imgArrowDown.setVisibility(View.INVISIBLE);
        bottomSheetHeading = findViewById(R.id.bottomSheetHeading);

        // setBottomSheetCallback replaces any callback set earlier instead of adding another one.
        bottomSheetBehavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(View bottomSheet, int newState) {
                switch (newState) {
                    case BottomSheetBehavior.STATE_HIDDEN:
                        Log.e("Bottom Sheet Behaviour", "STATE_HIDDEN");
                        break;
                    case BottomSheetBehavior.STATE_EXPANDED:
                        Log.e("Bottom Sheet Behaviour", "STATE_EXPANDED");
                        imgArrowUp.setVisibility(View.INVISIBLE);
                        imgArrowDown.setVisibility(View.VISIBLE);
                        break;
                    case BottomSheetBehavior.STATE_COLLAPSED:
                        Log.e("Bottom Sheet Behaviour", "STATE_COLLAPSED");
                        imgArrowUp.setVisibility(View.VISIBLE);
                        imgArrowDown.setVisibility(View.INVISIBLE);
                        break;
                    case BottomSheetBehavior.STATE_DRAGGING:
                        Log.e("Bottom Sheet Behaviour", "STATE_DRAGGING");
                        // Dragging shows the down arrow at once; reaching expanded or collapsed
                        // then sets the final pair, while hidden and settling leave the arrows
                        // unchanged.
                        imgArrowUp.setVisibility(View.INVISIBLE);
                        imgArrowDown.setVisibility(View.VISIBLE);
                        break;
                    case BottomSheetBehavior.STATE_SETTLING:
                        Log.e("Bottom Sheet Behaviour", "STATE_SETTLING");
                        break;
                }
            }

            @Override
            public void onSlide(View bottomSheet, float slideOffset) {

            }
        });

    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }
}
