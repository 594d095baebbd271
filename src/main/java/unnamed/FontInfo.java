package unnamed;

import android.graphics.Typeface;

import com.brinedor.selfieplus.application.VideoStickerCamApplication;

import java.io.File;

/**
 * One font of the editors' font lists: a built-in one from the app's assets, or a remote one
 * that FontDownloader fetches from the content server into the app's storage.
 */
public class FontInfo {
    /** The name shown for the font. */
    public String displayName;
    /** The font file's name: under assets/fonts for a built-in font, on the server and in storage otherwise; null for the default face. */
    public String fileName;
    /** The download's size as shown, e.g. "0.7M". */
    public String size;
    /** Served by the content server and used once downloaded. */
    public boolean isRemote;
    /** Kept as a file in the app's storage rather than in the app. */
    public boolean isExternal;

    public FontInfo(String displayName, String fileName, String size, boolean isRemote, boolean isExternal) {
        this.displayName = displayName;
        this.fileName = fileName;
        this.size = size;
        this.isRemote = isRemote;
        this.isExternal = isExternal;
    }

    /** Where a remote or external font's file is kept. */
    public File getFontFile() {
        return new File(new File(VideoStickerCamApplication.appContext.getFilesDir(), "fonts"), fileName);
    }

    /**
     * The font's typeface: a built-in one from assets (the default face without a file), a
     * remote or external one from its file, or null while that file is missing.
     */
    public Typeface getTypeface() {
        if (isRemote || isExternal) {
            File file = getFontFile();
            return file.exists() ? Typeface.createFromFile(file) : null;
        }
        if (fileName == null) {
            return Typeface.DEFAULT;
        }
        return Typeface.createFromAsset(VideoStickerCamApplication.appContext.getAssets(), "fonts/" + fileName);
    }
}
