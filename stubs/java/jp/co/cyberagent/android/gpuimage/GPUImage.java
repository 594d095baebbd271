/*
 * Stand-in for the GL image renderer (GPUImage): it renders a bitmap through the chosen filter
 * in software, drawing it with the filter's colour matrix, instead of on the GPU.
 */
package jp.co.cyberagent.android.gpuimage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;

public class GPUImage {
    private GPUImageFilter filter = new GPUImageFilter();

    public GPUImage(Context context) {
    }

    /** Sets the filter that getBitmapWithFilterApplied renders with. */
    public void setFilter(GPUImageFilter filter) {
        this.filter = filter;
    }

    /** A new bitmap of bmp's size: bmp rendered through the filter. */
    public Bitmap getBitmapWithFilterApplied(Bitmap bmp) {
        Bitmap out = Bitmap.createBitmap(bmp.getWidth(), bmp.getHeight(), Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        paint.setColorFilter(new ColorMatrixColorFilter(filter.getColorMatrix()));
        new Canvas(out).drawBitmap(bmp, 0, 0, paint);
        return out;
    }
}
