/*
 * Drives an android.hardware.Camera through a CameraManager.CameraProxy and tracks two int states,
 * one for the device lifecycle and one for focus. openCamera and reOpenCamera hand the
 * open-and-start-preview sequence to an OpenCameraThread. switchCamera hands release-then-open of
 * another id to a SwitchCameraThread. onPause joins any pending open and then closes on the
 * calling thread. The worker threads and the close path configure the shared ParameterWrapper
 * singleton and notify the CameraCallback around each step. autoFocus, cancelFocus and stopPreview
 * act on the camera only while one is held and the state is STATE_DEVICE_PREVIEW_STARTED.
 */
package com.ixlalor.healthcheck.categories.healthcamera;

import android.content.Context;
import android.hardware.Camera;
import android.view.SurfaceHolder;

import com.ixlalor.healthcheck.util.ColorLog;

import java.util.List;

public class CameraPresentation {

    private static final String TAG = "CameraPresentation";

    /**
     * Device lifecycle states. An open moves NOT_INIT → OPEN_CAMERA → INIT → PREVIEW_STARTING →
     * PREVIEW_STARTED. onPause moves through CLOSE_CAMERA and PREVIEW_STOPPED back to NOT_INIT,
     * and a switch passes through SWITCH_CAMERA, PREVIEW_STOPPED and NOT_INIT before repeating the
     * open steps.
     */
    public static final int STATE_DEVICE_NOT_INIT = 100;
    public static final int STATE_DEVICE_INIT = 101;
    public static final int STATE_DEVICE_PREVIEW_STOPPED = 102;
    public static final int STATE_DEVICE_PREVIEW_STARTING = 103;
    public static final int STATE_DEVICE_PREVIEW_STARTED = 104;
    public static final int STATE_DEVICE_SWITCH_CAMERA = 105;
    public static final int STATE_DEVICE_OPEN_CAMERA = 106;
    public static final int STATE_DEVICE_CLOSE_CAMERA = 107;

    /**
     * Focus states, kept in a separate range from the device states. They are written by
     * autoFocus, cancelFocus and the two default focus callbacks, and read through getFocusState.
     */
    public static final int STATE_FOCUS_IDLE = 201;
    public static final int STATE_FOCUS_FOCUSING = 202;
    public static final int STATE_FOCUS_SUCCESS = 203;
    public static final int STATE_FOCUS_FAIL = 204;

    /**
     * -1 means no camera id is held; a close and a failed open both reset it to -1.
     */
    private int mCameraId = -1;
    /**
     * Target of a pending switch, written under mCloseCameraLock and reset to -1 once the switch
     * has opened that camera.
     */
    private int mNextCameraId = -1;

    private CameraCallback mCameraCallback = null;
    private CameraManager.CameraProxy mCamera = null;
    private SurfaceHolder mSurfaceHolder = null;

    private int mCameraDeviceState = STATE_DEVICE_NOT_INIT;
    private int mFocusState = STATE_FOCUS_IDLE;

    /**
     * These callbacks keep mFocusState current. The move callback is registered on each camera the
     * worker threads open.
     */
    private DefaultAutoFocusCallback mAutoFocusCallback = new DefaultAutoFocusCallback();
    private DefaultAutoFocusMoveCallback mAutoFocusMoveCallback = new DefaultAutoFocusMoveCallback();
    private Camera.AutoFocusMoveCallback mUserAutoFocusMoveCallback = null;

    /**
     * Non-null while an open is in flight, so openCamera refuses to start a second one and onPause
     * knows to join it. A successful or failed run of the thread clears it itself.
     */
    private OpenCameraThread mOpenCameraThread = null;

    /**
     * Held by onPause's close and by the whole of a SwitchCameraThread run, so neither releases
     * the camera while the other is part way through.
     */
    private Object mCloseCameraLock = new Object();

    public CameraPresentation(Context context, CameraCallback cameraCallback) {
        this(context, cameraCallback, null);
    }

