package com.ixlalor.healthcheck.checkcategory;

import android.text.TextUtils;

import java.util.List;

/**
 * Holds the display and configuration data of one check category; only the key is required, every
 * other field may stay unset.
 */
public class SimpleCheckCategory {
    protected boolean mIsDefaultCheck; // default value is true
    protected String mKey;
    protected String mParentKey; // key of the parent category, falls back to mKey when empty
    protected String mCategoryTitle;
    protected String mParentCatTitle; // title of the parent category, falls back to mCategoryTitle when empty
    protected String mParentCatSummary;
    protected int mCategoryIcon; // resource id
    protected int mCategoryType;
    protected int mCostTime;
    protected String mTailTitle;
    protected List<String> mOldKeys;

    public static final int TYPE_ATUO = 0;
    public static final int TYPE_MANU = 1;

	public SimpleCheckCategory(String key) {
		mKey = key;
		// A new category is checked by default until setIsDefaultCheck(false) is called.
		mIsDefaultCheck = true;
	}

    /**
     * get category key.
     *
     * @return category key
     */
    public String getKey() {
        return mKey;
    }

    /**
     * set the unique key of the category
     *
     * @param key
     *            category key
     */
    public void setKey(String key) {
        mKey = key;
    }

    /**
     * get parent category key
     *
     * @return parent category key. if no parent item, return default key
     */
    public String getParentKey() {
        // An empty or null parent key means the category is its own parent, so grouping by parent
        // key never yields an empty key unless mKey is empty.
        return TextUtils.isEmpty(mParentKey) ? mKey : mParentKey;
    }

    /**
     * set the unique parent key of the category
     *
     * @param parentKey
     *            parent category key
     */
    public void setParentKey(String parentKey) {
        mParentKey = parentKey;
    }

    /**
     * get the title of the category,
     *
     * @return category title text
     */
    public String getCategoryTitle() {
        return mCategoryTitle;
    }

    /**
     * set the title of the category, (optional)
     *
     * @param categoryTitle
     *            category title text
     */
    public void setCategoryTitle(String categoryTitle) {
        mCategoryTitle = categoryTitle;
    }

    /**
     * get the title of the parent category,
     *
     * @return category title text. if no new title, return default title
     */
    public String getParentCatTitle() {
        // Same fallback as the parent key: with no parent title set, the category's own title is
        // shown, which may itself be null.
        return TextUtils.isEmpty(mParentCatTitle) ? mCategoryTitle : mParentCatTitle;
    }

    /**
     * set the title of the parent category, (optional)
     *
     * @param categoryTitle
     *            category title text
     */
    public void setParentCatTitle(String categoryTitle) {
        mParentCatTitle = categoryTitle;
    }

    /**
     * get the summary of the parent category,
     *
     * @return category summary text.
     */
    public String getParentCatSummary() {
        return mParentCatSummary;
    }

    /**
     * set the summary of the parent category, (optional)
     *
     * @param categorySummary
     *            category summary text
     */
    public void setParentCatSummary(String categorySummary) {
        mParentCatSummary = categorySummary;
    }

    /**
     * get resource id of icon.
     *
     * @return resource id of category icon
     */
    public int getCategoryIcon() {
        return mCategoryIcon;
    }

    /**
     * set resource id of icon, (optional)
     *
     * @param categoryIcon
     *            icon resource id
     */
    public void setCategoryIcon(int categoryIcon) {
        mCategoryIcon = categoryIcon;
    }

    /**
     * Compared against TYPE_ATUO (0) or TYPE_MANU (1); any int is stored without checks, and an
     * unset type reads as 0.
     */
    public int getCategoryType() {
        return mCategoryType;
    }

    public void setCategoryType(int type) {
        mCategoryType = type;
    }

    /**
     * get the tail title of the category
     *
     * @return tail title
     */
    public String getTailTitle() {
        return mTailTitle;
    }

    /**
     * set the tail title of the category
     *
     * @param tailTitle
     *            tail title
     */
    public void setTailTitle(String tailTitle) {
        mTailTitle = tailTitle;
    }

    /**
     * if true, current category item is check by default when start check
     *
     * @return if true, current item is check by default
     */
    public boolean getIsDefaultCheck() {
        return mIsDefaultCheck;
    }

    /**
     * set if true, current category item is check by default when start check, default is true
     *
     * @param isChecked default value of the category
     */
    public void setIsDefaultCheck(boolean isChecked) {
        mIsDefaultCheck = isChecked;
    }

    /**
     * auto check cost time
     *
     * @return auto check cost time
     */
    public int getCostTime() {
        return mCostTime;
    }

    /**
     * auto check cost time
     *
     * @param time auto check cost time
     */
    public void setCostTime(int time) {
        mCostTime = time;
    }

    /**
     * Returns the stored list itself, possibly null when never set.
     */
    public List<String> getOldKeys() {
        return mOldKeys;
    }

    public void setOldKeys(List<String> oldKeys) {
        mOldKeys = oldKeys;
    }

    /**
     * @return true
     */
    public boolean isSupportByDevice() {
        // Subclasses override this to hide categories on devices lacking the feature.
        return true;
    }
}
