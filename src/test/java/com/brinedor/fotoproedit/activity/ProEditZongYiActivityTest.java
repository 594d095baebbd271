/*
 * Robolectric tests cover the caption editing activity ProEditZongYiActivity: opening a photo,
 * loading the caption library, adding and editing captions, fonts, saving, sharing and share
 * broadcasts. setUp() starts ContentServer on the app's server URL, serving files from
 * stubs/server/data. It also gives PhotoSaver a 300x200 red bitmap as the source photo. start()
 * builds the activity through setup() and then settle(), because work such as fetching and
 * decoding runs off the main thread. waitFor() and settle() interleave main-looper time with real
 * sleeps so that work can post its results. tabs() and cells() reach into libraryView by fixed
 * child indices. drawn() renders a view so a change in the caption can be detected by comparing
 * bitmaps.
 */
package com.brinedor.fotoproedit.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.brinedor.fotobeauty.NewPhotoShareActivity;
import com.brinedor.fotobeauty.VideoStickerCamActivity;
import com.brinedor.selfieplus.application.VideoStickerCamApplication;

import contentserver.ContentServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import snapchat.msqrd.instagram.face.swap.video.camera.stickers.R;

import unnamed.FontInfo;
import unnamed.PhotoSaver;
import unnamed.StoragePaths;
import unnamed.ZiMuResourceManager;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ProEditZongYiActivityTest {

    private Bitmap photo;

    @Before
    public void setUp() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        ContentServer.start(app.getString(R.string.server_url), new File("stubs/server/data"));
        // The 300x200 size is what makes the 1.5 aspect ratio and the output size checks below
        // come out.
        photo = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.RED);
        PhotoSaver.getInstance().setSourceBitmap(photo, null, false, null);
    }

    private static void waitFor(Callable<Boolean> done) throws Exception {
        // Up to 200 rounds, each advancing the looper 100 ms and sleeping 20 ms of real time: 20 s
        // of looper time and about 4 s of wall time. The final call makes the test fail if the
        // condition never became true.
        for (int i = 0; i < 200 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        assertTrue(done.call());
    }

    private static void settle() throws Exception {
        // Runs 20 unconditional rounds, 2 s of looper time, for work with no observable end
        // condition.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }

    private ProEditZongYiActivity start(Intent intent) throws Exception {
        final ProEditZongYiActivity a = Robolectric.buildActivity(ProEditZongYiActivity.class, intent).setup().get();
        settle();
        return a;
    }

    private ProEditZongYiActivity start(int resId) throws Exception {
        // KDOWNLOADRESID names the caption resource to place at once. Id 101 is the first library
        // cell, as checked below.
        return start(new Intent().putExtra("KDOWNLOADRESID", resId));
    }

    private static Intent directSave(Uri uri) {
        return new Intent().putExtra("KISDERECTEDTOSAVE_STRING", true).putExtra("KIMAGEURI", uri.toString());
    }

    private static List<String> tabs(ProEditZongYiActivity a) {
        // The tab bar is three levels down in libraryView's header, child 0 at each level. Every
        // tab is assumed to be a TextView.
        ViewGroup bar = (ViewGroup) ((ViewGroup) ((ViewGroup) ((ViewGroup) a.libraryView.getChildAt(0)).getChildAt(0)).getChildAt(0));
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < bar.getChildCount(); i++) names.add(((TextView) bar.getChildAt(i)).getText().toString());
        return names;
    }

    private static ViewGroup cells(ProEditZongYiActivity a) {
        // The grid of caption cells is the first child of libraryView's second child.
        return (ViewGroup) ((ViewGroup) a.libraryView.getChildAt(1)).getChildAt(0);
    }

    private static Bitmap drawn(View v) {
        // The view must already be laid out, because createBitmap throws on a zero width or
        // height.
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        return b;
    }

    private static void tapCaption(ProEditZongYiActivity a) {
        View v = a.composeView;
        // Taps the horizontal centre at three quarters of the height, the spot the tests treat as
        // the caption's position. Down to up takes 50 ms, so the gesture registers as a tap.
        float x = v.getWidth() / 2f, y = v.getHeight() * 0.75f;
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    private static File writePng(int color, int w, int h) throws Exception {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        File f = File.createTempFile("photo", ".png");
        FileOutputStream out = new FileOutputStream(f);
        // PNG is lossless, so the quality argument is ignored and every pixel keeps the given
        // colour.
        b.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        return f;
    }

    @Test
    public void opensCurrentBitmapFittedAndCentredOrTheGivenUri() throws Exception {
        ProEditZongYiActivity a = start(new Intent());
        ImageView preview = (ImageView) a.glContainer.getChildAt(0);
        // With no extras, the activity shows PhotoSaver's own bitmap instance, fitted to the
        // screen width at 300/200 = 1.5 within 0.02.
        assertSame(photo, ((BitmapDrawable) preview.getDrawable()).getBitmap());
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) a.glContainer.getLayoutParams();
        assertEquals(1.5f, lp.width / (float) lp.height, 0.02f);
        assertEquals(a.getResources().getDisplayMetrics().widthPixels, lp.width + lp.leftMargin + lp.rightMargin);

        // A 100x200 blue PNG passed by Uri is shown at its own width, and its centre pixel
        // (50,100) is blue.
        a = start(directSave(Uri.fromFile(writePng(Color.BLUE, 100, 200))));
        Bitmap shown = ((BitmapDrawable) ((ImageView) a.glContainer.getChildAt(0)).getDrawable()).getBitmap();
        assertEquals(100, shown.getWidth());
        assertEquals(Color.BLUE, shown.getPixel(50, 100));

        // An unreadable Uri, or a missing source bitmap with no Uri, finishes the activity. The
        // unreadable case also shows the crop error toast.
        a = start(directSave(Uri.fromFile(new File("/no/such/photo.png"))));
        assertTrue(a.isFinishing());
        assertEquals(a.getString(R.string.error_crop_image), ShadowToast.getTextOfLatestToast());

        PhotoSaver.getInstance().setSourceBitmap(null, null, false, null);
        a = start(new Intent());
        assertTrue(a.isFinishing());
    }

    @Test
    public void libraryIsFetchedAndCachedUnlessTheCacheParses() throws Exception {
        final ProEditZongYiActivity a = start(new Intent());
        // A fetched library has three tabs, Variety first and Mine last, and is stored in
        // dataCache under json_zimuLibrary.
        waitFor(() -> a.libraryView.getVisibility() == View.VISIBLE && tabs(a).size() == 3);
        assertEquals("Variety", tabs(a).get(0));
        assertEquals("Mine", tabs(a).get(2));
        assertNotNull(VideoStickerCamApplication.dataCache.getJsonObject("json_zimuLibrary"));
        ((ViewGroup) a.libraryView.getChildAt(0)).getChildAt(3).performClick();
        waitFor(() -> a.libraryView.getVisibility() == View.INVISIBLE);

        // A parseable cached entry with one group is used instead of a fetch, so the tabs become
        // that group plus Mine.
        VideoStickerCamApplication.dataCache.putJson("json_zimuLibrary", new JSONObject(
                "{\"data\":[{\"id\":9,\"name\":\"Cached\",\"items\":[{\"id\":901,\"image\":\"c201.png\"}]}]}"), 300);
        final ProEditZongYiActivity b = start(new Intent());
        waitFor(() -> b.libraryView.getVisibility() == View.VISIBLE);
        assertEquals("[Cached, Mine]", tabs(b).toString());
    }

    @Test
    public void withoutNetworkTheDefaultListStaysUntilRefresh() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        // With no active network, only the Default tab shows, header child 1 is hidden and there
        // are two cells. Restoring the network and pressing header child 2 loads the full three
        // tabs.
        shadowOf(cm).setActiveNetworkInfo(null);
        final ProEditZongYiActivity a = start(new Intent());
        waitFor(() -> a.libraryView.getVisibility() == View.VISIBLE);
        assertEquals("[Default]", tabs(a).toString());
        assertEquals(View.GONE, ((ViewGroup) a.libraryView.getChildAt(0)).getChildAt(1).getVisibility());
        assertEquals(2, cells(a).getChildCount());
        shadowOf(cm).setActiveNetworkInfo(network);
        ((ViewGroup) a.libraryView.getChildAt(0)).getChildAt(2).performClick();
        waitFor(() -> tabs(a).size() == 3);
    }

    @Test
    public void aChosenCellOrTheGivenIdAddsItsCaption() throws Exception {
        final ProEditZongYiActivity a = start(new Intent());
        waitFor(() -> a.libraryView.getVisibility() == View.VISIBLE && tabs(a).size() == 3);
        Bitmap before = drawn(a.composeView);
        // Choosing the first cell closes the library, changes the drawing and records resource 101
        // as the first local item. Starting with id 101 then gives the same drawing with the
        // library hidden.
        cells(a).getChildAt(0).performClick();
        waitFor(() -> a.libraryView.getVisibility() == View.INVISIBLE);
        assertFalse(drawn(a.composeView).sameAs(before));
        assertEquals(101, ZiMuResourceManager.getInstance().getLocalItem().items.get(0).resId);

        ProEditZongYiActivity b = start(101);
        assertEquals(View.INVISIBLE, b.libraryView.getVisibility());
        assertTrue(drawn(b.composeView).sameAs(drawn(a.composeView)));

        // a cell chosen while the given photo still decodes
        List<Runnable> decode = new ArrayList<Runnable>();
        // AsyncTask work is collected in a list instead of being run, which holds the given
        // photo's decode while a cell is chosen. Running decode.get(0) afterwards must still lead
        // to a compose view.
        ShadowPausedAsyncTask.overrideExecutor(decode::add);
        final ProEditZongYiActivity c = start(directSave(Uri.fromFile(writePng(Color.BLUE, 100, 200))));
        c.addButton.performClick();
        waitFor(() -> tabs(c).size() == 3);
        cells(c).getChildAt(0).performClick();
        settle();
        decode.get(0).run();
        waitFor(() -> c.composeView != null);
    }

    @Test
    public void tappingTheTextEditsItAndAMissingFontIsOfferedForDownload() throws Exception {
        final ProEditZongYiActivity a = start(1);
        Bitmap before = drawn(a.composeView);
        tapCaption(a);
        EditText edit = a.textInputView.getEditText();
        assertEquals(View.VISIBLE, a.textInputView.getVisibility());
        // Resource 1 carries the text "Hello". Longer input is cut to 10 characters: "Goodbye, all
        // of you" becomes "Goodbye, a".
        assertEquals("Hello", edit.getText().toString());
        edit.setText("Goodbye, all of you");
        assertEquals(10, edit.getText().length());
        InputMethodManager imm = (InputMethodManager) a.getSystemService(Context.INPUT_METHOD_SERVICE);
        assertTrue(shadowOf(imm).isSoftInputVisible());
        a.textInputView.findViewById(R.id.text_input_confirm).performClick();
        assertEquals(View.INVISIBLE, a.textInputView.getVisibility());
        assertFalse(shadowOf(imm).isSoftInputVisible());
        assertFalse(drawn(a.composeView).sameAs(before));

        final ProEditZongYiActivity b = start(new Intent());
        waitFor(() -> b.libraryView.getVisibility() == View.VISIBLE && tabs(b).size() == 3);
        // The second cell uses a font that is not on the device. Tapping its caption shows the
        // font tip and changes the drawing. Tip child 1 dismisses the tip and restores the plain
        // drawing. Child 2 downloads the selected font and redraws with it.
        cells(b).getChildAt(1).performClick();
        waitFor(() -> b.libraryView.getVisibility() == View.INVISIBLE);
        Bitmap plain = drawn(b.composeView);
        tapCaption(b);
        assertEquals(View.VISIBLE, b.fontTipView.getVisibility());
        Bitmap labelled = drawn(b.composeView);
        assertFalse(labelled.sameAs(plain));
        ((ViewGroup) b.fontTipView).getChildAt(1).performClick();
        waitFor(() -> b.fontTipView.getVisibility() == View.INVISIBLE);
        assertTrue(drawn(b.composeView).sameAs(plain));

        tapCaption(b);
        ((ViewGroup) b.fontTipView).getChildAt(2).performClick();
        FontInfo font = b.selectedFont;
        waitFor(() -> b.fontTipView.getVisibility() == View.INVISIBLE && font.getFontFile().exists());
        assertFalse(drawn(b.composeView).sameAs(labelled));
    }

    @Test
    public void acceptRendersAtFullSizeAndSavesSharesOrCancels() throws Exception {
        ProEditZongYiActivity a = start(2);
        File output = new File(a.getFilesDir(), "session.jpg");
        assertTrue(output.mkdirs()); // the session file cannot be written
        a.findViewById(R.id.actionbar_accept).performClick();
        String tip = a.getString(R.string.save_image_fail_tip);
        final ProEditZongYiActivity failed = a;
        // A failed save shows the failure toast, hides the progress mask and leaves the activity
        // open. Once the directory is removed, accepting again succeeds.
        waitFor(() -> tip.equals(ShadowToast.getTextOfLatestToast()) && failed.indicatorMask.getVisibility() != View.VISIBLE);
        assertFalse(a.isFinishing());
        assertTrue(output.delete());
        a.findViewById(R.id.actionbar_accept).performClick();
        waitFor(a::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        Bitmap out = PhotoSaver.getInstance().getCurrentBitmap();
        // The result is rendered at the source's full 300x200. The corner stays red, while
        // (150,150) has caption content drawn over it.
        assertEquals(300, out.getWidth());
        assertEquals(200, out.getHeight());
        assertEquals(Color.RED, out.getPixel(2, 2));
        assertNotEquals(Color.RED, out.getPixel(150, 150));

        // The direct-save path writes a file into SAVE_DIR and opens VideoStickerCamActivity with
        // its path as FileName.
        a = start(directSave(Uri.fromFile(writePng(Color.BLUE, 100, 200))).putExtra("KDOWNLOADRESID", 2));
        a.findViewById(R.id.actionbar_accept).performClick();
        final ProEditZongYiActivity saved = a;
        waitFor(saved::isFinishing);
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(VideoStickerCamActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(StoragePaths.SAVE_DIR, new File(next.getStringExtra("FileName")).getParent());
        assertTrue(new File(next.getStringExtra("FileName")).isFile());

        // The direct-share path opens NewPhotoShareActivity with the saved file's Uri. That
        // activity wraps the Uri as EXTRA_STREAM in a chooser.
        a = start(new Intent().putExtra(ProEditZongYiActivity.directShareExtraKey, true).putExtra("KDOWNLOADRESID", 2));
        a.findViewById(R.id.actionbar_accept).performClick();
        final ProEditZongYiActivity shared = a;
        waitFor(() -> shadowOf(shared).peekNextStartedActivity() != null);
        next = shadowOf(a).getNextStartedActivity();
        assertEquals(NewPhotoShareActivity.class.getName(), next.getComponent().getClassName());
        Uri uri = Uri.parse(next.getStringExtra("PhotoShareActivity_ToShareImageUri"));
        assertTrue(new File(uri.getPath()).isFile());
        Activity share = Robolectric.buildActivity(NewPhotoShareActivity.class, next).setup().get();
        Intent chooser = shadowOf(share).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(uri, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM));

        a = start(2);
        // Cancel finishes the activity with RESULT_CANCELED.
        a.findViewById(R.id.actionbar_cancel).performClick();
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
    }

    @Test
    public void aSucceededShareBroadcastReloadsTheLibrary() throws Exception {
        final ProEditZongYiActivity a = start(new Intent());
        waitFor(() -> a.libraryView.getVisibility() == View.VISIBLE && tabs(a).size() == 3);
        cells(a).getChildAt(0).performClick();
        waitFor(() -> a.libraryView.getVisibility() == View.INVISIBLE);
        a.addButton.performClick();
        ((ViewGroup) ((ViewGroup) ((ViewGroup) a.libraryView.getChildAt(0)).getChildAt(0)).getChildAt(0)).getChildAt(2).performClick();
        assertEquals(0, cells(a).getChildCount());
        Intent share = new Intent("ACTION_MAG_MATERIAL_SHARETOWECHAT").putExtra("shareInfoStyleId", "7");
        // The copy carries sharesucceed false, and a failed share adds nothing. The original
        // intent is then sent with true, which reloads Mine with one cell.
        a.sendBroadcast(new Intent(share).putExtra("sharesucceed", false));
        settle();
        assertEquals(0, cells(a).getChildCount());
        a.sendBroadcast(share.putExtra("sharesucceed", true));
        settle();
        assertEquals(1, cells(a).getChildCount());
    }
}
