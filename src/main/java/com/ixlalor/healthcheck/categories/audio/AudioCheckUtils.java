/*
 * Wraps the platform audio, telecom and telephony services in static helpers. Each helper fetches
 * its system service on every call and forwards one query or change. It also classifies the device
 * by its reported name, and it saves and restores the system sound-effects setting through the
 * shared isSoundEffectsEnabled field. initSoundEffects must run before resumeSoundEffects, because
 * resume only restores what init recorded.
 */
package com.ixlalor.healthcheck.categories.audio;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.AudioManager;
import android.provider.Settings;
import android.telecom.TelecomManager;
import android.telephony.TelephonyManager;

import com.ixlalor.healthcheck.util.DeviceInfoUtils;

public class AudioCheckUtils {

    public static int getStreamMaxVolume(Context context, int streamType) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        return audioManager.getStreamMaxVolume(streamType);
    }

    public static int getStreamVolume(Context context, int streamType) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        return audioManager.getStreamVolume(streamType);
    }

    public static void setStreamVolume(Context context, int streamType, int volume) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // FLAG_PLAY_SOUND asks the platform to play its volume-change sound when the new volume is
        // applied.
        audioManager.setStreamVolume(streamType, volume, AudioManager.FLAG_PLAY_SOUND);
    }

    public static boolean isHeadsetPlugged(Context context) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        return audioManager.isWiredHeadsetOn();
    }

    public static boolean isSpeakerphoneOn(Context context) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        return audioManager.isSpeakerphoneOn();
    }

    public static void setSpeakerphoneOn(Context context, boolean on) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        audioManager.setSpeakerphoneOn(on);
    }

    @SuppressLint("InlinedApi")
    public static boolean isPhoneInCall(Context context) {
        // The lint suppression covers the API-level warning for TELECOM_SERVICE; isInCall reports
        // any call the telecom framework knows about.
        TelecomManager tm = (TelecomManager) context.getSystemService(Context.TELECOM_SERVICE);
        return tm.isInCall();
    }

    public static int getCallState(Context context) {
        TelephonyManager tm = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);
        return tm.getCallState();
    }

    /**
     * 当前是否后于op5
     */
    public static boolean isPhoneAfterOP5(Context context) {
        String phoneName = DeviceInfoUtils.getPhoneName(context);
        // Only the three exact names listed return false. A null name or any other name, including
        // one never seen before, counts as later and returns true.
        if (phoneName != null && (phoneName.equals("OnePlus 3")  || phoneName.equals("OnePlus 3T") ||
                phoneName.equals("OnePlus 5"))) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * 当前是否后于op6
     */
    public static boolean isPhoneAfterOP6(Context context) {
        String phoneName = DeviceInfoUtils.getPhoneName(context);
        // Uses the same rule as isPhoneAfterOP5 with two more names, so a name matching the fourth
        // or fifth entry returns false here but true from isPhoneAfterOP5.
        if (phoneName != null && (phoneName.equals("OnePlus 3")  || phoneName.equals("OnePlus 3T") ||
                phoneName.equals("OnePlus 5") || phoneName.equals("OnePlus 5T") ||
                phoneName.equals("OnePlus 6"))) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Holds the setting value read by initSoundEffects until resumeSoundEffects writes it back,
     * with 0 meaning there is nothing to restore. It is static, so every caller shares it.
     */
    public static int isSoundEffectsEnabled = 0;

    public static void initSoundEffects(Context context) {
        isSoundEffectsEnabled = Settings.System.getInt(context.getContentResolver(),
                Settings.System.SOUND_EFFECTS_ENABLED, 0);
        // Only a nonzero setting is switched off. When it is already 0, nothing is written now and
        // resume writes nothing later.
        if (isSoundEffectsEnabled != 0) {
            Settings.System.putInt(context.getContentResolver(),
                    Settings.System.SOUND_EFFECTS_ENABLED, 0);
        }
    }

    public static void resumeSoundEffects(Context context) {
        // For example, a saved 1 is written back and the field returns to 0, so a second resume
        // does nothing.
        if (isSoundEffectsEnabled != 0) {
            Settings.System.putInt(context.getContentResolver(),
                    Settings.System.SOUND_EFFECTS_ENABLED, isSoundEffectsEnabled);
        }
        isSoundEffectsEnabled = 0;
    }
}
