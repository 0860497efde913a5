/*
 * Static helpers for the camera health check: string keys, camera and size-type codes with their
 * aspect ratios, screen size lookups, and orientation and facing queries on the legacy
 * android.hardware.Camera API. getRatio turns a size-type code into the width/height ratio the
 * default callback filters sizes by. getDisplayOrientation turns a camera's sensor mount angle
 * into the preview rotation.
 */
package com.ixlalor.healthcheck.categories.healthcamera;

import android.content.Context;
import android.hardware.Camera;

import java.util.List;

public class CameraUtils {
    public static final String CAMERA_ID = "camera_id";
    public static final String CAMERA_TYPE = "camera_type";
    public static final String FINISH_PREVIEW = "finish_preview";
    public static final int CAMERA_INVALID_ID = -1;
    public static final long PREVIEW_DELAY = 2000;

    private static final int ROUND_DEGREE = 360;
    public static final int TYPE_BACK_CAMERA = 0;
    public static final int TYPE_FRONT_CAMERA = 1;
    public static final int TYPE_BACK_SECOND_CAMERA = 2;
    public static final int TYPE_FRONT_SECOND_CAMERA = 3;
    public static final int TYPE_CAMERA_INVALID = -1;
    public static final int TYPE_CAMERA_FLASH = 10;

    public static final int TYPE_16_9 = 1;
    public static final int TYPE_4_3 = 2;
    public static final int TYPE_1_1 = 3;
    public static final int TYPE_18_9 = 4;
    public static final int TYPE_19_9 = 5;

    public static final float RATIO_1_1 = 1.0f;
    public static final float RATIO_4_3 = 4.0f / 3.0f;
    public static final float RATIO_16_9 = 16.0f / 9.0f;
    public static final float RATIO_19_9 = 19.0f / 9.0f;
    public static final float RATIO_18_9 = 18.0f / 9.0f;

    // Check if the screen is long.
    public static boolean isLongScreen(Context context) {
        // With a null context both sizes are -1, so the ratio is 1.0 and the result is false. A
        // 1080x2340 screen gives about 2.17, which is above 16:9 (about 1.78), so it counts as
        // long.
        int width = getScreenWidth(context);
        int height = getScreenHeight(context);
        return ((float) height) / width > RATIO_16_9;
    }

    public static int getScreenWidth(Context context) {
        if (context == null) {
            return CAMERA_INVALID_ID;
        }
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight(Context context) {
        if (context == null) {
            return CAMERA_INVALID_ID;
        }
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    /**
     * degrees is the display rotation, and the result is the angle for setDisplayOrientation. A
     * negative id returns 0 without querying, and an id past the last camera uses camera 0's info.
     * Example: a front camera mounted at 270 with degrees 0 gives (270+0)%360 = 270, then
     * (360-270)%360 = 90.
     */
    public static int getDisplayOrientation(int degrees,	int cameraId) {
        // See android.hardware.Camera.setDisplayOrientation for documentation.
        int result = 0;
        if (cameraId < 0) {
            return result;
        }
        Camera.CameraInfo info = new Camera.CameraInfo();
        if (cameraId <= Camera.getNumberOfCameras() - 1) {
            Camera.getCameraInfo(cameraId, info);
        } else {
            Camera.getCameraInfo(0, info);
        }
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            result = (info.orientation + degrees) % ROUND_DEGREE;
            result = (ROUND_DEGREE - result) % ROUND_DEGREE;  // compensate the mirror
        } else {  // back-facing
            // Adding 360 before the modulo keeps the result non-negative, e.g. mount 0 and degrees
            // 270 give (0-270+360)%360 = 90.
            result = (info.orientation - degrees + ROUND_DEGREE) % ROUND_DEGREE;
        }
        return result;
    }

    /**
     * Any code other than the five TYPE_ ratio codes, including TYPE_CAMERA_INVALID, falls back to
     * 16:9.
     */
    public static float getRatio(int type) {
        float ratio;
        switch (type) {
            case TYPE_1_1:
                ratio = RATIO_1_1;
                break;
            case TYPE_4_3:
                ratio = RATIO_4_3;
                break;
            case TYPE_16_9:
                ratio = RATIO_16_9;
                break;
            case TYPE_18_9:
                ratio = RATIO_18_9;
                break;
            case TYPE_19_9:
                ratio = RATIO_19_9;
                break;
            default:
                ratio = RATIO_16_9;
                break;
        }
        return ratio;
    }

    public static boolean isMTKPlatform() {
        return false;
    }

    public static boolean isFrontCamera(int cameraId) {
        // Ids outside 0..count-1 return false before getCameraInfo is called.
        int numberOfCameras = Camera.getNumberOfCameras();
        if ((cameraId < 0) || (cameraId >= numberOfCameras)) {
            return false;
        }
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        return (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT);
    }

    /**
     * Reads the ParameterWrapper singleton, so it returns null while that wrapper holds no
     * parameters (before init or after release).
     */
    public static List<String> getSupportedFocusMode() {
        return ParameterWrapper.getInstance().getSupportFocusModes();
    }
}
