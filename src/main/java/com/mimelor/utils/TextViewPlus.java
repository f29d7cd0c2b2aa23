package com.mimelor.utils;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * TextView whose font can be set from an asset path.
 */
public class TextViewPlus extends TextView {

    public TextViewPlus(Context context) {
        super(context);
    }

    public TextViewPlus(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Keeps the current typeface when the asset cannot be loaded.
     */
    public void setCustomFont(Context context, String assetPath) {
        Typeface typeface = TypefacePlus.getTypeface(context, assetPath);
        if (typeface != null) {
            setTypeface(typeface);
        }
    }
}
