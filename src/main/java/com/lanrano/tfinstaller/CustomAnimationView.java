/*
 * Draws a looping connection animation: a plugin icon on the left and a target icon on the right,
 * joined by a grey line. A dot runs along the line for 1200 ms, speeding up as it goes, then the
 * target icon switches to its lit bitmap for 1000 ms, and the cycle restarts. onDraw calls
 * invalidate on every frame, so the view redraws continuously, and drawElectricity keeps the
 * cycle's start time in lightStart between frames. The static s helper converts dp to pixels with
 * a density cached once for the whole process.
 */
package com.lanrano.tfinstaller;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Interpolator;

class CustomAnimationView extends View
{
	private final Paint				paint;
	private final Paint				linePaint;
	private final Paint				electricityPaint;
	private final Bitmap			iconPlugin;
	private final Bitmap			iconTF1;
	private final Bitmap			iconTF2;
	private long					lightStart;
	/**
	 * Half the height of the unlit target icon. It serves both as the line's horizontal inset and
	 * as its y position, so the line crosses the vertical centre of icons of that height.
	 */
	private final int				mid;
	private final int				radius;
	/**
	 * Accelerating curve, so the dot starts slowly and speeds up toward the target.
	 */
	private final Interpolator		interpolator		= new AccelerateInterpolator();

	private static final int		ANIMATION_DURATION	= 1200;
	private static final int		ANIMATION2_DURATION	= 1000;
	/**
	 * Cached on the first call to s and reused for every later context.
	 */
	private static float			density;
	private static boolean			inited;

	public CustomAnimationView(Context c, int pluginIconId, int electricityColor)
	{
		super(c);

		iconPlugin = loadIcon(c, pluginIconId);
		iconTF1 = loadIcon(c, R.drawable.tficn1);
		iconTF2 = loadIcon(c, R.drawable.tficn2);

		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setFilterBitmap(true);
		paint.setDither(true);

		linePaint = new Paint();
		linePaint.setAntiAlias(true);
		linePaint.setStrokeWidth(s(c, 1));
		linePaint.setColor(0xff757575);

		electricityPaint = new Paint();
		electricityPaint.setAntiAlias(true);
		electricityPaint.setColor(electricityColor);

		mid = iconTF1.getHeight() / 2;
		radius = s(c, 5);
	}

	/**
	 * Moves a dot along the line, then keeps the lit icon for a while.
	 *
	 * @return true while the target icon should be shown as lit
	 */
	private boolean drawElectricity(Canvas c)
	{
		// Zero marks an idle cycle; the first frame of a cycle only records the start time and
		// draws no dot.
		if (lightStart == 0)
		{
			lightStart = System.currentTimeMillis();
			return false;
		}

		long diff = System.currentTimeMillis() - lightStart;
		if (diff < ANIMATION_DURATION)
		{
			int endX = getWidth() - mid - mid;
			// Worked example: width 300 and mid 24 give endX 252. At diff 600 the fraction is 0.5,
			// which the default accelerate curve squares to 0.25; 252 × 0.25 + 0.5 truncates to
			// 63, so x = 87.
			int x = mid + scaleByDensity(endX, interpolator.getInterpolation(diff / (float) ANIMATION_DURATION));

			c.drawCircle(x, mid, radius, electricityPaint);
			return false;
		}

		// Between 1200 and 2200 ms no dot is drawn, and true tells onDraw to show the lit icon.
		if (diff < ANIMATION_DURATION + ANIMATION2_DURATION) return true;

		// Resetting lets the next frame start a new cycle.
		lightStart = 0;

		return false;
	}

	public static int getScreenSize(Context c)
	{
		DisplayMetrics m = c.getResources().getDisplayMetrics();
		// Smaller screen side in dp, for example 1080 px at density 3 gives 360.
		return (int) (Math.min(m.widthPixels, m.heightPixels) / m.density);
	}

	private static void initDensity(Context c)
	{
		if (!inited)
		{
			inited = true;
			density = c.getResources().getDisplayMetrics().density;
		}
	}

	/**
	 * Bitmap drawables are used as they are; any other drawable is rendered into a new 48 dp
	 * square ARGB bitmap.
	 */
	private static Bitmap loadIcon(Context c, int id)
	{
		Resources res = c.getResources();
		Drawable d = res.getDrawable(id);
		Bitmap icon;
		if (d instanceof BitmapDrawable)
		{
			icon = ((BitmapDrawable) d).getBitmap();
		}
		else
		{
			int dim = s(c, 48);

			icon = Bitmap.createBitmap(dim, dim, Config.ARGB_8888);
			Canvas canvas = new Canvas(icon);

			d.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());

			d.draw(canvas);
		}

		return icon;
	}

	private static int scaleByDensity(int dp, float density)
	{
		// Rounds to the nearest integer by adding 0.5 before truncating, for example 5 dp at
		// density 2.75 gives 14.25, which becomes 14.
		return (int) (dp * density + 0.5f);
	}

	public static int s(Context c, int dp)
	{
		initDensity(c);

		return scaleByDensity(dp, density);
	}

	@Override
	protected void onDraw(Canvas c)
	{
		super.onDraw(c);

		c.drawLine(mid, mid, getWidth() - mid, mid, linePaint);

		// The line and dot are drawn before the icons, so the icons cover the dot at both ends.
		boolean before = drawElectricity(c);

		c.drawBitmap(iconPlugin, 0, 0, paint);

		Bitmap icon;
		if (before)
		{
			icon = iconTF2;
		}
		else
		{
			icon = iconTF1;
		}

		c.drawBitmap(icon, getWidth() - icon.getWidth(), 0, paint);

		// Requests the next frame straight away, which keeps the animation running.
		invalidate();
	}
}
