/*
 * Builds a package-deletion intent, checks once whether any activity handles it, and starts it
 * only if one does.
 */
package com.lanrano.helper;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

@SuppressWarnings("ConstantConditions")
public class Uninstall
{

	private static String uninstallPackage;
	private static int isUninstallAvailable = -1;

	/**
	 * The action is ACTION_UNINSTALL_PACKAGE when reflection finds it, else ACTION_DELETE, and it
	 * is cached for later calls.
	 */
	private static Intent getIntent(Context ctx, String pkgName)
	{
		if(uninstallPackage == null)
		{
			try
			{
				uninstallPackage = (String)Intent.class.getField(
						"ACTION_UNINSTALL_PACKAGE").get(null);
			}
			catch(Exception x)
			{
				uninstallPackage = Intent.ACTION_DELETE;
			}
		}
		return(new Intent(uninstallPackage, Uri.parse("package:" + pkgName)));
	}

	/**
	 * The first call's answer is cached and reused for every later package name.
	 */
	public static boolean isAvailable(Context ctx, String pkgName)
	{
		if(isUninstallAvailable == -1)
		{
			isUninstallAvailable = EnvInfo.isIntentAvailable(ctx, getIntent(ctx,
					pkgName)) ? 1 : 0;
		}
		return(isUninstallAvailable == 1);
	}

	public static void uninstallPackage(Context context, String pkgName,
			boolean newTask)
	{
		if(!isAvailable(context, pkgName)) return;

		Intent intent = getIntent(context, pkgName);

		intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);

		// FLAG_ACTIVITY_NEW_TASK is needed when the context is not an activity.
		if(newTask)
		{
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(intent);
	}

}
