package unnamed;

import android.graphics.Typeface;

import com.brinedor.selfieplus.application.VideoStickerCamApplication;

import java.io.File;

/**
 * One font of the editors' font lists: the default face, or a remote one that FontDownloader
 * fetches from the content server into the app's storage.
 */
public class FontInfo {
    /** The name shown for the font. */
    public String displayName;
    /** The font file's name on the server and in storage; null for the default face. */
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
     * The font's typeface: a remote or external one from its file, or null while that file is
     * missing; the default face otherwise.
     */
    public Typeface getTypeface() {
        if (isRemote || isExternal) {
            File file = getFontFile();
            return file.exists() ? Typeface.createFromFile(file) : null;
        }
        return Typeface.DEFAULT;
    }
}
