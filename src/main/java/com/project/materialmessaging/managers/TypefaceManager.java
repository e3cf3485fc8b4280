package com.project.materialmessaging.managers;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;

import com.project.materialmessaging.utils.Preferences;

import java.util.EnumMap;

/**
 * Hands out the typeface of the font chosen in settings (Preferences.FontType). Fonts are loaded
 * from the app's assets the first time they are asked for and kept; FontType.SYSTEM, or a font
 * that cannot be loaded, gives the platform's default typeface.
 */
public class TypefaceManager {

    public static TypefaceManager sInstance = new TypefaceManager();

    private Context mContext;

    private final EnumMap<Preferences.FontType, Typeface> mTypefaces =
            new EnumMap<>(Preferences.FontType.class);

    /**
     * Only keeps the context: Preferences may not be initialised yet, so the chosen font is read
     * when a typeface is first asked for.
     */
    public void init(Context context) {
        mContext = context.getApplicationContext();
    }

    /** The typeface of the font type currently stored in Preferences. */
    public Typeface getSelectedTypeface() {
        return getTypeface(Preferences.sInstance.getFontType());
    }

    public synchronized Typeface getTypeface(Preferences.FontType fontType) {
        Typeface typeface = mTypefaces.get(fontType);
        if (typeface == null) {
            typeface = load(fontType);
            mTypefaces.put(fontType, typeface);
        }
        return typeface;
    }

    private Typeface load(Preferences.FontType fontType) {
        String path = fontType.assetPath();
        if (path == null || mContext == null) return Typeface.DEFAULT;
        try {
            Typeface typeface = Typeface.createFromAsset(mContext.getAssets(), path);
            return typeface != null ? typeface : Typeface.DEFAULT;
        } catch (RuntimeException e) {
            // A missing or unreadable font file must not break every text view.
            Log.e(TypefaceManager.class.getSimpleName(), "Could not load font " + path, e);
            return Typeface.DEFAULT;
        }
    }
}
