package unnamed;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ImageLoadTaskTest {

    /** A JPEG whose APP1 segment holds one EXIF entry: orientation 6 (turn 90 degrees clockwise). */
    private static byte[] jpegRotated90(Bitmap bmp) {
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.JPEG, 95, jpeg);
        byte[] plain = jpeg.toByteArray();
        byte[] app1 = {(byte) 0xFF, (byte) 0xE1, 0, 34, 'E', 'x', 'i', 'f', 0, 0,
                'I', 'I', 42, 0, 8, 0, 0, 0, 1, 0,
                0x12, 0x01, 3, 0, 1, 0, 0, 0, 6, 0, 0, 0, 0, 0, 0, 0};
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(plain, 0, 2);
        out.write(app1, 0, app1.length);
        out.write(plain, 2, plain.length - 2);
        return out.toByteArray();
    }

    @Test
    public void decodesEachUriUprightWithinTheMaxResolutionAndNullForOneThatFails() throws Exception {
        // 400x200: red left half, blue right half.
        Bitmap src = Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888);
        src.eraseColor(Color.BLUE);
        Paint red = new Paint();
        red.setColor(Color.RED);
        new Canvas(src).drawRect(0, 0, 200, 200, red);
        File dir = RuntimeEnvironment.getApplication().getFilesDir();
        File photo = new File(dir, "rotated.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            out.write(jpegRotated90(src));
        }
        File broken = new File(dir, "broken.jpg");
        try (FileOutputStream out = new FileOutputStream(broken)) {
            out.write(new byte[]{1, 2, 3});
        }

        final ArrayList<Bitmap>[] result = new ArrayList[1];
        final ArrayList<Integer> started = new ArrayList<>();
        ImageLoadTask task = new ImageLoadTask();
        task.setCallback(new ImageLoadTask.LoadCallback() {
            @Override
            public void StartProcessing(int ImageSequenceNo) {
                started.add(ImageSequenceNo);
            }

            @Override
            public void DidProcessed(ArrayList<Bitmap> CropedBitmaps, int ImageSequenceNo) {
                result[0] = CropedBitmaps;
            }
        });
        ArrayList<Uri> uris = new ArrayList<>(Arrays.asList(Uri.fromFile(photo), Uri.fromFile(broken)));
        task.setImageUris(uris);
        task.setMaxResolution(100);
        task.execute(uris);
        for (int i = 0; i < 500 && result[0] == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertEquals(Arrays.asList(0, 1), started);
        Bitmap upright = result[0].get(0);
        assertEquals(50, upright.getWidth());
        assertEquals(100, upright.getHeight());
        // Turned clockwise, the left (red) half is on top.
        assertTrue(Color.red(upright.getPixel(25, 10)) > 200 && Color.blue(upright.getPixel(25, 10)) < 60);
        assertTrue(Color.blue(upright.getPixel(25, 90)) > 200 && Color.red(upright.getPixel(25, 90)) < 60);
        assertNull(result[0].get(1));
    }
}
