/*
 * Keeps one Typeface per asset path in a static map, so each font file is loaded from assets only
 * once per process.
 */
package pl.com.galnolix.android.commonui.controls;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;

final class TypefaceCache
{
    private static final HashMap<String, Typeface> typefaceCache = new HashMap<String, Typeface>();

    /**
     * Load typeface.
     * 
     * @param context
     *            the context
     * @param fontPath
     *            the font path
     * @return the typeface
     */
    static Typeface loadTypeface(Context context, String fontPath) {
        Typeface tf = typefaceCache.get(fontPath);
        if (tf == null)
        {
            try
            {
                tf = Typeface.createFromAsset(context.getAssets(), fontPath);
            }
            catch (Exception e)
            {
                // A load failure returns null and nothing is cached, so the same path is tried
                // again on the next call.
                return null;
            }
            if (tf != null)
                typefaceCache.put(fontPath, tf);
        }
        return tf;
    }
}
