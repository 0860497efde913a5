/*
 * Shows the category currently running in a comprehensive check and lets the user act on it.
 * CheckCategoryManager supplies the current category and its index, and CheckDataHolder supplies
 * the display data for that index. The view has three parts: a header with category info and a
 * skip control, one preference row per check item showing its result label, and, for categories
 * that name custom views, one custom view added as a list footer with an action panel or start
 * button. Once check data has been initialised, the fragment registers with the holder for
 * category, item and data updates. Those callbacks post messages to MyHandler, which applies them.
 * A category change rebuilds all three parts through refreshViews.
 */
package com.ixlalor.healthcheck.view.check;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.ixlalor.healthcheck.HealthCheckApplication;
import com.ixlalor.healthcheck.R;
import com.ixlalor.healthcheck.categories.screen.LCDCheckActivity;
import com.ixlalor.healthcheck.categories.screen.MultiTouchCheckActivity;
import com.ixlalor.healthcheck.checkcategory.CheckCategory;
import com.ixlalor.healthcheck.checkitem.CheckItem;
import com.ixlalor.healthcheck.checkitem.ICheckResultCallback;
import com.ixlalor.healthcheck.checkmanager.CheckCategoryManager;
import com.ixlalor.healthcheck.checkmanager.CheckDataHolder;
import com.ixlalor.healthcheck.checkmanager.ICheckCategoryUpdate;
import com.ixlalor.healthcheck.checkmanager.ICheckDataInitFinished;
import com.ixlalor.healthcheck.checkmanager.ICheckDataUpdate;
import com.ixlalor.healthcheck.checkmanager.ICheckItemUpdate;
import com.ixlalor.healthcheck.checkresult.CheckResult;
import com.ixlalor.healthcheck.support.widget.OPPreferenceDivider;
import com.ixlalor.healthcheck.util.ColorLog;
import com.ixlalor.healthcheck.util.StaticHandler;
import com.ixlalor.healthcheck.util.Utils;
import com.ixlalor.lib.preference.Preference;
import com.ixlalor.lib.preference.PreferenceCategory;
import com.ixlalor.lib.preference.PreferenceFragment;
import com.ixlalor.lib.widget.button.OPButton;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;

/**
 * The three interface methods are the entry points from CheckDataHolder. Each first checks that
 * the reporting category key matches the key of the current category's data, and drops the update
 * if it does not.
 */
