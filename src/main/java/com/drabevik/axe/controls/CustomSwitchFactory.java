/*
 * Builds the app's styled controls: a number picker subclass chosen by OS version, and switch
 * buttons whose colors come from state lists. For switches, createCustomSwitchResources produces
 * the SwitchButtonResources, createCustomSwitchShape wraps them in a rounded-rectangle shape, and
 * createCustomSwitch turns that shape into a SwitchButton, so resources are made first.
 */
package com.drabevik.axe.controls;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.StateSet;

import com.lanrano.helper.EnvInfo;
import com.lanrano.helper.Res;
import com.drabevik.axe.R;
import com.drabevik.axe.utils.FontUtils;
import com.drabevik.controls.switches.ISwitchShape;
import com.drabevik.controls.switches.RoundRectSwitchShape;
import com.drabevik.controls.switches.StateListColors;
import com.drabevik.controls.switches.SwitchButton;
import com.drabevik.controls.switches.SwitchButtonResources;

public class CustomSwitchFactory {
	
	private static final int[] SWITCH_TRACK_ON = {0xFF1586C1, 0xFF41C9EB};
	private static final int[] SWITCH_TRACK_OFF = {0xFF2C2C2C, 0xFF464646};
	private static final int[] SWITCH_THUMB_ON = {0x821A1A1A, 0xFFFFFFFF, 0xFFC4C4C4};
	private static final int[] SWITCH_THUMB_FOCUSED = {0xAA0A0A0A, 0xFFDFDFDF, 0xFF949494};
	
	private static final int SWITCH_WIDTH = 60;
	private static final int SWITCH_PADDING = 1;
	private static final int SWITCH_THUMB_SHADOW = 2;
	
	private static final int TEXT_SIZE_PICKER = 20;
	
	/**
	 * The text size goes through res.s and is passed on with the regular Roboto typeface.
	 */
	public static CustomNumberPicker createCustomNumberPicker(final Context context, final Res res) {
		int textSize = res.s(TEXT_SIZE_PICKER);
		Typeface tf = FontUtils.getRobotoRegular(context);
		return getCustomNumberPicker(context, textSize, tf, res);
	}
	
	public static SwitchButton createCustomSwitch(final Context context,
												  final SwitchButtonResources sbr, final boolean checked) {
		ISwitchShape sh = createCustomSwitchShape(sbr);
		
		return SwitchButton.createSwitchButton(context, sh, checked);
	}
	
	public static SwitchButtonResources createCustomSwitchResources(final Res res, final boolean focusable) {
		StateListColors trackSL = new StateListColors();
		// Three entries: not-enabled and the wildcard map to the off colors, checked maps to the
		// on colors; a negative attribute id marks a state that must be absent, as in Android
		// state sets.
		trackSL.addStateColors(new int[] { -android.R.attr.state_enabled }, SWITCH_TRACK_OFF);
		trackSL.addStateColors(new int[] { android.R.attr.state_checked }, SWITCH_TRACK_ON);
		trackSL.addStateColors(StateSet.WILD_CARD, SWITCH_TRACK_OFF);
		
		// A non-focusable switch gets a list built straight from the on colors with no state
		// entries, while a focusable one gets an empty list filled with a focused entry followed
		// by a wildcard entry using the on colors.
		StateListColors thumbSL = null;
		if (focusable) thumbSL = new StateListColors();
		else thumbSL = new StateListColors(SWITCH_THUMB_ON);
		if (focusable) {
			thumbSL.addStateColors(new int[] { android.R.attr.state_focused }, SWITCH_THUMB_FOCUSED);
			thumbSL.addStateColors(StateSet.WILD_CARD, SWITCH_THUMB_ON);
		}
		
		final int w = res.s(SWITCH_WIDTH);
		// Height is 0.59 of the width, rounded to nearest; e.g. a width of 60 gives 35.4 plus 0.5,
		// truncated to 35.
		final int h = (int) (w * .59f + .5f);
		final int p = res.s(SWITCH_PADDING);
		final int ts = res.s(SWITCH_THUMB_SHADOW);
		
		return new SwitchButtonResources(trackSL, thumbSL, w, h, p, ts);
	}
	
	public static ISwitchShape createCustomSwitchShape(final SwitchButtonResources sbr) {
		// A null resources object yields a null shape; ClockDreamConfigActivity passes null on OS
		// versions above 20.
		return sbr != null ? new RoundRectSwitchShape(sbr) : null;
	}
	
	private static CustomNumberPicker getCustomNumberPicker(final Context ctx,
			  final int textSize, final Typeface tf,
			  final Res res) {
		// Checks run from the highest version down, so a device gets the most derived subclass it
		// qualifies for: 14 and up v14, 8 to 13 v8, 4 to 7 v4, below 4 the base picker.
		final int osVersion = EnvInfo.getOSVersion();
		final Drawable selBG = res.getDrawable(R.drawable.wheel_bg);
		final Drawable selSep = res.getDrawable(R.drawable.wheel_sep);
		if (osVersion >= 14) return new CustomNumberPicker_v14(ctx, selBG, selSep, textSize, tf);
		if (osVersion >= 8) return new CustomNumberPicker_v8(ctx, selBG, selSep, textSize, tf);
		if (osVersion >= 4) return new CustomNumberPicker_v4(ctx, selBG, selSep, textSize, tf);
		return new CustomNumberPicker(ctx, selBG, selSep, textSize, tf);
	}
	
}
