/*
 * Both the app link and the web link use pack rather than marketId or marketWebId. The store
 * counts as available when its own package is installed.
 */
package com.lanrano.markets;

import android.content.Context;

class SamsungApps extends Base
{

	@Override
	public String getMarketPackage(Context context)
	{
		return("com.sec.android.app.samsungapps");
	}


	@Override
	public String getMarketUrl(MarketInfo i)
	{
		return("samsungapps://ProductDetail/" + i.pack);
	}


	@Override
	public String getWebUrl(MarketInfo i)
	{
		return("http://www.samsungapps.com/appquery/appDetail.as?appId=" + i.pack);
	}


	@Override
	protected boolean isMarketAvailable(Context context)
	{
		return(packageExists(context, getMarketPackage(context)));
	}
	

}
