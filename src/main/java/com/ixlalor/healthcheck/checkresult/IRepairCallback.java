/*
 * Receives the outcome code of a repair, such as RepairCheckResult's RESULT_ values.
 */
package com.ixlalor.healthcheck.checkresult;

public interface IRepairCallback {
    void onRepairCallback(int repairType);
}
