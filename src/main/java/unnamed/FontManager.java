package unnamed;

import android.graphics.Typeface;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The editors' fonts: the built-in ones that ship in assets/fonts and the remote ones that the
 * content server offers, with their typefaces loaded once.
 */
public class FontManager
{
    private static FontManager instance;

    private final List<FontInfo> fontList = new ArrayList<FontInfo>();
    private final Map<String, Typeface> typefaces = new HashMap<String, Typeface>();

    public static synchronized FontManager getInstance()
    {
        if (instance == null) {
            instance = new FontManager();
        }
        return instance;
    }

    private FontManager()
    {
        fontList.add(new FontInfo("Default", null, null, false, false));
        fontList.add(new FontInfo("Serif", "DejaVuSerif-Bold.ttf", null, false, false));
        fontList.add(new FontInfo("Mono", "DejaVuSansMono-Oblique.ttf", "0.2M", true, false));
    }

    public List<FontInfo> getFontList()
    {
        return fontList;
    }

    /** A remote or external font is there once its file is in the app's storage. */
    public boolean isFontDownloaded(FontInfo info)
    {
        return info.getFontFile().exists();
    }

    /** The font's typeface, loaded on first use; null while its file is missing. */
    public synchronized Typeface getTypeface(FontInfo info)
    {
        Typeface typeface = typefaces.get(info.fileName);
        if (typeface == null) {
            typeface = info.getTypeface();
            if (typeface != null) {
                typefaces.put(info.fileName, typeface);
            }
        }
        return typeface;
    }
}
