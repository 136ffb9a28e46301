/*
 * Reads the app's managed restrictions from the system user service by reflection. The first call
 * to any public method runs initRestrictions, which is never repeated after that. It finds
 * getApplicationRestrictions and marks the profile as restricted only when the returned bundle is
 * non-empty, and later calls reuse both that verdict and the found Method.
 */
package com.lanrano.helper;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;

import java.lang.reflect.Method;

public class Restrictions {
	private static boolean isRestricted;
	private static boolean checkRestricted;

	@SuppressLint("NewApi")
	private static Method getApplicationRestrictions;

	/**
	 * Returns false when the profile is not restricted, and also when the key is absent, because
	 * Bundle.getBoolean then defaults to false.
	 */
	public static boolean getRestrictionValue(Context context, String key) {
		if (isRestrictedProfile(context)) {
			return getRestrictions(context).getBoolean(key);
		}
		return false;
	}

	/**
	 * Returns true only if the string array stored under key contains an element equal to value.
	 */
	public static boolean getRestrictionValueArray(Context context, String key, String value) {
		if (isRestrictedProfile(context)) {
			String[] valueList = getRestrictions(context).getStringArray(key);
			if (valueList == null)
				return false;
			for (String value2 : valueList) {
				if (value2.equals(value))
					return true;
			}
		}
		return false;
	}

	@SuppressLint("NewApi")
	public static Bundle getRestrictions(Context context) {
		Bundle restrictions = null;
		if (isRestrictedProfile(context)) {
			// android.os.UserManager
			try {
				restrictions = (Bundle) getApplicationRestrictions.invoke(context.getSystemService("user"),
						context.getPackageName());
			} catch (Exception e) {
			}
		}
		if (restrictions == null) {
			restrictions = new Bundle();
		}
		return restrictions;
	}

	@SuppressLint("NewApi")
	private static void initRestrictions(Context context) {
		// The flag is set before the attempt, so a failed lookup is not retried and isRestricted
		// stays false. Below OS version 18 it stays false as well.
		if (!checkRestricted) {
			checkRestricted = true;
			if (EnvInfo.getOSVersion() >= 18) {
				try {
					// android.os.UserManager
					Object userManager = context.getSystemService("user");
					if (userManager != null) {
						getApplicationRestrictions = userManager.getClass().getMethod("getApplicationRestrictions",
								String.class);
						Bundle restrictions = (Bundle) getApplicationRestrictions
								.invoke(userManager, context.getPackageName());
						isRestricted = restrictions != null && restrictions.size() > 0;
					}
				} catch (Exception e) {
				}
			}
		}
	}

	public static boolean isRestrictedProfile(Context context) {
		initRestrictions(context);
		return isRestricted;
	}
}
