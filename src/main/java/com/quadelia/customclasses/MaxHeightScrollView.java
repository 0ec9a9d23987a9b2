package com.quadelia.customclasses;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * ScrollView that grows with its content up to a fixed height (the chip box in the ad hoc send
 * screen), then scrolls.
 */
public class MaxHeightScrollView extends ScrollView {

	private static final int MAX_HEIGHT_DP = 120;

	public MaxHeightScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The dp limit in pixels, rounded: 120 at density 1.5 gives 180 px, at 2.0 gives 240 px.
		int maxHeight = (int) (MAX_HEIGHT_DP * getResources().getDisplayMetrics().density + 0.5f);
		int mode = MeasureSpec.getMode(heightMeasureSpec);
		int size = MeasureSpec.getSize(heightMeasureSpec);
		// An UNSPECIFIED height would let the view grow without limit, so it becomes AT_MOST the
		// cap.
		if (mode == MeasureSpec.UNSPECIFIED) {
			mode = MeasureSpec.AT_MOST;
			size = maxHeight;
		} else if (size > maxHeight) {
			size = maxHeight;
		}
		super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(size, mode));
	}
}
