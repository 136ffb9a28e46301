/*
 * Builds a plain clickable row holding one key label, and reports each click to the builder
 * through onSimpleItemClick with the row id.
 */
package com.drabevik.controls.settings.items;

import android.content.Context;
import android.graphics.drawable.shapes.RectShape;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanrano.helper.EnvInfo;
import com.lanrano.helper.Res;
import com.drabevik.controls.settings.MPSettingsUI;

public class SimpleClickItem extends BaseSettingsItem {

	public SimpleClickItem(int id, MPSettingsUI b) {
		super(id, b);
	}
	@Override
	protected void onClickPerformed(View clickedView) {
		builder.onSimpleItemClick(id);
	}
	/**
	 * When EnvInfo.getOSVersion() is above 3, the label itself becomes the clickable row with the
	 * id, listener and selector background. Otherwise it is wrapped in a full-width FrameLayout
	 * that takes those roles and uses the state-list selector, never a ripple.
	 */
	public View createView(int leftIconID, CharSequence leftText) {
		final MPSettingsUI.Options opt=builder.getOptions();
		final TextView tvLeft = createTextView(leftIconID, leftText, true);
		// Replaces the padding createTextView set for a key, giving an equal rowTextOffsetH inset
		// on both sides.
		tvLeft.setPadding(opt.rowTextOffsetH, opt.defaultMargin, opt.rowTextOffsetH, opt.defaultMargin);
		
		if(EnvInfo.getOSVersion()>3) {
			final int selColor=opt.rowSelectorColor;
			if(selColor!=0) {
				if(opt.useMaterial) Res.setBG(tvLeft, createRippleDrawable(selColor, new RectShape()));
				else Res.setBG(tvLeft, getSelectorDrawable(selColor));
			}
			tvLeft.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));
			tvLeft.setId(id);
			tvLeft.setOnClickListener(this);
			tvLeft.setFocusable(true);
			return tvLeft;	
		} else {
			tvLeft.setLayoutParams(new android.widget.FrameLayout.LayoutParams(-1, -2));
			final  Context ctx=builder.getContext();
			final FrameLayout layout=new FrameLayout(ctx);
			layout.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));
			layout.setId(id);
			layout.setOnClickListener(this);
			layout.setFocusable(true);
			if(opt.rowSelectorColor!=0) Res.setBG(layout, getSelectorDrawable(opt.rowSelectorColor));
			layout.addView(tvLeft);
			return layout;
		}
	}
}
