package com.ixlalor.healthcheck.checkitem;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.ixlalor.healthcheck.HealthCheckApplication;
import com.ixlalor.healthcheck.R;
import com.ixlalor.healthcheck.checkcategory.CheckCategoryFactory;
import com.ixlalor.healthcheck.checkmanager.CheckTask;
import com.ixlalor.healthcheck.checkresult.CheckResult;
import com.ixlalor.healthcheck.checkresult.SkipCheckResult;
import com.ixlalor.healthcheck.util.ColorLog;
import com.ixlalor.healthcheck.util.StringWrapper;
import com.ixlalor.healthcheck.view.check.ManuCheckData;

import java.util.ArrayList;

import main.java.com.oneplus.healthcheck.util.CustomDialogSingle;

/**
 * Base class of a single check item, produces its CheckResult.
 */
public abstract class CheckItem {
    private static final String TAG = "CheckItem";

    public static final int AUTO_CHECK = 0;
    public static final int MANU_CHECK = 1;
    public static final int INVALID = -1;
    public static final int NORMAL = 0;
    public static final int TIMEOUT = 1;
    public static final int ERROR = 3;

    private static final int STATUS_IDLE = 0;
    private static final int STATUS_CHECK = 1;
    private static final int STATUS_FINISHED = 2;

    protected CheckResult mResult;
    protected Context mContext;
    protected ICheckResultCallback mCheckResultCallback;

    protected ICheckItemMediator mMediator;
    private StringWrapper mTitleWrapper;
    protected String mTitle;
    protected String mCategoryKey;
    private int mStatus;
    private boolean mCanAutoCheckInBackground;
    private boolean mIsFirstManuItem;
    private CustomDialogSingle mFirstManuItemDialog;

    public CheckItem(Context context) {
        mContext = context;
        mStatus = STATUS_IDLE;
        mIsFirstManuItem = false;
        mCanAutoCheckInBackground = true;
    }

    public CheckResult getCheckResult() {
        return mResult;
    }

    public void setCheckResult(CheckResult result) {
        mResult = result;
    }

    /**
     * set result as skip
     */
    public void setSkipCheckResult() {
        mResult = new SkipCheckResult(mContext);
    }

    /**
     * set mediator which will run the next check item
     *
     * @param mediator mediator
     */
    public void setMediator(ICheckItemMediator mediator) {
        mMediator = mediator;
        // A null mediator keeps the previous category key.
        if (mMediator != null) {
            mCategoryKey = mMediator.getCategoryKey();
        }
    }

    public ICheckResultCallback getResultCallback() {
        return obtainCheckResultCallback();
    }

    /**
     * start checking this item
     */
    public void check() {
        checkInternal(false);
    }

    public void stopCheck() {
        stopInternal(false);
    }
    /**
     * resume checking this item
     */
    public void resumeCheck() {
        checkInternal(true);
    }

    /**
     * pause checking this item
     */
    public void pauseCheck() {
        stopInternal(true);
    }

    /**
     * called when the check changes to background
     */
    public void changeToBackground() {
        // The first-manual-item dialog is hidden in background and shown again in foreground.
        if (mIsFirstManuItem)
            dismissFirstManuDialog();
        if (mStatus == STATUS_CHECK) {
            onChangeToBackground();
        }
    }

    /**
     * called when the check changes to foreground
     */
    public void changeToForeground() {
        if (mIsFirstManuItem)
            showFirstManuDialog();
        if (mStatus == STATUS_CHECK) {
            onChangeToForeground();
        }
    }

    /**
     * onUpdateCheck when user operate the check item
     *
     * @param manuCheckData manuCheckData
     */
    public void updateCheck(ManuCheckData manuCheckData) {
        if (manuCheckData == null || manuCheckData.mType != ManuCheckData.TYPE_UPDATE_CHECK) {
            ColorLog.e(TAG, "manuCheckData is null or type is not TYPE_UPDATE_CHECK");
            return;
        }

        onUpdateCheck(manuCheckData);
    }

