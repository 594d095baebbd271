/*
 * Drives the camera activity in its photo-capture mode under Robolectric, with ShadowJpegCamera
 * supplying the captured JPEG. Each test first sets up what it needs (the picture bytes, a saved
 * setting) and only then calls start. start builds the activity through resume and keeps its
 * controller, activity and camera view in fields. The helpers find buttons by their position
 * inside containers and advance the main looper while background work runs. Together the tests
 * check the saved result, leaving during a save, a picture that cannot be decoded, the library
 * pick, both flash cycles, tap focus, tap-to-capture and the filter panel.
 */
package com.brinedor.beautyui.newui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.brinedor.beautyui.gpuimage.sample.activity.ActivityCameraNew;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;

import jp.co.cyberagent.android.gpuimage.camera.BeautyCameraGLSurfaceView;
import jp.co.cyberagent.android.gpuimage.camera.ShadowJpegCamera;
import jp.co.cyberagent.android.gpuimage.grafika.GPUImageBeautyFilterFactory;
import snapchat.msqrd.instagram.face.swap.video.camera.stickers.R;
import unnamed.AppSettings;
import unnamed.HeldSaver;
import unnamed.ImageSizeUtil;
import unnamed.PhotoSaver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * ShadowJpegCamera replaces the camera, so that taking a picture returns the bytes each test
 * supplies.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowJpegCamera.class)
public class CaptureForPhotoFragmentTest {

    /**
     * The controller is kept so a test can later drive the lifecycle itself, through pause, stop
     * and destroy.
     */
    private ActivityController<ActivityCameraNew> controller;
    private ActivityCameraNew activity;
    private BeautyCameraGLSurfaceView cameraView;

    /**
     * Runs before every test and before start, with red as its argument. A test that needs
     * particular picture bytes replaces ShadowJpegCamera.jpeg afterwards.
     */
    @Before
    public void setUp() {
        ShadowJpegCamera.setUp(Color.RED);
    }

