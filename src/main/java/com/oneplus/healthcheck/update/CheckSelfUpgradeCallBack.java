/*
 * Receives the parsed upgrade-check result once the check task has finished.
 */
package main.java.com.oneplus.healthcheck.update;

public interface CheckSelfUpgradeCallBack {
    void onCheckFinished(CheckSelfUpgradeAppInfo info);
}