    /**
     * if the check item contains customized view, getCustomViewName an unique name.
     *
     * @return unique name of the CheckItem contains customized view
     */
    public String getCustomViewName() {
        return null;
    }

    /**
     * whether the check can be executed in background
     *
     * @return true if the check can run without the user seeing the screen
     */
    public boolean canAutoCheckInBackground() {
        // Both the instance flag and the subclass hook must allow it; a first manual item always
        // returns false.
        return mCanAutoCheckInBackground && onAutoCheckInBackground();
    }

    /**
     * unique key for the check item
     *
     * @return name
     */
    public abstract String getKey();

    /**
     * auto or mannual
     *
     * @return {@link #AUTO_CHECK} or {@link #MANU_CHECK}
     */
    public abstract int getCheckType();

    /**
     * get the key for category which this item belongs to
     *
     * @return category keys
     */
    public String getCategoryKey () {
        return mCategoryKey;
    }

    /**
     * get title for the item
     *
     * @return title
     */
    public String getTitle() {
        // The title is resolved once from the wrapper and cached; later calls reuse mTitle.
        if (!TextUtils.isEmpty(mTitle)) {
            return mTitle;
        }

        if (mTitleWrapper == null) {
            mTitleWrapper = getTitleWrapper();
        }

        if (mTitleWrapper != null) {
            mTitle = mTitleWrapper.toString();
        }

        // Never returns null, an unresolved title becomes "".
        return TextUtils.isEmpty(mTitle) ? "" : mTitle;
    }

    protected abstract StringWrapper getTitleWrapper();

    public String getTitleId() {
        if (mTitleWrapper == null) {
            mTitleWrapper = getTitleWrapper();
        }

        if (mTitleWrapper != null) {
            return mTitleWrapper.toStringId();
        }

        return "";
    }
    public abstract boolean isSupportByDevice();

    public boolean isAvailable() {
        if (!isSupportByDevice())
            return false;

        // Items listed in the factory's removed list are unavailable even when the device supports
        // them.
        ArrayList<String>  removedItems=  CheckCategoryFactory.getSingelInstance(mContext.getApplicationContext()).getRemoveItems();
        return removedItems == null ? true : !removedItems.contains(getKey());
    }
    /**
     * @return whether the item will cause uploading DCS log
     */
    public boolean needUpdateDCS() {
        return true;
    }

    public boolean getIsFirstManuItem() {
        return mIsFirstManuItem;
    }

    public void setIsFirstManuItem(boolean isFirstManuItem) {
        this.mIsFirstManuItem = isFirstManuItem;
        // Clearing the flag later does not restore background checking.
        if (mIsFirstManuItem)
            mCanAutoCheckInBackground = false;
    }

    protected abstract void onCheck(ICheckResultCallback callback);

    protected void onResumeCheck() {
        onCheck(obtainCheckResultCallback());
    }

    protected void onPauseCheck() {
        onStopCheck();
    }

    protected abstract void onStopCheck();

    /**
     * on change to background
     *
     */
    protected void onChangeToBackground() {
    }

    /**
     * on change to foreground
     *
     */
    protected void onChangeToForeground() {
    }

    /**
     * Manu item items use it to update check.
     *
     * @param manuCheckData manuCheckData
     */
    protected void onUpdateCheck(ManuCheckData manuCheckData) {
        // for override
    }

    protected abstract CheckResult onCheckResult(int resultCode);

    /**
     * whether this item allows checking in background
     *
     * @return true
     */
    protected boolean onAutoCheckInBackground() {
        return true;
    }

