package unnamed;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PhotoSaverTest {
    private final File dir = RuntimeEnvironment.getApplication().getFilesDir();
    private final BlockingQueue<Boolean> results = new ArrayBlockingQueue<>(4);
    private final PhotoSaver.ImageSessionListener listener = new PhotoSaver.ImageSessionListener() {
        public void onSuccess() {
            results.add(true);
        }

        public void onFailure() {
            results.add(false);
        }
    };

    private static Bitmap solid(int color) {
        Bitmap bmp = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(color);
        return bmp;
    }

    @Test
    public void currentBitmapIsTheLatestSavedResultElseTheOriginal() throws Exception {
        PhotoSaver saver = PhotoSaver.getInstance();
        Bitmap original = solid(Color.RED);
        saver.setSourceBitmap(original, null, false, null);
        assertSame(original, saver.getCurrentBitmap());

        Bitmap result = solid(Color.BLUE);
        saver.saveBitmap(result, listener);
        assertSame(result, saver.getCurrentBitmap());
        assertSame(original, saver.getOriginalBitmap());
        assertTrue(results.poll(10, TimeUnit.SECONDS));
        try (FileInputStream in = new FileInputStream(new File(dir, "session.jpg"))) {
            assertTrue(Color.blue(BitmapFactory.decodeStream(in).getPixel(20, 15)) > 240);
        }

        saver.saveBitmap(result, new File(dir, "no/such/dir/x.jpg").getPath(), false, listener);
        assertFalse(results.poll(10, TimeUnit.SECONDS));
    }

    @Test
    public void savePhotoWritesTheJpegAndKeepsItAsTheCameraBitmap() throws Exception {
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        solid(Color.YELLOW).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        File photo = new File(dir, "camphoto.bat");

        assertTrue(PhotoSaver.getInstance().savePhoto(jpeg.toByteArray(), photo.getPath(), listener));
        assertEquals(jpeg.size(), photo.length());
        assertTrue(results.poll(10, TimeUnit.SECONDS));
        assertEquals(40, PhotoSaver.getInstance().getCameraBitmap().getWidth());

        // A file that cannot be written reports false at once, so the camera can restart.
        assertFalse(PhotoSaver.getInstance().savePhoto(jpeg.toByteArray(), new File(dir, "no/such").getPath(), listener));
        // Bytes that are no image are written but fail to decode.
        assertTrue(PhotoSaver.getInstance().savePhoto(new byte[]{1, 2, 3}, photo.getPath(), listener));
        assertFalse(results.poll(10, TimeUnit.SECONDS));
    }
}
