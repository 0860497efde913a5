/*
 * Turns a health-check configuration into category objects, and rebuilds the categories and
 * results of past checks from the check content provider. The configuration is an XML asset chosen
 * by a type string and read once per instance. A static type and one cached instance are shared
 * across the process, and getSingelInstance(context, type) replaces the instance when the
 * requested type differs from the stored one. Each configuration query parses the stored XML text
 * again with a pull parser: getCategoryList builds full categories with their check items for the
 * requested keys, and getSimpleCheckCategories lists the metadata of supported categories, leaving
 * out removed keys. The database methods query by check id, where -1 means the newest check event
 * with check_state 2, and group the rebuilt items by category key. Attribute values written as
 * "@type/name" resolve against the app's resources; anything else is used as literal text.
 */
package com.ixlalor.healthcheck.checkcategory;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Looper;
import android.text.TextUtils;

import com.ixlalor.healthcheck.checkitem.CheckItem;
import com.ixlalor.healthcheck.checkitem.ReadableCheckItem;
import com.ixlalor.healthcheck.checkresult.CheckResult;
import com.ixlalor.healthcheck.checkresult.IRepairCallback;
import com.ixlalor.healthcheck.checkresult.ReadableCheckResult;
import com.ixlalor.healthcheck.checkresult.RepairCheckResult;
import com.ixlalor.healthcheck.util.ColorLog;
import com.ixlalor.healthcheck.util.Constants;
import com.ixlalor.healthcheck.util.RomUpdateUtils;
import com.ixlalor.healthcheck.util.StringWrapper;
import com.ixlalor.healthcheck.util.Utils;
import com.ixlalor.lib.preference.PreferenceManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.apache.http.util.EncodingUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class CheckCategoryFactory {

    private static final String TAG = "CheckCategoryFactory";
    /**
     * Read when the type is neither "software" nor "all"; the two assets below match those type
     * strings in the two-argument constructor.
     */
    private static final String CHECK_CONTENT_PATH = "category_item_config.xml";
    private static final String SOFTWARE_CHECK_CONTENT_PATH = "software_category_item_config.xml";
    private static final String ALL_CHECK_CONTENT_PATH = "all_category_item_config.xml";

    /**
     * Element names the parser matches: check-category start tags carry the attributes named
     * below, and their check-item children carry a name attribute.
     */
    private static final String TAG_CAT_CHECK_CATEGORY = "check-category";
    private static final String TAG_ITEM_CHECK_ITEM = "check-item";

    private static final String ARRT_ITEM_NAME = "name";

    private static final String ARRT_CAT_KEY = "key";
    private static final String ARRT_CAT_TITLE = "title";
    private static final String ARRT_CAT_NAME = "name";
    private static final String ARRT_CAT_SUMMARY = "summary";
    private static final String ARRT_CAT_ICON = "icon";
    private static final String ARRT_CAT_PARENT = "parent";
    private static final String ARRT_CAT_TYPE = "type";
    private static final String ARRT_CAT_DEFAULT_CHECK = "default_check";
    private static final String ARRT_CAT_COST_TIME = "cost_time";
    private static final String ARRT_CAT_TAIL_TITLE = "tail_title";
    private static final String ARRT_CAT_PARENT_TITLE = "parent_title";
    private static final String ARRT_CAT_OLD_KEY = "old_key";

    /**
     * Values of the category type attribute, "0" automatic and "1" manual; a default_check of "1"
     * turns default checking off.
     */
    private static final String STR_TYPE_AUTO = "0";
    private static final String STR_TYPE_MANU = "1";
    private static final String NO_DEFAULT_CHECK = "1";

    /**
     * Read by getSingelInstance(context) to pick the asset for a first instance; changed by
     * setType or by the two-argument getSingelInstance.
     */
    private static String sType = "software";

    private static CheckCategoryFactory sCheckCategoryFactory;

    /**
     * Whole decoded asset text, which each configuration query parses again; if the asset cannot
     * be read, it is empty rather than null.
     */
    private final String mCheckContent;
    private Context mContext;

    /**
     * Sentinel check id meaning the latest check event with check_state 2 rather than a concrete
     * id.
     */
    private static final int LAST_CHECK_ID = -1;

    /**
     * Caches of removed category and item keys; both are refilled together when the preference
     * update flag is unset, and getCategoryList clears mRemoveItems so the next getRemoveItems
     * reloads it.
     */
    private ArrayList<String> mRemoveCats;
    private ArrayList<String> mRemoveItems;

    public static String getType() {
        return sType;
    }

    /**
     * Does not rebuild the cached instance; a later getSingelInstance(context, type) compares
     * against this value, so asking for the type just set returns the existing instance.
     */
    public static void setType(String type) {
        sType = type;
    }

    private CheckCategoryFactory(Context context){
        // Reads the default category_item_config.xml, whatever sType holds.
        mContext = context;
        mCheckContent = readCheckContent(mContext, CHECK_CONTENT_PATH);
    }

    private CheckCategoryFactory(Context context, String type){
        mContext = context;
        // "software" and "all" pick their own files; any other value, including null, falls back
        // to category_item_config.xml.
        if("software".equals(type)){
            mCheckContent = readCheckContent(mContext, SOFTWARE_CHECK_CONTENT_PATH);
        }else if("all".equals(type)){
            mCheckContent = readCheckContent(mContext, ALL_CHECK_CONTENT_PATH);
        }else{
            mCheckContent = readCheckContent(mContext, CHECK_CONTENT_PATH);
        }

    }

    /**
     * Returns any existing instance, even one made for another type; sType is not updated here,
     * and a first instance is made for the type sType holds.
     */
    public static CheckCategoryFactory getSingelInstance(Context context){
        if(sCheckCategoryFactory == null){
            sCheckCategoryFactory = new CheckCategoryFactory(context, sType);
        }
        return sCheckCategoryFactory;
    }

    public static CheckCategoryFactory getSingelInstance(Context context, String type){
        // Rebuilds when there is no instance or the requested type differs from sType. While sType
        // is non-null, a null type never equals it, so each such call builds a fresh
        // default-config instance and sType keeps its value.
        if(sCheckCategoryFactory == null || !sType.equals(type)){
            if (type != null) {
                sType = type;
            }
            sCheckCategoryFactory = new CheckCategoryFactory(context,type);
        }
        return sCheckCategoryFactory;
    }

    /*
     *
     * if parser failed, then return null, caller should check null pointer
     */
    public CheckCategory getCheckCategory(String catKey){
        // Delegates to getCategoryList with a one-key list; null comes back when the key is
        // absent, the category has no items, or parsing fails before reaching it.
        ArrayList<String> keys = new ArrayList<String>();
        keys.add(catKey);
        ArrayList<CheckCategory> categories = getCategoryList(keys);
        if(categories != null && categories.size() > 0){
            return categories.get(0);
        }
        return null;
    }

    /*
     *
     * if parser failed, then return null, caller should check null pointer
     */
    public ArrayList<CheckCategory> getCategoryList(List<String> keyList){
        CheckCategory checkCategory = null;
        ArrayList<CheckCategory> checkCategoryList = new ArrayList<CheckCategory>();
        // Together these mark the first item of the first manual category that follows an
        // automatic one; only kept categories change them, so unrequested or empty categories do
        // not count.
        boolean hasAutoCat = false;
        boolean hasFirstManuCatAdded = false;
        // Clears the removed-item cache so the next getRemoveItems call reloads it.
        mRemoveItems = null;
        try {
            XmlPullParserFactory pullFactory = XmlPullParserFactory.newInstance();
            XmlPullParser pullParser = pullFactory.newPullParser();
            pullParser.setInput(new StringReader(mCheckContent));
            // Moves onto the root element so the loop below starts inside it.
            pullParser.nextTag();
            int type;
            while (true) {
                type = pullParser.next();
                // Only check-category start tags are examined; their attributes are read before
                // the key test, even for categories not requested.
                if ((type == XmlPullParser.START_TAG)
                        && TextUtils.equals(pullParser.getName(), TAG_CAT_CHECK_CATEGORY)) {
                    String key = pullParser.getAttributeValue(null, ARRT_CAT_KEY);
                    String title = pullParser.getAttributeValue(null, ARRT_CAT_TITLE);
                    // Title and tail title may be "@string/..." references resolved to text; other
                    // values stay literal.
                    title = parseStringName(title);
                    String tailTitle = pullParser.getAttributeValue(null, ARRT_CAT_TAIL_TITLE);
                    tailTitle = parseStringName(tailTitle);
                    String iconName = pullParser.getAttributeValue(null, ARRT_CAT_ICON);
                    // Resolves to a resource id, or 0 when the attribute is missing or is not an
                    // "@type/name" reference.
                    int icon = parseIconName(iconName);
                    String parentKey = pullParser.getAttributeValue(null, ARRT_CAT_PARENT);
                    String categoryType = pullParser.getAttributeValue(null, ARRT_CAT_TYPE);
                    if (keyList.contains(key)) {
                        String name = pullParser.getAttributeValue(null, ARRT_CAT_NAME);
                        CheckCategoryBuilder categoryBuilder = new CheckCategoryBuilder(mContext, key);
                        // Scans the category's children until the first end tag at this level.
                        // That is the category's own end tag only while it holds check-item
                        // elements without children; any other child element ends the scan at its
                        // own end tag.
                        type = pullParser.next();
                        while (true) {
                            if (type != XmlPullParser.END_TAG) {
                                if (type != XmlPullParser.START_TAG) {
                                    type = pullParser.next();
                                } else {
                                    String tag = pullParser.getName();
                                    if (TextUtils.equals(tag, TAG_ITEM_CHECK_ITEM)) {
                                        String itName = pullParser
                                                .getAttributeValue(null, ARRT_ITEM_NAME);
                                        // Only the check-item name reaches the builder; what it
                                        // does with the name is up to CheckCategoryBuilder.
                                        categoryBuilder.addCheckItem(itName);
                                        // skip to the end tag of this check-item
                                        while (true) {
                                            type = pullParser.next();
                                            if (type == XmlPullParser.END_TAG) {
                                                break;
                                            }
                                        }
                                    }
                                    type = pullParser.next();
                                }
                            } else {
                                break;
                            }
                        }

                        // A name attribute selects the builder's build(name) path; without one the
                        // plain build() is used.
                        if (TextUtils.isEmpty(name)) {
                            checkCategory = categoryBuilder.build();
                        } else {
                            checkCategory = categoryBuilder.build(name);
                        }

                        // A category whose builder produced no items gets no title, icon or flags
                        // here.
                        if (checkCategory != null && checkCategory.getCheckItemCount() != 0) {
                            if (!TextUtils.isEmpty(title)) {
                                checkCategory.setCategoryTitle(title);
                            } else {
                                // Falls back to the raw key when the title attribute is missing or
                                // resolves to empty text.
                                checkCategory.setCategoryTitle(key);
                            }
                            checkCategory.setCategoryIcon(icon);
                            checkCategory.setParentKey(parentKey);
                            checkCategory.setTailTitle(tailTitle);
                            // Example: requested categories typed 0, 1, 1 in file order. The first
                            // sets hasAutoCat, the second has its first item flagged, and the
                            // third is not flagged because hasFirstManuCatAdded is already set. A
                            // manual category before any automatic one is not flagged.
                            if (!hasAutoCat && TextUtils.equals(categoryType, STR_TYPE_AUTO)) {
                                hasAutoCat = true;
                            }
                            if (hasAutoCat && !hasFirstManuCatAdded
                                    && TextUtils.equals(categoryType, STR_TYPE_MANU)) {
                                hasFirstManuCatAdded = true;
                                ArrayList<CheckItem> items = checkCategory.getCheckItemList();
                                if (items != null && items.size() > 0) {
                                    CheckItem item = items.get(0);
                                    if (item != null) {
                                        item.setIsFirstManuItem(true);
                                    }
                                }
                            }
                        }
                    }

                    if (checkCategory != null && checkCategory.getCheckItemCount() > 0) {
                        checkCategoryList.add(checkCategory);
                    }
                }
                // Checked after the category handling so the loop ends once the parser reports the
                // document end.
                if (type == XmlPullParser.END_DOCUMENT) {
                    break;
                }
            }
        }catch (Exception e){
            // Parse errors are only logged; categories collected before the failure are still
            // returned below.
            ColorLog.e(TAG,"getCheckCategory parser err e=" + e.toString());
        }

        // An empty result becomes null rather than an empty list.
        if(checkCategoryList == null || checkCategoryList.size() == 0){
            return null;
        }else {
            // Reorders into keyList order by taking, for each key, the first matching category;
            // keys with no category drop out, and the order in the file does not matter.
            return sortByKeys(checkCategoryList, keyList);
        }
    }

    public ArrayList<SimpleCheckCategory> getSimpleCheckCategories() {
        // old_key attributes are ignored on this path.
        return getSimpleCheckCategories(false);
    }


    /**
     * Lists supported categories in file order with their metadata but no check items. Unlike
     * getCategoryList, it returns an empty list rather than null when nothing qualifies, and it
     * keeps the partial list after a parse error.
     */
    public ArrayList<SimpleCheckCategory> getSimpleCheckCategories(boolean needOldKey) {
        if(mCheckContent == null){
            return null;
        }

        ArrayList<SimpleCheckCategory> categories = new ArrayList<SimpleCheckCategory>();
        ArrayList<String> keys = new ArrayList<String>();
        // Removed keys come from preferences or RomUpdateUtils; a null list means no filtering.
        ArrayList<String> removeCategoryKeyList = getRemovedCatKeys();

        try {
            XmlPullParserFactory pullFactory = XmlPullParserFactory.newInstance();
            XmlPullParser pullParser = pullFactory.newPullParser();
            pullParser.setInput(new StringReader(mCheckContent));
            pullParser.nextTag();
            while (true) {
                int type = pullParser.next();
                if (type == XmlPullParser.START_TAG
                        && TextUtils.equals(pullParser.getName(), TAG_CAT_CHECK_CATEGORY)) {
                    String key = pullParser.getAttributeValue(null, ARRT_CAT_KEY);
                    String parent = pullParser.getAttributeValue(null, ARRT_CAT_PARENT);
                    // Empty keys and keys already seen are skipped. A category is also skipped
                    // when its own key or its parent key is in the removed list, so removing a
                    // parent hides its children. A key is recorded before the device-support test,
                    // so a later duplicate stays skipped even if the first copy was unsupported.
                    if (TextUtils.isEmpty(key) || keys.contains(key)) {

                    } else if(removeCategoryKeyList != null
                            && (removeCategoryKeyList.contains(parent) || removeCategoryKeyList.contains(key))) {

                    } else{
                        keys.add(key);
                        String name = pullParser.getAttributeValue(null, ARRT_CAT_NAME);
                        SimpleCheckCategory category = null;
                        // Without a name a plain SimpleCheckCategory is made; with one the builder
                        // builds the named category, which may be null.
                        if (TextUtils.isEmpty(name)) {
                            category = new SimpleCheckCategory(key);
                        } else {
                            CheckCategoryBuilder categoryBuilder = new CheckCategoryBuilder(mContext, key);
                            category = categoryBuilder.build(name);
                        }
                        // Null or unsupported categories are left out of the result.
                        if (category == null || !category.isSupportByDevice()) {

                        } else {
                            String title = pullParser.getAttributeValue(null, ARRT_CAT_TITLE);
                            title = parseStringName(title);
                            if (!TextUtils.isEmpty(title)) {
                                category.setCategoryTitle(title);
                            } else {
                                category.setCategoryTitle(key);
                            }
                            String summary = pullParser.getAttributeValue(null, ARRT_CAT_SUMMARY);
                            summary = parseStringName(summary);
                            if (!TextUtils.isEmpty(summary)) {
                                // The summary attribute is stored as the parent-category summary.
                                category.setParentCatSummary(summary);
                            }
                            String typeStr = pullParser.getAttributeValue(null, ARRT_CAT_TYPE);
                            // Type "1" means manual; "0", a missing attribute or any other value
                            // means automatic.
                            if (TextUtils.equals(typeStr, STR_TYPE_AUTO)) {
                                category.setCategoryType(SimpleCheckCategory.TYPE_ATUO);
                            } else if (TextUtils.equals(typeStr, STR_TYPE_MANU)) {
                                category.setCategoryType(SimpleCheckCategory.TYPE_MANU);
                            } else {
                                category.setCategoryType(SimpleCheckCategory.TYPE_ATUO);
                            }
                            String defaultCheck = pullParser.getAttributeValue(null, ARRT_CAT_DEFAULT_CHECK);
                            // Only the value "1" changes the flag; otherwise the category keeps
                            // its own default.
                            if (TextUtils.equals(defaultCheck, NO_DEFAULT_CHECK)) {
                                category.setIsDefaultCheck(false);
                            }

                            String costTime = pullParser.getAttributeValue(null, ARRT_CAT_COST_TIME);
                            if (!TextUtils.isEmpty(costTime)) {
                                // Cost time defaults to 30: "45" gives 45, while a non-numeric
                                // value such as "abc" is logged and gives 30.
                                int defaultTime = 30;
                                try {
                                    defaultTime = Integer.parseInt(costTime);
                                } catch (Exception e) {
                                    ColorLog.e(TAG, "convert to int failed:" + costTime);
                                }
                                category.setCostTime(defaultTime);
                            } else {
                                category.setCostTime(30);
                            }

                            if (!TextUtils.isEmpty(parent)) {
                                category.setParentKey(parent);
                            }

                            String parentTitle = pullParser.getAttributeValue(null, ARRT_CAT_PARENT_TITLE);
                            parentTitle = parseStringName(parentTitle);
                            if (!TextUtils.isEmpty(parentTitle)) {
                                category.setParentCatTitle(parentTitle);
                            }

                            if (needOldKey) {
                                String oldKeys = pullParser.getAttributeValue(null, ARRT_CAT_OLD_KEY);
                                if(!TextUtils.isEmpty(oldKeys)){
                                    // Old keys are split on commas with no trimming, so "a,b"
                                    // gives [a, b] and "a, b" gives [a, " b"].
                                    String[] keyStrs = oldKeys.split(",");
                                    category.setOldKeys(Arrays.asList(keyStrs));
                                }
                            }

                            categories.add(category);
                        }
                    }
                }
                if (type == XmlPullParser.END_DOCUMENT) {
                    break;
                }
            }

            // Second pass, quadratic in the number of categories: a category whose parent key
            // equals another listed category's key takes that category's parent title, replacing
            // its own. Example: if key net has parent_title "Network" and key wifi has parent net,
            // wifi gets parent title "Network".
            for (SimpleCheckCategory category : categories) {
                for (SimpleCheckCategory parent : categories) {
                    if (TextUtils.equals(category.getParentKey(), parent.getKey())) {
                        category.setParentCatTitle(parent.getParentCatTitle());
                    }
                }
            }

            return categories;
        } catch (Exception e){
            // Errors are logged, and the categories gathered so far are returned without the
            // parent-title pass.
            ColorLog.e(TAG,"getSimpleCheckCategories parser err e=" + e.toString());
        }

        return categories;
    }

    /**
     * Returns check_time of the given check, or of the newest check_state 2 event when checkId is
     * -1. A result of 0 means there was no cursor, no row or a read failure.
     */
    public static long getCheckTimebyCheckIdFromDB(Context context, int checkId){
        long checkTime = 0;
        Cursor cursor = null;
        String[] checkDataColumns = new String[]{
                "check_time",
        };
        // The subquery picks the highest check_id among events with check_state 2 in
        // check_event_table.
        if (checkId == LAST_CHECK_ID) {
            cursor = context
                    .getContentResolver()
                    .query(Constants.CHECK_EVENT_URI, checkDataColumns,
                            "check_id = (select max(check_id) from check_event_table where check_state=2)",
                            null, null);
        }else {
            cursor = context.getContentResolver().query(Constants.CHECK_EVENT_URI, checkDataColumns,
                    "check_id = ?", new String[]{Integer.toString(checkId)}, null);
        }
        if (cursor == null) {
            return 0;
        }
        // Closed here as well, because the try/finally below is not reached on this path.
        if (cursor.getCount() == 0) {
            Utils.closeCursorSafely(cursor);
            return 0;
        }

        try {
            // Only the first row is read.
            cursor.moveToFirst();
            checkTime = cursor.getLong(cursor.getColumnIndex("check_time"));
        } catch (Exception e) {
            e.printStackTrace();
            ColorLog.e(TAG, "getCheckTimebyCheckIdFromDB failed e=" + e.toString());
        }finally {
            Utils.closeCursorSafely(cursor);
        }

        return checkTime;
    }


    /**
     * Same lookup as getCheckTimebyCheckIdFromDB but for check_type; null stands for no cursor, no
     * row or a read failure.
     */
    public static String getCheckTypebyCheckIdFromDB(Context context, int checkId){
        String checkType = null;
        Cursor cursor = null;
        String[] checkDataColumns = new String[]{
                "check_type",
        };
        if (checkId == LAST_CHECK_ID) {
            cursor = context
                    .getContentResolver()
                    .query(Constants.CHECK_EVENT_URI, checkDataColumns,
                            "check_id = (select max(check_id) from check_event_table where check_state=2)",
                            null, null);
        }else {
            cursor = context.getContentResolver().query(Constants.CHECK_EVENT_URI, checkDataColumns,
                    "check_id = ?", new String[]{Integer.toString(checkId)}, null);
        }
        if (cursor == null) {
            return null;
        }
        if (cursor.getCount() == 0) {
            Utils.closeCursorSafely(cursor);
            return null;
        }

        try {
            cursor.moveToFirst();
            checkType = cursor.getString(cursor.getColumnIndex("check_type"));
        } catch (Exception e) {
            e.printStackTrace();
            ColorLog.e(TAG, "getCheckTypebyCheckIdFromDB failed e=" + e.toString());
        }finally {
            Utils.closeCursorSafely(cursor);
        }

        return checkType;
    }

    public ArrayList<CheckCategory> getReadableCheckCategoriesFromDB() {
        // Rebuilds the categories of the latest check with check_state 2.
        return getReadableCheckCategoriesFromDB(LAST_CHECK_ID);
    }

    /**
     * Returns null when the query gives no cursor or no rows. Otherwise categories appear in the
     * order their category_key first appears, each holding its rows' items in cursor order. After
     * a read error, the categories built so far are returned.
     */
    public ArrayList<CheckCategory> getReadableCheckCategoriesFromDB(int checkId) {
        ArrayList<CheckCategory> checkCategoryList = null;
        Cursor cursor = null;
        String[] checkDataColumns = new String[]{
                "item_key",
                "item_name",
                "item_name_id",
                "category_key",
                "category_name",
                "item_type",
                "result_type",
                "result_label",
                "result_label_id",
                "result_suggest",
                "result_suggest_id",
                "result_repair_name",
                "is_repaired",
                "result_uploaded_check_results"
        };
        if (checkId == LAST_CHECK_ID) {
            cursor = mContext
                    .getContentResolver()
                    .query(Constants.CHECK_DATA_URI, checkDataColumns,
                            "check_id = (select max(check_id) from check_event_table where check_state=2)",
                            null, null);
        }else {
            cursor = mContext
                    .getContentResolver()
                    .query(Constants.CHECK_DATA_URI, checkDataColumns,
                            "check_id = ?", new String[]{Integer.toString(checkId)}, null);
        }
        if (cursor == null) {
            return null;
        }
        if (cursor.getCount() == 0) {
            Utils.closeCursorSafely(cursor);
            return null;
        }

        checkCategoryList = new ArrayList<CheckCategory>();
        try {
            cursor.moveToFirst();
            do {
                // Counts categories that did not match; it reaches size - 1 only when none
                // matched.
                int pos = -1;
                String itemKey = cursor.getString(cursor.getColumnIndex("item_key"));
                String itemName = cursor.getString(cursor.getColumnIndex("item_name"));
                String itemNameId = cursor.getString(cursor.getColumnIndex("item_name_id"));
                String categoryKey = cursor.getString(cursor.getColumnIndex("category_key"));
                cursor.getString(cursor.getColumnIndex("category_name"));
                int itemType = cursor.getInt(cursor.getColumnIndex("item_type"));
                int resultType = cursor.getInt(cursor.getColumnIndex("result_type"));
                String resultLabel = cursor.getString(cursor.getColumnIndex("result_label"));
                String resultLabelId = cursor.getString(cursor.getColumnIndex("result_label_id"));
                String resultSuggest = cursor.getString(cursor.getColumnIndex("result_suggest"));
                String resultSuggestId = cursor.getString(cursor.getColumnIndex("result_suggest_id"));
                String resultRepirName = cursor.getString(cursor.getColumnIndex("result_repair_name"));
                int isRepaired = cursor.getInt(cursor.getColumnIndex("is_repaired"));
                String resultUploadedCheckResults = cursor.getString(cursor.getColumnIndex("result_uploaded_check_results"));

                // Each row gives one item and its result. The item name comes from the stored
                // resource id when it resolves to text, otherwise from the stored name.
                CheckItem checkItem = getReadableCheckItem(itemType, itemKey, itemNameId, itemName);
                if (checkItem != null) {
                    CheckResult result = getReadableCheckResult(resultType, resultLabelId, resultLabel, resultSuggestId, resultSuggest, resultRepirName, isRepaired, resultUploadedCheckResults);
                    checkItem.setCheckResult(result);
                } else {
                    continue;
                }
                // Linear search by category key; on a match the item joins that category, and
                // setting i to the size ends the loop.
                for(int i = 0; i< checkCategoryList.size(); ++i) {
                    CheckCategory checkCategory = checkCategoryList.get(i);
                    if (TextUtils.equals(checkCategory.getKey(), categoryKey)) {
                        checkCategory.addCheckItem(checkItem);
                        i = checkCategoryList.size();
                    }else{
                        pos++;
                    }
                }
                // Example: with categories [A, B], a row for C moves pos through -1, 0, 1, which
                // equals size - 1, so a new category is made. A row for B stops at B with pos 0,
                // so nothing is added. With an empty list pos stays -1, equal to size - 1, which
                // starts the first category.
                if (pos == checkCategoryList.size() - 1) {
                    CheckCategory checkCategory = new CheckCategoryBuilder(mContext, categoryKey).addCheckItem(checkItem).build();
                    checkCategoryList.add(checkCategory);
                }
            } while (cursor.moveToNext());
        } catch (Exception e) {
            e.printStackTrace();
            ColorLog.e(TAG, "getReadableCheckCategoriesFromDB failed e=" + e.toString());
        }finally {
            Utils.closeCursorSafely(cursor);
        }

        return checkCategoryList;
    }

    /**
     * Reads the asset with one read into a buffer sized by available() and decodes it as GB2312. A
     * read of no bytes, or any error, leaves the result empty; the stream is closed in every case.
     */
    private String readCheckContent(Context context, String path) {
        String res = "";
        InputStream in = null;
        try {
            in = context.getResources().getAssets().open(path);
            int length = in.available();
            byte[] buffer = new byte[length];
            int count = in.read(buffer);
            if (count > 0) {
                res = EncodingUtils.getString(buffer, "gb2312");
            } else {
                ColorLog.e(TAG, "readCheckContent failed: in.read <= 0");
            }
        } catch (Exception e) {
            ColorLog.e(TAG, "readCheckContent err: " + e.toString());
        } finally {
            try {
                if (in != null)
                    in.close();
            } catch (IOException e) {
                e.printStackTrace();
                ColorLog.e(TAG, "readCheckContent close err: " + e.toString());
            }
        }
        return res;
    }

    private String parseStringName(String stringName){
        int id = parseResNameToId(stringName);
        if (id == 0) {
            return stringName;
        } else {
            try {
                Resources res = mContext.getResources();
                return res.getText(id).toString();
            } catch (Exception e) {
                ColorLog.e(TAG, "parse StringName err e:"+ e.toString());
                return stringName;
            }
        }
    }

    private int parseIconName(String iconName){
        return parseResNameToId(iconName);
    }

    private int parseResNameToId(String resName){
        if (TextUtils.isEmpty(resName)) {
            return 0;
        }
        if (!resName.startsWith("@")) {
            return 0;
        }
        String[] splits = resName.split("/");
        if (splits.length < 2) {
            return 0;
        }
        try {
            int index = resName.indexOf("/");
            String type = resName.substring(1, index);
            String name = resName.substring(index + 1, resName.length());

            return mContext.getResources().getIdentifier(name, type, "com.ixlalor.healthcheck");
        } catch (Exception e) {
            ColorLog.e(TAG, "parse resName err e:" + e.toString());
            return 0;
        }
    }

    private CheckItem getReadableCheckItem(int itemType, String itemKey, String itemNameId, String itemName){
        // Builds a ReadableCheckItem from the resolved name text or the stored name.
        CheckItem checkItem = null;
        String nameStr = getStringValueByStrId(itemNameId, itemName);
        if (checkItem == null) {
            // Looper.prepare throws if the thread already has a Looper, so it is called only when
            // the thread has none, which gives a worker thread a Looper before the item is
            // constructed.
            if(Looper.myLooper() == null) {
                Looper.prepare();
            }
            checkItem = new ReadableCheckItem(mContext, itemType, itemKey, nameStr);
        }
        return checkItem;
    }

    private CheckResult getReadableCheckResult(int resultType, String resultLabelId, String resultLabel, String resultSuggestId, String resultSuggest, String resultRepairName, int isRepaired, String uploadedCheckResults){
        // Repair results are recreated by class name, which needs a public constructor taking a
        // Context. If the name is empty or reflection fails, an anonymous RepairCheckResult whose
        // repair does nothing is used instead.
        CheckResult checkResult = null;
        if (resultType == CheckResult.REPAIR) {
            if(!TextUtils.isEmpty(resultRepairName)){
                try {
                    Class<?> checkResultClass = Class.forName(resultRepairName);
                    Constructor<?> constructor = checkResultClass.getConstructor(new Class[]{Context.class});
                    checkResult = (CheckResult) constructor.newInstance(new Object[]{mContext});
                }catch (Exception e){
                    e.printStackTrace();
                    ColorLog.e(TAG, "resultRepairName: " + resultRepairName + " e=" + e.toString());
                }
            }
            if (checkResult == null) {
                checkResult = new RepairCheckResult(mContext) {
                    @Override
                    protected void onRepair(IRepairCallback callback) {

                    }
                };
            }
            ((RepairCheckResult) checkResult).setRepairedType(isRepaired);
            // Repair results take their labels from the stored resource ids only; the stored label
            // and suggestion texts are not used on this path.
            checkResult.setResultLabel(new StringWrapper(mContext, resultLabelId));
            checkResult.setRepairLabel(new StringWrapper(mContext, resultSuggestId));
        } else {
            // Other result types get text resolved from the ids, falling back to the stored
            // strings.
            String resultLabelTemp = getStringValueByStrId(resultLabelId, resultLabel);
            String resultSuggestTemp = getStringValueByStrId(resultSuggestId, resultSuggest);
            checkResult = new ReadableCheckResult(resultType, resultLabelTemp, resultSuggestTemp);
        }
        // A null uploaded value leaves the result's own value in place.
        if (uploadedCheckResults != null) {
            checkResult.setUploadedCheckResults(uploadedCheckResults);
        }

        return checkResult;
    }

    private String getStringValueByStrId(String titleId, String title){
        // Uses the StringWrapper's text for the id, and falls back to the given text when that is
        // empty.
        StringWrapper checkItemTitle = new StringWrapper(mContext, titleId);
        String text = checkItemTitle.toString();
        if(TextUtils.isEmpty(text)){
            text = title;
        }

        return text;
    }

    private ArrayList<CheckCategory> sortByKeys(List<CheckCategory> checkCategoryList, List<String> keyList){
        // Example: keyList [b, a, c] with parsed [a, b] gives [b, a]; a key listed twice adds the
        // same category twice.
        ArrayList<CheckCategory> newCheckCateoryList = new ArrayList<CheckCategory>();
        for (String key : keyList) {
            for (CheckCategory category : checkCategoryList) {
                if (TextUtils.equals(category.getKey(), key)) {
                    newCheckCateoryList.add(category);
                    break;
                }
            }
        }

        return newCheckCateoryList;
    }

    public ArrayList<String> getRemoveItems(){
        // Returns the cached list when set. With update_flag true, it copies the remove_item set
        // in the set's iteration order, or returns null when the set is absent, which leaves the
        // cache empty for the next call. With the flag false, both caches get fresh lists that are
        // passed to RomUpdateUtils.updateConfigFeature, and the item list is returned.
        if(mRemoveItems != null){
            return mRemoveItems;
        }
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        boolean updateFlag = sharedPrefs.getBoolean("update_flag", false);
        if(updateFlag){
            Set<String> itemKeySet = sharedPrefs.getStringSet("remove_item", null);
            if(itemKeySet != null) {
                mRemoveItems = new ArrayList<String>(itemKeySet);
            }else {
                return null;
            }
        }else{
            mRemoveCats = new ArrayList<String>();
            mRemoveItems = new ArrayList<String>();
            RomUpdateUtils.updateConfigFeature(mContext, mRemoveCats, mRemoveItems);
        }
        return mRemoveItems;
    }

    private ArrayList<String> getRemovedCatKeys(){
        // Reloads on every call without consulting the cache, reading remove_category when
        // update_flag is true; the false-flag path also replaces mRemoveItems.
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        boolean updateFlag = sharedPrefs.getBoolean("update_flag", false);
        if(updateFlag){
            Set<String> catKeySet = sharedPrefs.getStringSet("remove_category", null);
            if(catKeySet != null){
                mRemoveCats = new ArrayList<String>(catKeySet);
            } else {
                return null;
            }
        }else{
            mRemoveCats = new ArrayList<String>();
            mRemoveItems = new ArrayList<String>();
            RomUpdateUtils.updateConfigFeature(mContext, mRemoveCats, mRemoveItems);
        }
        return mRemoveCats;
    }
}
