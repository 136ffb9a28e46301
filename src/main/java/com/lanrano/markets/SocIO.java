package com.lanrano.markets;

import android.content.Context;

class SocIO extends Base
{

	@Override
	public String getMarketPackage(Context context)
	{
		return("com.gigamarket.sociomall");
	}


	@Override
	public String getMarketUrl(MarketInfo i)
	{
		return("market://details?id=" + i.marketId);
	}


	@Override
	public String getWebUrl(MarketInfo i)
	{
		return("http://mall.soc.io/apps/" + i.marketWebId);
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
