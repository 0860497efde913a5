package com.ixlalor.healthcheck.checkitem;

/**
 * Lets a check item hand control to whatever runs the next item.
 */
public interface ICheckItemMediator {

    /**
     * run next CheckItem
     *
     */
    void onNextCheckItem();

    /**
     * @return key for the category which current CheckItem belongs to
     */
    String getCategoryKey();
}
