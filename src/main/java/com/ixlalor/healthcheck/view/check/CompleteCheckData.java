/*
 * Plain data holder for one check category: its title, icon, summary, tail title and key, its
 * check items with their results, and the names of custom views to show. The add methods only
 * append, so items keep their insertion order and duplicates are allowed.
 */
package com.ixlalor.healthcheck.view.check;

import java.util.ArrayList;

public class CompleteCheckData {

    public ArrayList<CheckItemData> mCheckItemDataList = new ArrayList<CheckItemData>();
    public ArrayList<String> mCustomViewNameList = new ArrayList<String>();
    public String mCheckCatTitle;
    public int mCheckCatIcon;
    public String mCheckCatSummary;
    public String mTailTitle;
    public String mKey;

    public void addCheckItem(CheckItemData checkItemData) {
        mCheckItemDataList.add(checkItemData);
    }

    public void addCheckView(String viewName) {
        mCustomViewNameList.add(viewName);
    }

    /**
     * One item in a category; mCheckResult stays null until it is assigned.
     */
    public static class CheckItemData {
        public String mCheckItemTitle;
        public int mCheckItemType;
        public String mCheckItemKey;
        public CheckResult mCheckResult;
    }

    /**
     * Result of one item: a display label and an integer result type.
     */
    public static class CheckResult {
        public String mResultLabel;
        public int mResultType;
    }
}
