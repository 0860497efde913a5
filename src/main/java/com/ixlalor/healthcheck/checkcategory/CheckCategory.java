/*
 * Runs a category's check items one at a time on the looper that CheckTask provides, through a
 * lazily created CheckHandler. Public control calls set the shared mIsInterrupted flag and post a
 * message, and the handler turns each message into an action on the item at mIndex. When an item
 * is done, onNextCheckItem reports its result to the listener, writes a content provider row and
 * optionally DCS data, moves mIndex forward, and posts either the next check or the finish
 * message. The finish step asks the ICheckCategoryMediator for the next category. addCheckItem and
 * addCheckItems make this object the mediator of each item they accept.
 */
package com.ixlalor.healthcheck.checkcategory;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;

import com.ixlalor.healthcheck.R;
import com.ixlalor.healthcheck.checkitem.CheckItem;
import com.ixlalor.healthcheck.checkitem.ICheckItemMediator;
import com.ixlalor.healthcheck.checkitem.ICheckResultCallback;
import com.ixlalor.healthcheck.checkmanager.CheckCategoryManager;
import com.ixlalor.healthcheck.checkmanager.CheckTask;
import com.ixlalor.healthcheck.checkmanager.ICheckItemUpdate;
import com.ixlalor.healthcheck.checkresult.CheckResult;
import com.ixlalor.healthcheck.checkresult.RepairCheckResult;
import com.ixlalor.healthcheck.util.ColorLog;
import com.ixlalor.healthcheck.util.Constants;
import com.ixlalor.healthcheck.util.DCSUtils;
import com.ixlalor.healthcheck.util.Utils;

import java.util.ArrayList;

/**
 * Check category is abstract class, which maintains a check item list that the check manager needs.
 * And the check category should provide methods to make check controllable, such as start, stop, resume.
 * At the same time, it should execute the check items and Notify the Check Manager the status of processing items.
 **/
public abstract class CheckCategory extends SimpleCheckCategory implements ICheckItemMediator {
    private static final String TAG = "CheckCategory";

    /**
     * Created on the first send with CheckTask's looper, and set back to null after the mediator
     * is told to move on, so a later send builds a fresh handler.
     */
    private Handler mCheckHandler;

    private ICheckCategoryMediator mMediator;
    protected ICheckItemUpdate mCheckItemUpdate;
    /**
     * Position of the item being checked; it is only advanced, in onNextCheckItem, so check()
     * carries on from wherever it stands.
     */
    protected int mIndex = 0;
    /**
     * Volatile because the control methods write it on the caller's thread while the looper thread
     * reads it. Stop, pause and skip set it, and resume clears it. While it is set,
     * onNextCheckItem does nothing and onCheckItemFinished does not notify the mediator.
     */
    private volatile boolean mIsInterrupted;
    /**
     * Elapsed-realtime start of the current item, set in onCheck and used for the check_duration
     * column and the DCS duration.
     */
    private long mCurrentTime = 0;

    protected Context mContext;
    /**
     * Held only while addCheckItems appends its batch.
     */
    private Object mLock = new Object();

    protected ArrayList<CheckItem> mCheckItemList = new ArrayList<CheckItem>();

    /**
     * The first six codes drive the check flow, and sending any of them drops every pending flow
     * message. The two background/foreground codes only replace each other.
     */
    private static final int MSG_CHECK = 0x00;
    private static final int MSG_STOP_CHECK = 1;
    private static final int MSG_RESUME_CHECK = 2;
    private static final int MSG_PAUSE_CHECK = 3;
    private static final int MSG_CHECK_FINISHED = 4;
    private static final int MSG_SKIP_CHECK = 5;
    private static final int MSG_CHANGE_TO_BACKGROUND = 6;
    private static final int MSG_CHANGE_TO_FOREGROUND = 7;