    /**
     * Only stores the callbacks; no camera is opened until openCamera. The optional move callback
     * receives every continuous-focus move event after mFocusState has been updated.
     */
    public CameraPresentation(Context context, CameraCallback cameraCallback, Camera.AutoFocusMoveCallback autoFocusMoveCallback) {
        mCameraCallback = cameraCallback;
        mUserAutoFocusMoveCallback = autoFocusMoveCallback;
    }

    public void onResume() {
        ColorLog.v(TAG, "onResume");
    }

    /**
     * Joins the open thread first, so the close cannot run while that thread is still assigning
     * mCamera or starting preview. As a result, the caller blocks until any startPreviewSync in
     * flight has finished.
     */
    public void onPause() {
        ColorLog.v(TAG, "onPause");
        waitOpenCameraThread();
        ParameterWrapper.getInstance().release();
        synchronized (mCloseCameraLock) {
            closeCamera();
        }
    }

    public void onDestroy() {
        ColorLog.v(TAG, "onDestroy");
    }

    public int getFocusState() {
        return mFocusState;
    }

    /**
     * mFocusState becomes FOCUSING before the guard, so getFocusState reports FOCUSING even when
     * the request returns without reaching the camera.
     */
    public void autoFocus(List<Camera.Area> meteringAreas, Camera.AutoFocusCallback cb) {
        ColorLog.v(TAG, "autoFocus");

        mFocusState = STATE_FOCUS_FOCUSING;
        if (mCamera == null || mCameraDeviceState != STATE_DEVICE_PREVIEW_STARTED) {
            return;
        }

        // Switches to a single auto-focus scan. The metering areas are applied only when the
        // device reports at least one focus area, and updateParameters pushes both settings
        // together.
        ParameterWrapper.getInstance().setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
        if (ParameterWrapper.getInstance().getMaxNumFocusAreas() > 0) {
            ParameterWrapper.getInstance().setFocusAreas(meteringAreas);
        }
        ParameterWrapper.getInstance().updateParameters();
        // The wrapper forwards the result only when cb is non-null. With the one-argument
        // overload, cb is DefaultAutoFocusCallback, which records SUCCESS or FAIL.
        mCamera.autoFocus(new Camera.AutoFocusCallback() {
            @Override
            public void onAutoFocus(boolean success, Camera camera) {
                if (cb != null) {
                    cb.onAutoFocus(success, camera);
                }
            }
        });
    }

    public void autoFocus(List<Camera.Area> meteringAreas) {
        autoFocus(meteringAreas, mAutoFocusCallback);
    }

    /**
     * Undoes autoFocus: it cancels the scan, returns to continuous-picture mode and re-registers
     * the move callback, so continuous focus events update mFocusState again.
     */
    public void cancelFocus() {
        ColorLog.v(TAG, "cancelFocus");
        mFocusState = STATE_FOCUS_IDLE;
        if (mCamera == null || mCameraDeviceState != STATE_DEVICE_PREVIEW_STARTED) {
            return;
        }
        mCamera.cancelAutoFocus();
        ParameterWrapper.getInstance().setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        ParameterWrapper.getInstance().updateParameters();
        mCamera.setAutoFocusMoveCallback(mAutoFocusMoveCallback);
    }

    public int getCameraDeviceState() {
        return mCameraDeviceState;
    }

    /**
     * Silently returns, without calling onFailOpenCamera, when the id is already current, no
     * holder is given, a camera is held, the state is not NOT_INIT, or an open is pending. For
     * example, after onPause the id is -1 and the state is NOT_INIT, so openCamera(0, holder)
     * proceeds.
     */
    public void openCamera(int cameraId, SurfaceHolder surfaceHolder) {
        ColorLog.v(TAG, "openCamera, id: " + cameraId + ", mCameraId: " + mCameraId + ", holder: " + surfaceHolder + ", mCamera: " + mCamera + ", mCameraDeviceState: " + mCameraDeviceState);

        if (cameraId == mCameraId
                || surfaceHolder == null
                || mCamera != null
                || mCameraDeviceState != STATE_DEVICE_NOT_INIT
                || mOpenCameraThread != null) {
            ColorLog.e(TAG, "openCamera, no need to open camera, so return");
            return;
        }
        // Set before the thread starts because OpenCameraThread reads mCameraId and mSurfaceHolder
        // rather than taking arguments.
        mCameraId = cameraId;
        mSurfaceHolder = surfaceHolder;
        mCameraDeviceState = STATE_DEVICE_OPEN_CAMERA;
        mOpenCameraThread = new OpenCameraThread();
        mOpenCameraThread.start();
    }

