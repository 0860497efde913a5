/*
 * Encodes a resource-based text and its typed format arguments as one string, and later resolves
 * that string back to localized text. Builder turns resource ids into "@type/name" references and
 * joins the title to each parameter with the &PARAM. separator, tagging each parameter with a
 * prefix such as INT: or STR_ID:. toString splits the stored form, looks the names up in the app
 * package, converts each tagged parameter and formats the string resource, or picks one item from
 * a string array. toStringId exposes the raw form, for example @string/title&PARAM.INT:3.
 */
package com.ixlalor.healthcheck.util;

import android.content.Context;
import android.text.TextUtils;

import java.text.NumberFormat;
import java.util.ArrayList;

public class StringWrapper {
    private static final String TAG = "StringWrapper";

    private String mStringWrapper;
    private Context mContext;

    /**
     * Regex form of PARAM_SPLIT for String.split, where an unescaped dot would match any
     * character.
     */
    private static final String SPLIT = "&PARAM\\.";
    private static final String PARAM_SPLIT = "&PARAM.";
    private static final String PARAM_STR_ID = "STR_ID:";
    private static final String PARAM_STR = "STR:";
    private static final String PARAM_INT = "INT:";
    private static final String PARAM_FLOAT = "FLOAT:";
    private static final String PARAM_NUM_STR = "NUM_STR:";
    private static final String PARAM_SIZE_STR = "SIZE_STR:";

    public StringWrapper(Context ctx, String wrapper) {
        mContext = ctx;
        mStringWrapper = wrapper;
    }

    public static class Builder {
        Context mCtx;
        int mStrIntId;
        ArrayList<String> mTitleParams;

        public Builder(Context ctx, int strIntId) {
            mCtx = ctx;
            mStrIntId = strIntId;
            mTitleParams = new ArrayList<String>();
        }

        /**
         * Stores the resource reference rather than its text, so the text is resolved in whatever
         * locale is current when toString runs.
         */
        public Builder addStrIdParam(Integer strIntId) {
            String strId = parseIntIdToStrId(strIntId);
            mTitleParams.add(StringWrapper.PARAM_STR_ID + strId);
            return this;
        }

        public Builder addStrParam(Object object) {
            String str = String.valueOf(object);
            mTitleParams.add(StringWrapper.PARAM_STR + str);
            return this;
        }

        public Builder addIntParam(Integer object) {
            String str = String.valueOf(object);
            mTitleParams.add(StringWrapper.PARAM_INT + str);
            return this;
        }

        public Builder addFloatParam(Float object) {
            String str = String.valueOf(object);
            mTitleParams.add(StringWrapper.PARAM_FLOAT + str);
            return this;
        }

        public Builder addNumStrParam(Object object) {
            String str = String.valueOf(object);
            mTitleParams.add(StringWrapper.PARAM_NUM_STR + str);
            return this;
        }

        public Builder addSizeStrParam(Object object) {
            String str = String.valueOf(object);
            mTitleParams.add(StringWrapper.PARAM_SIZE_STR + str);
            return this;
        }

        public StringWrapper build() {
            StringBuilder titleSb = new StringBuilder();
            String titleStrId = parseIntIdToStrId(mStrIntId);

            if (!TextUtils.isEmpty(titleStrId)) {
                titleSb.append(titleStrId);
                if (mTitleParams != null) {
                    for (String titleParam : mTitleParams) {
                        titleSb.append(StringWrapper.PARAM_SPLIT);
                        titleSb.append(titleParam);
                    }
                }
            }

            return new StringWrapper(mCtx, titleSb.toString());
        }

        private String parseIntIdToStrId(int strIntId) {
            String strId = "";
            try {
                strId = "@" + mCtx.getResources().getResourceTypeName(strIntId)
                        + "/" + mCtx.getResources().getResourceEntryName(strIntId);
            } catch(Exception e) {
                e.printStackTrace();
            }
            return strId;
        }
    }

    @Override
    public String toString() {
        String result = "";
        if (TextUtils.isEmpty(mStringWrapper)) {
            return result;
        }

        if (!mStringWrapper.startsWith("@")) {
            return result;
        }

        if (mStringWrapper.startsWith("@string")) {
            result = getStringByStrIdAndParams(mStringWrapper);
        } else if (mStringWrapper.startsWith("@array")) {
            result = getStringByArrayIdAndIndex(mStringWrapper);
        }
        return result;
    }

    public String toStringId() {
        return mStringWrapper;
    }