    public CheckCategory(Context context, String key) {
        super(key);
        mContext = context;
        mIsInterrupted = false;
        // Called from the base constructor, so it runs before a subclass's own field initializers
        // and constructor body.
        initCheckItemList(context);
    }

    public CheckCategory(Context context, String key, ICheckCategoryMediator mediator) {
        this(context, key);
        mMediator = mediator;
    }

    public void setMediator(ICheckCategoryMediator mediator) {
        mMediator = mediator;
    }

    public void setCheckItemUpdate(ICheckItemUpdate iCheckItemUpdate) {
        mCheckItemUpdate = iCheckItemUpdate;
    }

    /**
     * Start check the check items in the check list.
     */
    public void check() {
        ColorLog.v(TAG, "category:" + mKey + " start check; category size is" + mCheckItemList.size());
        // Does not touch mIsInterrupted, and replaces any pending flow message, including a
        // delayed finish.
        sendEmptyMessage(MSG_CHECK);
    }

    /**
     * Stop check the check items in the check list.
     */

    public void stopCheck() {
        ColorLog.v(TAG, "category:" + mKey + " stop check");
        // The flag is set before posting, so an onNextCheckItem that runs in between returns early
        // instead of advancing.
        mIsInterrupted = true;
        sendEmptyMessage(MSG_STOP_CHECK);
    }

    /**
     * Resume check the check items in the check list.
     */

    public void resumeCheck() {
        ColorLog.v(TAG, "category:" + mKey + " resume check");
        mIsInterrupted = false;
        sendEmptyMessage(MSG_RESUME_CHECK);
    }

    /**
     * Pause check the check items in the check list.
     */
    public void pauseCheck() {
        ColorLog.v(TAG, "category:" + mKey + " pause check");
        mIsInterrupted = true;
        sendEmptyMessage(MSG_PAUSE_CHECK);
    }

    /**
     * Skip check. If we want to skip current Category, we call this.
     */
    public void skipCheck() {
        ColorLog.v(TAG, "category:" + mKey + " skip check");
        mIsInterrupted = true;
        sendEmptyMessage(MSG_SKIP_CHECK);
    }

    public void changeToBackground() {
        ColorLog.v(TAG, "category:" + mKey + " changeToBackground");
        sendEmptyMessage(MSG_CHANGE_TO_BACKGROUND);
    }

    public void changeToForeground() {
        ColorLog.v(TAG, "category:" + mKey + " changeToForeground");
        sendEmptyMessage(MSG_CHANGE_TO_FOREGROUND);
    }

    public ArrayList<CheckItem> getCheckItemList() {
        return mCheckItemList;
    }

    public int getCheckItemCount() {
        if (mCheckItemList == null)
            return 0;
        return mCheckItemList.size();
    }

    public CheckItem getCheckItem(String key) {
        if (mCheckItemList == null || mCheckItemList.size() == 0) {
            ColorLog.e(TAG, "CheckCategory getCheckItem Failed! mCheckItemList is empty!");
            return null;
        }
        for (CheckItem item : mCheckItemList) {
            if (TextUtils.equals(item.getKey(), key))
                return item;
        }
        ColorLog.e(TAG, "CheckCategory getCheckItem Failed! mCheckItemList has no the item: " + key);
        return null;
    }

    public void addCheckItem(CheckItem checkItem) {
        if (mCheckItemList == null) {
            mCheckItemList = new ArrayList<CheckItem>();
        }
        // Keys of accepted items for the update listener; this list is empty when the item is null
        // or not available.
        ArrayList<String> list = new ArrayList<String>();
        if (checkItem != null && checkItem.isAvailable()) {
            mCheckItemList.add(checkItem);
            checkItem.setMediator(this);
            list.add(checkItem.getKey());
        }

        // if not init check item, we should not call it
        if (CheckCategoryManager.getSingelInstance(mContext).getIsCheckDataInitFinished()) {
            if (mCheckItemUpdate != null) {
                mCheckItemUpdate.addNewItem(mKey, list);
            }
        }
    }

