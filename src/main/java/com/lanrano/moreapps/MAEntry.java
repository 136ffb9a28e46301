package com.lanrano.moreapps;

import java.io.Serializable;

/**
 * One promoted app as received from the more-apps server, kept in the cached DB.
 */
@SuppressWarnings("all")
public class MAEntry implements Serializable{
	private static final long serialVersionUID = 1L;

	public String pack, title, marketId, marketWebId, desc;
	public int order, category;
	public long modified, imageModified;
	public boolean isPaid;
}
