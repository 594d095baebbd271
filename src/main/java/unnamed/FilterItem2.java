package unnamed;

import jp.co.cyberagent.android.gpuimage.grafika.GPUImageBeautyFilterFactory;

/**
 * One entry of the word-in-word filter strip: its name, the alpha (0-255) and RGB colour it
 * gives the big and the small text, and the renderer filter it applies, or a blur when isBlur.
 */
public class FilterItem2
{
    public String name;
    public int bigTextAlpha;
    public int bigTextColor;
    public int smallTextAlpha;
    public int smallTextColor;
    public GPUImageBeautyFilterFactory.BEAUTYCAM_FILTER_TYPE filterType;
    public boolean isBlur;
    public int filterIndex;

    public FilterItem2(String name, int bigTextAlpha, int bigTextColor, int smallTextAlpha, int smallTextColor,
                       GPUImageBeautyFilterFactory.BEAUTYCAM_FILTER_TYPE filterType, boolean isBlur)
    {
        this.name = name;
        this.bigTextAlpha = bigTextAlpha;
        this.bigTextColor = bigTextColor;
        this.smallTextAlpha = smallTextAlpha;
        this.smallTextColor = smallTextColor;
        this.filterType = filterType;
        this.isBlur = isBlur;
    }
}
