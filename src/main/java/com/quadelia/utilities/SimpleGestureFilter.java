package com.quadelia.utilities;

import android.app.Activity;
import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * Turns the touches an activity hands over (from dispatchTouchEvent) into swipe and double-tap
 * calls on its listener.
 */
public class SimpleGestureFilter extends GestureDetector.SimpleOnGestureListener {

	public final static int SWIPE_UP = 1;
	public final static int SWIPE_DOWN = 2;
	public final static int SWIPE_LEFT = 3;
	public final static int SWIPE_RIGHT = 4;

	/**
	 * Both thresholds are in the units GestureDetector reports (pixels, pixels per second), and
	 * both must be strictly exceeded.
	 */
	private int swipe_Min_Distance = 100;
	private int swipe_Min_Velocity = 100;

	private GestureDetector detector;
	private SimpleGestureListener listener;

	public SimpleGestureFilter(Activity context, SimpleGestureListener sgl) {
		this.detector = new GestureDetector(context, this);
		this.listener = sgl;
	}

	/**
	 * The activity has to hand over every event, including the down, or flings and double taps are
	 * never recognised.
	 */
	public boolean onTouchEvent(MotionEvent event) {
		return this.detector.onTouchEvent(event);
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		// Without the first event no distance or direction can be worked out, so no swipe is
		// reported.
		if (e1 == null || e2 == null) {
			return false;
		}
		final float xDistance = Math.abs(e1.getX() - e2.getX());
		final float yDistance = Math.abs(e1.getY() - e2.getY());
		velocityX = Math.abs(velocityX);
		velocityY = Math.abs(velocityY);

		// The longer axis decides; a tie, e.g. 150 px both ways, counts as horizontal.
		if (xDistance >= yDistance) {
			if (velocityX > swipe_Min_Velocity && xDistance > swipe_Min_Distance) {
				if (e1.getX() > e2.getX()) {
					listener.onSwipe(SWIPE_LEFT);
				} else {
					listener.onSwipe(SWIPE_RIGHT);
				}
				return true;
			}
		} else {
			if (velocityY > swipe_Min_Velocity && yDistance > swipe_Min_Distance) {
				// Screen y grows downward, so starting below the end point is an upward swipe.
				if (e1.getY() > e2.getY()) {
					listener.onSwipe(SWIPE_UP);
				} else {
					listener.onSwipe(SWIPE_DOWN);
				}
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean onDoubleTap(MotionEvent e) {
		listener.onDoubleTap();
		return true;
	}

	public interface SimpleGestureListener {
		void onSwipe(int direction);

		void onDoubleTap();
	}
}
