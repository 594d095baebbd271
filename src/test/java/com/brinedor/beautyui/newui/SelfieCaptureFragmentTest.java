/*
 * Robolectric tests drive the selfie camera screen of ActivityCameraNew through its visible
 * controls, with ShadowJpegCamera as the camera shadow. Each test builds a fresh activity with
 * start(), which runs the full lifecycle and then flushes the paused main looper. The tests press
 * controls by their label through text() and click(). They advance time only through idle(), so
 * countdowns and other delayed work fire exactly when a test moves the clock. Assertions read
 * drawable resource ids, shadow camera state, AppSettings values and the intents the activity
 * starts. Any setting a test depends on is written to AppSettings before start().
 */
package com.brinedor.beautyui.newui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import com.brinedor.beautyui.gpuimage.sample.activity.ActivityCameraNew;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import jp.co.cyberagent.android.gpuimage.camera.BeautyCameraGLSurfaceView;
import jp.co.cyberagent.android.gpuimage.camera.ShadowJpegCamera;
import jp.co.cyberagent.android.gpuimage.grafika.GPUImageBeautyFilterFactory.BEAUTYCAM_FILTER_TYPE;
import snapchat.msqrd.instagram.face.swap.video.camera.stickers.R;
import unnamed.AppSettings;
import unnamed.HeldSaver;
import unnamed.DeviceInfo;
import unnamed.PhotoSaver;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowJpegCamera.class, qualifiers = "w360dp-h640dp-xxhdpi")
public class SelfieCaptureFragmentTest {

    /**
     * Application context, used for AppSettings reads and writes and to resolve storage paths.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Kept so a test can drive later lifecycle steps such as pause, stop, restart or destroy.
     * Every call to start() replaces all three fields, so after a second start() they refer to the
     * newer activity.
     */
    private ActivityController<ActivityCameraNew> controller;
    private ActivityCameraNew activity;
    private BeautyCameraGLSurfaceView cameraView;

    @Before
    public void setUp() {
        // Static camera and PhotoSaver state is set up again before every test, so one test's
        // photo or save cannot leak into the next.
        ShadowJpegCamera.setUp(Color.RED);
        PhotoSaver.getInstance().prepare();
    }

    private void start() {
        // setup() runs create, start, postCreate, resume and visible, so the view hierarchy exists
        // before findViewById is called.
        controller = Robolectric.buildActivity(ActivityCameraNew.class).setup();
        activity = controller.get();
        cameraView = activity.findViewById(R.id.cameraPreview_surfaceView);
        idle(0);
    }

    private void idle(long ms) {
        // Moves the paused main looper's clock forward by ms and runs every task due by then.
        // idle(0) runs only the work that is already due.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private View view(int id) {
        return activity.findViewById(id);
    }

