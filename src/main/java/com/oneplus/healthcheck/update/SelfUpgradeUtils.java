/*
 * Static helpers for the upgrade flow. They store the user's self-upgrade consent in the private
 * "data" preferences file, pick an OS tag for requests, and read this package's version code.
 */
package main.java.com.oneplus.healthcheck.update;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.OpFeatures;

public class SelfUpgradeUtils {
    /**
     * Fetched again on every call, so this field only holds the latest reference between calls.
     */
    private static SharedPreferences sharedPreferences;
    private static final String AGREE_SELF_UPGRADE= "agree_self_upgrade";

    public static void setAgreeSelfUpgrade(Context context,Boolean agreeSelfUpgrade){
        sharedPreferences = context.getSharedPreferences("data", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(AGREE_SELF_UPGRADE,agreeSelfUpgrade);
        // commit writes synchronously, so a getAgreeSelfUpgrade call made right afterwards sees
        // the new value.
        editor.commit();
    }
    public static boolean getAgreeSelfUpgrade(Context context){
        sharedPreferences = context.getSharedPreferences("data", Context.MODE_PRIVATE);
        // Returns false when the key was never written.
        return sharedPreferences.getBoolean(AGREE_SELF_UPGRADE,false);
    }
    public static String getOS(){
        String os ="O2";
        // Yields "H2" when this feature check passes and "O2" otherwise.
        if(OpFeatures.isSupport(new int[] { 0 })){
            os = "H2";
        }
        return os;
    }

    public static int getVersionCode(Context context){
        PackageManager packageManager = context.getPackageManager();
        try {
            PackageInfo packageInfo=packageManager.getPackageInfo(context.getPackageName(),0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // Returns 0 when this package cannot be found by the package manager.
        return 0;
    }
}
