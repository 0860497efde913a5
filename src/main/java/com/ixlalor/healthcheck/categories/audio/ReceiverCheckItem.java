/*
 * Runs a manual earpiece check: the custom view's play button sends a play request through the
 * category manager, and onUpdateCheck then plays a bundled sound on the voice-call stream at
 * maximum volume with the speakerphone off. A broadcast receiver watches headset plugging and call
 * state, decides whether playback is allowed, and pushes that status to the view. A background
 * thread pushes progress every 50 ms and stops playback when progress reaches 100. Every UI update
 * is posted to a main-looper Handler, which passes it to the category manager's onCheckDataUpdate.
 * The volume and speakerphone settings saved before playback are put back when playback stops or
 * completes.
 */
package com.ixlalor.healthcheck.categories.audio;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.UserHandle;
import android.telephony.TelephonyManager;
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

public class ReceiverCheckItem extends ManuCheckItem {

    private static final String KEY = "item_receiver";
    private static final String TAG = "ReceiverCheckItem";

    /**
     * Delay in milliseconds, 15 seconds, after which the unplug tip dialog is dismissed if the
     * user has not closed it.
     */
    private static final int CHECK_TIMEOUT = 15 * 1000;
    /**
     * Value the view stores under KEY_ACTION; onUpdateCheck compares string forms, so both Integer
     * 0 and "0" count as a play request.
     */
    private static final int ACTION_PLAY = 0;

    private static final String KEY_PROGRESS = "progress";
    /**
     * Also the number of UpdateThread ticks, so each tick is one percent; 100 ticks at 50 ms make
     * a 5000 ms progress run.
     */
    private static final int MAX_PROGRESS = 100;

    private static final String KEY_STATUS = "status";
    private static final String KEY_ACTION = "action";

    /**
     * Values of the "state" extra carried by ACTION_HEADSET_PLUG.
     */
    private static final int HEADSET_UNPLUGGED = 0;
    private static final int HEADSET_PLUGGED = 1;

    /**
     * Values sent under KEY_STATUS; the view enables the play button for AVAILABLE and disables it
     * for UNAVAILABLE.
     */
    private static final int STATE_AVAILABLE = 0;
    private static final int STATE_UNAVAILABLE = 1;

    private static final int MSG_DISMISS_DIALOG = 1;
    private static final int MSG_UPDATE_UI = 2;

    /**
     * True only while no headset is plugged in and no call is ringing or active; decides which
     * status the view receives.
     */
    private boolean mIsAvailToCheck;
    private UpdateThread mUpdateThread;
    private boolean mIsCheckFinished;
    /**
     * -1 means no volume is saved, so restoreVolume does nothing and repeated restores cannot
     * write a stale value.
     */
    private int mOriginVolume = -1;

