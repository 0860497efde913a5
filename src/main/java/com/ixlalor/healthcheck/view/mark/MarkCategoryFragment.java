/*
 * Lets the user choose which check categories to run before a complete check. Once the view
 * exists, a background task loads categories for the host intent's "type" and orders auto before
 * manu; back on the main thread, one checkbox per parent category is added to an auto and a manu
 * group, and default-checked keys are recorded in MarkedInfo. Checkbox changes, from the
 * preference listener or from drag touches routed through onItemTouch, update MarkedInfo. Its key
 * set decides whether a check may start, and its summed cost sets the reminder title. mAllCatLock
 * guards the category list and marked state across the loader, touch handling and the launch
 * thread.
 */
package com.ixlalor.healthcheck.view.mark;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ixlalor.healthcheck.HealthCheckApplication;
import com.ixlalor.healthcheck.R;
import com.ixlalor.healthcheck.checkcategory.CheckCategoryFactory;
import com.ixlalor.healthcheck.checkcategory.SimpleCheckCategory;
import com.ixlalor.healthcheck.support.widget.OPPreferenceDivider;
import com.ixlalor.healthcheck.util.DCSUtils;
import com.ixlalor.healthcheck.view.check.CompleteCheckActivity;
import com.ixlalor.lib.app.OPAlertDialog;
import com.ixlalor.lib.preference.CheckBoxPreference;
import com.ixlalor.lib.preference.Preference;
import com.ixlalor.lib.preference.PreferenceCategory;
import com.ixlalor.lib.preference.PreferenceFragment;
import com.ixlalor.lib.widget.button.OPButton;

import java.util.ArrayList;
import java.util.Iterator;

