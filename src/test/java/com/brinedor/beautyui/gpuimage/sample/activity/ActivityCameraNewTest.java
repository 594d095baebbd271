package com.brinedor.beautyui.gpuimage.sample.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.hardware.Camera;
import android.support.v4.app.Fragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamera;

import jp.co.cyberagent.android.gpuimage.camera.BeautyCameraGLSurfaceView;
import jp.co.cyberagent.android.gpuimage.camera.ShadowJpegCamera;
import unnamed.AppSettings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowJpegCamera.class)
public class ActivityCameraNewTest {

    private ActivityCameraNew activity;
    private BeautyCameraGLSurfaceView cameraView;

    @Before
    public void setUp() {
        ShadowJpegCamera.setUp(Color.RED);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityCameraNew.class)
                .putExtra(ActivityCameraNew.EXTRA_CAPTURE_FRAGMENT, Fragment.class.getName());
        activity = Robolectric.buildActivity(ActivityCameraNew.class, intent).setup().get();
        cameraView = new BeautyCameraGLSurfaceView(activity);
        activity.setCameraView(cameraView);
        cameraView.initCameraPreviewSize(720, 1280);
        cameraView.startPreview();
    }

    @Test
    public void switchCameraTurnsToTheOtherFacingAndTouchFocusFocusesIt() {
        assertTrue(cameraView.isFrontFacing());
        activity.onSwitchCamera();
        assertFalse(cameraView.isFrontFacing());
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        assertTrue(shadowOf(cameraView.getCamera()).isPreviewing());
        activity.onTouchFocus();
        assertTrue(shadowOf(cameraView.getCamera()).hasRequestedAutoFocus());
    }

    @Test
    public void correctTurnsTheCurrentCamerasStoredRotation() {
        activity.onCorrectClick();
        activity.onCorrectClick();
        assertEquals(180, AppSettings.getInt(AppSettings.KEY_FRONT_CAMERA_ROTATION, activity, 0));
        assertEquals(-1, AppSettings.getInt(AppSettings.KEY_BACK_CAMERA_ROTATION, activity, -1));
    }

    @Test
    public void selectPhotoPicksAnImageAndAPhotoReadyFinishesWithItsUri() {
        activity.selectCamPhoto(ActivityCameraNew.SELECT_CAM_PHOTO_USE.FACESWAP_NEW);
        assertEquals(Intent.ACTION_PICK, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
        activity.onPhotoReady(null, "Travel", 0.7f, "file:///photo.jpg", true, true);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("file:///photo.jpg", shadowOf(activity).getResultIntent().getData().toString());
    }
}
