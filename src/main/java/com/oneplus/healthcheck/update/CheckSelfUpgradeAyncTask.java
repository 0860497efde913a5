/*
 * Runs an upgrade check off the main thread. doInBackground builds a query from four string
 * parameters, sends it as an HTTPS GET and returns the response body. onPostExecute then wraps
 * that text in a CheckSelfUpgradeAppInfo and hands it to the callback registered through
 * setOnePlusSecurityScanCallBack. The callback must be set before the task finishes, because
 * parseResult calls it directly.
 */
package main.java.com.oneplus.healthcheck.update;

import android.os.AsyncTask;
import android.os.Handler;
import android.util.Slog;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;

import javax.net.ssl.HttpsURLConnection;

public class CheckSelfUpgradeAyncTask extends AsyncTask<String, Void, String> {

    private static final String TAG = "CheckSelfUpgradeAyncTask";

    static final String URL_API = "https://update.example/APK?";

    private CheckSelfUpgradeCallBack mCheckSelfUpgradeCallBack;

    @Override
    protected String doInBackground(String... params) {
        StringBuffer sb = new StringBuffer();
        int i = 0;
        // params must hold at least four values, in the order os, dm, type, pn. For example
        // {"O2","A","B","C"} yields os=O2&dm=A&type=B&pn=C.
        sb.append("os=" + params[i++]);
        sb.append("&dm=" + params[i++]);
        sb.append("&type=" + params[i++]);
        sb.append("&pn=" + params[i++]);

        // Cancellation is checked only here, before the request. Once the task is cancelled,
        // AsyncTask calls onCancelled instead of onPostExecute.
        if (isCancelled()) {
            return null;
        } else {
            return connServiceForResult(URL_API, sb.toString());
        }
    }

    private String connServiceForResult(String url_api, String param) {
        // Stays empty on a non-200 status or any exception. The info parser then fails on the
        // empty text, so ret remains "1".
        String result = "";
        HttpsURLConnection httpsURLConnection = null;
        BufferedReader bufferedReader = null;
        try {
            URL url = new URL(url_api + param);
            httpsURLConnection = (HttpsURLConnection) url.openConnection();
            httpsURLConnection.setRequestMethod("GET");
            // Connecting and reading each time out after 3 seconds. A timeout is caught below and
            // also yields the empty result.
            httpsURLConnection.setConnectTimeout(3000);
            httpsURLConnection.setReadTimeout(3000);
            httpsURLConnection.connect();

            if (httpsURLConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                bufferedReader = new BufferedReader(new InputStreamReader(
                        httpsURLConnection.getInputStream(), Charset.forName("UTF-8")));
                String output;
                StringBuffer sb = new StringBuffer();
                // readLine drops line terminators, so a body split over several lines is joined
                // without newlines. JSON parsing is not affected by this.
                while ((output = bufferedReader.readLine()) != null) {
                    sb.append(output);
                }
                result = sb.toString();
            } else {
                Slog.e(TAG, "status code=" + httpsURLConnection.getResponseCode());
            }

        } catch (Exception exception) {
            exception.printStackTrace();
        } finally {
            // The reader is closed before the connection is disconnected. Each close step is
            // skipped when that resource was never opened.
            try {
                if (bufferedReader != null) {
                    bufferedReader.close();
                }
                if (httpsURLConnection != null) {
                    httpsURLConnection.disconnect();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    @Override
    protected void onPostExecute(String result) {
        // A Handler created with no arguments binds to the calling thread's looper. Because
        // onPostExecute runs on the main thread, the parse and callback are posted to run later on
        // that same thread rather than inline.
        Handler handler = new Handler();
        handler.post(new Runnable() {
            @Override
            public void run() {
                Slog.d(TAG, "json result=" + result);
                parseResult(result);
            }
        });
    }

    public void setOnePlusSecurityScanCallBack(CheckSelfUpgradeCallBack securityScanCallBack) {
        mCheckSelfUpgradeCallBack = securityScanCallBack;
    }

    private void parseResult(String result) {
        mCheckSelfUpgradeCallBack.onCheckFinished(new CheckSelfUpgradeAppInfo(result));
    }

}
