package com.lanrano.markets;

import android.content.Context;

class Wandoujia extends Base
{

	@Override
	public String getMarketPackage(Context context)
	{
		return("com.wandoujia.phoenix2");
	}


	@Override
	public String getMarketUrl(MarketInfo i)
	{
		return("market://details?id=" + i.marketId);
	}


	@Override
	public String getWebUrl(MarketInfo i)
	{
		return("http://www.wandoujia.com/apps/" + i.marketWebId);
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
