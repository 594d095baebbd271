package com.brinedor.beautyui.newui;

// 美颜编辑的 Intent 参数名，美妆编辑也读这两个
public class MNewFotoBeautyActivity {
    public static String sourceTagKey = "FotoBeautyActivity_SourceTag";
    public static String needReturnUriKey = "FotoBeautyActivity_NeedReturnUri";
}