    /**
     * Bound to the main looper so dialog dismissal and data updates posted from UpdateThread run
     * on the UI thread.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_DISMISS_DIALOG:
                    dismissUnplugTipDialog();
                    break;
                case MSG_UPDATE_UI:
                    // The payload is the ManuCheckData built by updateUI, tagged with this item's
                    // key so the manager can route it.
                    ManuCheckData checkData = (ManuCheckData) msg.obj;
                    ICheckDataUpdate checkDataUpdate =
                            CheckCategoryManager.getSingelInstance(mContext);
                    checkDataUpdate.onCheckDataUpdate( getCategoryKey(), KEY, checkData);
                    break;
            }
        }
    };
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Headset events: unplugging makes playback possible unless a call is active; plugging
            // blocks it and stops any playback in progress.
            if (Intent.ACTION_HEADSET_PLUG.equals(intent.getAction())) {
                // A missing extra yields -1, which matches no case, but the status below is still
                // re-sent.
                int state = intent.getIntExtra("state", -1);
                switch (state) {
                    case HEADSET_UNPLUGGED:
                        mIsAvailToCheck = true;
                        boolean isInCall = AudioCheckUtils.isPhoneInCall(mContext);
                        if (isInCall) {
                            mIsAvailToCheck = false;
                        }
                        dismissUnplugTipDialog();
                        break;
                    case HEADSET_PLUGGED:
                        mIsAvailToCheck = false;
                        stopPlay();

                        // the tip dialog was already shown when the check started
                        if (mHasShownDialogOnce) {
                            mHasShownDialogOnce = false;
                            return;
                        }
                        showUnplugTipDialog();
                        break;
                }
                updateUI(KEY_STATUS,
                        mIsAvailToCheck ? STATE_AVAILABLE : STATE_UNAVAILABLE);
            } else if (TelephonyManager.ACTION_PHONE_STATE_CHANGED.equals(intent.getAction())) {
                // Call events: when idle, playback is allowed again only if no headset is plugged;
                // ringing or off-hook blocks it and stops playback.
                int callState = AudioCheckUtils.getCallState(mContext);
                ColorLog.d(TAG, "ACTION_PHONE_STATE_CHANGED, callState=" + callState);
                switch (callState) {
                    case TelephonyManager.CALL_STATE_IDLE:
                        mIsAvailToCheck = true;
                        boolean isHeadsetPlugged = AudioCheckUtils.isHeadsetPlugged(mContext);
                        if (isHeadsetPlugged) {
                            mIsAvailToCheck = false;
                        }
                        break;
                    case TelephonyManager.CALL_STATE_OFFHOOK:
                    case TelephonyManager.CALL_STATE_RINGING:
                        mIsAvailToCheck = false;
                        stopPlay();
                        break;
                }
                updateUI(KEY_STATUS,
                        mIsAvailToCheck ? STATE_AVAILABLE : STATE_UNAVAILABLE);
            }
        }
    };
    private OPAlertDialog mUnplugTipDialog;
    /**
     * Guards register and unregister so each happens once; unregistering a receiver that is not
     * registered throws IllegalArgumentException.
     */
    private boolean mRegisteredReceiver;
    /**
     * Set by onCheck when it has already shown the unplug dialog; cleared by the first plugged
     * broadcast.
     */
    private boolean mHasShownDialogOnce;
    private static final float VOLUME_LEFT = 1.0f;
    private static final float VOLUME_RIGHT = 1.0f;
    /**
     * Speakerphone state saved by disableSpeakerPhone and written back by restoreSpeakerPhone.
     */
    private boolean mIsSpeakerPhoneOn;
    private MediaPlayer mMediaPlayer;

    public ReceiverCheckItem(Context context) {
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
        return new StringWrapper.Builder(mContext, R.string.cat_receiver_label).build();
    }

