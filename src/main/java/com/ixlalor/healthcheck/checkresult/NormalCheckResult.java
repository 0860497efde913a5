/*
 * Check result that always reports the NORMAL type and adds nothing else.
 */
package com.ixlalor.healthcheck.checkresult;

public class NormalCheckResult extends CheckResult {

    @Override
    public int getResultType() {
        return NORMAL;
    }
    
}
