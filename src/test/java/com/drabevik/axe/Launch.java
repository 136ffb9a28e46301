/*
 * Resolves the launcher activity through the package manager rather than naming it, and takes it
 * through Robolectric's create, start and resume. It then finds the topmost visible BaseView under
 * the decor view. Nothing is asserted; the results are the printed screen name and the PNG.
 */
package com.drabevik.axe;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start: does the host's part and nothing more. It starts the manifest's launcher activity,
 * lets the main looper settle, prints the screen shown and writes a PNG of it under target/.
 * Run: mvn -q test -Dtest=Launch [-Dshow_view=0..4]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

    @Test
    public void start() throws Exception {
        // the host sets this from android:enableOnBackInvokedCallback, which Debian's aapt can't read
        ShadowApplication.setEnableOnBackInvokedCallback(true);
        // Limited to the app's own package, so launcher activities of other packages don't match.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // If several launcher activities resolve, the first is used.
        ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0).get(0);
        main.setClassName(launcher.activityInfo.packageName, launcher.activityInfo.name);
        String view = System.getProperty("show_view");
        // An unset or empty property adds no extra; a non-number makes parseInt throw.
        if (view != null && !view.isEmpty())
            main.putExtra(MainActivity.EXTRA_VIEW_ID, Integer.parseInt(view));
        ActivityController<? extends Activity> c = Robolectric.buildActivity(
                Class.forName(launcher.activityInfo.name).asSubclass(Activity.class), main).setup();
        // Runs main-looper tasks due within the next two seconds, so posted work and short
        // animations finish before the screenshot.
        ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
        Activity a = c.get();
        View root = a.getWindow().getDecorView();
        System.out.println("Started " + a.getClass().getName() + ", screen shown: " + shownScreen(root));
        // Sizes are clamped to 1 because createBitmap rejects a zero width or height, which a view
        // that was never laid out would have.
        Bitmap b = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(b));
        // The path is relative to the working directory, which for mvn is the project root.
        File out = new File("target/launch.png");
        try (FileOutputStream fo = new FileOutputStream(out)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, fo);
        }
        System.out.println("Screenshot: " + out.getAbsolutePath());
    }

    /**
     * Searches depth-first, last child first, because later children draw on top; invisible
     * subtrees are skipped, and null means no BaseView was found.
     */
    private static String shownScreen(View v) {
        if (v.getVisibility() != View.VISIBLE)
            return null;
        if (v instanceof com.drabevik.axe.views.BaseView)
            return v.getClass().getSimpleName();
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = g.getChildCount() - 1; i >= 0; i--) {
                String s = shownScreen(g.getChildAt(i));
                if (s != null)
                    return s;
            }
        }
        return null;
    }
}
