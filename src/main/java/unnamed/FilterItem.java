package unnamed;

import jp.co.cyberagent.android.gpuimage.grafika.GPUImageBeautyFilterFactory;

/** A camera filter: its name, its type (null for none) and the level it starts at. */
public class FilterItem {
    public final String name;
    public final GPUImageBeautyFilterFactory.BEAUTYCAM_FILTER_TYPE filterType;
    public final float filterLevel;

    public FilterItem(String name, GPUImageBeautyFilterFactory.BEAUTYCAM_FILTER_TYPE filterType, float filterLevel) {
        this.name = name;
        this.filterType = filterType;
        this.filterLevel = filterLevel;
    }
}
