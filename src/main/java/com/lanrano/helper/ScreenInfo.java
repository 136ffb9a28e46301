/*
 * Reads display facts once in init (pixel size, density, dpi bucket, size class, aspect flags,
 * natural orientation, and TV, watch or automotive type) into static fields that the getters then
 * return. Calls added in later OS versions go through reflection, so each lookup can fall back
 * when it fails. init must run first, or the getters return zero and false.
 */
package com.lanrano.helper;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Build;
import android.os.PowerManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import java.lang.reflect.Method;

public class ScreenInfo
{

	/**
	 * Density buckets in dots per inch; 160 is the baseline that getDensityFromDpi divides by.
	 */
	public static final int LDPI = 120;
	public static final int MDPI = 160;
	public static final int TVDPI = 213;
	public static final int HDPI = 240;
	public static final int XHDPI = 320;
	public static final int XXHDPI = 480;
	public static final int XXXHDPI = 640;

	/**
	 * Size classes, compared with what remains of Configuration.screenLayout after masking with
	 * SCREENLAYOUT_SIZE_MASK.
	 */
	public static final int SMALL = 1;
	public static final int NORMAL = 2;
	public static final int LARGE = 3;
	public static final int XLARGE = 4;

	private static boolean inited;
	private static int dpi;
	private static int approxDpi;
	private static int size;
	private static int width;
	private static int height;
	private static float density;
	private static boolean isScreenLong;
	private static boolean isScreenWide;
	private static boolean isScreenShort;
	/**
	 * Lazy caches: -1 means not yet computed, then 1 for true and 0 for false.
	 */
	private static int defaultOrientationPortrait = -1;
	private static int isGalaxyTab = -1;
	private static int forceTablet = -1;

	private static boolean isTV;
	private static boolean isWatch;
	private static boolean isAutomotive;

	private static Method isInteractive;

	/**
	 * A dpi outside the named buckets prints as its number, and a size other than 1 to 4 prints
	 * nothing after its label.
	 */
	public static String dump()
	{
		StringBuilder sb = new StringBuilder("RES: ");
		sb.append(width);
		sb.append("x");
		sb.append(height);

		sb.append(" | DENS: ");
		sb.append(density);

		sb.append(" | W/S/L: ");
		sb.append(isScreenWide() ? "YES" : "NO");
		sb.append("/");
		sb.append(isScreenShort() ? "YES" : "NO");
		sb.append("/");
		sb.append(isScreenLong() ? "YES" : "NO");

		sb.append(" | IS PORT: ");
		sb.append(isDefaultOrientationPortrait() ? "YES" : "NO");

		sb.append(" | DPI: ");
		switch(dpi)
		{
			case LDPI:
				sb.append("Ldpi");
				break;
			case MDPI:
				sb.append("Mdpi");
				break;
			case TVDPI:
				sb.append("TVdpi");
				break;
			case HDPI:
				sb.append("Hdpi");
				break;
			case XHDPI:
				sb.append("XHdpi");
				break;
			case XXHDPI:
				sb.append("XXHdpi");
				break;
			case XXXHDPI:
				sb.append("XXXHdpi");
				break;
			default:
				sb.append(dpi);
				break;
		}

		sb.append(" | SIZE: ");
		switch(size)
		{
			case SMALL:
				sb.append("small");
				break;
			case NORMAL:
				sb.append("normal");
				break;
			case LARGE:
				sb.append("large");
				break;
			case XLARGE:
				sb.append("Xlarge");
				break;
		};

		return(sb.toString());
	}

	public static int getApproxDpi()
	{
		return(approxDpi);
	}

	public static float getDensity()
	{
		return(density);
	}

	/**
	 * For example, 240 gives 1.5 and 480 gives 3.0.
	 */
	public static float getDensityFromDpi(int dpi)
	{
		return(dpi / 160f);
	}

	public static int getDpi()
	{
		return(dpi);
	}

	public static int getHeight()
	{
		return(height);
	}

