package com.ixlalor.healthcheck.camera;

import static org.junit.Assert.assertEquals;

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
import org.robolectric.shadows.ShadowCamera;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class CameraPresentationTest {

    @Test
    public void opensPreviewsAndClosesTheCamera() {
        Application app = RuntimeEnvironment.getApplication();
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        List<String> heard = new CopyOnWriteArrayList<>();
        CameraPresentation camera = new CameraPresentation(app, new DefaultCameraCallbackImpl(app,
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

        camera.openCamera(0, new SurfaceView(app).getHolder());
        CheckFlow.runUntil(() -> heard.contains("preview"), 10_000);
        assertEquals(CameraPresentation.STATE_DEVICE_PREVIEW_STARTED, camera.getCameraDeviceState());

        // The running camera is no other camera to switch to.
        camera.switchCamera(0);
        assertEquals("[preview, fail]", heard.toString());
        assertEquals(CameraPresentation.STATE_DEVICE_PREVIEW_STARTED, camera.getCameraDeviceState());

        camera.onPause();
        assertEquals(CameraPresentation.STATE_DEVICE_NOT_INIT, camera.getCameraDeviceState());
    }
}
