/*
 * Exercises the two widget providers and their config activities through Robolectric's
 * ShadowAppWidgetManager, and each test follows the same order. Alarms are persisted first,
 * because config rows are picked by alarm name. addWidget then creates the widget id and runs
 * config until Save, and show puts the host's current views in a launcher cell and saves a PNG.
 * tap clicks a view, after which the test reads the stored widget settings, TheHive's alarm state
 * or the next started activity. The fields hold the application, the shadow host and the one
 * launcher cell reused across show calls in a test; freshProcess resets the app's singletons and
 * sets the fields before each test.
 */
package com.drabevik.axe.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextClock;
import android.widget.TextView;

import com.drabevik.axe.MainActivity;
import com.drabevik.axe.R;
import com.drabevik.axe.alarms.Alarm;
import com.drabevik.axe.alarms.TheHive;
import com.drabevik.axe.settings.SaveAlarmsThread;
import com.drabevik.axe.utils.AlarmPrefs;
import com.drabevik.axe.views.EditAlarmView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

/**
 * The widgets in their host, the home screen: the host adds a widget, starts its config activity
 * with the widget id, shows the RemoteViews the app sends in a launcher cell and fires the
 * PendingIntents they carry when the user taps them.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WidgetsTest {
    private Application app;
    private ShadowAppWidgetManager host;
    /**
     * Created on the first show of a test; JUnit makes a new test instance per method, so each
     * test starts with none.
     */
    private FrameLayout cell;

    @Before
    public void freshProcess() throws Exception {
        // A device starts the app's process afresh; here the app's singletons outlive a test.
        for (Class<?> c : new Class<?>[]{WidgetFakeService.class, TheHive.class}) {
            // Clears every field typed as its own declaring class, so an instance left by an
            // earlier test is dropped; set(null, null) works only on static fields, and an
            // instance field of that type would throw here.
            for (Field f : c.getDeclaredFields())
                if (f.getType() == c) {
                    f.setAccessible(true);
                    f.set(null, null);
                }
        }
        // The device clock shows the real time (TextClock and AnalogClock read the host's clock).
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        app = RuntimeEnvironment.getApplication();
        host = shadowOf(AppWidgetManager.getInstance(app));
    }

    private Alarm addAlarm(String name, int hours, int minutes) {
        Alarm a = Alarm.createDefaultAlarm();
        a.setName(name);
        a.setHours(hours);
        a.setMinutes(minutes);
        // The trigger time is computed before persisting, so the stored alarm carries it.
        a.calculateAlarmTime(true);
        TheHive.get().persistAlarm(app, a);
        // run() rather than start(): the save executes on the calling thread and has finished
        // before addAlarm returns.
        new SaveAlarmsThread(app, TheHive.get().getAlarmsCopy(app)).run();
        return a;
    }

    /** Starts the config activity as the host does and taps the rows with these labels. */
    private Activity startConfig(Class<? extends Activity> config, int widgetId, String... rows) {
        Intent it = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).setClass(app, config)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        Activity a = Robolectric.buildActivity(config, it).setup().get();
        // Rows are tapped only after setup() has created and resumed the activity; a label that
        // matches no TextView makes find return null and tap fail with a NullPointerException.
        for (String row : rows)
            tap(find(a.getWindow().getDecorView(), row));
        return a;
    }

    /** The host adds a widget of the provider and the user configures it, then saves. */
    private int addWidget(Class<? extends BaseWidgetProvider> provider, Class<? extends Activity> config,
                          String png, String... rows) throws Exception {
        // Only the 4x2 provider gets the analog layout; any other provider is given the 2x1
        // layout.
        int id = host.createWidget(provider, provider == Widget4x2Provider.class ?
                R.layout.widget_4x2_analog : R.layout.widget_2x1);
        Activity a = startConfig(config, id, rows);
        View root = a.getWindow().getDecorView();
        // One second of idling lets posted layout and loading work finish before the config screen
        // is captured.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        draw(root, root.getWidth(), root.getHeight(), png + "_config");
        tap(find(root, "Save"));
        // Save must hand back RESULT_OK with the same widget id and finish, which an app widget
        // host requires before it keeps the widget.
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals(id, shadowOf(a).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
        assertTrue(a.isFinishing());
        return id;
    }

    /** Shows the widget's views as the host applied them in a launcher cell of w x h dp. */
    private View show(int widgetId, int w, int h, String png) throws Exception {
        // The cell's layout size is fixed by the first call's w and h; draw still measures the
        // cell at exactly each call's size.
        if (cell == null) {
            Activity launcher = Robolectric.buildActivity(Activity.class).setup().get();
            FrameLayout screen = new FrameLayout(launcher);
            cell = new FrameLayout(launcher);
            screen.addView(cell, new FrameLayout.LayoutParams(w, h));
            launcher.setContentView(screen);
        }
        View v = host.getViewFor(widgetId);
        cell.removeAllViews();
        // The host may hand back a view still attached to an earlier cell; Android allows one
        // parent per view, so addView would throw IllegalStateException if it were not detached
        // first.
        if (v.getParent() != null)
            ((ViewGroup) v.getParent()).removeView(v);
        cell.addView(v);
        ShadowLooper.idleMainLooper();
        draw(cell, w, h, png);
        return v;
    }

    /**
     * Measures at exactly w by h pixels and paints an opaque wallpaper colour first so transparent
     * widget areas show against it. It then draws and writes a PNG into target/, which must
     * already exist or FileOutputStream throws.
     */
    private static void draw(View v, int w, int h, String png) throws Exception {
        v.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, w, h);
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        b.eraseColor(0xFF3A6EA5); // wallpaper
        v.draw(new Canvas(b));
        try (FileOutputStream out = new FileOutputStream("target/" + png + ".png")) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /**
     * Depth-first, in child order: returns the first TextView whose whole text equals the label,
     * or null when none does.
     */
    private static View find(View v, String label) {
        if (v instanceof TextView && label.equals(((TextView) v).getText().toString()))
            return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), label);
                if (f != null)
                    return f;
            }
        return null;
    }

    /** Taps the view or the row holding it; a widget view fires its PendingIntent as the host would. */
    private static void tap(View v) {
        // Climbs to the nearest clickable ancestor, since a label or image inside a row may not be
        // clickable itself; the looper is then idled so the click's broadcasts and posted updates
        // are delivered before the test checks.
        while (!v.isClickable())
            v = (View) v.getParent();
        v.performClick();
        ShadowLooper.idleMainLooper();
    }

    private SharedPreferences prefs(Class<?> provider) {
        // Each provider's widget settings, named by its class; keys are the setting name plus the
        // widget id, e.g. w_type_7 for widget 7.
        return AlarmPrefs.get(app, provider.getName(), 0);
    }

    private boolean isActive(Alarm a) {
        return TheHive.get().isAlarmActive(app, a.getId());
    }

    @Test
    public void analog4x2WithAlarm_togglesTheAlarmAndOpensItsEditor() throws Exception {
        // Gym is added first, so Work is the second alarm and the stored id is Work's only because
        // its row was tapped.
        addAlarm("Gym", 18, 0);
        Alarm work = addAlarm("Work", 7, 30);
        int id = addWidget(Widget4x2Provider.class, WidgetConfig4x2Activity.class, "widget_4x2_analog_alarm", "Work");

        SharedPreferences p = prefs(Widget4x2Provider.class);
        assertEquals(WidgetFakeService.TYPE_4x2_CLOCK_ANALOG, p.getInt("w_type_" + id, -1));
        assertEquals(work.getId(), p.getInt("w_aid_" + id, -1));
        assertTrue(TheHive.get().isInWidget(app, work.getId()));

        View w = show(id, 340, 190, "widget_4x2_analog_alarm");
        assertEquals(View.VISIBLE, w.findViewById(R.id.w_container2).getVisibility());
        assertEquals(View.GONE, w.findViewById(R.id.w_container3).getVisibility());
        // the toggle switches the alarm off; the redrawn widget's toggle switches it on again
        tap(w.findViewById(R.id.w_view));
        assertFalse(isActive(work));
        // host.getViewFor again, not w: the first toggle made the host apply new views, and this
        // tap must hit the PendingIntent those carry.
        tap(host.getViewFor(id).findViewById(R.id.w_view));
        assertTrue(isActive(work));

        tap(host.getViewFor(id).findViewById(R.id.w_img));
        // The image's PendingIntent started an activity; that intent is replayed into a new
        // MainActivity, and after two seconds of idling the visible EditAlarmView must be editing
        // Work.
        Intent edit = shadowOf(app).getNextStartedActivity();
        Activity main = Robolectric.buildActivity(MainActivity.class, edit).setup().get();
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        EditAlarmView editor = findView(main.getWindow().getDecorView(), EditAlarmView.class);
        assertNotNull(editor);
        assertEquals(work.getId(), editor.getOriginalAlarmId());
    }

    private static <T> T findView(View v, Class<T> type) {
        // Checks only the view's own visibility, so a visible child of a hidden parent still
        // matches.
        if (type.isInstance(v) && v.getVisibility() == View.VISIBLE)
            return type.cast(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T f = findView(((ViewGroup) v).getChildAt(i), type);
                if (f != null)
                    return f;
            }
        return null;
    }

    @Test
    public void digital4x2NextAlarm_showsTheClockDateAndNextAlarm() throws Exception {
        addAlarm("Work", 7, 30);
        int id = addWidget(Widget4x2Provider.class, WidgetConfig4x2Activity.class, "widget_4x2_digital_next",
                "Digital clock", "Date", "Show next alarm");

        SharedPreferences p = prefs(Widget4x2Provider.class);
        assertEquals(WidgetFakeService.TYPE_4x2_CLOCK_DIGITAL, p.getInt("w_type_" + id, -1));
        assertTrue(p.getBoolean("w_na_" + id, false));
        assertTrue(p.getBoolean("w_date_" + id, false));
        // No background row was tapped, so true here is the value config stores without one.
        assertTrue(p.getBoolean("w_bg_" + id, false));

        View w = show(id, 340, 190, "widget_4x2_digital_next");
        assertEquals(View.GONE, w.findViewById(R.id.w_view).getVisibility());
        assertEquals(View.VISIBLE, w.findViewById(R.id.w_date).getVisibility());
        assertEquals("MMM d EEEE", ((TextClock) w.findViewById(R.id.w_date)).getFormat24Hour());
        tap(w.findViewById(R.id.w_img));
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        // Unlike the alarm widget's image, this tap starts MainActivity without EXTRA_VIEW_ID.
        assertFalse(open.hasExtra(MainActivity.EXTRA_VIEW_ID));
    }

    @Test
    public void clock2x1WithDate_showsTheTimeAndDate() throws Exception {
        // No alarm is stored or needed: the digital clock type with a date asks for none.
        int id = addWidget(Widget2x1Provider.class, WidgetConfig2x1Activity.class, "widget_2x1_clock_date", "Date");

        SharedPreferences p = prefs(Widget2x1Provider.class);
        assertEquals(WidgetFakeService.TYPE_2x1_CLOCK_DIGITAL, p.getInt("w_type_" + id, -1));
        assertTrue(p.getBoolean("w_date_" + id, false));

        View w = show(id, 160, 90, "widget_2x1_clock_date");
        assertEquals(View.VISIBLE, w.findViewById(R.id.w_container).getVisibility());
        assertEquals(View.VISIBLE, w.findViewById(R.id.w_date).getVisibility());
        assertEquals(MainActivity.class.getName(), tapAndGetStarted(w.findViewById(R.id.w_img)));
    }

    private String tapAndGetStarted(View v) {
        tap(v);
        return shadowOf(app).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void alarm2x1_togglesItsAlarm_andDeletingTheLastWidgetOfTheAlarmFreesIt() throws Exception {
        Alarm work = addAlarm("Work", 7, 30);
        // With only Work stored, tapping the Alarm type row is enough for config to bind Work.
        int id = addWidget(Widget2x1Provider.class, WidgetConfig2x1Activity.class, "widget_2x1_alarm", "Alarm");
        assertEquals(WidgetFakeService.TYPE_2x1_ALARM, prefs(Widget2x1Provider.class).getInt("w_type_" + id, -1));
        assertEquals(work.getId(), prefs(Widget2x1Provider.class).getInt("w_aid_" + id, -1));

        // One tap on the image toggles the alarm off; the second show captures the redrawn off
        // state.
        tap(show(id, 160, 90, "widget_2x1_alarm").findViewById(R.id.w_img));
        assertFalse(isActive(work));
        show(id, 160, 90, "widget_2x1_alarm_off");

        // a 4x2 widget shows the same alarm: deleting one widget keeps the alarm marked
        int other = addWidget(Widget4x2Provider.class, WidgetConfig4x2Activity.class, "widget_4x2_same_alarm",
                "Digital clock", "Work");
        // Work is still shown by the 4x2 widget, so it stays marked while the deleted 2x1 widget's
        // keys are removed.
        delete(Widget2x1Provider.class, id);
        assertTrue(TheHive.get().isInWidget(app, work.getId()));
        assertFalse(prefs(Widget2x1Provider.class).contains("w_aid_" + id));
        delete(Widget4x2Provider.class, other);
        assertFalse(TheHive.get().isInWidget(app, work.getId()));
        // After the last widget is deleted the mark is cleared and the 4x2 provider keeps no keys
        // at all.
        assertTrue(prefs(Widget4x2Provider.class).getAll().isEmpty());
    }

    @Test
    public void restoredWidgetsKeepTheirSettings_evenWhereANewIdWasAnotherWidgetsOldId() throws Exception {
        Alarm work = addAlarm("Work", 7, 30);
        Alarm gym = addAlarm("Gym", 18, 0);
        int first = addWidget(Widget2x1Provider.class, WidgetConfig2x1Activity.class, "widget_2x1_work", "Alarm");
        int second = addWidget(Widget2x1Provider.class, WidgetConfig2x1Activity.class, "widget_2x1_gym", "Gym");
        int third = host.createWidget(Widget2x1Provider.class, R.layout.widget_2x1); // restored ids overlap the old ones
        // Old ids map to new ids position by position: first becomes second and second becomes
        // third. The new id second was also an old id, so its old settings must be read before
        // being overwritten, or third would receive Work instead of Gym.
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_RESTORED)
                .setComponent(new ComponentName(app, Widget2x1Provider.class))
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_OLD_IDS, new int[]{first, second})
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{second, third}));
        ShadowLooper.idleMainLooper();
        assertEquals(work.getId(), prefs(Widget2x1Provider.class).getInt("w_aid_" + second, -1));
        assertEquals(gym.getId(), prefs(Widget2x1Provider.class).getInt("w_aid_" + third, -1));
        assertFalse(prefs(Widget2x1Provider.class).contains("w_aid_" + first));
    }

    /** The user removes the widget: the host sends APPWIDGET_DELETED to its provider. */
    private void delete(Class<?> provider, int id) {
        // Targets the provider explicitly and idles so its onReceive runs before the test checks.
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED)
                .setComponent(new ComponentName(app, provider)).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void configRules_invalidIdCancels_lockScreenIsDigital_alarmWidgetNeedsAnAlarm() throws Exception {
        // No EXTRA_APPWIDGET_ID is given: config cancels and finishes at once.
        Activity none = Robolectric.buildActivity(WidgetConfig4x2Activity.class,
                new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)).setup().get();
        assertTrue(none.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(none).getResultCode());

        Bundle keyguard = new Bundle();
        // Id 40 is bound with the keyguard host category, which removes the analog choice and
        // leaves digital as the saved type.
        keyguard.putInt(AppWidgetManager.OPTION_APPWIDGET_HOST_CATEGORY, AppWidgetProviderInfo.WIDGET_CATEGORY_KEYGUARD);
        host.setAllowedToBindAppWidgets(true);
        AppWidgetManager.getInstance(app).bindAppWidgetIdIfAllowed(40, new ComponentName(app, Widget4x2Provider.class), keyguard);
        Activity lock = startConfig(WidgetConfig4x2Activity.class, 40);
        assertEquals(null, find(lock.getWindow().getDecorView(), "Analog clock"));
        tap(find(lock.getWindow().getDecorView(), "Save"));
        assertEquals(WidgetFakeService.TYPE_4x2_CLOCK_DIGITAL, prefs(Widget4x2Provider.class).getInt("w_type_40", -1));

        int id = host.createWidget(Widget2x1Provider.class, R.layout.widget_2x1);
        // The Alarm type with no alarm stored: Save shows a toast, keeps the activity open and
        // stores no type.
        Activity alarm = startConfig(WidgetConfig2x1Activity.class, id, "Alarm", "Save");
        assertEquals("Choose alarm", ShadowToast.getTextOfLatestToast());
        assertFalse(alarm.isFinishing());
        assertFalse(prefs(Widget2x1Provider.class).contains("w_type_" + id));
    }
}
