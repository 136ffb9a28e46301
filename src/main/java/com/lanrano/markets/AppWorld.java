/*
 * An adapter with no package name that reports itself available on every device, so Market opens
 * its app link and never falls back to the web URL.
 */
package com.lanrano.markets;

import android.content.Context;
import android.os.Build;

class AppWorld extends Base
{


	@Override
	public String getMarketPackage(Context context)
	{
		return(null);
	}

	
	@Override
	public String getMarketUrl(MarketInfo i)
	{
		if(Build.DEVICE.equals("PlayBook"))
			return("market://details?id=" + i.pack);
		return("appworld://content/" + i.marketId);
	}


	@Override
	public String getWebUrl(MarketInfo i)
	{
		return("http://appworld.blackberry.com/webstore/content/" + i.marketWebId);
	}

	
	@Override
	protected boolean isMarketAvailable(Context context)
	{
			return(true);
	}

	
}
