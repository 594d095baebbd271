package unnamed;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class BitmapDecoderTest {

    @Test
    public void blurAveragesAcrossAnEdgeOnlyWithinItsRadius() {
        // 40 x 10, black left of x = 20, white from there.
        Bitmap src = Bitmap.createBitmap(40, 10, Bitmap.Config.ARGB_8888);
        src.eraseColor(Color.BLACK);
        Paint white = new Paint();
        white.setColor(Color.WHITE);
        new Canvas(src).drawRect(20, 0, 40, 10, white);
        Bitmap blurred = BitmapDecoder.blurBitmap(src, 5);

        assertEquals(Color.BLACK, src.getPixel(19, 5));
        assertEquals(40, blurred.getWidth());
        assertEquals(0, Color.red(blurred.getPixel(10, 5)));
        assertEquals(255, Color.red(blurred.getPixel(30, 5)));
        // 11 pixels around x = 20: 5 black, 6 white.
        assertEquals(255 * 6 / 11, Color.red(blurred.getPixel(20, 5)));
    }
}
