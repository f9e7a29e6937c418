package com.common;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.quaritec.terror.zombies.R;

/**
 * The box that shows a rectangle ad over the game. Its cross hides it and empties the box, so the
 * next ad does not stack on the last.
 */
public class AdPopup extends RelativeLayout {

	public RelativeLayout adContatinerLayout;
	private ImageView cross;

	public AdPopup(Context context) {
		super(context);
		setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		adContatinerLayout = new RelativeLayout(context);
		adContatinerLayout.setId(View.generateViewId());
		addView(adContatinerLayout, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		cross = new ImageView(context);
		cross.setImageResource(R.mipmap.cross);
		cross.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				setVisibility(View.INVISIBLE);
				adContatinerLayout.removeAllViews();
			}
		});
		addView(cross, new LayoutParams(48, 48));
	}

	public void putAdBoxInCenter() {
		((LayoutParams) adContatinerLayout.getLayoutParams()).addRule(CENTER_IN_PARENT);
		LayoutParams crossParams = (LayoutParams) cross.getLayoutParams();
		crossParams.addRule(ALIGN_TOP, adContatinerLayout.getId());
		crossParams.addRule(ALIGN_RIGHT, adContatinerLayout.getId());
		requestLayout();
	}
}
