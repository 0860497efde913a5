/*
 * Runs a manual microphone check: the user taps a button, the item records five seconds of AMR
 * audio from the microphone into a temporary file, then plays it back at full music volume, and
 * the user judges the result. A custom view sends the record action through CheckCategoryManager,
 * onUpdateCheck starts the recorder, and a delayed handler message ends recording and starts
 * playback. Two progress threads and the player's completion report state back through updateUI,
 * which posts type, status and progress maps to the main-thread handler for the view. A headset
 * receiver, the unplug dialog and the saved volume are shared state that the stop, pause and
 * result paths all tear down.
 */
package com.ixlalor.healthcheck.categories.audio;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.UserHandle;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixlalor.healthcheck.HealthCheckApplication;
import com.ixlalor.healthcheck.R;
import com.ixlalor.healthcheck.categories.vibration.RoundProgressButton;
import com.ixlalor.healthcheck.checkcategory.CheckCategory;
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
import com.ixlalor.healthcheck.view.BaseActivity;
import com.ixlalor.healthcheck.view.check.BaseCustomView;
import com.ixlalor.healthcheck.view.check.ManuCheckData;
import com.ixlalor.lib.app.OPAlertDialog;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

import main.java.com.oneplus.healthcheck.util.CustomDialogSingle;

public class MicrophoneCheckItem extends ManuCheckItem {

    private static final String TAG = "MicrophoneCheckItem";

    /**
     * Item key, also passed with each UI update so the manager can route it to this item's view.
     */
    private static final String KEY = "item_microphone";
    /**
     * Map keys shared by the item and its view; every UI map carries KEY_TYPE plus exactly one of
     * status or progress.
     */
    private static final String KEY_TYPE = "type";
    private static final String KEY_STATUS = "status";
    private static final String KEY_PROGRESS = "progress";
    private static final String KEY_ACTION = "action";

    /**
     * The current phase: record while idle or recording, play while the recording is played back.
     */
    private static final int TYPE_RECORD = 0;
    private static final int TYPE_PLAY = 1;

    private static final int ACTION_RECORD = 0;
    private static final int ACTION_PLAY = 1;

    /**
     * Button states: enabled when no headset is plugged, disabled while one is.
     */
    private static final int STATUS_ENABLED = 0;
    private static final int STATUS_DISABLED = 1;

    /**
     * Progress is reported as a percentage from 0 to MAX_PROGRESS.
     */
    private static final int MAX_PROGRESS = 100;

    //max file size of audio for record
    private static final long RECORD_FILE_MAX_SIZE = 1048576;
    //duration for record
    private static final int RECORD_DURATION = 5000;
    //timeout for check
    private static final int CHECK_TIMEOUT = 15000;

    /**
     * Set on the first onStopCheck so that its cleanup runs once; later calls return early.
     */
    private boolean mIsCheckFinished;

    /**
     * Recording target at a fixed path; null means no file is held, and startPlay then does
     * nothing.
     */
    private File mTempFile = null;

    private MediaRecorder mMediaRecorder;
    private MediaPlayer mMediaPlayer;

    /**
     * Each thread ticks progress for one phase; a null field means no thread is running for it.
     */
    private UpdateThread mRecordUpdateThread;
    private UpdateThread mPlayUpdateThread;

    /**
     * Music volume saved before playback; -1 means nothing is saved and nothing needs restoring.
     */
    private int mOriginVolume = -1;

    /**
     * Read by the headset receiver, which ignores plug events while this is TYPE_PLAY, and copied
     * into every UI map.
     */
    private int mType = TYPE_RECORD;

    /**
     * Guards registration so the receiver is registered and unregistered at most once per cycle.
     */
    private boolean mRegisteredReceiver;
    /**
     * Bound to the main looper, so delayed steps and updates posted from the progress threads all
     * run on the UI thread.
     */
    private Handler mHandler;
    private static final int MSG_DISMISS_DIALOG = 1;
    private static final int MSG_UPDATE_UI = 2;
    private static final int MSG_FINISH_RECORD = 3;
    private static final int MSG_CHECK_SOUND_EFFECTS = 4;

    /**
     * True after onCheck showed the dialog, so the next plugged broadcast shows no second one.
     */
    private boolean mHasShownDialogOnce;
    private boolean mIsHeadsetPlugged;

    private OPAlertDialog mUnplugTipDialog;
    /**
     * Values of the "state" extra in the headset broadcast.
     */
    private static final int HEADSET_UNPLUGGED = 0;
    private static final int HEADSET_PLUGGED = 1;

