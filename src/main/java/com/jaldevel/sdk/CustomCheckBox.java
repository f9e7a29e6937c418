package com.jaldevel.sdk;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.CheckBox;

/* A box of a multiple choice template, showing the option text of its tag */
public class CustomCheckBox extends CheckBox {
    public static String textColor = "";

    public CustomCheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (!textColor.isEmpty()) {
            setTextColor(Color.parseColor(textColor));
        }
    }

    @Override
    public void setTag(Object tag) {
        super.setTag(tag);
        if (tag instanceof String[]) {
            setText(((String[]) tag)[0]);
        }
    }
}
