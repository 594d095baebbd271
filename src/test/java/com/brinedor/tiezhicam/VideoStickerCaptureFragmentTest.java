/*
 * Robolectric tests drive ActivityCameraNew hosting the VideoStickerCaptureFragment over
 * ShadowJpegCamera, covering capture, tap-to-capture, failed captures, album picks, the top camera
 * buttons, resume rotation and the video encoder handoff. start() must run first in each test,
 * because it primes the shadow camera, launches the activity and looks up the camera view that the
 * other helpers use. click() and tap() drain the main looper afterwards, so work the fragment
 * posts there has run before a test asserts.
 */
package com.brinedor.tiezhicam;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.opengl.EGLContext;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;

import com.brinedor.beautyui.gpuimage.sample.activity.ActivityCameraNew;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import jp.co.cyberagent.android.gpuimage.Rotation;
import jp.co.cyberagent.android.gpuimage.camera.BeautyCameraGLSurfaceView;
import jp.co.cyberagent.android.gpuimage.camera.ShadowJpegCamera;
import jp.co.cyberagent.android.gpuimage.grafika.GPUImageBeautyFilterFactory;
import snapchat.msqrd.instagram.face.swap.video.camera.stickers.R;
import unnamed.AppSettings;
import unnamed.CameraRender;
import unnamed.DeviceInfo;
import unnamed.HeldSaver;
import unnamed.VideoEncoder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowJpegCamera.class)
public class VideoStickerCaptureFragmentTest {

    /**
     * Kept so tests can drive the lifecycle (pause, resume, destroy) of the launched activity.
     */
    private ActivityController<ActivityCameraNew> controller;
    private ActivityCameraNew activity;
    private BeautyCameraGLSurfaceView cameraView;

