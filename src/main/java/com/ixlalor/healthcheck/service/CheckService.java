/*
 * Runs a health check once per service lifetime by feeding CheckCategoryManager with its data. The
 * data is either the marked category keys from the starting intent or a saved state restored when
 * the system restarts the service with a null intent. Both paths end in the same calls on the
 * manager: mark init finished, register this service as the finish listener, then start the check,
 * after which onCheckFinished stops the service. A static started flag is raised on the first
 * start command and cleared in onCreate and onDestroy, so later start commands do nothing while
 * the service lives.
 */
package com.ixlalor.healthcheck.service;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.IBinder;
import android.text.TextUtils;

import com.ixlalor.healthcheck.HealthCheckApplication;
import com.ixlalor.healthcheck.checkmanager.CheckCategoryManager;
import com.ixlalor.healthcheck.checkmanager.ICheckFinished;
import com.ixlalor.healthcheck.util.CheckDataMemento;
import com.ixlalor.healthcheck.util.ColorLog;
import com.ixlalor.healthcheck.util.SelfProtectUtils;
import com.ixlalor.healthcheck.util.Utils;
import com.ixlalor.healthcheck.view.check.CompleteCheckActivity;

import java.util.ArrayList;

public class CheckService extends Service implements ICheckFinished{

    private static final String TAG = "CheckService";

    /**
     * Whether this service has been started or not
     */
    private static boolean sHasStarted = false;

    /**
     * Holds the marked-category flag from the intent's mark_cat_flag extra, 0 when absent. It is
     * handed to the manager after the categories are loaded.
     */
    private int mMarkedFlag;

    public static boolean getHasStart() {
        return sHasStarted;
    }

    private static void setHasStart(boolean hasStart){
        sHasStarted = hasStart;
    }

    /**
     * Bound clients get this binder and call getService to reach the running instance directly.
     */
    private final Binder mBinder = new LocalBinder();

    public class LocalBinder extends Binder {
        public CheckService getService() {
            return CheckService.this;
        }
    }

    private Context mContext;
    private CheckCategoryManager mCheckCategoryManager;

    @Override
    public void onCreate() {
        super.onCreate();
        mContext = this;
        mCheckCategoryManager =
                CheckCategoryManager.getSingelInstance(getApplicationContext());
        // The flag is reset here as well as in onDestroy, so a new instance always treats its
        // first start command as the first.
        setHasStart(false);

        SelfProtectUtils.addSelfProctect(mContext.getApplicationContext());
    }
    @Override
    public IBinder onBind(Intent intent) {
       return mBinder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(!sHasStarted) {

            setHasStart(true);

            if(!checkInCheckUI()){ // only run the check when started from the check screen
                stopSelf();
                return super.onStartCommand(intent, flags, startId);
            }
            // mCheckCategoryManager has checkData, so not need init
            if(mCheckCategoryManager != null && (mCheckCategoryManager.getIsCheckDataInitStarted()
                    || mCheckCategoryManager.getIsCheckDataInitFinished())){
                ColorLog.w(TAG, "mCheckCategoryManager has checkData, CheckService no need init");
                // The manager's existing data is used as it is: no task is started and no listener
                // is registered from this start.
                return super.onStartCommand(intent, flags, startId);
            }

            mMarkedFlag = 0;

            if(intent != null){
                mMarkedFlag =
                        intent.getIntExtra("mark_cat_flag", 0);

                ArrayList<String> markedKeys =
                        intent.getStringArrayListExtra(
                                "mark_cat_keys");

                // Any non-null key list starts initialization, including an empty one.
                if(markedKeys != null){
                    initCheckData(mMarkedFlag, markedKeys);
                } else { // stopSelf() when markedKeys is null
                    ColorLog.e(TAG, "markedKeys is null, stop checkService");
                    stopSelf();
                }
            } else {// start CheckService by System
                restoreCheckData();
            }
            return super.onStartCommand(intent, flags, startId);
        } else {
            return super.onStartCommand(intent, flags, startId);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        setHasStart(false);
        SelfProtectUtils.removeSelfProctect(mContext.getApplicationContext());
    }

    private LoadCheckCategoriesTask mLoadCheckCategoriesTask;

    /**
     * Being public, this can also be reached through the binder. Each call stores the flag and
     * executes a new task with the given keys.
     */
    public  void initCheckData(int maredFlag,
                                          ArrayList<String> markedCategoryKeys){
        mMarkedFlag = maredFlag;
        mLoadCheckCategoriesTask = new LoadCheckCategoriesTask();
        mLoadCheckCategoriesTask.execute(markedCategoryKeys);
    }

    class LoadCheckCategoriesTask extends  AsyncTask<ArrayList<String>, Void, Void>{
        @SafeVarargs
        @Override
        protected final Void doInBackground(ArrayList<String>... params) {
            if(params != null && params[0] != null) {
                if(mCheckCategoryManager == null) {
                    mCheckCategoryManager =
                            CheckCategoryManager.getSingelInstance(mContext.getApplicationContext());
                }

                mCheckCategoryManager.initCheckCategories(params[0]);
                mCheckCategoryManager.setMarkedFlag(mMarkedFlag);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            if(mCheckCategoryManager == null) {
                mCheckCategoryManager =
                        CheckCategoryManager.getSingelInstance(mContext.getApplicationContext());
            }

            mCheckCategoryManager.onCheckDataInitFinished();

            mCheckCategoryManager.registCheckFinishListener(CheckService.this);

            mCheckCategoryManager.startCheck();
        }
    }

    public void restoreCheckData(){
        mCheckCategoryManager.restoreCheckData(new CheckDataMemento.ICheckDataMementoRestore() {

            @Override
            public void onRestoreFinished(boolean restoreResult, int checkState) {
                // A restored state of 0 is logged as checking, and it is the only state that
                // resumes the check. A failed restore or any other state stops the service.
                if(restoreResult && checkState == 0){
                    ColorLog.d(TAG, "CheckService restoreCheckData checkState is CHECK_STATE_CHECKING");
                    mCheckCategoryManager.onCheckDataInitFinished();

                    mCheckCategoryManager.registCheckFinishListener(CheckService.this);

                    mCheckCategoryManager.startCheck();
                }else {
                    stopSelf();
                }
            }
        });
    }

    @Override
    public void onCheckFinished() {
        stopSelf();
    }

    /**
     * Returns false only when the app is in the foreground and the cached current activity is
     * missing or is not CompleteCheckActivity. When the app is in the background it returns true,
     * so starts from there go ahead.
     */
    private boolean checkInCheckUI(){
        if(Utils.isAppForeground(this)){
            Activity activity =
                    HealthCheckApplication.ActivityCache.getInstance().getCurrentActivity();
            if(activity != null){
                String currentClassName = activity.getComponentName().getClassName();
                String checkActivityName = CompleteCheckActivity.class.getName();
                ColorLog.d(TAG, "CheckService create checkInCheckUI currentClassName="
                        + currentClassName + ", checkActivityName=" + checkActivityName);
                if(!TextUtils.equals(currentClassName, checkActivityName)){
                    return false;
                }
            } else {
                return false;
            }
            return true;
        }
        return true;
    }
}
