/*
 * Builds a clickable row with a key label on the left and, on the right, a RelativeLayout holding
 * an icon view plus an indicator label placed to its left. The row carries the item id and this
 * item as its click listener. A click goes to the builder's onSimpleItemClick with that id. The
 * indicator label can be found later in the returned row through ID_NEW_INDICATOR_VIEW.
 */
package com.drabevik.controls.settings.items;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.shapes.RectShape;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanrano.helper.Res;
import com.drabevik.controls.settings.MPSettingsUI;

public class SimpleClickItemWithLeftRightIcons extends BaseSettingsItem {
	public static final int ID_NEW_INDICATOR_VIEW = 159357;

	public SimpleClickItemWithLeftRightIcons(int _id, MPSettingsUI _b) {
		super(_id, _b);
	}

	/**
	 * rightIconRes is always loaded, and its intrinsic size sets the icon view's size.
	 * centerIconRes and rightContainerIconRes are skipped when 0, and a null centerLabel leaves
	 * the indicator without text.
	 */
	@SuppressWarnings("deprecation")
	public View createView(int leftIconRes, int centerIconRes, int rightIconRes, final String centerLabel,
			CharSequence leftText, int rightContainerIconRes, boolean isNewIndicatorVisible) {
		final Res r = builder.getRes();
		final MPSettingsUI.Options opt = builder.getOptions();
		final LinearLayout layout = new LinearLayout(builder.getContext());
		layout.setId(id);
		layout.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));
		// The right padding drops to 0 when content matches the scroll view; the icon gets a
		// defaultMarginHalf right margin instead.
		layout.setPadding(opt.rowTextOffsetH, 0, opt.isScrollViewContentMatchParent ? 0 : opt.rowTextOffsetH, 0);
		layout.setOrientation(LinearLayout.HORIZONTAL);
		layout.setOnClickListener(this);
		layout.setFocusable(true);
		
		if (opt.rowSelectorColor != 0) {
			if (opt.useMaterial) {
				Res.setBG(layout, createRippleDrawable(opt.rowSelectorColor, new RectShape()));
			} else {
				Res.setBG(layout, getSelectorDrawable(opt.rowSelectorColor));
			}
		}
		
		// The key label takes the weighted leftover width, which keeps the right container at the
		// end of the row.
		layout.addView(createTextView(leftIconRes, leftText, true));
		
		LinearLayout.LayoutParams lpRightContainer;
		final RelativeLayout rightContainer = new RelativeLayout(builder.getContext());
		// With a container background, the container is sized to that drawable's intrinsic width
		// and height. Without one, it wraps its children.
		if (rightContainerIconRes != 0) {
			final Drawable d = r.getDrawable(rightContainerIconRes);
			lpRightContainer = new LinearLayout.LayoutParams(d.getIntrinsicWidth(), d.getIntrinsicHeight());
			Res.setBG(rightContainer, d);
		} else {
			lpRightContainer = new LinearLayout.LayoutParams(-2, -2);
		}
		lpRightContainer.gravity = Gravity.CENTER_VERTICAL;
		lpRightContainer.gravity |= Gravity.RIGHT;
		rightContainer.setLayoutParams(lpRightContainer);
		layout.addView(rightContainer);
		
		final Drawable rightIcon = r.getDrawable(rightIconRes);
		final View rightView = new View(builder.getContext());
		// A fixed id lets the indicator be laid out LEFT_OF this view inside the RelativeLayout.
		rightView.setId(99999);
		Res.setBG(rightView, rightIcon);
		final RelativeLayout.LayoutParams lpRightView = new RelativeLayout.LayoutParams(rightIcon.getIntrinsicWidth(), rightIcon.getIntrinsicHeight());
		lpRightView.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		lpRightView.addRule(RelativeLayout.CENTER_VERTICAL);
		lpRightView.rightMargin = opt.isScrollViewContentMatchParent ? opt.defaultMarginHalf : 0;
		rightView.setLayoutParams(lpRightView);
		rightContainer.addView(rightView);
		
		final TextView newIndicator = new TextView(builder.getContext());
		newIndicator.setId(ID_NEW_INDICATOR_VIEW);
		if(null!=centerLabel) newIndicator.setText(centerLabel);
		if(opt.rowTextColorKey!=0) newIndicator.setTextColor(opt.rowTextColorKey);
		if(null!=opt.titleTypeFace) newIndicator.setTypeface(opt.titleTypeFace);
		// The indicator background is loaded and set in a posted Runnable, so it is applied in a
		// later pass of the view's message queue, not during createView.
		if(centerIconRes!=0) {
			newIndicator.post(new Runnable() {
				@Override
				public void run() {
					final Drawable newIndicatorBg = r.getDrawable(centerIconRes);
					Res.setBG(newIndicator, newIndicatorBg);
				}
			});
		}
		final RelativeLayout.LayoutParams lpNewIndicator = new RelativeLayout.LayoutParams(-2, -2);
		lpNewIndicator.addRule(RelativeLayout.LEFT_OF, rightView.getId());
		lpNewIndicator.addRule(RelativeLayout.CENTER_VERTICAL);
		lpNewIndicator.rightMargin = opt.defaultMarginHalf;
		newIndicator.setLayoutParams(lpNewIndicator);
		rightContainer.addView(newIndicator);

		// INVISIBLE keeps the indicator's space in the layout, so toggling it does not shift the
		// icon.
		newIndicator.setVisibility(isNewIndicatorVisible ? View.VISIBLE : View.INVISIBLE);
		return layout;
	}

	@Override
	protected void onClickPerformed(View clickedView) {
		builder.onSimpleItemClick(id);
	}
}
