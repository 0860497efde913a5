package com.ixlalor.healthcheck.checkitem;

/**
 * Reports a result code such as NORMAL, TIMEOUT or ERROR.
 */
public interface ICheckResultCallback {
    /**
     * callback with the check result code
     *
     * @param resultCode result code
     */
    void onResultCallback(int resultCode);
}
