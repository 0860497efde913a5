/*
 * No-argument callback interface with the single method onCheckDataInitFinished.
 */
package com.ixlalor.healthcheck.checkmanager;

public interface ICheckDataInitFinished {
    void onCheckDataInitFinished();
}
