/*
 * Default camera lifecycle callback for the health check. It rotates the preview after open, and
 * before preview starts it picks preview and picture sizes and capture settings. It reports open
 * failure or preview completion to an OnPreviewListener. Settings are staged on the
 * ParameterWrapper passed in and reach the camera only when beforeStartPreview ends with
 * updateParameters. Sizes are filtered by the ratio of mPreviewSizeType. Preview then takes the
 * size closest to the screen width, and the picture takes the widest size.
 */
package com.ixlalor.healthcheck.categories.healthcamera;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.text.TextUtils;

import com.ixlalor.healthcheck.util.ColorLog;

import java.util.ArrayList;
import java.util.List;

public class DefaultCameraCallbackImpl implements CameraCallback {
    private static final String TAG = "DefaultCameraCallbackImpl";
    private static final int DEFAULT_JPEG_QUALITY = 90;
    private static final float ASPECT_TOLERANCE = 0.01f;

    /**
     * Size-type code from CameraUtils used for both the preview ratio and the picture ratio; it
     * must be set before beforeStartPreview runs to take effect.
     */
    protected int mPreviewSizeType = CameraUtils.TYPE_16_9;
    /**
     * The value "portrait" also turns bokeh on and forces flash off in beforeStartPreview.
     */
    protected String mCapMode = "common";
    protected String mFocusMode = Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE;

    private Context mContext = null;
    private OnPreviewListener mOnPreviewListener = null;

    private String mFlashMode = Camera.Parameters.FLASH_MODE_OFF;
    private String mZsl = "on";
    private int mPictureFormat = ImageFormat.JPEG;

    public interface OnPreviewListener {
        void onPreviewDone(CameraManager.CameraProxy camera);
        void onFailOpenCamera();
    }

    public DefaultCameraCallbackImpl(Context context, OnPreviewListener listener) {
        mContext = context;
        mOnPreviewListener = listener;
    }

    public void setPreviewSizeType(int type) {
        mPreviewSizeType = type;
    }

    @Override
    public void onFailOpenCamera() {
        ColorLog.e(TAG, "onFailOpenCamera");
        if (mOnPreviewListener != null) {
            mOnPreviewListener.onFailOpenCamera();
        }
    }

    @Override
    public void afterOpenCamera(CameraManager.CameraProxy camera, int cameraId) {
        ColorLog.v(TAG, "afterOpenCamera");
        if (camera != null) {
            // Passes a display rotation of 0, so the preview is oriented for the device's natural
            // orientation.
            camera.setDisplayOrientation(CameraUtils.getDisplayOrientation(0, cameraId));
        }
    }

    @Override
    public void beforeStartPreview(ParameterWrapper parameterWrapper, int cameraId) {
        if (parameterWrapper == null) {
            return;
        }
        ColorLog.v(TAG, "beforeStartPreview, cameraId: " + cameraId);
        // The wrapper keeps a size only if it exactly matches a listed one, and a null choice here
        // skips the call, so the wrapper's earlier size stays staged.
        List<Camera.Size> supportPreviewSizeList = parameterWrapper.getSupportedPreviewSizes();
        Camera.Size optimalPreviewSize = getPreviewSize(cameraId, mPreviewSizeType, supportPreviewSizeList);
        if (optimalPreviewSize != null) {
            parameterWrapper.setPreviewSize(optimalPreviewSize.width, optimalPreviewSize.height);
        }

        List<Camera.Size> supportPictureSizeList = parameterWrapper.getSupportedPictureSize();
        Camera.Size optimalPictureSize = getPictureSize(cameraId, mPreviewSizeType, supportPictureSizeList);
        if (optimalPictureSize != null) {
            parameterWrapper.setPictureSize(optimalPictureSize.width, optimalPictureSize.height);
        }
        if (!TextUtils.isEmpty(mCapMode)) {
            parameterWrapper.setCapMode(mCapMode);
        }
        if (TextUtils.equals(mCapMode, "portrait")) {
            parameterWrapper.setBokehMode("1");
        } else {
            parameterWrapper.setBokehMode("0");
        }
        if (!TextUtils.isEmpty(mZsl)) {
            parameterWrapper.setZslMode(mZsl);
        }
        parameterWrapper.setPictureFormat(mPictureFormat);
        if (TextUtils.equals(mCapMode, "portrait")) {
            parameterWrapper.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
        } else {
            parameterWrapper.setFlashMode(mFlashMode);
        }
        if (CameraUtils.isMTKPlatform()) {
            ColorLog.v(TAG, "beforeStartPreview, mtk");
            if (CameraUtils.isFrontCamera(cameraId)) {
                parameterWrapper.setFocusMode(Camera.Parameters.FOCUS_MODE_FIXED);
            } else {
                List<String> supportedFocusModeList = CameraUtils.getSupportedFocusMode();
                if (supportedFocusModeList != null && supportedFocusModeList.size() == 1
                        && supportedFocusModeList.contains(Camera.Parameters.FOCUS_MODE_FIXED)) {
                    ColorLog.v(TAG, "beforeStartPreview, focus mode is only support FOCUS_MODE_FIXED");
                    parameterWrapper.setFocusMode(Camera.Parameters.FOCUS_MODE_FIXED);
                } else {
                    parameterWrapper.setFocusMode(mFocusMode);
                }
            }
        } else {
            parameterWrapper.setFocusMode(mFocusMode);
        }
        // Sends every staged value to the camera in one call; without it none of the settings
        // above are applied.
        parameterWrapper.updateParameters();
    }

