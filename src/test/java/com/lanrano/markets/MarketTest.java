/*
 * Checks how Market opens an app's store page. With no store app able to take a market: link it
 * starts a web page, and once one is installed it starts the market: link aimed at that app's
 * package.
 */
package com.lanrano.markets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.content.Intent;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class MarketTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final MarketInfo info = new MarketInfo("com.lanrano.flashlight", "com.lanrano.flashlight", "com.lanrano.flashlight");

    @Test
    public void opensStoreAppWhenInstalledElseWebPage() {
        new Market(Market.MARKET_PLAY, info).openMarketPage(app, info, true);
        Intent web = Shadows.shadowOf(app).getNextStartedActivity();
        assertEquals("https://play.google.com/store/apps/details?id=com.lanrano.flashlight", web.getDataString());
        // With no package set, any browser may take the web page; the flags must be exactly new
        // task and clear task, nothing more.
        assertNull(web.getPackage());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, web.getFlags());

        ComponentName store = new ComponentName("com.android.vending", "com.android.vending.AssetBrowserActivity");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addDataScheme("market");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        PackageInfo storeApp = new PackageInfo();
        storeApp.packageName = store.getPackageName();
        // Installs the store package and registers an activity for VIEW intents with the market
        // scheme in the default category, so the second call finds an app to take the link.
        Shadows.shadowOf(app.getPackageManager()).installPackage(storeApp);
        Shadows.shadowOf(app.getPackageManager()).addActivityIfNotPresent(store);
        Shadows.shadowOf(app.getPackageManager()).addIntentFilterForActivity(store, filter);
        new Market(Market.MARKET_PLAY, info).openMarketPage(app, info, true);
        Intent market = Shadows.shadowOf(app).getNextStartedActivity();
        assertEquals("market://details?id=com.lanrano.flashlight", market.getDataString());
        assertEquals("com.android.vending", market.getPackage());
    }
}