    @Override
    public boolean isSupportByDevice() {
        // The check applies to every device.
        return true;
    }

    private class UpdateThread extends Thread {
        /**
         * 100 ticks of 50 ms take about 5000 ms, the same as RECORD_DURATION, so the bar fills as
         * recording ends.
         */
        private static final int UPDATE_INTERVAL = 50;
        private static final int MAX_UPDATE_COUNT = 100;
        private int mCount;
        /**
         * Written by the main thread and read by this thread; volatile, so the stop flag is seen
         * at once.
         */
        private volatile boolean mIsFinished;

        public UpdateThread() {
            mIsFinished = false;
        }

        public void setFinished(boolean isFinished) {
            mIsFinished = isFinished;
        }

        /**
         * Integer math; with MAX_PROGRESS equal to MAX_UPDATE_COUNT the result equals mCount, e.g.
         * 37 ticks give 37 * 100 / 100 = 37.
         */
        private int calcProgress() {
            return mCount * MAX_PROGRESS / MAX_UPDATE_COUNT;
        }

        @Override
        public void run() {
            // Stops when told to or after the last tick; an interrupted sleep is logged and the
            // loop goes on.
            while (!mIsFinished && (mCount < MAX_UPDATE_COUNT) ) {
                try {
                    sleep(UPDATE_INTERVAL);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                // Checked again after sleeping, so a thread stopped during its sleep posts no
                // further progress.
                if (mIsFinished) {
                    return;
                }

                mCount++;
                // Called on this worker thread; updateUI is synchronized and only posts a message,
                // so the view is touched on the main thread.
                updateUI(KEY_PROGRESS, calcProgress());
            }
        }
    }

