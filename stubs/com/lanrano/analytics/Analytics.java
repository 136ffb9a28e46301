package com.lanrano.analytics;

import android.content.Context;

/** Stand-in for the analytics service: records nothing. */
public final class Analytics {
	public static void init(Context ctx, String apiKey, boolean flag, int osVersion) {
	}

	public static void stopAnalytics(Context ctx) {
	}
}
