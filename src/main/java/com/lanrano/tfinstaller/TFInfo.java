/*
 * Result of checking for the companion app. The app counts as available only when it is installed
 * and not below the required version.
 */
package com.lanrano.tfinstaller;

public class TFInfo
{
	public final boolean	isInstalled;
	public final boolean	requiresUpdate;
	public final String		packageName;
	public final boolean	isPaid;

	public TFInfo(boolean isInstalled, boolean requiresUpdate, String packageName, boolean isPaid)
	{
		this.isInstalled = isInstalled;
		this.requiresUpdate = requiresUpdate;
		this.packageName = packageName;
		this.isPaid = isPaid;
	}

	public boolean isAvailable()
	{
		return isInstalled && !requiresUpdate;
	}
}
