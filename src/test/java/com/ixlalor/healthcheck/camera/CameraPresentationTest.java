/*
 * Robolectric tests of CameraPresentation's open, switch and pause handling with shadow cameras:
 * each test registers camera infos and builds a presentation whose preview listener adds "preview"
 * or "fail" to a list. Because opening finishes on another thread, the tests poll that list and
 * getCameraDeviceState with CheckFlow.runUntil. The BusyCamera shadow makes Camera.open throw
 * while its flag is set, standing in for a camera in use elsewhere. The tests cover a failed open
 * being retried, a failed switch followed by a pause, and a switch overtaken by a pause, each
 * ending in STATE_DEVICE_NOT_INIT and a camera that can be opened again.
 */
package com.ixlalor.healthcheck.camera;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.hardware.Camera;
import android.view.SurfaceView;

import com.ixlalor.healthcheck.CheckFlow;
import com.ixlalor.healthcheck.categories.healthcamera.CameraManager;
import com.ixlalor.healthcheck.categories.healthcamera.CameraPresentation;
import com.ixlalor.healthcheck.categories.healthcamera.DefaultCameraCallbackImpl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class CameraPresentationTest {

    @Test
    public void opensPreviewsAndClosesTheCamera() {
        Application app = RuntimeEnvironment.getApplication();
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
        // The callbacks can arrive on the camera thread while the test thread reads the list, so a
        // copy-on-write list is used.
        List<String> heard = new CopyOnWriteArrayList<>();
        CameraPresentation camera = presentation(heard);

        camera.openCamera(0, new SurfaceView(app).getHolder());
        CheckFlow.runUntil(() -> heard.contains("preview"), 10_000);
        // A running preview shows as STATE_DEVICE_PREVIEW_STARTED.
        assertEquals(CameraPresentation.STATE_DEVICE_PREVIEW_STARTED, camera.getCameraDeviceState());

        // The running camera is no other camera to switch to.
        camera.switchCamera(0);
        // The switch to the camera already open reports a failure and leaves the preview running.
        assertEquals("[preview, fail]", heard.toString());
        assertEquals(CameraPresentation.STATE_DEVICE_PREVIEW_STARTED, camera.getCameraDeviceState());

        camera.onPause();
        // A pause closes the camera and returns the state to not initialised.
        assertEquals(CameraPresentation.STATE_DEVICE_NOT_INIT, camera.getCameraDeviceState());
    }

    @Test
    public void aFixedFocusCameraKeepsItsFocusMode() {
        Application app = RuntimeEnvironment.getApplication();
        // A fixed-focus front camera: it lists only the fixed focus mode.
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_FRONT);
        // The camera is opened and released here so that its parameters list fixed focus only
        // before the presentation opens it.
        Camera fixed = Camera.open(0);
        Camera.Parameters parameters = fixed.getParameters();
        shadowOf(parameters).setSupportedFocusModes(Camera.Parameters.FOCUS_MODE_FIXED);
        parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_FIXED);
        fixed.setParameters(parameters);
        fixed.release();
        List<String> heard = new CopyOnWriteArrayList<>();
        CameraPresentation camera = presentation(heard);

        camera.openCamera(0, new SurfaceView(app).getHolder());
        CheckFlow.runUntil(() -> heard.contains("preview"), 10_000);
        // The presentation must not change the focus mode when fixed is the only supported mode.
        assertEquals(Camera.Parameters.FOCUS_MODE_FIXED, parameters.getFocusMode());
        camera.onPause();
    }

    @Test
    @Config(shadows = BusyCamera.class)
    public void anOpenThatFailedCanBeTriedAgain() {
        Application app = RuntimeEnvironment.getApplication();
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
        List<String> heard = new CopyOnWriteArrayList<>();
        CameraPresentation camera = presentation(heard);

        // While set, every Camera.open through the shadow throws.
        BusyCamera.busy = true;
        camera.openCamera(0, new SurfaceView(app).getHolder());
        // A failed open must both report "fail" and fall back to STATE_DEVICE_NOT_INIT; otherwise
        // the second open would find a camera still marked as in use.
        CheckFlow.runUntil(() -> heard.contains("fail")
                && camera.getCameraDeviceState() == CameraPresentation.STATE_DEVICE_NOT_INIT, 10_000);
        BusyCamera.busy = false;
        camera.openCamera(0, new SurfaceView(app).getHolder());
        CheckFlow.runUntil(() -> heard.contains("preview"), 10_000);
        // Exactly one failure then one preview, so the retry did not produce extra callbacks.
        assertEquals("[fail, preview]", heard.toString());
        camera.onPause();
    }

    @Test
    @Config(shadows = BusyCamera.class)
    public void afterAFailedSwitchAndAPauseTheCameraOpensAgain() {
        Application app = RuntimeEnvironment.getApplication();
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
        addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT);
        List<String> heard = new CopyOnWriteArrayList<>();
        CameraPresentation camera = presentation(heard);
        camera.openCamera(0, new SurfaceView(app).getHolder());
        CheckFlow.runUntil(() -> heard.contains("preview"), 10_000);

        // The front camera is in use elsewhere, so the switch to it fails.
        BusyCamera.busy = true;
        camera.switchCamera(1);
        CheckFlow.runUntil(() -> heard.contains("fail")
                && camera.getCameraDeviceState() == CameraPresentation.STATE_DEVICE_NOT_INIT, 10_000);
        BusyCamera.busy = false;
        // The pause after the failed switch must leave nothing open, so the next open of camera 0
        // succeeds.
        camera.onPause();
        camera.openCamera(0, new SurfaceView(app).getHolder());
        // Three callbacks: the first preview, the failed switch and the preview after reopening.
        CheckFlow.runUntil(() -> heard.size() == 3, 10_000);
        assertEquals("[preview, fail, preview]", heard.toString());
        camera.onPause();
    }

    @Test
    public void aSwitchOvertakenByAPauseLeavesTheCameraFreeToOpen() {
        Application app = RuntimeEnvironment.getApplication();
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
        addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT);
        List<String> heard = new CopyOnWriteArrayList<>();
        CameraPresentation camera = presentation(heard);
        camera.openCamera(0, new SurfaceView(app).getHolder());
        CheckFlow.runUntil(() -> heard.contains("preview"), 10_000);

        // The pause usually closes the camera before the switch's thread has begun.
        camera.switchCamera(1);
        camera.onPause();
        // Two callbacks: the first preview and whatever the overtaken switch reports, after which
        // the state must be not initialised.
        CheckFlow.runUntil(() -> heard.size() == 2
                && camera.getCameraDeviceState() == CameraPresentation.STATE_DEVICE_NOT_INIT, 10_000);
        // Opening the front camera must work, so the switch's thread left no camera held.
        camera.openCamera(1, new SurfaceView(app).getHolder());
        CheckFlow.runUntil(() -> heard.size() == 3, 10_000);
        assertEquals("preview", heard.get(2));
        camera.onPause();
    }

    /**
     * Registers a camera with the given id and facing so that the shadow's open can return it.
     */
    private static void addCamera(int id, int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        ShadowCamera.addCameraInfo(id, info);
    }

    /** A camera part that notes each preview and each failure in heard. */
    private static CameraPresentation presentation(List<String> heard) {
        Application app = RuntimeEnvironment.getApplication();
        return new CameraPresentation(app, new DefaultCameraCallbackImpl(app,
                new DefaultCameraCallbackImpl.OnPreviewListener() {
                    @Override
                    public void onPreviewDone(CameraManager.CameraProxy proxy) {
                        heard.add("preview");
                    }

                    @Override
                    public void onFailOpenCamera() {
                        heard.add("fail");
                    }
                }));
    }

    /** Robolectric's camera, made busy on demand: an open then fails as one in use elsewhere does. */
    @Implements(Camera.class)
    public static class BusyCamera extends ShadowCamera {
        /**
         * Volatile because the test thread sets it while the presentation's opening thread reads
         * it.
         */
        static volatile boolean busy;

        @Implementation
        protected static Camera open(int cameraId) {
            if (busy) {
                throw new RuntimeException("Fail to connect to camera service");
            }
            return ShadowCamera.open(cameraId);
        }
    }
}