    /**
     * The first piece names the format string, and each later piece becomes one format argument in
     * order. STR_ID pieces resolve to their string text, INT and FLOAT pieces to boxed numbers,
     * NUM_STR to a locale-formatted number, and SIZE_STR to text from DeviceInfoUtils. Any other
     * piece loses its first four characters as a STR: prefix, and an empty piece becomes an empty
     * string. Any conversion or formatting error leaves the result empty.
     */
    private String getStringByStrIdAndParams(String titleWrapper) {
        String result = "";
        String[] stringNames = titleWrapper.split(SPLIT);
        if (stringNames == null || stringNames.length == 0) {
            return result;
        }

        int strId = parseResNameToId(stringNames[0]);
        if (strId == 0) {
            return result;
        }

        if (stringNames.length >= 2) {
            try {
                Object[] params = new Object[stringNames.length - 1];
                for (int i = 0; i < params.length; i++) {
                    if (TextUtils.isEmpty(stringNames[i + 1])) {
                        params[i] = "";
                    } else if (stringNames[i + 1].startsWith(PARAM_STR_ID)) {
                        params[i] = getStringByStrId(stringNames[i + 1].substring(PARAM_STR_ID.length()));
                    } else if (stringNames[i + 1].startsWith(PARAM_INT)) {
                        params[i] = Integer.valueOf(stringNames[i + 1].substring(PARAM_INT.length()));
                    }  else if (stringNames[i + 1].startsWith(PARAM_FLOAT)) {
                        params[i] = Float.valueOf(stringNames[i + 1].substring(PARAM_FLOAT.length()));
                    } else if (stringNames[i + 1].startsWith(PARAM_NUM_STR)) {
                        Double number = Double.valueOf(stringNames[i + 1].substring(PARAM_NUM_STR.length()));
                        NumberFormat nf = NumberFormat.getNumberInstance();
                        // For example, 1234.5 is formatted as 1,234.5 in an English locale.
                        params[i] = nf.format(number);
                    } else if (stringNames[i + 1].startsWith(PARAM_SIZE_STR)) {
                        Long size = Long.valueOf(stringNames[i + 1].substring(PARAM_SIZE_STR.length()));
                        params[i] = DeviceInfoUtils.formatFileSizeInEnglish(size);
                    } else {
                        params[i] = stringNames[i + 1].substring(PARAM_STR.length());
                    }
                }
                result = mContext.getResources().getString(strId, params);
            } catch (Exception e) {
                ColorLog.e(TAG, "getStringByStrId err2:" + e.toString());
            }
        } else {
            try {
                result = mContext.getString(strId);
            } catch(Exception e) {
                ColorLog.e(TAG, "getStringByStrId err1:" + e.toString());
            }
        }

        return result;
    }

    private String getStringByArrayIdAndIndex(String titleWrapper) {
        String result = "";
        String[] stringNames = titleWrapper.split(SPLIT);
        if (stringNames == null || stringNames.length != 2) {
            return result;
        }

        int arrayId = parseResNameToId(stringNames[0]);
        if (arrayId == 0) {
            return result;
        }

        if (stringNames[1].startsWith(PARAM_INT)) {
            try {
                String[] array = mContext.getResources().getStringArray(arrayId);
                Integer index = Integer.valueOf(stringNames[1].substring(PARAM_INT.length()));
                if (array != null && array.length > index) {
                    result = array[index];
                }
            } catch (Exception e) {
                ColorLog.e(TAG, "getArrayByStrId err:" + e.toString());
            }
        }

        return result;
    }

    private String getStringByStrId(String strName) {
        String result = "";
        int strId = parseResNameToId(strName);
        if (strId == 0) {
            return result;
        }

        try {
            result = mContext.getString(strId);
        } catch(Exception e) {
            ColorLog.e(TAG, "getStringByStrId StringName err e:" + e.toString());
        }

        return result;
    }

    private int parseResNameToId(String resName) {
        if (TextUtils.isEmpty(resName)) {
            return 0;
        }

        if (!resName.startsWith("@")) {
            return 0;
        }

        String[] stringNames = resName.split("/");
        if (stringNames.length < 2) {
            return 0;
        }

        try {
            int index = resName.indexOf("/");
            String stringName = resName.substring(index + 1, resName.length());

            String resType = resName.substring(1, index);
            return mContext.getResources().getIdentifier(stringName, resType, "com.ixlalor.healthcheck");
        } catch (Exception e) {
            ColorLog.e(TAG, "parse resName err e:" + e.toString());
            return 0;
        }
    }
}
