/*
 * Screen that runs a full device check. It either starts CheckService with the categories chosen
 * in the intent or reattaches to a check that is already running, then follows progress through
 * callbacks from the singleton CheckCategoryManager. The action bar's custom view holds the title,
 * a back image and a progress bar sized to the filtered parent categories. Broadcast receivers and
 * the lifecycle methods tell the manager whether the app is in the background; when the check
 * ends, that flag decides whether the result appears inside this screen or in ResultActivity.
 * Leaving before the end goes through a dialog that pauses the check.
 */
package com.ixlalor.healthcheck.view.check;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.AsyncQueryHandler;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ixlalor.healthcheck.R;
import com.ixlalor.healthcheck.categories.audio.AudioCheckUtils;
import com.ixlalor.healthcheck.checkmanager.CheckCategoryManager;
import com.ixlalor.healthcheck.checkmanager.ICheckCategoryUpdate;
import com.ixlalor.healthcheck.checkmanager.ICheckDataInitFinished;
import com.ixlalor.healthcheck.checkmanager.ICheckFinished;
import com.ixlalor.healthcheck.service.CheckService;
import com.ixlalor.healthcheck.util.CheckDataMemento;
import com.ixlalor.healthcheck.util.ColorLog;
import com.ixlalor.healthcheck.util.Constants;
import com.ixlalor.healthcheck.util.Utils;
import com.ixlalor.healthcheck.view.BaseActivity;
import com.ixlalor.healthcheck.view.result.ResultActivity;
import com.ixlalor.healthcheck.view.result.ResultFragment;

import java.util.ArrayList;

import main.java.com.oneplus.healthcheck.util.CustomDialog;