	/**
	 * XXHDPI, XXXHDPI and any unlisted value all map to XXXHDPI.
	 */
	public static int getNextDpi(int dpi)
	{
		switch(dpi)
		{
			case LDPI: return(MDPI);
			case MDPI: return(TVDPI);
			case TVDPI: return(HDPI);
			case HDPI: return(XHDPI);
			case XHDPI: return(XXHDPI);
			default: return(XXXHDPI); // XXHDPI & XXXHDPI
		}
	}

	public static int getSize()
	{
		return(size);
	}

	public static int getWidth()
	{
		return(width);
	}

	/**
	 * Checks two model strings once and caches the result, then ORs it with isTablet.
	 */
	public static boolean hasTabletSemantics()
	{
		if(forceTablet == -1)
		{
			forceTablet = (Build.MODEL.equals("EK-GC100") || Build.MODEL.equals("AZ210A")) ?
						1 : 0;
		}
		return(forceTablet == 1 || isTablet());
	}

	public static void init(Context ctx)
	{
		if(!inited)
		{
			inited = true;

			DisplayMetrics metrics = ctx.getResources().getDisplayMetrics();
			density = metrics.density;

			Display display = ((WindowManager)ctx.getSystemService(
						Context.WINDOW_SERVICE)).getDefaultDisplay();

			// From version 17, getRealSize reports the whole display; if the reflective call
			// fails, width and height stay 0.
			if(EnvInfo.getOSVersion() >= 17) // Jelly Bean MR1
			{
				try
				{
					Point p = new Point();
					Display.class.getMethod("getRealSize", new Class<?>[]{
						Point.class}).invoke(display, new Object[]{p});
					width = p.x;
					height = p.y;
				}
				catch(Exception x)
				{
				}
			}
			else
			{
				width = metrics.widthPixels;
				height = metrics.heightPixels;
			}

			try
			{
				dpi = DisplayMetrics.class.getField("densityDpi").getInt(metrics);
			}
			catch(Exception x)
			{
				dpi = MDPI;
			}
			// Each bound lies near the midpoint of two neighbouring buckets, so 200 maps to TVDPI
			// and 300 to XHDPI.
			if(dpi <= 140)
			{
				approxDpi = LDPI;
			}
			else if(dpi <= 186)
			{
				approxDpi = MDPI;
			}
			else if(dpi <= 226)
			{
				approxDpi = TVDPI;
			}
			else if(dpi <= 280)
			{
				approxDpi = HDPI;
			}
			else if(dpi <= 400)
			{
				approxDpi = XHDPI;
			}
			else if(dpi <= 560)
			{
				approxDpi = XXHDPI;
			}
			else // XXXHDPI
			{
				approxDpi = XXXHDPI;
			}

			int scr = 0;
			try
			{
				// On failure scr stays 0, so the long-screen test below is false too.
				scr = Configuration.class.getField(
						"screenLayout").getInt(ctx.getResources().getConfiguration());
				size = scr & Configuration.SCREENLAYOUT_SIZE_MASK;

				// PlayBook reports an extra large screen; treat it as large
				if(size == XLARGE)
				{
					if(Build.DEVICE.equals("PlayBook"))
					{
						size = LARGE;
					}
				}
			}
			catch(Exception x)
			{
				size = NORMAL;
			}

			scr = scr & Configuration.SCREENLAYOUT_LONG_MASK;
			try
			{
				isScreenLong = scr == Configuration.class.getField("SCREENLAYOUT_LONG_YES").getInt(null);
			}
			catch(Exception x)
			{
			}

			int uiMode = EnvInfo.getCurrentModeType(ctx);
			isTV = (uiMode == Configuration.UI_MODE_TYPE_TELEVISION);
			isWatch = (uiMode == Configuration.UI_MODE_TYPE_WATCH);
			isAutomotive = ctx.getPackageManager().hasSystemFeature(
					"android.hardware.type.automotive");

			// The shorter side in dp is compared with 320: 720x1280 at density 2.0 gives 360, so
			// the screen is wide.
			isScreenWide = (Math.min(width, height) / density) > 320f;
			// Runs only for screens not flagged long; 1024x768 has ratio 1.33 and is short, while
			// 800x480 has ratio 1.67 and is not.
			if(!isScreenLong)
			{
				float screenRatio = (width > height) ?
							(float)width / (float)height : (float)height / (float)width;
				isScreenShort = (screenRatio < 1.4);
			}

			if(defaultOrientationPortrait == -1)
			{
				int rotation;

				try
				{
					rotation = (Integer)Display.class.getMethod(
							"getRotation").invoke(display);
				}
				catch(Exception x)
				{
					try
					{
						rotation = (Integer)Display.class.getMethod(
								"getOrientation").invoke(display);
					}
					catch(Exception x2)
					{
						rotation = Surface.ROTATION_0;
					}
				}

				int h, w;
				// At 90 or 270 degrees the sides are swapped back: 800x1280 at ROTATION_90 gives
				// natural width 1280 and height 800, so not portrait.
				if(rotation != Surface.ROTATION_90 && rotation != Surface.ROTATION_270)
				{
					w = width;
					h = height;
				}
				else
				{
					w = height;
					h = width;
				}
				defaultOrientationPortrait = (h > w) ? 1 : 0;
			}
		}
	}

