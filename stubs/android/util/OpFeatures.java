/*
 * Stand-in for the vendor device feature query android.util.OpFeatures, which can't be had (it is
 * not in the public framework). This host is no vendor device: no vendor feature is present.
 */
package android.util;

public class OpFeatures {

    private OpFeatures() {
    }

    /** Whether the device has the vendor features with these ids; none are present here. */
    public static boolean isSupport(int[] features) {
        return false;
    }
}
