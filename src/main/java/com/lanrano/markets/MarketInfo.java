/*
 * Describes the target app, with ids that fall back to one another.
 */
package com.lanrano.markets;

public class MarketInfo
{


	public final int marketIndex;
	public final String pack;
	public final String marketId;
	public final String marketWebId;
	
	
	public MarketInfo(String pack)
	{
		this(pack, null, null);
	}
	
	public MarketInfo(String pack, String marketId)
	{
		this(pack, marketId, null);
	}
	
	
	public MarketInfo(String pack, String marketId, String marketWebId)
	{
		// Index 0 makes Market.getMarketObj use the Market's own adapter instead of creating
		// another one.
		this(0, pack, marketId, marketWebId);
	}
	
	
	public MarketInfo(int marketIndex, String pack, String marketId, String marketWebId)
	{
		this.marketIndex = marketIndex;
		this.pack = pack;
		// marketId defaults to pack and marketWebId to marketId, so new MarketInfo("a.b") gives
		// both ids "a.b".
		this.marketId = (marketId != null ? marketId : pack);
		this.marketWebId = (marketWebId != null ? marketWebId : this.marketId);
	}
	

	
}
