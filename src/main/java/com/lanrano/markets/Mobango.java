/*
 * A web-only adapter. It is never available and has no package or app link, so Market opens the
 * web page built from marketWebId.
 */
package com.lanrano.markets;

import android.content.Context;

class Mobango extends Base
{


	@Override
	public String getMarketPackage(Context context)
	{
		return(null);
	}

	
	@Override
	public String getMarketUrl(MarketInfo i)
	{
		return(null);
	}


	@Override
	public String getWebUrl(MarketInfo i)
	{
		return("http://wap.mobango.com/free/mobile/apps/" + i.marketWebId);
	}

	
	@Override
	protected boolean isMarketAvailable(Context context)
	{
			return(false);
	}

	
}
