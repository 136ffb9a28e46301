/*
 * Extends SwitchButton_v14 and answers isLayoutRtl from getLayoutDirection, the view's resolved
 * layout direction.
 */
package com.drabevik.controls.switches;

import android.content.Context;
import android.view.View;

public class SwitchButton_v17 extends SwitchButton_v14 {
	
	public SwitchButton_v17(final Context context, final ISwitchShape shape, final boolean initialState) {
		super(context, shape, initialState);
	}
	
	@Override
	public boolean isLayoutRtl() {
		return getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
	}
}
