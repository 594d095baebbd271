package jp.co.cyberagent.android.gpuimage.grafika;

import android.content.Context;
import android.graphics.ColorMatrix;

import unnamed.BeautyFilter;

/**
 * The named filter looks and the filters that render them.
 */
public class GPUImageBeautyFilterFactory {

    public enum BEAUTYCAM_FILTER_TYPE {
        BEAUTYCAM_FILTER_ZZZ_BEGIN,
        BEAUTYCAM_FILTER_ZZZ_LVXING,
        BEAUTYCAM_FILTER_ZZZ_WOMEN,
        BEAUTYCAM_FILTER_ZZZ_BIYE,
        BEAUTYCAM_FILTER_ZZZ_ZHESHIWO,
        BEAUTYCAM_FILTER_ZZZ_XIAOQUEXING,
        BEAUTYCAM_FILTER_ZZZ_GUIMI,
        BEAUTYCAM_FILTER_ZZZ_SHENGHUO,
        BEAUTYCAM_FILTER_ZZZ_CHUNVZUO,
        BEAUTYCAM_FILTER_ZZZ_SHOUZI
    }

    /** The filter for a look, at full intensity; a type without a look changes nothing. */
    public static BeautyFilter createFilter(Context context, BEAUTYCAM_FILTER_TYPE type) {
        switch (type) {
            case BEAUTYCAM_FILTER_ZZZ_LVXING: // travel: warm
                return look(1.1f, 1.08f, 1.0f, 0.88f, 8);
            case BEAUTYCAM_FILTER_ZZZ_WOMEN: // us: soft and faded
                return look(0.7f, 0.95f, 0.95f, 0.95f, 20);
            case BEAUTYCAM_FILTER_ZZZ_BIYE: // graduation: old photo
                return look(0.3f, 1.05f, 0.95f, 0.78f, 10);
            case BEAUTYCAM_FILTER_ZZZ_ZHESHIWO: // this is me: strong contrast
                return look(1.3f, 1.2f, 1.2f, 1.2f, -25);
            case BEAUTYCAM_FILTER_ZZZ_XIAOQUEXING: // small joys: bright pink
                return look(1.05f, 1.1f, 0.98f, 1.02f, 15);
            case BEAUTYCAM_FILTER_ZZZ_GUIMI: // best friends: rosy
                return look(0.9f, 1.12f, 0.95f, 1.0f, 10);
            case BEAUTYCAM_FILTER_ZZZ_SHENGHUO: // everyday life: muted and cool
                return look(0.6f, 0.95f, 1.0f, 1.05f, 0);
            case BEAUTYCAM_FILTER_ZZZ_CHUNVZUO: // virgo: light and airy
                return look(0.85f, 1.05f, 1.05f, 1.05f, 25);
            case BEAUTYCAM_FILTER_ZZZ_SHOUZI: // slim: cool blue
                return look(0.9f, 0.88f, 1.0f, 1.15f, 5);
            default:
                return new BeautyFilter(new ColorMatrix());
        }
    }

    /** Saturation, then per-channel gains, then the same offset added to red, green and blue. */
    private static BeautyFilter look(float saturation, float red, float green, float blue, float offset) {
        ColorMatrix matrix = new ColorMatrix();
        matrix.setSaturation(saturation);
        matrix.postConcat(new ColorMatrix(new float[]{
                red, 0, 0, 0, offset,
                0, green, 0, 0, offset,
                0, 0, blue, 0, offset,
                0, 0, 0, 1, 0}));
        return new BeautyFilter(matrix);
    }
}