    /**
     * The extra names the capture fragment for the activity to show. The camera view is looked up
     * only after setup has created it.
     */
    private void start() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityCameraNew.class)
                .putExtra(ActivityCameraNew.EXTRA_CAPTURE_FRAGMENT, "CaptureForPhotoFragment");
        controller = Robolectric.buildActivity(ActivityCameraNew.class, intent).setup();
        activity = controller.get();
        cameraView = activity.findViewById(R.id.cameraPreview_surfaceView);
    }

    /**
     * Buttons are found by index: in the capture container, 1 is the shutter and 2 opens the
     * library. In the top container, 1 is the flash and 2 switches the camera. Reordering either
     * layout breaks these helpers.
     */
    private View child(int id, int index) {
        return ((ViewGroup) activity.findViewById(id)).getChildAt(index);
    }

    private void clickCapture() {
        child(R.id.selfie_capture_container, 1).performClick();
    }

    private void clickFlash() {
        child(R.id.selfie_top_container, 1).performClick();
    }

    private int flashIcon() {
        // Reads which drawable resource the flash icon was loaded from, so the icon can be
        // compared with R.drawable ids.
        return shadowOf(((ImageView) child(R.id.selfie_top_container, 1)).getDrawable()).getCreatedFromResId();
    }

    /** Runs the main looper while the capture's threads work, until the test's condition holds. */
    private void idleUntil(java.util.function.BooleanSupplier done) throws InterruptedException {
        // At most 200 rounds of 25 ms, about 5 s. The final assert then fails the test instead of
        // letting it hang when the condition never holds.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private void tapPreview(float x, float y) {
        // A down and an up at the same point, 50 ms apart, form one tap. One second of looper time
        // is then run, so any delayed reactions happen.
        long t = SystemClock.uptimeMillis();
        cameraView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        cameraView.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void captureSavesTheUprightMirroredPhotoAtTheMaximumHeightForTheHost() throws Exception {
        // A 640 x 480 red shot whose top-left 320 x 240 quarter is blue. JPEG at quality 95 shifts
        // the colours slightly, hence the tolerance of 40.
        Bitmap shot = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        shot.eraseColor(Color.RED);
        Paint blue = new Paint();
        blue.setColor(Color.BLUE);
        new Canvas(shot).drawRect(0, 0, 320, 240, blue);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        shot.compress(Bitmap.CompressFormat.JPEG, 95, out);
        ShadowJpegCamera.jpeg = out.toByteArray();
        start();

        clickCapture();
        idleUntil(activity::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        byte[] file = Files.readAllBytes(new File(shadowOf(activity).getResultIntent().getData().getPath()).toPath());
        Bitmap saved = BitmapFactory.decodeByteArray(file, 0, file.length);
        // The saved height must equal the host's maximum, and the width follows the upright 480 /
        // 640 = 0.75 ratio, truncated: a maximum of 1280 would give 960.
        int max = ImageSizeUtil.getMaxImageSize(-1);
        assertEquals(max, saved.getHeight());
        assertEquals((int) (max * 0.75f), saved.getWidth());
        // The front camera (orientation 270) turns the top-left quarter to the bottom left; the
        // mirror then puts it bottom right.
        assertEquals(255, Color.blue(saved.getPixel(saved.getWidth() * 3 / 4, saved.getHeight() * 3 / 4)), 40);
        // The bottom left stays red, which confirms that the blue quarter was mirrored to the
        // right and not just turned.
        assertEquals(255, Color.red(saved.getPixel(saved.getWidth() / 4, saved.getHeight() * 3 / 4)), 40);
        // After the save the preview is stopped and the waiting overlay hidden, while the activity
        // finishes with the photo's file URI.
        assertFalse(shadowOf(cameraView.getCamera()).isPreviewing());
        assertEquals(View.GONE, activity.findViewById(R.id.waittingContainer).getVisibility());
    }

    @Test
    public void leavingWhileThePhotoIsSavedCrashesNothing() throws Exception {
        // try-with-resources closes the saver even when an assert fails. release lets the held
        // save finish after the activity is destroyed, and any crash it recorded would show in
        // crashes.
        try (HeldSaver saver = new HeldSaver()) {
            start();
            clickCapture();
            Thread.sleep(500); // the photo is turned and scaled first
            controller.pause().stop().destroy();
            saver.release();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("[]", saver.crashes.toString());
        }
    }

    @Test
    public void aPictureThatCannotBeDecodedRestartsThePreview() throws Exception {
        // Three bytes that are not a JPEG, so decoding the capture fails.
        ShadowJpegCamera.jpeg = new byte[] {1, 2, 3};
        start();

        clickCapture();
        // A real camera stops its preview to take the picture.
        cameraView.getCamera().stopPreview();
        // The hidden waiting overlay marks the end of the failed capture.
        idleUntil(() -> activity.findViewById(R.id.waittingContainer).getVisibility() == View.GONE);

        // After the failure the preview runs again, no photo is in progress, and the activity
        // stays open.
        assertTrue(shadowOf(cameraView.getCamera()).isPreviewing());
        assertFalse(cameraView.getIsTakingPhoto());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void thePickedLibraryPhotoIsImportedAndItsUriReachesTheHost() throws Exception {
        start();
        // Index 2 of the capture container opens the library. The pick intent it started is read
        // back from the shadow without running another activity.
        child(R.id.selfie_capture_container, 2).performClick();
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());

        // A 300 x 200 PNG in the cache folder stands for the picked photo. Its width is checked
        // later on the session's original bitmap.
        Bitmap photo = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        File file = new File(activity.getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            photo.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Uri uri = Uri.fromFile(file);
        // receiveResult delivers the picker's answer as if the picker had returned it.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
        idleUntil(activity::isFinishing);

        assertEquals(uri, shadowOf(activity).getResultIntent().getData());
        assertEquals(300, PhotoSaver.getInstance().getOriginalBitmap().getWidth());
    }

    @Test
    public void theBackFlashCyclesItsSupportedModes() {
        start();
        // The activity opens on the front camera, so the test switches to the back one first.
        child(R.id.selfie_top_container, 2).performClick();
        assertFalse(cameraView.isFrontFacing());

        // Robolectric's camera supports auto, on, off; the flash starts at auto.
        clickFlash();
        assertEquals(R.drawable.btn_cameraflash_on_l, flashIcon());
        assertEquals(Camera.Parameters.FLASH_MODE_ON, cameraView.getCamera().getParameters().getFlashMode());
        // From on, two more clicks pass through off and come back to auto, completing the auto,
        // on, off cycle.
        clickFlash();
        clickFlash();
        assertEquals(R.drawable.btn_cameraflash_auto_l, flashIcon());
        assertEquals(Camera.Parameters.FLASH_MODE_AUTO, cameraView.getCamera().getParameters().getFlashMode());
    }

    @Test
    public void theFrontFlashCyclesAutoOffOnAndOnLightsTheScreenForTheCapture() {
        // The front camera starts at auto and steps to off and then on, an order unlike the back
        // camera's.
        start();
        assertEquals(R.drawable.btn_cameraflash_auto_l, flashIcon());
        clickFlash();
        assertEquals(R.drawable.btn_cameraflash_off_l, flashIcon());
        clickFlash();
        assertEquals(R.drawable.btn_cameraflash_on_l, flashIcon());

        clickCapture();
        // With the front flash on, a capture sets the window's brightness to the full 1.0.
        assertEquals(1f, activity.getWindow().getAttributes().screenBrightness, 0f);
    }

    @Test
    public void switchCameraThenATapFocusesTheBackCameraWithoutAutoFocus() {
        start();
        child(R.id.selfie_top_container, 2).performClick();
        assertFalse(cameraView.isFrontFacing());

        tapPreview(200, 150);
        ImageView focus = activity.findViewById(R.id.img_touch_focus);
        assertEquals(View.VISIBLE, focus.getVisibility());
        // The focus icon is centred on the tap, offset by half its height on both axes.
        assertEquals(200 - focus.getHeight() / 2, focus.getX(), 0f);
        assertEquals(150 - focus.getHeight() / 2, focus.getY(), 0f);
        assertTrue(shadowOf(cameraView.getCamera()).hasRequestedAutoFocus());
    }

    @Test
    public void withTapToCaptureATapTakesThePictureInsteadOfFocusing() throws Exception {
        // The setting is saved before start, so the activity reads it when it is created.
        AppSettings.putBoolean(AppSettings.KEY_TAP_SCREEN_CAPTURE, RuntimeEnvironment.getApplication(), true);
        start();
        child(R.id.selfie_top_container, 2).performClick();

        tapPreview(200, 150);
        // The focus icon stays INVISIBLE, and the activity then finishes as it does after a
        // capture.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.img_touch_focus).getVisibility());
        idleUntil(activity::isFinishing);
    }

    @Test
    public void theFilterPanelSetsTheChosenFilterAndItsLevelAndTheSlider() {
        start();
        ViewGroup panel = activity.findViewById(R.id.cam_filter_container);
        // Panel child 0 is the slider and child 1 wraps the row of filters. The item at index 1 is
        // the filter whose type, level 0.8 and name "Travel" are expected.
        ViewGroup items = (ViewGroup) ((ViewGroup) panel.getChildAt(1)).getChildAt(0);
        items.getChildAt(1).performClick();

        assertEquals(GPUImageBeautyFilterFactory.BEAUTYCAM_FILTER_TYPE.BEAUTYCAM_FILTER_ZZZ_LVXING,
                ReflectionHelpers.getField(cameraView, "filterType"));
        assertEquals(0.8f, (float) ReflectionHelpers.getField(cameraView, "filterLevel"), 0f);
        assertEquals("Travel", AppSettings.getString(AppSettings.KEY_FILTER_NAME, activity, null));

        SeekBar slider = (SeekBar) panel.getChildAt(0);
        // A progress of 30 sets the level to 0.3, that is progress / 100.
        shadowOf(slider).getOnSeekBarChangeListener().onProgressChanged(slider, 30, true);
        assertEquals(0.3f, (float) ReflectionHelpers.getField(cameraView, "filterLevel"), 0f);
    }
}
