package com.ixlalor.healthcheck.categories.healthcamera;

/**
 * Steps of opening, previewing and closing a camera that CameraPresentation hands to its caller.
 */
public interface CameraCallback {
    void onFailOpenCamera();

    void afterOpenCamera(CameraManager.CameraProxy camera, int cameraId);

    /**
     * The before-hooks receive the parameter wrapper and camera id. The after-hooks receive the
     * camera proxy instead.
     */
    void beforeStartPreview(ParameterWrapper parameterWrapper, int cameraId);

    void afterStartPreview(CameraManager.CameraProxy camera);

    void beforeStopPreview(ParameterWrapper parameterWrapper, int cameraId);

    void beforeTakePicture(ParameterWrapper parameterWrapper, int cameraId);
}
