/*
 * Stand-in for the support library's android.support.v4.content.ContextCompat, which can't be had.
 * checkSelfPermission hands on to the framework's permission check for this process.
 */
package android.support.v4.content;

import android.content.Context;
import android.os.Process;

public class ContextCompat {

    protected ContextCompat() {
    }

    public static int checkSelfPermission(Context context, String permission) {
        return context.checkPermission(permission, Process.myPid(), Process.myUid());
    }
}
