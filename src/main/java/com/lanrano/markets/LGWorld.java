/*
 * An adapter opened by broadcast rather than by URL. getMarketUrl returns null and
 * hasCustomMarketIntent returns true, so Market sends an installed store to openCustomMarket.
 * Otherwise it falls back to the web URL built from marketWebId.
 */
package com.lanrano.markets;

import android.content.Context;
import android.content.Intent;

public class LGWorld extends Base
{


	@Override
	public String getMarketPackage(Context context)
	{
		return("com.lge.lgworld");
	}

	
	@Override
	public String getMarketUrl(MarketInfo i)
	{
		return(null);
	}


	@Override
	public String getWebUrl(MarketInfo i)
	{
		return("http://www.lgworld.com/applicationId=" + i.marketWebId);
	}

	
	@Override
	public boolean hasCustomMarketIntent()
	{
		return(true);
	}

	
	@Override
	protected boolean isMarketAvailable(Context context)
	{
		return(packageExists(context, getMarketPackage(context)));
	}

	
	@Override
	public void openCustomMarket(Context context, MarketInfo i, boolean newTask)
	{
		// The broadcast names the receiver class directly and carries marketId as APP_PID.
		Intent iii = new Intent("com.lge.lgworld.intent.action.VIEW");
		iii.setClassName("com.lge.lgworld", "com.lge.lgworld.LGReceiver");
		iii.putExtra("lgworld.receiver", "LGSW_INVOKE_DETAIL");
		iii.putExtra("APP_PID", i.marketId);
		context.sendBroadcast(iii);
	}


}
