/*
 * Runs health-check categories one after another on the looper thread owned by CheckTask, and
 * records each run in the check-event and check-data tables through a content resolver.
 * initCheckCategories loads deduplicated categories from CheckCategoryFactory. startCheck moves
 * the status from IDLE and posts MSG_START_CHECK; the CheckHandler then inserts an event row and
 * calls check() on the category at mIndex. onNextCheckCategory advances mIndex until the list is
 * exhausted, and then onCheckFinish writes the final row, lets go of the handler and looper, and
 * notifies the finish listeners. Public control methods change mCheckStatus under the instance
 * lock and only post messages; the category calls themselves run on the check thread.
 */
package com.ixlalor.healthcheck.checkmanager;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;

import com.ixlalor.healthcheck.R;
import com.ixlalor.healthcheck.checkcategory.CheckCategory;
import com.ixlalor.healthcheck.checkcategory.CheckCategoryFactory;
import com.ixlalor.healthcheck.checkcategory.ICheckCategoryMediator;
import com.ixlalor.healthcheck.checkitem.CheckItem;
import com.ixlalor.healthcheck.checkitem.ICheckResultCallback;
import com.ixlalor.healthcheck.checkresult.CheckResult;
import com.ixlalor.healthcheck.util.CheckDataMemento;
import com.ixlalor.healthcheck.util.ColorLog;
import com.ixlalor.healthcheck.util.Constants;
import com.ixlalor.healthcheck.util.DCSUtils;
import com.ixlalor.healthcheck.util.Utils;
import com.ixlalor.healthcheck.view.check.CompleteCheckData;
import com.ixlalor.healthcheck.view.check.ManuCheckData;

import java.util.ArrayList;
import java.util.List;

