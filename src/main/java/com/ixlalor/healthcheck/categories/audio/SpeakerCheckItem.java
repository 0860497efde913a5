/*
 * Runs a manual speaker test. When the check starts, it warns if the phone is in call or
 * communication mode, if a headset is plugged in, or if the Bluetooth connection state is anything
 * but disconnected, and then it listens for headset plug broadcasts. The companion view asks for
 * playback through the check manager, and that request arrives in onUpdateCheck. Playback runs a
 * bundled clip at maximum music-stream volume while a background thread posts progress. The item
 * and view exchange only ManuCheckData maps: the item sends "status" and "progress" through a
 * main-thread handler, and the view sends "action". Stopping, pausing or producing a result
 * releases the receiver and the player and restores the volume.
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
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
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

import java.util.HashMap;

public class SpeakerCheckItem extends ManuCheckItem {
    private static final String TAG = "SpeakerCheckItem";

    private static final String KEY = "item_speaker";

    /**
     * Full scale of the progress values sent to the view; the view clears its tip text when a
     * progress value equals it.
     */
    private static final int MAX_PROGRESS = 100;

    /**
     * The view stores this Integer under KEY_ACTION to request playback.
     */
    private static final int ACTION_PLAY = 0;

    /**
     * Map keys shared by item and view: status carries HEADSET_PLUGGED or HEADSET_UNPLUGGED,
     * progress a percent from 1 to 100, and action a play request.
     */
    private static final String KEY_STATUS = "status";
    private static final String KEY_PROGRESS = "progress";
    private static final String KEY_ACTION = "action";

    private MediaPlayer mMediaPlayer;
    private UpdateThread mUpdateThread;

    /**
     * Music-stream volume saved before raising it to the maximum; -1 means nothing is saved, so
     * restoreVolume does nothing and a repeated restore is harmless.
     */
    private int mOriginVolume = -1;

    /**
     * Last known headset state, set in onCheck and by the receiver, and sent to the view again on
     * pause.
     */
    private boolean mIsHeadsetPlugged;
    /**
     * ACTION_HEADSET_PLUG is a sticky broadcast, so registering the receiver delivers the current
     * plugged state at once; this flag makes the receiver skip that first plugged event rather
     * than show a second dialog.
     */
    private boolean mHasShownDialogOnce;

    /**
     * Milliseconds (15 s) the unplug dialog stays up before the handler dismisses it.
     */
    private static final int CHECK_TIMEOUT = 15000;

    private OPAlertDialog mUnplugTipDialog;

    private boolean mRegisteredReceiver;

    /**
     * Values of the plug broadcast's "state" extra, reused as the status value sent to the view.
     */
    private static final int HEADSET_UNPLUGGED = 0;
    private static final int HEADSET_PLUGGED = 1;

    /**
     * Set by the first onStopCheck so the cleanup there runs only once.
     */
    private boolean mIsCheckFinished;

    private static final int MSG_DISMISS_DIALOG = 1;
    private static final int MSG_UPDATE_UI = 2;
    /**
     * Runs dialog dismissal and view updates on the UI thread even when they are triggered from
     * UpdateThread, and lets all pending work be cleared with one call.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_DISMISS_DIALOG:
                    dismissUnplugTipDialog();
                    break;
                case MSG_UPDATE_UI:
                    // obj is the ManuCheckData built by updateUI, handed to the check manager
                    // under this category and item key.
                    ManuCheckData data = (ManuCheckData) msg.obj;
                    ICheckDataUpdate update = CheckCategoryManager.getSingelInstance(mContext);
                    update.onCheckDataUpdate(getCategoryKey(), KEY, data);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * While registered, plugging in stops playback and shows the warning, and unplugging dismisses
     * it; in both cases the new status goes to the view so it can update its button.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Intent.ACTION_HEADSET_PLUG.equals(intent.getAction())) {
                // -1 when the extra is absent; it matches neither case but is still forwarded, and
                // the view's switch ignores it.
                int state = intent.getIntExtra("state", -1);
                switch (state) {
                    case HEADSET_PLUGGED:
                        mIsHeadsetPlugged = true;
                        stopPlay();
                        // Returning here also skips the status update at the end; onCheck has
                        // already sent the plugged status.
                        if (mHasShownDialogOnce) {
                            mHasShownDialogOnce = false;
                            return;
                        }
                        showUnplugTipDialog();
                        break;
                    case HEADSET_UNPLUGGED:
                        mIsHeadsetPlugged = false;
                        dismissUnplugTipDialog();
                        break;
                    default:
                        break;
                }
                updateUI(KEY_STATUS, state);
            }
        }
    };

    public SpeakerCheckItem(Context context) {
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
        return new StringWrapper.Builder(mContext, R.string.cat_speaker_label).build();
    }

    @Override
    protected void onCheck(ICheckResultCallback resultCallback) {
        Activity activity = HealthCheckApplication.ActivityCache.getInstance()
                .getCurrentActivity();
        AudioManager am = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        boolean needShowDialog = false;
        int mode = am.getMode();
        // This dialog only informs; the listener on its button is empty.
        needShowDialog = mode == AudioManager.MODE_IN_CALL
                || mode == AudioManager.MODE_IN_COMMUNICATION;

        if (needShowDialog) {
            OPAlertDialog.Builder builder = new OPAlertDialog.Builder(activity);
            builder.setTitle(R.string.check_audio_with_communicate_device)
                    .setPositiveButton(R.string.check_first_manu_dialog_button,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {

                        }
                    });
            builder.show();
        }

        // Read directly because the receiver is only registered at the end of this method.
        mIsHeadsetPlugged = AudioCheckUtils.isHeadsetPlugged(mContext);

        if (mIsHeadsetPlugged) {
            showUnplugTipDialog();
            mHasShownDialogOnce = true;
        }
        updateUI(KEY_STATUS, mIsHeadsetPlugged ? HEADSET_PLUGGED : HEADSET_UNPLUGGED);

        BluetoothManager bm = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter bluetoothAdapter = bm.getAdapter();

        // Any state other than disconnected, including connecting or disconnecting, brings up the
        // Bluetooth warning.
        int bluetoothState = bluetoothAdapter.getConnectionState();
        if(bluetoothState != BluetoothProfile.STATE_DISCONNECTED){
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
        // Guarded by mRegisteredReceiver, so calling onCheck again does not register the receiver
        // twice.
        registerReceiver();
    }

    @Override
    protected void onStopCheck() {
        // The first call marks the check finished and goes on to the cleanup; later calls return
        // at once.
        if (ensureCheckFinished()) {
            return;
        }
        // Drops a pending dialog timeout and any queued view update so that none fires after the
        // stop.
        mHandler.removeCallbacksAndMessages(null);
        unregisterReceiver();
        dismissUnplugTipDialog();
        stopPlay();
    }

    @Override
    protected void onPauseCheck() {
        // Drops the receiver and the playback but leaves the dialog, then re-sends the last known
        // headset status to the view once playback has stopped.
        unregisterReceiver();
        stopPlay();
        updateUI(KEY_STATUS, mIsHeadsetPlugged ? HEADSET_PLUGGED : HEADSET_UNPLUGGED);
    }

    @Override
    protected void onResumeCheck() {
        super.onResumeCheck();
    }

    @Override
    protected CheckResult onCheckResult(int result) {
        // The teardown comes before the early return, so resources are released even when a result
        // already exists.
        mHandler.removeCallbacksAndMessages(null);
        unregisterReceiver();
        dismissUnplugTipDialog();
        stopPlay();

        // An existing mResult takes precedence over building a new one.
        if (mResult != null) return mResult;
        CheckResult checkResult = null;
        // Only NORMAL and ERROR map to results, and any other code returns null; the error result
        // also carries a repair hint for the speaker.
        if (result == CheckItem.NORMAL) {
            checkResult = new NormalCheckResult();
            checkResult.setResultLabel(new StringWrapper.Builder(mContext,
                    R.string.result_positive_label1).build());
        } else if (result == CheckItem.ERROR) {
            checkResult = new ErrorCheckResult();
            checkResult.setResultLabel(new StringWrapper.Builder(mContext,
                    R.string.result_negative_label1).build());
            checkResult.setRepairLabel(new StringWrapper.Builder(mContext,
                    R.string.result_repair_label_speaker).build());
        }
        return checkResult;
    }

    @Override
    protected void onChangeToBackground() {
        ColorLog.d(TAG, "onChangeToBackground");
        // Background and foreground transitions map straight onto pause and resume.
        onPauseCheck();
    }

    @Override
    protected void onChangeToForeground() {
        ColorLog.d(TAG, "onChangeToForeground");
        onResumeCheck();
    }

    @Override
    public String getCustomViewName() {
        // The view is named here, not created; it reaches this item only through the check
        // manager.
        return SpeakerCustomView.class.getName();
    }

    @Override
    protected void onUpdateCheck(ManuCheckData manuCheckData) {
        HashMap<String, Object> checkDataMap = manuCheckData.mDataMap;
        if (checkDataMap != null) {
            Object result = checkDataMap.get(KEY_ACTION);
            if (result != null) {
                // Comparing string forms accepts the Integer 0 that the view stores as well as the
                // text "0".
                if (String.valueOf(ACTION_PLAY).equals(result.toString())) {
                    startPlay();
                }
            }
        }
    }

    /**
     * Shows only when this instance is the manager's current item and the current activity is
     * neither finishing nor destroyed. The dialog can't be cancelled by back or an outside touch,
     * and it dismisses itself after CHECK_TIMEOUT.
     */
    private void showUnplugTipDialog() {
        if (!isCheckingCurrentItem()) {
            return;
        }
        Activity activity = HealthCheckApplication.ActivityCache.getInstance()
                .getCurrentActivity();
        if (activity == null) {
            return;
        }
        if (activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        OPAlertDialog.Builder builder = new OPAlertDialog.Builder(activity);
        builder.setTitle(R.string.speaker_headset_dialog_message)
                .setPositiveButton(
                        mContext.getString(R.string.speaker_headset_dialog_positive_button), null);
        builder.setCancelable(false);
        mUnplugTipDialog = builder.create();
        // For a BaseActivity host, the dialog is dismissed when the activity reports destruction,
        // so it does not outlive its window.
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
        // Clearing every message also drops a queued view update; the timeout then counts from
        // this show.
        mHandler.removeCallbacksAndMessages(null);
        mHandler.sendEmptyMessageDelayed(MSG_DISMISS_DIALOG, CHECK_TIMEOUT);
    }

    private void dismissUnplugTipDialog() {
        // The null and isShowing checks make repeated calls harmless; the reference is cleared
        // only when a showing dialog is dismissed.
        if (mUnplugTipDialog != null && mUnplugTipDialog.isShowing()) {
            mUnplugTipDialog.dismiss();
            mUnplugTipDialog = null;
        }
    }

    private boolean isCheckingCurrentItem() {
        CheckCategoryManager manager = CheckCategoryManager.getSingelInstance(mContext);
        CheckCategory category = manager.getCurrentCheckCategory();
        // Identity comparison: true only when this very instance is the current item, not just
        // another item with the same key.
        return category != null && category.getCurrentCheckItem() == this;
    }

    private void registerReceiver() {
        if (!mRegisteredReceiver) {
            mContext.registerReceiver(mReceiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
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
     * Test-and-set: returns false the first time and records the finish, then returns true on
     * every later call.
     */
    private boolean ensureCheckFinished() {
        if (mIsCheckFinished) {
            return true;
        }
        mIsCheckFinished = true;
        return false;
    }

    /**
     * Stopping first restores any earlier saved volume, so changeVolume then saves the user's
     * level rather than the maximum. Repeated taps restart the clip and the progress. The volume
     * is restored on clip completion or in stopPlay, whichever comes first, because restoreVolume
     * resets the saved value.
     */
    private void startPlay() {
        stopPlay();
        changeVolume();
        mMediaPlayer = MediaPlayer.create(mContext, R.raw.audio_test);
        mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                restoreVolume();
            }
        });
        try {
            mMediaPlayer.start();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }

        // stopPlay above has always nulled the thread, so a fresh thread starts here with its
        // count at 0.
        if (mUpdateThread == null) {
            mUpdateThread = new UpdateThread();
            mUpdateThread.start();
        }
    }

    /**
     * The player is released and the volume restored only if a player exists. The progress thread
     * is flagged, not joined, and it exits at its next check of the flag.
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
            // Cleared even when stop or release threw, so the same player is never reused.
            mMediaPlayer = null;
            ColorLog.d(TAG, "stopPlay");
            restoreVolume();
        }

        if (mUpdateThread != null) {
            mUpdateThread.setFinished(true);
            mUpdateThread = null;
        }
    }

    /**
     * Synchronized because both the main thread and UpdateThread call it. Removing queued updates
     * first keeps only the newest one: a status followed at once by a progress value sends only
     * the progress.
     */
    private synchronized void updateUI(String key, int value) {
        ManuCheckData data = new ManuCheckData();
        // The item-to-view type; the view's play request goes the other way as TYPE_UPDATE_CHECK.
        data.mType = ManuCheckData.TYPE_CUSTOM_VIEW;
        data.mDataMap = new HashMap<String, Object>();
        data.mDataMap.put(key, value);
        mHandler.removeMessages(MSG_UPDATE_UI);
        mHandler.obtainMessage(MSG_UPDATE_UI, data).sendToTarget();
    }

    private void changeVolume() {
        // Saved before the stream is raised, so restoreVolume can return to this level.
        mOriginVolume = AudioCheckUtils.getStreamVolume(mContext, AudioManager.STREAM_MUSIC);
        int maxVolume = AudioCheckUtils.getStreamMaxVolume(mContext, AudioManager.STREAM_MUSIC);
        AudioCheckUtils.setStreamVolume(mContext, AudioManager.STREAM_MUSIC, maxVolume);
        ColorLog.d(TAG, "changeVolume, mOriginVolume=" + mOriginVolume);
    }

    private void restoreVolume() {
        // After one restore the saved value is reset to -1, so the completion listener and
        // stopPlay together restore only once.
        if (mOriginVolume != -1) {
            ColorLog.d(TAG, "restoreVolume, mOriginVolume=" + mOriginVolume);
            AudioCheckUtils.setStreamVolume(mContext, AudioManager.STREAM_MUSIC, mOriginVolume);
            mOriginVolume = -1;
        }
    }

    /**
     * Shows the speaker picture and a round play button. Taps send the play action to the item
     * through the check manager, and the item's status and progress maps come back through update.
     */
    public static class SpeakerCustomView extends BaseCustomView {
        private RoundProgressButton mButton;
        private TextView mTipTextView;
        private View mProgressButtonBackgroundLayout;
        private int mCurrentType;

        public SpeakerCustomView(Context context) {
            this(context, null);
        }

        public SpeakerCustomView(Context context, AttributeSet attrs) {
            this(context, attrs, 0);
        }

        public SpeakerCustomView(Context context, AttributeSet attrs, int defStyleAttr) {
            this(context, attrs, defStyleAttr, 0);
        }

        public SpeakerCustomView(Context context, AttributeSet attrs, int defStyleAttr,
                int defStyleRes) {
            super(context, attrs, defStyleAttr, defStyleRes);
        }

        @Override
        protected View initCustomView(View parent) {
            // Inflated without attaching; the returned view is attached by the caller.
            View view = LayoutInflater.from(mContext)
                    .inflate(R.layout.manu_custom_audio_view, this, false);
            mTipTextView = view.findViewById(R.id.tv_tip);
            ImageView img = view.findViewById(R.id.audio_check_view_content);
            img.setImageResource(R.drawable.audio_check_speaker_bg);
            TextView title = view.findViewById(R.id.tv_title);
            title.setText(R.string.speaker_check_remind);
            mButton = view.findViewById(R.id.iv_button);
            mProgressButtonBackgroundLayout = view.findViewById(R.id.progress_button_background_layout);
            // Releases before Android 7.1 get their own top margins.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1) {
                if (mButton != null) {
                    RelativeLayout.LayoutParams mButtonLayoutParams = (RelativeLayout.LayoutParams) mButton.getLayoutParams();
                    mButtonLayoutParams.topMargin =
                            (int) (getResources().getDimension(R.dimen.round_progress_button_margin_top_before_N_MR1));
                    mButton.setLayoutParams(mButtonLayoutParams);
                }
                if (mProgressButtonBackgroundLayout != null) {
                    RelativeLayout.LayoutParams mProgressButtonBackgroundLayoutParams = (RelativeLayout.LayoutParams) mProgressButtonBackgroundLayout.getLayoutParams();
                    mProgressButtonBackgroundLayoutParams.topMargin =
                            (int) (getResources().getDimension(R.dimen.custom_view_content_margin_top_before_N_MR1));
                    mProgressButtonBackgroundLayout.setLayoutParams(mProgressButtonBackgroundLayoutParams);
                }
            }
            // When isPhoneAfterOP5 is true, only the button margin changes. Otherwise the
            // background layout is sized to 80% of the screen width at a 1080:810 ratio.
            if (AudioCheckUtils.isPhoneAfterOP5(mContext)) {
                if (mButton != null) {
                    RelativeLayout.LayoutParams mButtonLayoutParams = (RelativeLayout.LayoutParams) mButton.getLayoutParams();
                    mButtonLayoutParams.topMargin =
                            (int) (getResources().getDimension(R.dimen.round_progress_button_margin_top_after_op5));
                    mButton.setLayoutParams(mButtonLayoutParams);
                }
            } else{
                RelativeLayout.LayoutParams mProgressButtonBackgroundLayoutParams = (RelativeLayout.LayoutParams) mProgressButtonBackgroundLayout.getLayoutParams();
                int width = (int) (mContext.getResources().getDisplayMetrics().widthPixels * 0.8);
                // Example: on a screen 1080 px wide, width = 864 and height = 864 * 810 / 1080 =
                // 648.
                int height = width * 810 / 1080;
                mProgressButtonBackgroundLayoutParams.height = height;
                mProgressButtonBackgroundLayoutParams.width = width;
                mProgressButtonBackgroundLayout.setLayoutParams(mProgressButtonBackgroundLayoutParams);
            }

            mButton.setImage(R.drawable.audio_play_button_icon);
            mButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The button and tip switch to the playing state at once, before the item
                    // starts the clip.
                    mButton.onStart();
                    mTipTextView.setText(R.string.audio_check_state_playing);
                    ManuCheckData data = new ManuCheckData();
                    data.mType = ManuCheckData.TYPE_UPDATE_CHECK;
                    data.mDataMap = new HashMap<String, Object>();
                    data.mDataMap.put(KEY_ACTION, ACTION_PLAY);
                    CheckCategoryManager manager = CheckCategoryManager
                            .getSingelInstance(getContext());
                    manager.updateCheck(data);
                }
            });

            // The initial button state comes from the real headset state, with the same mapping as
            // update's status branch: unplugged gives onStop(true).
            boolean isPlugged = AudioCheckUtils.isHeadsetPlugged(mContext);
            mButton.onStop(!isPlugged);
            return view;
        }

        @Override
        public void update(ManuCheckData manuCheckData) {
            HashMap<String, Object> checkDataMap = manuCheckData.mDataMap;
            if (checkDataMap != null) {
                Object value = checkDataMap.get(KEY_STATUS);
                ColorLog.d(TAG, "update, value=" + value);
                // A map carries either a status or a progress; status is checked first, and
                // progress is read only when no status key is present.
                if (value == null) {
                    value = checkDataMap.get(KEY_PROGRESS);
                    if (value != null) {
                        int percent = (int) value;
                        mButton.onUpdateProgress(percent);
                        // The last tick sends 100, which clears the playing message.
                        if (percent == MAX_PROGRESS) {
                            mTipTextView.setText("");
                        }
                    }
                } else {
                    int status = (int) value;
                    switch (status) {
                        case HEADSET_PLUGGED:
                            mButton.onStop(false);
                            break;
                        case HEADSET_UNPLUGGED:
                            mButton.onStop(true);
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Non-static so it can call stopPlay and updateUI on the owning item.
     */
    private class UpdateThread extends Thread {
        private int mCount;
        private volatile boolean mIsFinished = false;
        private static final int MAX_UPDATE_COUNT = 100;
        private static final int UPDATE_INTERVAL = 50;

        public void setFinished(boolean isFinished) {
            mIsFinished = isFinished;
        }

        private int calcProgress() {
            // Example: a count of 37 gives 37 * 100 / 100 = 37; with both limits at 100, the
            // percent equals the count.
            return mCount * MAX_PROGRESS / MAX_UPDATE_COUNT;
        }

        @Override
        public void run() {
            // Ticks at most 100 times, 50 ms apart, so the progress ring fills in about 5 seconds
            // no matter how long the audio clip runs. mIsFinished is set from another thread and
            // is volatile, so the loop sees the change at once.
            while (!mIsFinished && mCount < MAX_UPDATE_COUNT) {
                try {
                    Thread.sleep(UPDATE_INTERVAL);
                } catch (InterruptedException e) {
                    // An interrupt is not treated as a stop; the loop goes on unless the flag is
                    // set.
                    e.printStackTrace();
                }
                // Checked again after the sleep so that a stop during the sleep posts no more
                // progress.
                if (mIsFinished) break;
                mCount++;
                if (mCount == MAX_UPDATE_COUNT) {
                    // On the 100th tick this thread stops playback itself, which cuts the clip at
                    // about 5 s. stopPlay also flags this thread and clears the field, and the
                    // loop ends on the count anyway.
                    stopPlay();
                }
                // Posted even after the final stopPlay, so the view still gets 100 and clears its
                // tip.
                updateUI(KEY_PROGRESS, calcProgress());
            }
        }
    }
}
