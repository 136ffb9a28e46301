/*
 * Builds this store's app link from marketId and its web link from marketWebId, both on the same
 * query prefix. Market uses the app link only when the store's package is installed.
 */
package com.lanrano.markets;

import android.content.Context;

class Amazon extends Base
{

	@Override
	public String getMarketPackage(Context context)
	{
		return("com.amazon.venezia");
	}


	@Override
	public String getMarketUrl(MarketInfo i)
	{
		return("http://www.amazon.com/gp/mas/dl/android?p=" + i.marketId);
	}


	@Override
	public String getWebUrl(MarketInfo i)
	{
		return("http://www.amazon.com/gp/mas/dl/android?p=" + i.marketWebId);
	}


	@Override
	protected boolean isMarketAvailable(Context context)
	{
		return(packageExists(context, getMarketPackage(context)));
	}
	

}
