package com.brinedor.fotoproedit.activity.zimu;

import android.graphics.RectF;

import org.json.JSONObject;

import unnamed.FontInfo;

/**
 * One caption of the library: its art, the text written on it, where on the art the text goes
 * (fractions of the art's size), the text's colour, font and length limit.
 */
public class TZiMuResInfo {
    public int resId;
    public String imageUrl;
    public String text;
    public int maxLength;
    public int textColor;
    public RectF textRect;
    /** Null for the default typeface. */
    public FontInfo fontInfo;
    /** The entry as the library served it, kept with a download. */
    public JSONObject json;
}
