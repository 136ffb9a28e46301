/*
 * The shared base for the store adapters. Each subclass supplies a package name, URLs and an
 * availability test. Market asks isAvailable first, then either calls openCustomMarket (when
 * hasCustomMarketIntent is true) or builds an intent from a URL.
 */
package com.lanrano.markets;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

abstract class Base
{

	
	private static int osVer;
	private boolean availableChecked;
	private boolean isAvailable;
	
	protected abstract boolean isMarketAvailable(Context context);

	public abstract String getMarketUrl(MarketInfo i);
	public abstract String getMarketPackage(Context context);
	public abstract String getWebUrl(MarketInfo i);
	
	protected int getOSVersion()
	{
		if(osVer > 0)
			return(osVer);
		try
		{
			// Reads SDK_INT by reflection and stores it in the static osVer shared by all
			// adapters. Any exception falls back to the CUPCAKE level.
			osVer = Build.VERSION.class.getDeclaredField("SDK_INT").getInt(null);
		}
		catch (Exception e)
		{
			osVer = Build.VERSION_CODES.CUPCAKE;
		}
		return(osVer);
	}
	
	
	protected boolean packageExists(Context context, String pack)
	{
		PackageManager pm = context.getPackageManager();
		try
		{
			// Finding the application info means the package is installed. NameNotFoundException
			// means it is not.
			pm.getApplicationInfo(pack, 0);
			return(true);
		}
		catch (PackageManager.NameNotFoundException e)
		{
			return(false);
		}
	}
	
	
	public boolean hasCustomMarketIntent()
	{
		return(false);
	}
	
	
	public void openCustomMarket(Context context, MarketInfo i, boolean newTask)
	{
		
	}
	
	
	public boolean isAvailable(Context context)
	{
		if(availableChecked == false)
			isAvailable = isMarketAvailable(context);
		return(isAvailable);
	}
	
	
	
}
