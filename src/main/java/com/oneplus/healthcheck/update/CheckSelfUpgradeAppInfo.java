/*
 * Parses an upgrade-check JSON reply into fields that callers read through getters. ret is always
 * read, while code, downloadUrl, version and md5 are read only when ret is "0"; otherwise they
 * keep their defaults.
 */
package main.java.com.oneplus.healthcheck.update;

import android.util.Slog;

import org.json.JSONObject;

public class CheckSelfUpgradeAppInfo {
    private final String TAG = "CheckSelfUpgradeAppInfo";
    String ret  = "1";
    int code = 0;
    String downloadUrl = "";
    String version = "";
    String md5 = "";
    public String getTAG() {
        return "CheckSelfUpgradeAppInfo";
    }
    public CheckSelfUpgradeAppInfo(String jsonData) {
        try {
            JSONObject mainJsonObj = new JSONObject(jsonData);
            ret = mainJsonObj.getString("ret");
            if("0".equals(ret)){
                code = mainJsonObj.getInt("code");
                downloadUrl = mainJsonObj.getString("downloadUrl");
                version = mainJsonObj.getString("version");
                md5 = mainJsonObj.getString("md5");
            }
        } catch (Exception e) {
            // Malformed JSON, a missing key or a non-integer code ends up here. Fields parsed
            // before the failure keep their values, and the rest stay at ret "1", code 0 and empty
            // strings.
            Slog.e(TAG,"parse CheckSelfUpgradeAppInfo error");
        }
    }

    public String getRet() {
        return ret;
    }

    public int getCode() {
        return code;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public String getVersion() {
        return version;
    }

    public String getMd5() {
        return md5;
    }
}