    /**
     * Primes the shadow camera with blue before the activity is built. A second call replaces
     * activity and cameraView with a fresh launch, which is how a changed setting gets read.
     */
    private void start() {
        ShadowJpegCamera.setUp(Color.BLUE);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityCameraNew.class)
                .putExtra(ActivityCameraNew.EXTRA_CAPTURE_FRAGMENT, "VideoStickerCaptureFragment");
        controller = Robolectric.buildActivity(ActivityCameraNew.class, intent).setup();
        activity = controller.get();
        cameraView = activity.findViewById(R.id.cameraPreview_surfaceView);
    }

    /**
     * Idling right after the click runs whatever the click posted to the main looper before the
     * caller asserts.
     */
    private void click(int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Down and up at the same point 50 ms apart make a tap. Advancing the looper clock by one
     * second then lets delayed work posted by the tap run.
     */
    private void tap() {
        long t = SystemClock.uptimeMillis();
        cameraView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 200, 0));
        cameraView.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 100, 200, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /**
     * Reads the preview state from the shadow of whatever camera the view currently holds.
     */
    private boolean previewing() {
        return shadowOf(cameraView.getCamera()).isPreviewing();
    }

    @Test
    public void captureStopsThePreviewSavesThePictureAndHandsItToTheHost() throws Exception {
        start();
        click(R.id.btn_sticker_capture);
        // The activity finishes later, once the saved result comes back, so the loop polls up to
        // 100 times 20 ms apart (about 2 s), idling the looper each time.
        for (int i = 0; i < 100 && !activity.isFinishing(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The expected path is resolved the same way as the fragment's. Comparing both the URI and
        // the bytes shows the JPEG reached the host written byte for byte.
        File file = new File(DeviceInfo.getStoragePath(activity, "camphoto.bat"));
        assertEquals(Uri.fromFile(file), shadowOf(activity).getResultIntent().getData());
        assertArrayEquals(ShadowJpegCamera.jpeg, Files.readAllBytes(file.toPath()));
        assertFalse(previewing());
        assertEquals(View.GONE, activity.findViewById(R.id.waittingContainer).getVisibility());
    }

    @Test
    public void leavingWhileThePhotoIsSavedCrashesNothing() throws Exception {
        // The saver is released only after the activity is destroyed, so the save completes
        // against a dead host. An empty crashes list ("[]") means nothing failed on that path.
        try (HeldSaver saver = new HeldSaver()) {
            start();
            click(R.id.btn_sticker_capture);
            controller.pause().stop().destroy();
            saver.release();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("[]", saver.crashes.toString());
        }
    }

    @Test
    public void tapCapturesOnlyWithTouchTakeOn() {
        start();
        // With the default setting a tap takes no photo. The second start() relaunches so the
        // fragment picks up the enabled KEY_TAP_SCREEN_CAPTURE.
        tap();
        assertFalse(cameraView.getIsTakingPhoto());
        AppSettings.putBoolean(AppSettings.KEY_TAP_SCREEN_CAPTURE, activity, true);
        start();
        tap();
        assertTrue(cameraView.getIsTakingPhoto());
        assertFalse(previewing());
    }

    @Test
    public void captureWithoutStorageOrOfNoImageRestartsThePreview() {
        start();
        // MEDIA_UNKNOWN makes storage unavailable. Next, three bytes that are not an image are
        // returned as the picture; both failures must restart the preview without finishing the
        // activity.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNKNOWN);
        click(R.id.btn_sticker_capture);
        assertEquals("no sdcard!", ShadowToast.getTextOfLatestToast());
        assertPreviewRestarted();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowJpegCamera.jpeg = new byte[] {1, 2, 3};
        click(R.id.btn_sticker_capture);
        assertPreviewRestarted();
        assertFalse(activity.isFinishing());
    }

    /**
     * After a failed capture the preview runs again, the taking-photo flag is cleared and the wait
     * overlay is hidden.
     */
    private void assertPreviewRestarted() {
        assertTrue(previewing());
        assertFalse(cameraView.getIsTakingPhoto());
        assertEquals(View.GONE, activity.findViewById(R.id.waittingContainer).getVisibility());
    }

    @Test
    public void albumPickComesBackToTheHostAsItsResult() {
        start();
        click(R.id.btn_sticker_album);
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        // The picked content URI is fed back as RESULT_OK and must become the host's own result
        // unchanged.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/7")));
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("content://media/7", shadowOf(activity).getResultIntent().getData().toString());
    }

    @Test
    public void switchCameraThenFlashCyclesTheBackCamerasModesAndBackCloses() {
        start();
        // Children of the top bar are addressed by index: 2 switches the camera, 1 cycles the
        // flash and 0 closes.
        ViewGroup top = activity.findViewById(R.id.selfie_top_container);
        // Switching from the default front camera to the back one hides the switch-camera view.
        top.getChildAt(2).performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.view_switchcam_use).getVisibility());
        assertFalse(cameraView.isFrontFacing());
        // Robolectric's camera offers auto, on, off; the kept index 0 goes on to 1.
        String[] expected = {"on", "off", "auto"};
        for (String mode : expected) {
            top.getChildAt(1).performClick();
            assertEquals(mode, cameraView.getCamera().getParameters().getFlashMode());
        }
        top.getChildAt(0).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void resumeTurnsThePreviewBySavedAndDisplayRotationAndClearsTheFilter() {
        start();
        // The saved front rotation, the display rotation and a set filter are all in place before
        // the pause and resume. This shows resume reapplies rotation and drops the filter.
        AppSettings.putInt(AppSettings.KEY_FRONT_CAMERA_ROTATION, activity, 180);
        shadowOf(activity.getWindowManager().getDefaultDisplay()).setRotation(Surface.ROTATION_180);
        cameraView.setFilterType(GPUImageBeautyFilterFactory.BEAUTYCAM_FILTER_TYPE.BEAUTYCAM_FILTER_ZZZ_LVXING);
        controller.pause().resume();
        // Front camera: (270 + 180) % 360 from the display, plus the saved 180.
        assertEquals(Rotation.ROTATION_270, ReflectionHelpers.getField(cameraView, "rotation"));
        assertNull(ReflectionHelpers.getField(cameraView, "filterType"));
    }

    @Test
    public void videoEncoderGetsTheRenderersTextureOnItsThread() {
        start();
        final int[] texture = {0};
        // The subclass only records the texture id the renderer hands over, so the test can
        // compare it with the renderer's own.
        VideoEncoder encoder = new VideoEncoder() {
            @Override
            public synchronized void setEglContext(EGLContext sharedContext, int textureId) {
                texture[0] = textureId;
            }
        };
        VideoStickerCaptureFragment fragment = (VideoStickerCaptureFragment) activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
        CameraRender render = cameraView.getRender();
        fragment.setVideoEncoder(encoder);
        // The handoff is posted rather than done in place. The renderer's field stays null until
        // the looper is drained.
        assertNull(render.videoEncoder);
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(encoder, render.videoEncoder);
        assertEquals(render.getTextureId(), texture[0]);
        // Clearing goes through the same posted path, so it also needs a drain before the field is
        // null again.
        fragment.setVideoEncoder(null);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(render.videoEncoder);
    }
}
