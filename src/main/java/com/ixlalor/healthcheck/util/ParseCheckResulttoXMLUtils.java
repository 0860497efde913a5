/*
 * getInstance lazily creates one shared instance under the class lock. parsetoXMLFile overwrites
 * the given file and streams categories, then their items, straight into an XmlSerializer. Each
 * item's JSON comes from a FillHardwareCheckResultUtils made for that call. Null categories give
 * an empty healthcheck element. An IOException is logged and not thrown, so the caller may be left
 * with a partly written file; the stream is closed in every case.
 */
package com.ixlalor.healthcheck.util;

import android.content.Context;
import android.util.Xml;

import com.ixlalor.healthcheck.checkcategory.CheckCategory;
import com.ixlalor.healthcheck.checkitem.CheckItem;
import com.ixlalor.healthcheck.checkresult.CheckResult;

import org.xmlpull.v1.XmlSerializer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * Writes a check's results as XML:
 * <pre>
 * &lt;healthcheck&gt;
 *   &lt;category key title&gt;
 *     &lt;item key title type result_type result_label result_suggest&gt;
 *       &lt;uploaded_check_results&gt;JSON&lt;/uploaded_check_results&gt;
 *     &lt;/item&gt;
 *   &lt;/category&gt;
 * &lt;/healthcheck&gt;
 * </pre>
 * The JSON is the hardware issue record (FillHardwareCheckResultUtils) for the hardware item
 * keys, and otherwise the item's own uploaded results (the software scan items).
 */
public class ParseCheckResulttoXMLUtils {

    private static final String TAG = "ParseCheckResulttoXMLUtils";

    private static ParseCheckResulttoXMLUtils sInstance;

    /**
     * The method is synchronized, so two first calls cannot build two instances.
     */
    public static synchronized ParseCheckResulttoXMLUtils getInstance() {
        if (sInstance == null) {
            sInstance = new ParseCheckResulttoXMLUtils();
        }
        return sInstance;
    }

    public void parsetoXMLFile(Context context, File file, ArrayList<CheckCategory> categories) {
        // Its getIssues key set decides which items get a hardware issue record instead of their
        // own uploaded results.
        FillHardwareCheckResultUtils hardwareUtils = new FillHardwareCheckResultUtils();
        OutputStream out = null;
        try {
            out = new FileOutputStream(file);
            XmlSerializer serializer = Xml.newSerializer();
            serializer.setOutput(out, "utf-8");
            // Writes the XML declaration with utf-8 and standalone="yes".
            serializer.startDocument("utf-8", true);
            serializer.startTag(null, "healthcheck");
            if (categories != null) {
                for (CheckCategory category : categories) {
                    serializer.startTag(null, "category");
                    attribute(serializer, "key", category.getKey());
                    attribute(serializer, "title", category.getCategoryTitle());
                    for (CheckItem item : category.getCheckItemList()) {
                        CheckResult result = item.getCheckResult();
                        serializer.startTag(null, "item");
                        attribute(serializer, "key", item.getKey());
                        attribute(serializer, "title", item.getTitle());
                        // getCheckType is written as its decimal string.
                        attribute(serializer, "type", String.valueOf(item.getCheckType()));
                        // An item without a result keeps only key, title and type, with no result
                        // attributes and no JSON child.
                        if (result != null) {
                            attribute(serializer, "result_type",
                                    String.valueOf(result.getResultType()));
                            attribute(serializer, "result_label", result.getResultLabel());
                            attribute(serializer, "result_suggest", result.getRepairLabel());
                            // Hardware item keys get JSON built from the category and result;
                            // other items use their own uploaded results. A null from either path
                            // leaves the child out.
                            String json = hardwareUtils.getIssues().containsKey(item.getKey())
                                    ? hardwareUtils.parseHardwareIssue(category, result, item.getKey())
                                    : result.getUploadedCheckResults();
                            if (json != null) {
                                serializer.startTag(null, "uploaded_check_results");
                                // text escapes markup characters such as < and &, so the JSON can
                                // be placed in the element as it is.
                                serializer.text(json);
                                serializer.endTag(null, "uploaded_check_results");
                            }
                        }
                        serializer.endTag(null, "item");
                    }
                    serializer.endTag(null, "category");
                }
            }
            serializer.endTag(null, "healthcheck");
            serializer.endDocument();
        } catch (IOException e) {
            // Only the message is logged; the elements written so far stay in the file.
            ColorLog.e(TAG, "parsetoXMLFile failed e=" + e.toString());
        } finally {
            try {
                // The stream is closed on both success and failure, and a failed close is only
                // logged.
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                ColorLog.e(TAG, "parsetoXMLFile close failed e=" + e.toString());
            }
        }
    }

    /**
     * The serializer takes no null value, so a missing value leaves the attribute out.
     */
    private static void attribute(XmlSerializer serializer, String name, String value)
            throws IOException {
        if (value != null) {
            serializer.attribute(null, name, value);
        }
    }
}
