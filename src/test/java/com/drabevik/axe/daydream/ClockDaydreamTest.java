/*
 * Exercises the clock dream from two sides. The first side is its settings activity, found through
 * the dream's manifest metadata and driven by clicks. The second is the dream itself, run through
 * bind, attach, detach and unbind calls. Both tests meet in one SharedPreferences store: the first
 * checks what the activity writes there, and the second writes the same four values first and
 * checks that the dream's window, flags and clock follow them. A dynamic proxy registered as the
 * dream-manager service captures the DreamActivity intent, which Robolectric then launches so the
 * dream gets a window.
 */
package com.drabevik.axe.daydream;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Binder;
import android.os.Bundle;
import android.os.IRemoteCallback;
import android.service.dreams.DreamActivity;
import android.service.dreams.DreamService;
import android.service.dreams.IDreamManager;
import android.service.dreams.IDreamService;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.drabevik.axe.views.clocks.DigitalClockController;

import com.drabevik.axe.utils.AlarmPrefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowServiceManager;

import java.io.FileOutputStream;
import java.lang.reflect.Proxy;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ClockDaydreamTest {

    /**
     * Name passed to AlarmPrefs.get; both tests read or write the dream's settings through it.
     */
    private static final String PREFS = "com.drabevik.axe.daydream.ClockDaydream";

    private static SharedPreferences prefs() {
        return AlarmPrefs.get(RuntimeEnvironment.getApplication(), PREFS);
    }

    private static Bitmap png(View root, String file) throws Exception {
        // createBitmap throws for a zero width or height, so the view must already be laid out.
        // The bitmap is returned so callers can sample pixels.
        Bitmap b = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(b));
        try (FileOutputStream fo = new FileOutputStream(file)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, fo);
        }
        return b;
    }

    /** The dream settings activity that the dream's metadata names: each row's choice is saved. */
    @Test
    public void configActivitySavesEachChoice() throws Exception {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        // Reads the settings activity named in the dream's manifest metadata, so the check covers
        // the manifest entry and not only the class.
        ComponentName settings = DreamService.getDreamMetadata(RuntimeEnvironment.getApplication(),
                pm.getServiceInfo(new ComponentName(RuntimeEnvironment.getApplication(), ClockDaydream.class),
                        PackageManager.GET_META_DATA)).settingsActivity;
        assertEquals(ClockDreamConfigActivity.class.getName(), settings.getClassName());
        ClockDreamConfigActivity a = Robolectric.buildActivity(ClockDreamConfigActivity.class,
                new Intent().setComponent(settings)).setup().get();

        a.findViewById(31415902).performClick();            // clock type row -> choice dialog
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(d).clickOnItem(2);                           // "Dark digital"
        for (int id = 31415903; id <= 31415905; id++)         // date, fullscreen, brightness
            a.findViewById(id).performClick();
        // Runs the work the clicks posted before the picture and the stored values are read.
        ShadowLooper.idleMainLooper();
        png(a.getWindow().getDecorView(), "target/daydream_config.png");

        // Each default is the opposite of the expected value, so a key that was never written
        // fails its check.
        assertEquals(2, prefs().getInt("com.drabevik.axe.ddrm_ct", -1));
        assertFalse(prefs().getBoolean("com.drabevik.axe.ddrm_dt", true));
        assertFalse(prefs().getBoolean("com.drabevik.axe.ddrm_fscr", true));
        assertTrue(prefs().getBoolean("com.drabevik.axe.ddrm_brght", false));
    }

    /**
     * The dream as the system runs it: bind, attach (the dream manager starts the DreamActivity that
     * hosts the dream's window), then detach and unbind. The host's part is done here: a stand-in
     * dream manager takes the activity intent, and Robolectric runs that activity.
     */
    @Test
    public void dreamShowsClockPerSettingsAndStops() throws Exception {
        // commit() writes at once, so the values are stored before the service is created below.
        prefs().edit().putInt("com.drabevik.axe.ddrm_ct", 2).putBoolean("com.drabevik.axe.ddrm_dt", false)
                .putBoolean("com.drabevik.axe.ddrm_fscr", false).putBoolean("com.drabevik.axe.ddrm_brght", true).commit();
        // A one-element array, because the lambda can only capture effectively final locals and
        // must hand the intent out.
        final Intent[] dreamActivity = new Intent[1];
        ShadowServiceManager.addBinderService(DreamService.DREAM_SERVICE, IDreamManager.class,
                (IDreamManager) Proxy.newProxyInstance(IDreamManager.class.getClassLoader(),
                        new Class<?>[]{IDreamManager.class}, (p, m, args) -> {
                            if (m.getName().equals("startDreamActivity")) dreamActivity[0] = (Intent) args[0];
                            // A method returning boolean must not get null from the handler,
                            // because unboxing it would throw NullPointerException; other calls
                            // get null.
                            return m.getReturnType() == boolean.class ? false : null;
                        }));
        Intent bind = new Intent(DreamService.SERVICE_INTERFACE)
                .setClass(RuntimeEnvironment.getApplication(), ClockDaydream.class);
        // The service is only created; onBind is called directly below rather than through a
        // client binding.
        ServiceController<ClockDaydream> sc = Robolectric.buildService(ClockDaydream.class, bind).create();
        ClockDaydream dream = sc.get();
        // asInterface gives the IDreamService view of the binder the dream returns.
        IDreamService ds = IDreamService.Stub.asInterface(dream.onBind(bind));
        final boolean[] started = new boolean[1];
        // A new Binder serves as the token, and the callback sets started when the dream reports
        // back.
        ds.attach(new Binder(), false, false, new IRemoteCallback.Stub() {
            @Override public void sendResult(Bundle data) { started[0] = true; }
        });
        // Runs the work that attach posted, during which the dream asks the dream manager to start
        // its activity and fills dreamActivity.
        ShadowLooper.idleMainLooper();
        // Baseline taken before the hosting activity runs. The dream is expected to add exactly
        // one receiver once its window is up and remove it by the end.
        int receivers = shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().size();
        // dreamActivity[0] stays null if startDreamActivity never came, and the activity is then
        // built without the dream's intent.
        ActivityController<DreamActivity> ac = Robolectric.buildActivity(DreamActivity.class, dreamActivity[0]).setup();
        View clock = dream.getWindow().findViewById(DigitalClockController.VIEW_CLOCK);
        // Polls at most 200 times 50 ms, about ten seconds, until view 31415002 holds a drawable.
        // The looper is idled each time so results posted by the threads get applied.
        for (int i = 0; i < 200 && !(clock.findViewById(31415002) instanceof ImageView
                && ((ImageView) clock.findViewById(31415002)).getDrawable() != null); i++) {
            Thread.sleep(50);                                 // the digital clock sizes and draws its digits on threads
            ShadowLooper.idleMainLooper();
        }

        assertTrue(started[0]);                               // onAttachedToWindow, then onDreamingStarted
        assertFalse(dream.isInteractive());
        assertFalse(dream.isFullscreen());
        assertTrue(dream.isScreenBright());
        // The window flag agrees with isFullscreen: FLAG_FULLSCREEN is clear.
        assertEquals(0, dream.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
        assertEquals(receivers + 1, shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().size());
        assertTrue(clock.getParent() instanceof ClockDaydreamView);
        assertNotNull(((ImageView) clock.findViewById(31415002)).getDrawable());   // first hour digit drawn
        Bitmap b = png(dream.getWindow().getDecorView(), "target/daydream.png");
        assertEquals(Color.BLACK, b.getPixel(2, 2));          // the dark clock's background

        ds.detach();                                          // onDreamingStopped
        ShadowLooper.idleMainLooper();
        // Detach alone makes the hosting activity finish; the controller then walks it through
        // pause, stop and destroy.
        assertTrue(ac.get().isFinishing());
        ac.pause().stop().destroy();                          // the window goes: onDetachedFromWindow
        sc.unbind().destroy();
        ShadowLooper.idleMainLooper();
        // Back to the baseline: the receiver registered during the dream is gone, and the dream is
        // left without a window.
        assertEquals(receivers, shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().size());
        assertNull(dream.getWindow());
    }
}
