package com.jaldevel.sdk;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

/* Counts the checked boxes of a question in the shared counter; its last view, the submit, shows
 * only while some box is checked */
public class ChoiceCheckListener implements CompoundButton.OnCheckedChangeListener {
    private final int[] counter;

    public ChoiceCheckListener(Activity activity, int[] counter) {
        this.counter = counter;
    }

    @Override
    public void onCheckedChanged(CompoundButton box, boolean checked) {
        ViewGroup question = (ViewGroup) box.getParent();
        counter[0] += checked ? 1 : -1;
        question.getChildAt(question.getChildCount() - 1).setVisibility(counter[0] > 0 ? View.VISIBLE : View.INVISIBLE);
    }
}
