/*
 * Item-level callbacks for a new result at an index or for item keys added to a category.
 * CheckDataHolder applies both locally before forwarding.
 */
package com.ixlalor.healthcheck.checkmanager;

import com.ixlalor.healthcheck.checkresult.CheckResult;

import java.util.List;

public interface ICheckItemUpdate {
    void updateItem(String catKey, int itemIndex, CheckResult result);
    void addNewItem(String catKey, List<String> itemKeys);
}