    public void addCheckItems(ArrayList<CheckItem> checkitems) {
        if (mCheckItemList == null) {
            mCheckItemList = new ArrayList<CheckItem>();
        }
        ArrayList<String> list = new ArrayList<String>();
        synchronized (mLock) {
            // Null and unavailable items are skipped, so the list handed to the listener holds
            // only the items actually appended.
            for (CheckItem item : checkitems) {
                if (item == null || !item.isAvailable()) {
                    continue;
                }
                mCheckItemList.add(item);
                item.setMediator(this);
                list.add(item.getKey());
            }
        }

        // if not init check item, we should not call it
        if (CheckCategoryManager.getSingelInstance(mContext).getIsCheckDataInitFinished()) {
            if (mCheckItemUpdate != null) {
                mCheckItemUpdate.addNewItem(mKey, list);
            }
        }
    }

    public ICheckResultCallback getCurrentItemResultCallback() {
        // Null once mIndex has run past the last item.
        if (isIndexValid(mIndex)) {
            CheckItem item = mCheckItemList.get(mIndex);
            return item.getResultCallback();
        }
        return null;
    }

    public CheckItem getCurrentCheckItem() {
        if (isIndexValid(mIndex) && mCheckItemList != null) {
            return mCheckItemList.get(mIndex);
        } else {
            ColorLog.i(TAG, "getCurrentCheckItem is null");
            return null;
        }
    }

    public int getCurrentCheckItemIndex() {
        if (isIndexValid(mIndex)) {
            return mIndex;
        } else {
            // Also 0 after the last item has been passed, which cannot be told apart from the
            // first item.
            return 0;
        }
    }

    /**
     * Notify the Check Item Manager that we can check the next item.
     */
    @Override
    public void onNextCheckItem() {
        // Stop, pause and skip set this flag, so an item finishing after one of them neither
        // records a result nor advances.
        if (mIsInterrupted) {
            return;
        }
        if (mCheckItemUpdate != null) {
            if (isIndexValid(mIndex)) {
                // The result is reported, written and sent before mIndex is incremented, because
                // getCurrentCheckItem reads mIndex.
                mCheckItemUpdate.updateItem(mKey, mIndex, mCheckItemList.get(mIndex).getCheckResult());
            }
        }
        CheckItem item = getCurrentCheckItem();
        if (item != null) {
            updateDatabase(item);
            if (item.needUpdateDCS()) {
                updateDCS(item);
            }
        }
        boolean isAppBackground = CheckCategoryManager.getSingelInstance(mContext.getApplicationContext()).getIsAppBackground();
        ColorLog.v(TAG, "onNextCheckItem Key=" + mKey + " index=" + mIndex + " isAppBackgroud=" + isAppBackground);

        ++mIndex;
        // The last item is done here.
        if (mIndex >= mCheckItemList.size()) {

            if (isAppBackground) {
                sendEmptyMessage(MSG_CHECK_FINISHED);
            } else {
                // In the foreground, finishing is immediate if the last item is manual. Otherwise
                // it waits 300 ms per item: with 4 items mIndex is now 4, so the finish is posted
                // after 1200 ms, and any flow message sent meanwhile cancels it.
                int lastIndex = mCheckItemList.size() - 1;
                CheckItem lastItem = null;
                if (isIndexValid(lastIndex)) {
                    lastItem = mCheckItemList.get(lastIndex);
                }
                if (lastItem != null && lastItem.getCheckType() == CheckItem.MANU_CHECK) {
                    sendEmptyMessage(MSG_CHECK_FINISHED);
                } else {
                    // delay grows with the number of items checked so far
                    sendEmptyMessageDelayed(MSG_CHECK_FINISHED, 300L * mIndex);
                }
            }
        } else {

            // A background app or a manual next item posts at once; any other item is posted with
            // a 0 ms delay, which also runs as soon as the looper is free.
            if (isAppBackground) {
                sendEmptyMessage(MSG_CHECK);
            } else {
                CheckItem currItem = getCurrentCheckItem();
                if (currItem != null && currItem.getCheckType() == CheckItem.MANU_CHECK) {
                    sendEmptyMessage(MSG_CHECK);
                } else {
                    sendEmptyMessageDelayed(MSG_CHECK, 0);
                }
            }
        }
    }

