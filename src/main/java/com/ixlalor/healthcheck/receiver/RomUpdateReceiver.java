/*
 * Reacts to a config-update broadcast when the changed entries include the health-check feature
 * config. A background thread then reads two config heads and asks RomUpdateUtils to apply the
 * update when the newly received head is newer than the local one. The work leaves onReceive's
 * thread at once, and a lock stops two such threads from this receiver instance from overlapping.
 */
package com.ixlalor.healthcheck.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.ixlalor.healthcheck.util.ColorLog;
import com.ixlalor.healthcheck.util.RomUpdateUtils;

import java.util.ArrayList;

public class RomUpdateReceiver extends BroadcastReceiver {

    private static final String TAG = "RomUpdateReceiver";

    private static final String HEALTHCHECK_FEATURE_CONFIG = "sys_healthcheck_feature_config";

    private Object mLock = new Object();

    private static final String ROM_UPDATE_CONFIG_LIST = "ROM_UPDATE_CONFIG_LIST";
    private static final String RUS_ACTION = "oneplus.intent.action.ROM_UPDATE_CONFIG_SUCCESS";
    @Override
    public void onReceive(final Context context, Intent intent) {

        if (intent == null) return;

        if (TextUtils.equals(intent.getAction(), RUS_ACTION)) {

            ArrayList<String> changeTableNameList = intent.getStringArrayListExtra(ROM_UPDATE_CONFIG_LIST);

            // A missing or empty list means nothing changed, so no thread is started.
            if (changeTableNameList == null || changeTableNameList.size() == 0) return;

            if (changeTableNameList.contains(HEALTHCHECK_FEATURE_CONFIG)) {
                Thread t = new Thread() {
                    public void run() {
                        synchronized (mLock) {
                            try {

                                RomUpdateUtils.ConfigHead rusConfigHead = RomUpdateUtils.readConfigHead(context,
                                        1);

                                RomUpdateUtils.ConfigHead localConfigHead = RomUpdateUtils.readConfigHead(context,
                                        0);

                                ColorLog.v(TAG, "rusConfig version=" + rusConfigHead.version
                                        + " localConfigHead.version=" + localConfigHead.version);

                                // The head read with argument 1 is skipped when its version is -1.
                                // Only a strictly higher version than the local head triggers the
                                // update, so equal versions do nothing.
                                if (rusConfigHead.version != -1L
                                        && rusConfigHead.version > localConfigHead.version)
                                    RomUpdateUtils.updateConfigFeature(context,
                                            new ArrayList<String>(), new ArrayList<String>());
                            } catch (Exception e) {
                                // Any exception from reading or applying the config is printed and
                                // ends the thread with no retry.
                                e.printStackTrace();
                            }
                        }
                    }
                };

                t.start();
            }
        }
    }

}
