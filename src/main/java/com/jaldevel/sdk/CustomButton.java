package com.jaldevel.sdk;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.Button;

/* An option of a survey template, in the survey's colours, showing the option text of its tag */
public class CustomButton extends Button {
    public static String buttonColor = "";
    public static String textColor = "";

    public CustomButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (!buttonColor.isEmpty()) {
            setBackgroundColor(Color.parseColor(buttonColor));
        }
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
