/*
 * Builds a clickable image for a settings screen and reports its clicks to the builder's
 * onSimpleItemClick with the item id. The two overloads differ only in the type of layout
 * parameters. LinearLayout parameters place the ImageView directly, while FrameLayout parameters
 * wrap it in a FrameLayout that fills its parent.
 */
package com.drabevik.controls.settings.items;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.lanrano.helper.Res;
import com.drabevik.controls.settings.MPSettingsUI;

public class SimpleImageItem extends BaseSettingsItem {

	public SimpleImageItem(int _id, MPSettingsUI _b) {
		super(_id, _b);
	}

	@Override
	protected void onClickPerformed(View clickedView) {
		builder.onSimpleItemClick(id);
	}
	public View createView(int imageResID, LinearLayout.LayoutParams lpImage) {
		final  Context ctx=builder.getContext();
		final Res r=builder.getRes();
		final ImageView imgView=new ImageView(ctx);
		imgView.setId(id);
		imgView.setLayoutParams(lpImage);
		imgView.setImageDrawable(r.getDrawable(imageResID));
		imgView.setOnClickListener(this);
		imgView.setFocusable(true);
		return imgView;
	}
	/**
	 * The ImageView, not the frame, carries the id and listener, so only taps on the image reach
	 * onClick.
	 */
	public View createView(int imageResID, FrameLayout.LayoutParams lpImage) {
		final  Context ctx=builder.getContext();
		final Res r=builder.getRes();
		final FrameLayout layout=new FrameLayout(ctx);
		layout.setLayoutParams(new LinearLayout.LayoutParams(-1, -1));
		final ImageView imgView=new ImageView(ctx);
		imgView.setId(id);
		imgView.setLayoutParams(lpImage);
		imgView.setImageDrawable(r.getDrawable(imageResID));
		imgView.setOnClickListener(this);
		imgView.setFocusable(true);
		layout.addView(imgView);
		return layout;
	}
}
