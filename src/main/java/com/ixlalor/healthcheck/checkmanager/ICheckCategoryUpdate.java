/*
 * Callback interface for a category change, which CheckDataHolder both receives and relays.
 */
package com.ixlalor.healthcheck.checkmanager;

public interface ICheckCategoryUpdate {
    void updateCategory();
}
