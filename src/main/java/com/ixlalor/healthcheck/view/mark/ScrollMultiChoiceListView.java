/*
 * ListView that remembers, per touch gesture, whether the first item touched was checked or
 * unchecked. An ACTION_DOWN passing through onInterceptTouchEvent clears the state. A caller
 * checks isFirstTouch, toggles an item, then records the result with setTouchState, so later items
 * in the same drag can be compared through isTouchStateEqualWith.
 */
package com.ixlalor.healthcheck.view.mark;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

public class ScrollMultiChoiceListView extends ListView {

	private static final int SELECTED_INVALID = -1;
	private static final int SELECTED_TRUE = 0;
	private static final int SELECTED_FALSE = 1;
	private int mTouchState = SELECTED_INVALID;

	public ScrollMultiChoiceListView(Context context) {
		super(context);
	}

	public ScrollMultiChoiceListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ScrollMultiChoiceListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev){
		if(ev.getAction() == MotionEvent.ACTION_DOWN){
			mTouchState = SELECTED_INVALID;
		}
		return super.onInterceptTouchEvent(ev);
	}

	public boolean isFirstTouch() {
		return mTouchState == SELECTED_INVALID;
	}

	/**
	 * Returns false while no state is recorded; otherwise true only when isChecked matches the
	 * state set by the first toggle of the gesture.
	 */
	public boolean isTouchStateEqualWith(boolean isChecked) {
		if (mTouchState == SELECTED_TRUE) {
			return isChecked;
		} else if (mTouchState == SELECTED_FALSE) {
			return !isChecked;
		} else {
			return false;
		}
	}

	public void setTouchState(boolean isChecked) {
		if (isChecked) {
			mTouchState = SELECTED_TRUE;
		} else {
			mTouchState = SELECTED_FALSE;
		}
	}
}
