/*
 * Checks the app's switch by sending it raw touch events: a tap with no movement toggles it on,
 * and a drag of the thumb leaves it checked or unchecked by how far it travels. touch builds a
 * single event at the view's vertical centre. drag sends a down, a move just past the touch slop,
 * a move to the target and an up, each spread in time. settle draws and idles so the thumb
 * animation completes before the state is read. The listener records each change, so a drag that
 * springs back must add none.
 */
package com.drabevik.controls.switches;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import com.drabevik.axe.controls.CustomSwitchFactory;
import com.drabevik.axe.utils.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The app's switch, as the alarm rows and the editor create it, toggled by a tap and by a drag. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SwitchButtonTest {
	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

	private static void touch(View v, int action, long t, float x) {
		MotionEvent e = MotionEvent.obtain(t, t, action, x, v.getHeight() / 2f, 0);
		v.dispatchTouchEvent(e);
		e.recycle();
	}

	private static void drag(View v, float from, float to) {
		// The first move goes one pixel past the touch slop in the drag's direction, so the
		// gesture counts as a drag from its start.
		float slop = ViewConfiguration.get(v.getContext()).getScaledTouchSlop() + 1, dir = Math.signum(to - from);
		long t = SystemClock.uptimeMillis();
		touch(v, MotionEvent.ACTION_DOWN, t, from);
		touch(v, MotionEvent.ACTION_MOVE, t + 100, from + dir * slop);
		touch(v, MotionEvent.ACTION_MOVE, t + 1100, to);
		touch(v, MotionEvent.ACTION_UP, t + 2100, to);
	}

	/** The thumb slides for up to 100 ms of wall time while the view is drawn; then the state is set. */
	private static Bitmap settle(View v) throws InterruptedException {
		Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(b));
		// Sleeps past the 100 ms slide between the first and second draws, then idles so the
		// posted state change runs.
		Thread.sleep(150);
		v.draw(new Canvas(b));
		ShadowLooper.idleMainLooper();
		v.draw(new Canvas(b));
		return b;
	}

	@Test
	public void tapTogglesAndDraggingTheThumbSetsTheSide() throws Exception {
		SwitchButton sb = CustomSwitchFactory.createCustomSwitch(activity,
			CustomSwitchFactory.createCustomSwitchResources(Utils.getRes(activity), false), false);
		final List<Boolean> changes = new ArrayList<Boolean>();
		sb.setOnCheckedChangeListener((button, checked) -> changes.add(checked));
		FrameLayout root = new FrameLayout(activity);
		root.addView(sb, new FrameLayout.LayoutParams(-2, -2));
		activity.setContentView(root);
		ShadowLooper.idleMainLooper();
		assertFalse(sb.isChecked());

		long t = SystemClock.uptimeMillis();
		touch(sb, MotionEvent.ACTION_DOWN, t, sb.getWidth() / 2f);
		// Down and up at the centre 80 ms apart, with no move in between, form a tap.
		touch(sb, MotionEvent.ACTION_UP, t + 80, sb.getWidth() / 2f);
		Bitmap on = settle(sb);
		assertTrue(sb.isChecked());
		try(FileOutputStream out = new FileOutputStream("target/switch_on.png")) {
			on.compress(Bitmap.CompressFormat.PNG, 100, out);
		}

		// Grab the thumb at the right end and pull it slowly: a short pull springs back, a long one
		// turns the switch off.
		float right = sb.getWidth() - ViewConfiguration.get(activity).getScaledTouchSlop() - 1;
		// A fifth of the width is a short pull and springs back; dragging to 0 crosses the whole
		// track.
		drag(sb, right, right - sb.getWidth() / 5f);
		settle(sb);
		assertTrue(sb.isChecked());
		drag(sb, right, 0);
		settle(sb);
		assertFalse(sb.isChecked());
		// Only two changes: the drag that springs back reports none.
		assertEquals(Arrays.asList(true, false), changes);
	}
}
