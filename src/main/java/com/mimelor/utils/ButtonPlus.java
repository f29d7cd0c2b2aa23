package com.mimelor.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * Button used in the layouts beside TextViewPlus.
 */
public class ButtonPlus extends Button {

    public ButtonPlus(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
