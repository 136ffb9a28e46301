package com.drabevik.axe.views;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.drabevik.axe.MainActivity;
import com.drabevik.axe.alarms.TheHive;
import com.drabevik.axe.utils.AlarmPrefs;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowView;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

/** Drives MainActivity as the host and a user would: start, idle, tap, back, screenshot. */
public class ScreensDriver {

    /** Starts MainActivity as the launcher does (optional show_view extra) in a fresh process. */
    public static ActivityController<MainActivity> start(int showView) {
        // a new process: no alarm list cached from an earlier run
        ReflectionHelpers.setStaticField(TheHive.class, "hive", null);
        // the host sets this from android:enableOnBackInvokedCallback, which Debian's aapt can't read
        ShadowApplication.setEnableOnBackInvokedCallback(true);
        // AppDriver's tests run real view animations; this process-wide switch outlives them
        ShadowView.setUseRealViewAnimations(false);
        Intent i = new Intent(Intent.ACTION_MAIN);
        if (showView >= 0)
            i.putExtra(MainActivity.EXTRA_VIEW_ID, showView);
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, i).setup();
        idle(3000);
        return c;
    }

    public static void idle(long ms) {
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }

    public static SharedPreferences prefs() {
        return AlarmPrefs.get(RuntimeEnvironment.getApplication());
    }

    /** The topmost visible screen. */
    public static BaseView shown(View v) {
        if (v.getVisibility() != View.VISIBLE)
            return null;
        if (v instanceof BaseView)
            return (BaseView) v;
        if (v instanceof ViewGroup)
            for (int i = ((ViewGroup) v).getChildCount() - 1; i >= 0; i--) {
                BaseView b = shown(((ViewGroup) v).getChildAt(i));
                if (b != null)
                    return b;
            }
        return null;
    }

    public static BaseView shown(Activity a) {
        return shown(a.getWindow().getDecorView());
    }

    /** Waits for the digital clock, whose digits are drawn on their own thread; true once shown. */
    public static boolean digitsDrawn(Activity a) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            View digit = a.findViewById(31415002);
            if (digit != null && digit.isShown() && digit.getWidth() > 0)
                return true;
            Thread.sleep(50);
            idle(100);
        }
        return false;
    }

    /** Taps a view by id and lets a screen switch finish. */
    public static void tap(Activity a, int id) {
        a.findViewById(id).performClick();
        idle(2000);
    }

    /** The system's back gesture: the window's top OnBackInvokedCallback (API 33+). */
    public static void back(Activity a, long idleMs) {
        a.getWindow().getDecorView().getViewRootImpl().getOnBackInvokedDispatcher().getTopCallback().onBackInvoked();
        idle(idleMs);
    }

    /** Picks an entry in the single-choice dialog a settings row opens. */
    public static void choose(Activity a, int rowId, int index) {
        tap(a, rowId);
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        Shadows.shadowOf(d.getListView()).performItemClick(index);
        idle(100);
    }

    /** Texts of the visible TextViews under v, joined by '|'. */
    public static String texts(View v) {
        if (v.getVisibility() != View.VISIBLE)
            return "";
        if (v instanceof TextView)
            return ((TextView) v).getText() + "|";
        StringBuilder sb = new StringBuilder();
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                sb.append(texts(((ViewGroup) v).getChildAt(i)));
        return sb.toString();
    }

    /**
     * Robolectric runs view animations without drawing, so a screen removed when its slide ends
     * stays listed as still animating out; a device's next frame drops it. Do that here.
     */
    static void dropEndedAnimations(View v) {
        if (v instanceof ViewGroup) {
            ((ViewGroup) v).clearDisappearingChildren();
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                dropEndedAnimations(((ViewGroup) v).getChildAt(i));
        }
    }

    /** Draws what the screen shows and writes target/name.png; returns the picture. */
    public static Bitmap png(Activity a, String name) throws Exception {
        View root = a.getWindow().getDecorView();
        dropEndedAnimations(root);
        Bitmap b = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(b));
        try (FileOutputStream fo = new FileOutputStream("target/" + name + ".png")) {
            b.compress(Bitmap.CompressFormat.PNG, 100, fo);
        }
        return b;
    }
}
