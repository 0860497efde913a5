/*
 * Runs a manual headset check. onCheck reads whether a wired headset is plugged, stores it in
 * mPlugState and starts listening for headset plug broadcasts. Each broadcast, and each resume,
 * posts the state through a main-thread Handler to CheckCategoryManager under this item's key. The
 * nested HeadsetCustomView draws the initial state itself and redraws from the status value in
 * later updates, choosing images by device generation. mRegisteredReceiver keeps at most one
 * registration at a time, and the receiver is dropped on pause, on stop and when the result is
 * built.
 */
package com.ixlalor.healthcheck.categories.audio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixlalor.healthcheck.R;
import com.ixlalor.healthcheck.checkitem.CheckItem;
import com.ixlalor.healthcheck.checkitem.ICheckResultCallback;
import com.ixlalor.healthcheck.checkitem.ManuCheckItem;
import com.ixlalor.healthcheck.checkmanager.CheckCategoryManager;
import com.ixlalor.healthcheck.checkmanager.ICheckDataUpdate;
import com.ixlalor.healthcheck.checkresult.CheckResult;
import com.ixlalor.healthcheck.checkresult.ErrorCheckResult;
import com.ixlalor.healthcheck.checkresult.NormalCheckResult;
import com.ixlalor.healthcheck.util.ColorLog;
import com.ixlalor.healthcheck.util.StringWrapper;
import com.ixlalor.healthcheck.view.check.BaseCustomView;
import com.ixlalor.healthcheck.view.check.ManuCheckData;

import java.util.HashMap;

public class HeadsetCheckItem extends ManuCheckItem {
    private static final String TAG = "HeadsetCheckItem";

    private static final String KEY = "item_headset";
    private static final String KEY_STATUS = "status";

    /**
     * Set by the first onStopCheck call, so later stops return early without touching the handler
     * or receiver.
     */
    private boolean mIsCheckFinished;
    private boolean mRegisteredReceiver;

    /**
     * These match the state extra of the headset broadcast; the view treats any value other than
     * HEADSET_PLUGGED, including the -1 fallback, as unplugged.
     */
    private static final int HEADSET_PLUGGED = 1;
    private static final int HEADSET_UNPLUGGED = 0;

    /**
     * Passed as the broadcast permission at registration, so only senders holding this permission
     * can deliver to the receiver.
     */
    private static final String COMPONENT_SAFE_PERMISSION = "op.permission.OP_COMPONENT_SAFE";

    /**
     * The last known plug state, taken from the initial query or the latest broadcast and replayed
     * to the view on resume.
     */
    private int mPlugState;

    public HeadsetCheckItem(Context context) {
        super(context);
    }

    @Override
    public boolean isSupportByDevice() {
        return true;
    }

    @Override
    public String getKey() {
        return KEY;
    }

    @Override
    protected StringWrapper getTitleWrapper() {
        return new StringWrapper.Builder(mContext, R.string.cat_headset_label).build();
    }

    @Override
    protected void onCheck(ICheckResultCallback resultCallback) {
        // The state is read once before listening, so the resume update has a value even if no
        // broadcast ever arrives.
        boolean isPlugged = AudioCheckUtils.isHeadsetPlugged(mContext);
        mPlugState = isPlugged ? HEADSET_PLUGGED : HEADSET_UNPLUGGED;
        registerReceiver();
    }

    @Override
    protected void onStopCheck() {
        // Only the first stop does the cleanup below; ensureCheckFinished sets the flag as it
        // answers.
        if (ensureCheckFinished()) {
            return;
        }
        // Pending updates are dropped first, so a queued message cannot reach the manager after
        // the check has stopped.
        mHandler.removeCallbacksAndMessages(null);
        unregisterReceiver();
    }

    @Override
    protected void onPauseCheck() {
        // No broadcasts are received while paused; mPlugState keeps its last value for the resume
        // update.
        unregisterReceiver();
    }

    @Override
    protected void onResumeCheck() {
        super.onResumeCheck();
        // Pushes the stored state so the view shows any change seen before the pause.
        updateUI(KEY_STATUS, mPlugState);
    }

