/*
 * Runs every android.hardware.Camera call on one background HandlerThread, owned by a lazily built
 * singleton. cameraOpen opens the device on the calling thread and hands out a CameraProxy. Each
 * proxy method packs its argument into a Message for CameraHandler, then blocks on a
 * ConditionVariable that handleMessage opens once the camera call returns. Caller and handler
 * threads share mCamera, mParameters, mPreviewState and mReconnectException, and results come back
 * through these fields rather than through the message. A one-permit fair semaphore keeps a new
 * cameraOpen waiting until a pending RELEASE has run, and startPreviewSync must run before
 * takePicture, or the picture request is dropped.
 */
package com.ixlalor.healthcheck.categories.healthcamera;

import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.ConditionVariable;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.view.SurfaceHolder;

import com.ixlalor.healthcheck.util.ColorLog;

import java.io.IOException;
import java.util.concurrent.Semaphore;

/**
 * All operations for {@link Camera} are executed in the same thread, so Camera Manager has a handler to
 * process the operation related with the Camera.
 * After each operation sent to the operation thread, use the conditional variable to wait the operation to
 * be finished and then get the result.
 */
public class CameraManager {
    private static final String TAG = "CameraManager";

    /**
     * Message codes for CameraHandler's switch; each value must stay distinct, and RELEASE and
     * GET_PARAMETERS also get handling outside the switch (returning the semaphore permit, and
     * using a per-call signal).
     */
    private static final int RELEASE = 1;
    private static final int RECONNECT = 2;
    private static final int UNLOCK = 3;
    private static final int LOCK = 4;
    private static final int SET_PREVIEW_TEXTURE_SYNC = 5;
    private static final int SET_PREVIEW_DISPLAY_SYNC = 6;
    private static final int START_PREVIEW_SYNC = 9;
    private static final int STOP_PREVIEW = 10;
    private static final int SET_PREVIEW_CALLBACK_WITH_BUFFER = 11;
    private static final int ADD_CALLBACK_BUFFER = 12;
    private static final int AUTO_FOCUS = 13;
    private static final int CANCEL_AUTO_FOCUS = 14;
    private static final int SET_AUTO_FOCUS_MOVE_CALLBACK = 15;
    private static final int SET_DISPLAY_ORIENTATION = 16;
    private static final int SET_ZOOM_CHANGE_LISTENER = 17;
    private static final int SET_FACE_DETECTION_LISTENER = 18;
    private static final int START_FACE_DETECTION = 19;
    private static final int STOP_FACE_DETECTION = 20;
    private static final int SET_ERROR_CALLBACK = 21;
    private static final int SET_PARAMETERS = 22;
    private static final int GET_PARAMETERS = 23;
    private static final int SET_PREVIEW_CALLBACK = 24;
    private static final int TAKE_PICTURE = 30;
    private static final int SET_ONESHOT_PREVIEW_CALLBACK = 27;

    /**
     * Built lazily by instance(); volatile so other threads see the reference once it has been
     * written.
     */
    private static volatile CameraManager sCameraManager;
    private Handler mCameraHandler;
    /**
     * Shared signal for every blocking proxy call except getParameters: the caller closes it,
     * sends a message, and blocks until handleMessage opens it after the camera call. A
     * ConditionVariable stays open until closed again, so closing it first stops a leftover open
     * from an earlier call from letting block() return early.
     */
    private ConditionVariable mSig = new ConditionVariable();

    /**
     * Written by the handler thread on START_PREVIEW_SYNC and STOP_PREVIEW; a TAKE_PICTURE request
     * is dropped while it is 0.
     */
    private int mPreviewState = 0; // 0:stop; 1:start.

    private Camera mCamera;
    private Camera.Parameters mParameters;
    private CameraProxy mCameraProxy;
    /**
     * One fair permit: cameraOpen takes it and gives it back around Camera.open. release() takes
     * it, and only the handler's RELEASE handling gives it back, so an open issued during a
     * release waits until the old camera has been released.
     */
    private Semaphore mContinueOpenCamera = new Semaphore(1, true);

    /**
     * Set on the handler thread while handling RECONNECT, and null on success; reconnect()
     * rethrows it on the caller's thread once the handler signals.
     */
    private IOException mReconnectException;

