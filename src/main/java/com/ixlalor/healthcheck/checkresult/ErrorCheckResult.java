/*
 * Check result that always reports the ERROR type, logged as error_no_repair.
 */
package com.ixlalor.healthcheck.checkresult;

public class ErrorCheckResult extends CheckResult {

    @Override
    public int getResultType() {
        return ERROR;
    }
}
