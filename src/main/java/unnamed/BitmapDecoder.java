package unnamed;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Decodes images within a size, and scales and blurs bitmaps.
 */
public class BitmapDecoder {

    /**
     * Reads the image's bounds from boundsStream, decodes dataStream at the largest power-of-two
     * subsampling that keeps it at least maxWidth x maxHeight, then scales it down to fit inside
     * them. Both streams are closed. Returns null when the image does not decode.
     */
    public static Bitmap decodeScaled(InputStream boundsStream, InputStream dataStream, int maxWidth, int maxHeight) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        try {
            BitmapFactory.decodeStream(boundsStream, null, options);
        } finally {
            boundsStream.close();
        }
        int sample = 1;
        while (options.outWidth / (sample * 2) >= maxWidth && options.outHeight / (sample * 2) >= maxHeight) {
            sample *= 2;
        }
        BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
        decodeOptions.inSampleSize = sample;
        Bitmap bmp;
        try {
            bmp = BitmapFactory.decodeStream(dataStream, null, decodeOptions);
        } finally {
            dataStream.close();
        }
        if (bmp == null) {
            return null;
        }
        float scale = Math.min((float) maxWidth / bmp.getWidth(), (float) maxHeight / bmp.getHeight());
        if (scale < 1) {
            Bitmap scaled = Bitmap.createScaledBitmap(bmp, Math.max(1, Math.round(bmp.getWidth() * scale)),
                    Math.max(1, Math.round(bmp.getHeight() * scale)), true);
            if (scaled != bmp) {
                bmp.recycle();
            }
            bmp = scaled;
        }
        return bmp;
    }

    /** The byte-array form of decodeScaled, e.g. for a camera's JPEG. */
    public static Bitmap decode(byte[] boundsData, byte[] data, int maxWidth, int maxHeight) throws IOException {
        return decodeScaled(new ByteArrayInputStream(boundsData), new ByteArrayInputStream(data), maxWidth, maxHeight);
    }

    /**
     * Scales the bitmap to fill width x height, cropping the centre of the longer side, so the
     * result is exactly that size without distortion.
     */
    public static Bitmap scaleBitmap(Bitmap src, int width, int height) {
        float scale = Math.max((float) width / src.getWidth(), (float) height / src.getHeight());
        int cropW = Math.min(src.getWidth(), Math.round(width / scale));
        int cropH = Math.min(src.getHeight(), Math.round(height / scale));
        Bitmap cropped = Bitmap.createBitmap(src, (src.getWidth() - cropW) / 2, (src.getHeight() - cropH) / 2, cropW, cropH);
        return Bitmap.createScaledBitmap(cropped, width, height, true);
    }

    /**
     * A new bitmap that is src blurred with a box of the given radius, run horizontally then
     * vertically; src is left as it is.
     */
    public static Bitmap blurBitmap(Bitmap src, int radius) {
        int w = src.getWidth();
        int h = src.getHeight();
        int[] pixels = new int[w * h];
        src.getPixels(pixels, 0, w, 0, 0, w, h);
        int[] tmp = new int[w * h];
        boxBlur(pixels, tmp, w, h, radius, 1, w);
        boxBlur(tmp, pixels, h, w, radius, w, 1);
        Bitmap out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        out.setPixels(pixels, 0, w, 0, 0, w, h);
        return out;
    }

    /**
     * Averages each pixel with its neighbours within radius along one direction: lines are
     * lineStep apart and pixels within a line step apart; edges repeat the border pixel.
     */
    private static void boxBlur(int[] in, int[] out, int length, int lines, int radius, int step, int lineStep) {
        int div = radius * 2 + 1;
        for (int line = 0; line < lines; line++) {
            int base = line * lineStep;
            int a = 0, r = 0, g = 0, b = 0;
            for (int i = -radius; i <= radius; i++) {
                int p = in[base + clamp(i, length) * step];
                a += p >>> 24; r += (p >> 16) & 0xff; g += (p >> 8) & 0xff; b += p & 0xff;
            }
            for (int x = 0; x < length; x++) {
                out[base + x * step] = ((a / div) << 24) | ((r / div) << 16) | ((g / div) << 8) | (b / div);
                int pOut = in[base + clamp(x - radius, length) * step];
                int pIn = in[base + clamp(x + radius + 1, length) * step];
                a += (pIn >>> 24) - (pOut >>> 24);
                r += ((pIn >> 16) & 0xff) - ((pOut >> 16) & 0xff);
                g += ((pIn >> 8) & 0xff) - ((pOut >> 8) & 0xff);
                b += (pIn & 0xff) - (pOut & 0xff);
            }
        }
    }

    private static int clamp(int i, int length) {
        return i < 0 ? 0 : (i >= length ? length - 1 : i);
    }
}
