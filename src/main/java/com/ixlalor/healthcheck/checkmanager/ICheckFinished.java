/*
 * No-argument callback interface with the single method onCheckFinished.
 */
package com.ixlalor.healthcheck.checkmanager;

public interface ICheckFinished {
    void onCheckFinished();
}
