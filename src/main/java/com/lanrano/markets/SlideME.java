package com.lanrano.markets;

import android.content.Context;

class SlideME extends Base
{

	@Override
	public String getMarketPackage(Context context)
	{
		return("com.slideme.sam.manager");
	}


	@Override
	public String getMarketUrl(MarketInfo i)
	{
		return("sam://details?id=" + i.marketId);
	}


	@Override
	public String getWebUrl(MarketInfo i)
	{
		return("http://m.slideme.org/application/" + i.marketWebId);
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
