package com;

/** Stand-in for the ad load/show hook: never an ad. */
public class PinkiePie {
	public static void DianePie() {
	}

	public static boolean DianePieNull() {
		return false;
	}
}
