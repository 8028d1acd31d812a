/*
 * Keeps a checked flag and turns it into android's state_checked entry in the view's drawable
 * state. A list in a choice mode calls setChecked or toggle, and refreshDrawableState then
 * rebuilds the state through onCreateDrawableState.
 */
package uk.co.valvavio.android.apps.Plaintxt.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.RelativeLayout;

/**
 * A RelativeLayout that a ListView's choice mode can tick. Its drawable state carries the tick,
 * so a background selector shows it.
 */
public class CheckableRelativeLayout extends RelativeLayout implements Checkable {

	private static final int[] CHECKED_STATE_SET = { android.R.attr.state_checked };

	private boolean mIsChecked = false;

	public CheckableRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean isChecked() {
		return mIsChecked;
	}

	@Override
	public void setChecked(boolean checked) {
		// Only a real change refreshes the drawable state, so setting the same value again does no
		// redraw work.
		if (mIsChecked != checked) {
			mIsChecked = checked;
			refreshDrawableState();
		}
	}

	@Override
	public void toggle() {
		setChecked(!mIsChecked);
	}

	@Override
	protected int[] onCreateDrawableState(int extraSpace) {
		// Asks the parent for one spare slot so that mergeDrawableStates has room for
		// state_checked; without it the merge would run past the end of the array.
		final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
		if (mIsChecked) {
			mergeDrawableStates(drawableState, CHECKED_STATE_SET);
		}
		return drawableState;
	}
}
