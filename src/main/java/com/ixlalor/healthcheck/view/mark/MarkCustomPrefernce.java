/*
 * Platform Preference whose row, each time it is bound, shows the view with id divider if the
 * bound layout contains one; the four constructors only pass their arguments to Preference.
 */
package com.ixlalor.healthcheck.view.mark;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;

import com.ixlalor.healthcheck.R;

public class MarkCustomPrefernce extends Preference {
	private View mDivider;
	public MarkCustomPrefernce(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	public MarkCustomPrefernce(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public MarkCustomPrefernce(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MarkCustomPrefernce(Context context) {
		super(context);
	}

	@Override
	protected void onBindView(View view) {
		super.onBindView(view);
		// The lookup repeats on every bind because a recycled row view may differ from the last
		// one.
		mDivider = view.findViewById(R.id.divider);
		if (null != mDivider) {
			mDivider.setVisibility(View.VISIBLE);
		}
	}
}