public class CompleteCheckActivity extends BaseActivity
        implements DialogInterface.OnClickListener, ICheckCategoryUpdate,
        ICheckFinished, ICheckDataInitFinished {

    /**
     * Saved-state key; only the finished flag is saved, and an unfinished check is restored by
     * asking the content provider.
     */
    private static final String CHECK_FINISHED = "check_finished";
    public static final String HAS_STARTED_SERVICE = "has_started_service";
    /**
     * RESULT_CODE_ACTIVITY_CHECK_EXIT is handled in onActivityResult: it stops the check and the
     * service and closes this screen.
     */
    public static final int REQUEST_CODE_ACTIVITY_CHECK = 1000;
    public static final int RESULT_CODE_ACTIVITY_CHECK_EXIT = 1001;

    /**
     * Decides what back, home and the action bar image do: once finished they close the screen,
     * before that they open the stop dialog.
     */
    private boolean mIsCheckFinish;
    private CheckCategoryManager mCheckCategoryManager;

    private ProgressBar mCheckProgressView;

    private View mCheckFragment;

    /**
     * Stays null until initViewAfterInitData; while it is null, onCheckFinished does not show the
     * result.
     */
    private Handler mHandler;

    private View actionBarImgView;
    private static final String TAG = "CompleteCheckActivity";
    private String checkType;

    @SuppressLint("InflateParams")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_complete_check_layout);

        // Only "software" and "hardware" change the title; any other value keeps the layout's
        // text. The value is also passed to the check fragment.
        checkType = getIntent().getStringExtra("type");
        LayoutInflater inflater = LayoutInflater.from(this);
        // Inflated with no parent because the action bar becomes its parent in setCustomView.
        ViewGroup viewGroup = (ViewGroup) inflater.inflate(R.layout.custom_action_bar, null, false);
        // The theme must provide an action bar, since the result is used without a null check.
        final ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);

        if ("software".equals(checkType)) {
            String currentNavigate = getResources().getString(R.string.software_scan_title);
            TextView softTitle = viewGroup.findViewById(R.id.action_bar_title);
            softTitle.setText(currentNavigate);
        }
        if ("hardware".equals(checkType)) {
            String currentNavigate = getResources().getString(R.string.hardware_scan_title);
            TextView hardTtile = viewGroup.findViewById(R.id.action_bar_title);
            hardTtile.setText(currentNavigate);
        }
        actionBar.setCustomView(viewGroup);
        actionBarImgView = viewGroup.findViewById(R.id.actionbar_img_view);
        // Same behaviour as onBackPressed and the home button, so every way out goes through the
        // stop dialog while a check is running.
        actionBarImgView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (mIsCheckFinish) {
                    finish();
                } else {
                    showStopCheckAlartDialog();

                }
            }
        });
        mCheckProgressView = viewGroup.findViewById(R.id.check_progress);

        mCheckFragment = findViewById(R.id.check_fragment);

        // Process-wide manager shared with the service; it is built from the application context
        // so it does not hold on to this activity.
        mCheckCategoryManager = CheckCategoryManager.getSingelInstance(
                getApplicationContext());
        if (savedInstanceState != null) {
            mIsCheckFinish = savedInstanceState.getBoolean(CHECK_FINISHED);
            if (mIsCheckFinish) {
                initViews();
            } else {
                // ask the database whether the last check is still running
                confirmCheckFinished();
            }
        } else {
            Intent intent = getIntent();
            if (intent == null) {
                return;
            }
            // Set when the service is already running: the activity only attaches its listeners
            // and does not reset the manager, which keeps the progress so far.
            if (intent.getBooleanExtra(HAS_STARTED_SERVICE, false)) {
                initViewAfterInitData(false);
            } else {
                // The flag defaults to 0; if the keys extra is missing, startCheckService gets
                // null and closes the screen.
                int checkFlag = intent.getIntExtra("mark_cat_flag", 0);
                ArrayList<String> markedKeys = intent.getStringArrayListExtra("mark_cat_keys");
                // restart the service so no data comes from a previous check
                stopCheckService();
                // The manager is reset and the listeners are attached before the service starts,
                // so no callback from the new run is missed or mixed with old state.
                initViewAfterInitData(true);
                startCheckService(checkFlag, markedKeys);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with resumeSoundEffects in onPause.
        AudioCheckUtils.initSoundEffects(this);
        // The progress bar is redrawn because category updates may have come in while the screen
        // was paused.
        refreshViews();

    }

    @Override
    protected void onPause() {
        super.onPause();
        AudioCheckUtils.resumeSoundEffects(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The manager is marked as in the background only when no screen of the app is in front,
        // so opening another screen of this app does not count.
        if (!Utils.isAppForeground(this)) {
            CheckCategoryManager.getSingelInstance(getApplicationContext()).
                    setIsAppBackground(true);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Undoes every registration made in initViewAfterInitData; unregisterReceiver does nothing
        // if the receivers were never registered or were already removed in onCheckFinished.
        mCheckCategoryManager.unregisterCheckDataInitFinishedListener(this);
        mCheckCategoryManager.unregistCheckFinishListener(this);
        mCheckCategoryManager.unregistCheckCategoryUpdate(this);
        unregisterReceiver();
    }

    /**
     * One flag covers both registrations of the same receiver, so a single unregister call clears
     * both.
     */
    private volatile boolean mHasRegisterReceiver = false;
    /**
     * Package of the app last reported in front; it starts as this app's own package.
     */
    private String mCurrentFrontApp = "com.ixlalor.healthcheck";
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (TextUtils.equals(action, ACTION_ROM_APP_CHANGE)
                    || TextUtils.equals(action, ACTION_ROM_APP_CHANGE_NEW)) {
                String preAppPkgName = intent.getStringExtra("pre_app_pkgname");
                String nextAppPkgName = intent.getStringExtra("next_app_pkgname");
                ColorLog.i(TAG, "ACTION_ROM_APP_CHANGE, "
                        + "prePkg=" + preAppPkgName + ", nextPkg=" + nextAppPkgName
                        + ", mLastFrontApp="
                        + ", mCurrentFrontApp=" + mCurrentFrontApp);
                // A change event with neither package name is ignored and leaves the background
                // flag as it was.
                if (TextUtils.isEmpty(preAppPkgName) && TextUtils.isEmpty(nextAppPkgName)) {
                    return;
                }
                // A missing next package becomes "", which does not match this app and so counts
                // as background.
                mCurrentFrontApp = TextUtils.isEmpty(nextAppPkgName) ? "" : nextAppPkgName;

                if (!TextUtils.equals(mCurrentFrontApp, "com.ixlalor.healthcheck")) {
                    CheckCategoryManager.getSingelInstance(getApplicationContext()).
                            setIsAppBackground(true);
                } else {
                    CheckCategoryManager.getSingelInstance(getApplicationContext()).
                            setIsAppBackground(false);
                }
            } else if (TextUtils.equals(action, Intent.ACTION_SCREEN_OFF)) {
                CheckCategoryManager.getSingelInstance(getApplicationContext()).
                        setIsAppBackground(true);
            } else if (TextUtils.equals(action, ACTION_SKIP_SINGLE_ITEM)) {
                // Skips only the current item: it is marked skipped first and then stopped, so the
                // manager can go on to the next one.
                if (mCheckCategoryManager != null) {
                    // only the current item is skipped
                    mCheckCategoryManager.skipCheck();
                    mCheckCategoryManager.stopCurrentCheck();
                }
            }
        }
    };

    @Override
    protected void onStart() {
        super.onStart();

        // Coming into view marks the app as in front and removes any pending manual check
        // notification.
        CheckCategoryManager.getSingelInstance(getApplicationContext()).
                setIsAppBackground(false);
        Utils.cancelManuCheckNotification(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(CHECK_FINISHED, mIsCheckFinish);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            if (mIsCheckFinish) {
                finish();
            } else {
                showStopCheckAlartDialog();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * When start is true the manager is reset before the listeners are attached. The Handler is
     * created on the main thread, so whatever is posted to it runs on the UI thread.
     */
    private void initViewAfterInitData(boolean start) {
        mIsCheckFinish = false;
        mHandler = new Handler();
        registerScreenReceiver();
        registerAppChangeReceiver();
        if (start) {
            mCheckCategoryManager.reset();
        }
        mCheckCategoryManager.registCheckCategoryUpdate(this);
        mCheckCategoryManager.registCheckFinishListener(this);
        mCheckCategoryManager.registerCheckDataInitFinishedListener(this);
    }

    private void initViews() {
        if (mIsCheckFinish) {
            showResult();
        } else {
            showCheck();
        }
    }

    @SuppressLint("InlinedApi")
    private void showStopCheckAlartDialog() {
        // The check is paused while the dialog is up. The dialog cannot be cancelled, so the user
        // must either resume or exit.
        mCheckCategoryManager.pauseCheck();
        CustomDialog.Builder alartDialog = new CustomDialog.Builder(this)
                .setTitle(R.string.back_pressed_title);
        alartDialog.setCancelable(false);
        alartDialog.setNegativeButton(R.string.comprehensive_detection_dialog_check_btn, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                mCheckCategoryManager.resumeCheck();
                dialog.dismiss();
            }
        });
        alartDialog.setPositiveButton(R.string.exit_check, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Set before finish() so any back press during teardown simply closes the screen.
                mIsCheckFinish = true;
                stopCheckService();
                mCheckCategoryManager.stopCheck();
                finish();
                dialog.dismiss();
            }
        });

        alartDialog.create().show();
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int button) {
        // NEGATIVE resumes the check; NEUTRAL stops the check and the service and closes the
        // screen; any other button, including positive, does nothing.
        switch (button) {
            case DialogInterface.BUTTON_NEGATIVE:
                mCheckCategoryManager.resumeCheck();
                break;

            case DialogInterface.BUTTON_NEUTRAL:
                mCheckCategoryManager.stopCheck();
                stopCheckService();
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {
        if (mIsCheckFinish) {
            super.onBackPressed();
        } else {
            showStopCheckAlartDialog();
        }
    }

    @Override
    public void onCheckDataInitFinished() {
        // Fired once the manager's data is ready; it chooses between the check view and the result
        // view.
        initViews();
    }

    @Override
    public void updateCategory() {

        refreshViews();
    }

    @Override
    public void onCheckFinished() {
        // The receivers are removed first so the background flag stays as it was when the check
        // ended; showResult reads that flag.
        unregisterReceiver();

        if (mHandler != null) {
            // The result is shown through the main-thread Handler, so the callback can arrive on
            // any thread.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mIsCheckFinish = true;
                    showResult();
                }
            });
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_CODE_ACTIVITY_CHECK_EXIT) {
            mCheckCategoryManager.stopCheck();
            stopCheckService();
            finish();
        }
    }

    /**
     * Platforms up to N_MR1 send the first app-change action and newer ones the second;
     * registerAppChangeReceiver listens for only one of them.
     */
    private static final String ACTION_ROM_APP_CHANGE
            = "android.intent.action.OEM_ROM_APP_CHANGE";
    private static final String ACTION_ROM_APP_CHANGE_NEW
            = "oneplus.intent.action.ROM_APP_CHANGE";
    private static final String ACTION_SKIP_SINGLE_ITEM
            = "com.ixlalor.healthcheck.view.check.CompleteCheckActivity.skipSingleItem";
    private void registerScreenReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_USER_PRESENT);
        filter.addAction(ACTION_SKIP_SINGLE_ITEM);
        registerReceiver(mReceiver, filter);
        mHasRegisterReceiver = true;
    }

    private void registerAppChangeReceiver() {
        IntentFilter filter = new IntentFilter();
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1) {
            filter.addAction(ACTION_ROM_APP_CHANGE);
        } else {
            filter.addAction(ACTION_ROM_APP_CHANGE_NEW);
        }
        registerReceiver(mReceiver, filter);
        mHasRegisterReceiver = true;
    }
    private void unregisterReceiver() {
        // Guarded by the flag so that the calls from onCheckFinished and onDestroy together
        // unregister only once.
        if (mReceiver != null && mHasRegisterReceiver) {
            unregisterReceiver(mReceiver);
            mHasRegisterReceiver = false;
        }
    }

    private void refreshViews() {
        final int currIndex = mCheckCategoryManager.getCurrentCheckCatIndex();
        // progress counts filtered parent categories, not all categories
        int filterIndex = mCheckCategoryManager.getFilterParentCatIndex(currIndex);
        mCheckProgressView.setProgress(filterIndex + 1);
    }

    private void startCheckService(int flag, ArrayList<String> markKeys) {
        // With no category keys there is nothing to check, so the screen closes without starting
        // the service.
        if (markKeys == null) {
            finish();
        } else {
            Intent intent = new Intent();
            intent.putExtra("mark_cat_flag", flag);
            intent.putExtra("mark_cat_keys", markKeys);
            intent.setClass(this, CheckService.class);
            startService(intent);
        }
    }

    private void stopCheckService() {
        Intent intent = new Intent();
        intent.setClass(this, CheckService.class);
        stopService(intent);
    }

    private void confirmCheckFinished() {
        ColorLog.w(TAG, "onCreate-savedInstanceState isCheckFinish=" + mIsCheckFinish);
        CheckDataQueryHandler qHandler = new CheckDataQueryHandler(getContentResolver());
        String[] projection = new String[]{
                "check_state",
                "mark_cat_flag",
                "mark_cat_keys"};
        // The subquery picks the row of the newest check, the one with the highest check_id.
        String selection = "check_id = (select max(check_id) from check_event_table)";

        // The query runs in the background; the result arrives in onQueryComplete on the thread
        // that created the handler, which here is the main thread.
        qHandler.startQuery(0, null, Constants.CHECK_EVENT_URI, projection, selection, null, null);
    }

    @SuppressLint("HandlerLeak")
    class CheckDataQueryHandler extends AsyncQueryHandler {
        public CheckDataQueryHandler(ContentResolver cr) {
            super(cr);
        }

        @Override
        protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
            // With no check row there is nothing to restore, so the screen closes.
            if (cursor == null || cursor.getCount() == 0) {
                if (cursor != null) {
                    Utils.closeCursorSafely(cursor);
                }
                finish();
                return;
            }
            try {
                cursor.moveToFirst();
                int checkState = cursor.getInt(cursor.getColumnIndex("check_state"));
                int checkFlag = cursor.getInt(cursor.getColumnIndex("mark_cat_flag"));
                String keys = cursor.getString(cursor.getColumnIndex("mark_cat_keys"));

                // State 0 means the check is still running: the service is started again with the
                // stored flag and keys, and the listeners are attached without a reset. State 1
                // means it was stopped, so the screen closes. Any other value counts as finished
                // and shows the result.
                if (checkState == 0) {
                    // check still running: resume it
                    ArrayList<String> checkCategoryList =
                            CheckDataMemento.getMarkKeys(keys);
                    startCheckService(checkFlag, checkCategoryList);
                    initViewAfterInitData(false);
                } else if (checkState == 1) {
                    // check was stopped
                    finish();
                } else {
                    mIsCheckFinish = true;
                    initViews();
                }
            } catch (Exception e) {
                ColorLog.e(TAG, "restore check failed e=" + e.toString());
            } finally {
                // Runs on every path after a non-empty cursor, including when an exception is
                // caught.
                Utils.closeCursorSafely(cursor);
            }
        }
    }

    private void showCheck() {
        mCheckFragment.setVisibility(View.VISIBLE);
        CompleteCheckFragment2 f = new CompleteCheckFragment2();
        Bundle b = new Bundle();
        b.putString("type", checkType);
        f.setArguments(b);
        FragmentManager fm = getFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // replace rather than add, so calling this again does not stack a second check fragment.
        ft.replace(R.id.check_fragment, f);
        ft.commit();

        // The maximum is the number of filtered parent categories, and progress is index + 1, so
        // the first category shows 1 and not 0.
        mCheckProgressView.setMax(mCheckCategoryManager.getFilterParentCatCount());
        int currIndex = mCheckCategoryManager.getCurrentCheckCatIndex();
        int filterIndex = mCheckCategoryManager.getFilterParentCatIndex(currIndex);
        mCheckProgressView.setProgress(filterIndex + 1);
    }

    private void showResult() {
        // In the background the result fragment is shown inside this screen, because starting
        // another activity then is not wanted. In front, ResultActivity is opened and this screen
        // closes.
        if (CheckCategoryManager.getSingelInstance(getApplicationContext()).getIsAppBackground()) {
            mCheckFragment.setVisibility(View.VISIBLE);
            mCheckProgressView.setVisibility(View.GONE);

            setTitle(R.string.title_activity_result);
            ResultFragment f = new ResultFragment();
            Bundle b = new Bundle();
            b.putInt("init_data_type", ResultFragment.INTT_FORM_MANAGER);
            f.setArguments(b);

            FragmentManager fm = getFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            ft.replace(R.id.check_fragment, f);
            // commitAllowingStateLoss avoids the IllegalStateException a normal commit throws when
            // this runs after onSaveInstanceState, which is likely in the background.
            ft.commitAllowingStateLoss();
        } else {
            Intent i = new Intent();
            i.setClass(this, ResultActivity.class);
            i.putExtra("navigate_title_id", R.string.op_app_name);
            i.putExtra("init_data_type", ResultFragment.INTT_FORM_MANAGER);
            startActivity(i);
            finish();
        }
    }
}