    @Override
    public String getCategoryKey() {
        return mKey;
    }

    /**
     * Runs on the looper thread for MSG_CHECK and stamps the start time before deciding.
     */
    protected void onCheck() {
        CheckItem item = getCurrentCheckItem();
        if (item != null) {
            mCurrentTime = SystemClock.elapsedRealtime();
            // In the background, an item that is manual or is the first manual item, and that
            // cannot auto-check in the background, is not run. The user is notified and the
            // manager pauses background checking, and mIndex stays on that item.
            if (CheckCategoryManager.getSingelInstance(mContext).getIsAppBackground()
                    && (item.getCheckType() == CheckItem.MANU_CHECK || item.getIsFirstManuItem())
                    && !item.canAutoCheckInBackground()) {
                ColorLog.i(TAG, "notifyManuCheckitem " + item.getKey());
                notifyManuCheck();
                CheckCategoryManager.getSingelInstance(mContext).pauseBackgroundCheck();
            } else {
                item.check();
            }
        } else {
            ColorLog.w(TAG, "item[" + mIndex + "] is null, check next");
            // A missing item is passed over by advancing, unless the category is interrupted.
            onNextCheckItem();
        }
    }

    protected void onStopCheck() {
        CheckItem item = getCurrentCheckItem();
        if (item != null) {
            item.stopCheck();
        }
    }

    protected void onResumeCheck() {
        CheckItem item = getCurrentCheckItem();
        // Resuming with no current item, such as after the list was exhausted, moves straight on
        // and may post the finish.
        if (item != null) {
            item.resumeCheck();
        } else {
            ColorLog.w(TAG, "item[" + mIndex + "] is null, onResumeCheck check next");
            onNextCheckItem();
        }
    }

    protected void onPauseCheck() {
        CheckItem item = getCurrentCheckItem();
        if (item != null) {
            item.pauseCheck();
        }
    }

    /**
     * Handles MSG_SKIP_CHECK.
     */
    protected void onSkipCheck() {
        CheckItem item = getCurrentCheckItem();
        if (item != null) {
            item.stopCheck();
        }
        // mark all remaining items as skipped
        if (isIndexValid(mIndex)) {
            // Starts at mIndex, so the item that was running is marked skipped too. Each skipped
            // row gets a duration measured from that item's start time.
            for (int i = mIndex; i < mCheckItemList.size(); i++) {
                CheckItem skipItem = mCheckItemList.get(i);
                skipItem.setSkipCheckResult();
                updateDatabase(skipItem);
            }
        }
        // Cleared before posting the finish, since onCheckItemFinished notifies the mediator only
        // when not interrupted.
        mIsInterrupted = false;
        sendEmptyMessage(MSG_CHECK_FINISHED);
    }

    protected void onChangeToBackground() {
        CheckItem item = getCurrentCheckItem();
        if (item != null) {
            item.changeToBackground();
        }
    }

    protected void onChangeToForeground() {
        CheckItem item = getCurrentCheckItem();
        if (item != null) {
            item.changeToForeground();
        }
    }

    protected void onCheckItemFinished() {
        // Stop and pause leave the flag set, so the category halts here without handing over to
        // the next one.
        if (mMediator != null && !mIsInterrupted) {
            mMediator.onNextCheckCategory();
            // Dropping the handler means the next send creates a new one on whatever looper
            // CheckTask then provides.
            mCheckHandler = null;
        }
    }

