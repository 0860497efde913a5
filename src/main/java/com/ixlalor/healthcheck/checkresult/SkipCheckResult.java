/*
 * Check result of type SKIP whose result label is set from a string resource at construction; the
 * repair label stays unset.
 */
package com.ixlalor.healthcheck.checkresult;

import android.content.Context;

import com.ixlalor.healthcheck.R;
import com.ixlalor.healthcheck.util.StringWrapper;

public class SkipCheckResult extends CheckResult {

    public SkipCheckResult(Context context) {
        setResultLabel(new StringWrapper.Builder(context, R.string.result_skip_label).build());
    }

    @Override
    public int getResultType() {
        return SKIP;
    }
}
