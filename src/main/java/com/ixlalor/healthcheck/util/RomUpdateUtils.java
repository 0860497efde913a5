/*
 * Reads a health-check feature configuration as XML, from either a content provider row or a
 * bundled asset, and extracts two things from it: a header with a version and an open flag, and
 * lists of categories and items to remove. readConfigHead picks one source by type and hands the
 * text to parseConfigHead. updateConfigFeature tries the provider first, falls back to the asset,
 * and hands the text to parseConfigContent, which also saves the lists to the default shared
 * preferences. Both parsers skip the root element and match tags by name at any depth below it.
 * Failures are logged or swallowed, so callers get empty or sentinel results instead of
 * exceptions.
 */
package com.ixlalor.healthcheck.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.apache.http.util.EncodingUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class RomUpdateUtils {
    private final static String TAG = "RomUpdateUtils";
    /**
     * Matched against the provider's filtername column to select this configuration's row.
     */
    private final static String FILTER_NAME = "sys_healthcheck_feature_config";
    private final static String COLUMN_NAME_XML = "xml";
    private final static String LOCAL_HEALTHCHECK_FEATURE_CONFIG = "sys_healthcheck_feature_config.xml";
    private static final Uri CONTENT_URI = Uri.parse("content://com.nearme.romupdate.provider.db/update_list");

    public final static String TAG_REMOVE_CATEGORY = "remove-category";
    public final static String TAG_REMOVE_ITEM = "remove-item";
    private final static String TAG_VERSION = "version";
    private final static String TAG_IS_OPEN = "isOpen";

    /**
     * Sentinels that stay in a ConfigHead when the matching tag is missing, the text is empty, or
     * parsing fails before that tag is reached.
     */
    public final static int IS_OPEN_INVALID = -1;
    public final static long VERSION_INVALID = -1;

    /**
     * Source selectors for readConfigHead: the bundled asset or the provider row.
     */
    public final static int TYPE_LOCAL = 0;
    public final static int TYPE_RUS = 1;

    public static class ConfigHead {
        public long version = VERSION_INVALID;
        public int  isOpen = IS_OPEN_INVALID;

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append("ConfigHead(");
            sb.append(" version:"); sb.append(version);
            sb.append(" isOpen:"); sb.append(isOpen);
            sb.append(" )");
            return sb.toString();
        }
    }

    /**
     * Returns a header that still holds both sentinels when the type is unknown, the content is
     * empty or anything throws; no exception escapes.
     */
    public static ConfigHead readConfigHead(Context ctx, int type) {
        ConfigHead head = new ConfigHead();
        try {
            String configContent = null;
            switch (type) {
                case TYPE_LOCAL:
                    configContent = readLocalCheckContent(ctx);
                    break;
                case TYPE_RUS:
                    configContent = readConfigContentFromProvider(ctx, FILTER_NAME);
                    break;
                default:
                    return head;
            }

            if (TextUtils.isEmpty(configContent)) {
                ColorLog.d(TAG, "readRomUpdateConfig false: configContent is empty");
                return head;
            }
            head = parseConfigHead(ctx, configContent);
            ColorLog.d(TAG, "readRomUpdateConfigHead type=" + type + " " + head.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }

        return head;
    }

    /**
     * Fills the caller's lists in place and does nothing if either list is null. The provider row
     * is used whenever it yields non-empty text; otherwise the asset is used. A parse error is
     * only logged, and the lists keep whatever was added before the error.
     */
    public static void updateConfigFeature(Context ctx, ArrayList<String> catList, ArrayList<String> itemList) {
        if (catList == null || itemList == null) return;

        String configContent = null;
        configContent = readConfigContentFromProvider(ctx, FILTER_NAME);
        if (TextUtils.isEmpty(configContent)) {
            configContent = readLocalCheckContent(ctx);
        }

        if (!TextUtils.isEmpty(configContent)) {
            try {
                parseConfigContent(ctx, configContent, catList, itemList);
            } catch (Exception e) {
                ColorLog.e(TAG, "parseConfigContent error");
            }
        }
    }

    /**
     * Appends the non-empty text of every remove-category and remove-item element to the given
     * lists, then saves both lists as string sets with update_flag set to true. The save also runs
     * when the content is empty, and the stored sets then mirror whatever the lists already held.
     * Converting to a HashSet drops duplicates and order.
     */
    public static void parseConfigContent(Context ctx, String configContent, ArrayList<String> catList, ArrayList<String> itemList)
            throws XmlPullParserException, IOException {
        if (TextUtils.isEmpty(configContent)) {
            ColorLog.e(TAG, "parseConfigContent failed! configText is empty");
        } else {
            XmlPullParserFactory fac = XmlPullParserFactory.newInstance();
            XmlPullParser xpp = fac.newPullParser();
            xpp.setInput(new StringReader(configContent));
            int eventType = 0;
            // Moves to the root start tag so that the loop's first next() steps past it; the root
            // element itself is never matched.
            xpp.nextTag();
            do {
                eventType = xpp.next();
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        String tag = xpp.getName();
                        if (TextUtils.equals(tag, TAG_REMOVE_CATEGORY)) {
                            // nextText returns the element's text and leaves the parser on its end
                            // tag, so the loop resumes after this element; for example
                            // <remove-category>net</remove-category> adds net to catList.
                            String catValue = xpp.nextText();
                            if (!TextUtils.isEmpty(catValue)) {
                                catList.add(catValue);
                            }
                        } else if (TextUtils.equals(tag, TAG_REMOVE_ITEM)) {
                            String itemValue = xpp.nextText();
                            if (!TextUtils.isEmpty(itemValue)) {
                                itemList.add(itemValue);
                            }
                        }
                        break;
                }
            } while (eventType != XmlPullParser.END_DOCUMENT);
        }

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(ctx);
        SharedPreferences.Editor editor = preferences.edit();
        Set<String> catSet = new HashSet<String>(catList);
        editor.putStringSet("remove_category", catSet);
        Set<String> itemSet = new HashSet<String>(itemList);
        editor.putStringSet("remove_item", itemSet);
        editor.putBoolean("update_flag", true);
        // apply updates the in-memory preferences at once and writes them to disk in the
        // background.
        editor.apply();
    }

    /**
     * Returns the xml column of the first row whose filtername equals filterName, or null when the
     * query gives no cursor or no rows, or throws.
     */
    public static String readConfigContentFromProvider(Context ctx, String filterName) {
        Cursor cursor = null;
        String xml = null;
        final String[] projection = {COLUMN_NAME_XML};

        try {
            cursor = ctx.getContentResolver().query(CONTENT_URI,
                    projection,
                    "filtername=?",
                    new String[] {filterName},
                    null);

            if (cursor != null && cursor.getCount() != 0) {
                int column = cursor.getColumnIndex(COLUMN_NAME_XML);
                // Only the first row is read; moveToNext places the fresh cursor on it.
                cursor.moveToNext();
                xml = cursor.getString(column);
            } else if (cursor != null) {
                Utils.closeCursorSafely(cursor);
                cursor = null;
            }
        } catch (Exception e) {
            ColorLog.e(TAG, "We can not get Filtrate app data from provider,because of " + e);
            xml = null;
        } finally {
            Utils.closeCursorSafely(cursor);
        }
        return xml;
    }

    /**
     * Reads the whole asset into a buffer sized by available() and decodes it with the gb2312
     * charset. Returns an empty string if the asset cannot be opened or read, or if the read
     * returns no bytes.
     */
    private static String readLocalCheckContent(Context ctx) {
        String res = "";
        InputStream in = null;
        try {
            in = ctx.getResources().getAssets().open(LOCAL_HEALTHCHECK_FEATURE_CONFIG);

            int length = in.available();
            byte [] buffer = new byte[length];

            int n = in.read(buffer);
            if (n > 0) {
                res = EncodingUtils.getString(buffer, "gb2312");
            } else {
                ColorLog.e(TAG, "readLocalCheckContent failed: in.read <= 0");
            }
        } catch(Exception e) {
            ColorLog.e(TAG, "readLocalCheckContent err: " + e.toString());
        } finally {
            try {
                if(in != null) {
                    in.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
                ColorLog.e(TAG, "readLocalCheckContent close err: " + e.toString());
            }
        }
        return res;
    }

    /**
     * Sets isOpen and version from the text of the isOpen and version elements, and a later
     * duplicate tag overwrites an earlier one. A parse or number-format error is caught, so fields
     * set before it are kept and the rest stay at their sentinels. For example,
     * <version>3</version> with no isOpen tag yields version 3 and isOpen -1.
     */
    private static ConfigHead parseConfigHead(Context ctx, String configText) throws XmlPullParserException, IOException {
        ConfigHead configHead = new ConfigHead();

        if (TextUtils.isEmpty(configText)) return configHead;

        try {
            XmlPullParserFactory fac = XmlPullParserFactory.newInstance();
            XmlPullParser xpp = fac.newPullParser();
            xpp.setInput(new StringReader(configText));
            int eventType = 0;
            xpp.nextTag();
            do {
                eventType = xpp.next();
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        String tag = xpp.getName();
                        if (TextUtils.equals(tag, TAG_IS_OPEN)) {
                            String isOpen = xpp.nextText();
                            configHead.isOpen = Integer.parseInt(isOpen);
                        } else if (TextUtils.equals(tag, TAG_VERSION)) {
                            String versionStr = xpp.nextText();
                            configHead.version = Long.parseLong(versionStr);
                        }
                        break;
                }
            } while (eventType != XmlPullParser.END_DOCUMENT);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return configHead;
    }

}
