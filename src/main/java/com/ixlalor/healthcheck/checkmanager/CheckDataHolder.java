/*
 * Keeps the check category data taken from the category manager and stands between that manager
 * and one outside listener of each callback kind. initCheckData fetches the data list and
 * registers this holder with the manager as the item listener for the current category, as a
 * category listener and as a data listener. Item callbacks are first applied to the local
 * CompleteCheckData entries and then forwarded. Category changes re-point item registration to the
 * new current index before forwarding. Lookups by position or key log and return null when nothing
 * matches, and clearCheckData undoes the registrations and drops the singleton.
 */
package com.ixlalor.healthcheck.checkmanager;

import android.content.Context;
import android.text.TextUtils;

import com.ixlalor.healthcheck.checkcategory.CheckCategory;
import com.ixlalor.healthcheck.checkitem.CheckItem;
import com.ixlalor.healthcheck.checkresult.CheckResult;
import com.ixlalor.healthcheck.util.ColorLog;
import com.ixlalor.healthcheck.view.check.CompleteCheckData;
import com.ixlalor.healthcheck.view.check.ManuCheckData;

import java.util.ArrayList;
import java.util.List;

public class CheckDataHolder implements ICheckItemUpdate, ICheckCategoryUpdate, ICheckDataUpdate {

    private static final String TAG = "CheckDataHolder";
    /**
     * Reset to null by clearCheckDataHolder, so the next getSingelInstance call builds a new
     * holder with a fresh manager reference.
     */
    private static volatile CheckDataHolder sCheckDataHolder;
    /**
     * Each listener slot holds at most one listener, and registering again replaces the previous
     * one.
     */
    private ICheckItemUpdate mCheckItemUpdate;
    private ICheckCategoryUpdate mCheckCategoryUpdate;
    private ICheckDataUpdate mCheckDataUpdate;
    private Context mContext;
    /**
     * Starts empty, is replaced by the manager's list in initCheckData, and becomes null after
     * clearCheckData, when every lookup logs and returns null.
     */
    private ArrayList<CompleteCheckData> mCheckDataList;
    private CheckCategoryManager mCheckManager;

    private CheckDataHolder(Context context) {
        mContext = context;
        mCheckDataList = new ArrayList<CompleteCheckData>();
        mCheckManager = CheckCategoryManager.getSingelInstance(mContext);
    }

    /**
     * Only the context from the call that creates the instance is kept, and later context
     * arguments are ignored until the holder is cleared.
     */
    public static CheckDataHolder getSingelInstance(Context context) {
        if(sCheckDataHolder == null) {
            sCheckDataHolder = new CheckDataHolder(context);
        }
        return sCheckDataHolder;
    }

    /**
     * Must run before updates arrive, and item updates are registered only for the category at the
     * current index at this moment.
     */
    public void initCheckData() {
        mCheckDataList = mCheckManager.getCheckDataList();
        int index = mCheckManager.getCurrentCheckCatIndex();
        mCheckManager.setCheckItemUpdate(index,this);
        mCheckManager.registCheckCategoryUpdate(this);
        mCheckManager.registCheckDataUpdateListener(this);
    }

    /**
     * After this the instance is unusable: lookups return null, and it is no longer the manager's
     * listener, so no callback reaches the cleared mCheckManager. Get a fresh instance through
     * getSingelInstance.
     */
    public void clearCheckData() {
        mCheckManager.setCheckItemUpdate(mCheckManager.getCurrentCheckCatIndex(), null);
        mCheckManager.unregistCheckCategoryUpdate(this);
        mCheckManager.unregistCheckDataUpdateListener(this);
        mCheckManager = null;
        mCheckDataList = null;
        CheckDataHolder.clearCheckDataHolder();
    }

    private static void clearCheckDataHolder() {
        sCheckDataHolder = null;
    }

    public void registCheckItemUpdate(ICheckItemUpdate checkItemUpdate) {
        mCheckItemUpdate = checkItemUpdate;
    }

    public void unregistCheckItemUpdate() {
        mCheckItemUpdate = null;
    }

    public void registCheckCategoryUpdate(ICheckCategoryUpdate checkCategoryUpdate) {
        mCheckCategoryUpdate = checkCategoryUpdate;
    }

    public void unregistCheckCategoryUpdate() {
        mCheckCategoryUpdate = null;
    }

    public void registCheckDataUpdate(ICheckDataUpdate checkDataUpdate) {
        mCheckDataUpdate = checkDataUpdate;
    }

