/*
 * Tests the make-up editor activity using photos built in code and written to a temporary folder.
 * Each start builds a new activity for its intent and returns the bitmap shown, or null when the
 * activity finished. The editor's results are read through a few helpers: the shown image view,
 * the list of looks, the part switches, and the original bitmap held by the PhotoSaver singleton.
 * change and choose act and then wait until the shown bitmap is replaced, and diff measures how
 * far two images differ. startOnFace waits for the look list to fill before a test picks a look.
 */
package com.brinedor.beautyui.newui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.brinedor.makeup.MakeUpAdjustDetailFragment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import snapchat.msqrd.instagram.face.swap.video.camera.stickers.R;
import unnamed.MakeUpEngine;
import unnamed.PhotoSaver;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class FotoMakeUpActivityTest {
    /**
     * Each test gets fresh files that are deleted after it.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * start replaces both fields each time it is called; a test that starts twice works on the
     * newest activity.
     */
    private ActivityController<FotoMakeUpActivity> controller;
    private FotoMakeUpActivity activity;

    @Test
    public void opensUriUprightEvenWithinMaxSideAfterSpeedCheck() throws Exception {
        // A 2001 x 1601 blue photo with a red band across its top 800 rows. The odd sizes check
        // that the shown image ends up with even sides, and EXIF rotate-90 must turn it upright.
        Bitmap bmp = photo(2001, 1601, Color.BLUE);
        new Canvas(bmp).drawBitmap(photo(2001, 800, Color.RED), 0, 0, null);
        File file = write(bmp, Bitmap.CompressFormat.JPEG);
        ExifInterface exif = new ExifInterface(file.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, "" + ExifInterface.ORIENTATION_ROTATE_90);
        exif.saveAttributes();

        Bitmap shown = start(open(Uri.fromFile(file).toString()));
        int w = shown.getWidth(), h = shown.getHeight();
        assertTrue(h > w && h <= 1280);
        assertEquals(0, w % 2 + h % 2);
        // Turned upright, width over height is 1601 / 2001, about 0.80, even though both sides are
        // halved or scaled down to fit 1280.
        assertEquals(1601f / 2001f, w / (float) h, 0.01f);
        assertTrue(Color.red(shown.getPixel(w - 10, h / 2)) > 200); // the top turned to the right
        assertTrue(Color.blue(shown.getPixel(10, h / 2)) > 200);
        // The speed check runs once on open and records the device as fast with a count of 1.
        SharedPreferences prefs = activity.getSharedPreferences("setting", Context.MODE_PRIVATE);
        assertTrue(prefs.getBoolean("isfastphone", false));
        assertEquals(1, prefs.getInt("checkcount", 0));
    }

    @Test
    public void takesCameraBitmapOrSharedStreamAndFinishesWithoutPhoto() throws Exception {
        PhotoSaver saver = PhotoSaver.getInstance();
        // A 120 x 160 JPEG is saved through PhotoSaver. Source 1 must then show the exact camera
        // bitmap object, not a copy.
        saver.prepare();
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        face(120, 160).compress(Bitmap.CompressFormat.JPEG, 95, jpeg);
        assertTrue(saver.savePhoto(jpeg.toByteArray(), tmp.newFile().getPath(), null));
        waitFor(() -> saver.getCameraBitmap() != null);
        assertSame(saver.getCameraBitmap(), start(new Intent().putExtra(FotoMakeUpActivity.sourceFromKey, 1)));

        // A shared PNG stream is shown at its own 90 x 70 size.
        Bitmap shown = start(new Intent(Intent.ACTION_SEND).setType("image/png")
                .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(write(face(90, 70), Bitmap.CompressFormat.PNG))));
        assertEquals(90, shown.getWidth());
        assertEquals(70, shown.getHeight());

        // An intent with no source and an empty file that cannot be decoded both make the activity
        // finish, so start returns null.
        assertNull(start(new Intent()));
        assertNull(start(open(Uri.fromFile(tmp.newFile()).toString())));
    }

    @Test
    public void lookListShowsGroupsInOrderAndLookDrawsOnFreshCopy() throws Exception {
        startOnFace();
        List<String> names = new ArrayList<String>();
        for (View item : looks()) {
            names.add(((TextView) item).getText().toString());
        }
        assertEquals(Arrays.asList("Fresh", "Office", "Peach", "Smoky", "Rose", "Gold"), names);

        // A copy taken before the look is applied proves that the original bitmap itself was never
        // drawn on.
        Bitmap before = original().copy(Bitmap.Config.ARGB_8888, false);
        Bitmap smoky = choose("Smoky");
        assertNotSame(original(), smoky);
        assertTrue(diff(smoky, original()) > 0);
        assertEquals(0, diff(before, original()));
    }

    @Test
    public void releasingIntensityBarReappliesAtNewIntensity() throws Exception {
        startOnFace();
        long strong = diff(choose("Smoky"), original());
        final SeekBar bar = activity.findViewById(R.id.seekbar_caizhuang);
        // Progress 20 is below the default intensity, so re-applying on release must change the
        // image less than the strong result, yet still change it.
        bar.setProgress(20);
        long weak = diff(change(() -> shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar)), original());
        assertTrue(weak > 0 && weak < strong);
    }

    @Test
    public void partPanelTogglesAndSwitchedOffPartsAreLeftOut() throws Exception {
        startOnFace();
        View panel = activity.findViewById(R.id.viewpartselected);
        View partButton = activity.findViewById(R.id.btnpartselected);
        partButton.performClick();
        assertEquals(View.VISIBLE, panel.getVisibility());
        partButton.performClick();
        assertEquals(View.INVISIBLE, panel.getVisibility());

        choose("Smoky"); // eye parts and lips
        // With Smoky applied, turning off switches 0 and 1 brings the image back to the original,
        // so Smoky's parts fall under those two switches.
        change(() -> partSwitch(R.id.viewpartselected, 0).performClick());
        assertEquals(0, diff(change(() -> partSwitch(R.id.viewpartselected, 1).performClick()), original()));
        assertTrue(diff(choose("Fresh"), original()) > 0); // foundation, lips and blush
        // Switches 0 and 1 stay off, so Fresh's effect comes from its other parts, and turning off
        // switches 2 and 3 removes it.
        change(() -> partSwitch(R.id.viewpartselected, 2).performClick());
        assertEquals(0, diff(change(() -> partSwitch(R.id.viewpartselected, 3).performClick()), original()));
    }

    @Test
    public void fineTuneOpensWithCurrentStateSavesItsResultAndGoesBack() throws Exception {
        startOnFace();
        long look = diff(choose("Smoky"), original());
        change(() -> partSwitch(R.id.viewpartselected, 1).performClick()); // lips off

        activity.findViewById(R.id.btnpart).performClick();
        assertTrue(top() instanceof MakeUpAdjustDetailFragment);
        SeekBar level = activity.findViewById(R.id.adjust_seekbar);
        assertEquals(80, level.getProgress()); // Smoky's intensity
        // The fine-tune screen opens with the look's level and the lips switch already off,
        // matching the editor's state.
        assertFalse(((CheckBox) partSwitch(R.id.adjust_parts, 1)).isChecked());
        level.setProgress(30);
        shadowOf(level).getOnSeekBarChangeListener().onStopTrackingTouch(level);
        ImageView preview = activity.findViewById(R.id.adjust_preview);
        Bitmap tuned = ((BitmapDrawable) preview.getDrawable()).getBitmap();
        // The tuned preview must differ from the original but less than the full look at 80.
        assertTrue(diff(tuned, original()) > 0 && diff(tuned, original()) < look);

        activity.findViewById(R.id.adjust_save).performClick();
        // Saving closes the fragment and shows exactly the tuned bitmap. Going back later closes
        // it again and keeps that bitmap.
        assertNull(top());
        assertSame(tuned, shown());

        activity.findViewById(R.id.btnpart).performClick();
        top().getView().findViewById(R.id.adjust_back).performClick();
        assertNull(top());
        assertSame(tuned, shown());
    }

    @Test
    public void noFaceOffersManualEyesWhoseLooksDrawAroundThemAndCancelFinishes() throws Exception {
        // A plain grey photo has no face, so the tip dialog appears. Its positive button opens
        // manual eye placement, and confirming adds one face.
        start(open(uri(photo(200, 240, Color.GRAY))));
        MakeUpEngine engine = ReflectionHelpers.getField(activity, "makeUpEngine");
        tipDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(0, engine.getFaceCount());
        assertTrue(top() instanceof MNewFindFaceFragment);
        top().getView().findViewById(R.id.findface_ok).performClick();
        assertNull(top());
        assertEquals(1, engine.getFaceCount());
        assertFalse(activity.isFinishing());
        // the marks' places (70, 96) and (130, 96): Smoky's shadow lies over the left one, the corner stays
        waitFor(() -> looks().size() > 0);
        Bitmap smoky = choose("Smoky");
        // The pixel at (70, 90) lies near the left mark and must change; the corner at (10, 230)
        // is outside every part and stays grey.
        assertNotEquals(Color.GRAY, smoky.getPixel(70, 90));
        assertEquals(Color.GRAY, smoky.getPixel(10, 230));

        start(open(uri(photo(200, 240, Color.GRAY))));
        // The negative button on the same tip finishes the activity instead.
        tipDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void holdingCompareShowsOriginalUntil300msAfterRelease() throws Exception {
        startOnFace();
        Bitmap result = choose("Rose");
        View compare = activity.findViewById(R.id.btncompare);
        // Pressing compare shows the original bitmap. After release it stays for 299 ms and the
        // result returns at exactly 300 ms.
        compare.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        assertSame(original(), shown());
        compare.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 5, 0));
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(299));
        assertSame(original(), shown());
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1));
        assertSame(result, shown());
    }

    @Test
    public void nextSavesShownBitmapAndFinishesOkOrShowsSaveFailure() throws Exception {
        startOnFace();
        Bitmap result = choose("Gold");
        File output = new File(activity.getFilesDir(), "session.jpg");
        assertTrue(output.mkdirs()); // the session file cannot be written
        activity.findViewById(R.id.btnnext).performClick();
        String tip = activity.getString(R.string.save_image_fail_tip);
        waitFor(() -> tip.equals(ShadowToast.getTextOfLatestToast()));
        // A failed save shows the failure toast, closes the progress dialog and leaves the
        // activity open.
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertFalse(activity.isFinishing());

        // Once the folder is removed, the same button saves the file, finishes with RESULT_OK and
        // leaves the shown result as the session's current bitmap.
        assertTrue(output.delete());
        activity.findViewById(R.id.btnnext).performClick();
        waitFor(() -> activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertSame(result, PhotoSaver.getInstance().getCurrentBitmap());
        assertTrue(output.length() > 0);
        MakeUpEngine engine = ReflectionHelpers.getField(activity, "makeUpEngine");
        assertEquals(1, engine.getFaceCount());
        // The engine keeps its face until the activity is destroyed and releases it afterwards.
        controller.pause().stop().destroy();
        waitFor(() -> engine.getFaceCount() == 0);
    }

    @Test
    public void backReleasesEngineAndFinishesCanceled() throws Exception {
        startOnFace();
        MakeUpEngine engine = ReflectionHelpers.getField(activity, "makeUpEngine");
        assertEquals(1, engine.getFaceCount());
        // Back releases the engine right away and finishes with RESULT_CANCELED.
        activity.findViewById(R.id.btnback).performClick();
        waitFor(() -> activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertEquals(0, engine.getFaceCount());
    }

    /** Starts the activity; the image shown, or null when it finished. */
    private Bitmap start(Intent intent) {
        // setup drives the new activity to resumed, so a finish requested during creation is
        // already visible.
        controller = Robolectric.buildActivity(FotoMakeUpActivity.class, intent).setup();
        activity = controller.get();
        return activity.isFinishing() ? null : shown();
    }

    private void startOnFace() throws Exception {
        start(open(uri(face(200, 240))));
        waitFor(() -> looks().size() > 0);
    }

    /**
     * Source 2 opens the image at the URI string given in the second extra.
     */
    private static Intent open(String uri) {
        return new Intent().putExtra(FotoMakeUpActivity.sourceFromKey, 2)
                .putExtra(FotoMakeUpActivity.selectedImageUriKey, uri);
    }

    private static Bitmap photo(int w, int h, int color) {
        Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(color);
        return bmp;
    }

    /**
     * A skin-coloured photo with a dark grey bar w / 5 by h / 10 at (2w / 5, h / 3). For 200 x 240
     * that is a 40 x 24 bar at (80, 80).
     */
    private static Bitmap face(int w, int h) {
        Bitmap bmp = photo(w, h, Color.rgb(230, 190, 160));
        new Canvas(bmp).drawBitmap(photo(w / 5, h / 10, Color.DKGRAY), 2 * w / 5, h / 3, null);
        return bmp;
    }

    private File write(Bitmap bmp, Bitmap.CompressFormat format) throws Exception {
        File file = tmp.newFile();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bmp.compress(format, 95, out);
        }
        return file;
    }

    private String uri(Bitmap bmp) throws Exception {
        return Uri.fromFile(write(bmp, Bitmap.CompressFormat.PNG)).toString();
    }

    /**
     * At most 1000 rounds of 10 ms, about 10 s, running main-thread work between checks. The final
     * assert fails the test if the condition never holds.
     */
    private static void waitFor(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 1000 && !done.call(); i++) {
            Thread.sleep(10);
            shadowOf(getMainLooper()).idle();
        }
        assertTrue(done.call());
    }

    private AlertDialog tipDialog() throws Exception {
        // The dialog is created asynchronously, so the private field is polled until it is set.
        waitFor(() -> ReflectionHelpers.getField(activity, "tipDialog") != null);
        return ReflectionHelpers.getField(activity, "tipDialog");
    }

    /** The fragment over the editor, after pending work on the main thread has run. */
    private Fragment top() {
        // Pending fragment transactions run on the main looper, so it is idled before the lookup.
        shadowOf(getMainLooper()).idle();
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    private Bitmap original() {
        return PhotoSaver.getInstance().getOriginalBitmap();
    }

    private Bitmap shown() {
        return ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.imageview_touch)).getDrawable()).getBitmap();
    }

    /** Runs action and waits for the image shown to change. */
    private Bitmap change(Runnable action) throws Exception {
        // The comparison is by identity, so only a new bitmap object counts as a change; drawing
        // into the same bitmap does not.
        final Bitmap before = shown();
        action.run();
        waitFor(() -> shown() != before);
        return shown();
    }

    private List<View> looks() {
        // The first child of view_themedetail holds one TextView per look, in display order.
        ViewGroup list = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.view_themedetail)).getChildAt(0);
        List<View> items = new ArrayList<View>();
        for (int k = 0; k < list.getChildCount(); k++) {
            items.add(list.getChildAt(k));
        }
        return items;
    }

    private Bitmap choose(String name) throws Exception {
        for (final View item : looks()) {
            if (((TextView) item).getText().toString().equals(name)) {
                return change(item::performClick);
            }
        }
        // A look that is missing fails the test with its name as the message.
        throw new AssertionError(name);
    }

    private View partSwitch(int panelId, int index) {
        return ((ViewGroup) activity.findViewById(panelId)).getChildAt(index);
    }

    /** Sum of channel differences over every pixel. */
    private static long diff(Bitmap a, Bitmap b) {
        // Iterates over a's size, so b must be at least as large. Alpha is ignored: (255, 0, 0)
        // against (250, 10, 0) adds 5 + 10 = 15.
        long sum = 0;
        for (int y = 0; y < a.getHeight(); y++) {
            for (int x = 0; x < a.getWidth(); x++) {
                int p = a.getPixel(x, y), q = b.getPixel(x, y);
                sum += Math.abs(Color.red(p) - Color.red(q)) + Math.abs(Color.green(p) - Color.green(q))
                        + Math.abs(Color.blue(p) - Color.blue(q));
            }
        }
        return sum;
    }
}