    /**
     * Starts the dedicated HandlerThread; getLooper() waits for the thread to prepare its looper
     * and returns null if the thread is not alive, which is reported as InstantiationException.
     */
    private CameraManager() throws InstantiationException {
        final HandlerThread handlerThread = new HandlerThread("Camera Handler Thread");
        handlerThread.start();

        final Looper looper = handlerThread.getLooper();
        if (looper == null) {
            throw new InstantiationException();
        }
        mCameraHandler = new CameraHandler(looper);
    }

    /**
     * Returns the single manager, building it and its handler thread on the first call.
     */
    public static CameraManager instance() throws InstantiationException {
        if (sCameraManager == null) {
            // Construct the Camera Manager lazily.
            sCameraManager = new CameraManager();
        }

        return sCameraManager;
    }

    /**
     * Open the Camera, this will occupy the {@link Camera} until {@link CameraManager.CameraProxy#release()}
     * in the valid.
     *
     * @param cameraId the id of the camera.
     * @return the instance of the {@link CameraManager.CameraProxy}
     */
    public CameraProxy cameraOpen(int cameraId) {
        try {
            mContinueOpenCamera.acquire();
            ColorLog.v(TAG, "cameraOpen, Camera.getNumberOfCameras(): " + Camera.getNumberOfCameras() + ", cameraId: "
                    + cameraId);
            // Ids past the last camera fall back to camera 0; with two cameras, id 2 gives 2 <= 1,
            // which is false, so camera 0 is opened.
            if (cameraId <= (Camera.getNumberOfCameras() - 1)) {
                mCamera = Camera.open(cameraId);
            } else {
                mCamera = Camera.open(0);
            }

        } catch (Exception e) {
            // Open failures are only printed; the null check below then decides the result.
            e.printStackTrace();
        } finally {
            mContinueOpenCamera.release();
        }
        // The result depends on mCamera after the attempt: null when no camera is held, otherwise
        // a new proxy that also replaces mCameraProxy.
        if (null == mCamera) {
            return null;
        } else {
            mCameraProxy = new CameraProxy();
            return mCameraProxy;
        }
    }

    public Camera getCamera() {
        return mCamera;
    }

    /**
     * This wrap the raw {@link Camera.PictureCallback} raw, post-view, jpeg for
     * {@link Camera#takePicture(Camera.ShutterCallback, Camera.PictureCallback, Camera.PictureCallback, Camera.PictureCallback)}
     */
    private static class PictureCallbacks {
        Camera.ShutterCallback mShutterCallback;
        Camera.PictureCallback mRawCallback;
        Camera.PictureCallback mPostviewCallback;
        Camera.PictureCallback mJpegCallback;
    }

    /**
     * CameraProxy is same as {@link Camera}, but all the operations will be executed on the camera handler
     * thread; most of them block until the operation has finished.
     */
    public class CameraProxy {
        private CameraProxy() {

        }

        public Camera getCamera() {
            // Locks the manager, the same monitor TAKE_PICTURE holds while checking mCamera and
            // mPreviewState.
            synchronized (CameraManager.this) {
                return mCamera;
            }
        }

        /**
         * Asks the handler thread to release the camera and waits for it. The handler returns the
         * permit taken here after mCamera.release(), or on its null-camera path, so cameraOpen
         * stays blocked until the release is done. If the acquire is interrupted, the permit is
         * given back at once and no RELEASE message is sent.
         */
        public void release() {
            mSig.close();
            try {
                mContinueOpenCamera.acquire();
                mCameraHandler.sendEmptyMessage(RELEASE);
            } catch (InterruptedException e) {
                mContinueOpenCamera.release();
                e.printStackTrace();
            }
            mSig.block();
        }

        /**
         * Runs Camera.reconnect on the handler thread; an IOException there is stored in
         * mReconnectException and rethrown here after the wait.
         */
        public void reconnect() throws IOException {
            mSig.close();
            mCameraHandler.sendEmptyMessage(RECONNECT);
            mSig.block();

            if (mReconnectException != null) {
                throw mReconnectException;
            }
        }

        /** @see Camera#unlock() */
        public void unlock() {
            mSig.close();
            mCameraHandler.sendEmptyMessage(UNLOCK);
            mSig.block();
        }

        /** @see Camera#lock() */
        public void lock() {
            mSig.close();
            mCameraHandler.sendEmptyMessage(LOCK);
            mSig.block();
        }