public class CheckCategoryManager implements ICheckCategoryMediator,
        ICheckDataInitFinished, ICheckDataUpdate {
    private static final String TAG = "CheckCategoryManager";
    // check status
    private static final int STATUS_IDLE = 0;
    /**
     * Status values for one run. IDLE leads to START_CHECK, then to CHECKING, then to one of the
     * pause, interrupted or finished states. onStopCheck and onCheckFinish both return the status
     * to IDLE, so a later startCheck is accepted.
     */
    private static final int STATUS_START_CHECK = 1;
    private static final int STATUS_CHECKING = 2;
    private static final int STATUS_CHECK_FINISHED = 3;
    private static final int STATUS_CHECK_INTERRUPTED = 4;
    private static final int STATUS_PAUSE_CHECK = 6;
    private static final int STATUS_PAUSE_BACKGROUND_CHECK = 7;

    // message
    private static final int MSG_START_CHECK = 0;
    /**
     * Messages 0 to 5 and 8 form the check group, and 6 and 7 form the background/foreground
     * group. Sending a message through sendEmptyMessage or sendMessage first removes every pending
     * message of its own group, so the newest request in a group replaces older ones that are
     * still queued.
     */
    private static final int MSG_CHECK = 1;
    private static final int MSG_STOP_CHECK = 2;
    private static final int MSG_RESUME_CHECK = 3;
    private static final int MSG_SKIP_CHECK = 4;
    private static final int MSG_PAUSE_CHECK = 5;
    private static final int MSG_CHANGE_TO_BACKGROUND_CHECK = 6;
    private static final int MSG_CHECNGE_TO_FOREGROUND_CHECK = 7;
    private static final int MSG_UPDATE_CHECK = 8;

    /**
     * Created on the first getSingelInstance call. The context passed then is the one every later
     * caller shares.
     */
    private static volatile CheckCategoryManager sCheckCategoryManager;
    private Context mContext;
    /**
     * Written both by the public methods, under the instance lock, and by the handler methods on
     * the check thread.
     */
    private int mCheckStatus = STATUS_IDLE;
    /**
     * Tracks the last value given to setIsAppBackground, so only real transitions post a message.
     */
    private boolean mIsAppBackground;
    private volatile boolean mIsCheckDataInitStarted;
    private volatile boolean mIsCheckDataInitFinished;
    private volatile boolean mIsCheckFinished;
    /**
     * Created lazily on CheckTask's looper by sendEmptyMessage or sendMessage, and set to null
     * whenever a run ends or is reset. The next send then binds to whatever looper CheckTask has
     * at that time.
     */
    private Handler mHandler;
    private ArrayList<ICheckCategoryUpdate> mCheckCategoryUpdateListeners;
    private ArrayList<ICheckFinished> mCheckFinishListeners;
    private ArrayList<ICheckDataInitFinished> mCheckDataInitFinishedListeners;
    private ArrayList<ICheckDataUpdate> mCheckDataUpdateListeners;

    /**
     * Elapsed-realtime value, in milliseconds, taken at the end of the last onUpdateDatabase call.
     * The interrupted and finished rows store the time since then as the run's total duration.
     */
    private long mCurrentTime = 0;
    /**
     * Position in mCheckCategoryList of the category being checked. It is -1 before the first
     * startCheck, which sets it to 0.
     */
    private int mIndex = -1;
    /**
     * Stored unchanged in the mark_cat_flag column of the event row that a new run inserts.
     */
    private int mMarkFlag;
    /**
     * Row id of the current run's event row, taken from the insert URI or from a query. It stays 0
     * when neither gives an id.
     */
    private int mCheckId = 0;
    private CheckTask mCheckTask = CheckTask.getSingelInstance();
    private ArrayList<CheckCategory> mCheckCategoryList = new ArrayList<>();
    /**
     * Distinct parent keys of the loaded categories, in the order they were first seen.
     * getFilterParentCatIndex and getFilterParentCatCount are read against this list.
     */
    private ArrayList<String> mParentCatKeyList = new ArrayList<>();

    private CheckCategoryManager(Context context) {
        mContext = context;
        mIsAppBackground = false;
        mIsCheckDataInitStarted = false;
        mIsCheckDataInitFinished = false;
        mIsCheckFinished = false;
        mCheckCategoryUpdateListeners = new ArrayList<>();
        mCheckFinishListeners = new ArrayList<>();
        mCheckDataInitFinishedListeners = new ArrayList<>();
        mCheckDataUpdateListeners = new ArrayList<>();
    }

    /**
     * The null check and the assignment are not inside a lock.
     */
    public static CheckCategoryManager getSingelInstance(
            Context context) {
        if (sCheckCategoryManager == null) {
            sCheckCategoryManager = new CheckCategoryManager(context);
        }
        return sCheckCategoryManager;
    }

    //////////////////////////////////////////////////////////////////////////////
    // public method
    //////////////////////////////////////////////////////////////////////////////
    public synchronized void initCheckCategories(List<String> categories) {
        // init check data
        mIsCheckDataInitStarted = true;
        // When categories is null, nothing is loaded and the init-finished flag stays false, yet
        // CheckDataHolder is still initialised. Repeated calls add only categories whose key is
        // not already in the list.
        if (categories != null) {
            CheckCategoryFactory checkCatFactory =
                    CheckCategoryFactory.getSingelInstance(mContext.getApplicationContext());
            ArrayList<CheckCategory> checkCatList =
                    checkCatFactory.getCategoryList(categories);
            if (checkCatList != null) {
                for (CheckCategory checkCat : checkCatList) {
                    addCheckCategory(checkCat);
                }
            }
            mIsCheckDataInitFinished = true;
        }
        CheckDataHolder.getSingelInstance(mContext).initCheckData();
    }

    /**
     * Builds a memento on this manager's context and restores the saved check data into the
     * singleton, reporting back through the given callback.
     */
    public void restoreCheckData(CheckDataMemento.ICheckDataMementoRestore
                                         checkDataMementoRestore) {
        CheckDataMemento checkDataMemento = new CheckDataMemento(mContext);
        checkDataMemento.restore(sCheckCategoryManager, checkDataMementoRestore);
    }

    /**
     * Only an IDLE manager starts a run. The index is reset to 0 and CheckTask is started before
     * the first message is posted, because sendEmptyMessage needs CheckTask's looper to create the
     * handler.
     */
    public void startCheck() {
        synchronized (this) {
            if (mCheckStatus == STATUS_IDLE) {
                ColorLog.v(TAG, "startCheck category size is " +
                        mCheckCategoryList.size()
                        + ", parent size is " + mParentCatKeyList.size());
                mCheckStatus = STATUS_START_CHECK;
                mIndex = 0;
                mCheckTask.start();
                sendEmptyMessage(MSG_START_CHECK);
            }
        }
    }

    /**
     * A stop is ignored when no run is active. Otherwise the status becomes INTERRUPTED at once,
     * and posting MSG_STOP_CHECK drops any queued check-group message, such as a pending
     * MSG_CHECK.
     */
    public void stopCheck() {
        synchronized (this) {
            if (mCheckStatus == STATUS_IDLE || mCheckStatus == STATUS_CHECK_FINISHED
                    || mCheckStatus == STATUS_CHECK_INTERRUPTED) {
                ColorLog.v(TAG, "stopCheck failed category index is " +
                        mIndex + ", mCheckStatus is " + mCheckStatus);
                return;
            }
            ColorLog.v(TAG, "stopCheck category index is " +
                    mIndex);
            mCheckStatus = STATUS_CHECK_INTERRUPTED;
            sendEmptyMessage(MSG_STOP_CHECK);
        }
    }

    /**
     * The status is not changed here. The current category decides how to skip once onSkipCheck
     * runs on the check thread.
     */
    public void skipCheck() {
        synchronized (this) {
            if (mCheckStatus == STATUS_CHECKING) {
                ColorLog.v(TAG, "skipCheck category index is " +
                        mIndex);
                sendEmptyMessage(MSG_SKIP_CHECK);
            }
        }
    }

    /**
     * Valid only after pauseCheck. The status goes back to CHECKING before the message is posted,
     * so a pauseCheck that arrives right after is accepted again.
     */
    public void resumeCheck() {
        synchronized (this) {
            if (mCheckStatus != STATUS_PAUSE_CHECK) {
                return;
            }
            ColorLog.v(TAG, "resumeCheck category index is " +
                    mIndex);
            mCheckStatus = STATUS_CHECKING;
            sendEmptyMessage(MSG_RESUME_CHECK);
        }
    }

    /**
     * Valid only while CHECKING. The new status blocks skipCheck and updateCheck until resumeCheck
     * is called.
     */
    public void pauseCheck() {
        synchronized (this) {
            if (mCheckStatus != STATUS_CHECKING) {
                return;
            }
            ColorLog.v(TAG, "pauseCheck category index is " +
                    mIndex);
            mCheckStatus = STATUS_PAUSE_CHECK;
            sendEmptyMessage(MSG_PAUSE_CHECK);
        }
    }

    /**
     * Valid only after pauseBackgroundCheck. It posts MSG_CHECK instead of a resume message, so
     * check() is called again on the category at mIndex.
     */
    public void resumeBackgroundCheck() {
        synchronized (this) {
            if (mCheckStatus != STATUS_PAUSE_BACKGROUND_CHECK) {
                return;
            }
            ColorLog.v(TAG, "resumeBackgroundCheck category index is " +
                    mIndex);
            mCheckStatus = STATUS_CHECKING;
            sendEmptyMessage(MSG_CHECK);
        }
    }

    /**
     * Changes only the status and posts nothing. The category that is running is not told, and the
     * run waits for resumeBackgroundCheck.
     */
    public void pauseBackgroundCheck() {
        synchronized (this) {
            if (mCheckStatus != STATUS_CHECKING) {
                return;
            }
            ColorLog.v(TAG, "pauseBackgroundCheck category index is " +
                    mIndex);
            mCheckStatus = STATUS_PAUSE_BACKGROUND_CHECK;
        }
    }

    //manual check data updated
    public void updateCheck(ManuCheckData checkData) {
        // Manual data is accepted only while CHECKING. It is carried to the check thread in a
        // Bundle under update_check_data_key, which the handler reads back.
        synchronized (this) {
            if (mCheckStatus != STATUS_CHECKING) {
                return;
            }
            ColorLog.v(TAG, "updateCheck category index is " +
                    mIndex);
            // A null argument is replaced by an empty ManuCheckData, so the handler always
            // receives an object.
            if (checkData == null) {
                checkData = new ManuCheckData();
            }
            // Every update posted from here has TYPE_UPDATE_CHECK, whatever the caller set.
            checkData.mType = ManuCheckData.TYPE_UPDATE_CHECK;
            Message msg = Message.obtain();
            Bundle data = new Bundle();
            data.putParcelable("update_check_data_key", checkData);
            msg.setData(data);
            msg.what = MSG_UPDATE_CHECK;
            sendMessage(msg);
        }
    }

    public void repair() {
    }

    public void setMarkedFlag(int flag) {
        mMarkFlag = flag;
    }

    public boolean getIsAppBackground() {
        return mIsAppBackground;
    }

    public void setIsAppBackground(boolean background) {
        ColorLog.v(TAG, "setAppBackground from " +
                this.mIsAppBackground + " to " + background);
        // Changes are posted only while a run is active. Outside a run the flag is just stored.
        // The flag is stored before the post, so the check thread reads the new value when it
        // handles the message, and it is compared to its old value, so repeating the same value
        // posts nothing.
        boolean wasBackground = this.mIsAppBackground;
        // mCheckStatus is read here without the instance lock.
        this.mIsAppBackground = background;
        if (mCheckStatus != STATUS_IDLE && mCheckStatus != STATUS_CHECK_INTERRUPTED &&
                mCheckStatus != STATUS_CHECK_FINISHED) {
            if (!wasBackground && background) {
                sendEmptyMessage(MSG_CHANGE_TO_BACKGROUND_CHECK);
            } else if (wasBackground && !background) {
                sendEmptyMessage(MSG_CHECNGE_TO_FOREGROUND_CHECK);
            }
        }
    }

    public boolean getIsCheckDataInitStarted() {
        return mIsCheckDataInitStarted;
    }

    public boolean getIsCheckDataInitFinished() {
        return mIsCheckDataInitFinished;
    }

    public boolean getIsCheckFinish() {
        return mIsCheckFinished;
    }

    /**
     * After init has finished, the listener is called at once on the caller's thread and is not
     * kept. Before that, it is stored once and called from onCheckDataInitFinished.
     */
    public void registerCheckDataInitFinishedListener(ICheckDataInitFinished
                                                              iCheckDataInitFinished) {
        synchronized(mCheckDataInitFinishedListeners) {
            if(mIsCheckDataInitFinished) {
                if(iCheckDataInitFinished != null) {
                    iCheckDataInitFinished.onCheckDataInitFinished();
                }
            }
            else if (!mCheckDataInitFinishedListeners.contains
                    (iCheckDataInitFinished)) {
                mCheckDataInitFinishedListeners.add
                        (iCheckDataInitFinished);
            }
        }
    }

    public void unregisterCheckDataInitFinishedListener
            (ICheckDataInitFinished iCheckDataInitFinished) {
        synchronized(mCheckDataInitFinishedListeners) {
            if (mCheckDataInitFinishedListeners.contains
                    (iCheckDataInitFinished)) {
                mCheckDataInitFinishedListeners.remove
                        (iCheckDataInitFinished);
            }
        }
    }

    /**
     * Duplicates are ignored. These listeners are called from onNextCheckCategory before each
     * category after the first.
     */
    public void registCheckCategoryUpdate(ICheckCategoryUpdate checkCategoryUpdate) {
        synchronized (mCheckCategoryUpdateListeners) {
            if (!mCheckCategoryUpdateListeners.contains(checkCategoryUpdate)) {
                mCheckCategoryUpdateListeners.add(checkCategoryUpdate);
            }
        }
    }

    public void unregistCheckCategoryUpdate(ICheckCategoryUpdate checkCategoryUpdate) {
        synchronized (mCheckCategoryUpdateListeners) {
            if (mCheckCategoryUpdateListeners.contains(checkCategoryUpdate)) {
                mCheckCategoryUpdateListeners.remove(checkCategoryUpdate);
            }
        }
    }

    /**
     * When a run has already finished, the listener is called at once and is also stored, so it is
     * called again at the next finish unless it unregisters. mIsCheckFinished stays true until
     * reset.
     */
    public void registCheckFinishListener(ICheckFinished checkFinished) {
        synchronized (mCheckFinishListeners) {
            if (mIsCheckFinished) {
                if (checkFinished != null) {
                    checkFinished.onCheckFinished();
                }
            }
            if (!mCheckFinishListeners.contains(checkFinished)) {
                mCheckFinishListeners.add(checkFinished);
            }
        }
    }

    public void unregistCheckFinishListener(ICheckFinished checkFinished) {
        synchronized (mCheckFinishListeners) {
            if (mCheckFinishListeners.contains(checkFinished)) {
                mCheckFinishListeners.remove(checkFinished);
            }
        }
    }

    /**
     * Duplicates are ignored. Stored listeners receive every onCheckDataUpdate call relayed by
     * this manager.
     */
    public void registCheckDataUpdateListener(ICheckDataUpdate checkDataUpdate) {
        synchronized (mCheckDataUpdateListeners) {
            if (!mCheckDataUpdateListeners.contains(checkDataUpdate)) {
                mCheckDataUpdateListeners.add(checkDataUpdate);
            }
        }
    }

    public void unregistCheckDataUpdateListener(ICheckDataUpdate checkDataUpdate) {
        synchronized (mCheckDataUpdateListeners) {
            if (mCheckDataUpdateListeners.contains(checkDataUpdate)) {
                mCheckDataUpdateListeners.remove(checkDataUpdate);
            }
        }
    }

    /**
     * Out-of-range indexes are ignored, with a warning logged by isIndexValid.
     */
    public void setCheckItemUpdate(int index, ICheckItemUpdate checkItemUpdate) {
        if (!isIndexValid(index)) {
            return;
        }
        CheckCategory checkCategory = mCheckCategoryList.get(index);
        if (checkCategory != null) {
            checkCategory.setCheckItemUpdate(checkItemUpdate);
        } else {
            ColorLog.e(TAG, "setCheckItemUpdate failed, " +
                    "category[" + index + "] is null!");
        }
    }

    /**
     * Unlike getCurrentCheckCategory, this does not require init to have finished.
     */
    public ICheckResultCallback getCurrentItemResultCallback() {
        if (!isIndexValid(mIndex)) {
            return null;
        }
        CheckCategory checkCategory = mCheckCategoryList.get(mIndex);
        return checkCategory.getCurrentItemResultCallback();
    }

    /**
     * Returns null before init has finished and after a run ends, because onStopCheck and
     * onCheckFinish clear the init-finished flag.
     */
    public CheckCategory getCurrentCheckCategory() {
        if (!getIsCheckDataInitFinished()) {
            return null;
        }
        if (!isIndexValid(mIndex) || mCheckCategoryList == null) {
            ColorLog.e(TAG, "getCurrentCheckCategory " +
                    "is null");
            return null;
        }
        return mCheckCategoryList.get(mIndex);
    }

    /**
     * Linear search by key with TextUtils.equals, so a null key matches a category whose key is
     * also null. Returns null while init is unfinished.
     */
    public CheckCategory getCheckCategory(String categoryKey) {
        if (!getIsCheckDataInitFinished()) {
            return null;
        }
        if (mCheckCategoryList != null) {
            for (CheckCategory checkCategory : mCheckCategoryList) {
                if (checkCategory != null) {
                    if (TextUtils.equals(checkCategory.getKey(), categoryKey)) {
                        return checkCategory;
                    }
                }
            }
        }
        ColorLog.e(TAG, "getCheckCategory: " + categoryKey + " is null");
        return null;
    }

    /**
     * Returns the manager's own list rather than a copy, so changes made by the caller affect the
     * run.
     */
    public ArrayList<CheckCategory> getCheckCategoryList() {
        return mCheckCategoryList;
    }

    /**
     * Reports 0 until init has finished, even when categories are already loaded.
     */
    public int getCheckCategoryCount() {
        if(getIsCheckDataInitFinished()) {
            return mCheckCategoryList.size();
        } else {
            ColorLog.w(TAG,
                    "check data init not finished! return size 0");
            return 0;
        }
    }

    /**
     * Returns 0 while IDLE, before init finishes, or when mIndex is out of range, so callers never
     * receive -1.
     */
    public int getCurrentCheckCatIndex() {
        if(getIsCheckDataInitFinished()) {
            if(mCheckStatus == STATUS_IDLE) {
                return 0;
            }
            else if(isIndexValid(mIndex)) {
                return mIndex;
            }
        }
        return 0;
    }

    /**
     * The list has one entry per category. An entry is null when getCheckData returns null for
     * that index.
     */
    public ArrayList<CompleteCheckData> getCheckDataList() {
        if(getIsCheckDataInitFinished()) {
            ArrayList<CompleteCheckData> checkDataList = new ArrayList<>() ;
            int size = getCheckCategoryCount();
            for(int i = 0; i < size; ++i) {
                checkDataList.add(getCheckData(i));
            }
            return checkDataList;
        }
        return null;
    }

    /**
     * Builds a view model for one category. Items that name a custom view contribute only that
     * name, and the others contribute their key, title, type and, when present, their result.
     */
    public CompleteCheckData getCheckData(int index) {
        if(!isIndexValid(index)) {
            return null;
        }

        if(getIsCheckDataInitFinished()) {
            CompleteCheckData checkData = new CompleteCheckData();
            CheckCategory checkCategory = mCheckCategoryList.get(index);
            if (checkCategory == null) {
                return null;
            }
            checkData.mKey = checkCategory.getKey();
            checkData.mCheckCatTitle = mContext.getString(R.string.checking_one,
                    checkCategory.getCategoryTitle());
            // The position passed to the summary is 1-based among the parent groups. For example,
            // with parent keys [A, B, C] and a category under B, the arguments are 2 and 3.
            checkData.mCheckCatSummary = mContext.getString(R.string.complete_check_summary,
                    getFilterParentCatIndex(index) + 1,
                    getFilterParentCatCount());
            checkData.mCheckCatIcon = checkCategory.getCategoryIcon();
            checkData.mTailTitle = checkCategory.getTailTitle();
            ArrayList<CheckItem> checkItemList = checkCategory.getCheckItemList();

            // A category with no items yields null instead of a model with only a header.
            if (checkItemList == null || checkItemList.size() == 0) {
                ColorLog.e(TAG, "getCheckDate is null, checkItemList is empty!");
                return null;
            }

            for (CheckItem checkItem : checkItemList) {
                String customView = checkItem.getCustomViewName();
                if (customView != null) {
                    checkData.addCheckView(customView);
                    continue;
                }

                CompleteCheckData.CheckItemData checkItemData =
                        new CompleteCheckData.CheckItemData();
                checkItemData.mCheckItemKey = checkItem.getKey();
                checkItemData.mCheckItemTitle = checkItem.getTitle();
                checkItemData.mCheckItemType = checkItem.getCheckType();
                CheckResult checkResult = checkItem.getCheckResult();
                if(checkResult != null) {
                    checkItemData.mCheckResult = new CompleteCheckData.CheckResult();
                    checkItemData.mCheckResult.mResultType = checkResult.getResultType();
                    checkItemData.mCheckResult.mResultLabel = checkResult.getResultLabel();
                }

                checkData.addCheckItem(checkItemData);
            }

            return checkData;
        }
        return null;
    }

    /**
     * Finds where the category's parent key sits in mParentCatKeyList. An unknown key gives
     * indexOf -1, which isParentIndexValid rejects, so the result falls back to 0.
     */
    public int getFilterParentCatIndex(int index) {
        if (getIsCheckDataInitFinished() && isIndexValid(index)) {
            if (mCheckCategoryList != null) {
                CheckCategory checkCat = mCheckCategoryList.get(index);
                if (checkCat != null) {
                    String key = checkCat.getParentKey();
                    int i = mParentCatKeyList.indexOf(key);
                    return isParentIndexValid(i) ? i : 0;
                }
            }
        }

        return 0;
    }

    /**
     * Number of distinct parent groups. It is 0 until init has finished.
     */
    public int getFilterParentCatCount() {
        if(getIsCheckDataInitFinished()) {
            return mParentCatKeyList.size();
        } else {
            ColorLog.w(TAG,
                    "check data init not finished! return parentKey size 0");
            return 0;
        }
    }

    public void repair(int index) {

    }

    /**
     * Delegates to the factory to read categories back from the database, either for every check
     * or for the one check id given.
     */
    public ArrayList<CheckCategory> buildCheckCategoryListForDB() {
        CheckCategoryFactory checkCatFactory =
                CheckCategoryFactory.getSingelInstance(mContext.getApplicationContext());
        return checkCatFactory.getReadableCheckCategoriesFromDB();
    }

    public ArrayList<CheckCategory> buildCheckCategoryListForDB(int checkId) {
        CheckCategoryFactory checkCatFactory =
                CheckCategoryFactory.getSingelInstance(mContext.getApplicationContext());
        return checkCatFactory.getReadableCheckCategoriesFromDB(checkId);
    }


    //////////////////////////////////////////////////////////////////////////////
    // inherit
    //////////////////////////////////////////////////////////////////////////////
    @Override
    public void onCheckDataInitFinished() {
        // Marks init as finished before notifying, so a listener that registers during the
        // callback is called at once. Stored listeners are called once and then cleared.
        mIsCheckDataInitFinished = true;
        synchronized(mCheckDataInitFinishedListeners) {
            for (ICheckDataInitFinished listener : mCheckDataInitFinishedListeners) {
                listener.onCheckDataInitFinished();
            }
            mCheckDataInitFinishedListeners.clear();
        }
    }

    /**
     * Called through the mediator interface that addCheckCategory installs, and also directly by
     * onCheck when the current category is missing. Calls arriving outside CHECKING are ignored,
     * so a paused or stopped run does not advance.
     */
    @Override
    public void onNextCheckCategory() {
        if (mCheckStatus != STATUS_CHECKING) {
            ColorLog.e(TAG, "mCheckStatus is not " +
                    "STATUS_CHECKING, onNextCheck interrupt!");
            return;
        }
        // With 3 categories, finishing index 2 moves mIndex to 3, which equals the size, so the
        // run finishes instead of posting another check.
        ++mIndex;

        // onNextCheck on CheckCategoryManager
        ColorLog.v(TAG, "CategoryManager--onNextCheckCategory");

        // update ui fragment --> next category
        if (mIndex >= mCheckCategoryList.size()) {
            onCheckFinish();
        } else {
            // Both branches post MSG_CHECK. The listener check only decides whether update
            // listeners are told about the new category first.
            if (mCheckCategoryUpdateListeners != null && mCheckCategoryUpdateListeners.size() > 0) {
                doCheckCategoryUpdate();
                sendEmptyMessage(MSG_CHECK);
            } else {
                sendEmptyMessage(MSG_CHECK);
            }
        }
    }

    //////////////////////////////////////////////////////////////////////////////
    // private method
    //////////////////////////////////////////////////////////////////////////////
    private class CheckHandler extends Handler {
        public CheckHandler() {
        }

        /**
         * This is the constructor the code uses. It binds the handler to CheckTask's looper, so
         * handleMessage and every on-method it calls run on that thread.
         */
        public CheckHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // Inside this class, a call to sendEmptyMessage resolves to Handler's own method, not
            // the manager's private one, so no pending messages are removed here.
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_START_CHECK:
                    // The status is still START_CHECK at this point, so onUpdateDatabase inserts
                    // the new event row before the status becomes CHECKING.
                    onUpdateDatabase(mCheckStatus);
                    mCheckStatus = STATUS_CHECKING;
                    sendEmptyMessage(MSG_CHECK);
                    break;
                case MSG_CHECK:
                    onCheck();
                    break;
                case MSG_PAUSE_CHECK:
                    onPauseCheck();
                    break;
                case MSG_RESUME_CHECK:
                    onResumeCheck();
                    break;
                case MSG_STOP_CHECK:
                    onStopCheck();
                    break;
                case MSG_SKIP_CHECK:
                    onSkipCheck();
                    break;
                case MSG_CHANGE_TO_BACKGROUND_CHECK:
                    onChangeToBackgroundCheck();
                    break;
                case MSG_CHECNGE_TO_FOREGROUND_CHECK:
                    onChangeToForegroundCheck();
                    break;
                case MSG_UPDATE_CHECK:
                    Bundle data = msg.getData();
                    // Reads back the object that updateCheck stored under this key. When no
                    // pending update has replaced this message, it is the object that was posted.
                    ManuCheckData checkData = data.getParcelable("update_check_data_key");
                    onUpdateCheck(checkData);
                    break;
            }
        }
    }

    /**
     * Deduplicates by key. The key comparison is skipped when either key is null, so a category
     * with a null key is always added, while a null category is never added. Each added category
     * gets this manager as its mediator, and its parent key is recorded the first time it appears.
     */
    private void addCheckCategory(CheckCategory checkCategory) {
        boolean needAdd = true;
        for (CheckCategory existedCat : mCheckCategoryList) {
            if (existedCat != null && existedCat.getKey() != null) {
                if (checkCategory != null && checkCategory.getKey() != null) {
                    if (TextUtils.equals(existedCat.getKey(), checkCategory.getKey())) {
                        needAdd = false;
                        break;
                    }
                }
            }
        }
        if (needAdd && checkCategory != null) {
            checkCategory.setMediator(this);
            mCheckCategoryList.add(checkCategory);
            if (!mParentCatKeyList.contains(checkCategory.getParentKey())) {
                mParentCatKeyList.add(checkCategory.getParentKey());
            }
        }
    }

    /**
     * A missing category is treated as done, so the run moves on instead of stalling.
     */
    private void onCheck() {
        CheckCategory category = getCurrentCheckCategory();
        if (category != null) {
            category.check();
        } else {
            ColorLog.e(TAG, "category[" + mIndex + "] is null, " +
                    "check next!");
            onNextCheckCategory();
        }
    }

    private void onResumeCheck() {
        CheckCategory category = getCurrentCheckCategory();
        if (category != null) {
            category.resumeCheck();
        } else {
            ColorLog.e(TAG, "category[" + mIndex + "] is null, " +
                    "can not resume!!");
        }
    }

    /**
     * The category is paused first, and then the pause is reported through DCSUtils with the
     * category's key.
     */
    private void onPauseCheck() {
        CheckCategory category = getCurrentCheckCategory();
        if (category != null) {
            category.pauseCheck();
            DCSUtils.nearmeStaticOnCommonPauseCheck(mContext,
                    category.getKey());
        } else {
            ColorLog.e(TAG, "category[" + mIndex + "] is null, " +
                    "can not pause!!");
        }
    }

    private void onSkipCheck() {
        CheckCategory category = getCurrentCheckCategory();
        if (category != null) {
            category.skipCheck();
            DCSUtils.nearmeStaticOnCommonSkipCheck(mContext,
                    category.getKey());
        } else {
            ColorLog.e(TAG, "category[" + mIndex + "] is null, " +
                    "can not skip!!");
        }
    }

    /**
     * Manual data goes to the item that the current category reports as current. When that item is
     * null, the data is dropped with an error log.
     */
    private void onUpdateCheck(ManuCheckData checkData) {
        CheckCategory category = getCurrentCheckCategory();
        if (category != null) {
            CheckItem checkItem = category.getCurrentCheckItem();
            if (checkItem != null) {
                checkItem.updateCheck(checkData);
            } else {
                ColorLog.e(TAG, "checkItem is null, " +
                        "can not updateCheck!!");
            }
        } else {
            ColorLog.e(TAG, "category[" + mIndex + "] is null, " +
                    "can not updateCheck!!");
        }
    }

    /**
     * Reached only through setIsAppBackground while a run is active. The category switches its own
     * mode, and the change is reported through DCSUtils.
     */
    private void onChangeToBackgroundCheck() {
        CheckCategory category = getCurrentCheckCategory();
        if (category != null) {
            category.changeToBackground();
            DCSUtils.nearmeStaticOnCommonChangeBackground(mContext,
                    category.getKey());
        } else {
            ColorLog.e(TAG, "category[" + mIndex + "] is null, " +
                    "can not onChangeToBackgroundCheck!!");
        }
    }

    /**
     * The foreground change is reported first. When the run was paused by pauseBackgroundCheck, it
     * is restarted through resumeBackgroundCheck, which posts MSG_CHECK from this thread;
     * otherwise the category just returns to the foreground.
     */
    private void onChangeToForegroundCheck() {
        CheckCategory category = getCurrentCheckCategory();
        if (category != null) {
            DCSUtils.nearmeStaticOnCommonChangeForeground(mContext,
                    category.getKey());
        }
        if (mCheckStatus == STATUS_PAUSE_BACKGROUND_CHECK) {
            resumeBackgroundCheck();
        } else if (category != null) {
            category.changeToForeground();
        } else {
            ColorLog.e(TAG, "category[" + mIndex + "] is null, " +
                    "can not onChangeToForegroundCheck!!");
        }
    }

    /**
     * Runs after stopCheck set the status to INTERRUPTED. The category is looked up before the
     * init flag is cleared, because getCurrentCheckCategory returns null once that flag is false.
     */
    private void onStopCheck() {
        CheckCategory category = getCurrentCheckCategory();
        if (category != null) {
            category.stopCheck();
            DCSUtils.nearmeStaticOnCommonStopCheck(mContext,
                    category.getKey());
        } else {
            ColorLog.e(TAG, "category[" + mIndex + "] is null, " +
                    "can not stop check!!");
        }
        // Must come before the status is reset, so onUpdateDatabase sees INTERRUPTED, writes the
        // duration and state 1, and prunes the tables.
        onUpdateDatabase(mCheckStatus);
        mCheckStatus = STATUS_IDLE;
        mIsCheckDataInitStarted = false;
        mIsCheckDataInitFinished = false;
        removeCheckMessages();
        removeOtherMessages();
        // Dropping the handler and quitting CheckTask means the next startCheck builds a new
        // handler on the looper that CheckTask.start() provides.
        mHandler = null;
        if (mCheckTask != null) {
            mCheckTask.quit();
        }
    }

    /**
     * Stops only the current category and reports it. Status, messages, handler and database row
     * are left unchanged.
     */
    public void stopCurrentCheck() {
        CheckCategory category = getCurrentCheckCategory();
        if (category != null) {
            category.stopCheck();
            DCSUtils.nearmeStaticOnCommonStopCheck(mContext,category.getKey());
        } else {
            ColorLog.e(TAG, "category[" + mIndex + "] is null, " +
                    "can not stop check!!");
        }
    }

    /**
     * Reached from onNextCheckCategory after the last category, and from sendEmptyMessage or
     * sendMessage when CheckTask has no looper.
     */
    private void onCheckFinish() {
        // FINISHED is set only so onUpdateDatabase writes the finished state. The status returns
        // to IDLE, after this run's messages and looper are let go, before the listeners run, so
        // they can start a new check.
        mCheckStatus = STATUS_CHECK_FINISHED;
        mIsCheckFinished = true;
        ColorLog.v(TAG, "CategoryManager checkFinish");
        onUpdateDatabase(mCheckStatus);
        onFinishedDCSUpdate();

        mIsCheckDataInitStarted = false;
        mIsCheckDataInitFinished = false;
        removeCheckMessages();
        removeOtherMessages();
        mHandler = null;
        if (mCheckTask != null) {
            mCheckTask.quit();
        }

        mCheckStatus = STATUS_IDLE;
        doCheckFinished();
        // Finish listeners are one-shot per run, so a listener must register again to hear about a
        // later run.
        mCheckFinishListeners.clear();
    }

    private void onFinishedDCSUpdate() {
        DCSUtils.nearmeStaticOnCommonFinishCheck(mContext);
    }

    /**
     * Writes the event row for the given status and then always restamps mCurrentTime. As a
     * result, a run started at 10000 ms elapsed and finished at 70000 ms stores a duration of
     * 60000 ms. Statuses other than start, interrupted and finished only restamp the time.
     */
    private void onUpdateDatabase(int checkStatus) {
        // A new run inserts a row with state 0 and duration 0, the mark flag, the category keys
        // joined by semicolons, and the factory's check type. The factory instance is fetched just
        // before getType is read.
        if (checkStatus == STATUS_START_CHECK) {
            ContentValues cv = new ContentValues();
            cv.put("check_time", Utils.getDateTimeInMillis());
            cv.put("check_total_duration", 0L);
            cv.put("check_state", 0);
            cv.put("mark_cat_flag", mMarkFlag);

            String markCatKeyList = categoryKeysToString(mCheckCategoryList);
            cv.put("mark_cat_keys", markCatKeyList);
            CheckCategoryFactory.getSingelInstance(mContext);
            cv.put("check_type", CheckCategoryFactory.getType());
            Uri uri = mContext.getContentResolver().insert(Constants.CHECK_EVENT_URI, cv);
            if(uri != null) {
                List<String> segs = uri.getPathSegments();
                if(segs != null && segs.size() > 0) {
                    // The id is taken as the second path segment of the returned URI. A segment
                    // that is not a number sets the id to 0 so the query below is used.
                    String checkId = segs.get(1);
                    try {
                        mCheckId = Integer.parseInt(checkId);
                    } catch (NumberFormatException e) {
                        ColorLog.e(TAG, "get CheckId from" +
                                " uri error segment is " + checkId);
                        mCheckId = 0;
                    }
                }
            }
            // Fallback used when no id was taken from the URI: the highest check_id whose state is
            // still 0, which is the row just inserted.
            if(mCheckId == 0) {
                Cursor c = mContext.getContentResolver().query(Constants.CHECK_EVENT_URI,
                        new String[] { "check_id" },
                        "check_id = (select max(check_id) from check_event_table" +
                                " where check_state=0)", null, null);
                if(c != null && c.getCount() != 0) {
                    try {
                        c.moveToFirst();
                        mCheckId = c.getInt(c.getColumnIndex("check_id"));
                    } catch (Exception e) {
                        ColorLog.e(TAG, "get CheckId from cursor failed:" +
                                " " + e.toString());
                    } finally {
                        Utils.closeCursorSafely(c);
                    }
                } else if(c != null) {
                    Utils.closeCursorSafely(c);
                }
            }
        } else if (checkStatus == STATUS_CHECK_INTERRUPTED) {
            // The newest state-0 row is closed with state 1 and its duration.
            ContentValues cv = new ContentValues();
            cv.put("check_total_duration", SystemClock.elapsedRealtime() - mCurrentTime);
            cv.put("check_state", 1);
            mContext.getContentResolver().update(Constants.CHECK_EVENT_URI, cv,
                    "check_id = (select max(check_id) from check_event_table" +
                            " where check_state=0)",null);
            // Every event row and data row whose check_id does not belong to a state-2 (finished)
            // event is deleted, including the row just marked interrupted. After an interruption,
            // only finished runs remain.
            mContext.getContentResolver().delete(Constants.CHECK_EVENT_URI,
                    "check_id not in (select check_id from check_event_table" +
                            " where check_state=2)",
                    null);
            mContext.getContentResolver().delete(Constants.CHECK_DATA_URI,
                    "check_id not in (select check_id from check_event_table" +
                            " where check_state=2)",
                    null);
        } else if (checkStatus == STATUS_CHECK_FINISHED) {
            // Same as the interrupted case but with state 2, so the row just closed survives the
            // pruning that follows.
            ContentValues cv = new ContentValues();
            cv.put("check_total_duration", SystemClock.elapsedRealtime() - mCurrentTime);
            cv.put("check_state", 2);
            mContext.getContentResolver().update(Constants.CHECK_EVENT_URI, cv,
                    "check_id = (select max(check_id) from check_event_table" +
                            " where check_state=0)",
                    null);
            mContext.getContentResolver().delete(Constants.CHECK_EVENT_URI,
                    "check_id not in (select check_id from check_event_table" +
                            " where check_state=2)",
                    null);
            mContext.getContentResolver().delete(Constants.CHECK_DATA_URI,
                    "check_id not in (select check_id from check_event_table" +
                            " where check_state=2)",
                    null);
        }
        mCurrentTime = SystemClock.elapsedRealtime();
    }

    private void doCheckFinished() {
        synchronized (mCheckFinishListeners) {
            for (ICheckFinished listener : mCheckFinishListeners) {
                listener.onCheckFinished();
            }
        }
    }

    private void doCheckCategoryUpdate() {
        synchronized (mCheckCategoryUpdateListeners) {
            for (ICheckCategoryUpdate listener : mCheckCategoryUpdateListeners) {
                listener.updateCategory();
            }
        }
    }

    /**
     * When no handler exists, one is created on CheckTask's looper. If CheckTask has no looper,
     * the run is finished instead, and the message is not sent.
     */
    private void sendEmptyMessage(int what) {
        if (mHandler == null) {
            if(mCheckTask == null || mCheckTask.getCheckTaskLooper() == null) {
                ColorLog.e(TAG, "checkTask is null or not start," +
                    " sendEmptyMessage failed!! what= "+ what);
                onCheckFinish();
                return;
            }
            mHandler = new CheckHandler(mCheckTask.getCheckTaskLooper());
        }
        // Check-group messages replace any queued check-group message, and background or
        // foreground messages replace only their own group.
        if (what == MSG_START_CHECK || what == MSG_CHECK
                || what == MSG_STOP_CHECK || what == MSG_RESUME_CHECK
                || what == MSG_SKIP_CHECK || what == MSG_PAUSE_CHECK || what == MSG_UPDATE_CHECK) {
            removeCheckMessages();
        } else {
            removeOtherMessages();
        }
        mHandler.sendEmptyMessage(what);
    }

    /**
     * Same grouping and fallback as sendEmptyMessage, for messages that carry data, such as
     * MSG_UPDATE_CHECK.
     */
    private void sendMessage(Message msg) {
        if (mHandler == null) {
            if(mCheckTask == null || mCheckTask.getCheckTaskLooper() == null) {
                ColorLog.e(TAG, "sendMessage failed!! what= "+ msg.what);
                onCheckFinish();
                return;
            }
            mHandler = new CheckHandler(mCheckTask.getCheckTaskLooper());
        }
        if (msg.what == MSG_START_CHECK || msg.what == MSG_CHECK
                || msg.what == MSG_STOP_CHECK || msg.what == MSG_RESUME_CHECK
                || msg.what == MSG_SKIP_CHECK || msg.what == MSG_PAUSE_CHECK || msg.what == MSG_UPDATE_CHECK) {
            removeCheckMessages();
        } else {
            removeOtherMessages();
        }
        mHandler.sendMessage(msg);
    }

    /**
     * Has no effect when there is no handler. Each check-group type is removed only if one is
     * queued.
     */
    private void removeCheckMessages() {
        if (mHandler != null) {
            if (mHandler.hasMessages(MSG_START_CHECK)) {
                mHandler.removeMessages(MSG_START_CHECK);
            }
            if (mHandler.hasMessages(MSG_CHECK)) {
                mHandler.removeMessages(MSG_CHECK);
            }
            if (mHandler.hasMessages(MSG_STOP_CHECK)) {
                mHandler.removeMessages(MSG_STOP_CHECK);
            }
            if (mHandler.hasMessages(MSG_RESUME_CHECK)) {
                mHandler.removeMessages(MSG_RESUME_CHECK);
            }
            if (mHandler.hasMessages(MSG_SKIP_CHECK)) {
                mHandler.removeMessages(MSG_SKIP_CHECK);
            }
            if (mHandler.hasMessages(MSG_PAUSE_CHECK)) {
                mHandler.removeMessages(MSG_PAUSE_CHECK);
            }
            if (mHandler.hasMessages(MSG_UPDATE_CHECK)) {
                mHandler.removeMessages(MSG_UPDATE_CHECK);
            }
        }
    }

    private void removeOtherMessages() {
        if (mHandler != null) {
            if (mHandler.hasMessages(MSG_CHANGE_TO_BACKGROUND_CHECK)) {
                mHandler.removeMessages(MSG_CHANGE_TO_BACKGROUND_CHECK);
            }
            if (mHandler.hasMessages(MSG_CHECNGE_TO_FOREGROUND_CHECK)) {
                mHandler.removeMessages(MSG_CHECNGE_TO_FOREGROUND_CHECK);
            }
        }
    }

    /**
     * True only for 0 <= index < size on a non-empty list. Every rejection logs a warning,
     * including the routine case where mIndex is -1 or already past the end.
     */
    private boolean isIndexValid(int index) {
        if (mCheckCategoryList != null &&
                mCheckCategoryList.size() > 0 &&
                index >= 0 && (index < mCheckCategoryList.size())) {
            return true;
        } else {
            ColorLog.w(TAG, "index is Invaild! index is " + index);
            return false;
        }
    }

    /**
     * Same bounds rule as isIndexValid, applied to mParentCatKeyList.
     */
    private boolean isParentIndexValid(int index) {
        if (mParentCatKeyList != null &&
                mParentCatKeyList.size() > 0 &&
                index >= 0 && (index < mParentCatKeyList.size())) {
            return true;
        } else {
            ColorLog.w(TAG, "ParentIndex is Invaild! index is " + index);
            return false;
        }
    }

    /**
     * Joins keys with semicolons and no trailing separator. For example, keys a, b and c give
     * "a;b;c", and an empty or null list gives an empty string. StringBuilder appends a null key
     * as the text "null".
     */
    private String categoryKeysToString(ArrayList<CheckCategory> checkCats) {
        if (checkCats == null || checkCats.size() == 0) {
            return "";
        }

        int index = 0;
        int size = checkCats.size();
        StringBuilder strBuilder = new StringBuilder();
        for (CheckCategory checkCategory : checkCats) {
            strBuilder.append(checkCategory.getKey());
            index++;
            if (index < size) {
                strBuilder.append(";");
            }
        }
        return strBuilder.toString();
    }

    public int getCheckId() {
        return mCheckId;
    }

    /**
     * Returns the manager to its freshly built state without writing a database row. The running
     * category is stopped only when the status is CHECKING; in any other status the handler and
     * CheckTask are left as they are.
     */
    public void reset() {
        if (mCheckStatus == STATUS_CHECKING) {
            CheckCategory category = getCurrentCheckCategory();
            if (category != null) {
                category.stopCheck();
            }
            removeCheckMessages();
            removeOtherMessages();
            mHandler = null;
            if (mCheckTask != null) {
                mCheckTask.quit();
            }
        }

        // Clears categories, parent keys, flags and every listener list, so any registration made
        // before reset is dropped.
        if (mCheckCategoryList != null) {
            mCheckCategoryList.clear();
        }
        if (mParentCatKeyList != null) {
            mParentCatKeyList.clear();
        }
        mIsAppBackground = false;
        mIsCheckDataInitStarted = false;
        mIsCheckDataInitFinished = false;
        mIsCheckFinished = false;

        if (mCheckCategoryUpdateListeners != null) {
            mCheckCategoryUpdateListeners.clear();
        } else {
            mCheckCategoryUpdateListeners = new ArrayList<>();
        }

        if (mCheckDataInitFinishedListeners != null) {
            mCheckDataInitFinishedListeners.clear();
        } else {
            mCheckDataInitFinishedListeners = new ArrayList<>();
        }

        if (mCheckFinishListeners != null) {
            mCheckFinishListeners.clear();
        } else {
            mCheckFinishListeners = new ArrayList<>();
        }

        if (mCheckDataUpdateListeners != null) {
            mCheckDataUpdateListeners.clear();
        } else {
            mCheckDataUpdateListeners = new ArrayList<>();
        }

        mMarkFlag = 0;
        mCheckId = 0;
        mCheckStatus = STATUS_IDLE;
        // CheckTask is fetched again from its singleton accessor, and the holder's check data is
        // cleared to match the emptied category list.
        mCheckTask = CheckTask.getSingelInstance();
        CheckDataHolder.getSingelInstance(mContext).clearCheckData();
    }

    /**
     * Relays each update to every registered listener while holding the list's lock, on whichever
     * thread made the call.
     */
    @Override
    public void onCheckDataUpdate(String categoryKey, String itemKey, ManuCheckData checkData) {
        synchronized(mCheckDataUpdateListeners ) {
            for (ICheckDataUpdate listener : mCheckDataUpdateListeners) {
                listener.onCheckDataUpdate(categoryKey, itemKey, checkData);
            }
        }
    }
}
