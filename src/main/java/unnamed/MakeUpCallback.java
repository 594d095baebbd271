package unnamed;

import android.graphics.Bitmap;

// How the fine-tune screen gets the engine and photos from its host and hands back its result
public interface MakeUpCallback {
    MakeUpEngine getEngine();

    Bitmap getCurrentBitmap();

    Bitmap getOriginalBitmap();

    void onSave(Bitmap resultBmp);

    void onBack();
}
