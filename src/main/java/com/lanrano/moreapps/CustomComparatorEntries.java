/*
 * Compares MAEntry objects by their order field so that sorting puts higher orders first.
 */
package com.lanrano.moreapps;

import java.util.Comparator;

@SuppressWarnings("all")
class CustomComparatorEntries implements Comparator<MAEntry>{
	public int compare(MAEntry arg0, MAEntry arg1) {
		if(arg0.order<arg1.order)
			return 1;
		else if(arg0.order>arg1.order)
			return -1;
		else
			return 0;
	}
}
