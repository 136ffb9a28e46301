package com.lanrano.moreapps;

import java.util.Comparator;

@SuppressWarnings("all")
class CustomComparator implements Comparator<String[]>{
	/**
	 * Sorts request params by name, so the digest does not depend on the order they were added in.
	 */
	public int compare(String[] arg0, String[] arg1) {
		return arg0[0].compareTo(arg1[0]);
	}
}
