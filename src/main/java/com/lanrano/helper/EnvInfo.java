/*
 * Static helpers that query the Android environment: the SDK level and device details, package and
 * intent resolution through PackageManager, launching apps or URLs, and opening files in the app's
 * cache directory. Most methods pass straight through to the platform. getVersionCode keeps one
 * cached value for the whole process. getLaunchComponent chooses between resolving a launcher
 * activity inside one package and scanning all launcher activities, depending on the SDK level.
 */
package com.lanrano.helper;

import android.app.ActivityManager;
import android.app.UiModeManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.view.View;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.List;

public class EnvInfo {
    /**
     * -1 means nothing is cached yet. The value is shared by every cached getVersionCode call
     * whatever the package, so after caching package A's code, a cached call for package B returns
     * A's code.
     */
    private static int versionCode = -1;
    /**
     * The OS_* constants are SDK levels for comparison with getOSVersion.
     */
    public static final int OS_CUPCAKE = 3;
    public static final int OS_DONUT = 4;
    public static final int OS_ECLAIR = 5;
    public static final int OS_ECLAIR_201 = 6;
    public static final int OS_ECLAIR_21 = 7;
    public static final int OS_FROYO = 8;
    public static final int OS_GINGERBREAD = 9;
    public static final int OS_GINGERBREAD_233 = 10;
    public static final int OS_HONEYCOMB = 11;
    public static final int OS_HONEYCOMB_31 = 12;
    public static final int OS_HONEYCOMB_32 = 13;
    public static final int OS_ICS = 14;
    public static final int OS_ICS_403 = 15;
    public static final int OS_JB = 16;
    public static final int OS_JB_42 = 17;
    public static final int OS_JB_43 = 18;
    public static final int OS_KK = 19;
    public static final int OS_KK_W = 20;
    public static final int OS_LOLLIPOP = 21;
    public static final int OS_LOLLIPOP_51 = 22;
    public static final int OS_MARSHMALLOW = 23;
    public static final int OS_OREO = 26;

    private static int nextId = 173142;

    // -- Public methods

    public static boolean canOpenURL(final Context context, final String url) {
        // A null URL returns false before any parsing or package query.
        if (url == null) {
            return false;
        }

        return EnvInfo.isIntentAvailable(context, new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    /**
     * The name is resolved relative to the cache directory; the result is false if the file is
     * missing or cannot be deleted.
     */
    public static boolean deleteCacheFile(final Context context, final String file) {
        return (new File(context.getCacheDir(), file)).delete();
    }

    public static int genId() {
        return View.generateViewId();
    }

    public static int getCurrentModeType(final Context context) {
        final UiModeManager umm = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
        return umm.getCurrentModeType();
    }

    public static ComponentName getLaunchComponent(final Context context, final String packageName, final boolean enabledOnly) {
        final Intent i = new Intent(Intent.ACTION_MAIN);
        i.addCategory(Intent.CATEGORY_LAUNCHER);

        // Above SDK 3 the intent is restricted to the package and resolved directly; on SDK 3 it
        // scans all launcher activities and returns the first whose package matches.
        if (EnvInfo.getOSVersion() > OS_CUPCAKE) {
            EnvInfo.setIntentPackage(i, packageName);
            // When enabledOnly is false, GET_DISABLED_COMPONENTS lets disabled activities match
            // too.
            final ResolveInfo r = context.getPackageManager().resolveActivity(i, (enabledOnly) ? 0 : PackageManager.GET_DISABLED_COMPONENTS);

            if (r != null) {
                return new ComponentName(packageName, r.activityInfo.name);
            }
        } else {
            for (ResolveInfo r : context.getPackageManager().queryIntentActivities(i, (enabledOnly) ? 0 : PackageManager.GET_DISABLED_COMPONENTS)) {
                if (packageName.equals(r.activityInfo.packageName)) {
                    return new ComponentName(packageName, r.activityInfo.name);
                }
            }
        }
        // Returns null when no launcher activity is found in the package.
        return null;
    }

    public static String getManufacturer() {
        return Build.MANUFACTURER;
    }

    public static int getOSVersion() {
        return Build.VERSION.SDK_INT;
    }

    public static int getVersionCode(final Context context) {
        return getVersionCode(context, context.getPackageName(), true);
    }

    public static int getVersionCode(final Context context, final String packageName, final boolean useCache) {
        // A failed lookup caches 0, which is above -1, so later cached calls return 0 without
        // trying again.
        if (useCache && EnvInfo.versionCode > -1) {
            return EnvInfo.versionCode;
        }

        int version = 0;
        try {
            PackageInfo p = context.getPackageManager().getPackageInfo(packageName, 0);
            version = p.versionCode;
        } catch (Exception e) {
            // do nothing
        }

        // When useCache is false the cache is neither read nor written.
        if (useCache) {
            EnvInfo.versionCode = version;
        }

        return version;
    }

    public static boolean hasSystemFeature(final Context context, final String feature) {
        final PackageManager manager = context.getPackageManager();
        return manager.hasSystemFeature(feature);
    }

    public static boolean isIntentAvailable(final Context context, final Intent intent) {
        final PackageManager packageManager = context.getPackageManager();
        // MATCH_DEFAULT_ONLY keeps only activities that accept the default category.
        final List<ResolveInfo> list = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);

        if (list.size() > 0) {
            // Only the first match is checked. It counts as available if it needs no permission or
            // this app holds that permission; an empty list gives false.
            final String permission = list.get(0).activityInfo.permission;
            if (permission == null) {
                return true;
            } else {
                if (packageManager.checkPermission(permission, context.getPackageName()) == PackageManager.PERMISSION_GRANTED) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Any exception from the lookup, such as the package not being installed, gives false.
     */
    public static boolean isPackageAvailable(final Context context, final String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean isUserAMonkey() {
        return ActivityManager.isUserAMonkey();
    }

    /**
     * Returns false without starting anything when the package has no launch intent.
     */
    public static boolean openApplication(final Context context, final String packageName, final boolean newTask, final boolean clearTask) {
        final Intent i = context.getPackageManager().getLaunchIntentForPackage(packageName);
        if (i != null) {
            if (newTask) {
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            if (clearTask) {
                // The platform honours FLAG_ACTIVITY_CLEAR_TASK only together with
                // FLAG_ACTIVITY_NEW_TASK.
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            }
            context.startActivity(i);
            return true;
        }
        return false;
    }

    /**
     * Throws FileNotFoundException if the cache file cannot be opened; the caller must close the
     * returned stream.
     */
    public static FileInputStream openCacheInput(final Context context, final String file) throws FileNotFoundException {
        final File f = new File(context.getCacheDir(), file);
        final FileInputStream fis = new FileInputStream(f);

        return fis;
    }

    /**
     * Creates the cache file, or empties an existing one, and returns a stream the caller must
     * close.
     */
    public static FileOutputStream openCacheOutput(final Context context, final String file) throws FileNotFoundException {
        final File f = new File(context.getCacheDir(), file);
        return new FileOutputStream(f);
    }

    public static void openURL(final Context context, final String url) {
        if (url == null) {
            return;
        }

        // Unlike canOpenURL this checks nothing first, so startActivity throws if no activity
        // handles the URL.
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    public static void setIntentPackage(final Intent intent, final String packageName) {
        intent.setPackage(packageName);
    }

}
