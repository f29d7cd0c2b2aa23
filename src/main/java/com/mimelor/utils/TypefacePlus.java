package com.mimelor.utils;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;

/**
 * Loads typefaces from the assets once and keeps them for later calls.
 */
public class TypefacePlus {

    private static final HashMap<String, Typeface> sCache = new HashMap<String, Typeface>();

    /**
     * Returns null when the asset cannot be loaded, so callers keep the default typeface.
     */
    public static synchronized Typeface getTypeface(Context context, String assetPath) {
        Typeface typeface = sCache.get(assetPath);
        if (typeface == null) {
            try {
                typeface = Typeface.createFromAsset(context.getAssets(), assetPath);
                sCache.put(assetPath, typeface);
            } catch (Exception e) {
                return null;
            }
        }
        return typeface;
    }
}