        /** @see Camera#setPreviewTexture(SurfaceTexture) */
        public void setPreviewTextureSync(SurfaceTexture surfaceTexture) {
            // The same close, send and block sequence as every blocking proxy method, with the
            // SurfaceTexture sent as msg.obj. The handler wraps an IOException from the camera,
            // and handleMessage's catch then swallows it, so the caller returns normally either
            // way.
            mSig.close();
            mCameraHandler.obtainMessage(SET_PREVIEW_TEXTURE_SYNC, surfaceTexture).sendToTarget();
            mSig.block();
        }

        /** @see Camera#setPreviewDisplay(SurfaceHolder) */
        public void setPreviewDisplaySync(SurfaceHolder holder) {
            mSig.close();
            mCameraHandler.obtainMessage(SET_PREVIEW_DISPLAY_SYNC, holder).sendToTarget();
            mSig.block();
        }

        /** @see Camera#startPreview() */
        public void startPreviewSync() {
            mSig.close();
            mCameraHandler.sendEmptyMessage(START_PREVIEW_SYNC);
            mSig.block();
        }

        /** @see Camera#stopPreview()  */
        public void stopPreview() {
            mSig.close();
            mCameraHandler.sendEmptyMessage(STOP_PREVIEW);
            mSig.block();
        }

        /** @see Camera#setPreviewCallback(Camera.PreviewCallback) */
        public void setPreviewCallback(Camera.PreviewCallback callback) {
            mSig.close();
            mCameraHandler.obtainMessage(SET_PREVIEW_CALLBACK, callback).sendToTarget();
            mSig.block();
        }

        /** @see Camera#setPreviewCallbackWithBuffer(android.hardware.Camera.PreviewCallback) */
        public void setPreviewCallbackWithBuffer(Camera.PreviewCallback callback) {
            mSig.close();
            mCameraHandler.obtainMessage(SET_PREVIEW_CALLBACK_WITH_BUFFER, callback).sendToTarget();
            mSig.block();
        }

        /** @see Camera#setOneShotPreviewCallback(Camera.PreviewCallback) */
        public void setOneShotPreviewCallback(Camera.PreviewCallback callback) {
            mSig.close();
            mCameraHandler.obtainMessage(SET_ONESHOT_PREVIEW_CALLBACK, callback).sendToTarget();
            mSig.block();
        }

        /** @see Camera#addCallbackBuffer(byte[])  */
        public void addCallbackBuffer(byte[] callbackBuffer) {
            mSig.close();
            mCameraHandler.obtainMessage(ADD_CALLBACK_BUFFER, callbackBuffer).sendToTarget();
            mSig.block();
        }

        /** @see Camera#autoFocus(android.hardware.Camera.AutoFocusCallback) */
        public void autoFocus(Camera.AutoFocusCallback callback) {
            mSig.close();
            mCameraHandler.obtainMessage(AUTO_FOCUS, callback).sendToTarget();
            mSig.block();
        }

        /** @see Camera#cancelAutoFocus() */
        public void cancelAutoFocus() {
            mSig.close();
            mCameraHandler.sendEmptyMessage(CANCEL_AUTO_FOCUS);
            mSig.block();
        }

        /** @see Camera#setAutoFocusMoveCallback(android.hardware.Camera.AutoFocusMoveCallback) */
        public void setAutoFocusMoveCallback(Camera.AutoFocusMoveCallback callback) {
            mSig.close();
            mCameraHandler.obtainMessage(SET_AUTO_FOCUS_MOVE_CALLBACK, callback).sendToTarget();
            mSig.block();
        }

        /**
         * @see Camera#takePicture(Camera.ShutterCallback, Camera.PictureCallback, Camera.PictureCallback, Camera.PictureCallback)
         */
        public boolean takePicture(Camera.ShutterCallback shutterCallback, Camera.PictureCallback rawCallback,
                                   Camera.PictureCallback postviewCallback, Camera.PictureCallback jpegCallback) {
            // Bundles the four callbacks into one object, since a Message carries a single obj. No
            // wait follows: the method returns true as soon as the message is queued, whether or
            // not the handler later takes the picture.
            PictureCallbacks callbacks = new PictureCallbacks();
            callbacks.mShutterCallback = shutterCallback;
            callbacks.mRawCallback = rawCallback;
            callbacks.mPostviewCallback = postviewCallback;
            callbacks.mJpegCallback = jpegCallback;
            mCameraHandler.obtainMessage(TAKE_PICTURE, callbacks).sendToTarget();
            return true;
        }

