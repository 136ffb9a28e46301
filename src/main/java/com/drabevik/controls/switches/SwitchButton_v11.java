/*
 * Adds nothing to SwitchButton; it passes the context, shape and initial state straight through.
 */
package com.drabevik.controls.switches;

import android.content.Context;

public class SwitchButton_v11 extends SwitchButton {
	
	public SwitchButton_v11(final Context context, final ISwitchShape shape, final boolean initialState) {
		super(context, shape, initialState);
	}
}
