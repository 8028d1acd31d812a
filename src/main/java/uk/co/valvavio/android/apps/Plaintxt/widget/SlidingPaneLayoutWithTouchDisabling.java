/*
 * Lets touch-driven pane sliding be switched off at runtime: setTouchToSlideEnabled stores a flag,
 * and onTouchEvent checks it on every event, passing events to SlidingPaneLayout only while it is
 * true.
 */
package uk.co.valvavio.android.apps.Plaintxt.widget;

import android.content.Context;
import android.support.v4.widget.SlidingPaneLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class SlidingPaneLayoutWithTouchDisabling extends SlidingPaneLayout {

	/**
	 * Starts true, so the layout acts like a plain SlidingPaneLayout until disabled.
	 */
	private boolean mIsTouchToSlideEnabled = true;
	
	public SlidingPaneLayoutWithTouchDisabling(Context context) {
		super(context);
	}

	public SlidingPaneLayoutWithTouchDisabling(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SlidingPaneLayoutWithTouchDisabling(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	/**
	 * When disabled, returning false reports the event unhandled and skips the parent's handling.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// If touch to slide enabled, call super method
		return (mIsTouchToSlideEnabled ? super.onTouchEvent(event) : false);
	}
	
	public void setTouchToSlideEnabled(boolean isEnabled) {
		mIsTouchToSlideEnabled = isEnabled;
	}
    
	/**
	 * Returns the stored flag; the parameter is not read.
	 */
	public boolean getTouchToSlideEnabled(boolean isEnabled) {
		return mIsTouchToSlideEnabled;
	}
	
}
