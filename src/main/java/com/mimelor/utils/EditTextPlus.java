package com.mimelor.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * EditText used in the layouts beside TextViewPlus.
 */
public class EditTextPlus extends EditText {

    public EditTextPlus(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
