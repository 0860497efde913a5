/*
 * Runs the manual vibration check. The device vibrates in a repeating pattern while a handler
 * ticks a counter from 0 to MAX_PROGRESS and streams each value to the custom view. vibrate sends
 * START_PROGRESS and every tick sends UPDATE_PROGRESS. cancelVibrate stops the vibrator, drops
 * pending ticks and sends STOP_PROGRESS. A START_VIBRATE action from the view restarts the cycle,
 * and stopping, going to the background or taking a result all cancel it. mHandler is created only
 * in onCheck, so onCheck must run before cancelVibrate or onUpdateCheck.
 */
package com.ixlalor.healthcheck.categories.vibration;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;

import com.ixlalor.healthcheck.R;
import com.ixlalor.healthcheck.checkitem.CheckItem;
import com.ixlalor.healthcheck.checkitem.ICheckResultCallback;
import com.ixlalor.healthcheck.checkitem.ManuCheckItem;
import com.ixlalor.healthcheck.checkmanager.CheckCategoryManager;
import com.ixlalor.healthcheck.checkmanager.ICheckDataUpdate;
import com.ixlalor.healthcheck.checkresult.CheckResult;
import com.ixlalor.healthcheck.checkresult.ErrorCheckResult;
import com.ixlalor.healthcheck.checkresult.NormalCheckResult;
import com.ixlalor.healthcheck.util.StaticHandler;
import com.ixlalor.healthcheck.util.StringWrapper;
import com.ixlalor.healthcheck.view.check.ManuCheckData;

import java.util.HashMap;

public class VibrateItem extends ManuCheckItem {
    private static final String KEY = "item_vibrate";
    public static final String UPDATE_PROGRESS = "update_progress";
    public static final String START_PROGRESS = "start_progress";
    public static final String STOP_PROGRESS = "stop_progress";
    private static final int MAX_PROGRESS = 100;
    /**
     * That is 100 ticks at 50 ms, so a run lasts about 5000 ms before the handler cancels it.
     */
    private static final int UPDATE_PROGRESS_DURATION = 50; // 50 ms
    private int mProgress;
    private Vibrator mVibrator = null;
    /**
     * With repeat index 0, the Vibrator waits 500 ms, vibrates 1000 ms and pauses 500 ms, then
     * loops from the start until it is cancelled.
     */
    private static final long[] VIBRATE_PATTERN = {500, 1000, 500};
    private static final int MSG_UPDATE_PROGRESS = 0;
    public static final String VIBRATE_ACTION = "vibrate_action";
    public static final int START_VIBRATE = 0;

    private Handler mHandler;
    public VibrateItem(Context context) {
        super(context);
    }

    @Override
    public String getKey() {
        return KEY;
    }

    @Override
    protected StringWrapper getTitleWrapper() {
        return new StringWrapper.Builder(mContext, R.string.cat_vibrate_label).build();
    }

    @Override
    protected void onCheck(ICheckResultCallback callback) {
        // A fresh handler is created for each check. The first tick is queued at once and raises
        // progress to 1.
        mHandler = new MyHandler(this);
        mProgress = 0;
        mHandler.sendEmptyMessage(MSG_UPDATE_PROGRESS);
        vibrate();
    }

    @Override protected void onStopCheck() {
        cancelVibrate();
    }

    /**
     * Left empty, so a vibration cancelled on stop or background is not resumed here.
     */
    @Override protected void onResumeCheck() {
    }

    @Override protected void onChangeToBackground() {
        cancelVibrate();
    }

    @Override
    protected CheckResult onCheckResult(int resultType) {
        // Vibration and ticks stop before the result is built, whatever the outcome.
        cancelVibrate();
        CheckResult result;
        if (resultType == CheckItem.NORMAL) {
            result = new NormalCheckResult();
            result.setResultLabel(new StringWrapper.Builder(mContext,
                R.string.result_positive_label1).build());
        } else {
            result = new ErrorCheckResult();
            result.setResultLabel(new StringWrapper.Builder(mContext,
                R.string.result_negative_label1).build());
            result.setRepairLabel(new StringWrapper.Builder(mContext,
                R.string.result_repair_label2).build());
        }
        return result;
    }

