package com.lanrano.markets;

import android.content.Context;

class Xiaomi extends Base
{


	@Override
	public String getMarketPackage(Context context)
	{
		return("com.xiaomi.market");
	}


	@Override
	public String getMarketUrl(MarketInfo i)
	{
		return("market://details?id=" + i.marketId);
	}


	@Override
	public String getWebUrl(MarketInfo i)
	{
		return("http://app.xiaomi.com/detail/" + i.marketWebId);
	}


	/**
	 * Installed when the store's package is present.
	 */
	@Override
	protected boolean isMarketAvailable(Context context)
	{
		return(packageExists(context, getMarketPackage(context)));
	}



}