    @Override
    protected CheckResult onCheckResult(int checkState) {
        // Listening stops as soon as a result is requested, whatever checkState is.
        mHandler.removeCallbacksAndMessages(null);
        unregisterReceiver();
        // A result already held in mResult wins over the mapping from checkState.
        if (mResult != null) {
            return mResult;
        }
        CheckResult result = null;
        // Only NORMAL and ERROR build a result; any other checkState returns null.
        if (checkState == CheckItem.NORMAL) {
            result = new NormalCheckResult();
            result.setResultLabel(new StringWrapper.Builder(mContext,
                    R.string.result_positive_label1).build());
        } else if (checkState == CheckItem.ERROR) {
            result = new ErrorCheckResult();
            result.setResultLabel(new StringWrapper.Builder(mContext,
                    R.string.result_negative_label1).build());
            // Only the error result carries a repair hint.
            result.setRepairLabel(new StringWrapper.Builder(mContext,
                    R.string.result_repair_label_headset).build());
        }
        return result;
    }

    @Override
    public String getCustomViewName() {
        return HeadsetCustomView.class.getName();
    }

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Intent.ACTION_HEADSET_PLUG.equals(action)) {
                // The extra falls back to -1 when absent, and that value is stored and later shown
                // as unplugged.
                int state = intent.getIntExtra("state", -1);
                mPlugState = state;
                ColorLog.d(TAG, "onReceive, state=" + state);
                updateUI(KEY_STATUS, state);
            }
        }
    };

    /**
     * The flag keeps one registration at a time and lets unregisterReceiver skip a receiver that
     * is not registered, which the platform would reject with IllegalArgumentException.
     */
    private void registerReceiver() {
        if (!mRegisteredReceiver) {
            IntentFilter filter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
            // A null scheduler makes onReceive run on the main thread.
            mContext.registerReceiver(mReceiver, filter, COMPONENT_SAFE_PERMISSION, null);
            mRegisteredReceiver = true;
            ColorLog.d(TAG, "registerReceiver");
        }
    }

    private void unregisterReceiver() {
        if (mRegisteredReceiver) {
            mContext.unregisterReceiver(mReceiver);
            mRegisteredReceiver = false;
            ColorLog.d(TAG, "unregisterReceiver");
        }
    }

    /**
     * Returns false on the first call and true on every later one, setting mIsCheckFinished as it
     * goes.
     */
    private boolean ensureCheckFinished() {
        if (mIsCheckFinished) {
            return true;
        }
        mIsCheckFinished = true;
        return false;
    }

    /**
     * Wraps one key/value pair as custom-view check data. Earlier undelivered updates are removed
     * first, so only the newest state is delivered when several arrive close together.
     */
    private void updateUI(String key, int value) {
        ManuCheckData checkData = new ManuCheckData();
        checkData.mType = ManuCheckData.TYPE_CUSTOM_VIEW;
        checkData.mDataMap = new HashMap<String, Object>();
        checkData.mDataMap.put(key, value);
        mHandler.removeMessages(MSG_UPDATE_UI);
        mHandler.obtainMessage(MSG_UPDATE_UI, checkData).sendToTarget();
    }

    private static final int MSG_UPDATE_UI = 1;
    /**
     * Bound to the main looper, so the manager is always called on the UI thread whichever thread
     * posted the message.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_UPDATE_UI:
                    ManuCheckData checkData = (ManuCheckData) msg.obj;
                    ICheckDataUpdate checkDataUpdate = CheckCategoryManager
                            .getSingelInstance(mContext);
                    // The data is routed by getCategoryKey() together with this item's KEY.
                    checkDataUpdate.onCheckDataUpdate(getCategoryKey(), KEY, checkData);
                    break;
            }
        }
    };

    public static class HeadsetCustomView extends BaseCustomView {

        private TextView mTipTextView;
        private ImageView headsetCheckViewBg;
        private ImageView headsetCheckViewContent;
        /**
         * Static, so every instance shares the value last computed in initCustomView; update
         * relies on initCustomView having set it.
         */
        private static boolean isPhoneAfterOP6;

        public HeadsetCustomView(Context context) {
            this(context, null);
        }

        public HeadsetCustomView(Context context, AttributeSet attrs) {
            this(context, attrs, 0);
        }

        public HeadsetCustomView(Context context, AttributeSet attrs, int defStyleAttr) {
            this(context, attrs, defStyleAttr, 0);
        }

        public HeadsetCustomView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
            super(context, attrs, defStyleAttr, defStyleRes);
        }

        @Override
        protected View initCustomView(View outView) {

            final View view = LayoutInflater.from(mContext).inflate(R.layout.manu_custom_headset_view, this, false);

            mTipTextView = view.findViewById(R.id.tv_tip);
            TextView titleTextView = view.findViewById(R.id.tv_title);
            titleTextView.setText(R.string.headset_check_remind);
            headsetCheckViewContent = view.findViewById(R.id.headset_check_view_content);
            headsetCheckViewBg = view.findViewById(R.id.headset_check_view_bg);


            // Only devices that isPhoneAfterOP5 reports as earlier get explicit sizes; others keep
            // the sizes from the layout.
            if (!AudioCheckUtils.isPhoneAfterOP5(mContext)) {
                if (headsetCheckViewBg != null) {
                    RelativeLayout.LayoutParams bgLayoutParams = (RelativeLayout.LayoutParams) headsetCheckViewBg.getLayoutParams();
                    // The image takes 80% of the screen width with a fixed 661:1080 height ratio.
                    // On a 1080-pixel screen the width is 864 and the height is 661*864/1080 = 528
                    // after integer truncation.
                    int width = (int) (mContext.getResources().getDisplayMetrics().widthPixels * 0.8);
                    int height = 661 * width / 1080;
                    bgLayoutParams.height = height;
                    bgLayoutParams.width = width;
                    headsetCheckViewBg.setLayoutParams(bgLayoutParams);
                }
                if (headsetCheckViewContent != null) {
                    RelativeLayout.LayoutParams contentLayoutParams = (RelativeLayout.LayoutParams) headsetCheckViewContent.getLayoutParams();
                    int width = (int) (mContext.getResources().getDisplayMetrics().widthPixels * 0.8);
                    // Same width, with the height scaled by 144/1080, giving 144*864/1080 = 115 on
                    // a 1080-pixel screen.
                    int height = 144 * width / 1080;
                    contentLayoutParams.height = height;
                    contentLayoutParams.width = width;
                    headsetCheckViewContent.setLayoutParams(contentLayoutParams);
                }
            }

            // The view reads the plug state directly instead of waiting for the first update.
            boolean isPlugged = AudioCheckUtils.isHeadsetPlugged(getContext());
            // Computed here before any update runs, since update reads only this static value.
            isPhoneAfterOP6 = AudioCheckUtils.isPhoneAfterOP6(mContext);
            if (isPlugged) {
                if (isPhoneAfterOP6) {
                    headsetCheckViewContent.setImageResource(R.drawable.audio_check_headset_pluged_bg_after6);
                } else {
                    headsetCheckViewContent.setImageResource(R.drawable.audio_check_headset_pluged_bg);
                }
                mTipTextView.setText(R.string.label_earphone_inserted);
            } else {
                if (isPhoneAfterOP6) {
                    headsetCheckViewContent.setImageResource(R.drawable.audio_check_headset_unpluged_bg_after6);
                } else {
                    headsetCheckViewContent.setImageResource(R.drawable.audio_check_headset_unpluged_bg);
                }
                mTipTextView.setText(R.string.label_earphone_not_inserted);
            }

            return view;

        }

        @Override
        public void update(ManuCheckData manuCheckData) {
            HashMap<String, Object> map = manuCheckData.mDataMap;
            Object value;
            if (map != null) {
                value = map.get(KEY_STATUS);
                ColorLog.d(TAG, "update, value=" + value);
                if (value != null) {
                    // The map value is the boxed int that updateUI stored under KEY_STATUS.
                    int state = (Integer) value;

                    // Any state other than 1, including 0 and -1, shows the unplugged image and
                    // text.
                    if (state == HEADSET_PLUGGED) {
                        if (isPhoneAfterOP6) {
                            headsetCheckViewContent.setImageResource(R.drawable.audio_check_headset_pluged_bg_after6);
                        } else {
                            headsetCheckViewContent.setImageResource(R.drawable.audio_check_headset_pluged_bg);
                        }
                        mTipTextView.setText(R.string.label_earphone_inserted);
                    } else {
                        if (isPhoneAfterOP6) {
                            headsetCheckViewContent.setImageResource(R.drawable.audio_check_headset_unpluged_bg_after6);
                        } else {
                            headsetCheckViewContent.setImageResource(R.drawable.audio_check_headset_unpluged_bg);
                        }
                        mTipTextView.setText(R.string.label_earphone_not_inserted);
                    }
                }
            }
        }
    }
}
