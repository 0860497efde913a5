package com.ixlalor.healthcheck.categories.screen;

import android.app.Activity;

import com.ixlalor.healthcheck.checkitem.ICheckResultCallback;
import com.ixlalor.healthcheck.checkmanager.CheckCategoryManager;
import com.ixlalor.healthcheck.view.check.CompleteCheckActivity;

/**
 * A full-screen check: the user's answer is the current item's result, as the panel buttons give
 * it; back ends the whole check.
 */
public abstract class ScreenCheckActivity extends Activity {

    @Override
    public void onBackPressed() {
        // Exits the whole check without reporting a result for the current item.
        setResult(CompleteCheckActivity.RESULT_CODE_ACTIVITY_CHECK_EXIT);
        finish();
    }

    protected void reportResult(int result) {
        ICheckResultCallback resultCallback = CheckCategoryManager
                .getSingelInstance(getApplicationContext()).getCurrentItemResultCallback();
        // With no current item callback the answer is dropped, but the activity still finishes.
        if (resultCallback != null) {
            resultCallback.onResultCallback(result);
        }
        finish();
    }
}