        /** @see Camera#setDisplayOrientation(int)  */
        public void setDisplayOrientation(int degrees) {
            mSig.close();
            // The degrees go in arg1, which the SET_DISPLAY_ORIENTATION case reads; arg2 is
            // unused.
            mCameraHandler.obtainMessage(SET_DISPLAY_ORIENTATION, degrees, 0).sendToTarget();
            mSig.block();
        }

        /** @see Camera#setZoomChangeListener(android.hardware.Camera.OnZoomChangeListener) */
        public void setZoomChangeListener(Camera.OnZoomChangeListener listener) {
            mSig.close();
            mCameraHandler.obtainMessage(SET_ZOOM_CHANGE_LISTENER, listener).sendToTarget();
            mSig.block();
        }

        /** @see Camera#setFaceDetectionListener(android.hardware.Camera.FaceDetectionListener) */
        public void setFaceDetectionListener(Camera.FaceDetectionListener listener) {
            mSig.close();
            mCameraHandler.obtainMessage(SET_FACE_DETECTION_LISTENER, listener).sendToTarget();
            mSig.block();
        }

        /** @see Camera#startFaceDetection() */
        public void startFaceDetection() {
            mSig.close();
            mCameraHandler.sendEmptyMessage(START_FACE_DETECTION);
            mSig.block();
        }

        /** @see Camera#stopFaceDetection() */
        public void stopFaceDetection() {
            mSig.close();
            mCameraHandler.sendEmptyMessage(STOP_FACE_DETECTION);
            mSig.block();
        }

        /** @see Camera#setErrorCallback(Camera.ErrorCallback) */
        public void setErrorCallback(Camera.ErrorCallback callback) {
            mSig.close();
            mCameraHandler.obtainMessage(SET_ERROR_CALLBACK, callback).sendToTarget();
            mSig.block();
        }

        /** @see Camera#getParameters() */
        public Camera.Parameters getParameters() {
            // Uses a private ConditionVariable passed as msg.obj instead of mSig; handleMessage
            // opens this one for GET_PARAMETERS, and the result comes back through mParameters.
            ConditionVariable sig = new ConditionVariable();
            sig.close();
            mCameraHandler.obtainMessage(GET_PARAMETERS, sig).sendToTarget();
            sig.block();

            // Read after the wait. When no camera is open the handler skips the query, so this
            // holds whatever mParameters last held, which is null after a release.
            return mParameters;
        }

        /** @see Camera#setParameters(Camera.Parameters) */
        public void setParameters(Camera.Parameters params) {
            mSig.close();
            mCameraHandler.obtainMessage(SET_PARAMETERS, params).sendToTarget();
            mSig.block();
        }
    }