    @Override
    public String getCustomViewName() {
        return VibrateCustomView.class.getName();
    }

    @Override public boolean isSupportByDevice() {
        return true;
    }

    @Override
    protected void onUpdateCheck(ManuCheckData updateData) {
        super.onUpdateCheck(updateData);
        if(updateData.mDataMap != null){
            Object value = updateData.mDataMap.get(VIBRATE_ACTION);
            // Only the Integer START_VIBRATE restarts the cycle. Progress resets to 0, a tick is
            // queued at once, and the vibrator restarts.
            if(value instanceof Integer && (Integer)value == START_VIBRATE) {
                mProgress = 0;
                mHandler.sendEmptyMessage(MSG_UPDATE_PROGRESS);
                vibrate();
            }
        }
    }

    private void vibrate() {
        // An existing vibration is cancelled first so the pattern restarts from its beginning. The
        // Vibrator service is fetched only on first use and kept.
        if (mVibrator != null) {
            mVibrator.cancel();
            mVibrator.vibrate(VIBRATE_PATTERN, 0);
        } else {
            mVibrator = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);
            mVibrator.vibrate(VIBRATE_PATTERN, 0);
        }
        ManuCheckData data = new ManuCheckData();
        data.mType = ManuCheckData.TYPE_CUSTOM_VIEW;
        data.mDataMap = new HashMap<String, Object>();
        // The key alone signals the view, so its value is null.
        data.mDataMap.put(START_PROGRESS, null);
        ICheckDataUpdate dataUpdate = CheckCategoryManager.getSingelInstance(
            mContext.getApplicationContext());
        dataUpdate.onCheckDataUpdate(getCategoryKey(), getKey(), data);
    }

    private void cancelVibrate() {
        if (mVibrator != null) {
            mVibrator.cancel();
        }
        // Removing MSG_UPDATE_PROGRESS ends the tick chain, since each tick schedules only the
        // next one.
        mHandler.removeMessages(MSG_UPDATE_PROGRESS);
        ManuCheckData data = new ManuCheckData();
        data.mType = ManuCheckData.TYPE_CUSTOM_VIEW;
        data.mDataMap = new HashMap<String, Object>();
        // STOP_PROGRESS makes the view reset its bar and re-enable the button.
        data.mDataMap.put(STOP_PROGRESS, null);
        ICheckDataUpdate dataUpdate = CheckCategoryManager.getSingelInstance(
            mContext.getApplicationContext());
        dataUpdate.onCheckDataUpdate(getCategoryKey(), getKey(), data);
    }


    /**
     * MyHandler is a static class and receives the item as an argument to handleMessage, rather
     * than holding it as an inner class would.
     */
    private static class MyHandler extends StaticHandler<VibrateItem> {

        public MyHandler(VibrateItem item) {
            super(item);
        }

        @Override
        public void handleMessage(Message msg, VibrateItem item) {
            switch (msg.what) {
                case MSG_UPDATE_PROGRESS:
                    // Trace: the tick that finds 99 raises it to 100, sends 100 (the view empties
                    // its bar and re-enables the button) and schedules one more tick. That next
                    // tick sees 100 and cancels.
                    if (item.mProgress < MAX_PROGRESS) {
                        item.mProgress++;
                        ManuCheckData data = new ManuCheckData();
                        data.mType = ManuCheckData.TYPE_CUSTOM_VIEW;
                        data.mDataMap = new HashMap<String, Object>();
                        data.mDataMap.put(UPDATE_PROGRESS, item.mProgress);
                        ICheckDataUpdate dataUpdate =
                            CheckCategoryManager.getSingelInstance(
                                item.mContext.getApplicationContext());
                        dataUpdate.onCheckDataUpdate(item.getCategoryKey(),
                            item.getKey(), data);
                        item.mHandler.sendEmptyMessageDelayed(MSG_UPDATE_PROGRESS,
                            UPDATE_PROGRESS_DURATION);
                    } else {
                        item.cancelVibrate();
                    }
                    break;
                default:
                    break;
            }
        }
    }
}
