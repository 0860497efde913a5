package com.ixlalor.healthcheck.checkcategory;

/**
 * When distribute a check category to executor, we should
 * set the callback which the check executor manager must implement to the category. <br>
 * Then the category when finish the achieve all the check items, should notify the manager next category.
 *
 **/
public interface ICheckCategoryMediator {

    /**
     * when finishing current category, then we should notify manager next category msg
     */
    void onNextCheckCategory();
}