    private class CameraHandler extends Handler {
        CameraHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // Catching every Throwable lets control reach the signalling at the end even when a
            // camera call throws, so the blocked caller is woken; the error itself is only logged.
            try {
                // With no open camera each message does nothing, but its waiter must still be
                // signalled. A RELEASE must also still return the permit that release() took, or
                // the next cameraOpen would block.
                if (mCamera == null) {
                    ColorLog.v(TAG, "handleMessage, mCamera is null, msg: " + msg.what);
                    if (msg.what == GET_PARAMETERS) {
                        final ConditionVariable sig = (ConditionVariable) msg.obj;
                        sig.open();
                    } else {
                        if (msg.what == RELEASE) {
                            mContinueOpenCamera.release();
                        }
                        mSig.open();
                    }
                    return;
                }

                ColorLog.v(TAG, "handleMessage, msg: " + msg.what);
                switch (msg.what) {
                    // Clears the camera, proxy and cached parameters after releasing, so later
                    // messages take the null-camera path above.
                    case RELEASE:
                        mCamera.release();
                        mContinueOpenCamera.release();
                        mCamera = null;
                        mCameraProxy = null;
                        mParameters = null;
                        break;
                    case RECONNECT:
                        // Reset first so that a failure from an earlier reconnect is not rethrown
                        // after a successful one.
                        mReconnectException = null;
                        try {
                            mCamera.reconnect();
                        } catch (IOException e) {
                            mReconnectException = e;
                        }
                        break;
                    case UNLOCK:
                        mCamera.unlock();
                        break;
                    case LOCK:
                        mCamera.lock();
                        break;
                    case SET_PREVIEW_TEXTURE_SYNC:
                        try {
                            mCamera.setPreviewTexture((SurfaceTexture) msg.obj);
                        } catch (IOException e) {
                            throw new RuntimeException(e);
                        }
                        break;
                    case SET_PREVIEW_DISPLAY_SYNC:
                        try {
                            mCamera.setPreviewDisplay((SurfaceHolder) msg.obj);
                        } catch (IOException e) {
                            throw new RuntimeException(e);
                        }
                        break;
                    case START_PREVIEW_SYNC:
                        mCamera.startPreview();
                        // Tracked here so TAKE_PICTURE can tell whether preview has been started.
                        mPreviewState = 1;
                        break;
                    case STOP_PREVIEW:
                        mCamera.stopPreview();
                        mPreviewState = 0;
                        break;
                    case SET_PREVIEW_CALLBACK: {
                        Camera.PreviewCallback cb = (Camera.PreviewCallback) msg.obj;
                        mCamera.setPreviewCallback(cb);
                        break;
                    }
                    case SET_ONESHOT_PREVIEW_CALLBACK: {
                        Camera.PreviewCallback cb = (Camera.PreviewCallback) msg.obj;
                        mCamera.setOneShotPreviewCallback(cb);
                        break;
                    }

                    case SET_PREVIEW_CALLBACK_WITH_BUFFER: {
                        Camera.PreviewCallback cb = (Camera.PreviewCallback) msg.obj;
                        mCamera.setPreviewCallbackWithBuffer(cb);
                        break;
                    }
                    case ADD_CALLBACK_BUFFER:
                        mCamera.addCallbackBuffer((byte[]) msg.obj);
                        break;
                    case AUTO_FOCUS:
                        mCamera.autoFocus((Camera.AutoFocusCallback) msg.obj);
                        break;
                    case CANCEL_AUTO_FOCUS:
                        mCamera.cancelAutoFocus();
                        break;
                    case SET_AUTO_FOCUS_MOVE_CALLBACK:
                        mCamera.setAutoFocusMoveCallback((Camera.AutoFocusMoveCallback) msg.obj);
                        break;
                    case SET_DISPLAY_ORIENTATION:
                        mCamera.setDisplayOrientation(msg.arg1);
                        break;
                    case SET_ZOOM_CHANGE_LISTENER:
                        mCamera.setZoomChangeListener((Camera.OnZoomChangeListener) msg.obj);
                        break;
                    case SET_FACE_DETECTION_LISTENER:
                        mCamera.setFaceDetectionListener((Camera.FaceDetectionListener) msg.obj);
                        break;
                    case START_FACE_DETECTION:
                        mCamera.startFaceDetection();
                        break;
                    case STOP_FACE_DETECTION:
                        mCamera.stopFaceDetection();
                        break;
                    case SET_ERROR_CALLBACK:
                        mCamera.setErrorCallback((Camera.ErrorCallback) msg.obj);
                        break;
                    case SET_PARAMETERS: {
                        Camera.Parameters params = (Camera.Parameters) msg.obj;
                        mCamera.setParameters(params);
                        break;
                    }
                    case GET_PARAMETERS: {
                        mParameters = mCamera.getParameters();
                        break;
                    }
                    case TAKE_PICTURE: {
                        // Checks the state under the manager's monitor, the same one
                        // CameraProxy.getCamera takes.
                        synchronized (CameraManager.this) {
                            if (mCamera == null || mPreviewState == 0) {
                                ColorLog.e(TAG, "handleMessage, mCamera: " + String.valueOf(mCamera) + ", mPreviewState: "
                                        + mPreviewState);
                                // This return skips the signalling at the end; takePicture does
                                // not wait on mSig, so no caller is blocked on it.
                                return;
                            }
                        }
                        PictureCallbacks callbacks = (PictureCallbacks) msg.obj;
                        mCamera.takePicture(callbacks.mShutterCallback, callbacks.mRawCallback,
                                callbacks.mPostviewCallback, callbacks.mJpegCallback);
                        break;
                    }
                    default:
                        break;
                }
            } catch (Throwable ex) {
                ColorLog.e(TAG, "camera handle exception");
            }

            ColorLog.v(TAG, "handleMessage(X), msg: " + msg.what);
            // Wakes the waiter that matches the message: the per-call signal for GET_PARAMETERS,
            // and the shared mSig for every other code.
            if (msg.what == GET_PARAMETERS) {
                final ConditionVariable sig = (ConditionVariable) msg.obj;
                sig.open();
            } else {
                mSig.open();
            }
        }
    }
}