    /**
     * This reopens the same mCameraId on the same holder. OpenCameraThread releases the existing
     * camera first, so this is allowed only while a preview is running. The state leaves
     * STATE_DEVICE_PREVIEW_STARTED at once, so a second call before the reopen ends is refused.
     */
    public void reOpenCamera() {
        if (mCamera == null || mCameraId == -1 || mSurfaceHolder == null || mCameraDeviceState != STATE_DEVICE_PREVIEW_STARTED) {
            ColorLog.e(TAG, "reOpenCamera, mCamera: " + mCamera + ", mCameraId: " + mCameraId + ", mSurfaceHolder: " + mSurfaceHolder + ", mCameraDeviceState: " + mCameraDeviceState);
            return;
        }
        ColorLog.v(TAG, "reOpenCamera");
        mCameraDeviceState = STATE_DEVICE_OPEN_CAMERA;
        mOpenCameraThread = new OpenCameraThread();
        mOpenCameraThread.start();
    }

    /**
     * Needs a running preview, a holder and a different id; each refusal is reported through
     * onFailOpenCamera.
     */
    public void switchCamera(int nextCameraId) {
        if (nextCameraId == mCameraId || mSurfaceHolder == null || mCameraDeviceState != STATE_DEVICE_PREVIEW_STARTED) {
            ColorLog.e(TAG, "switchCamera, before cameraId: " + mCameraId + ", next cameraId: " + nextCameraId + ", mSurfaceHolder: " + mSurfaceHolder + ", mCameraDeviceState: " + mCameraDeviceState);
            mCameraCallback.onFailOpenCamera();
            return;
        }
        ColorLog.v(TAG, "switchCamera");
        // Written under the lock so it cannot change while a SwitchCameraThread holds the lock and
        // reads it.
        synchronized (mCloseCameraLock) {
            mNextCameraId = nextCameraId;
        }
        mCameraDeviceState = STATE_DEVICE_SWITCH_CAMERA;
        new SwitchCameraThread().start();
    }

    /**
     * Called from onPause under mCloseCameraLock. It does nothing when neither a camera nor an id
     * is held, such as after an earlier close.
     */
    private void closeCamera() {
        if (mCamera == null && mCameraId == -1) {
            ColorLog.e(TAG, "closeCamera, mCamera: " + mCamera + ", mCameraId: " + mCameraId + ", mCameraDeviceState: " + mCameraDeviceState);
            return;
        }
        ColorLog.v(TAG, "closeCamera");
        mCameraDeviceState = STATE_DEVICE_CLOSE_CAMERA;
        closeCameraInMainThread();
    }

    /**
     * Copies the field to a local because a successful OpenCameraThread clears mOpenCameraThread
     * itself, and join still needs the reference. An interrupt while waiting is rethrown as a
     * RuntimeException.
     */
    private void waitOpenCameraThread() {
        try {
            OpenCameraThread openCameraThread = mOpenCameraThread;
            if (openCameraThread != null) {
                ColorLog.v(TAG, "waitOpenCameraThread, mOpenCameraThread.join()");
                openCameraThread.join();
                mOpenCameraThread = null;
            }
        } catch (InterruptedException e) {
            throw new RuntimeException("waitOpenCameraThread, e: " + e);
        }
    }

