/*
 * Callback carrying a ManuCheckData for a category key and item key, which CheckDataHolder relays
 * unchanged.
 */
package com.ixlalor.healthcheck.checkmanager;

import com.ixlalor.healthcheck.view.check.ManuCheckData;

public interface ICheckDataUpdate {
    void onCheckDataUpdate(String catKey, String itemKey, ManuCheckData checkData);
}
