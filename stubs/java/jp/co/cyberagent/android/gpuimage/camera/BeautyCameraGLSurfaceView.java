/*
 * Stand-in for GPUImage's beauty camera view (camera device + GL preview with skin softening and
 * a filter). It keeps the filter settings a GL preview would draw with; the camera itself is
 * driven by CameraGLSurfaceView.
 */
package jp.co.cyberagent.android.gpuimage.camera;

import android.content.Context;
import android.util.AttributeSet;

import jp.co.cyberagent.android.gpuimage.grafika.GPUImageBeautyFilterFactory;

public class BeautyCameraGLSurfaceView extends CameraGLSurfaceView {

    private GPUImageBeautyFilterFactory.BEAUTYCAM_FILTER_TYPE filterType;
    private float filterLevel = 1f;

    public BeautyCameraGLSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Skin softening is drawn by a GL preview, which this stand-in does not have. */
    public void setSoftenLevel(float softenLevel) {
    }

    /** null draws the preview without a filter. */
    public void setFilterType(GPUImageBeautyFilterFactory.BEAUTYCAM_FILTER_TYPE filterType) {
        this.filterType = filterType;
    }

    public void setFilterLevel(float filterLevel) {
        this.filterLevel = filterLevel;
    }

    /** Without a GL renderer there is no frame rate to measure. */
    public boolean getNeedTestFPS() {
        return false;
    }
}