    /**
     * Restarts a running preview by stopping it first. beforeStartPreview lets the callback adjust
     * ParameterWrapper before startPreviewSync, and afterStartPreview runs once the preview is up.
     */
    public void startPreview() {
        ColorLog.v(TAG, "startPreview, mCameraDeviceState: " + mCameraDeviceState + ", mCamera: " + mCamera);
        if (mCamera == null) {
            return;
        }
        if (mCameraDeviceState == STATE_DEVICE_PREVIEW_STARTED) {
            stopPreview();
            mCameraDeviceState = STATE_DEVICE_PREVIEW_STOPPED;
        }
        mCameraDeviceState = STATE_DEVICE_PREVIEW_STARTING;
        if (mCameraCallback != null) {
            mCameraCallback.beforeStartPreview(ParameterWrapper.getInstance(), mCameraId);
        }

        mCamera.startPreviewSync();

        mCameraDeviceState = STATE_DEVICE_PREVIEW_STARTED;
        if (mCameraCallback != null) {
            mCameraCallback.afterStartPreview(mCamera);
        }
    }

    /**
     * Only a running preview is stopped; in any other state the call does nothing.
     */
    public void stopPreview() {
        ColorLog.v(TAG, "stopPreview, mCameraDeviceState: " + mCameraDeviceState + ", mCamera: " + mCamera);
        if (mCamera == null || mCameraDeviceState != STATE_DEVICE_PREVIEW_STARTED) {
            return;
        }

        mCamera.stopPreview();
        mCameraDeviceState = STATE_DEVICE_PREVIEW_STOPPED;
    }

    /**
     * No state check here: the mode is written through the wrapper and pushed at once.
     */
    public void setFlashMode(String  flashMode) {
        ParameterWrapper.getInstance().setFlashMode(flashMode);
        ParameterWrapper.getInstance().updateParameters();
    }

    /**
     * Stops preview unless it is already stopped, releases the camera, then resets the wrapper,
     * state, holder and id. The empty holder is what a later SwitchCameraThread sees, and the -1
     * id lets openCamera accept any id again.
     */
    private void closeCameraInMainThread() {
        ColorLog.v(TAG, "closeCameraInMainThread, mCameraId: " + mCameraId);
        if (mCameraDeviceState != STATE_DEVICE_PREVIEW_STOPPED && mCamera != null) {
            ColorLog.v(TAG, "closeCameraInMainThread, stopPreview");
            if (mCameraCallback != null) {
                mCameraCallback.beforeStopPreview(ParameterWrapper.getInstance(), mCameraId);
            }
            mCamera.stopPreview();
            mCameraDeviceState = STATE_DEVICE_PREVIEW_STOPPED;
        }
        if (mCamera != null) {
            ColorLog.v(TAG, "closeCameraInMainThread, camera release");
            mCamera.release();
            mCamera = null;
        }
        ParameterWrapper.getInstance().release();
        mCameraDeviceState = STATE_DEVICE_NOT_INIT;
        mSurfaceHolder = null;
        mCameraId = -1;
        ColorLog.v(TAG, "closeCameraInMainThread, end");
    }

    private static class DefaultShutterCallback implements Camera.ShutterCallback {

        @Override
        public void onShutter() {
            ColorLog.v(TAG, "onShutter");
        }
    }

    /**
     * Used by the one-argument autoFocus to turn a single scan's result into SUCCESS or FAIL.
     */
    private class DefaultAutoFocusCallback implements Camera.AutoFocusCallback {

        @Override
        public void onAutoFocus(boolean success, Camera camera) {
            ColorLog.v(TAG, "onAutoFocus, success: " + success);
            if (success) {
                mFocusState = STATE_FOCUS_SUCCESS;
            } else {
                mFocusState = STATE_FOCUS_FAIL;
            }
        }
    }

    /**
     * Continuous focus reports only start and stop. A start maps to FOCUSING and a stop to
     * SUCCESS, and the event is then passed on to the user callback if one was given.
     */
    private class DefaultAutoFocusMoveCallback implements Camera.AutoFocusMoveCallback {

        @Override
        public void onAutoFocusMoving(boolean start, Camera camera) {
            ColorLog.v(TAG, "onAutoFocusMoving");
            if (start) {
                mFocusState = STATE_FOCUS_FOCUSING;
            } else {
                mFocusState = STATE_FOCUS_SUCCESS;
            }
            if (mUserAutoFocusMoveCallback != null) {
                mUserAutoFocusMoveCallback.onAutoFocusMoving(start, camera);
            }
        }
    }

