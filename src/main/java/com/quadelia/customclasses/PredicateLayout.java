package com.quadelia.customclasses;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * Lays its children out left to right and wraps onto a new line when the next child does not fit
 * (the chips of the ad hoc send screen).
 */
public class PredicateLayout extends ViewGroup {

	private int horizontal_spacing = 2;
	private int vertical_spacing = 2;

	public PredicateLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Width available to a line of children.
		final int width = MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
		// Children take their full natural height.
		final int childHeightMeasureSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);

		int xpos = 0;
		int ypos = 0;
		int line_height = 0;
		for (int i = 0; i < getChildCount(); i++) {
			final View child = getChildAt(i);
			if (child.getVisibility() == GONE) {
				continue;
			}
			// A child is measured no wider than the line.
			child.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST), childHeightMeasureSpec);
			final int childw = child.getMeasuredWidth();
			// The first child of a line never wraps, even when too wide, so no line is left empty.
			if (xpos > 0 && xpos + childw > width) {
				xpos = 0;
				ypos += line_height + vertical_spacing;
				line_height = 0;
			}
			line_height = Math.max(line_height, child.getMeasuredHeight());
			// Spacing follows every child and counts in the wrap test. For example, on a 100 px
			// line, chips of 48 sit at 0 and 50 and a third chip starts a new line.
			xpos += childw + horizontal_spacing;
		}

		int height = ypos + line_height + getPaddingTop() + getPaddingBottom();
		// EXACTLY takes the given height and AT_MOST caps the content height. The width is always
		// the full spec size.
		if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY) {
			height = MeasureSpec.getSize(heightMeasureSpec);
		} else if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST) {
			height = Math.min(height, MeasureSpec.getSize(heightMeasureSpec));
		}
		setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), height);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		final int width = r - l - getPaddingLeft() - getPaddingRight();
		int xpos = 0;
		int ypos = 0;
		int line_height = 0;
		for (int i = 0; i < getChildCount(); i++) {
			final View child = getChildAt(i);
			if (child.getVisibility() == GONE) {
				continue;
			}
			final int childw = child.getMeasuredWidth();
			final int childh = child.getMeasuredHeight();
			// Must wrap by the same rule as onMeasure, or the children overrun the measured
			// height.
			if (xpos > 0 && xpos + childw > width) {
				xpos = 0;
				ypos += line_height + vertical_spacing;
				line_height = 0;
			}
			child.layout(getPaddingLeft() + xpos, getPaddingTop() + ypos, getPaddingLeft() + xpos + childw, getPaddingTop() + ypos + childh);
			line_height = Math.max(line_height, childh);
			xpos += childw + horizontal_spacing;
		}
	}
}
