package com.lanrano.markets;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.lang.reflect.Method;

/**
 * Opens an app's page in one store chosen by index; any index without a case here falls back to
 * Google Play.
 */
@SuppressWarnings("unused")
public class Market
{

	/**
	 * Constant representing Google Play.
	 */
	public static final int MARKET_PLAY = 1;

	/**
	 * Constant representing Amazon.
	 */
	public static final int MARKET_AMAZON = 2;

	/**
	 * Constant representing SlideME Marketplace.
	 */
	public static final int MARKET_SLIDEME = 5;
	
	/**
	 * Constant representing Socio.
	 */
	public static final int MARKET_SOCIO = 6;

	/**
	 * Constant representing Mobango
	 */
	public static final int MARKET_MOBANGO = 7;
	
	/**
	 * Constant representing Samsung Apps
	 */
	public static final int MARKET_SAMSUNGAPPS = 9;
	
	/**
	 * Constant representing App World
	 */
	public static final int MARKET_APPWORLD = 10;
	
	/**
	 * Constant representing Xiaomi
	 */
	public static final int MARKET_XIAOMI = 12;
	
	/**
	 * Constant representing Wandoujia
	 */
	public static final int MARKET_WANDOUJIA = 13;
	
	/**
	 * Constant representing LG World
	 */
	public static final int MARKET_LGWORLD = 14;
	
	
	/**
	 * Intent.setPackage is looked up once per process; setPackage stays null if the lookup fails.
	 */
	private static boolean setPackageChecked;
	private static Method setPackage;
	
	
	private final MarketInfo defaultApp;
	private Base market;
	

	/**
	 * index picks the store; i is the default target app.
	 */
	public Market(int index, MarketInfo i)
	{
		this.market = getMarket(index);
		this.defaultApp = i;
	}
	
	
	public Market(MarketInfo i)
	{
		this(i.marketIndex, i);
	}
	
	
	private Base getMarket(int index)
	{
		Base m;
		switch(index)
		{
		
			case MARKET_AMAZON:
				m = new Amazon();
			break;
			
			case MARKET_APPWORLD:
				m = new AppWorld();
			break;

			case MARKET_MOBANGO:
				m = new Mobango();
			break;
			
			case MARKET_SAMSUNGAPPS:
				m = new SamsungApps();
			break;

			case MARKET_SLIDEME:
				m = new SlideME();
			break;
			
			case MARKET_SOCIO:
				m = new SocIO();
			break;
			
			case MARKET_WANDOUJIA:
				m = new Wandoujia();
			break;
			
			case MARKET_XIAOMI:
				m = new Xiaomi();
			break;
			
			case MARKET_LGWORLD:
				m = new LGWorld();
			break;
			
			default:
				m = new Play();
		}
		return(m);
	}

	
	/**
	 * A target whose nonzero marketIndex differs from the default app's gets a new store object.
	 * Otherwise the default store is reused. For example, with a default app of index 1, a target
	 * of index 2 gets Amazon and a target of index 0 gets the default.
	 */
	private Base getMarketObj(MarketInfo i)
	{
		return((i.marketIndex > 0 && i.marketIndex != defaultApp.marketIndex) ? getMarket(i.marketIndex) : market);
	}
	
	
	public boolean canOpenMarketPage(Context context)
	{
		return(canOpenMarketPage(context, defaultApp));
	}
	
	
	/**
	 * True when the installed store can be reached (custom intent or non-null market URL). If the
	 * store is not installed, true when a web URL exists.
	 */
	public boolean canOpenMarketPage(Context context, MarketInfo info)
	{
		Base mrk = getMarketObj(info);
		if(mrk.isAvailable(context))
		{
				if(mrk.hasCustomMarketIntent())
					return(true);
				return(mrk.getMarketUrl(info) != null);
		}
		else
			return(mrk.getWebUrl(info) != null);
	}
	

	/**
	 * @return MarketInfo This Market's default target application info.
	 */
	public MarketInfo getDefaultAppInfo()
	{
		return(defaultApp);
	}


	/**
	 * @return String The market url of the default target application or null
	 * 			if no url is available.
	 */
	public String getMarketUrl()
	{
		return(market.getMarketUrl(defaultApp));
	}


	/**
	 * @param info The target application.
	 * @return String The market url of the given target application or null
	 * 			if no url is available.
	 */
	public String getMarketUrl(MarketInfo info)
	{
		return(getMarketObj(info).getMarketUrl(info));
	}

	
	/**
	 * @return String The web url of the default target application or null
	 * 			if no url is available.
	 */
	public String getWebUrl()
	{
		return(market.getWebUrl(defaultApp));
	}


	/**
	 * @param info The target application.
	 * @return String The web url of the given target application or null
	 * 			if no url is available.
	 */
	public String getWebUrl(MarketInfo info)
	{
		return(getMarketObj(info).getWebUrl(info));
	}

	
	/**
	 * @param context
	 * @return Boolean True if the market is available on the given context
	 * 			(i.e. installed on the device) or false if not.
	 */
	public boolean isAvailable(Context context)
	{
		return(market.isAvailable(context));
	}
	
	
	/**
	 * Open market page of the default target application. If the market is not
	 * available (not installed on the device) the application page on the web
	 * will be loaded instead.
	 * 
	 * @param context
	 * @param isNewTask The Intent can be set to be used as a new task or not.  
	 */
	public void openMarketPage(Context context, boolean isNewTask)
	{
		openMarketPage(context, defaultApp, isNewTask);
	}
	
	
	/**
	 * Open market page of the passed target application. If the market is not
	 * available (not installed on the device) the application page on the web
	 * will be loaded instead.
	 *   
	 * @param context 
	 * @param isNewTask The Intent can be set to be used as a new task or not.
	 */
	public void openMarketPage(Context context, MarketInfo info, boolean isNewTask)
	{
		// marketMethod stays true only on the installed-store path, so the package restriction
		// never applies to web URLs.
		boolean marketMethod = true;
		String url;
		Base mrk = getMarketObj(info);
		String marketPack = null;
		if(mrk.isAvailable(context))
		{
			if(mrk.hasCustomMarketIntent())
			{
				mrk.openCustomMarket(context, info, isNewTask);
				return;
			}
			else
				url = mrk.getMarketUrl(info);
				marketPack = mrk.getMarketPackage(context);
		}
		else
		{
			marketMethod = false;
			url = mrk.getWebUrl(info);
		}
		// A null URL means nothing is opened and no error is raised.
		if(url != null)
		{
			Intent it = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			if(isNewTask)
				it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			if(marketMethod && marketPack != null)
			{
				// Intent.setPackage is looked up by reflection
				try
				{
					// The flag is set before the lookup, so a failing lookup is never retried.
					if(setPackageChecked == false)
					{
						setPackageChecked = true;
						setPackage = Intent.class.getMethod("setPackage", String.class);
					}
					if(setPackage != null)
						setPackage.invoke(it, marketPack);
				}
				catch (Exception e)
				{}
			}
			try
			{
				// Start failures, such as no activity for the URL, are swallowed.
				context.startActivity(it);
				return;
			}
			catch (Exception e)
			{}
		}
	}
	
	
	
}