    public void unregistCheckDataUpdate() {
        mCheckDataUpdate = null;
    }

    /**
     * Replaces the item's result with a new object and does nothing when the key is unknown or the
     * index is past the end. itemIndex must be non-negative.
     */
    public void fillCheckResult(String catKey, int itemIndex, int resultType, String resultLabel) {
        CompleteCheckData checkData = getCheckData(catKey);
        if (checkData != null && checkData.mCheckItemDataList.size() > itemIndex) {
            CompleteCheckData.CheckItemData itemData = checkData.mCheckItemDataList.get(itemIndex);
            itemData.mCheckResult = new CompleteCheckData.CheckResult();
            itemData.mCheckResult.mResultType = resultType;
            itemData.mCheckResult.mResultLabel = resultLabel;
        }
    }

    /**
     * Positional lookup. For example, with three categories, index 2 returns the last one and
     * index 3 logs and returns null.
     */
    public CompleteCheckData getCheckData(int catIndex) {
        if (mCheckDataList == null) {
            ColorLog.e(TAG, "getCheckData is null!! mCheckDataList == null");
            return null;
        }

        if (mCheckDataList.size() > catIndex) {
            return mCheckDataList.get(catIndex);
        } else {
            ColorLog.e(TAG, "getCheckData is null!! catIndex:" + catIndex + " <= mCheckDataList.size:" + mCheckDataList.size());
        }
        return null;
    }

    /**
     * Linear scan that holds the list's monitor and returns the first entry whose key matches.
     * TextUtils.equals treats two nulls as equal, so a null catKey matches an entry whose mKey is
     * null.
     */
    public CompleteCheckData getCheckData(String catKey) {
        if (mCheckDataList == null) {
            ColorLog.e(TAG, "getCheckData is null!! mCheckDataList == null");
            return null;
        }
        synchronized (mCheckDataList) {
            for (CompleteCheckData checkData : mCheckDataList) {
                if (TextUtils.equals(checkData.mKey, catKey)) {
                    return checkData;
                }
            }
        }
        return null;
    }

    /**
     * Resolves the category by position, then delegates to the key-and-index overload so both
     * paths share one bounds check.
     */
    public CompleteCheckData.CheckItemData getCheckItemData(int catIndex, int itemIndex) {
        CompleteCheckData checkData = getCheckData(catIndex);
        if (checkData != null) {
            return getCheckItemData(checkData.mKey,itemIndex);
        } else {
            ColorLog.e(TAG, "getCheckItemData is null!! checkData == null");
        }
        return null;
    }

    /**
     * Skips null entries and returns the first item whose key matches; it logs when the list is
     * null or empty, or when no key matches.
     */
    public CompleteCheckData.CheckItemData getCheckItemData(String catKey, String itemKey) {
        CompleteCheckData checkData = getCheckData(catKey);
        if (checkData == null) {
            ColorLog.e(TAG, "getCheckItemData is null!! checkData == null");
            return null;
        }

        if (checkData.mCheckItemDataList == null
                || checkData.mCheckItemDataList.size() <= 0) {
            ColorLog.e(TAG, "getCheckItemData is null!! checkData.mCheckItemDataList is empty");
            return null;
        }

        for (CompleteCheckData.CheckItemData checkItemData : checkData.mCheckItemDataList) {
            if (checkItemData != null && TextUtils.equals(checkItemData.mCheckItemKey, itemKey)) {
                return checkItemData;
            }
        }
        ColorLog.e(TAG, "getCheckItemData is null!! checkData.mCheckItemDataList has no item: "+itemKey);

        return null;
    }

    public CompleteCheckData.CheckItemData getCheckItemData(String catKey, int itemIndex) {
        CompleteCheckData checkData = getCheckData(catKey);
        if (checkData != null && checkData.mCheckItemDataList.size() > itemIndex) {
            return checkData.mCheckItemDataList.get(itemIndex);
        } else {
            ColorLog.e(TAG, "getCheckItemData is null!! checkData == null or checkData.mCheckItemDataList.size() <= itemIndex:"
                    +itemIndex);
        }
        return null;
    }