    /** The shown view with the given text, or null. */
    private View text(View root, String text) {
        // Depth-first and pre-order: the root is checked before its children, so the first
        // matching TextView in layout order wins. contentEquals also matches styled or spanned
        // text with the same characters.
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
            return root;
        }
        // Folding the instanceof test into the loop condition makes leaf views skip the loop, so
        // they return null.
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View found = text(((ViewGroup) root).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private void click(String text) {
        // text() returns null when no label matches, so a missing control fails the test with a
        // NullPointerException. The 600 ms idle then runs whatever the click posted.
        text(activity.getWindow().getDecorView(), text).performClick();
        idle(600);
    }

    private int resId(View view) {
        ImageView image = (ImageView) view;
        // Uses the image drawable when there is one and the background otherwise. The shadow
        // reports the resource id the drawable was loaded from, so it can be compared with
        // R.drawable constants.
        return shadowOf(image.getDrawable() != null ? image.getDrawable() : image.getBackground()).getCreatedFromResId();
    }

    /** The makeup editor's intent once the host starts it. */
    private Intent awaitEditor() throws InterruptedException {
        // Polls up to 100 times, sleeping 20 ms of real time on each pass and running due
        // main-looper work, about 2 s in all. This gives a save that finishes on another thread
        // time to post the editor launch. peek leaves the intent queued, and getNext below
        // consumes it.
        for (int i = 0; i < 100 && shadowOf(activity).peekNextStartedActivity() == null; i++) {
            Thread.sleep(20);
            idle(0);
        }
        Intent editor = shadowOf(activity).getNextStartedActivity();
        // If no activity was started, editor is null and this line fails with a
        // NullPointerException.
        assertEquals(FotoMakeUpActivity.class.getName(), editor.getComponent().getClassName());
        return editor;
    }

    /** A touch from x0 to x1 on the view, 20 ms from down to up. */
    private void swipe(View v, float x0, float x1) {
        // All three events share one down time and y = 500, with the move halfway between. When x0
        // equals x1 the gesture acts as a tap rather than a swipe.
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, 500, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, (x0 + x1) / 2, 500, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, x1, 500, 0));
    }

    @Test
    public void captureWithDelayCountsDownThenSavesThePhotoAndOpensItInTheMakeupEditor() throws Exception {
        AppSettings.putBoolean(AppSettings.KEY_DELAY_CAPTURE, app, true);
        start();
        click("Capture");
        // Timeline with delay capture on: click() has already advanced 600 ms and shows counter 3.
        // At 2100 ms counter 1 shows and no photo has been taken. By 3100 ms the picture is being
        // taken.
        assertEquals(R.drawable.gr_counter3, resId(view(R.id.delay_image_view)));
        idle(1500);
        assertEquals(R.drawable.gr_counter1, resId(view(R.id.delay_image_view)));
        assertFalse(cameraView.getIsTakingPhoto());
        idle(1000);
        assertTrue(cameraView.getIsTakingPhoto());
        Intent editor = awaitEditor();
        // Source 1 marks a camera capture. A gallery pick passes 2, as shown below.
        assertEquals(1, editor.getIntExtra(FotoMakeUpActivity.sourceFromKey, 0));
        byte[] jpeg = ShadowJpegCamera.jpeg;
        // The bitmap PhotoSaver holds must match the shadow's JPEG pixel for pixel, and the bytes
        // written to the storage file must match it byte for byte.
        assertTrue(PhotoSaver.getInstance().getCameraBitmap().sameAs(BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length)));
        File file = new File(DeviceInfo.getStoragePath(app, "camphoto.bat"));
        assertArrayEquals(ShadowJpegCamera.jpeg, Files.readAllBytes(file.toPath()));
        // the camera stays beneath the editor and previews again when it comes back
        assertFalse(activity.isFinishing());
        assertEquals(View.GONE, view(R.id.waittingContainer).getVisibility());
        // Simulates returning from the editor by driving the activity back through pause, stop,
        // restart and resume.
        controller.pause().stop().restart().resume();
        assertTrue(shadowOf(cameraView.getCamera()).isPreviewing());
        assertFalse(cameraView.getIsTakingPhoto());
    }

    @Test
    public void leavingWhileThePhotoIsSavedCrashesNothing() throws Exception {
        // try-with-resources closes the saver even when an assertion fails. The save is held until
        // release(), so destroy() happens while the save is still in progress.
        try (HeldSaver saver = new HeldSaver()) {
            start();
            click("Capture");
            controller.pause().stop().destroy();
            saver.release();
            // idle() runs every queued task, including whatever the released save posts to the
            // destroyed activity. An empty crash list prints as "[]".
            shadowOf(getMainLooper()).idle();
            assertEquals("[]", saver.crashes.toString());
        }
    }

    @Test
    public void aTapFocusesTheBackCameraAndWithTapToCaptureTakesThePictureAtOnce() {
        start();
        click("Switch");
        // Equal start and end x makes this a tap. On the back camera it shows the focus indicator
        // and asks for autofocus without taking a picture.
        swipe(cameraView, 300, 300);
        idle(400);
        assertEquals(View.VISIBLE, view(R.id.img_touch_focus).getVisibility());
        assertTrue(shadowOf(cameraView.getCamera()).hasRequestedAutoFocus());
        assertFalse(cameraView.getIsTakingPhoto());
        click("Settings");
        // Turns on tap-to-capture in the settings popup, so the next tap takes the picture at
        // once.
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.cb_tap_capture).performClick();
        swipe(cameraView, 300, 300);
        idle(400);
        assertTrue(cameraView.getIsTakingPhoto());
    }

    @Test
    public void aVolumeKeyCountsDownEvenWithDelayOff() {
        start();
        activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        idle(0);
        assertEquals(R.drawable.gr_counter3, resId(view(R.id.delay_image_view)));
        assertFalse(cameraView.getIsTakingPhoto());
        // With delay capture off, a volume key still starts the countdown at counter 3. After 3000
        // ms more the picture is being taken.
        idle(3000);
        assertTrue(cameraView.getIsTakingPhoto());
    }

    @Test
    public void aFailedSaveOrBytesThatAreNoImageRestartThePreview() {
        File file = new File(DeviceInfo.getStoragePath(app, "camphoto.bat"));
        // A directory at the photo's path makes the first pass's save fail. The second pass
        // deletes it and supplies three bytes that decode to no image. Each pass must leave the
        // preview running with the wait overlay hidden.
        file.mkdirs();
        for (int i = 0; i < 2; i++) {
            start();
            click("Capture");
            assertFalse(activity.isFinishing());
            assertTrue(shadowOf(cameraView.getCamera()).isPreviewing());
            assertFalse(cameraView.getIsTakingPhoto());
            assertEquals(View.GONE, view(R.id.waittingContainer).getVisibility());
            file.delete();
            ShadowJpegCamera.jpeg = new byte[] {1, 2, 3};
        }
    }

    @Test
    public void aSwipeShowsTheFilterPanelWithTheSavedFilterAndMakeupShowsTheCorrectFaceDialogOnce() {
        AppSettings.putString(AppSettings.KEY_FILTER_NAME, app, "Us");
        start();
        // A right-to-left swipe of 400 px over the capture container opens the tool panel on the
        // Filter tab and stores that tab name.
        swipe(view(R.id.selfie_capture_container), 600, 200);
        idle(600);
        assertEquals(View.VISIBLE, view(R.id.cameratoolcontianer).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.cam_filter_container).getVisibility());
        // The saved filter "Us" is marked with the selected background colour.
        assertEquals(app.getColor(R.color.camera_filter_selected), ((ColorDrawable) text(view(R.id.cam_filter_container), "Us").getBackground()).getColor());
        assertEquals("Filter", AppSettings.getString(AppSettings.KEY_TAB_GROUP, app, null));
        click("Makeup");
        click("Beauty");
        click("Makeup");
        // Makeup, then Beauty, then Makeup again: the face dialog is expected to appear only once
        // across both visits to Makeup.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void theTabIsRestoredAndTheSwipeTipShowsOnTheSecondEntryUntilAFling() {
        start();
        // A first entry with no stored tab keeps the swipe tip hidden. The second start() builds a
        // new activity that restores the Filter tab and shows the tip.
        assertEquals(View.GONE, view(R.id.view_newfunctip).getVisibility());
        AppSettings.putString(AppSettings.KEY_TAB_GROUP, app, "Filter");
        start();
        assertEquals(View.VISIBLE, view(R.id.cameratoolcontianer).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.view_newfunctip).getVisibility());
        swipe(cameraView, 600, 200);
        idle(600);
        // The fling hides the tip, stores the hidden flag and moves from Filter to the next tab,
        // Makeup.
        assertEquals(View.GONE, view(R.id.view_newfunctip).getVisibility());
        assertTrue(AppSettings.getBoolean(AppSettings.KEY_SWIPE_TIP_HIDDEN, app, false));
        assertEquals("Makeup", AppSettings.getString(AppSettings.KEY_TAB_GROUP, app, null));
    }

    @Test
    public void aFilterChoiceSetsTheCameraFilterAndItsLevelAndTheSliderSetsTheLevel() {
        start();
        click("Filter");
        click("Travel");
        // Filter type and level are private fields of the camera view, so they are read by
        // reflection. Choosing Travel sets the level to 0.8.
        assertEquals(BEAUTYCAM_FILTER_TYPE.BEAUTYCAM_FILTER_ZZZ_LVXING, ReflectionHelpers.getField(cameraView, "filterType"));
        assertEquals(0.8f, (float) ReflectionHelpers.getField(cameraView, "filterLevel"), 0);
        assertEquals("Travel", AppSettings.getString(AppSettings.KEY_FILTER_NAME, app, null));
        SeekBar seekBar = (SeekBar) ((ViewGroup) view(R.id.cam_filter_container)).getChildAt(0);
        // The slider maps progress to a level by dividing by 100: progress 30 gives 0.3.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30, true);
        assertEquals(0.3f, (float) ReflectionHelpers.getField(cameraView, "filterLevel"), 0);
    }

    @Test
    public void theBackCameraCyclesItsFlashModes() {
        start();
        click("Switch");
        // Each click on the back camera steps the flash mode on, off, auto in that order, and the
        // icon ends on the auto drawable.
        for (String mode : new String[] {"on", "off", "auto"}) {
            view(R.id.btn_selfie_flash).performClick();
            assertEquals(mode, cameraView.getCamera().getParameters().getFlashMode());
        }
        assertEquals(R.drawable.btn_flash_auto, resId(view(R.id.btn_selfie_flash)));
    }

    @Test
    public void theFrontFlashOnLightsTheScreenAtCapture() {
        start();
        // On the front camera the first click shows the off icon and the second shows on.
        // Capturing with it on sets window brightness to the full value 1.
        view(R.id.btn_selfie_flash).performClick();
        assertEquals(R.drawable.btn_flash_off, resId(view(R.id.btn_selfie_flash)));
        view(R.id.btn_selfie_flash).performClick();
        assertEquals(R.drawable.btn_flash_on, resId(view(R.id.btn_selfie_flash)));
        click("Capture");
        assertEquals(1f, activity.getWindow().getAttributes().screenBrightness, 0);
    }

    @Test
    public void theFrontFlashOnAutoLeavesTheScreenInBrightLight() {
        Sensor light = ShadowSensor.newInstance(Sensor.TYPE_LIGHT);
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(light);
        start();
        // A light reading of 100 is sent before capture. Brightness stays negative, which
        // WindowManager treats as no override.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(light, new float[] {100}).build());
        click("Capture");
        assertTrue(activity.getWindow().getAttributes().screenBrightness < 0);
    }

    @Test
    public void theSettingsMenuShowsAndSavesTheSettingsAndCorrectReachesTheHost() {
        AppSettings.putBoolean(AppSettings.KEY_DELAY_CAPTURE, app, true);
        start();
        click("Settings");
        PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        View menuView = menu.getContentView();
        // The menu reflects saved settings: delay on, tap-capture off, auto beauty on. Each
        // checkbox click writes its setting right away.
        assertTrue(((CheckBox) menuView.findViewById(R.id.cb_delay_capture)).isChecked());
        assertFalse(((CheckBox) menuView.findViewById(R.id.cb_tap_capture)).isChecked());
        assertTrue(((CheckBox) menuView.findViewById(R.id.cb_auto_beauty)).isChecked());
        menuView.findViewById(R.id.cb_delay_capture).performClick();
        menuView.findViewById(R.id.cb_tap_capture).performClick();
        menuView.findViewById(R.id.cb_intelligent_beauty).performClick();
        assertFalse(AppSettings.getBoolean(AppSettings.KEY_DELAY_CAPTURE, app, true));
        assertTrue(AppSettings.getBoolean(AppSettings.KEY_TAP_SCREEN_CAPTURE, app, false));
        assertTrue(AppSettings.getBoolean(AppSettings.KEY_INTELLIGENT_BEAUTY, app, false));
        // The correct button closes the menu and stores a front camera rotation of 90.
        menuView.findViewById(R.id.btn_correct).performClick();
        assertFalse(menu.isShowing());
        assertEquals(90, AppSettings.getInt(AppSettings.KEY_FRONT_CAMERA_ROTATION, app, 0));
    }

    @Test
    public void switchTurnsToTheBackCameraAndTheBarsTakeTheirWorkedOutSizes() {
        start();
        click("Switch");
        assertFalse(cameraView.isFrontFacing());
        assertEquals(Camera.CameraInfo.CAMERA_FACING_BACK, cameraView.getCameraInfo().facing);
        // After switching, the front-facing flag is off, the camera info reports the back camera
        // and the switch hint is hidden.
        assertEquals(View.GONE, view(R.id.view_switchcam_use).getVisibility());
        // 640x480 preview on 1080x1920 at density 3: 1080x1440 under a 135 px top bar, 348 px bottom bar
        View preview = view(R.id.cameraPreview_afl);
        assertEquals(1080, preview.getWidth());
        assertEquals(1440, preview.getHeight());
        assertEquals(135, preview.getTop());
        assertEquals(135, view(R.id.selfie_top_container).getHeight());
        assertEquals(348, view(R.id.selfie_capture_layout).getHeight());
    }

    @Test
    public void aPhotoPickedFromTheGalleryOpensInTheMakeupEditor() throws Exception {
        start();
        click("Photos");
        // Photos starts ACTION_PICK for a result. Feeding back a content Uri opens the editor with
        // source 2 and that Uri as a string, and the camera activity is not finished.
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        Uri photo = Uri.parse("content://media/external/images/1");
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(photo));
        Intent editor = awaitEditor();
        assertEquals(2, editor.getIntExtra(FotoMakeUpActivity.sourceFromKey, 0));
        assertEquals(photo.toString(), editor.getStringExtra(FotoMakeUpActivity.selectedImageUriKey));
        assertFalse(activity.isFinishing());
    }
}
