/*
 * Builds a row with a key label and a switch on the right, and forwards every checked change to
 * the builder's onSwitchButtonChanged with the item id. Tapping anywhere on the row toggles the
 * switch, which then fires the same listener. setEnabled enables or disables the switch together
 * with recolouring the key label.
 */
package com.drabevik.controls.settings.items;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.drabevik.controls.settings.MPSettingsUI;
import com.drabevik.controls.switches.ISwitchShape;
import com.drabevik.controls.switches.SwitchButton;

import java.lang.reflect.Constructor;

public class SwitchButtonItem extends BaseSettingsItem implements CompoundButton.OnCheckedChangeListener {
	private CompoundButton cb;

	public SwitchButtonItem(int _id, MPSettingsUI _b) {
		super(_id, _b);
	}

	@Override
	public void onCheckedChanged(CompoundButton button, boolean isChecked) {
		if(builder!=null) builder.onSwitchButtonChanged(id, button.isChecked());
	}
	/**
	 * Creates android.widget.Switch through reflection, and returns null when the class or its
	 * Context constructor cannot be used.
	 */
	static private CompoundButton createDefaultSwitch(Context _ctx) {
		try {
			Class<?> c=Class.forName("android.widget.Switch");
			if(c!=null) {
				Constructor<?> ct=c.getConstructor(new Class<?>[]{Context.class});
				Object obj=ct.newInstance(_ctx);
				if(obj!=null) return (CompoundButton) obj;
			}
		} catch (Exception ignore){}
		return null;
	}
	public View createView(int leftIconID, CharSequence leftText, ISwitchShape switchShape, boolean isChecked) {
		final  Context ctx=builder.getContext();
		final LinearLayout layout=createRowLayout();
		final TextView tvLeft=createTextView(leftIconID, leftText, true);
		layout.addView(tvLeft);
		// With no switch shape, the platform Switch is tried first. If cb is still null,
		// SwitchButton builds one with the initial state; otherwise the existing switch is set to
		// isChecked.
		if(null==switchShape) cb=createDefaultSwitch(ctx);
		if(null==cb) cb=SwitchButton.createSwitchButton(ctx, switchShape, isChecked);
		else cb.setChecked(isChecked);
		// The listener is attached after the initial state is set, so that state is not reported
		// to the builder.
		cb.setOnCheckedChangeListener(this);
		final LinearLayout.LayoutParams lpCB = new LinearLayout.LayoutParams(-2, -2);
		lpCB.gravity=Gravity.CENTER;
		lpCB.rightMargin = builder.getOptions().isScrollViewContentMatchParent?builder.getOptions().defaultMarginHalf:0;
		cb.setLayoutParams(lpCB);
		layout.addView(cb);
		return layout;
	}
	@Override
	protected void onClickPerformed(View clickedView) {
		// Toggling fires onCheckedChanged, so a row tap and a direct tap on the switch report the
		// same way.
		if(null!=cb) cb.toggle();	
	}
	@Override
	public void setEnabled(boolean _e) {
		super.setEnabled(_e);
		if(cb!=null) cb.setEnabled(_e);
	}
	@Override
	public void release() {
		cb=null;
		super.release();
	}
}
