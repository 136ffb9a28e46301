/*
 * Tests the link between the alarm app and a separate flashlight app, which talk by broadcasts.
 * The app's side goes through TFClient and TFReceiver; the flashlight side is an ApiReceiver
 * registered under its package, whose commands list and light fields record what reached it. The
 * editor tests open MainActivity with openEditor and click rows. The ringing tests start
 * ActiveAlarmService with ring, then idle the looper so timers and replies run, and expect
 * TFReceiver enabled while the link is in use and disabled once the service ends. newProcess runs
 * first because the static instances would otherwise carry over between tests.
 */
package com.lanrano.tfclient;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ScrollView;
import android.widget.TextView;

import com.drabevik.axe.MainActivity;
import com.drabevik.axe.alarms.ActiveAlarmActivity;
import com.drabevik.axe.alarms.ActiveAlarmService;
import com.drabevik.axe.alarms.Alarm;
import com.drabevik.axe.alarms.AlarmSoundResource;
import com.drabevik.axe.alarms.TheHive;
import com.drabevik.axe.settings.AppSettings;
import com.lanrano.flashlight.ApiReceiver;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
import static android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
import static android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The link to the separate flashlight app, from the alarm editor and from a ringing alarm. The app
 * itself is the stand-in com.lanrano.flashlight.ApiReceiver, installed by the host.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FlashlightLinkTest {
    /**
     * View ids looked up in the editor and in the install dialog.
     */
    private static final int ID_BACKLIGHT = 314159021, ID_STROBE = 314159023, ID_STROBE_CS = 314159024,
            ID_SAVE_ALARM = 314159006, ID_INSTALL_TEXT = 0x3ab0be;
    private final Application app = RuntimeEnvironment.getApplication();
    private final ComponentName tfReceiver = new ComponentName(app, TFReceiver.class);

    @Before
    public void newProcess() {
        // each run of the app is a new process: TFClient (with its cached look-up) and the alarm list start afresh
        ReflectionHelpers.setStaticField(TFClient.class, "instance", null);
        ReflectionHelpers.setStaticField(TheHive.class, "hive", null);
    }

    /** The host installs the flashlight app: its package, and its API receiver guarded by its permission. */
    private ApiReceiver installFlashlightApp() throws Exception {
        PackageInfo pi = new PackageInfo();
        pi.packageName = "com.lanrano.flashlight";
        pi.versionCode = 154;
        pi.applicationInfo = new ApplicationInfo();
        pi.applicationInfo.packageName = pi.packageName;
        // The package asks for and is granted ApiReceiver.PERMISSION, which also guards its
        // receiver below.
        pi.requestedPermissions = new String[]{ApiReceiver.PERMISSION};
        pi.requestedPermissionsFlags = new int[]{PackageInfo.REQUESTED_PERMISSION_GRANTED};
        shadowOf(app.getPackageManager()).installPackage(pi);
        ApiReceiver flashlight = new ApiReceiver();
        // Registered through the flashlight package's context with a broadcast permission, so only
        // senders holding that permission reach it; exported so broadcasts from outside that
        // package are delivered.
        app.createPackageContext(pi.packageName, 0).registerReceiver(flashlight,
                new IntentFilter(ApiReceiver.ACTION), ApiReceiver.PERMISSION, null, Context.RECEIVER_EXPORTED);
        return flashlight;
    }

    private MainActivity openEditor() {
        ShadowApplication.setEnableOnBackInvokedCallback(true);
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(app, MainActivity.class).putExtra(MainActivity.EXTRA_VIEW_ID, 3);
        MainActivity a = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        // Two seconds of idling let the editor's config request and its reply through TFReceiver
        // complete before the test looks.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        return a;
    }

    /** The alarm as AlarmsReceiver hands it to ActiveAlarmService; the service started as Android starts it. */
    private ServiceController<ActiveAlarmService> ring(int flags, int screenColors) {
        // Bits of flags pick the lights: 0x10 backlight, 0x20 strobe, 0x40 screen light; ring(0x40
        // | 0x20, ...) gives strobe and screen light but no backlight.
        Alarm alarm = new Alarm();
        alarm.setHasBacklight((flags & 0x10) != 0);
        alarm.setHasStrobe((flags & 0x20) != 0);
        alarm.setHasScreenlight((flags & 0x40) != 0);
        alarm.setScreenColors(screenColors);
        TheHive.get().persistAlarm(app, alarm);
        // The service gets the alarm as this one-element list under the com.drabevik.alarmres
        // extra, carrying the alarm's id, flags and screen colours.
        ArrayList<AlarmSoundResource> res = new ArrayList<>(Arrays.asList(new AlarmSoundResource(
                alarm.getId(), null, null, alarm.getFlags(), null, alarm.getScreenColors())));
        Intent start = new Intent(app, ActiveAlarmService.class).addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES)
                .putExtra("com.drabevik.alarmres", res);
        ServiceController<ActiveAlarmService> sc = Robolectric.buildService(ActiveAlarmService.class, start)
                .create().startCommand(0, 1);
        ShadowLooper.idleMainLooper();
        return sc;
    }

    private static void png(View v, String file) throws Exception {
        // The bitmap takes the view's laid-out size, so the view must have been laid out; a zero
        // width or height makes createBitmap throw.
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        try (FileOutputStream fo = new FileOutputStream(file)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, fo);
        }
    }

    @Test
    public void editorWithoutFlashlightAppOffersInstall() throws Exception {
        MainActivity a = openEditor();
        // Without the flashlight package, clicking the backlight row opens the install dialog.
        a.findViewById(ID_BACKLIGHT).performClick();
        ShadowLooper.idleMainLooper();
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        ViewGroup box = (ViewGroup) d.getWindow().getDecorView().findViewById(ID_INSTALL_TEXT).getParent();
        png(d.getWindow().getDecorView(), "target/tfinstaller_dialog.png");
        assertEquals(3, box.getChildCount());                 // the animation, the text, the button
        assertEquals(app.getString(com.lanrano.tfinstaller.R.string.tfp_req),
                ((TextView) box.getChildAt(1)).getText().toString());
        Button get = (Button) box.getChildAt(2);
        get.performClick();
        // Once clicked, the button's text starts with a check mark, the dialog closes within 200
        // ms, and the store is opened for the flashlight app's id.
        assertTrue(get.getText().toString().startsWith("\u2713"));
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        assertFalse(d.isShowing());
        Intent store = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertTrue(store.getDataString(), store.getDataString().endsWith("id=com.lanrano.flashlight"));
    }

    @Test
    public void editorAsksFlashlightAppForStrobeAndSavesTheChoice() throws Exception {
        ApiReceiver flashlight = installFlashlightApp();
        MainActivity a = openEditor();
        // the editor asked for the config at once; the reply came back through TFReceiver, which it then turned off
        assertEquals(Arrays.asList("load_c"), flashlight.commands);
        // The config reply stored the strobe capability, read back as 1.
        assertEquals(1, AppSettings.getHasStrobeLight(app));
        assertEquals(COMPONENT_ENABLED_STATE_DISABLED, app.getPackageManager().getComponentEnabledSetting(tfReceiver));

        a.findViewById(ID_BACKLIGHT).performClick();
        ShadowLooper.idleMainLooper();
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(2);      // "Flashlight"
        ShadowLooper.idleMainLooper();
        CompoundButton strobe = a.findViewById(ID_STROBE_CS);
        // After the flashlight item is chosen the strobe switch is usable, and clicking its row
        // checks it.
        assertTrue(strobe.isEnabled());
        a.findViewById(ID_STROBE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(strobe.isChecked());
        View row = a.findViewById(ID_BACKLIGHT);
        View scroll = row;
        while (!(scroll instanceof ScrollView)) scroll = (View) scroll.getParent();
        // Scrolls the backlight row to the top so the screenshot shows the flashlight rows.
        scroll.scrollTo(0, row.getTop());
        png(a.getWindow().getDecorView(), "target/editor_flashlight.png");

        // Saving yields exactly one stored alarm with backlight and strobe set and no screen
        // light.
        a.findViewById(ID_SAVE_ALARM).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        List<Alarm> alarms = TheHive.get().getAlarmsCopy(app);
        assertEquals(1, alarms.size());
        assertTrue(alarms.get(0).hasBacklight() && alarms.get(0).hasStrobe() && !alarms.get(0).hasScreenlight());
    }

    @Test
    public void ringingFlashlightAlarmWithoutFlashlightAppLeavesTheLinkOff() {
        ServiceController<ActiveAlarmService> sc = ring(0x10, 0);
        // Without the flashlight package the ringing alarm neither enables TFReceiver nor sends
        // any broadcast with the API action.
        assertNotEquals(COMPONENT_ENABLED_STATE_ENABLED, app.getPackageManager().getComponentEnabledSetting(tfReceiver));
        assertTrue(shadowOf(app).getBroadcastIntents().stream().noneMatch(i -> ApiReceiver.ACTION.equals(i.getAction())));
        sc.destroy();
    }

    @Test
    public void ringingFlashlightAlarmLightsTheFlashUntilItEnds() throws Exception {
        ApiReceiver flashlight = installFlashlightApp();
        ServiceController<ActiveAlarmService> sc = ring(0x10, 0);
        // While a backlight-only alarm rings, TFReceiver is on and a single start command lit the
        // LED without strobing.
        assertEquals(COMPONENT_ENABLED_STATE_ENABLED, app.getPackageManager().getComponentEnabledSetting(tfReceiver));
        assertEquals(Arrays.asList("start"), flashlight.commands);
        assertTrue(flashlight.ledOn && !flashlight.strobing);
        ShadowLooper.idleMainLooper(180, TimeUnit.SECONDS);   // nobody answers: the alarm snoozes itself
        assertEquals(Arrays.asList("start", "stop"), flashlight.commands);
        assertFalse(flashlight.ledOn);
        // The service stops itself; only after destroy does the test expect TFReceiver disabled.
        assertTrue(shadowOf(sc.get()).isStoppedBySelf());
        sc.destroy();                                         // the host ends the stopped service
        assertEquals(COMPONENT_ENABLED_STATE_DISABLED, app.getPackageManager().getComponentEnabledSetting(tfReceiver));
    }

    @Test
    public void ringingScreenLightAlarmShowsColoursAndTheAlarmScreenMakesWay() throws Exception {
        ApiReceiver flashlight = installFlashlightApp();
        ServiceController<ActiveAlarmService> sc = ring(0x40 | 0x20, 0b110);                 // red and green in turn
        assertTrue(flashlight.commands.isEmpty());            // a screen light waits for the alarm screen
        ActivityController<ActiveAlarmActivity> ac =
                Robolectric.buildActivity(ActiveAlarmActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        // At first the alarm screen keeps the display on.
        assertNotEquals(0, ac.get().getWindow().getAttributes().flags & FLAG_KEEP_SCREEN_ON);
        // Window focus is what starts the screen light: only then does the strobe command go out.
        ac.windowFocusChanged(true);
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList("strobe"), flashlight.commands);
        assertTrue(flashlight.screenLight);
        int first = flashlight.screenColor;
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        // XOR of both colours with the first gives the other one: if first is 0xFFFF0000 the
        // result is 0xFF00FF00, so after 500 ms the colour has switched.
        assertEquals(0xFFFF0000 ^ 0xFF00FF00 ^ first, flashlight.screenColor);
        // the reply "screen light started" reached the alarm screen, which gives up keeping the screen on
        assertEquals(0, ac.get().getWindow().getAttributes().flags & FLAG_KEEP_SCREEN_ON);

        // Stopping from the alarm screen stops the service; destroying it then sends the exit
        // command, turns the screen light off and disables TFReceiver.
        ac.get().stopAlarms();                                // the user stops the alarm
        assertEquals(ActiveAlarmService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        sc.destroy();
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList("strobe", "strobe exit"), flashlight.commands);
        assertFalse(flashlight.screenLight);
        assertEquals(COMPONENT_ENABLED_STATE_DISABLED, app.getPackageManager().getComponentEnabledSetting(tfReceiver));
    }
}