    @Override
    protected void onCheck(ICheckResultCallback resultCallback) {
        // The grant is only attempted when the permission is missing, because phone-state
        // broadcasts are needed for call detection.
        if (mContext.getPackageManager().checkPermission("android.permission.READ_PHONE_STATE",
                "com.ixlalor.healthcheck") != PackageManager.PERMISSION_GRANTED) {
            mContext.getPackageManager().grantRuntimePermission("com.ixlalor.healthcheck",
                    android.Manifest.permission.READ_PHONE_STATE, UserHandle.CURRENT);
        }
        // Initial availability: a plugged headset blocks the check and shows the tip dialog;
        // otherwise an active call blocks it.
        boolean isHeadsetPlugged = AudioCheckUtils.isHeadsetPlugged(mContext);
        mIsAvailToCheck = !isHeadsetPlugged;
        if (isHeadsetPlugged) {
            showUnplugTipDialog();
            mHasShownDialogOnce = true;
        } else {
            boolean isInCall = AudioCheckUtils.isPhoneInCall(mContext);
            mIsAvailToCheck = !isInCall;
        }
        updateUI(KEY_STATUS, mIsAvailToCheck ? STATE_AVAILABLE : STATE_UNAVAILABLE);

        BluetoothManager bm = (BluetoothManager)
                mContext.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter bluetoothAdapter = bm.getAdapter();
        // Any state other than disconnected (connecting, connected or disconnecting) shows a tip
        // whose only button closes the dialog.
        int btState = bluetoothAdapter.getConnectionState();
        if (btState != BluetoothProfile.STATE_DISCONNECTED) {
            // show tip dialog when bluetooth is connected
            Activity activity = HealthCheckApplication.ActivityCache.getInstance()
                    .getCurrentActivity();
            OPAlertDialog.Builder builder = new OPAlertDialog.Builder(activity);
            builder.setTitle(R.string.check_audio_with_bt_connected)
                    .setPositiveButton(R.string.check_first_manu_dialog_button,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int which) {
                                }
                            });
            builder.show();
        }
        // Registered last, so the sticky headset broadcast arrives after mHasShownDialogOnce has
        // been set above.
        registerReceiver();
    }

    @Override
    protected void onStopCheck() {
        // ensureCheckFinished lets the teardown below run only on the first stop; later calls
        // return at once.
        if (ensureCheckFinished()) {
            return;
        }
        // Drops both a pending auto-dismiss and any queued UI update, so neither fires after the
        // check has stopped.
        mHandler.removeCallbacksAndMessages(null);
        unregisterReceiver();
        dismissUnplugTipDialog();
        stopPlay();
    }

    @Override
    protected void onPauseCheck() {
        // While paused, headset and call changes are not tracked; the status re-sent is the last
        // known availability. onResumeCheck only delegates to the superclass, and only onCheck
        // calls registerReceiver.
        unregisterReceiver();
        stopPlay();
        updateUI(KEY_STATUS, mIsAvailToCheck ? STATE_AVAILABLE : STATE_UNAVAILABLE);
    }

    @Override
    protected void onResumeCheck() {
        super.onResumeCheck();
    }

    @Override
    protected CheckResult onCheckResult(int result) {
        // Tears down listeners, dialog and playback before building the result, so nothing keeps
        // playing once a result exists.
        mHandler.removeCallbacksAndMessages(null);
        unregisterReceiver();
        dismissUnplugTipDialog();
        stopPlay();
        // A result already stored in mResult wins over the passed code.
        if (mResult != null) {
            return mResult;
        }
        CheckResult checkResult = null;
        // NORMAL gives a positive label; ERROR gives a negative label plus a repair hint for the
        // receiver; any other code returns null.
        if (result == CheckItem.NORMAL) {
            checkResult = new NormalCheckResult();
            checkResult.setResultLabel(
                    new StringWrapper.Builder(mContext, R.string.result_positive_label1).build());
        } else if (result == CheckItem.ERROR) {
            checkResult = new ErrorCheckResult();
            checkResult.setResultLabel(
                    new StringWrapper.Builder(mContext, R.string.result_negative_label1).build());
            checkResult.setRepairLabel(
                    new StringWrapper.Builder(mContext, R.string.result_repair_label_receiver)
                            .build());
        }
        return checkResult;
    }

    @Override
    protected void onChangeToBackground() {
        ColorLog.d(TAG, "onChangeToBackground");

        // Going to the background is handled exactly like a pause.
        onPauseCheck();
    }

    @Override
    protected void onChangeToForeground() {
        ColorLog.d(TAG, "onChangeToForeground");
        onResumeCheck();
    }

    @Override
    public String getCustomViewName() {
        return ReceiverCustomView.class.getName();
    }

    @Override
    protected void onUpdateCheck(ManuCheckData manuCheckData) {
        // Requests come from ReceiverCustomView's button; only the play action is acted on, and a
        // missing map or key is ignored.
        HashMap<String, Object> checkDataMap = manuCheckData.mDataMap;
        if (checkDataMap != null) {
            Object result = checkDataMap.get(KEY_ACTION);
            if (result != null
                    && String.valueOf(ACTION_PLAY).equals(result.toString())) {
                startPlay();
            }
        }
    }

    private void showUnplugTipDialog() {
        // Shown only while this item is the one being checked and the current activity is still
        // alive, because the dialog needs a live window.
        if (!isCheckingCurrentItem()) {
            return;
        }
        Activity activity = HealthCheckApplication.ActivityCache.getInstance()
                .getCurrentActivity();
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        OPAlertDialog.Builder builder = new OPAlertDialog.Builder(activity);
        builder.setTitle(R.string.receiver_headset_dialog_message)
                .setPositiveButton(mContext.getString(R.string.receiver_headset_dialog_positive_button),
                        null);
        builder.setCancelable(false);
        mUnplugTipDialog = builder.create();
        // A destroy listener dismisses the dialog when its activity is destroyed, so the dialog
        // does not outlive its window.
        if (activity instanceof BaseActivity) {
            ((BaseActivity) activity).setActivityDestoryListener(
                    new BaseActivity.ActivityDestoryListener() {
                        @Override
                        public void onActivityDestory() {
                            dismissUnplugTipDialog();
                        }
                    });
        }
        mUnplugTipDialog.show();
        // auto dismiss if no operation
        mHandler.removeCallbacksAndMessages(null);
        mHandler.sendEmptyMessageDelayed(MSG_DISMISS_DIALOG, CHECK_TIMEOUT);
    }

    private void dismissUnplugTipDialog() {
        // The reference is cleared only when the dialog was showing.
        if (mUnplugTipDialog != null && mUnplugTipDialog.isShowing()) {
            mUnplugTipDialog.dismiss();
            mUnplugTipDialog = null;
        }
    }

    private boolean isCheckingCurrentItem() {
        CheckCategory category = CheckCategoryManager.getSingelInstance(mContext)
                .getCurrentCheckCategory();
        // Compares by identity: true only when this exact instance is the current item of the
        // current category.
        return category != null && category.getCurrentCheckItem() == this;
    }

    private void registerReceiver() {
        if (!mRegisteredReceiver) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_HEADSET_PLUG);
            filter.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
            mContext.registerReceiver(mReceiver, filter);
            mRegisteredReceiver = true;
        }
    }

    private void unregisterReceiver() {
        if (mRegisteredReceiver) {
            mContext.unregisterReceiver(mReceiver);
            mRegisteredReceiver = false;
        }
    }

    /**
     * Returns false on the first call and marks the check finished; every later call returns true.
     */
    private boolean ensureCheckFinished() {
        if (mIsCheckFinished) {
            return true;
        } else {
            mIsCheckFinished = true;
            return false;
        }
    }

    private void startPlay() {
        // Stopping first releases any earlier player and restores the volume, so changeVolume
        // saves the user's volume rather than the maximum set by a previous run.
        stopPlay();
        changeVolume();
        disableSpeakerPhone();
        mMediaPlayer = new MediaPlayer();
        // The voice-call stream with speakerphone off routes the sound to the earpiece, which is
        // what this check exercises.
        mMediaPlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
        mMediaPlayer.setVolume(VOLUME_LEFT, VOLUME_RIGHT);
        mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                ColorLog.d(TAG, "onCompletion, duration=" + mp.getDuration());
                // A completion with no known duration skips the restore; otherwise settings are
                // restored, while the player itself is released later by stopPlay.
                if (mp.getDuration() <= 0) {
                    return;
                }
                restoreVolume();
                restoreSpeakerPhone();
            }
        });
        try {
            // Builds an android.resource URI of the form package/resourceId that points at the
            // bundled raw sound.
            Uri uri = Uri.parse("android.resource://" + mContext.getPackageName() + File.separator
                    + R.raw.audio_test);
            mMediaPlayer.setDataSource(mContext, uri);
            mMediaPlayer.prepare();
            mMediaPlayer.start();
        } catch (NullPointerException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
        // stopPlay above always nulls mUpdateThread, so each startPlay starts a new thread whose
        // count begins at zero.
        if (mUpdateThread == null) {
            mUpdateThread = new UpdateThread();
            mUpdateThread.start();
        }
    }

    private void stopPlay() {
        if (mMediaPlayer != null) {
            try {
                // stop can throw IllegalStateException when the player never reached a started or
                // prepared state, for example after a failed prepare; the player is nulled and
                // settings restored either way.
                mMediaPlayer.stop();
                mMediaPlayer.reset();
                mMediaPlayer.release();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
            mMediaPlayer = null;
            restoreVolume();
            restoreSpeakerPhone();
        }
        if (mUpdateThread != null) {
            // Only signals the thread; it notices the flag after its current 50 ms sleep and
            // returns without sending more progress.
            mUpdateThread.setFinished(true);
            mUpdateThread = null;
        }
    }

    /**
     * Synchronized because it is called from the UI thread and from UpdateThread; removing queued
     * MSG_UPDATE_UI first means only the newest update is delivered.
     */
    private synchronized void updateUI(String key, int value) {
        ManuCheckData checkData = new ManuCheckData();
        checkData.mType = ManuCheckData.TYPE_CUSTOM_VIEW;
        checkData.mDataMap = new HashMap<String, Object>();
        checkData.mDataMap.put(key, value);
        mHandler.removeMessages(MSG_UPDATE_UI);
        mHandler.obtainMessage(MSG_UPDATE_UI, checkData).sendToTarget();
    }

    private void changeVolume() {
        // Saves the current voice-call volume, then raises the stream to its maximum;
        // restoreVolume uses the saved value.
        mOriginVolume = AudioCheckUtils.getStreamVolume(mContext,
                AudioManager.STREAM_VOICE_CALL);
        int maxVolume = AudioCheckUtils.getStreamMaxVolume(mContext,
                AudioManager.STREAM_VOICE_CALL);
        AudioCheckUtils.setStreamVolume(mContext, AudioManager.STREAM_VOICE_CALL, maxVolume);
        ColorLog.d(TAG, "changeVolume, mOriginVolume=" + mOriginVolume);
    }

    private void restoreVolume() {
        // After restoring, the saved value resets to -1 so a second stopPlay or completion does
        // not write it again.
        if (mOriginVolume != -1) {
            ColorLog.d(TAG, "restoreVolume, mOriginVolume=" + mOriginVolume);
            AudioCheckUtils.setStreamVolume(mContext, AudioManager.STREAM_VOICE_CALL,
                    mOriginVolume);
            mOriginVolume = -1;
        }
    }

    private void disableSpeakerPhone() {
        // Saves the speakerphone state, then forces it off so the sound is not routed to the
        // loudspeaker.
        mIsSpeakerPhoneOn = AudioCheckUtils.isSpeakerphoneOn(mContext);
        AudioCheckUtils.setSpeakerphoneOn(mContext, false);
        ColorLog.d(TAG, "disableSpeakerPhone, mIsSpeakerPhoneOn=" + mIsSpeakerPhoneOn);
    }

    private void restoreSpeakerPhone() {
        ColorLog.d(TAG, "restoreSpeakerPhone, mIsSpeakerPhoneOn=" + mIsSpeakerPhoneOn);
        AudioCheckUtils.setSpeakerphoneOn(mContext, mIsSpeakerPhoneOn);
    }

    /**
     * Drives the progress bar: 100 ticks of 50 ms each, one percent per tick.
     */
    private class UpdateThread extends Thread {

        private static final int UPDATE_INTERVAL = 50;
        private static final int MAX_UPDATE_COUNT = MAX_PROGRESS;

        private int mCount;
        /**
         * Volatile because stopPlay sets it from the UI thread while run reads it on this thread.
         */
        private volatile boolean mIsFinished = false;

        public void setFinished(boolean mIsFinished) {
            this.mIsFinished = mIsFinished;
        }

        private int calcProgress() {
            // With both constants at 100 this equals mCount; for example tick 37 gives 37 * 100 /
            // 100 = 37.
            return mCount * MAX_PROGRESS / MAX_UPDATE_COUNT;
        }

        @Override
        public void run() {
            while (!mIsFinished && mCount < MAX_UPDATE_COUNT) {
                try {
                    Thread.sleep(UPDATE_INTERVAL);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // Checked after sleeping so a thread stopped during the sleep sends no stale
                // progress.
                if (mIsFinished) {
                    return;
                }
                ++mCount;
                // On the last tick stopPlay runs on this thread, releasing the player and marking
                // this thread finished; the 100% update below is still sent and the loop ends on
                // the count.
                if (mCount == MAX_UPDATE_COUNT) {
                    stopPlay();
                }
                updateUI(KEY_PROGRESS, calcProgress());
            }
        }
    }

    /**
     * View of the check: a round play button, a tip line and a background image; it sends play
     * requests and shows the status and progress sent back by the item.
     */
    public static class ReceiverCustomView extends BaseCustomView {

        private RoundProgressButton mButton;
        private int mCurrentType;
        private TextView mTipTextView;
        private View mProgressButtonBackgroundLayout;

        public ReceiverCustomView(Context context) {
            this(context, null);
        }

        public ReceiverCustomView(Context context, AttributeSet attrs) {
            this(context, attrs, 0);
        }

        public ReceiverCustomView(Context context, AttributeSet attrs, int defStyleAttr) {
            this(context, attrs, defStyleAttr, 0);
        }

        public ReceiverCustomView(Context context, AttributeSet attrs, int defStyleAttr,
                                  int defStyleRes) {
            super(context, attrs, defStyleAttr, defStyleRes);
        }

        @Override
        protected View initCustomView(View parent) {
            View view = LayoutInflater.from(mContext).inflate(
                    R.layout.manu_custom_audio_view, this, false);

            mTipTextView = view.findViewById(R.id.tv_tip);
            TextView title = view.findViewById(R.id.tv_title);
            ImageView content = view.findViewById(R.id.audio_check_view_content);
            content.setImageResource(R.drawable.audio_check_receiver_bg);
            title.setText(R.string.receiver_check_remind);
            mButton = view.findViewById(R.id.iv_button);
            mProgressButtonBackgroundLayout =
                    view.findViewById(R.id.progress_button_background_layout);

            // Below Android 7.1 the button and background layout get the top margins defined for
            // older versions.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1) {
                if (mButton != null) {
                    RelativeLayout.LayoutParams mButtonLayoutParams =
                            (RelativeLayout.LayoutParams) mButton.getLayoutParams();
                    mButtonLayoutParams.topMargin = (int) getResources().getDimension(
                            R.dimen.round_progress_button_margin_top_before_N_MR1);
                    mButton.setLayoutParams(mButtonLayoutParams);
                }

                if (mProgressButtonBackgroundLayout != null) {
                    RelativeLayout.LayoutParams mProgressButtonBackgroundLayoutParams =
                            (RelativeLayout.LayoutParams)
                                    mProgressButtonBackgroundLayout.getLayoutParams();
                    mProgressButtonBackgroundLayoutParams.topMargin = (int) getResources().
                            getDimension(R.dimen.custom_view_content_margin_top_before_N_MR1);
                    mProgressButtonBackgroundLayout.setLayoutParams
                            (mProgressButtonBackgroundLayoutParams);
                }
            }
            // When isPhoneAfterOP5 is true only the button margin changes; otherwise the
            // background is sized to 80% of the screen width in a 1080:810 ratio.
            if (AudioCheckUtils.isPhoneAfterOP5(mContext)) {
                if (mButton != null) {
                    RelativeLayout.LayoutParams mButtonLayoutParams =
                            (RelativeLayout.LayoutParams) mButton.getLayoutParams();
                    mButtonLayoutParams.topMargin = (int) getResources().
                            getDimension(R.dimen.round_progress_button_margin_top_after_op5);
                    mButton.setLayoutParams(mButtonLayoutParams);
                }
            } else {
                if (mProgressButtonBackgroundLayout != null) {
                    RelativeLayout.LayoutParams mProgressButtonBackgroundLayoutParams =
                            (RelativeLayout.LayoutParams)
                                    mProgressButtonBackgroundLayout.getLayoutParams();
                    // Example: a 1080 px wide screen gives contentWidth 864 and contentHeight 810
                    // * 864 / 1080 = 648.
                    int contentWidth = (int) (0.8 * (mContext.getResources()
                            .getDisplayMetrics().widthPixels));
                    int contentHeight = 810 * contentWidth / 1080;
                    mProgressButtonBackgroundLayoutParams.height = contentHeight;
                    mProgressButtonBackgroundLayoutParams.width = contentWidth;
                    mProgressButtonBackgroundLayout.setLayoutParams(
                            mProgressButtonBackgroundLayoutParams);
                }
            }
            mButton.setImage(R.drawable.audio_play_button_icon);
            // A tap starts the button's progress display and shows the playing tip before asking
            // the item to play.
            mButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mButton.onStart();
                    mTipTextView.setText(R.string.audio_check_state_playing);
                    ManuCheckData checkData = new ManuCheckData();
                    // TYPE_UPDATE_CHECK marks a request from the view to the check item. Status and
                    // progress sent back from the item use TYPE_CUSTOM_VIEW.
                    checkData.mType = ManuCheckData.TYPE_UPDATE_CHECK;
                    checkData.mDataMap = new HashMap<String, Object>();
                    checkData.mDataMap.put(KEY_ACTION, ACTION_PLAY);
                    CheckCategoryManager.getSingelInstance(getContext()).updateCheck(checkData);
                }
            });
            // The initial enabled state depends only on the headset; later status updates from the
            // item, which also consider calls, override it.
            boolean plugged = AudioCheckUtils.isHeadsetPlugged(mContext);
            mButton.onStop(!plugged);
            return view;
        }

        @Override
        public void update(ManuCheckData manuCheckData) {
            HashMap<String, Object> checkDataMap = manuCheckData.mDataMap;
            if (checkDataMap != null) {
                // Status is read first and progress only when no status key is present; updateUI
                // puts a single key in each message.
                Object value = checkDataMap.get(KEY_STATUS);
                ColorLog.d(TAG, "update, value=" + value);
                if (value != null) {
                    int status = (int) value;
                    switch (status) {
                        case STATE_AVAILABLE:
                            mButton.onStop(true);
                            break;
                        case STATE_UNAVAILABLE:
                            mButton.onStop(false);
                            break;
                    }
                } else {
                    value = checkDataMap.get(KEY_PROGRESS);
                    if (value != null) {
                        int percent = (int) value;
                        mButton.onUpdateProgress(percent);
                        // At 100% the playing tip is cleared, matching the moment UpdateThread
                        // stops playback.
                        if (percent == MAX_PROGRESS) {
                            mTipTextView.setText("");
                        }
                    }
                }
            }
        }
    }
}