    /**
     * True only for 0 ≤ index < size of a non-empty list; for example, with 3 items only 0, 1 and
     * 2 pass.
     */
    protected boolean isIndexValid(int index) {
        if (mCheckItemList == null || mCheckItemList.size() <= 0) {
            return false;
        }

        if (index < 0 || index >= mCheckItemList.size()) {
            return false;
        }

        return true;
    }

    private void sendEmptyMessage(int what) {
        sendEmptyMessageDelayed(what, 0);
    }

    private void sendEmptyMessageDelayed(int what, long time) {
        // Without a looper the message is dropped and the finish step runs directly on the
        // caller's thread, which hands over to the next category when it is not interrupted.
        if (mCheckHandler == null) {
            Looper looper = CheckTask.getSingelInstance().getCheckTaskLooper();
            if (looper == null) {
                ColorLog.e(TAG, "send Message Failed, looper is null: what=" + what);
                onCheckItemFinished();
                return;
            } else
                mCheckHandler = new CheckHandler(looper);
        }
        // Flow messages replace one another. For example, pausing during the 1200 ms finish delay
        // removes the pending finish, so only the latest flow command runs.
        if (what == MSG_CHECK || what == MSG_STOP_CHECK || what == MSG_RESUME_CHECK || what == MSG_PAUSE_CHECK || what == MSG_CHECK_FINISHED || what == MSG_SKIP_CHECK) {
            removeCheckMessages();
        } else {
            removeOtherMessages();
        }

        mCheckHandler.sendEmptyMessageDelayed(what, time);
    }

    private void removeCheckMessages() {
        if (mCheckHandler != null) {
            if (mCheckHandler.hasMessages(MSG_CHECK)) {
                mCheckHandler.removeMessages(MSG_CHECK);
            }
            if (mCheckHandler.hasMessages(MSG_CHECK_FINISHED)) {
                mCheckHandler.removeMessages(MSG_CHECK_FINISHED);
            }
            if (mCheckHandler.hasMessages(MSG_RESUME_CHECK)) {
                mCheckHandler.removeMessages(MSG_RESUME_CHECK);
            }
            if (mCheckHandler.hasMessages(MSG_PAUSE_CHECK)) {
                mCheckHandler.removeMessages(MSG_PAUSE_CHECK);
            }
            if (mCheckHandler.hasMessages(MSG_STOP_CHECK)) {
                mCheckHandler.removeMessages(MSG_STOP_CHECK);
            }
            if (mCheckHandler.hasMessages(MSG_SKIP_CHECK)) {
                mCheckHandler.removeMessages(MSG_SKIP_CHECK);
            }
        }
    }

    private void removeOtherMessages() {
        if (mCheckHandler != null) {
            if (mCheckHandler.hasMessages(MSG_CHANGE_TO_BACKGROUND)) {
                mCheckHandler.removeMessages(MSG_CHANGE_TO_BACKGROUND);
            }
            if (mCheckHandler.hasMessages(MSG_CHANGE_TO_FOREGROUND)) {
                mCheckHandler.removeMessages(MSG_CHANGE_TO_FOREGROUND);
            }
        }
    }

    /**
     * Lets a subclass add its own items during construction, before any items a builder appends.
     */
    protected abstract void initCheckItemList(Context context);

    /**
     * Handler that runs this category's check steps on the check task looper.
     */
    public class CheckHandler extends Handler {
        public CheckHandler() {
            super();
        }

        public CheckHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_CHECK:
                    onCheck();
                    break;

                case MSG_STOP_CHECK:
                    onStopCheck();
                    break;

                case MSG_RESUME_CHECK:
                    onResumeCheck();
                    break;

