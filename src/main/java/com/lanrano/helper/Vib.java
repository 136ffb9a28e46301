/*
 * Wraps the system vibrator. isAvailable decides once whether a vibrator exists, and vibrate and
 * cancel return false without acting when none exists, the service is null or the call throws.
 */
package com.lanrano.helper;

import android.content.Context;
import android.os.Build;
import android.os.Vibrator;

import java.lang.reflect.Method;

public class Vib
{

	private static int hasVibrator = -1;

	public static boolean cancel(Context ctx)
	{
		if(!isAvailable(ctx))
		{
			return(false);
		}
		Vibrator sv = (Vibrator)ctx.getSystemService(Context.VIBRATOR_SERVICE);
		if(sv != null)
		{
			try
			{
				sv.cancel();
				return(true);
			}
			catch(Exception x)
			{
			}
		}
		return(false);
	}

	public static boolean isAvailable(Context ctx)
	{
		if(hasVibrator == -1)
		{
			// A vibrator is assumed. The model list is used only when hasVibrator cannot be looked
			// up, and a null service means none.
			hasVibrator = 1;

			try
			{
				Method m = Vibrator.class.getMethod("hasVibrator");
				Vibrator sv = (Vibrator)ctx.getSystemService(
						Context.VIBRATOR_SERVICE);
				if(sv != null)
				{
					// a failing call leaves the vibrator assumed present
					try
					{
						if(!(Boolean)m.invoke(sv))
						{
							hasVibrator = 0;
						}
					}
					catch(Exception x)
					{
					}
				}
				else
				{
					hasVibrator = 0;
				}
			}
			catch(Exception x)
			{
				if(isDeviceWithNoVibrator())
				{
					hasVibrator = 0;
				}
			}
		}
		return(hasVibrator == 1);
	}

	private static boolean isDeviceWithNoVibrator()
	{
		return(Build.MODEL.equals("Kindle Fire") || Build.MODEL.equals("A70H"));
	}

	/**
	 * Passing a null pattern selects the single timed vibration.
	 */
	public static boolean vibrate(Context ctx, long milliseconds)
	{
		return(vibrate(ctx, milliseconds, null, 0));
	}

	/**
	 * A non-null pattern is played with repeat as given and milliseconds is ignored; true means
	 * only that the call did not throw.
	 */
	public static boolean vibrate(Context ctx, long milliseconds, long[] pattern,
			int repeat)
	{
		if(!isAvailable(ctx))
		{
			return(false);
		}

		Vibrator sv = (Vibrator)ctx.getSystemService(Context.VIBRATOR_SERVICE);
		if(sv != null)
		{
			try
			{
				if(pattern != null)
				{
					sv.vibrate(pattern, repeat);
				}
				else
				{
					sv.vibrate(milliseconds);
				}
				return(true);
			}
			catch(Exception x)
			{
			}
		}
		return(false);
	}

}