    /**
     * Performs the open sequence off the caller's thread. It releases any held camera, opens
     * mCameraId, binds the holder, initialises the wrapper and starts preview, notifying the
     * callback between steps.
     */
    private class OpenCameraThread extends Thread {
        @Override
        public void run() {
            ColorLog.v(TAG, "OpenCameraThread, mCameraId: " + mCameraId);

            // Reached through reOpenCamera, where a camera is still held and must be released
            // before the same id is opened again.
            if (mCamera != null) {
                ColorLog.v(TAG, "OpenCameraThread, camera release");
                mCamera.release();
                mCamera = null;
                mCameraDeviceState = STATE_DEVICE_NOT_INIT;
            }
            // Exceptions from cameraOpen are only logged; they leave mCamera null, and the failure
            // branch below handles that.
            try {
                mCamera = CameraManager.instance().cameraOpen(mCameraId);
            } catch (Exception e) {
                ColorLog.e(TAG, "camera open failed");
                e.printStackTrace();
            }

            if (mCamera == null) {
                if (mCameraCallback != null) {
                    mCameraCallback.onFailOpenCamera();
                }
                // Nothing is held, so the id and this thread are cleared and a later openCamera
                // may try again.
                mCameraId = -1;
                mOpenCameraThread = null;
                mCameraDeviceState = STATE_DEVICE_NOT_INIT;
                super.run();
                ColorLog.e(TAG, "OpenCameraThread, cameraOpen fail");
                return;
            }

            // Order matters: the preview display is bound before ParameterWrapper.init and
            // startPreviewSync, and each callback sees the state already advanced to the matching
            // stage.
            if (mSurfaceHolder != null) {
                mCamera.setPreviewDisplaySync(mSurfaceHolder);
                mCameraDeviceState = STATE_DEVICE_INIT;
                if (mCameraCallback != null) {
                    mCameraCallback.afterOpenCamera(mCamera, mCameraId);
                }
                if (mAutoFocusMoveCallback != null) {
                    ColorLog.v(TAG, "OpenCameraThread, setAutoFocusMoveCallback");
                    mCamera.setAutoFocusMoveCallback(mAutoFocusMoveCallback);
                }
                ParameterWrapper.getInstance().init(mCamera);
                mCameraDeviceState = STATE_DEVICE_PREVIEW_STARTING;
                if (mCameraCallback != null) {
                    mCameraCallback.beforeStartPreview(ParameterWrapper.getInstance(), mCameraId);
                }
                ColorLog.v(TAG, "OpenCameraThread, startPreviewSync");
                mCamera.startPreviewSync();
                mCameraDeviceState = STATE_DEVICE_PREVIEW_STARTED;
                if (mCameraCallback != null) {
                    mCameraCallback.afterStartPreview(mCamera);
                }
                // Cleared only after preview has started, so a join in onPause returns only once
                // the whole sequence has finished.
                mOpenCameraThread = null;
                ColorLog.v(TAG, "OpenCameraThread, end");
                super.run();
            } else {
                mCamera.release();
                if (mCameraCallback != null) {
                    mCameraCallback.onFailOpenCamera();
                }
                mCameraDeviceState = STATE_DEVICE_NOT_INIT;
                super.run();
                ColorLog.e(TAG, "OpenCameraThread, mSurfaceHolder is null");
            }
        }
    }

