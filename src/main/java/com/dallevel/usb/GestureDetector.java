package com.dallevel.usb;

import android.content.Context;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;

/**
 * Turns the raw touches on the live view into long touches, drags, flings and two-finger pinches,
 * and reports them to a GestureHandler. Must be created and fed on the UI thread.
 */
public class GestureDetector {

	public interface GestureHandler {
		/** A finger held still for the long-press timeout, at view coordinates x, y. */
		void onLongTouch(float x, float y);

		/**
		 * Two fingers moving: distance is the change of their spacing since the pinch began (px,
		 * positive when spreading), velocity that change per second, angle the turn in degrees.
		 */
		void onPinchZoom(float distance, float velocity, float angle);

		/** One finger dragged to x, y. */
		void onTouchMove(float x, float y);

		/** A drag released at speed, in px per second. */
		void onFling(float velocityX, float velocityY);

		/** A new touch stopped a fling. */
		void onStopFling();
	}

	private static final int NONE = 0;
	private static final int DOWN = 1;
	private static final int MOVE = 2;
	private static final int PINCH = 3;

	private final GestureHandler handler;
	private final Handler longTouchHandler = new Handler();
	private final int touchSlop;
	private final int minFlingVelocity;

	private VelocityTracker velocityTracker;
	private int mode = NONE;
	private boolean flinging;
	private float downX;
	private float downY;
	private float pinchStartDistance;
	private float pinchStartAngle;
	private float lastDistance;
	private long lastPinchTime;

	private final Runnable longTouch = new Runnable() {
		@Override
		public void run() {
			if (mode == DOWN) {
				mode = NONE;
				handler.onLongTouch(downX, downY);
			}
		}
	};

	public GestureDetector(Context context, GestureHandler handler) {
		this.handler = handler;
		ViewConfiguration config = ViewConfiguration.get(context);
		touchSlop = config.getScaledTouchSlop();
		minFlingVelocity = config.getScaledMinimumFlingVelocity();
	}

	public void onTouch(MotionEvent event) {
		if (velocityTracker == null) {
			velocityTracker = VelocityTracker.obtain();
		}
		velocityTracker.addMovement(event);

		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				if (flinging) {
					flinging = false;
					handler.onStopFling();
				}
				mode = DOWN;
				downX = event.getX();
				downY = event.getY();
				longTouchHandler.postDelayed(longTouch, ViewConfiguration.getLongPressTimeout());
				break;

			case MotionEvent.ACTION_POINTER_DOWN:
				if (event.getPointerCount() == 2) {
					longTouchHandler.removeCallbacks(longTouch);
					mode = PINCH;
					pinchStartDistance = distance(event);
					pinchStartAngle = angle(event);
					lastDistance = pinchStartDistance;
					lastPinchTime = event.getEventTime();
				}
				break;

			case MotionEvent.ACTION_MOVE:
				if (mode == PINCH && event.getPointerCount() >= 2) {
					float distance = distance(event);
					long dt = Math.max(1, event.getEventTime() - lastPinchTime);
					float velocity = (distance - lastDistance) * 1000f / dt;
					lastDistance = distance;
					lastPinchTime = event.getEventTime();
					handler.onPinchZoom(distance - pinchStartDistance, velocity, angle(event) - pinchStartAngle);
				} else if (mode == DOWN) {
					if (Math.abs(event.getX() - downX) > touchSlop || Math.abs(event.getY() - downY) > touchSlop) {
						longTouchHandler.removeCallbacks(longTouch);
						mode = MOVE;
						handler.onTouchMove(event.getX(), event.getY());
					}
				} else if (mode == MOVE) {
					handler.onTouchMove(event.getX(), event.getY());
				}
				break;

			case MotionEvent.ACTION_POINTER_UP:
				// The pinch ends with the second finger; the remaining one does not start a drag.
				if (mode == PINCH) {
					mode = NONE;
				}
				break;

			case MotionEvent.ACTION_UP:
				longTouchHandler.removeCallbacks(longTouch);
				if (mode == MOVE) {
					velocityTracker.computeCurrentVelocity(1000);
					float vx = velocityTracker.getXVelocity();
					float vy = velocityTracker.getYVelocity();
					if (Math.abs(vx) > minFlingVelocity || Math.abs(vy) > minFlingVelocity) {
						flinging = true;
						handler.onFling(vx, vy);
					}
				}
				reset();
				break;

			case MotionEvent.ACTION_CANCEL:
				longTouchHandler.removeCallbacks(longTouch);
				reset();
				break;
		}
	}

	private void reset() {
		mode = NONE;
		if (velocityTracker != null) {
			velocityTracker.recycle();
			velocityTracker = null;
		}
	}

	private static float distance(MotionEvent event) {
		float dx = event.getX(1) - event.getX(0);
		float dy = event.getY(1) - event.getY(0);
		return (float) Math.sqrt(dx * dx + dy * dy);
	}

	private static float angle(MotionEvent event) {
		return (float) Math.toDegrees(Math.atan2(event.getY(1) - event.getY(0), event.getX(1) - event.getX(0)));
	}
}
