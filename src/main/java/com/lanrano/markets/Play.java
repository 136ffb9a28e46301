/*
 * An adapter for the platform's default store, which may be installed under either of two package
 * names. Availability accepts either one. getMarketPackage returns the first if it is present,
 * otherwise the second.
 */
package com.lanrano.markets;

import android.content.Context;

class Play extends Base
{

	
	@Override
	public String getMarketPackage(Context context)
	{
		if(packageExists(context, "com.android.vending"))
			return("com.android.vending");
		return("com.google.market");
	}

	
	@Override
	public String getMarketUrl(MarketInfo i)
	{
		return("market://details?id=" + i.marketId);
	}


	@Override
	public String getWebUrl(MarketInfo i)
	{
		return("https://play.google.com/store/apps/details?id=" + i.marketWebId);
	}

	
	@Override
	protected boolean isMarketAvailable(Context context)
	{
		return(packageExists(context, "com.android.vending") || packageExists(context, "com.google.market"));
	}

	
}
