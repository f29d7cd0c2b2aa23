package com.mimelor.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * ScrollView used in the layouts beside the other Plus views.
 */
public class ScrollViewPlus extends ScrollView {

    public ScrollViewPlus(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
