/*
 * Hosts the category-marking screen: on creation it sets its layout, copies the "type" intent
 * extra into a new argument bundle and places a MarkCategoryFragment in the window's root content
 * view, where the fragment reads that type back in onCreateView.
 */
package com.ixlalor.healthcheck.view.mark;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;

import com.ixlalor.healthcheck.R;
import com.ixlalor.healthcheck.view.BaseActivity;

public class MarkCategoryActivity extends BaseActivity {
	private static final String TAG = "MarkCategoryActivity";

	private MarkCategoryFragment mMarkCategoryFragment;
	private String checkType;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mark_category);
		initFragment();
	}

	private void initFragment() {
		if (null == mMarkCategoryFragment) {
			mMarkCategoryFragment = new MarkCategoryFragment();
		}

		checkType = getIntent().getStringExtra("type");
		Bundle bundle = new Bundle();
		bundle.putString("type", checkType);
		mMarkCategoryFragment.setArguments(bundle);

		FragmentManager fm = getFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		// Replacing android.R.id.content puts the fragment over the whole window rather than into
		// a container from the layout.
		ft.replace(android.R.id.content, mMarkCategoryFragment);
		ft.commit();
	}
}
