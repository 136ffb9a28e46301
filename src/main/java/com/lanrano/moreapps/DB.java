/*
 * Serializable record grouping three strings, two long values and an ArrayList of MAEntry objects.
 */
package com.lanrano.moreapps;

import java.io.Serializable;
import java.util.ArrayList;

@SuppressWarnings("all")
class DB implements Serializable{
	/**
	 * Fixed version id checked when serialized data is read back.
	 */
	private static final long serialVersionUID = 4654123379239277225L;
	
	public String lang, country, changes;
	public long checked;
	public long checkInterval;
	public ArrayList<MAEntry> entries;
}