public class MarkCategoryFragment extends PreferenceFragment
		implements Preference.OnPreferenceChangeListener {
	private static final String KEY_CATEGORY_AUTO_CAT = "key_category_auto_cat";
	private static final String KEY_CATEGORY_MANU_CAT = "key_category_manu_cat";
	private static final String KEY_CATEGORY_CHECK_REMINDER = "key_reminder_pref";

	private static final int AUTO_PREF_TITLE_COUNT = 1; // "auto check items"
	private static final int MANU_PREF_TITLE_COUNT = 1; // "manu check items"
	private static final int REMIND_PREF_TITLE_COUNT = 1;
	/**
	 * Reminder floor: any positive cost up to MIN_TIME_IN_SEC seconds is shown as MIN_TIME_IN_MIN
	 * minute.
	 */
	private static final int MIN_TIME_IN_MIN = 1;
	private static final int MIN_TIME_IN_SEC = 60;

	private LoadSimpleCheckCategoriesTask mLoadCheckCategoriesTask;

	private ArrayList<SimpleCheckCategory> mAllCategories;

	private PreferenceCategory mManuPrefCategory;
	private PreferenceCategory mAutoPrefCategory;
	private Preference mCheckRemindPreCategory;
	private OPButton mMarkCompleteCheckMenu;

	private ScrollMultiChoiceListView mListView;
	private Context mContext;
	private View mEmptyView;

	private int mManuPrefCount; // manu pref count
	private int mAutoPrefCount; // auto pref count
	private int mOffSet; // auto pref count + auto and manu title counts, or 1 without auto prefs

	/**
	 * Created in the loader's doInBackground, so it is null until loading runs; updateMarkedInfo
	 * skips work while it is null.
	 */
	private MarkedInfo mMarkInfo;

	private Object mAllCatLock = new Object();
	private String checkType;

	// If nothing checked, can not start complete check
	private boolean canStartCheck = true;

	/**
	 * The context is used as the host Activity later: doInBackground casts it to read the intent's
	 * "type".
	 */
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		mContext = context;
	}

	/**
	 * Loads the preference XML, which holds the reminder preference, before inflating; the "type"
	 * argument comes from MarkCategoryActivity.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		addPreferencesFromResource(R.xml.pref_mark_category);
		checkType = (String) getArguments().get("type");
		return inflater.inflate(R.layout.fragment_mark_category, container, false);
	}

	/**
	 * initViews must run first so the loader's onPreExecute can hide the button and list it
	 * assigns.
	 */
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		initViews(view);
		initCheckList();
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	private void initViews(View container) {
		mMarkCompleteCheckMenu = container.findViewById(R.id.mark_complete_check_split_menu);
		mMarkCompleteCheckMenu.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// With nothing marked, a dialog is shown on the cached current activity; its only
				// button closes it and does nothing else.
				if (canStartCheck) {
					startCheck();
				} else {
					Activity currActivity = HealthCheckApplication.ActivityCache
							.getInstance().getCurrentActivity();
					OPAlertDialog.Builder builder = new OPAlertDialog.Builder(currActivity);
					builder.setTitle(R.string.start_complete_check_with_no_item)
							.setPositiveButton(R.string.check_first_manu_dialog_button,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
										}
									});
					builder.show();
				}
			}
		});

		// The fragment layout's list must be a ScrollMultiChoiceListView, or this cast fails.
		mListView = (ScrollMultiChoiceListView) getListView();
		mCheckRemindPreCategory = (Preference) findPreference(KEY_CATEGORY_CHECK_REMINDER);
	}

	/**
	 * The two groups are only created here; initPreferenceCategory attaches each one to the screen
	 * only when it has categories.
	 */
	private void initCheckList() {
		mAutoPrefCategory = new PreferenceCategory(mContext);
		mAutoPrefCategory.setKey(KEY_CATEGORY_AUTO_CAT);
		mAutoPrefCategory.setTitle(R.string.auto_check);
		mManuPrefCategory = new PreferenceCategory(mContext);
		mManuPrefCategory.setKey(KEY_CATEGORY_MANU_CAT);
		mManuPrefCategory.setTitle(R.string.manu_check);

		mLoadCheckCategoriesTask = new LoadSimpleCheckCategoriesTask();
		mLoadCheckCategoriesTask.execute();
	}

	/**
	 * Returning true lets the checkbox keep its new value; values that are not Boolean are
	 * accepted without touching MarkedInfo.
	 */
	@Override
	public boolean onPreferenceChange(Preference pref, Object newValue) {
		if (newValue instanceof Boolean) {
			synchronized (mAllCatLock) {
				updateMarkedInfo(pref, (Boolean) newValue);
			}
		}
		return true;
	}

	/**
	 * Runs on a worker thread. A category counts as marked when its own key or its parent key is
	 * in MarkedInfo, so children follow their parent checkbox. Bit 1 of markFlag stays set only if
	 * every auto category is marked and bit 2 only if every non-auto one is; e.g. one unmarked
	 * manu category gives 3 & ~2 = 1.
	 */
	private void startCheck() {
		new Thread() {
			@Override
			public void run() {
				synchronized (mAllCatLock) {
					ArrayList<String> markKeys = new ArrayList<>();
					int markFlag = 3;
					for (SimpleCheckCategory cat : mAllCategories) {
						if (mMarkInfo.contains(cat.getKey())
								|| mMarkInfo.contains(cat.getParentKey())) {
							markKeys.add(cat.getKey());
						} else {
							if (cat.getCategoryType() == SimpleCheckCategory.TYPE_ATUO) {
								markFlag &= ~1;
							} else {
								markFlag &= ~2;
							}
						}
					}
					if (markKeys != null) {
						startCheckActivity(markFlag, markKeys);
						DCSUtils.nearmeStaticOnCommonStartCheck(mContext, markFlag,
								mMarkInfo.mMarkedKeys);
					}
				}
			}
		}.start();
	}

	/**
	 * Maps list positions onto checkboxes. With 3 auto prefs mOffSet is 5: positions 2 to 4 are
	 * auto prefs 0 to 2, position 6 onward is manu pref 0 onward, and 0, 1 and 5 are ignored.
	 * Without auto prefs mOffSet is 1, manu prefs start at position 2 and the auto branch never
	 * runs.
	 */
	public void onItemTouch(int position, View v) {
		synchronized (mAllCatLock) {
			if (position >= mOffSet + 1) {
				int prefPos = position - (mOffSet + 1);
				if (prefPos < 0 || prefPos >= mManuPrefCount) {
					return;
				}
				CheckBoxPreference pref = (CheckBoxPreference) mManuPrefCategory.getPreference(prefPos);
				// Only the first item reached since ACTION_DOWN is toggled here; setTouchState
				// then records the new state, so isFirstTouch is false for later items in the same
				// gesture.
				if (null != pref && mListView.isFirstTouch()) {
					boolean isChecked = switchPrefrenceChecked(pref);
					updateMarkedInfo(pref, isChecked);
					mListView.setTouchState(isChecked);
				}
			} else if (position < mOffSet && mOffSet > 1) {
				int prefPos = position - 2;
				if (prefPos < 0 || prefPos >= mAutoPrefCount) {
					return;
				}
				CheckBoxPreference pref = (CheckBoxPreference) mAutoPrefCategory.getPreference(prefPos);
				if (null != pref && mListView.isFirstTouch()) {
					boolean isChecked = switchPrefrenceChecked(pref);
					updateMarkedInfo(pref, isChecked);
					mListView.setTouchState(isChecked);
				}
			}
		}
	}

	/**
	 * An empty or null list adds nothing, not even the group title or divider. The list is cloned
	 * so filtering leaves the caller's list intact; a category survives if its parent key is empty
	 * or equals its own key. The group is put on the screen before its checkboxes are added, and a
	 * divider follows it.
	 */
	private void initPreferenceCategory(ArrayList<SimpleCheckCategory> cats, PreferenceCategory pc) {
		if (cats == null || cats.size() == 0) {
			return;
		}
		// Keep only parent categories
		ArrayList<SimpleCheckCategory> parentCats = null;
		parentCats = (ArrayList<SimpleCheckCategory>) cats.clone();
		Iterator<SimpleCheckCategory> i = parentCats.iterator();
		while (i.hasNext()) {
			SimpleCheckCategory category = i.next();
			if (TextUtils.isEmpty(category.getParentKey())
					|| TextUtils.equals(category.getKey(), category.getParentKey())) {
				//remain parent item
			} else {
				i.remove();
			}
		}
		getPreferenceScreen().addPreference(pc);
		int count = 0;
		if (parentCats.size() == 1) {
			SimpleCheckCategory cat = parentCats.get(0);
			CheckBoxPreference pref = new CheckBoxPreference(mContext);
			initPreference(cat, pref);
			pc.addPreference(pref);
		} else {
			for (SimpleCheckCategory cat : parentCats) {
				CheckBoxPreference pref = new CheckBoxPreference(mContext);
				if (0 == count) { // first one
				} else if (count == (parentCats.size() - 1)) { // last one
				} else { // middle one
				}
				count++;
				initPreference(cat, pref);
				pc.addPreference(pref);
			}
		}

		OPPreferenceDivider divider = new OPPreferenceDivider(mContext);
		getPreferenceScreen().addPreference(divider);
	}

	/**
	 * Not persistent, so each load starts from the category's default check state rather than a
	 * saved value. Default-checked keys enter MarkedInfo with their cost passed directly.
	 */
	private void initPreference(SimpleCheckCategory category, CheckBoxPreference pref) {
		pref.setPersistent(false);
		if (null != category) {
			String title = category.getParentCatTitle();
			String summary = category.getParentCatSummary();
			String key = category.getKey();
			if (!TextUtils.isEmpty(title)) {
				pref.setTitle(title);
			}
			if (!TextUtils.isEmpty(summary)) {
				pref.setSummary(summary);
			}
			if (!TextUtils.isEmpty(key)) {
				pref.setKey(key);
			}
			pref.setChecked(category.getIsDefaultCheck());
			pref.setOnPreferenceChangeListener(this);
			if (category.getIsDefaultCheck()) {
				mMarkInfo.add(key, category.getCostTime());
			}
		}
	}

	private void addTailPreferenceCategory() {
		PreferenceCategory category = new PreferenceCategory(mContext);
		getPreferenceScreen().addPreference(category);
	}

	/**
	 * Converts the summed cost to minutes and formats the plural reminder title; nothing changes
	 * if the XML had no reminder preference.
	 */
	private void updateCheckReminder(int time) {
		int timeInMin = getCheckReminderTime(time);
		if (null != mCheckRemindPreCategory) {
			String reminderStr = mContext.getResources().getQuantityString(
					R.plurals.check_reminder_time, timeInMin, timeInMin);
			mCheckRemindPreCategory.setTitle(mContext.getString(R.string.check_reminder, reminderStr));
		}
	}

	/**
	 * Inverts the checkbox and returns the new state; a null preference returns true and changes
	 * nothing.
	 */
	private boolean switchPrefrenceChecked(CheckBoxPreference pref) {
		boolean isChecked = true;
		if (null != pref) {
			isChecked = !pref.isChecked();
			pref.setChecked(isChecked);
		}
		return isChecked;
	}

	/**
	 * After adding or removing the key, canStartCheck and the reminder title are recomputed from
	 * the current marked set.
	 */
	private void updateMarkedInfo(Preference preference, Boolean isChecked) {
		String key = preference.getKey();
		if (null != key && null != mMarkInfo) {
			if (isChecked) {
				mMarkInfo.add(key);
			} else {
				mMarkInfo.remove(key);
			}
			if (mMarkInfo.size() == 0) {
				canStartCheck = false;
			} else {
				canStartCheck = true;
			}
			updateCheckReminder(mMarkInfo.getCostTime());
		}
	}

	/**
	 * Keeps its own auto and manu lists so onPostExecute can build the groups from the split
	 * without filtering mAllCategories again.
	 */
	private class LoadSimpleCheckCategoriesTask extends AsyncTask<Void, Void, Void> {
		private ArrayList<SimpleCheckCategory> autoCats = new ArrayList<>();
		private ArrayList<SimpleCheckCategory> manuCats = new ArrayList<>();

		@Override
		protected void onPreExecute() {
			if (mMarkCompleteCheckMenu != null) {
				mMarkCompleteCheckMenu.setVisibility(View.GONE);
			}
			if (mListView != null) {
				mListView.setVisibility(View.GONE);
			}
			if (mEmptyView != null) {
				mEmptyView.setVisibility(View.VISIBLE);
			}
		}

		@Override
		protected Void doInBackground(Void... voids) {
			// mContext must be an Activity here; its intent's "type" selects the category set.
			CheckCategoryFactory checkCategoryFactory = CheckCategoryFactory
					.getSingelInstance(mContext.getApplicationContext(),((Activity)mContext).getIntent()
							.getStringExtra("type"));
			mAllCategories = checkCategoryFactory.getSimpleCheckCategories();
			// A fresh MarkedInfo is ready before onPostExecute builds checkboxes that add default
			// keys to it.
			mMarkInfo = new MarkedInfo();
			synchronized (mAllCatLock) {
				// reorder mAllCategories: auto categories first, then manu categories
				for (SimpleCheckCategory category : mAllCategories) {
					if (category.getCategoryType() == SimpleCheckCategory.TYPE_ATUO) {
						autoCats.add(category);
					} else if (category.getCategoryType() == SimpleCheckCategory.TYPE_MANU) {
						manuCats.add(category);
					}
				}
				// Refilled in place, so mAllCategories stays the same list object; categories that
				// are neither auto nor manu drop out of it.
				mAllCategories.clear();
				mAllCategories.addAll(autoCats);
				mAllCategories.addAll(manuCats);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void aVoid) {
			// The preferences are built here, on the main thread that owns the list.
			synchronized (mAllCatLock) {
				// create auto and manu checked categories
				initPreferenceCategory(autoCats, mAutoPrefCategory);
				initPreferenceCategory(manuCats, mManuPrefCategory);
				// Counts are read after building and feed mOffSet; e.g. 4 auto prefs give 4 + 1 +
				// 1 = 6.
				mAutoPrefCount = mAutoPrefCategory.getPreferenceCount();
				mManuPrefCount = mManuPrefCategory.getPreferenceCount();
				if (mAutoPrefCount == 0) {
					mOffSet = 1;
				} else {
					mOffSet = mAutoPrefCount + AUTO_PREF_TITLE_COUNT + MANU_PREF_TITLE_COUNT;
				}
				// Defaults alone decide the initial state; no default-checked category blocks
				// starting.
				canStartCheck = mMarkInfo.size() > 0;
			}
			if (mMarkCompleteCheckMenu != null) {
				mMarkCompleteCheckMenu.setVisibility(View.VISIBLE);
			}
			if (mListView != null) {
				mListView.setVisibility(View.VISIBLE);
			}
			if (mEmptyView != null) {
				mEmptyView.setVisibility(View.GONE);
			}
			updateCheckReminder(mMarkInfo.getCostTime());
		}
	}

	/**
	 * Marked keys plus their summed cost time. Duplicate adds and removals of absent keys are
	 * ignored, so the sum matches the key set. add(key) and remove(key) look up cost from the
	 * first category in mAllCategories with that key; an unknown key changes the key set but not
	 * the sum.
	 */
	class MarkedInfo {
		ArrayList<String> mMarkedKeys = new ArrayList<String>();
		int mCostTime = 0;

		MarkedInfo() {
		}

		void add(String key, int costTime) {
			if (!mMarkedKeys.contains(key)) {
				mMarkedKeys.add(key);
				mCostTime += costTime;
			}
		}

		void add(String key) {
			if (!mMarkedKeys.contains(key)) {
				mMarkedKeys.add(key);
				for (SimpleCheckCategory cat : mAllCategories) {
					if (null != cat &&
							TextUtils.equals(cat.getKey(), key)) {
						mCostTime += cat.getCostTime();
						break;
					}
				}
			}
		}

		void remove(String key, int costTime) {
			if (mMarkedKeys.contains(key)) {
				mMarkedKeys.remove(key);
				mCostTime -= costTime;
			}
		}

		void remove(String key) {
			if (mMarkedKeys.contains(key)) {
				mMarkedKeys.remove(key);
				for (SimpleCheckCategory cat : mAllCategories) {
					if (null != cat &&
							TextUtils.equals(cat.getKey(), key)) {
						mCostTime -= cat.getCostTime();
						break;
					}
				}
			}
		}

		boolean contains(String key) {
			return mMarkedKeys.contains(key);
		}

		int size() {
			return mMarkedKeys.size();
		}

		int getCostTime() {
			return mCostTime;
		}
	}

	/**
	 * 0 stays 0; 1 to 60 becomes 1; larger values round to the nearest minute, e.g. 150 gives (150
	 * + 30) / 60 = 3 and 89 gives 119 / 60 = 1.
	 */
	private int getCheckReminderTime(int time) {
		if (time == 0) {
			return 0;
		} else if (time <= MIN_TIME_IN_SEC) {
			return MIN_TIME_IN_MIN;
		}
		return (time + MIN_TIME_IN_SEC / 2) / MIN_TIME_IN_SEC;
	}

	/**
	 * Passes the flag, marked keys and type to CompleteCheckActivity, then finishes the host
	 * activity so Back does not return to this screen.
	 */
	private void startCheckActivity(int flag, ArrayList<String> keys) {
		Intent i = new Intent();
		i.setClass(mContext, CompleteCheckActivity.class);
		i.putExtra("navigate_title_id", R.string.op_app_name);
		i.putExtra("mark_cat_flag", flag);
		i.putExtra("mark_cat_keys", keys);
		i.putExtra("type", checkType);
		mContext.startActivity(i);
		Activity pActivity = getActivity();
		if (null != pActivity) {
			pActivity.finish();
		}
	}
}
