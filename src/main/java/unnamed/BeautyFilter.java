package unnamed;

import android.graphics.ColorMatrix;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;

/**
 * A colour filter whose full effect is a colour matrix, applied at an intensity from 0 (the
 * image unchanged) to 1 (the full effect).
 */
public class BeautyFilter extends GPUImageFilter {
    private final ColorMatrix effect;
    private float intensity = 1.0f;

    public BeautyFilter(ColorMatrix effect) {
        this.effect = effect;
    }

    public void setIntensity(float intensity) {
        this.intensity = Math.max(0f, Math.min(1f, intensity));
    }

    /** The effect blended with the unchanged image by the intensity. */
    @Override
    public ColorMatrix getColorMatrix() {
        float[] full = effect.getArray();
        float[] identity = new ColorMatrix().getArray();
        float[] blended = new float[20];
        for (int i = 0; i < 20; i++) {
            blended[i] = identity[i] + (full[i] - identity[i]) * intensity;
        }
        return new ColorMatrix(blended);
    }
}
