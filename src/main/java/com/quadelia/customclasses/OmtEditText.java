package com.quadelia.customclasses;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.EditText;

/**
 * EditText that reports a tap on one of its compound drawables (e.g. the clear icon on the right).
 */
public class OmtEditText extends EditText {

	private DrawableClickListener clickListener;

	public OmtEditText(Context context) {
		super(context);
	}

	public OmtEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setDrawableClickListener(DrawableClickListener listener) {
		this.clickListener = listener;
	}

	/**
	 * A touch that ends over a compound drawable goes to the listener instead of the text field.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP && clickListener != null) {
			// left, top, right, bottom
			Drawable[] drawables = getCompoundDrawables();
			int x = (int) event.getX();
			int y = (int) event.getY();
			DrawableClickListener.DrawablePosition target = null;

			// Checked in the order right, left, top, bottom, so where strips overlap the first
			// match wins. Each strip is the drawable's bounds plus the padding on that side, so
			// zero bounds leave only the padding.
			if (drawables[2] != null && x >= getWidth() - getPaddingRight() - drawables[2].getBounds().width()) {
				target = DrawableClickListener.DrawablePosition.RIGHT;
			} else if (drawables[0] != null && x <= getPaddingLeft() + drawables[0].getBounds().width()) {
				target = DrawableClickListener.DrawablePosition.LEFT;
			} else if (drawables[1] != null && y <= getPaddingTop() + drawables[1].getBounds().height()) {
				target = DrawableClickListener.DrawablePosition.TOP;
			} else if (drawables[3] != null && y >= getHeight() - getPaddingBottom() - drawables[3].getBounds().height()) {
				target = DrawableClickListener.DrawablePosition.BOTTOM;
			}

			if (target != null) {
				clickListener.onClick(target);
				// Sent on as a cancel so the text field does not treat the lift as a tap on its
				// text.
				event.setAction(MotionEvent.ACTION_CANCEL);
			}
		}
		return super.onTouchEvent(event);
	}

	public interface DrawableClickListener {

		enum DrawablePosition {
			TOP, BOTTOM, LEFT, RIGHT
		}

		void onClick(DrawablePosition target);
	}
}
