package com.drabevik.axe.views.misc;

import static org.junit.Assert.*;

import android.view.View;
import android.widget.TextView;

import com.drabevik.axe.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The number pad's rules: when OK may be pressed and what time it gives, in each mode. */
@RunWith(RobolectricTestRunner.class)
public class TimePickerViewTest {

	private MainActivity a;

	private TimePickerView pad(boolean is24, boolean timer, View ok, String... keys) {
		if (a == null) a = Robolectric.buildActivity(MainActivity.class).setup().get();
		TimePickerView p = new TimePickerView(a, a.getRes(), is24, timer);
		p.setSetButton(ok);
		for (String k : keys) {
			if (k.equals("<")) {
				((View) p.getChildAt(0)).findViewWithTag(12).performClick();
				continue;
			}
			for (TextView tv : keys(p))
				if (k.contentEquals(tv.getText())) tv.performClick();
		}
		return p;
	}

	private static java.util.List<TextView> keys(TimePickerView p) {
		java.util.List<TextView> out = new java.util.ArrayList<>();
		for (int r = 2; r < p.getChildCount(); r++) {
			android.view.ViewGroup row = (android.view.ViewGroup) p.getChildAt(r);
			for (int i = 0; i < row.getChildCount(); i++) out.add((TextView) row.getChildAt(i));
		}
		return out;
	}

	private String entered(boolean is24, boolean timer, String... keys) {
		View ok = new View(org.robolectric.RuntimeEnvironment.getApplication());
		TimePickerView p = pad(is24, timer, ok, keys);
		return ok.isEnabled() ? p.getHours() + ":" + p.getMinutes() : "-";
	}

	@Test
	public void okOnlyForAFullTimeAndItsValue() {
		// 12-hour: AM or PM needed; 12 AM is midnight and 12 PM noon
		assertEquals("-", entered(false, false, "7", "3", "0"));
		assertEquals("7:30", entered(false, false, "7", "3", "0", "AM"));
		assertEquals("0:5", entered(false, false, "1", "2", "0", "5", "AM"));
		assertEquals("12:5", entered(false, false, "1", "2", "0", "5", "PM"));
		assertEquals("19:45", entered(false, false, "7", "4", "5", "PM"));
		assertEquals("-", entered(false, false, "1", "3", "0", "0", "PM"));
		// 24-hour: three or four digits, hours up to 23, minutes up to 59
		assertEquals("-", entered(true, false, "4", "5"));
		assertEquals("0:0", entered(true, false, "0", "0", "0"));
		assertEquals("23:59", entered(true, false, "2", "3", "5", "9"));
		assertEquals("-", entered(true, false, "2", "4", "0", "0"));
		assertEquals("-", entered(true, false, "9", "6", "0"));
		// backspace takes the last digit back
		assertEquals("9:15", entered(true, false, "9", "1", "6", "<", "5"));
		// timer: any duration up to 99:59, even a single digit of minutes
		assertEquals("-", entered(false, true));
		assertEquals("0:5", entered(false, true, "5"));
		assertEquals("99:59", entered(false, true, "9", "9", "5", "9"));
		assertEquals("-", entered(false, true, "1", "7", "5"));
	}
}
