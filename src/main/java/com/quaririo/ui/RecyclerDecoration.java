package com.quaririo.ui;

import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Leaves a gap of the given size in pixels below every item of a vertical list except the last.
 */
public class RecyclerDecoration extends RecyclerView.ItemDecoration {

	private final int mSpace;

	public RecyclerDecoration(int space) {
		mSpace = space;
	}

	@Override
	public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
		super.getItemOffsets(outRect, view, parent, state);

		int position = parent.getChildAdapterPosition(view);
		if (position != RecyclerView.NO_POSITION && position < state.getItemCount() - 1) {
			outRect.bottom = mSpace;
		}
	}
}