public class CompleteCheckFragment2 extends PreferenceFragment implements ICheckItemUpdate,
        ICheckCategoryUpdate, ICheckDataUpdate {

    private static final String TAG = "CompleteCheckFragment2";

    /**
     * Keys for the Bundle attached to handler messages; the sender and MyHandler.handleMessage
     * must use the same constant.
     */
    private static final String CAT_KEY = "cat_key";
    private static final String ITEM_KEYS = "item_keys";
    private static final String ITEM_INDEX = "item_index";
    private static final String ITEM_RESULT = "item_result";
    private static final String ITEM_TYPE = "item_type";
    private static final String ITEM_RESULT_TYPE = "item_result_type";

    /**
     * Values of Message.what that MyHandler.handleMessage switches on.
     */
    private static final int MSG_UPDATE_ITEM = 0;
    private static final int MSG_ADD_NEW_ITEM = 1;
    private static final int MSG_UPDATE_CATEGORY = 2;
    private static final int MSG_UPDATE_CUSTOM_VIEW = 3;

    private Context mContext;
    private View actionPanelView;
    private OPButton mPositiveView;
    private OPButton mNegativeView;
    private OPButton mNeutralView;
    private OPButton mStartCheckButton;
    private View mView;
    private CheckCategoryManager mCheckCategoryManager;
    private CheckDataHolder mCheckDataHolder;
    private String checkType;
    private CompleteCheckInfoView mCompleteCheckInfoView;
    private List<Preference> mCheckItemPreferenceList;
    private MyHandler mHandler;
    /**
     * The custom view currently attached as a list footer. It is kept so refreshCustomView can
     * remove it before adding the next one, and so MSG_UPDATE_CUSTOM_VIEW can push data into it.
     */
    private BaseCustomView mCustomView;
    private View mFootGapView1, mFootGapView2;
    private PreferenceCache mPreferenceCache;

    /**
     * Parent keys of categories that get no item rows and have their skip control hidden. Each
     * entry is compared against CheckCategory.getParentKey() of the current category.
     */
    ArrayList<String> sofewareCategoryKey = new ArrayList<>();


    /**
     * Both singletons and the handler are set up here, before any view exists, because every later
     * lifecycle step and every listener callback uses them.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mContext = context;
        mCheckCategoryManager = CheckCategoryManager.getSingelInstance(mContext);
        mCheckDataHolder = CheckDataHolder.getSingelInstance(mContext);
        mPreferenceCache = new PreferenceCache();
        mHandler = new MyHandler(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sofewareCategoryKey.add("cat_heating");
        sofewareCategoryKey.add("cat_power_consumption");
        sofewareCategoryKey.add("cat_stability");
        sofewareCategoryKey.add("cat_bluetooth");
        sofewareCategoryKey.add("cat_wifi");
        sofewareCategoryKey.add("cat_phone");
        sofewareCategoryKey.add("cat_mobile_network");
        sofewareCategoryKey.add("cat_unlock");
        sofewareCategoryKey.add("cat_other");
        // Loads the preference screen before any refresh, because later refreshes call
        // getPreferenceScreen().
        addPreferencesFromResource(R.xml.pref_complete_check);
        // Requires arguments carrying a "type" entry; if getArguments() returns null, this line
        // throws.
        checkType = (String) getArguments().get("type");
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The root view is inflated once and reused if the view is recreated, but its buttons are
        // looked up and their listeners reattached on every call.
        if (mView == null) {
            mView = inflater.inflate(R.layout.fragment_complete_check, container, false);
        }
        mPositiveView = mView.findViewById(R.id.positive_view);
        mNegativeView = mView.findViewById(R.id.negative_view);
        mNeutralView = mView.findViewById(R.id.neutral_view);
        actionPanelView = mView.findViewById(R.id.action_panel);
        mStartCheckButton = mView.findViewById(R.id.screen_check_start);
        // Reports the value of onPositiveResult to the current item's result callback. If no item
        // currently has a callback, the click does nothing.
        mPositiveView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ICheckResultCallback resultCallback = getResultCallback();
                int result = onPositiveResult();
                if (resultCallback != null) {
                    resultCallback.onResultCallback(result);
                }
            }
        });
        mNegativeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ICheckResultCallback resultCallback = getResultCallback();
                int result = onNegativeResult();
                if (resultCallback != null) {
                    resultCallback.onResultCallback(result);
                }
            }
        });
        // The neutral button reports no result; it only launches the screen check activity through
        // onNeutralAction.
        mNeutralView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onNeutralAction();
            }
        });
        return mView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Registration with the data holder waits until the manager reports that check data is
        // initialised, so no item or category update reaches this fragment before the data it
        // reads exists.
        mCheckCategoryManager.registerCheckDataInitFinishedListener(new ICheckDataInitFinished() {
            @Override
            public void onCheckDataInitFinished() {
                mCheckDataHolder.registCheckCategoryUpdate(CompleteCheckFragment2.this);
                mCheckDataHolder.registCheckItemUpdate(CompleteCheckFragment2.this);
                mCheckDataHolder.registCheckDataUpdate(CompleteCheckFragment2.this);
                refreshViews();
            }
        });
    }


    @Override
    public void onResume() {
        super.onResume();
        // Refreshing on resume picks up progress made while paused, for example after a check
        // activity started from this fragment returns.
        refreshViews();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // The unregister calls take no argument, so they clear whatever listener the holder has
        // for each kind of update.
        mCheckDataHolder.unregistCheckCategoryUpdate();
        mCheckDataHolder.unregistCheckItemUpdate();
        mCheckDataHolder.unregistCheckDataUpdate();
    }

    /**
     * Builds the header first, then the item rows, then the custom footer; each step reads the
     * current category index from the manager on its own.
     */
    private void refreshViews() {
        refreshCheckCategoryInfo();
        refreshPrefCheckItems();
        refreshCustomView();
    }

    /**
     * Does nothing until refreshCheckCategoryInfo has created the header view.
     */
    private void refreshProgressScan(int type) {
        if (mCompleteCheckInfoView == null) {
            return;
        }
        mCompleteCheckInfoView.setCheckProgressBar(type);
    }

    /**
     * Creates the header on the first call and adds it as a non-selectable list header. Later
     * calls reuse it: they make the skip control visible, hide it again for software categories,
     * and refill it with the current data. For example, with parent key "cat_wifi" the loop
     * matches and the skip control is hidden.
     */
    private void refreshCheckCategoryInfo() {
        ListView listView = getListView();
        int catIndex = mCheckCategoryManager.getCurrentCheckCatIndex();
        CheckCategory checkCategory = mCheckCategoryManager.getCurrentCheckCategory();
        // Falls back to item 0 when there is no current category.
        int itemIndex = 0;
        if (checkCategory != null) {
            itemIndex = checkCategory.getCurrentCheckItemIndex();
        }
        if (mCompleteCheckInfoView == null) {
            mCompleteCheckInfoView = new CompleteCheckInfoView(mContext);
            mCompleteCheckInfoView.fillCheckData(mCheckDataHolder.getCheckData(catIndex), itemIndex);
            mCompleteCheckInfoView.setOnClickJumpListener(new CompleteCheckInfoView.IOnClickSkipListener() {
                @Override
                public void onSkip() {
                    // Skipping is delegated to the manager; the view then changes through the
                    // category update callbacks.
                    mCheckCategoryManager.skipCheck();
                }
            });
            listView.addHeaderView(mCompleteCheckInfoView,null,false);
        }else {
            // software categories cannot be skipped; the others (after them in a comprehensive
            // check) can
            mCompleteCheckInfoView.findViewById(R.id.check_cat_skip).setVisibility(View.VISIBLE);
            for (int i = 0; i < sofewareCategoryKey.size(); i++) {
                if (checkCategory != null && TextUtils.equals(sofewareCategoryKey.get(i), checkCategory.getParentKey())) {
                    mCompleteCheckInfoView.setCheckCatSkipGone();
                    continue;
                }
            }
            mCompleteCheckInfoView.fillCheckData(mCheckDataHolder.getCheckData(catIndex), itemIndex);
        }
    }

    private void refreshPrefCheckItems() {
        CheckCategory checkCategory = mCheckCategoryManager.getCurrentCheckCategory();
        // With no current category (before the check data is initialised, or after the check
        // ends) the rows are left as they are.
        if (checkCategory == null) {
            return;
        }
        // Software categories show no per-item preferences; the rows of an earlier category are
        // cleared before returning, so later item updates find none.
        for (int i = 0; i < sofewareCategoryKey.size(); i++) {
            if (TextUtils.equals(sofewareCategoryKey.get(i), checkCategory.getParentKey())) {
                getPreferenceScreen().removeAll();
                mCheckItemPreferenceList = null;
                return ;
            }
        }
        int catIndex = mCheckCategoryManager.getCurrentCheckCatIndex();
        CompleteCheckData checkData = mCheckDataHolder.getCheckData(catIndex);
        if(mPreferenceCache == null) {
            mPreferenceCache = new PreferenceCache();
        }
        // Rewinds the loading-preference pool and resets its entries before the screen is emptied.
        mPreferenceCache.clearAndRetainData();
        getPreferenceScreen().removeAll();
        // With no item data, the screen stays empty after removeAll.
        if (checkData == null || checkData.mCheckItemDataList == null || checkData.mCheckItemDataList.size() <= 0) {
            return;
        }
        if (mCheckItemPreferenceList == null) {
            mCheckItemPreferenceList = new ArrayList<>();
        } else {
            mCheckItemPreferenceList.clear();
        }
        if (checkData.mCheckItemDataList.size() == 1) {
            InProcessPreference preference = new InProcessPreference(mContext);
            preference.setSelectable(false);
            // The single-item case reads its data through the holder by index 0 rather than from
            // the list. If that lookup fails, the screen is left empty and
            // mCheckItemPreferenceList stays cleared.
            CompleteCheckData.CheckItemData itemData = mCheckDataHolder.getCheckItemData(catIndex, 0);
            if (itemData == null) {
                ColorLog.i("CompleteCheckFragment2", "refreshPrefCheckItems failed! checkItemData is null! catIndex="+catIndex+" itemIndex=0");
                return;
            }
            preference.setTitle(itemData.mCheckItemTitle);
            CompleteCheckData.CheckResult checkResult = itemData.mCheckResult;
            if (checkResult != null) {
                preference.setSummary(checkResult.mResultLabel);
            }
            // Row i of mCheckItemPreferenceList matches item i, which MSG_UPDATE_ITEM relies on.
            // Dividers go on the screen only, so with three items the screen holds six preferences
            // and the list holds three.
            mCheckItemPreferenceList.add(preference);
            getPreferenceScreen().addPreference(preference);
            OPPreferenceDivider preferenceDivider = new OPPreferenceDivider(mContext);
            getPreferenceScreen().addPreference(preferenceDivider);
        }else {
            int index = 0;
            // Rows follow the order of mCheckItemDataList, keeping list position equal to item
            // index.
            for (CompleteCheckData.CheckItemData checkItem : checkData.mCheckItemDataList) {
                InProcessPreference preference = new InProcessPreference(mContext);
                preference.setSelectable(false);
                index++;
                preference.setTitle(checkItem.mCheckItemTitle);
                CompleteCheckData.CheckResult checkResult = checkItem.mCheckResult;
                if (checkResult != null) {
                    preference.setSummary(checkResult.mResultLabel);
                }
                mCheckItemPreferenceList.add(preference);
                getPreferenceScreen().addPreference(preference);
                OPPreferenceDivider preferenceDivider = new OPPreferenceDivider(mContext);
                getPreferenceScreen().addPreference(preferenceDivider);
            }
        }
    }

    private void refreshCustomView() {
        // Returns early when there is no data for the current index, leaving the previous footer
        // and button state untouched.
        int catIndex = mCheckCategoryManager.getCurrentCheckCatIndex();
        CompleteCheckData checkData = mCheckDataHolder.getCheckData(catIndex);
        if(checkData == null) {
            ColorLog.e(TAG, "refreshCustomView failed! checkData is null!");
            return;
        }
        ListView listView = getListView();
        // Hides the action panel and start button and detaches the old footers before deciding
        // what the new category needs. A category without custom views therefore ends with no
        // footer and no buttons shown.
        if (actionPanelView != null) {
            actionPanelView.setVisibility(View.GONE);
        }
        if (mStartCheckButton != null) {
            mStartCheckButton.setVisibility(View.GONE);
        }
        if (mCustomView != null) {
            listView.removeFooterView(mCustomView);
        }
        if (mFootGapView1 != null) {
            listView.removeFooterView(mFootGapView1);
        }
        if (mFootGapView2 != null) {
            listView.removeFooterView(mFootGapView2);
        }
        if (checkData.mCustomViewNameList != null && checkData.mCustomViewNameList.size() > 0) {
            String custom_name = null;
            ArrayList<BaseCustomView> customViews = new ArrayList<>();
            // Each name is instantiated by reflection. A name whose class is missing, lacks a
            // (Context) constructor, or is not a BaseCustomView is logged and skipped. For names
            // [A, B] where A fails, only B is created, custom_name becomes B, and B is shown.
            for (String customName : checkData.mCustomViewNameList) {
                BaseCustomView customView = null;
                try {
                    // custom views are created by class name with a (Context) constructor
                    Class<?> cls = Class.forName(customName);
                    Constructor<?> constructor = cls.getConstructor(Context.class);
                    customView = (BaseCustomView) constructor.newInstance(mContext);
                } catch (Exception e) {
                    e.printStackTrace();
                    ColorLog.e(TAG, "customView create failed: " + customName + " e=" + e.toString());
                }
                if (customView != null) {
                    if (custom_name == null) {
                        custom_name = customName;
                    }
                    customViews.add(customView);
                }
            }
            if (customViews == null || customViews.size() == 0) {
                ColorLog.e(TAG, "category " + checkData.mKey + " create customView failed");
                return;
            }
            if (customViews.size() > 1) {
                ColorLog.w(TAG, "category " + checkData.mKey + " has " + customViews.size() + " custView, just use first");
            }
            // custom_name holds the name of the first view created, the one shown, so the action
            // panel is set up for that view.
            if (custom_name != null) {
                refreshActionPanel(custom_name);
            }
            // Only the first created view is attached, followed by a gap view inflated from the
            // category gap layout as a second footer.
            mCustomView = customViews.get(0);
            listView.addFooterView(mCustomView, null, false);
            mFootGapView2 = LayoutInflater.from(mContext).inflate(R.layout.pref_category_gap_layout, listView, false);
            listView.addFooterView(mFootGapView2, null, false);
        }
    }

    /**
     * Chooses controls by substring of the custom view's class name. Names containing ".screen."
     * get the single start button; all others get the positive, negative and neutral panel.
     * Further name matches then set the start button's click action or relabel the positive and
     * negative buttons. More than one block can match the same name.
     */
    public void refreshActionPanel(String custom_name) {
        if (custom_name.contains(".screen.")) {
            mStartCheckButton.setVisibility(View.VISIBLE);
        } else {
            actionPanelView.setVisibility(View.VISIBLE);
        }
        // When a live current activity exists, the check activity is started for result with
        // CompleteCheckActivity.REQUEST_CODE_ACTIVITY_CHECK. If the cached activity is missing,
        // finishing or destroyed, it falls back to a plain start from mContext, which returns no
        // result.
        if (custom_name.contains("MultiTouchCustomView")) {
            Utils.resizeSuitableFontSize(mContext, mStartCheckButton, 4);
            if (mStartCheckButton != null) {
                mStartCheckButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent i = new Intent(mContext, MultiTouchCheckActivity.class);
                        Activity activity = HealthCheckApplication.ActivityCache.getInstance().getCurrentActivity();
                        if (activity == null || (activity != null && (activity.isFinishing() || activity.isDestroyed()))) {
                            mContext.startActivity(i);
                        } else {
                            activity.startActivityForResult(i, CompleteCheckActivity.REQUEST_CODE_ACTIVITY_CHECK);
                        }
                    }
                });
            }
        }
        if (custom_name.contains("LCDRGBCustomView")) {
            Utils.resizeSuitableFontSize(mContext, mStartCheckButton, 4);
            if (mStartCheckButton != null) {
                mStartCheckButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent i = new Intent(mContext, LCDCheckActivity.class);
                        // The extra_check_type value selects the LCD check mode: 0 here for the
                        // RGB view, 1 for the grayscale view below.
                        i.putExtra("extra_check_type", 0);
                        Activity activity = HealthCheckApplication.ActivityCache.getInstance().getCurrentActivity();
                        if (activity == null || (activity != null && (activity.isFinishing() || activity.isDestroyed()))) {
                            mContext.startActivity(i);
                        } else {
                            activity.startActivityForResult(i, CompleteCheckActivity.REQUEST_CODE_ACTIVITY_CHECK);
                        }
                    }
                });
            }
        }
        if (custom_name.contains("LCDGrayScaleCustomView")) {
            Utils.resizeSuitableFontSize(mContext, mStartCheckButton, 4);
            if (mStartCheckButton != null) {
                mStartCheckButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent i = new Intent(mContext, LCDCheckActivity.class);
                        i.putExtra("extra_check_type", 1);
                        Activity activity = HealthCheckApplication.ActivityCache.getInstance().getCurrentActivity();
                        if (activity == null || (activity != null && (activity.isFinishing() || activity.isDestroyed()))) {
                            mContext.startActivity(i);
                        } else {
                            activity.startActivityForResult(i, CompleteCheckActivity.REQUEST_CODE_ACTIVITY_CHECK);
                        }
                    }
                });
            }

        }
        // Proximity and light sensor views share the same pair of labels.
        if (custom_name.contains("ProximitySensorCustomView")) {
            if (mPositiveView != null) {
                mPositiveView.setText(R.string.custom_positive_change);
            }
            if (mNegativeView != null) {
                mNegativeView.setText(R.string.custom_negative_nochange);
            }
        }
        if (custom_name.contains("LightSensorCustomView")) {
            if (mPositiveView != null) {
                mPositiveView.setText(R.string.custom_positive_change);
            }
            if (mNegativeView != null) {
                mNegativeView.setText(R.string.custom_negative_nochange);
            }
        }
        if (custom_name.contains("SpeakerCheckItem")) {
            if (mPositiveView != null) {
                mPositiveView.setText(R.string.speaker_check_positive_result);
            }
            if (mNegativeView != null) {
                mNegativeView.setText(R.string.speaker_check_negative_result);
            }
        }
        if (custom_name.contains("ReceiverCheckItem")) {
            if (mPositiveView != null) {
                mPositiveView.setText(R.string.receiver_check_positive_result);
            }
            if (mNegativeView != null) {
                mNegativeView.setText(R.string.receiver_check_negative_result);
            }
        }
        if (custom_name.contains("MicrophoneCheckItem")) {
            if (mPositiveView != null) {
                mPositiveView.setText(R.string.microphone_check_positive_result);
            }
            if (mNegativeView != null) {
                mNegativeView.setText(R.string.microphone_check_negative_result);
            }
        }
        if (custom_name.contains("HeadsetCheckItem")) {
            if (mPositiveView != null) {
                mPositiveView.setText(R.string.headset_check_positive_result);
            }
            if (mNegativeView != null) {
                mNegativeView.setText(R.string.headset_check_negative_result);
            }
        }
        if (custom_name.contains("VibrateCustomView")) {
            if (mNegativeView != null) {
                mNegativeView.setText(R.string.vibrate_negative);
            }
        }
        // For the vibrate view, the positive and negative labels are set in two separate blocks.
        if (custom_name.contains("VibrateCustomView")) {
            if (mPositiveView != null) {
                mPositiveView.setText(R.string.vibrate_positive);
            }
        }
    }

    @Override
    public void updateItem(String catKey, int itemIndex, CheckResult checkResult) {
        int catIndex = mCheckCategoryManager.getCurrentCheckCatIndex();
        CompleteCheckData checkData = mCheckDataHolder.getCheckData(catIndex);
        if (checkData == null || !TextUtils.equals(catKey, checkData.mKey)) {
            ColorLog.e(TAG, "checkItem update for view failed! checkData is null or keys is not equal!");
            return;
        }
        if (checkData != null && checkData.mCustomViewNameList != null && checkData.mCustomViewNameList.size() > 0) {
            Message message = Message.obtain();
            message.what = MSG_UPDATE_CUSTOM_VIEW;
            mHandler.sendMessage(message);
            return;
        }
        Message message = Message.obtain();
        message.what = MSG_UPDATE_ITEM;
        Bundle data = new Bundle();
        data.putString(CAT_KEY, catKey);
        data.putInt(ITEM_INDEX, itemIndex);
        message.setData(data);
        mHandler.sendMessage(message);
    }

    @Override
    public void addNewItem(String catKey, List<String> itemKeys) {
        int catIndex = mCheckCategoryManager.getCurrentCheckCatIndex();
        CompleteCheckData checkData = mCheckDataHolder.getCheckData(catIndex);
        if (checkData == null || !TextUtils.equals(catKey, checkData.mKey)) {
            ColorLog.e(TAG, "addNewItem for view failed!keys is not equal!");
            return;
        }

        Message message = Message.obtain();
        message.what = MSG_ADD_NEW_ITEM;
        Bundle data = new Bundle();
        data.putString(CAT_KEY, catKey);
        ArrayList<String> itemKeysInArray = new ArrayList<>();
        itemKeysInArray.addAll(itemKeys);
        data.putStringArrayList(ITEM_KEYS, itemKeysInArray);
        message.setData(data);
        mHandler.sendMessage(message);
    }

    /**
     * Appends a preference category at the end of the screen; a null or empty title leaves it
     * untitled.
     */
    private void addTailPreferenceCategory(String title) {
        PreferenceCategory preferenceCategory = new PreferenceCategory(mContext);
        if (!TextUtils.isEmpty(title)) {
            preferenceCategory.setTitle(title);
        }
        getPreferenceScreen().addPreference(preferenceCategory);
    }

    @Override
    public void updateCategory() {
        mHandler.sendEmptyMessage(MSG_UPDATE_CATEGORY);
    }

    /**
     * handleMessage receives each message together with the fragment passed to the constructor,
     * and works on that fragment's fields.
     */
    private static class MyHandler extends StaticHandler<CompleteCheckFragment2> {

        public MyHandler(CompleteCheckFragment2 fragment) {
            super(fragment);
        }

        @Override
        public void handleMessage(Message message, CompleteCheckFragment2 fragment) {
            switch (message.what) {
                case MSG_UPDATE_ITEM:
                    // Item updates are ignored when no rows exist, for example for software
                    // categories, where refreshPrefCheckItems sets the list to null.
                    if (fragment.mCheckItemPreferenceList == null || fragment.mCheckItemPreferenceList.size() == 0) {
                        return;
                    }
                    Bundle data = message.getData();
                    String catKey = data.getString(CAT_KEY);
                    int index = data.getInt(ITEM_INDEX);
                    // The result is looked up again from the holder by category key and index, so
                    // the message only needs to carry those two values.
                    CompleteCheckData.CheckResult checkResult = fragment.mCheckDataHolder.getCheckResult(catKey, index);
                    if (checkResult == null) {
                        ColorLog.e(TAG, "checkResult is null, update item failed");
                        return;
                    }
                    // The row is updated only if the index is within the list. An empty result
                    // label clears the summary instead of keeping the old one.
                    if (index >= 0 && index < fragment.mCheckItemPreferenceList.size()) {
                        Preference preference = fragment.mCheckItemPreferenceList.get(index);
                        if (!TextUtils.isEmpty(checkResult.mResultLabel)) {
                            preference.setSummary(checkResult.mResultLabel);
                        } else {
                            preference.setSummary("");
                        }
                    }
                    // Advances the header's progress bar to the type of the next item. With three
                    // rows, index 1 reads item 2's type, and index 2 (the last) leaves the bar
                    // unchanged.
                    if (index < fragment.mCheckItemPreferenceList.size() - 1) {
                        CompleteCheckData.CheckItemData itemData = fragment.mCheckDataHolder.getCheckItemData(catKey, index + 1);
                        if (itemData != null) {
                            fragment.refreshProgressScan(itemData.mCheckItemType);
                        }
                    }

                    break;
                case MSG_ADD_NEW_ITEM:
                    // Like item updates, additions are dropped when there are no rows.
                    if (fragment.mCheckItemPreferenceList == null || fragment.mCheckItemPreferenceList.size() == 0) {
                        return;
                    }
                    Bundle itemData = message.getData();
                    String key = itemData.getString(CAT_KEY);
                    ArrayList<String> keys = itemData.getStringArrayList(ITEM_KEYS);
                    if (keys != null && keys.size() > 0) {
                        int i = 0;
                        for (String itemKey : keys) {
                            i++;
                            fragment.mCheckDataHolder.getCheckItemData(key, itemKey);
                        }
                    }
                    break;
                case MSG_UPDATE_CATEGORY:
                    fragment.refreshViews();
                    break;
                case MSG_UPDATE_CUSTOM_VIEW:
                    // Sets the progress bar to manual check first. It then forwards ManuCheckData
                    // only when the message carries it, as messages from onCheckDataUpdate do and
                    // those from updateItem do not.
                    fragment.refreshProgressScan(CheckItem.MANU_CHECK);
                    Bundle updataData = message.getData();
                    Parcelable parcelable = updataData.getParcelable("MANU_CHECK_DATA");
                    if (parcelable != null && parcelable instanceof ManuCheckData) {
                        if (fragment.mCustomView != null) {
                            fragment.mCustomView.update((ManuCheckData) parcelable);
                        }
                    }
                    break;
            }
        }
    }

    @Override
    public void onCheckDataUpdate(String catKey, String itemKey, ManuCheckData manuCheckData) {
        int catIndex = mCheckCategoryManager.getCurrentCheckCatIndex();
        CompleteCheckData checkData = mCheckDataHolder.getCheckData(catIndex);
        if (manuCheckData == null || checkData == null || !TextUtils.equals(catKey, checkData.mKey)) {
            ColorLog.e(TAG, "onCheckDataUpdate for view failed! checkData is null or keys is not equal!");
            return;
        }
        if (checkData != null && checkData.mCustomViewNameList != null && checkData.mCustomViewNameList.size() > 0) {
            Message message = Message.obtain();
            Bundle data = new Bundle();
            data.putParcelable("MANU_CHECK_DATA", manuCheckData);
            message.what = MSG_UPDATE_CUSTOM_VIEW;
            message.setData(data);
            mHandler.sendMessage(message);
        }
    }

    /**
     * Pool of loading preferences. getPreference hands out pooled entries in order and creates new
     * ones once the pool is used up; clearAndRetainData rewinds to the start and resets every
     * entry for reuse.
     */
    private class PreferenceCache {
        ArrayList<CheckLoadingPreference> mPreferences = new ArrayList<>();
        int mIndex = 0;

        /**
         * For example, after three entries exist, clearAndRetainData sets mIndex to 0. The next
         * three calls return those same objects, and a fourth call creates and appends a new one,
         * making mIndex 4.
         */
        CheckLoadingPreference getPreference() {
            // On an empty pool, the first created entry is returned and mIndex becomes 1, so the
            // next call creates a second entry.
            if (mPreferences.size() == 0) {
                CheckLoadingPreference preference = new CheckLoadingPreference(mContext);
                mPreferences.add(preference);
                mIndex = 1;
                return preference;
            }
            if (mIndex < mPreferences.size()) {
                CheckLoadingPreference p = mPreferences.get(mIndex);
                mIndex++;
                return p;
            }
            CheckLoadingPreference p = new CheckLoadingPreference(mContext);
            mPreferences.add(p);
            mIndex += 1;
            return p;
        }

        void clearAndRetainData() {
            mIndex = 0;
            for (CheckLoadingPreference p : mPreferences) {
                p.reset();
            }
        }

        /**
         * Unlike clearAndRetainData, this drops every pooled entry, so later calls create new
         * preferences.
         */
        void clear() {
            mIndex = 0;
            mPreferences.clear();
        }

        int getCount() {
            return mPreferences.size();
        }
    }

    /**
     * Looks up the manager with the application context and returns the current item's callback.
     * The result may be null, which the click listeners check.
     */
    public ICheckResultCallback getResultCallback() {
        return CheckCategoryManager.getSingelInstance(mContext.getApplicationContext()).getCurrentItemResultCallback();
    }

    /**
     * Positive and negative clicks report these two CheckItem result codes through the current
     * item's callback.
     */
    public int onPositiveResult() {
        return CheckItem.NORMAL;
    }

    public int onNegativeResult() {
        return CheckItem.ERROR;
    }

    /**
     * Launches the LCD check in mode 1 with the same live-activity check and fallback used by the
     * start button handlers.
     */
    public void onNeutralAction() {
        Intent i = new Intent(mContext, LCDCheckActivity.class);
        i.putExtra("extra_check_type", 1);
        Activity activity = HealthCheckApplication.ActivityCache.getInstance().getCurrentActivity();
        if (activity == null || (activity != null && (activity.isFinishing() || activity.isDestroyed()))) {
            mContext.startActivity(i);
        } else {
            activity.startActivityForResult(i, CompleteCheckActivity.REQUEST_CODE_ACTIVITY_CHECK);
        }
    }
}