                case MSG_PAUSE_CHECK:
                    onPauseCheck();
                    break;
                case MSG_CHECK_FINISHED:
                    onCheckItemFinished();
                    break;
                case MSG_SKIP_CHECK:
                    onSkipCheck();
                    break;
                case MSG_CHANGE_TO_BACKGROUND:
                    onChangeToBackground();
                    break;
                case MSG_CHANGE_TO_FOREGROUND:
                    onChangeToForeground();
                    break;
            }
        }
    }

    /**
     * Writes one row per finished item into the check data provider, linked to the newest check
     * event whose check_state is 0.
     */
    private void updateDatabase(CheckItem checkItem) {
        if (checkItem == null) {
            return;
        }
        final String columns[] = new String[] {"check_id"};
        String selection = "check_id"
                + " = (select max(check_id) from check_event_table where check_state=0)";
        Cursor cursor = mContext.getContentResolver().query(Constants.CHECK_EVENT_URI, columns, selection, null, null);
        // With no provider result or no open event, the item is not recorded at all.
        if (cursor == null) {
            ColorLog.e(TAG, "updateDatabase failed: query CHECK_EVENT_URI return null cursor.");
            return;
        }
        if (cursor.getCount() == 0) {
            ColorLog.e(TAG, "updateDatabase failed: query CHECK_EVENT_URI return cursor.getCount==0.");
            Utils.closeCursorSafely(cursor);
            return;
        }
        int checkId;
        // The finally block closes the cursor on both paths, including the return from the catch.
        try {
            cursor.moveToFirst();
            checkId = cursor.getInt(cursor.getColumnIndex("check_id"));
        } catch (Exception e) {
            ColorLog.e(TAG, "updateDatabase failed: get checkId failed form cursor.");
            return;
        } finally {
            Utils.closeCursorSafely(cursor);
        }

        ContentValues values = new ContentValues();
        values.put("check_id", checkId);
        values.put("item_key", checkItem.getKey());
        values.put("item_name", checkItem.getTitle());
        values.put("item_name_id", checkItem.getTitleId());
        values.put("item_class", checkItem.getClass().getName());
        values.put("category_key", mKey);
        values.put("category_name", getClass().getName());
        values.put("item_type", checkItem.getCheckType());

        CheckResult result = checkItem.getCheckResult();
        // Result, repair and duration columns are filled only when the item has a result;
        // result_upload_value is added only when it is non-empty.
        if (result != null) {
            values.put("result_type", result.getResultType());
            values.put("result_label", result.getResultLabel());
            values.put("result_label_id", result.getResultLabelStrId());
            values.put("result_suggest", result.getRepairLabel());
            values.put("result_suggest_id", result.getRepairLabelStrId());
            values.put("result_uploaded_check_results", result.getUploadedCheckResults());
            if (!TextUtils.isEmpty(result.getUploadResultValue())) {
                values.put("result_upload_value", result.getUploadResultValue());
            }
            if (result instanceof RepairCheckResult) {
                // Repair columns are set only for RepairCheckResult instances.
                values.put("is_repaired", ((RepairCheckResult) result).getRepairedType());
                values.put("result_repair_name", result.getClass().getName());
            }

            // For example, an item started 850 ms ago stores 850. Repair time is always written as
            // 0 here.
            values.put("check_duration", SystemClock.elapsedRealtime() - mCurrentTime);
            values.put("repair_duration", 0L);
        }

        mContext.getContentResolver().insert(Constants.CHECK_DATA_URI, values);
    }

    private void updateDCS(CheckItem checkItem) {
        // Sends the same elapsed-since-start duration that the database row uses.
        DCSUtils.nearmeStaticOnCommonCheckItem(mContext, checkItem, SystemClock.elapsedRealtime() - mCurrentTime);
    }

    private void notifyManuCheck() {
        // Tells the user that a manual item is waiting while the app is in the background.
        Utils.sendManuCheckNotification(mContext, mContext.getString(R.string.check_manu_notify_title),
                mContext.getString(R.string.check_manu_notify_content));
    }
}