    private void checkInternal(boolean isResume) {
        // Only an idle item starts; a second check() while checking or after finishing does
        // nothing.
        if (mStatus == STATUS_IDLE) {
            mStatus = STATUS_CHECK;
            // need check and check item is first manu item, show dialog first
            if (!isResume) {
                if (mIsFirstManuItem) {
                    showFirstManuDialog();
                } else {
                    onCheck(obtainCheckResultCallback());
                }
            } else
                onResumeCheck();
        }
    }

    private void stopInternal(boolean isPause) {
		if (!isPause) {
			// first, clean up mediator and mediator will not handle result
			mMediator = null;
			mStatus = STATUS_FINISHED;
			onStopCheck();

		} else {
			// first, change STATUS to STATUS_IDLE so that the item can be checked again
			// second, pause check item
			mStatus = STATUS_IDLE;
			onPauseCheck();
		}
	}

    private ICheckResultCallback obtainCheckResultCallback() {
        // One callback per item is created lazily and reused for every later check.
        if (mCheckResultCallback == null) {
            Looper looper = CheckTask.getSingelInstance().getCheckTaskLooper();
            if (looper == null) {
                ColorLog.e(TAG, "obtainCheckResultCallback getCheckTaskLooper is null! CheckTask may be not started!");
                // Without the task looper the result is handled synchronously on the caller's
                // thread.
                mCheckResultCallback = new ICheckResultCallback() {
                    @Override
                    public void onResultCallback(int resultCode) {
                        if (mStatus == STATUS_CHECK) {
                            mResult = onCheckResult(resultCode);
                            // The mediator is cleared after use so a repeated callback cannot
                            // advance twice.
                            if (mMediator != null) {
                                mMediator.onNextCheckItem();
                                mMediator = null;
                            }
                            // Set only while checking, so a callback after pause leaves the item
                            // idle for a later resume.
                            mStatus = STATUS_FINISHED;
                        }
                    }
                };
            } else {
                final Handler resultHandler = new Handler(looper);
                mCheckResultCallback = new ICheckResultCallback() {
                    @Override
                    public void onResultCallback(final int resultCode) {
                        // Results are posted to the check task's looper so state changes happen on
                        // that thread.
                        resultHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (mStatus == STATUS_CHECK) {
                                    mResult = onCheckResult(resultCode);
                                    if (mMediator != null) {
                                        mMediator.onNextCheckItem();
                                        mMediator = null;
                                    }
                                    mStatus = STATUS_FINISHED;
                                }
                            }
                        });
                    }
                };
            }
        }
        return mCheckResultCallback;
    }

    private void showFirstManuDialog() {
        Activity activity = HealthCheckApplication.ActivityCache.getInstance().getCurrentActivity();
        // No dialog without a live activity; the item then stays in CHECK with onCheck not called.
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        // Avoids stacking a second dialog while one is already showing.
        if (mFirstManuItemDialog == null || (mFirstManuItemDialog != null && !mFirstManuItemDialog.isShowing())) {
            CustomDialogSingle.Builder builder = new CustomDialogSingle.Builder(activity);
            builder.setTitle(R.string.check_first_manu_dialog_title)
                    .setPositiveButton(R.string.check_first_manu_dialog_button, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            mIsFirstManuItem = false;
                            // Starts the check only when still idle, so a repeated click cannot
                            // run onCheck twice.
                            if (mStatus == STATUS_IDLE) {
                                mStatus = STATUS_CHECK;
                                onCheck(obtainCheckResultCallback());
                            }
                            dialog.dismiss();
                        }
                    });
            // Not cancelable, so the button is the only way to start the check.
            builder.setCancelable(false);
            mFirstManuItemDialog = builder.create();
            mFirstManuItemDialog.show();
            // set mStatus as STATUS_IDLE, so the positive button can call onCheck()
            mStatus = STATUS_IDLE;
        }
    }

    private void dismissFirstManuDialog() {
        if (mFirstManuItemDialog != null) {
            mFirstManuItemDialog.dismiss();
            mFirstManuItemDialog = null;
        }
    }
}