    @Override
    public void afterStartPreview(CameraManager.CameraProxy camera) {
        ColorLog.v(TAG, "afterStartPreview");
        if (mOnPreviewListener != null) {
            mOnPreviewListener.onPreviewDone(camera);
        }
    }

    @Override
    public void beforeStopPreview(ParameterWrapper parameterWrapper, int cameraId) {

    }

    @Override
    public void beforeTakePicture(ParameterWrapper parameterWrapper, int cameraId) {
    }

    /**
     * cameraId is not used by these defaults; a subclass can override them to choose sizes per
     * camera.
     */
    protected Camera.Size getPreviewSize(int cameraId, int type, List<Camera.Size> supportPreviewSizeList) {
        return findOptimalSize(true, type, supportPreviewSizeList);
    }

    protected Camera.Size getPictureSize(int cameraId, int type, List<Camera.Size> supportPictureSizeList) {
        return findOptimalSize(false, type, supportPictureSizeList);
    }

    /**
     * Returns null only for a null or empty list. For 16:9 with 1440x1080, 1280x720 and 1920x1080,
     * 1440/1080 is about 1.33 and is dropped. Both others are within 0.01 of 1.78 and are kept.
     */
    private Camera.Size findOptimalSize(boolean isPreview, int type, List<Camera.Size> sizeList) {
        if (sizeList == null || sizeList.size() == 0) {
            return null;
        }
        List<Camera.Size> typeSize = new ArrayList<Camera.Size>();
        float ratio = CameraUtils.getRatio(type);
        ColorLog.v(TAG, "findOptimalSize, ratio: " + ratio);
        for (Camera.Size size : sizeList) {
            if (Math.abs((float) size.width / size.height - ratio) < ASPECT_TOLERANCE) {
                typeSize.add(size);
            }
        }
        if (typeSize.size() == 0) {
            // When no size matches the ratio, the first listed size is used whatever its shape.
            return sizeList.get(0);
        }
        Camera.Size optimalSize;
        if (isPreview) {
            // Preview takes the kept size whose height is closest to the screen width. With a
            // 1080-pixel-wide screen, 1280x720 has gap 360 and 1920x1080 gap 0, so 1920x1080 wins.
            // The strict comparison keeps the earlier size on a tie.
            int width = CameraUtils.getScreenWidth(mContext);
            int gap = Math.abs(typeSize.get(0).height - width);
            optimalSize = typeSize.get(0);
            for (Camera.Size size : typeSize) {
                int tmpGap = Math.abs(size.height - width);
                if (gap > tmpGap) {
                    gap = tmpGap;
                    optimalSize = size;
                }
            }
        } else {
            // Pictures take the widest kept size, again keeping the earlier one when widths are
            // equal.
            optimalSize = typeSize.get(0);
            for (Camera.Size size : typeSize) {
                if (optimalSize.width < size.width) {
                    optimalSize = size;
                }
            }
        }
        return optimalSize;
    }
}
