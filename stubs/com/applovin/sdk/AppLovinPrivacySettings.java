package com.applovin.sdk;

import android.content.Context;

/** Stand-in for the AppLovin SDK: consent setting (nothing to apply it to). */
public class AppLovinPrivacySettings {
	public static void setHasUserConsent(boolean hasConsent, Context ctx) {
	}
}
