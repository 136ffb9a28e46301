/*
 * Builds three wheels in one row, as the editor shows hours, minutes and AM/PM, then checks the
 * values they settle on after setValue calls and simulated drags. drag() turns a row count into
 * touch events that first pass the touch slop and then move a third of the wheel's height per row.
 * touch() sends each event straight to the wheel.
 */
package com.drabevik.axe.controls;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;

import com.drabevik.axe.utils.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;

/** The editor's wheels: given 0, the 1..12 hour wheel shows 12; dragging wraps; a short wheel stops at its ends. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CustomNumberPickerTest {
	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

	private CustomNumberPicker wheel(LinearLayout row, int min, int max, int value) {
		CustomNumberPicker p = CustomSwitchFactory.createCustomNumberPicker(activity, Utils.getRes(activity));
		p.setLayoutParams(new LinearLayout.LayoutParams(-2, -2));
		p.setFormatter(CustomNumberPicker.getTwoDigitFormatter());
		p.setMinValue(min);
		p.setMaxValue(max);
		p.setValue(value);
		row.addView(p);
		return p;
	}

	/** A finger drags the wheel up by the given rows (down when negative), slowly, and lifts. */
	private static void drag(View v, int rows) {
		float x = v.getWidth() / 2f, y = v.getHeight() / 2f;
		// One pixel past the touch slop, so the second event already counts as a drag rather than
		// a tap.
		float slop = ViewConfiguration.get(v.getContext()).getScaledTouchSlop() + 1;
		// Each row is a third of the wheel's height, using integer division. Example: with height
		// 300 and rows -2, the finger ends the slop plus 200 px below where it went down.
		float dir = Math.signum(rows), end = y - dir * slop - rows * (v.getHeight() / 3);
		long t = SystemClock.uptimeMillis();
		touch(v, MotionEvent.ACTION_DOWN, t, x, y);
		touch(v, MotionEvent.ACTION_MOVE, t + 100, x, y - dir * slop);
		// A full second for the long move and another before lifting, so the lift carries almost
		// no speed.
		touch(v, MotionEvent.ACTION_MOVE, t + 1100, x, end);
		touch(v, MotionEvent.ACTION_UP, t + 2100, x, end);
	}

	private static void touch(View v, int action, long t, float x, float y) {
		MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
		v.dispatchTouchEvent(e);
		e.recycle();
	}

	@Test
	public void hourWheelGivenZeroShowsTwelveAndWraps() throws Exception {
		LinearLayout row = new LinearLayout(activity);
		activity.setContentView(row);
		CustomNumberPicker hours = wheel(row, 1, 12, 0), minutes = wheel(row, 0, 59, 5), ampm = wheel(row, 0, 1, 0);
		ampm.setDisplayedValues(new String[] { "AM", "PM" });
		// Lets layout run so the row has a size for the bitmap below.
		ShadowLooper.idleMainLooper();
		assertEquals(12, hours.getValue());

		Bitmap b = Bitmap.createBitmap(row.getWidth(), row.getHeight(), Bitmap.Config.ARGB_8888);
		b.eraseColor(0xFF202020);
		row.draw(new Canvas(b));
		// A picture for viewing only; nothing is checked against it.
		try(FileOutputStream out = new FileOutputStream("target/picker.png")) {
			b.compress(Bitmap.CompressFormat.PNG, 100, out);
		}

		// One row up from 12 wraps to 1, and two rows down from 1 gives 12 and then 11. The
		// minutes wheel goes six rows down from 5, past 0, to 59.
		drag(hours, 1);
		assertEquals(1, hours.getValue());
		drag(hours, -2);
		assertEquals(11, hours.getValue());
		drag(minutes, -6);
		assertEquals(59, minutes.getValue());
		// 2 is past the AM/PM wheel's maximum and ends at 1, and dragging further up leaves it at
		// 1.
		ampm.setValue(2);
		assertEquals(1, ampm.getValue());
		drag(ampm, 1);
		assertEquals(1, ampm.getValue());
	}
}