    /**
     * Runs entirely under mCloseCameraLock, so onPause's close waits for the whole
     * release-and-reopen to finish.
     */
    private class SwitchCameraThread extends Thread {
        @Override
        public void run() {
            synchronized (mCloseCameraLock) {
                ColorLog.v(TAG, "SwitchCameraThread, mCameraId: " + mCameraId + ", mNextCameraId: " + mNextCameraId);
                // A target equal to the current id leaves everything untouched.
                if (mNextCameraId == mCameraId) {
                    super.run();
                    return;
                }
                // Preview is stopped only if it is not already stopped. The move callback is
                // detached before release, so no focus event arrives from a camera being closed.
                if (mCameraDeviceState != STATE_DEVICE_PREVIEW_STOPPED && mCamera != null) {
                    ColorLog.v(TAG, "SwitchCameraThread, stop preview");
                    if (mCameraCallback != null) {
                        mCameraCallback.beforeStopPreview(ParameterWrapper.getInstance(), mCameraId);
                    }
                    mCamera.stopPreview();
                }
                mCameraDeviceState = STATE_DEVICE_PREVIEW_STOPPED;
                if (mCamera != null) {
                    ColorLog.v(TAG, "SwitchCameraThread, camera release");
                    mCamera.setAutoFocusMoveCallback(null);
                    mCamera.release();
                    mCamera = null;
                }
                ParameterWrapper.getInstance().release();
                mCameraDeviceState = STATE_DEVICE_NOT_INIT;
                ColorLog.v(TAG, "SwitchCameraThread, cameraOpen start");
                try {
                    // Exceptions are logged and leave mCamera null; the old camera has already
                    // been released at this point.
                    mCamera = CameraManager.instance().cameraOpen(mNextCameraId);
                } catch (Exception e) {
                    ColorLog.e(TAG, "camera open failed");
                    e.printStackTrace();
                }
                ColorLog.v(TAG, "SwitchCameraThread, cameraOpen end");
                // On failure mCameraId still holds the previous id while no camera is held, and
                // the state is NOT_INIT.
                if (mCamera == null) {
                    if (mCameraCallback != null) {
                        mCameraCallback.onFailOpenCamera();
                    }
                    mCameraDeviceState = STATE_DEVICE_NOT_INIT;
                    super.run();
                    ColorLog.e(TAG, "SwitchCameraThread, open camera fail");
                    return;
                }

                // The id is committed only after the open succeeds. For example, a switch from 0
                // to 1 sets mCameraId to 1 here and clears the pending target.
                mCameraId = mNextCameraId;
                mNextCameraId = -1;

                // Same order as OpenCameraThread: bind the holder, notify afterOpenCamera, attach
                // the move callback, initialise the wrapper, then start the preview.
                if (mSurfaceHolder != null) {
                    mCamera.setPreviewDisplaySync(mSurfaceHolder);
                    mCameraDeviceState = STATE_DEVICE_INIT;
                    if (mCameraCallback != null) {
                        mCameraCallback.afterOpenCamera(mCamera, mCameraId);
                    }
                    if (mAutoFocusMoveCallback != null) {
                        ColorLog.v(TAG, "SwitchCameraThread, setAutoFocusMoveCallback");
                        mCamera.setAutoFocusMoveCallback(mAutoFocusMoveCallback);
                    }
                    ParameterWrapper.getInstance().init(mCamera);
                    mCameraDeviceState = STATE_DEVICE_PREVIEW_STARTING;
                    if (mCameraCallback != null) {
                        mCameraCallback.beforeStartPreview(ParameterWrapper.getInstance(), mCameraId);
                    }
                    ColorLog.v(TAG, "SwitchCameraThread, startPreviewSync");
                    mCamera.startPreviewSync();
                    mCameraDeviceState = STATE_DEVICE_PREVIEW_STARTED;
                    if (mCameraCallback != null) {
                        mCameraCallback.afterStartPreview(mCamera);
                    }
                    ColorLog.v(TAG, "SwitchCameraThread, end");
                    super.run();
                } else {
                    // A close ran before this switch and emptied the holder, so the new camera is
                    // released and the id reset as that close left them.
                    mCamera.release();
                    mCamera = null;
                    mCameraId = -1;
                    if (mCameraCallback != null) {
                        mCameraCallback.onFailOpenCamera();
                    }
                    mCameraDeviceState = STATE_DEVICE_NOT_INIT;
                    super.run();
                    ColorLog.e(TAG, "mSurfaceHolder is null, switch failed!");
                }
            }
        }
    }
}
