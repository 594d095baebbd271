package com.brinedor.beautyui.newui;

// The beauty editor's intent extra names; the makeup editor reads these two as well
public class MNewFotoBeautyActivity {
    public static String sourceTagKey = "FotoBeautyActivity_SourceTag";
    public static String needReturnUriKey = "FotoBeautyActivity_NeedReturnUri";
}