    /**
     * May return null even for a valid index, because an item's result stays unset until
     * fillCheckResult, updateItem or addNewItem supplies one.
     */
    public CompleteCheckData.CheckResult getCheckResult(String catKey, int itemIndex) {
        CompleteCheckData checkData = getCheckData(catKey);
        if (checkData != null && checkData.mCheckItemDataList.size() > itemIndex) {
            CompleteCheckData.CheckItemData itemData = checkData.mCheckItemDataList.get(itemIndex);
            if (itemData != null) {
                return checkData.mCheckItemDataList.get(itemIndex).mCheckResult;
            } else {
                ColorLog.e(TAG, "getCheckResult is null!! because itemData is null!");
            }
        } else {
            ColorLog.e(TAG, "getCheckResult is null!! checkData == null " +
                    "|| checkData.mCheckItemDataList.size() <= itemIndex:" + itemIndex);
        }
        return null;
    }

    @Override
    public void updateItem(String catKey, int itemIndex, CheckResult result) {
        CompleteCheckData checkData = getCheckData(catKey);

        // getCheckData(catKey) already matched on this key, so the equality test only repeats that
        // match.
        if (checkData != null &&  TextUtils.equals(catKey, checkData.mKey)) {
            if (checkData.mCheckItemDataList.size() > itemIndex) {
                CompleteCheckData.CheckItemData itemData = checkData.mCheckItemDataList.get(itemIndex);
                if (result != null) {
                    int resultType = result.getResultType();
                    String resultLabel = result.getResultLabel();
                    // A new CompleteCheckData.CheckResult is built from the result's type and
                    // label, so the stored value does not share the CheckResult object.
                    itemData.mCheckResult = new CompleteCheckData.CheckResult();
                    itemData.mCheckResult.mResultType = resultType;
                    itemData.mCheckResult.mResultLabel = resultLabel;
                }
            }

            if (mCheckItemUpdate != null) {
                mCheckItemUpdate.updateItem(catKey, itemIndex, result);
            }
        } else {
            ColorLog.e(TAG, "CheckDataHolder updateItem failed, checkData is null or keys not equals");
        }
    }

    @Override
    public void addNewItem(String catKey, List<String> itemKeys) {

        int catIndex = mCheckManager.getCurrentCheckCatIndex();
        CompleteCheckData checkData = getCheckData(catIndex);
        if (checkData != null && TextUtils.equals(catKey, checkData.mKey)) {

            CheckCategory category = mCheckManager.getCheckCategory(catKey);
            if (category == null) {
                ColorLog.e(TAG, "addNewItem failed, category==null: catKey=" + catKey);
                return;
            }

            // Returns before appending anything and before notifying the listener.
            if (itemKeys == null || itemKeys.size() == 0) {
                ColorLog.e(TAG, "addNewItem failed, itemKeys is empty" );
                return;
            }

            for(String key : itemKeys) {
                CheckItem checkItem = category.getCheckItem(key);

                if (checkItem == null) {
                    continue;
                }

                int resultType;
                String resultLabel;
                CompleteCheckData.CheckItemData itemData = new CompleteCheckData.CheckItemData();
                itemData.mCheckItemKey = checkItem.getKey();
                itemData.mCheckItemTitle = checkItem.getTitle();
                itemData.mCheckItemType = checkItem.getCheckType();

                // The item's current result, if it has one, is copied into the new entry so the
                // appended row starts with any result that already exists.
                CheckResult result = checkItem.getCheckResult();
                if (result != null) {
                    resultType = result.getResultType();
                    resultLabel = result.getResultLabel();
                    itemData.mCheckResult = new CompleteCheckData.CheckResult();
                    itemData.mCheckResult.mResultType = resultType;
                    itemData.mCheckResult.mResultLabel = resultLabel;
                }
                checkData.addCheckItem(itemData);
            }

            if (mCheckItemUpdate != null) {
                mCheckItemUpdate.addNewItem(catKey, itemKeys);
            }
        } else {
            ColorLog.e(TAG, "CheckDataHolder addNewItem failed, checkData is null or keys not equals");
        }
    }

    @Override
    public void updateCategory() {
        int index = mCheckManager.getCurrentCheckCatIndex();
        mCheckManager.setCheckItemUpdate(index,this);
        if (mCheckCategoryUpdate != null) {
            mCheckCategoryUpdate.updateCategory();
        }
    }

    @Override
    public void onCheckDataUpdate(String catKey, String itemKey, ManuCheckData checkData) {
        if (mCheckDataUpdate != null) {
            mCheckDataUpdate.onCheckDataUpdate(catKey, itemKey, checkData);
        }
    }
}
