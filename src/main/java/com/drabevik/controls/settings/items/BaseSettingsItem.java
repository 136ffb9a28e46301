/*
 * Supplies the shared behaviour of a settings row. Each item keeps its row id and a reference to
 * the MPSettingsUI that supplies the context, resources and Options, and it acts as the click
 * listener of the views it builds. Clicks reach onClickPerformed only while the item is enabled,
 * still holds its builder, and the builder is not animating. createRowLayout and createTextView
 * build a horizontal row and its key and value labels from Options. The key label is cached so
 * that setEnabled can recolour it later. release drops the builder and the label, after which
 * onClick ignores every click.
 */
package com.drabevik.controls.settings.items;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.graphics.drawable.shapes.Shape;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanrano.helper.Res;
import com.drabevik.controls.settings.MPSettingsUI;

import java.lang.reflect.Constructor;

/**
 * Subclasses supply onClickPerformed. The view builders below read builder, so they must run
 * before release clears it.
 */
public abstract class BaseSettingsItem implements View.OnClickListener{
	/**
	 * Key label cached by createTextView and recoloured by setEnabled. It is null until a key
	 * label is built, and again after release.
	 */
	private TextView tvKey;
	protected final int id;
	protected MPSettingsUI builder;
	private boolean isEnabled=true;
	
	public BaseSettingsItem(int _id, MPSettingsUI _b) {
		this.id=_id;
		builder=_b;
	}
	
	public TextView getKeyTextView() {
		return tvKey;
	}
	public void setKeyTextView(TextView t) {
		tvKey=t;
	}
	public boolean isEnabled() {
		return isEnabled;
	}
	@Override
	public void onClick(View v) {
		// A click is dropped without reaching the subclass if the item is disabled, if release has
		// cleared builder, or if the builder is animating.
		if(isEnabled && null!=builder && !builder.isInAnimation()) onClickPerformed(v);
	}
	protected abstract void onClickPerformed(View v);
	/**
	 * Builds the row container: full width (-1), wrap-content height (-2), padding rowTextOffsetH
	 * on both sides, and it carries the item id with this item as its click listener.
	 */
	protected LinearLayout createRowLayout() {
		final  Context ctx=builder.getContext();
		final MPSettingsUI.Options opt=builder.getOptions();
		final LinearLayout layout = new LinearLayout(ctx);
		layout.setId(id);
		layout.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));
		layout.setPadding(opt.rowTextOffsetH, 0, opt.rowTextOffsetH, 0);
		layout.setOrientation(LinearLayout.HORIZONTAL);
		layout.setOnClickListener(this);
		layout.setFocusable(true);
		final int selColor=opt.rowSelectorColor;
		// A selector colour of 0 means no background is set. Otherwise Material mode gets a ripple
		// over a rectangle mask, and the other mode gets a pressed/focused state list.
		if(selColor!=0) {
			if(opt.useMaterial) Res.setBG(layout, createRippleDrawable(selColor, new RectShape()));
			else Res.setBG(layout, getSelectorDrawable(selColor));
		}
		return layout;
	}
	protected TextView createTextView(int iconID, CharSequence text, boolean isKey) {
		// A repeated request for a key label returns the cached view unchanged, so the new icon
		// and text are ignored.
		if(isKey && null!=tvKey) return tvKey;
		final  Context ctx=builder.getContext();
		final Res r=builder.getRes();
		final MPSettingsUI.Options opt=builder.getOptions();
		final TextView tv = new TextView(ctx);
		tv.setText(text);
		if(null!=opt.typeface) tv.setTypeface(opt.typeface);
		r.ts(tv, opt.rowTextSize);
		if(iconID!=0) {
			tv.setCompoundDrawablesWithIntrinsicBounds(r.getDrawable(iconID), null, null, null);
			tv.setCompoundDrawablePadding(opt.defaultMarginHalf);
		}
		LinearLayout.LayoutParams lp;
		// Key labels take the leftover width (width 0, weight 1.0), which pushes the value or
		// control to the right. Vertical padding of defaultMargin sets the row height. When
		// content matches the scroll view, the key also gets a defaultMarginHalf left inset and is
		// centred vertically.
		if(isKey) {
			tv.setPadding(opt.isScrollViewContentMatchParent?opt.defaultMarginHalf:0, opt.defaultMargin, 
					0, opt.defaultMargin);
			tv.setTextColor(opt.rowTextColorKey);
			tv.setGravity(Gravity.CENTER_VERTICAL);
			lp=new LinearLayout.LayoutParams(0, -2, 1.0f);
			if(opt.isScrollViewContentMatchParent) lp.gravity=Gravity.CENTER_VERTICAL;
		} else {
			tv.setTextColor(opt.rowTextColorValue);
			lp=new LinearLayout.LayoutParams(-2,-2);
			lp.gravity=Gravity.CENTER;
		}
		
		tv.setLayoutParams(lp);
		// Only key labels are cached, so each call for a value label creates a new view.
		if(isKey) tvKey=tv;
		return tv;
	}
	public void release() {
		builder=null;
		tvKey=null;
	}
	/**
	 * Pressed and focused states both draw a flat rectangle in the given colour. Any other state
	 * matches no entry and draws nothing.
	 */
	static public Drawable getSelectorDrawable(int color) {
		StateListDrawable drawable = new StateListDrawable();
		ShapeDrawable sPressed = new ShapeDrawable(new RectShape());
		sPressed.getPaint().setColor(color);
		ShapeDrawable sFocused = new ShapeDrawable(new RectShape());
		sFocused.getPaint().setColor(color);
		drawable.addState(new int[] { android.R.attr.state_pressed }, sPressed);
		drawable.addState(new int[] { android.R.attr.state_focused }, sFocused);
		return drawable;
	}
	public static Drawable createRippleDrawable(int rippleColor, Shape mask) {
		// RippleDrawable is looked up by reflection; null when it is not available
		try {
			Class<?> c = Class.forName("android.graphics.drawable.RippleDrawable");
			if (c != null) {
				Constructor<?> ct = c.getConstructor(ColorStateList.class, Drawable.class, Drawable.class);
				// The ripple colour applies in the pressed and focused states. There is no content
				// drawable, and the mask shape bounds the ripple. Any exception while constructing
				// it falls through to the null return.
				Drawable drawable = (Drawable) ct.newInstance(
					new ColorStateList(new int[][] { 
							new int[]{ android.R.attr.state_pressed }, 
							new int[]{ android.R.attr.state_focused } },
							new int[] { rippleColor, rippleColor }), 
								null,
								new ShapeDrawable(mask)
						);
				if (null != drawable) {
					return drawable;
				}
			}
		} catch (Exception ignore) {
		}
		return null;
	}
	public void setEnabled(boolean _e) {
		isEnabled=_e;
		// Also switches the cached key label between rowTextColorKey and rowTextColorDisabled.
		// Without a label or a builder, only the flag changes.
		if(null!=tvKey && null!=builder) {
			final MPSettingsUI.Options opt=builder.getOptions();
			if(isEnabled) tvKey.setTextColor(opt.rowTextColorKey);
			else tvKey.setTextColor(opt.rowTextColorDisabled);
		}
	}
	/**
	 * Lifecycle hooks that do nothing here; SingleChoiceItem overrides onPause.
	 */
	public void onPause() {}
	public void onResume() {}
}