	public static boolean isAutomotive()
	{
		return(isAutomotive);
	}

	public static boolean isDefaultOrientationPortrait()
	{
		return(defaultOrientationPortrait == 1);
	}

	/**
	 * Matches a fixed list of model, product and device strings, but only below OS version 11.
	 */
	private static boolean isGalaxyTab7()
	{
		if(isGalaxyTab == -1)
		{
			String device = Build.DEVICE;
			isGalaxyTab = (EnvInfo.getOSVersion() < 11 && (Build.MODEL.equals(
					"GALAXY_Tab") || Build.PRODUCT.equals("GALAXY_Tab") || device.contains(
					"GT-P1000") || device.contains("GT-P1010") || device.contains(
					"SHW-M180") || device.equals("SCH-I800") || device.equals("SPH-P100") || device.equals("SGH-I987")
					|| device.equals("SC-01C") || device.equals("SGH-T849"))) ? 1 : 0;
		}
		return(isGalaxyTab == 1);
	}

	/**
	 * Returns false below version 7 and on any reflective failure. Otherwise it calls isScreenOn
	 * before version 20 and isInteractive from 20 on.
	 */
	public static boolean isInteractive(Context context)
	{
		int ver = EnvInfo.getOSVersion();
		if(ver < 7)
		{
			return(false);
		}
		else
		{
			try
			{
				if(isInteractive == null)
				{
					if(ver < 20) // KitKat Watch
					{
						isInteractive = PowerManager.class.getMethod("isScreenOn");
					}
					else
					{
						isInteractive = PowerManager.class.getMethod("isInteractive");
					}
				}

				return((Boolean)isInteractive.invoke((PowerManager)context.getSystemService(
						Context.POWER_SERVICE)));
			}
			catch(Exception x)
			{
			}
		}

		return(false);
	}

	public static boolean isScreenLong()
	{
		return(isScreenLong);
	}

	public static boolean isScreenShort()
	{
		return(isScreenShort);
	}

	public static boolean isScreenSquare()
	{
		return(width == height);
	}

	public static boolean isScreenWide()
	{
		return(isScreenWide);
	}

	public static boolean isTV()
	{
		return(isTV);
	}

	/**
	 * The large and extra-large classes count, unless the device is automotive or isGalaxyTab7
	 * matches.
	 */
	public static boolean isTablet()
	{
		return(size > NORMAL && !isAutomotive && !isGalaxyTab7());
	}

	public static boolean isWatch()
	{
		return(isWatch);
	}

	public static int s(int dp)
	{
		return(s(dp, density));
	}

	/**
	 * Adding 0.5 before truncating rounds to the nearest pixel: 3 at scale 1.5 gives 4.5 + 0.5 =
	 * 5.
	 */
	public static int s(int pixels, float scale)
	{
		return((int)((float)pixels * scale + 0.5f));
	}

}
