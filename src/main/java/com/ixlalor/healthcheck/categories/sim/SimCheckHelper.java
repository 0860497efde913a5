/*
 * Static helpers over the Android telephony APIs that SimCheckItem uses to judge SIM presence,
 * subscription ids, service and signal level.
 */
package com.ixlalor.healthcheck.categories.sim;

import android.content.Context;
import android.telephony.ServiceState;
import android.telephony.SignalStrength;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import java.lang.reflect.Method;

public class SimCheckHelper {
    private static final String QCOM_GEMINI_SUPPORT_FEATURE = "oneplus.qualcomm.gemini.support";

    /**
     * A null state means no service. Voice in service counts as service, while emergency-only or
     * powered-off voice does not. Voice out of service falls back to the data state, so voice out
     * of service with data in service still returns true.
     */
    public static boolean hasService(Context context, int slotId, ServiceState state) {
        if (state != null) {
            switch (state.getVoiceRegState()) {
                case ServiceState.STATE_OUT_OF_SERVICE:
                    return !(state.getDataRegState() == ServiceState.STATE_OUT_OF_SERVICE || state.getDataRegState() == ServiceState.STATE_POWER_OFF || state.getDataRegState() == ServiceState.STATE_EMERGENCY_ONLY);
                case ServiceState.STATE_EMERGENCY_ONLY:
                case ServiceState.STATE_POWER_OFF:
                    return false;
                default:
                    return true;
            }
        }
        return false;
    }

    /**
     * Reads the level through reflection and returns -1 on any failure, including a null argument;
     * callers treat -1 as no reading.
     */
    public static int getoneplusLevel(SignalStrength signalStrength) {
        try {
            Method getLevelMethod = SignalStrength.class.getDeclaredMethod("getLevel");
            getLevelMethod.setAccessible(true);
            return ((Integer) getLevelMethod.invoke(signalStrength)).intValue();
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Any state other than absent, including unknown, counts as inserted.
     */
    public static boolean isSimInserted(Context context, int slotId) {
        return ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getSimState(slotId) != TelephonyManager.SIM_STATE_ABSENT;
    }

    public static int[] getSubIdBySlot(int slotId) {
        return SubscriptionManager.getSubId(slotId);
    }

    public static boolean isUsableSubIdValue(int subId) {
        return SubscriptionManager.isUsableSubIdValue(subId);
    }
}
