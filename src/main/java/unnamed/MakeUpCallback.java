package unnamed;

import android.graphics.Bitmap;

// 微调界面向宿主取引擎和图片，并交回结果
public interface MakeUpCallback {
    MakeUpEngine getEngine();

    Bitmap getCurrentBitmap();

    Bitmap getOriginalBitmap();

    void onSave(Bitmap resultBmp);

    void onBack();
}
