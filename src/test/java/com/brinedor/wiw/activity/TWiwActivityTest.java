/*
 * Robolectric tests drive TWiwActivity, which shows a photo taken from the PhotoSaver singleton
 * with a two-line text overlay, a filter strip, a text group list, text, colour, alpha and font
 * editors, and a save on Accept. Synthetic bitmaps give exactly predictable filter output, and
 * render() builds reference results with GPUImage. waitFor() polls while idling the looper so
 * background rendering, downloads and saves can land. open(Bitmap) stores the photo in PhotoSaver
 * before launching, because the activity reads its source from there at start.
 */
package com.brinedor.wiw.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brinedor.selfieplus.application.VideoStickerCamApplication;
import com.brinedor.wiw.view.TMultyColorView;
import com.brinedor.wiw.view.TWiwTextCenterView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.net.BindException;
import java.time.Duration;
import java.util.concurrent.Callable;

import contentserver.ContentServer;
import jp.co.cyberagent.android.gpuimage.GPUImage;
import jp.co.cyberagent.android.gpuimage.grafika.GPUImageBeautyFilterFactory;
import snapchat.msqrd.instagram.face.swap.video.camera.stickers.R;
import unnamed.BeautyFilter;
import unnamed.FilterItem2;
import unnamed.FontInfo;
import unnamed.FontManager;
import unnamed.ImageSizeUtil;
import unnamed.PhotoSaver;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TWiwActivityTest {

    /**
     * Opaque gradient: red follows the column, green follows the row, and blue is 200 on every
     * seventh pixel and 40 otherwise. Pixel 0 is 0xFF0000C8. Shifts bind looser than * and /, and
     * | binds looser than shifts, so each channel is computed and then placed.
     */
    static Bitmap photo(int w, int h) {
        int[] px = new int[w * h];
        for (int i = 0; i < px.length; i++) {
            px[i] = 0xFF000000 | ((i % w) * 255 / w) << 16 | ((i / w) * 255 / h) << 8 | (i % 7 == 0 ? 200 : 40);
        }
        return Bitmap.createBitmap(px, w, h, Bitmap.Config.ARGB_8888);
    }

    /** Black left of column edge, white from it. */
    static Bitmap edge(int w, int h, int edge) {
        int[] px = new int[w * h];
        for (int i = 0; i < px.length; i++) {
            px[i] = i % w < edge ? 0xFF000000 : 0xFFFFFFFF;
        }
        return Bitmap.createBitmap(px, w, h, Bitmap.Config.ARGB_8888);
    }

    /** A box blur of radius r across the edge: each column is the share of white columns within r of it. */
    static boolean blurredEdge(Bitmap b, int edge, int r) {
        // Checks the middle row from edge - r - 1 to edge + r. With r = 5 and edge 60, x = 54
        // counts 0 white columns (black), x = 60 counts 6 giving 6 * 255 / 11 = 139, and x = 65
        // counts 11 giving 255.
        for (int x = edge - r - 1; x <= edge + r; x++) {
            int grey = Math.max(0, Math.min(2 * r + 1, x + r + 1 - edge)) * 255 / (2 * r + 1);
            // Multiplying grey by 0x010101 copies it into red, green and blue.
            if (b.getPixel(x, b.getHeight() / 2) != (0xFF000000 | grey * 0x010101)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Up to 1000 rounds, each advancing the looper 20 ms and sleeping 5 ms of real time so worker
     * threads progress. The final assert fails the test if the condition never held.
     */
    static void waitFor(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 1000 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(5);
        }
        assertTrue(done.call());
    }

    static void tap(View v, float x, float y) {
        // Both events share time 0 and one point, so the view sees a click without movement.
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
    }

    /**
     * Assumes the view holds a BitmapDrawable; anything else throws ClassCastException.
     */
    static Bitmap shown(ImageView v) {
        return ((BitmapDrawable) v.getDrawable()).getBitmap();
    }

    /**
     * The reference output uses the item's filter type at full intensity. Tests compare it with
     * sameAs against what the activity shows.
     */
    static Bitmap render(Context c, FilterItem2 item, Bitmap bmp) {
        GPUImage gpuImage = new GPUImage(c);
        BeautyFilter filter = GPUImageBeautyFilterFactory.createFilter(c, item.filterType);
        filter.setIntensity(1.0f);
        gpuImage.setFilter(filter);
        return gpuImage.getBitmapWithFilterApplied(bmp);
    }

    static TWiwActivity open(Intent intent) throws Exception {
        final TWiwActivity a = Robolectric.buildActivity(TWiwActivity.class, intent).setup().get();
        // Waits for a laid-out text view, or for finishing, which is how the activity reacts to
        // having no photo.
        waitFor(() -> a.textCenterView != null && a.textCenterView.getHeight() > 0 || a.isFinishing());
        return a;
    }

    static TWiwActivity open(Bitmap current) throws Exception {
        // Only the bitmap is supplied; the other source arguments are left null and false.
        PhotoSaver.getInstance().setSourceBitmap(current, null, false, null);
        return open(new Intent());
    }

    static View filterCell(TWiwActivity a, int i) {
        // The strip's single child holds the filter cells in order.
        return ((ViewGroup) a.filterScrollView.getChildAt(0)).getChildAt(i);
    }

    /** First tap opens the text groups, second tap on the big text opens its editors. */
    static void editBigText(TWiwActivity a) {
        TWiwTextCenterView t = a.textCenterView;
        tap(t, t.getWidth() / 2f, t.getHeight() / 2f);
        tap(t, t.getWidth() / 2f, t.getHeight() / 2f);
    }

    @Test
    public void opensThePhotoFittedWithTheFirstTextGroup() throws Exception {
        // For the 400 x 300 photo the container has equal side margins, a height three quarters of
        // its width within 1 px, and fills the screen height between its top and bottom margins.
        // The first text group is applied on open.
        Bitmap src = photo(400, 300);
        TWiwActivity a = open(src);
        assertSame(src, shown(a.backgroundImage));
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) a.container.getLayoutParams();
        assertEquals(lp.leftMargin, lp.rightMargin);
        assertEquals(lp.width * 3 / 4, lp.height, 1);
        int screenH = a.getResources().getDisplayMetrics().heightPixels;
        assertEquals(screenH - lp.topMargin - lp.bottomMargin, lp.height, 1);
        assertEquals(a.textGroupItems.get(0).bigText, a.textCenterView.getBigTextItem().text);
        assertEquals(a.textGroupItems.get(0).smallText, a.textCenterView.getSmallTextItem().text);

        // direct save: the URI is decoded within what the quality setting and a low-end device allow
        File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), "big.png");
        try (FileOutputStream out = new FileOutputStream(f)) {
            photo(2000, 1000).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Quality setting 1 plus the low-end flag turn the 2000 x 1000 file into 640 x 320,
        // keeping its 2:1 shape. The finally resets the static flag so later tests run as normal
        // devices.
        a.getSharedPreferences("SP", Context.MODE_PRIVATE).edit().putInt("setting_func_img_quality", 1).commit();
        VideoStickerCamApplication.isLowEndDevice = true;
        try {
            a = open(new Intent().putExtra("ISDIRECTTOSAVE", true).putExtra("KIMAGEURISTRING", Uri.fromFile(f).toString()));
        } finally {
            VideoStickerCamApplication.isLowEndDevice = false;
        }
        assertEquals(640, shown(a.backgroundImage).getWidth());
        assertEquals(320, shown(a.backgroundImage).getHeight());

        // no photo: cancelled, and Accept renders nothing
        a = open((Bitmap) null);
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
        // After a cancelled open, Accept must not show the saving dialog.
        a.findViewById(R.id.actionbar_accept).performClick();
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void filterStripShowsTenThumbnails() throws Exception {
        // a 120 x 120 photo is its own thumbnail
        final TWiwActivity a = open(edge(120, 120, 60));
        assertEquals(10, ((ViewGroup) a.filterScrollView.getChildAt(0)).getChildCount());
        for (int i = 0; i < 10; i++) {
            final Bitmap expected = render(a, a.filterItems.get(i), a.sourceBitmap);
            final ImageView thumb = (ImageView) ((ViewGroup) filterCell(a, i)).getChildAt(0);
            // Cell 0 is checked as a radius-5 box blur across column 60; every other cell must
            // equal its reference render. Thumbnails arrive in the background, hence waitFor.
            final boolean blurred = i == 0;
            waitFor(() -> blurred ? blurredEdge(shown(thumb), 60, 5) : shown(thumb).sameAs(expected));
        }
    }

    @Test
    public void choosingAFilterRendersThePhotoAndStylesTheText() throws Exception {
        // Filter 0 blurs the full photo with radius 10, and choosing it moves the text to group 1.
        // Choosing filter 1 afterwards moves it to group 2.
        final TWiwActivity a = open(edge(300, 200, 150));
        filterCell(a, 0).performClick();
        waitFor(() -> blurredEdge(shown(a.backgroundImage), 150, 10));
        Bitmap kept = shown(a.backgroundImage);
        assertEquals(a.textGroupItems.get(1).bigText, a.textCenterView.getBigTextItem().text);

        final FilterItem2 item = a.filterItems.get(1);
        filterCell(a, 1).performClick();
        // The text style is applied when the filter result arrives, so waiting on the alpha also
        // waits for the background image.
        waitFor(() -> a.textCenterView.getBigTextItem().alpha == item.bigTextAlpha);
        assertTrue(shown(a.backgroundImage).sameAs(render(a, item, a.sourceBitmap)));
        assertEquals(item.bigTextColor, a.textCenterView.getBigTextItem().color);
        assertEquals(item.smallTextAlpha, a.textCenterView.getSmallTextItem().alpha);
        assertEquals(item.smallTextColor, a.textCenterView.getSmallTextItem().color);
        assertEquals(a.textGroupItems.get(2).smallText, a.textCenterView.getSmallTextItem().text);

        filterCell(a, 0).performClick();
        // The identity check shows the earlier blurred bitmap is shown again rather than a new
        // one.
        waitFor(() -> shown(a.backgroundImage) == kept);

        // a quick second choice is not undone by the first one's later result
        filterCell(a, 1).performClick();
        filterCell(a, 0).performClick();
        // Half a second of real time lets filter 1's background result arrive. It must not replace
        // the blur chosen after it.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(kept, shown(a.backgroundImage));
    }

    @Test
    public void tapsOpenTheTextGroupsAndTheEditors() throws Exception {
        final TWiwActivity a = open(photo(300, 200));
        TWiwTextCenterView t = a.textCenterView;
        // The first tap on the middle opens the group list, and picking row 3 applies that group's
        // two texts.
        tap(t, t.getWidth() / 2f, t.getHeight() / 2f);
        assertEquals(View.VISIBLE, a.textGroupList.getVisibility());
        ((ViewGroup) a.textGroupList.getChildAt(0)).getChildAt(3).performClick();
        assertEquals(a.textGroupItems.get(3).bigText, t.getBigTextItem().text);
        assertEquals(a.textGroupItems.get(3).smallText, t.getSmallTextItem().text);

        // second tap, on the small text: its editors, limited to 20 characters
        tap(t, t.getWidth() / 2f, t.getHeight() - t.getCurTextFromBottom() - 2);
        assertEquals(View.VISIBLE, a.colorContainer.getVisibility());
        assertEquals(t.getSmallTextItem().text, a.customTextInput.getEditText().getText().toString());
        // 24 characters typed into the small text editor are cut to its 20.
        a.customTextInput.getEditText().setText("123456789012345678901234");
        assertEquals(20, a.customTextInput.getEditText().length());

        // then the big one: 4 characters, its colour from the grid and its alpha from the bar
        a.findViewById(R.id.btn_edit_big).performClick();
        a.customTextInput.getEditText().setText("WONDER");
        assertEquals("WOND", a.customTextInput.getEditText().getText().toString());
        TMultyColorView grid = a.colorView;
        // The grid is 6 columns by 4 rows of square cells sized to fit. Tapping 4.5 cells across
        // and half a cell down lands in row 0, column 4.
        float cell = Math.min(grid.getWidth() / 6f, grid.getHeight() / 4f);
        tap(grid, cell * 4.5f, cell / 2);
        assertEquals(TMultyColorView.COLORS[4], t.getBigTextItem().color);
        a.alphaSeekBar.setProgress(100);
        assertEquals(100, t.getBigTextItem().alpha);
        // The alpha bar changes only the big text; the small text keeps 255.
        assertEquals(255, t.getSmallTextItem().alpha);

        a.customTextInput.findViewById(R.id.text_input_confirm).performClick();
        assertEquals("WOND", t.getBigTextItem().text);

        // typed text stays when a filter is chosen
        filterCell(a, 2).performClick();
        waitFor(() -> t.getBigTextItem().alpha == a.filterItems.get(2).bigTextAlpha);
        assertEquals("WOND", t.getBigTextItem().text);

        // A tap at (2, 2), away from both texts, closes the group list and both editors.
        tap(t, 2, 2);
        assertFalse(a.isGroupListShown);
        assertEquals(View.INVISIBLE, a.colorContainer.getVisibility());
        assertEquals(View.INVISIBLE, a.customTextInput.getVisibility());
    }

    @Test
    public void fontsApplyOrDownloadThroughThePreviewDialog() throws Exception {
        // Font 2's file is deleted so choosing it needs a download, which the local ContentServer
        // serves from stubs/server/data.
        final FontInfo remote = FontManager.getInstance().getFontList().get(2);
        remote.getFontFile().delete();
        try {
            ContentServer.start(ImageSizeUtil.getServerUrl(), new File("stubs/server/data"));
        } catch (BindException e) {
            // already served on this machine
        }
        final TWiwActivity a = open(photo(300, 200));
        editBigText(a);
        final ViewGroup rows = (ViewGroup) a.fontView.getChildAt(0);

        Typeface before = a.textCenterView.getBigTextItem().typeface;
        // Row 1 applies at once, changing the big text's typeface.
        rows.getChildAt(1).performClick();
        assertNotSame(before, a.textCenterView.getBigTextItem().typeface);

        // Row 2 is not on disk, so it opens the dialog tagged "preview"; its positive button
        // starts the download.
        rows.getChildAt(2).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment dialog = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag("preview");
        ((AlertDialog) dialog.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Done once the file exists and row 2 shows the font's display name.
        waitFor(() -> remote.getFontFile().exists() && ((TextView) rows.getChildAt(2)).getText().toString().equals(remote.displayName));
        final Typeface big = a.textCenterView.getBigTextItem().typeface;
        assertNotNull(big);

        // now downloaded: applies at once to the small text
        a.findViewById(R.id.btn_edit_small).performClick();
        rows.getChildAt(2).performClick();
        assertSame(FontManager.getInstance().getTypeface(remote), a.textCenterView.getSmallTextItem().typeface);
        // A downloaded font needs no preview dialog.
        assertNull(a.getSupportFragmentManager().findFragmentByTag("preview"));
    }

    @Test
    public void fontDownloadFailureShowsATip() throws Exception {
        FontInfo remote = FontManager.getInstance().getFontList().get(2);
        // The fonts folder is replaced by a plain file of the same path and deleted again at the
        // end, so later tests can create the folder.
        File fonts = remote.getFontFile().getParentFile();
        remote.getFontFile().delete();
        fonts.delete();
        assertTrue(fonts.createNewFile()); // no folder for the font: its download fails
        TWiwActivity a = open(photo(300, 200));
        editBigText(a);
        ((ViewGroup) a.fontView.getChildAt(0)).getChildAt(2).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment dialog = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag("preview");
        ((AlertDialog) dialog.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        String failed = a.getString(R.string.download_failed);
        waitFor(() -> failed.equals(ShadowToast.getTextOfLatestToast()));
        fonts.delete();
    }

    @Test
    public void acceptSavesTheFullSizeResultAndCancelCancels() throws Exception {
        final Bitmap src = photo(800, 600);
        final TWiwActivity a = open(src);
        File output = new File(a.getFilesDir(), "session.jpg");
        assertTrue(output.mkdirs()); // the session file cannot be written
        a.findViewById(R.id.actionbar_accept).performClick();
        String tip = a.getString(R.string.save_image_fail_tip);
        // Waits for the failure toast and for the progress dialog to close. The activity stays
        // open and PhotoSaver still holds the untouched source.
        waitFor(() -> tip.equals(ShadowToast.getTextOfLatestToast()) && !ShadowDialog.getLatestDialog().isShowing());
        assertFalse(a.isFinishing());
        assertSame(src, PhotoSaver.getInstance().getCurrentBitmap());
        // Removing the blocking folder lets the second Accept save and finish with RESULT_OK.
        assertTrue(output.delete());
        a.findViewById(R.id.actionbar_accept).performClick();
        waitFor(() -> a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        Bitmap saved = PhotoSaver.getInstance().getCurrentBitmap();
        // The result is 800 x 600 like the source, with the corner pixel unchanged.
        assertEquals(800, saved.getWidth());
        assertEquals(600, saved.getHeight());
        assertEquals(src.getPixel(0, 0), saved.getPixel(0, 0));
        // the big text is drawn across the middle of the photo at full size
        int changed = 0;
        // Columns 200 to 599 of row 300; more than 20 changed pixels show the text was drawn
        // there.
        for (int x = 200; x < 600; x++) {
            changed += src.getPixel(x, 300) != saved.getPixel(x, 300) ? 1 : 0;
        }
        assertTrue(changed > 20);

        TWiwActivity b = open(src);
        // Cancel finishes with RESULT_CANCELED.
        b.findViewById(R.id.actionbar_cancel).performClick();
        assertTrue(b.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(b).getResultCode());
    }
}
