/*
 * Stand-in for the GL image renderer's filter base class. The real one is a GL shader program;
 * this one describes its effect as a 4x5 colour matrix that GPUImage applies in software.
 */
package jp.co.cyberagent.android.gpuimage;

import android.graphics.ColorMatrix;

public class GPUImageFilter {

    /** The colour change this filter makes; the base filter changes nothing. */
    public ColorMatrix getColorMatrix() {
        return new ColorMatrix();
    }
}