    public MicrophoneCheckItem(Context context) {
        super(context);

        mHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case MSG_DISMISS_DIALOG:
                        dismissUnplugTipDialog();
                        break;
                    case MSG_UPDATE_UI:
                        // Forwards the map to the manager under this item's category and key; the
                        // custom view reads it in update.
                        ManuCheckData manuCheckData = (ManuCheckData)msg.obj;
                        ICheckDataUpdate checkDataUpdate = CheckCategoryManager.getSingelInstance(mContext);
                        checkDataUpdate.onCheckDataUpdate(getCategoryKey(), KEY, manuCheckData);
                        break;
                    // Fires RECORD_DURATION after recording starts: the record ticker stops, the
                    // recorder is released so the file is complete, then playback begins.
                    case MSG_FINISH_RECORD:
                        if (mRecordUpdateThread != null) {
                            mRecordUpdateThread.setFinished(true);
                            mRecordUpdateThread = null;
                        }
                        finishRecord();
                        // Set before startPlay so progress from the play thread carries TYPE_PLAY
                        // and the view switches to its disabled play state.
                        mType = TYPE_PLAY;
                        startPlay();
                        break;
                    // Runs 200 ms after onCheck; a non-empty answer to the get_uid parameter query
                    // shows a one-button notice dialog.
                    case MSG_CHECK_SOUND_EFFECTS:
                        Activity activity = HealthCheckApplication.ActivityCache.getInstance().getCurrentActivity();
                        AudioManager audioManager = (AudioManager)mContext.getSystemService(Context.AUDIO_SERVICE);
                        String value = audioManager.getParameters("get_uid");
                        if (value != null && !value.equals("")) {
                            CustomDialogSingle.Builder builder = new CustomDialogSingle.Builder(activity);
                            builder.setTitle(R.string.check_audio_with_communicate_or_recording_device)
                                    .setPositiveButton(R.string.check_first_manu_dialog_button, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                        }
                                    });
                            builder.create().show();
                        }
                        break;
                }
            }
        };
    }

    @Override
    public String getKey() {
        return KEY;
    }

    @Override
    protected StringWrapper getTitleWrapper() {
        return new StringWrapper.Builder(mContext, R.string.cat_microphone_label).build();
    }

    @Override
    protected void onCheck(ICheckResultCallback resultCallback) {
        // removeMessages first, so repeated onCheck calls leave only one pending query.
        final Message msg = new Message();
        msg.what = MSG_CHECK_SOUND_EFFECTS;
        mHandler.removeMessages(msg.what);
        mHandler.sendMessageDelayed(msg, 200);

        //initialize type to be record
        mType = TYPE_RECORD;
        //detect whether headset is plugged before check
        mIsHeadsetPlugged = AudioCheckUtils.isHeadsetPlugged(mContext);
        // A plugged headset shows the dialog now and marks it shown, so the broadcast received at
        // registration does not show it again.
        if (mIsHeadsetPlugged) {
            showUnplugTipDialog();
            mHasShownDialogOnce = true;
        }

        // The view starts disabled when a headset is plugged and enabled otherwise.
        updateUI(MicrophoneCheckItem.KEY_STATUS, mIsHeadsetPlugged ? STATUS_DISABLED : STATUS_ENABLED);

        Activity activity = HealthCheckApplication.ActivityCache.getInstance().getCurrentActivity();
        BluetoothManager bm = (BluetoothManager)mContext.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter bluetoothAdapter = bm.getAdapter();
        // Any state other than disconnected, including connecting or disconnecting, shows the
        // Bluetooth notice.
        int bluetoothState = bluetoothAdapter.getConnectionState();
        if (bluetoothState != BluetoothAdapter.STATE_DISCONNECTED) {
            CustomDialogSingle.Builder builder = new CustomDialogSingle.Builder(activity);
            builder.setTitle(R.string.check_audio_with_bt_connected)
                    .setPositiveButton(R.string.check_first_manu_dialog_button, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
            builder.create().show();
        }
        //register broadcast to receive headset action
        registerReceiver();
    }

    @Override
    protected void onStopCheck() {
        // Reset first, so the next run starts in the record phase even if cleanup is skipped.
        mType = TYPE_RECORD;

        // Only the first stop cleans up; later stops leave handler messages and the receiver as
        // they are.
        if (ensureCheckFinished()) {
            return;
        }

        // Drops every pending step, including the finish of recording and the dialog timeout,
        // before releasing the recorder and player.
        mHandler.removeCallbacksAndMessages(null);

        unregisterReceiver();
        dismissUnplugTipDialog();
        stopRecord();
        stopPlay();
        deleteTempFile();
    }

    @Override
    protected void onPauseCheck() {
        // Pause releases media, the receiver and the file but keeps the dialog and other queued
        // messages; stopRecord removes a pending finish of recording.
        mType = TYPE_RECORD;

        unregisterReceiver();

        stopRecord();
        stopPlay();

        deleteTempFile();

        // Puts the view back to the record state with the button enabled only if no headset is
        // plugged.
        updateUI(MicrophoneCheckItem.KEY_STATUS, mIsHeadsetPlugged ? STATUS_DISABLED : STATUS_ENABLED);
    }

    @Override
    protected void onResumeCheck() {
        // Reset before the base class resumes, so a resumed check starts by recording.
        mType = TYPE_RECORD;
        super.onResumeCheck();
    }

    @Override
    protected CheckResult onCheckResult(int result) {
        // The same cleanup as onStopCheck, run whenever a result is produced, without the
        // once-only guard.
        mHandler.removeCallbacksAndMessages(null);
        unregisterReceiver();
        dismissUnplugTipDialog();
        stopRecord();
        stopPlay();
        deleteTempFile();

        // A result already held in mResult wins over the passed code.
        if (mResult != null) {
            return mResult;
        }

        CheckResult checkResult = null;
        // Codes other than NORMAL and ERROR give a null result.
        if (result == CheckItem.NORMAL) {
            checkResult = new NormalCheckResult();
            checkResult.setResultLabel(new StringWrapper.Builder(mContext, R.string.result_positive_label1).build());
        } else if (result == CheckItem.ERROR) {
            checkResult = new ErrorCheckResult();
            checkResult.setResultLabel(new StringWrapper.Builder(mContext, R.string.result_negative_label1).build());
            checkResult.setRepairLabel(new StringWrapper.Builder(mContext, R.string.result_repair_label_microphone).build());
        }

        return checkResult;
    }

    @Override
    protected void onChangeToBackground() {
        ColorLog.d(TAG, "onChangeToBackground");
        // Going to the background is handled as a pause, so recording and playback never continue
        // unseen.
        onPauseCheck();
    }

    @Override
    protected void onChangeToForeground() {
        ColorLog.d(TAG, "onChangeToForeground");
        // Coming back resumes in the record phase.
        onResumeCheck();
    }

    @Override
    public String getCustomViewName() {
        // The manager creates the view by this class name.
        return MicrophoneCustomView.class.getName();
    }

    @Override
    protected void onUpdateCheck(ManuCheckData manuCheckData) {
        // Only maps carrying KEY_ACTION act; a null map is logged and ignored.
        HashMap<String, Object> checkDataMap = manuCheckData.mDataMap;
        ColorLog.d(TAG, "onUpdateCheck, checkDataMap=" + checkDataMap);
        if (checkDataMap == null) {
            return;
        }
        Object value = checkDataMap.get(KEY_ACTION);
        if (value != null) {
            // Compares text forms, so the action matches whether it is stored as the integer 0 or
            // the string "0".
            if (String.valueOf(ACTION_RECORD).equals(value.toString())) {
                startRecord();
            }
        }
    }

    /**
     * Shows the record button with its progress ring and a tip line; it sends the record action
     * and redraws from the type, status and progress maps that updateUI posts.
     */
    public static class MicrophoneCustomView extends BaseCustomView {
        private RoundProgressButton mButton;
        private TextView mTipTextView;
        /**
         * Defaults to 0, TYPE_RECORD, so the first record-type map does not rebuild the button.
         */
        private int mCurrentType;
        private View mProgressButtonBackgroundLayout;

        public MicrophoneCustomView(Context context) {
            this(context, null);
        }

        public MicrophoneCustomView(Context context, AttributeSet attrs) {
            this(context, attrs, 0);
        }

        public MicrophoneCustomView(Context context, AttributeSet attrs, int defStyleAttr) {
            this(context, attrs, defStyleAttr, 0);
        }

        public MicrophoneCustomView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
            super(context, attrs, defStyleAttr, defStyleRes);
        }

        /**
         * Inflates the layout, adjusts margins and size for the device, and sets the starting
         * button state.
         */
        @Override
        protected View initCustomView(View view) {
            LayoutInflater layoutInflater = LayoutInflater.from(mContext);
            View contentView = layoutInflater.inflate(R.layout.manu_custom_audio_view, this, false);
            mTipTextView = contentView.findViewById(R.id.tv_tip);
            TextView titleTextView = contentView.findViewById(R.id.tv_title);
            ImageView imageView = contentView.findViewById(R.id.audio_check_view_content);
            imageView.setImageResource(R.drawable.audio_check_recorder_bg);
            titleTextView.setText(R.string.microphone_check_remind);
            mButton = contentView.findViewById(R.id.iv_button);
            mProgressButtonBackgroundLayout = contentView.findViewById(R.id.progress_button_background_layout);

            // Before API 25 the button and its background get larger top margins from dimension
            // resources.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1) {
                //Button Layout Margin Top Change
                if (mButton != null) {
                    RelativeLayout.LayoutParams mButtonLayoutParams = (RelativeLayout.LayoutParams) mButton.getLayoutParams();
                    mButtonLayoutParams.topMargin = (int) this.getResources().getDimension(R.dimen.round_progress_button_margin_top_before_N_MR1);
                    mButton.setLayoutParams(mButtonLayoutParams);
                }
                //Background layout Margin Top Change
                if (mProgressButtonBackgroundLayout != null) {
                    RelativeLayout.LayoutParams mProgressButtonBackgroundLayoutParams =
                            (RelativeLayout.LayoutParams) mProgressButtonBackgroundLayout.getLayoutParams();
                    mProgressButtonBackgroundLayoutParams.topMargin = (int) this.getResources().getDimension(R.dimen.custom_view_content_margin_top_before_N_MR1);
                    mProgressButtonBackgroundLayout.setLayoutParams(mProgressButtonBackgroundLayoutParams);
                }
            }
            // When isPhoneAfterOP5 is true only the button margin changes; otherwise the
            // background box is resized from the screen width.
            if (AudioCheckUtils.isPhoneAfterOP5(mContext)) {
                if (mButton != null) {
                    RelativeLayout.LayoutParams mButtonLayoutParams = (RelativeLayout.LayoutParams) mButton.getLayoutParams();
                    mButtonLayoutParams.topMargin = (int) this.getResources().getDimension(R.dimen.round_progress_button_margin_top_after_op5);
                    mButton.setLayoutParams(mButtonLayoutParams);
                }
            } else {
                if (mProgressButtonBackgroundLayout != null) {
                    // Background layout keeps a 4:3 aspect ratio
                    RelativeLayout.LayoutParams mProgressButtonBackgroundLayoutParams =
                            (RelativeLayout.LayoutParams) mProgressButtonBackgroundLayout.getLayoutParams();
                    // layout width = 80% of screen width
                    int layoutWidth = (int) (mContext.getResources().getDisplayMetrics().widthPixels * 0.8);
                    // layout height = width * 3 / 4
                    int layoutHeight = (layoutWidth * 810) / 1080;
                    // For a 1080 px wide screen: width 1080 * 0.8 = 864, height 864 * 810 / 1080 =
                    // 648.
                    mProgressButtonBackgroundLayoutParams.height = layoutHeight;
                    mProgressButtonBackgroundLayoutParams.width = layoutWidth;
                    mProgressButtonBackgroundLayout.setLayoutParams(mProgressButtonBackgroundLayoutParams);
                }
            }
            // Starts in the record look; the listener below sends the same map as
            // mRecordClickListener.
            mButton.setImage(R.drawable.audio_record_button_icon);
            // A tap starts the ring and the recording tip at once, then asks the manager to update
            // the check with ACTION_RECORD.
            mButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    mButton.onStart();
                    mTipTextView.setText(R.string.audio_check_state_recording);
                    ManuCheckData manuCheckData = new ManuCheckData();
                    manuCheckData.mType = ManuCheckData.TYPE_UPDATE_CHECK;
                    manuCheckData.mDataMap = new HashMap<>();
                    manuCheckData.mDataMap.put(KEY_TYPE, TYPE_RECORD);
                    manuCheckData.mDataMap.put(KEY_ACTION, ACTION_RECORD);
                    CheckCategoryManager mgr = CheckCategoryManager.getSingelInstance(getContext());
                    mgr.updateCheck(manuCheckData);
                }
            });

            //detect whether a headset is plugged
            boolean plugged = AudioCheckUtils.isHeadsetPlugged(mContext);
            // The button is usable only while no headset is plugged.
            mButton.onStop(!plugged);

            return contentView;
        }

        /**
         * A type change rebuilds the button first; then a status entry switches it on or off, or,
         * if no status is present, a progress entry moves the ring.
         */
        @Override
        public void update(ManuCheckData manuCheckData) {
            HashMap<String, Object> checkDataMap = manuCheckData.mDataMap;
            ColorLog.d(TAG, "update, checkDataMap=" + checkDataMap);
            if (checkDataMap == null) {
                return;
            }
            Object value = checkDataMap.get(KEY_TYPE);
            if (value != null) {
                // Values are put as Integer by updateUI, so these casts hold for its maps.
                int type = (Integer) value;
                if (mCurrentType != type) {
                    initButtonState(type);
                    mCurrentType = type;
                }
                value = checkDataMap.get(KEY_STATUS);
                // Progress and status never share one map, so a map without status is treated as a
                // progress tick.
                if (value == null) {
                    value = checkDataMap.get(KEY_PROGRESS);
                    if (value != null) {
                        int percent = (Integer) value;
                        mButton.onUpdateProgress(percent);
                    }
                    return;
                }
                // Status values other than the two known ones leave the button as it is.
                int status = (Integer) value;
                switch (status) {
                    case STATUS_ENABLED:
                        mButton.onStop(true);
                        break;
                    case STATUS_DISABLED:
                        mButton.onStop(false);
                        break;
                }
            }
        }

        /**
         * Used when the view returns to the record phase, replacing the play phase's null
         * listener.
         */
        private View.OnClickListener mRecordClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mButton.onStart();
                mTipTextView.setText(R.string.audio_check_state_recording);
                ManuCheckData manuCheckData = new ManuCheckData();
                manuCheckData.mType = ManuCheckData.TYPE_UPDATE_CHECK;
                manuCheckData.mDataMap = new HashMap<>();
                manuCheckData.mDataMap.put(KEY_TYPE, TYPE_RECORD);
                manuCheckData.mDataMap.put(KEY_ACTION, ACTION_RECORD);
                CheckCategoryManager mgr = CheckCategoryManager.getSingelInstance(getContext());
                mgr.updateCheck(manuCheckData);
            }
        };

        /**
         * Record clears the tip and enables the button; play shows the playing tip, disables it
         * and removes its listener.
         */
        private void initButtonState(int type) {
            switch (type) {
                case TYPE_RECORD:
                    mTipTextView.setText("");
                    mButton.setEnabled(true);
                    mButton.setImage(R.drawable.audio_record_button_icon);
                    mButton.setOnClickListener(mRecordClickListener);
                    break;
                case TYPE_PLAY:
                    mTipTextView.setText(R.string.audio_check_state_playing);
                    mButton.setEnabled(false);
                    mButton.setImage(R.drawable.audio_check_play_disable);
                    mButton.setOnClickListener(null);
                    break;
            }
        }
    }

    /**
     * Shows a non-cancelable tip that the user must unplug the headset, then schedules its own
     * dismissal.
     */
    private void showUnplugTipDialog() {
        // Only the item now being checked may show the dialog, so a broadcast reaching an inactive
        // item shows nothing.
        if (!isCheckingCurrentItem()) {
            return;
        }
        Activity activity = HealthCheckApplication.ActivityCache.getInstance().getCurrentActivity();
        // A null, finishing or destroyed activity cannot host a dialog, so nothing is shown.
        if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
            OPAlertDialog.Builder builder = new OPAlertDialog.Builder(activity);
            builder.setTitle(R.string.microphone_headset_dialog_message)
                    .setPositiveButton(mContext.getString(R.string.microphone_headset_dialog_positive_button), null);
            builder.setCancelable(false);
            mUnplugTipDialog = builder.create();
            // Dismisses the dialog when a BaseActivity is destroyed, so no dialog is left attached
            // to it.
            if (activity instanceof BaseActivity) {
                ((BaseActivity) activity).setActivityDestoryListener(new BaseActivity.ActivityDestoryListener() {
                    @Override
                    public void onActivityDestory() {
                        dismissUnplugTipDialog();
                    }
                });
            }
            mUnplugTipDialog.show();
            // Only an earlier dismiss is dropped; a scheduled MSG_FINISH_RECORD, sound-effects
            // check or UI update stays. The dialog then closes itself after CHECK_TIMEOUT.
            mHandler.removeMessages(MSG_DISMISS_DIALOG);
            mHandler.sendEmptyMessageDelayed(MSG_DISMISS_DIALOG, CHECK_TIMEOUT);
        }
    }

    /**
     * The reference is cleared only when the dialog was showing; a hidden dialog stays referenced.
     */
    private void dismissUnplugTipDialog() {
        if (mUnplugTipDialog != null && mUnplugTipDialog.isShowing()) {
            mUnplugTipDialog.dismiss();
            mUnplugTipDialog = null;
        }
    }

    /**
     * True only when there is a current category and its current item is this one.
     */
    private boolean isCheckingCurrentItem() {
        CheckCategoryManager mgr = CheckCategoryManager.getSingelInstance(mContext);
        CheckCategory checkCategory = mgr.getCurrentCheckCategory();
        if (checkCategory == null || checkCategory.getCurrentCheckItem() != this) {
            return false;
        }
        return true;
    }

    /**
     * Tracks headset plug state during the record phase and keeps the button's enabled state in
     * step.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Intent.ACTION_HEADSET_PLUG.equals(intent.getAction())) {
                ColorLog.d(TAG, "onReceive, mType=" + mType);
                // Plug changes during playback are ignored, so the playback of the recording is
                // not cut.
                if (mType == TYPE_PLAY) {
                    return;
                }
                // A missing extra gives -1 and falls to default, which still posts the current
                // status below.
                switch (intent.getIntExtra("state", -1)) {
                    case HEADSET_UNPLUGGED:
                        mIsHeadsetPlugged = false;
                        dismissUnplugTipDialog();
                        break;
                    case HEADSET_PLUGGED:
                        mIsHeadsetPlugged = true;
                        stopPlay();
                        // Returning here also skips the status update below for this one
                        // broadcast.
                        if (mHasShownDialogOnce) {
                            //forbidden to pop dialog more than once
                            mHasShownDialogOnce = false;
                            return;
                        }
                        showUnplugTipDialog();
                        break;
                    default:
                        break;
                }
                // A plugged headset disables the button, an unplugged one enables it.
                updateUI(KEY_STATUS, mIsHeadsetPlugged ? STATUS_DISABLED : STATUS_ENABLED);
            }
        }
    };

    /**
     * ACTION_HEADSET_PLUG is a sticky broadcast, so registering delivers the current plug state at
     * once; mHasShownDialogOnce swallows that first plugged event after onCheck.
     */
    private void registerReceiver() {
        if (!mRegisteredReceiver) {
            IntentFilter intentFilter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
            mContext.registerReceiver(mReceiver, intentFilter);
            mRegisteredReceiver = true;
        }
    }

    /**
     * Unregistering a receiver that is not registered throws, hence the flag check.
     */
    private void unregisterReceiver() {
        if (mRegisteredReceiver) {
            mContext.unregisterReceiver(mReceiver);
            mRegisteredReceiver = false;
        }
    }

    /**
     * Returns false exactly once, on the first call, and marks the check as finished.
     */
    private boolean ensureCheckFinished() {
        if (mIsCheckFinished) {
            return true;
        }
        mIsCheckFinished = true;
        return false;
    }

    /**
     * Keeps an existing file object; a file already on disk makes createNewFile return false,
     * which is logged and the recorder overwrites it.
     */
    private void createTempFile() {
        if (mTempFile == null) {
            try {
                mTempFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/temp.amr");
                if (!mTempFile.createNewFile()) {
                    ColorLog.e(TAG, "MicrophoneCheckItem createTempFile failed!");
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The reference is cleared even if deletion fails, so the next recording creates the file
     * again.
     */
    private void deleteTempFile() {
        if (mTempFile != null) {
            ColorLog.d(TAG, "delete temp file:" + mTempFile.getAbsolutePath());
            if (!mTempFile.delete()) {
                ColorLog.e(TAG, "MicrophoneCheckItem deleteTempFile failed!");
            }
        }
        mTempFile = null;
    }

    /**
     * Creates the file first and releases any earlier recorder and ticker, so two recorders never
     * share the file.
     */
    private void startRecord() {
        createTempFile();

        stopRecord();

        // make sure RECORD_AUDIO is granted before recording
        PackageManager pm = mContext.getPackageManager();
        int granted = ContextCompat.checkSelfPermission(mContext,
                "android.permission.RECORD_AUDIO");
        // When RECORD_AUDIO is not granted, a grant for the current user is attempted; any
        // exception is logged and recording goes ahead.
        if (granted != PackageManager.PERMISSION_GRANTED) {
            try {
                pm.grantRuntimePermission("com.ixlalor.healthcheck", "android.permission.RECORD_AUDIO", UserHandle.CURRENT);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // MediaRecorder needs the source before the output format, and the format before the
        // encoder and output file, all before prepare.
        mMediaRecorder = new MediaRecorder();
        mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
        mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
        mMediaRecorder.setOutputFile(mTempFile.getAbsolutePath());
        // Caps the file at 1048576 bytes, 1 MiB, far more than five seconds of AMR needs.
        mMediaRecorder.setMaxFileSize(RECORD_FILE_MAX_SIZE);
        mMediaRecorder.setOnErrorListener(new MediaRecorder.OnErrorListener() {

            @Override
            public void onError(MediaRecorder mediaRecorder, int what, int extra) {
                ColorLog.d(TAG, "onError, what=" + what + ", extra=" + extra);
            }
        });

        // The finish message is queued only after start succeeds, so playback follows only a real
        // recording.
        try {
            mMediaRecorder.prepare();
            mMediaRecorder.start();

            mHandler.sendEmptyMessageDelayed(MSG_FINISH_RECORD, RECORD_DURATION);
        } catch (IOException e) {
            // Each failure removes any finish message and is logged; the recorder stays set until
            // finishRecord or stopRecord releases it.
            mHandler.removeMessages(MSG_FINISH_RECORD);
            ColorLog.w(TAG, "prepare to record failed, an ioe happen");
            e.printStackTrace();
        } catch (IllegalStateException e) {
            mHandler.removeMessages(MSG_FINISH_RECORD);
            ColorLog.w(TAG, "prepare to record failed, an IllegalStateException happen");
            e.printStackTrace();
        } catch (RuntimeException e) {
            mHandler.removeMessages(MSG_FINISH_RECORD);
            ColorLog.w(TAG, "prepare to record failed, an RuntimeException happen");
            e.printStackTrace();
        }

        // The ticker is created only when none is running, and it starts even after a failed
        // prepare or start.
        if (mRecordUpdateThread == null) {
            mRecordUpdateThread = new UpdateThread();
            mRecordUpdateThread.start();
        }
    }

    /**
     * Cancels the scheduled end of recording before releasing, so the playback step cannot run
     * after a stop.
     */
    private void stopRecord() {
        mHandler.removeMessages(MSG_FINISH_RECORD);

        finishRecord();

        if (mRecordUpdateThread != null) {
            mRecordUpdateThread.setFinished(true);
            mRecordUpdateThread = null;
        }
    }

    /**
     * stop throws when no valid data was recorded or when start never succeeded. The recorder is
     * still reset and released, and then set to null.
     */
    private void finishRecord() {
        // A null recorder means nothing to release, so repeated calls are harmless.
        if (mMediaRecorder != null) {
            try{
                mMediaRecorder.stop();
            } catch(Exception e){
                e.printStackTrace();
            }
            mMediaRecorder.reset();
            mMediaRecorder.release();
            mMediaRecorder = null;
        }
    }

    /**
     * Plays the recorded file at full volume and reports progress until completion or failure.
     */
    private void startPlay() {
        ColorLog.d(TAG, "startPlay, mTempFile=" + mTempFile);
        // With no file, playback is skipped and the phase stays as it is.
        if (mTempFile == null) {
            return;
        }
        ColorLog.d(TAG, "startPlay, mTempFile size=" + mTempFile.length());

        // Any earlier player is stopped first, which restores its saved volume before changeVolume
        // saves the current one; the other order would save the raised level as the original.
        stopPlay();

        // Raises music volume to its maximum; restoreVolume undoes it on completion or stop.
        changeVolume();

        try {
            mMediaPlayer = new MediaPlayer();
            mMediaPlayer.setDataSource(mTempFile.getAbsolutePath());
            mMediaPlayer.prepare();
            // On completion the ticker stops, the ring is set to 100, volume and file are cleaned
            // up, and the view returns to the record phase.
            mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    if (mPlayUpdateThread != null) {
                        mPlayUpdateThread.setFinished(true);
                        mPlayUpdateThread = null;
                    }
                    // Sent even when the ticker has not reached 100, so the ring always ends full.
                    updateUI(KEY_PROGRESS, MAX_PROGRESS);

                    restoreVolume();
                    deleteTempFile();

                    // Set before the status update so the map carries TYPE_RECORD and the view
                    // rebuilds the record button.
                    mType = TYPE_RECORD;
                    updateUI(KEY_STATUS, mIsHeadsetPlugged ? STATUS_DISABLED : STATUS_ENABLED);
                }
            });
            mMediaPlayer.start();
        } catch (Exception e) {
            e.printStackTrace();
            // The recording can't be played: back to the record state, as after a completion.
            stopPlay();
            deleteTempFile();
            mType = TYPE_RECORD;
            updateUI(KEY_STATUS, mIsHeadsetPlugged ? STATUS_DISABLED : STATUS_ENABLED);
            return;
        }

        // Started only after the player starts; a failed start returns above with no ticker.
        if (mPlayUpdateThread == null) {
            mPlayUpdateThread = new UpdateThread();
            mPlayUpdateThread.start();
        }
    }

    /**
     * Releases the player, restores the volume it raised and stops the play ticker; calling it
     * with nothing running has no effect.
     */
    private void stopPlay() {
        if (mMediaPlayer != null) {
            try {
                mMediaPlayer.stop();
                mMediaPlayer.reset();
                mMediaPlayer.release();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
            mMediaPlayer = null;
            ColorLog.d(TAG, "stopPlay");

            // Restores only when a player existed, the case in which changeVolume ran.
            restoreVolume();
        }

        if (mPlayUpdateThread != null) {
            mPlayUpdateThread.setFinished(true);
            mPlayUpdateThread = null;
        }
    }

    /**
     * Synchronized because both progress threads and the main thread call it; each call builds a
     * fresh map tagged with the current type.
     */
    private synchronized void updateUI(String key, int value) {
        ColorLog.d(TAG, "updateUI, mType=" + mType + ", key=" + key + ", value=" + value);
        ManuCheckData manuCheckData = new ManuCheckData();
        manuCheckData.mType = ManuCheckData.TYPE_CUSTOM_VIEW;
        manuCheckData.mDataMap = new HashMap<>();
        manuCheckData.mDataMap.put(KEY_TYPE, mType);
        manuCheckData.mDataMap.put(key, value);
        // Any update still queued is dropped, so only the newest map reaches the view when updates
        // arrive faster than the main thread handles them.
        mHandler.removeMessages(MSG_UPDATE_UI);
        mHandler.obtainMessage(MSG_UPDATE_UI, manuCheckData).sendToTarget();
    }

    /**
     * Saves the current music volume and sets the stream to its maximum.
     */
    private void changeVolume() {
        mOriginVolume = AudioCheckUtils.getStreamVolume(mContext, AudioManager.STREAM_MUSIC);
        int maxVolume = AudioCheckUtils.getStreamMaxVolume(mContext, AudioManager.STREAM_MUSIC);
        AudioCheckUtils.setStreamVolume(mContext, AudioManager.STREAM_MUSIC, maxVolume);

        ColorLog.d(TAG, "changeVolume, mOriginVolume=" + mOriginVolume);
    }

    /**
     * The sentinel check makes the restore happen once per saved volume; resetting to -1 stops a
     * second call from reapplying it.
     */
    private void restoreVolume() {
        if (mOriginVolume != -1) {
            ColorLog.d(TAG, "restoreVolume, mOriginVolume=" + mOriginVolume);
            AudioCheckUtils.setStreamVolume(mContext, AudioManager.STREAM_MUSIC, mOriginVolume);
            mOriginVolume = -1;
        }
    }
}
