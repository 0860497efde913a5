/*
 * Callback that receives a result code and a path, both as strings.
 */
package main.java.com.oneplus.healthcheck.update;

public interface DownloadLatestAPKListener{
    void onDownloadLatestAPKResult(String resultCode,String path);
}
