package com.applovin.sdk;

import android.content.Context;

/** Stand-in for the AppLovin SDK: never an ad. */
public class AppLovinSdk {
	private static final AppLovinSdk INSTANCE = new AppLovinSdk();

	public static AppLovinSdk getInstance(Context ctx) {
		return INSTANCE;
	}

	public static void initializeSdk(Context ctx) {
	}
}
