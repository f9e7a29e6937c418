/*
 * Makes the boxes of one question exclusive while keeping the shared checked count and the submit
 * view's visibility.
 */
package com.jaldevel.sdk;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;

/* A choice of one box: checking a box unchecks the others */
public class ExclusiveCheckListener extends ChoiceCheckListener {

    public ExclusiveCheckListener(Activity activity, int[] counter) {
        super(activity, counter);
    }

    @Override
    public void onCheckedChanged(CompoundButton box, boolean checked) {
        // Siblings are unchecked before the count changes; if they share the counter, checking B
        // while A is checked goes 1 to 0 to 1, so the submit stays visible.
        if (checked) {
            ViewGroup question = (ViewGroup) box.getParent();
            for (int i = 0; i < question.getChildCount(); i++) {
                if (question.getChildAt(i) instanceof CheckBox && question.getChildAt(i) != box) {
                    ((CheckBox) question.getChildAt(i)).setChecked(false);
                }
            }
        }
        super.onCheckedChanged(box, checked);
    }
}
