/*
 * Process-wide holder that stages camera settings in its own fields and writes them to the camera
 * in one batch. init stores the camera proxy and a Camera.Parameters snapshot. The setters record
 * values only while that snapshot exists, and the size, focus and flash setters drop values the
 * camera does not list. updateParameters runs buildParameters, which copies the staged values and
 * extra key/value pairs into the snapshot, sends it to the camera and logs it. The getters read
 * the snapshot, so staged values show there only after updateParameters. release drops the camera
 * and the snapshot.
 */
package com.ixlalor.healthcheck.categories.healthcamera;

import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.text.TextUtils;

import com.ixlalor.healthcheck.util.ColorLog;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ParameterWrapper {
    private static final String TAG = "ParameterWrapper";
    /**
     * Volatile so the double-checked locking in getInstance hands other threads a fully built
     * instance.
     */
    private static volatile ParameterWrapper sInstance = null;

    /**
     * Null before init and after release; then every setter is a no-op and the getters return
     * null, 0 or -1.
     */
    private Camera.Parameters mParameters = null;
    private CameraManager.CameraProxy mCamera = null;
    /**
     * Staged sizes survive init and release, so a new session keeps the last accepted size until
     * another is set.
     */
    private int mPreviewWidth = 0;
    private int mPreviewHeight = 0;
    private int mPictureWidth = 0;
    private int mPictureHeight = 0;
    private String mFocusMode = Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE;
    private String mFlashMode = Camera.Parameters.FLASH_MODE_OFF;
    private StringBuilder mParametersLog = null;
    private int mJpegOrientation = 0;
    private int mJpegQuality = 90;
    private String mBokehMode = "0";
    /**
     * A range is sent only when neither bound is -1.
     */
    private int mMinPreviewFps = INVALID_FPS_VALUE;
    private int mMaxPreviewFps = INVALID_FPS_VALUE;
    private String mRdiMode = "disable";
    private String mSfrMode = "0";

    private String mCapMode = "common";
    private String mZSL = "on";
    private List<Camera.Area> mFocusAreaList = null;
    private int mPictureFormat = ImageFormat.JPEG;
    private String mLedCalibration = null;
    /**
     * Extra pairs added through set; cleared on init and release.
     */
    private Map<String, String> mKeyValueMap = new HashMap<String, String>();

    private static final String BOKEH_MODE = "bokeh-mode";
    private static final String OP_SFR_MODE = "op-sfr-mode";
    private static final String CAP_MODE = "op-cap-mode";
    private static final String LED_CALIBRATION_KEY = "led-calibration";
    private static final String KEY_QC_ZSL = "zsl";
    private static final String KEY_QC_RDI_MODE = "rdi-mode";
    private static final String KEY_MTK_ZSD = "zsd-mode";
    private static final int INVALID_FPS_VALUE = -1;

    private ParameterWrapper() {
    }

    public static ParameterWrapper getInstance() {
        if (sInstance == null) {
            synchronized (ParameterWrapper.class) {
                if (sInstance == null) {
                    sInstance = new ParameterWrapper();
                }
            }
        }
        return sInstance;
    }

    /**
     * camera must not be null, since its parameters are read right away. The proxy is stored under
     * the instance lock that the synchronized updateParameters also takes. Only LED calibration,
     * focus mode and the extra pairs are reset here; other staged values carry over from the
     * previous session.
     */
    public void init(CameraManager.CameraProxy camera) {
        synchronized (this) {
            mCamera = camera;
        }
        mParameters = camera.getParameters();
        mLedCalibration = null;
        mFocusMode = Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE;
        mKeyValueMap.clear();
    }

    public Camera.Size getPreviewSize() {
        if (mParameters != null) {
            return mParameters.getPreviewSize();
        }
        return null;
    }

    public void setPreviewSize(Camera.Size size) {
        // A size the camera does not list, or any call before init, is ignored and the earlier
        // staged size stays. The match is exact, so a listed 1920x1080 does not accept 1080x1920.
        if (mParameters != null && isSupport(size, mParameters.getSupportedPreviewSizes())) {
            mPreviewWidth = size.width;
            mPreviewHeight = size.height;
        }
    }

    public void setPreviewSize(int width, int height) {
        if (mParameters != null && isSupport(width, height, mParameters.getSupportedPreviewSizes())) {
            mPreviewWidth = width;
            mPreviewHeight = height;
        }
    }

    public List<Camera.Size> getSupportedPreviewSizes() {
        if (mParameters == null) {
            return null;
        }
        return mParameters.getSupportedPreviewSizes();
    }

    public void setPictureSize(Camera.Size size) {
        if (mParameters != null && isSupport(size, mParameters.getSupportedPictureSizes())) {
            mPictureWidth = size.width;
            mPictureHeight = size.height;
        }
    }

    public void setPictureSize(int width, int height) {
        if (mParameters != null && isSupport(width, height, mParameters.getSupportedPictureSizes())) {
            mPictureWidth = width;
            mPictureHeight = height;
        }
    }

    public Camera.Size getPictureSize() {
        if (mParameters != null) {
            return mParameters.getPictureSize();
        }
        return null;
    }

    public List<Camera.Size> getSupportedPictureSize() {
        if (mParameters == null) {
            return null;
        }
        return mParameters.getSupportedPictureSizes();
    }

    public void setFocusMode(String mode) {
        // Unlisted or empty modes are ignored; getFocusMode keeps reporting the snapshot's mode
        // until updateParameters writes the staged one.
        if (mParameters != null && isSupport(mode, mParameters.getSupportedFocusModes())) {
            mFocusMode = mode;
        }
    }

    public String getFocusMode() {
        if (mParameters != null) {
            return mParameters.getFocusMode();
        }
        return null;
    }

    public List<String> getSupportFocusModes() {
        if (mParameters != null) {
            return mParameters.getSupportedFocusModes();
        }
        return null;
    }

    public void setFlashMode(String mode) {
        if (mParameters != null && isSupport(mode, mParameters.getSupportedFlashModes())) {
            mFlashMode = mode;
        }
    }

    public String getFlashMode() {
        if (mParameters != null) {
            return mParameters.getFlashMode();
        }
        return null;
    }

    public List<String> getSupportedFlashMode() {
        if (mParameters != null) {
            return mParameters.getSupportedFlashModes();
        }
        return null;
    }

    /**
     * Unlike the size, focus and flash setters, this and the following value setters accept any
     * value once init has run.
     */
    public void setRotation(int orientation) {
        if (mParameters != null) {
            mJpegOrientation = orientation;
        }
    }

    public void setJpegQuality(int quality) {
        if (mParameters != null) {
            mJpegQuality = quality;
        }
    }

    public void setBokehMode(String mode) {
        if (mParameters != null) {
            mBokehMode = mode;
        }
    }

    public void setCapMode(String mode) {
        if (mParameters != null) {
            mCapMode = mode;
        }
    }

    public void setZslMode(String zslMode) {
        if (mParameters != null) {
            mZSL = zslMode;
        }
    }

    public int getMaxNumFocusAreas() {
        if (mParameters != null) {
            return mParameters.getMaxNumFocusAreas();
        }
        return 0;
    }

    public void setFocusAreas(List<Camera.Area> areaList) {
        if (mParameters != null) {
            mFocusAreaList = areaList;
        }
    }

    public void setPictureFormat(int format) {
        if (mParameters != null) {
            mPictureFormat = format;
        }
    }

    public int getPictureFormat() {
        if (mParameters != null) {
            return mParameters.getPictureFormat();
        }
        return -1;
    }

    public void setLedCalibration(String enable) {
        if (mParameters != null) {
            mLedCalibration = enable;
        }
    }

    /**
     * Extra pairs are written after all named settings in buildParameters, so a pair using a key
     * such as "zsl" overrides the staged field. Their order among themselves follows HashMap
     * iteration and is unspecified.
     */
    public void set(String key, String value) {
        if (mParameters != null) {
            mKeyValueMap.put(key, value);
        }
    }

    /**
     * Sends nothing unless both the snapshot and the camera are present.
     */
    public synchronized void updateParameters() {
        if (mParameters != null && mCamera != null) {
            mCamera.setParameters(buildParameters());
            logParameters();
        }
    }

    /**
     * Besides what init resets, this also resets the fps bounds and the RDI and SFR modes. Sizes,
     * flash, bokeh, capture mode, ZSL, JPEG rotation and quality, picture format and focus areas
     * stay staged.
     */
    public void release() {
        synchronized (this) {
            mCamera = null;
        }
        mParameters = null;
        mKeyValueMap.clear();
        mLedCalibration = null;
        mMaxPreviewFps = INVALID_FPS_VALUE;
        mMinPreviewFps = INVALID_FPS_VALUE;
        mRdiMode = "disable";
        mSfrMode = "0";
    }

    /**
     * Writes into the snapshot in place and returns that same object, so after updateParameters
     * the getters see these values. Each setting is also appended to a new log builder.
     */
    private Camera.Parameters buildParameters() {
        if (mParameters == null) {
            return null;
        }
        mParametersLog = new StringBuilder();
        mParameters.setPreviewSize(mPreviewWidth, mPreviewHeight);
        mParametersLog.append("preview size: ").append(mPreviewWidth).append("x").append(mPreviewHeight);
        mParameters.setPictureSize(mPictureWidth, mPictureHeight);
        mParametersLog.append(", picture size: ").append(mPictureWidth).append("x").append(mPictureHeight);
        mParameters.setRotation(mJpegOrientation);
        mParametersLog.append(", jpeg orientation: ").append(mJpegOrientation);
        mParameters.setJpegQuality(mJpegQuality);
        mParametersLog.append(", jpeg quality: ").append(mJpegQuality);
        mParameters.setFlashMode(mFlashMode);
        mParametersLog.append(", flash mode: ").append(mFlashMode);
        // A mode the camera does not list, such as the continuous-picture default of init on a
        // fixed-focus camera, is not sent, so the camera keeps its own.
        if (isSupport(mFocusMode, mParameters.getSupportedFocusModes())) {
            mParameters.setFocusMode(mFocusMode);
            mParametersLog.append(", focus mode: ").append(mFocusMode);
        }
        mParameters.set(BOKEH_MODE, mBokehMode);
        mParametersLog.append(", bokeh mode: ").append(mBokehMode);
        mParameters.set(CAP_MODE, mCapMode);
        mParametersLog.append(", cap mode: ").append(mCapMode);
        mParameters.set(KEY_QC_ZSL, mZSL);
        mParametersLog.append(", zsl: ").append(mZSL);
        mParameters.set(KEY_QC_RDI_MODE, mRdiMode);
        mParametersLog.append(", rdi mode: ").append(mRdiMode);
        mParameters.set(OP_SFR_MODE, mSfrMode);
        mParametersLog.append(", sfr mode: ").append(mSfrMode);
        // Camera.Parameters takes these bounds in frames per second times 1000, e.g. 15000 and
        // 30000 for 15 to 30 fps.
        if (mMaxPreviewFps != INVALID_FPS_VALUE && mMinPreviewFps != INVALID_FPS_VALUE) {
            mParameters.setPreviewFpsRange(mMinPreviewFps, mMaxPreviewFps);
            mParametersLog.append(", mMinPreviewFps: ").append(mMinPreviewFps);
            mParametersLog.append(", mMaxPreviewFps: ").append(mMaxPreviewFps);
        }
        // A null or empty area list leaves the snapshot's focus areas as they were.
        if (mFocusAreaList != null && mFocusAreaList.size() > 0) {
            mParameters.setFocusAreas(mFocusAreaList);
            mParametersLog.append(", focus area: ").append(mFocusAreaList.toString());
        }
        mParameters.setPictureFormat(mPictureFormat);
        mParametersLog.append(", picture format: ").append(mPictureFormat);
        if (!TextUtils.isEmpty(mLedCalibration)) {
            mParameters.set(LED_CALIBRATION_KEY, mLedCalibration);
            mParametersLog.append(", led calibration: ").append(mLedCalibration);
        }
        Set<Map.Entry<String, String>> entrySet = mKeyValueMap.entrySet();
        for (Map.Entry<String, String> entry : entrySet) {
            String key = entry.getKey();
            String value = entry.getValue();
            mParameters.set(key, value);
            mParametersLog.append(", ").append(key).append(": ").append(value);
        }
        return mParameters;
    }

    /**
     * Must run after buildParameters, which creates mParametersLog.
     */
    private void logParameters() {
        ColorLog.v(TAG, mParametersLog.toString());
    }

    /**
     * An empty mode, a null list or an empty list gives false; otherwise the mode must equal one
     * entry exactly.
     */
    private boolean isSupport(String mode, List<String> modeList) {
        if (TextUtils.isEmpty(mode) || modeList == null || modeList.size() == 0) {
            return false;
        }
        int count = modeList.size();
        for (int i = 0; i < count; i++) {
            String tmpMode = modeList.get(i);
            if (TextUtils.equals(mode, tmpMode)) {
                return true;
            }
        }
        return false;
    }

    /**
     * A null size is unsupported; otherwise width and height must both equal one listed size.
     */
    private boolean isSupport(Camera.Size size, List<Camera.Size> sizeList) {
        return size != null && isSupport(size.width, size.height, sizeList);
    }

    private boolean isSupport(int width, int height, List<Camera.Size> sizeList) {
        if (sizeList == null || sizeList.size() == 0) {
            return false;
        }
        int count = sizeList.size();
        for (int i = 0; i < count; i++) {
            Camera.Size tmpSize = sizeList.get(i);
            if (width == tmpSize.width && height == tmpSize.height) {
                return true;
            }
        }
        return false;
    }

    /**
     * Stored for the next updateParameters without checking the camera's supported ranges.
     */
    public void setPreviewFpsRange(int minFps, int maxFps) {
        if (mParameters != null) {
            mMaxPreviewFps = maxFps;
            mMinPreviewFps = minFps;
        }
    }

    public void setRdiMode(String rdiMode) {
        if (mParameters != null) {
            mRdiMode = rdiMode;
        }
    }

    public void setSfrMode(String sfrMode) {
        if (mParameters != null) {
            mSfrMode = sfrMode;
        }
    }
}
