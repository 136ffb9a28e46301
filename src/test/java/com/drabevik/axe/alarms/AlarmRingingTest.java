/*
 * Runs the app's alarm flow end to end under Robolectric, with the test doing the system's part.
 * Each test saves alarms through the app's own code, moves the shadow clock to the time
 * AlarmManager holds and fires its PendingIntent. It then builds the started service and activity
 * from the intents the app recorded. The shared `ringing` controller is filled by startedService
 * and read by ringingScreen and systemStopsService, so a test must call startedService before
 * either of them. newProcess resets the app's static state, fixes the zone and clock to a Monday
 * 06:00 in Berlin, and registers the playable sounds and a media-store provider; restoreZone puts
 * the JVM's zone back afterwards.
 */
package com.drabevik.axe.alarms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.drabevik.axe.MainActivity;
import com.drabevik.axe.notifications.NotificationUtils;
import com.drabevik.axe.settings.AppSettings;
import com.drabevik.axe.settings.SaveAlarmsThread;
import com.drabevik.axe.utils.AlarmWakeLock;
import com.drabevik.axe.utils.AlarmWeekDay;
import com.drabevik.axe.views.AlarmsListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

/**
 * Alarms scheduled, fired and rung as Android does it: AlarmManager's PendingIntent fired at its
 * time, system broadcasts sent to the receivers, started services and activities built from the
 * intents the app handed to the system. The app's classes are instrumented so that their
 * System.currentTimeMillis() is the host's clock, which the tests move on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.drabevik.axe")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AlarmRingingTest {
    /**
     * Milliseconds in one minute, used for snooze times such as pressed + 9 * MIN.
     */
    private static final long MIN = 60000;
    /**
     * Its id 77 matches the only row MediaStoreStandIn returns, so a melody found by its file name
     * resolves to this URI; newProcess also registers it as a playable source.
     */
    private static final Uri MORNING = Uri.parse("content://media/external/audio/media/77");

    /** The device's media store, holding one sound file, Morning.ogg. */
    public static class MediaStoreStandIn extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        /**
         * Returns a one-column _ID cursor that holds row 77 only when the first selection argument
         * is exactly Morning.ogg; any other name, or null arguments, gives an empty cursor, so
         * lookups of other files find nothing.
         */
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            MatrixCursor c = new MatrixCursor(new String[] { MediaStore.Audio.Media._ID });
            if (args != null && "Morning.ogg".equals(args[0]))
                c.addRow(new Object[] { 77L });
            return c;
        }
        /**
         * The remaining operations do nothing and return null or zero; the tests only query this
         * provider.
         */
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /**
     * JUnit builds a new instance for each test, so these handles belong to that test's
     * application.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final AlarmManager am = app.getSystemService(AlarmManager.class);
    private final NotificationManager nm = app.getSystemService(NotificationManager.class);
    /**
     * The JVM-wide default zone before newProcess changed it, kept so restoreZone can put it back.
     */
    private TimeZone hostZone;
    /**
     * Set by startedService and used by ringingScreen and systemStopsService, and by the tests
     * that destroy a service after it stopped itself; it stays null until startedService finds the
     * service.
     */
    private ServiceController<ActiveAlarmService> ringing;

    @Before
    public void newProcess() throws Exception {
        hostZone = TimeZone.getDefault();
        // Every local time in the tests, including those from at(), uses this default zone.
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(2026, Calendar.JUNE, 1, 6, 0); // a Monday, 06:00
        // This is the shadow clock that the app's instrumented currentTimeMillis and ShadowSystem
        // read; at() and fireScheduled measure from it.
        SystemClock.setCurrentTimeMillis(c.getTimeInMillis());
        // a fresh process: the app's static state starts empty
        setStatic(TheHive.class, "hive", null);
        // Nulling these static fields makes the app build them anew, so alarms or references from
        // an earlier test do not carry over.
        setStatic(SimpleActivityServiceBroadcast.class, "mInstance", null);
        // Clears a service intent kept by an earlier test that ran without the exact-alarm grant;
        // some tests assert it is null once the ringing has started.
        AlarmsReceiver.noPermissionsAlarmIntent = null;
        // Drops a wake lock that an earlier test left held, so hasAcquiredWakeLock reflects only
        // this test.
        AlarmWakeLock.releaseCpuLock();
        // the host grants what the manifest asks for (USE_EXACT_ALARM, POST_NOTIFICATIONS)
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        ShadowApplication.setEnableOnBackInvokedCallback(true); // android:enableOnBackInvokedCallback, as Launch does
        // the device's sounds: its default alarm sound and one file in the media store
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)),
                new ShadowMediaPlayer.MediaInfo(30000, 0));
        // A MediaInfo here is a 30000 ms duration with no preparation delay; the 404 URIs used in
        // the tests get no info.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, MORNING), new ShadowMediaPlayer.MediaInfo(30000, 0));
        // Registers MediaStoreStandIn under the media authority, so the app's queries by file name
        // reach it.
        Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @After
    public void restoreZone() {
        TimeZone.setDefault(hostZone);
    }

    // ---- jobs ----

    @Test
    public void savingAndSwitchingSchedulesTheNextAlarmWithNotificationActions() throws Exception {
        // From Monday 06:00, the weekday alarm is due today at 09:30 and the once-only one
        // (repeatability 0) at 07:15, so AlarmManager holds the earlier 07:15.
        Alarm late = save(9, 30, AlarmWeekDay.MONDAY | AlarmWeekDay.TUESDAY, "Late");
        Alarm early = save(7, 15, 0, "Early");
        ShadowAlarmManager.ScheduledAlarm s = scheduled();
        assertEquals(AlarmManager.RTC_WAKEUP, s.type);
        assertEquals(at(0, 7, 15), s.triggerAtTime);
        // The intent saved in the PendingIntent carries the action and the execution time that the
        // receiver gets when AlarmManager fires.
        Intent fired = shadowOf(s.operation).getSavedIntent();
        assertEquals(AlarmsReceiver.INTENT_ACTIVATE_ALARM, fired.getAction());
        assertEquals(at(0, 7, 15), fired.getLongExtra(AlarmsReceiver.PARAM_EXEC_TIME, 0));

        Notification n = nm.getActiveNotifications()[0].getNotification();
        assertEquals(1, nm.getActiveNotifications().length);
        assertTrue(n.extras.getString(Notification.EXTRA_TITLE).endsWith("Early"));
        // The actions are read by position: index 0 is Stop and index 1 is Skip.
        assertEquals("Stop", n.actions[0].title.toString());
        assertEquals("Skip", n.actions[1].title.toString());

        // Skip: the once-only alarm moves to tomorrow, the weekday alarm is next
        send(n.actions[1].actionIntent);
        // Skipping keeps the once-only alarm but moves it one day on, to 07:15 tomorrow, which
        // leaves 09:30 today as the earliest.
        assertEquals(at(1, 7, 15), saved(early.getId()).getExecutionTime());
        assertEquals(at(0, 9, 30), scheduled().triggerAtTime);
        // Stop on the weekday alarm switches it off; the once-only one is next again
        send(nm.getActiveNotifications()[0].getNotification().actions[0].actionIntent);
        assertFalse(saved(late.getId()).isActive());
        assertEquals(at(1, 7, 15), scheduled().triggerAtTime);

        // switching from the widget turns it on again
        Intent toggle = new Intent(app, AlarmsReceiver.class).setAction(AlarmsReceiver.INTENT_SET_FROM_WIDGET + 5)
                .putExtra(AlarmsReceiver.PARAM_WIDGET_ALARM_ID, late.getId()).putExtra(AlarmsReceiver.PARAM_WIDGET_ALARM_ACTIVATE, true);
        // The intent is delivered by sendBroadcast and run by idleMainLooper, as the system would
        // deliver it; the clock is still 06:00, so the alarm is due at 09:30 today again.
        app.sendBroadcast(toggle);
        ShadowLooper.idleMainLooper();
        assertEquals(at(0, 9, 30), scheduled().triggerAtTime);
        assertEquals(at(0, 9, 30), saved(late.getId()).getExecutionTime());
    }

    @Test
    public void anAlarmRingsWithSoundVibrationAndTheRingingScreenUntilStopped() throws Exception {
        Alarm a = Alarm.createDefaultAlarm();
        a.setMelodyUriString("content://media/external/audio/media/404"); // moved on the device:
        a.setMelodyFilename("Morning.ogg"); // found again by its name
        a.setVolumeFadeIn(true);
        // Saved as a once-only alarm at 06:30, ahead of the Monday 07:45 one, so it is the first
        // to fire.
        Alarm alarm = save(a, 6, 30, 0, "Wake up");
        save(7, 45, AlarmWeekDay.MONDAY, "Later");
        fireScheduled();

        // Firing takes the CPU wake lock before the service runs; it is seen released after
        // systemStopsService below.
        assertTrue(AlarmWakeLock.hasAcquiredWakeLock());
        ActiveAlarmService service = startedService();
        // The service goes to the foreground under the same id as the next-alarm notification, so
        // the ringing notification takes that notification's place.
        assertEquals(NotificationUtils.ID_NEXT_ALARM, shadowOf(service).getLastForegroundNotificationId());
        assertEquals("Alarm ringing", shadowOf(service).getLastForegroundNotification().extras.getString(Notification.EXTRA_TITLE));
        // The player is read by reflection from the service's private field; the stored 404 URI is
        // not registered, so a source of MORNING shows the file was found again by its name.
        MediaPlayer player = (MediaPlayer) getField(service, "mediaPlayer");
        ShadowMediaPlayer sp = shadowOf(player);
        assertEquals(MORNING, sp.getSourceUri());
        assertTrue(player.isPlaying());
        // The fade-in starts low, and after five seconds of looper time the volume has risen above
        // 0.1.
        assertEquals(0.006f, sp.getLeftVolume(), 0.0001f);
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertTrue(sp.getLeftVolume() > 0.1f); // fading in
        assertTrue(shadowOf(app.getSystemService(Vibrator.class)).isVibrating());
        // Ringing uses up the once-only alarm, so it is saved inactive and AlarmManager now holds
        // the Monday 07:45 alarm.
        assertFalse(saved(alarm.getId()).isActive()); // once only: used up
        assertEquals(at(0, 7, 45), scheduled().triggerAtTime);

        ActiveAlarmActivity activity = ringingScreen();
        View root = activity.getWindow().getDecorView();
        // The drawn screen is written under target for inspection; NATIVE graphics mode is what
        // makes drawing produce real pixels.
        writePng(root, "target/ringing.png");
        // texts lists the visible TextViews in view order; the row's time and name must sit in one
        // TextView to match.
        assertTrue(texts(root).toString().contains("6:30 AM Wake up"));
        assertTrue(texts(root).contains("Snooze 9 min"));

        // the slider: from the clock up to the arc
        View stop = find(root, v -> v instanceof StopAlarmComponent);
        // The gesture runs down the middle of the component: pressed at 70% of its height, dragged
        // to y = 1 near the top, and released there.
        int x = stop.getWidth() / 2;
        touch(stop, MotionEvent.ACTION_DOWN, x, stop.getHeight() * 0.7f);
        touch(stop, MotionEvent.ACTION_MOVE, x, 1);
        writePng(root, "target/ringing-stop.png"); // a frame is drawn while the finger moves
        touch(stop, MotionEvent.ACTION_UP, x, 1);
        // Stopping finishes the activity and asks the system to stop the service;
        // systemStopsService then destroys the service, which runs its cleanup.
        assertTrue(activity.isFinishing());
        systemStopsService();
        assertFalse(AlarmWakeLock.hasAcquiredWakeLock());
        assertFalse(player.isPlaying());
        assertTrue(shadowOf(app.getSystemService(Vibrator.class)).isCancelled());
        // Once the ringing notification is gone, the next-alarm notification shows the remaining
        // alarm.
        assertTrue(nextAlarmNotification().extras.getString(Notification.EXTRA_TITLE).endsWith("Later"));
    }

    @Test
    public void aSnoozedOnceOnlyAlarmRingsAgainUntilDismissed() throws Exception {
        Alarm alarm = save(6, 30, 0, "Once");
        fireScheduled();
        startedService();
        ActiveAlarmActivity activity = ringingScreen();
        // The press time is read from the same shadow clock and is the base of the nine-minute
        // snooze.
        long pressed = ShadowSystem.currentTimeMillis();
        find(activity.getWindow().getDecorView(), v -> v instanceof TextView && "Snooze 9 min".equals(((TextView) v).getText().toString())).performClick();
        assertTrue(activity.isFinishing());
        systemStopsService();
        Alarm snoozed = saved(alarm.getId());
        assertTrue(snoozed.isSnoozing());
        // Snoozing replaces the once-only alarm's time: AlarmManager now holds the press time + 9
        // minutes, 06:39 for a press at 06:30.
        assertEquals(pressed + 9 * MIN, scheduled().triggerAtTime);
        Notification n = nextAlarmNotification();
        assertTrue(n.extras.getCharSequence(Notification.EXTRA_TEXT).toString().startsWith("Snoozed until"));

        fireScheduled(); // 06:39
        startedService();
        activity = ringingScreen();
        // volume key, by default: snooze
        pressed = ShadowSystem.currentTimeMillis();
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_DOWN));
        assertTrue(activity.isFinishing());
        systemStopsService();
        assertEquals(pressed + 9 * MIN, scheduled().triggerAtTime);

        // Dismiss from the notification ends the snooze
        n = nextAlarmNotification();
        // While the alarm snoozes, the notification offers a single action, Dismiss.
        assertEquals(1, n.actions.length);
        send(n.actions[0].actionIntent);
        assertFalse(saved(alarm.getId()).isActive());
        // No other alarm exists, so ending the snooze leaves AlarmManager empty and removes the
        // notification.
        assertTrue(shadowOf(am).getScheduledAlarms().isEmpty());
        assertEquals(0, nm.getActiveNotifications().length);
    }

    @Test
    public void nobodyReactsSoItAutoSnoozesAndIsReportedMissed() throws Exception {
        Alarm a0 = Alarm.createDefaultAlarm();
        a0.setMelodyUriString("content://media/external/audio/media/404"); // gone, no name to look for
        Alarm alarm = save(a0, 6, 30, 0, "Unheard");
        fireScheduled();
        ActiveAlarmService service = startedService();
        // The stored URI is gone and no file name is set, so the player falls back to the device's
        // default alarm sound.
        assertEquals(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM),
                shadowOf((MediaPlayer) getField(service, "mediaPlayer")).getSourceUri()); // the device's alarm sound
        ActiveAlarmActivity activity = ringingScreen();
        // 180 seconds of looper time pass with no reaction, and in that time the service finishes
        // the screen and stops itself.
        ShadowLooper.idleMainLooper(180, TimeUnit.SECONDS); // "I'll be back"
        assertTrue(activity.isFinishing());
        assertTrue(shadowOf(service).isStoppedBySelf());
        // Robolectric only records stopSelf, so the test destroys the service itself to run its
        // cleanup.
        ringing.destroy();

        Alarm a = saved(alarm.getId());
        assertTrue(a.isSnoozing());
        assertTrue(a.isMissed());
        assertEquals(at(0, 6, 38), scheduled().triggerAtTime); // 06:33 + 5 min
        Notification missed = shadowOf(nm).getNotification(NotificationUtils.ID_MISSED_ALARMS);
        assertEquals("1 missed alarm", missed.extras.getString(Notification.EXTRA_TITLE));
        // The content intent records a start of MainActivity; the activity is built from that
        // recorded intent.
        missed.contentIntent.send();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        ShadowLooper.idleMainLooper();
        assertTrue(find(main.getWindow().getDecorView(), v -> v instanceof AlarmsListView).isShown()); // opens the alarm list
        // Sending the delete intent, as the system does on a swipe, clears the missed flag;
        // AlarmManager still holds the snoozed time, so the firing below rings.
        send(missed.deleteIntent); // swiped away
        assertFalse(saved(alarm.getId()).isMissed());

        fireScheduled(); // rings again
        startedService();
    }

    @Test
    public void withTheDevicesAlarmSoundUnplayableTooThePhoneRingtoneRings() throws Exception {
        // Setting the device's alarm sound as a source now throws. After the missing stored URI
        // and that failure, the player ends up on the phone's default ringtone.
        ShadowMediaPlayer.addException(DataSource.toDataSource(app, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)),
                new IOException("unreadable"));
        Uri ringtone = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, ringtone), new ShadowMediaPlayer.MediaInfo(30000, 0));
        Alarm a = Alarm.createDefaultAlarm();
        a.setMelodyUriString("content://media/external/audio/media/404");
        save(a, 6, 30, 0, "Unheard");
        fireScheduled();
        MediaPlayer player = (MediaPlayer) getField(startedService(), "mediaPlayer");
        assertEquals(ringtone, shadowOf(player).getSourceUri());
        assertTrue(player.isPlaying());
    }

    @Test
    public void aPlayerErrorAfterTheFadeInStartsTheSoundAndItsFadeAgain() throws Exception {
        Alarm a = Alarm.createDefaultAlarm();
        a.setMelodyUriString(MORNING.toString());
        a.setVolumeFadeIn(true);
        save(a, 6, 30, 0, "Fading");
        fireScheduled();
        ActiveAlarmService service = startedService();
        // After 30 s the fade-in has run its course; the error listener then makes the service set
        // up the sound again.
        ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
        shadowOf((MediaPlayer) getField(service, "mediaPlayer")).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        // The field is read again, because the service may hold a new player after the error.
        ShadowMediaPlayer restarted = shadowOf((MediaPlayer) getField(service, "mediaPlayer"));
        assertEquals(0.006f, restarted.getLeftVolume(), 0.0001f);
        // Another 30 s brings the fade of the new player up to full volume, 1.
        ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
        assertEquals(1f, restarted.getLeftVolume(), 0.0001f);
    }

    @Test
    public void aRepeatingTimerRingsAtItsEndAndStartsAgain() throws Exception {
        // Saved with hours 0 and minutes 10, this timer is due ten minutes after 06:00, at 06:10.
        Alarm timer = save(0, 10, 256, "Tea");
        assertEquals(at(0, 6, 10), scheduled().triggerAtTime);
        assertTrue(nextAlarmNotification().extras.getString(Notification.EXTRA_TITLE).startsWith("Next timer:"));
        fireScheduled();
        startedService();
        Alarm t = saved(timer.getId());
        assertTrue(t.isActive());
        // After ringing, the timer stays active and moves on by its own length, 06:10 + 10 min =
        // 06:20, which is also the time AlarmManager holds.
        assertEquals(at(0, 6, 20), t.getExecutionTime());
        assertEquals(at(0, 6, 20), scheduled().triggerAtTime);
    }

    @Test
    public void withoutTheExactAlarmGrantTheAppStartsTheRinging() throws Exception {
        // Without the grant, the app still sets an RTC_WAKEUP alarm, but firing starts no service:
        // the app holds the wake lock and shows the ringing notification instead.
        ShadowAlarmManager.setCanScheduleExactAlarms(false);
        save(6, 30, 0, "Inexact");
        assertEquals(AlarmManager.RTC_WAKEUP, scheduled().type);
        fireScheduled();
        assertNull(shadowOf(app).peekNextStartedService());
        assertTrue(AlarmWakeLock.hasAcquiredWakeLock());
        Notification n = shadowOf(nm).getNotification(NotificationUtils.ID_NEXT_ALARM);
        assertEquals("Alarm ringing", n.extras.getString(Notification.EXTRA_TITLE));

        // the user opens the notification: the ringing screen starts the stored service intent
        n.contentIntent.send();
        // The activity is built before the service is looked for, because the ringing screen is
        // what starts the stored intent; after that the stored intent is null.
        startedActivity();
        ActiveAlarmService service = startedService();
        assertEquals(NotificationUtils.ID_NEXT_ALARM, shadowOf(service).getLastForegroundNotificationId());
        assertTrue(shadowOf(app.getSystemService(Vibrator.class)).isVibrating());
        assertNull(AlarmsReceiver.noPermissionsAlarmIntent);
    }

    @Test
    public void bootTimeSetAndZoneChangeBringTheAlarmsToThePresent() throws Exception {
        Alarm weekday = save(6, 30, AlarmWeekDay.MONDAY | AlarmWeekDay.WEDNESDAY, "Weekday");
        Alarm once = save(7, 0, 0, "Once");
        Alarm evening = save(21, 0, 0, "Evening");
        // Looper time moves on to 08:00 but nothing fires the alarms, so 06:30 and 07:00 pass
        // unrung.
        ShadowLooper.idleMainLooper(2, TimeUnit.HOURS); // switched off from 06:00 to 08:00
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowLooper.idleMainLooper();
        // At boot, the weekday alarm's missed Monday 06:30 moves to Wednesday, two days on, and
        // the once-only 07:00 is switched off. Both count as missed, hence two, and the 21:00
        // alarm, still ahead, is scheduled.
        assertEquals(at(2, 6, 30), saved(weekday.getId()).getExecutionTime());
        assertTrue(saved(weekday.getId()).isMissed());
        assertFalse(saved(once.getId()).isActive());
        assertEquals("2 missed alarms", shadowOf(nm).getNotification(NotificationUtils.ID_MISSED_ALARMS).extras.getString(Notification.EXTRA_TITLE));
        assertEquals(at(0, 21, 0), scheduled().triggerAtTime);

        // travelling one hour west: 21:00 stays 21:00 on the clock
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/London"));
        app.sendBroadcast(new Intent(Intent.ACTION_TIMEZONE_CHANGED));
        ShadowLooper.idleMainLooper();
        // at() now gives 21:00 London time, one hour later in milliseconds than the Berlin 21:00
        // before. Equality shows the alarm was recomputed for the new zone.
        assertEquals(at(0, 21, 0), scheduled().triggerAtTime);
        assertEquals(at(0, 21, 0), saved(evening.getId()).getExecutionTime());
    }

    // ---- rules the jobs rest on ----

    @Test
    public void alarmsDueTogetherRingTogetherAndAreSnoozedOneByOne() throws Exception {
        Alarm first = save(6, 30, 0, "First");
        // Both alarms fall at 06:30, one once-only and one on Mondays, so one firing rings both.
        Alarm second = save(6, 30, AlarmWeekDay.MONDAY, "Second");
        fireScheduled();
        ActiveAlarmService service = startedService();
        ActiveAlarmActivity activity = ringingScreen();
        assertEquals("Alarms ringing", shadowOf(service).getLastForegroundNotification().extras.getString(Notification.EXTRA_TITLE));
        List<String> rows = texts(activity.getWindow().getDecorView());
        assertTrue(rows.toString(), rows.contains("6:30 AM First") && rows.contains("6:30 AM Second"));

        // Each alarm's row carries its id as an Integer tag; clicking the first row snoozes only
        // that alarm.
        find(activity.getWindow().getDecorView(), v -> Integer.valueOf(first.getId()).equals(v.getTag())).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(activity.isFinishing()); // the second one keeps ringing
        // Only the second row and the snooze button stay visible, and the foreground title is
        // singular again.
        assertEquals("[6:30 AM Second, Snooze 9 min]", texts(activity.getWindow().getDecorView()).toString());
        assertEquals("Alarm ringing", shadowOf(service).getLastForegroundNotification().extras.getString(Notification.EXTRA_TITLE));
        assertTrue(saved(first.getId()).isSnoozing());
        find(activity.getWindow().getDecorView(), v -> Integer.valueOf(second.getId()).equals(v.getTag())).performClick();
        assertTrue(activity.isFinishing());
        systemStopsService();
        assertTrue(saved(second.getId()).isSnoozing());
    }

    @Test
    public void screenOffAndVolumeKeysFollowTheHardwareButtonSetting() throws Exception {
        Alarm a = save(6, 30, 0, "Screen off");
        fireScheduled();
        startedService();
        ActiveAlarmActivity activity = ringingScreen();
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF)); // default: snooze
        ShadowLooper.idleMainLooper();
        assertTrue(activity.isFinishing());
        systemStopsService();
        assertTrue(saved(a.getId()).isSnoozing());

        // The firing below is the snooze from the first round; with the stop setting, the
        // volume-up release is consumed (dispatchKeyEvent returns true) and ends the alarm.
        AppSettings.savePreference(app, AppSettings.ID_VOLUME_POWER_BTN, AppSettings.SETTINGS_HWB_STOP);
        fireScheduled();
        startedService();
        activity = ringingScreen();
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP)));
        assertTrue(activity.isFinishing());
        systemStopsService();
        assertFalse(saved(a.getId()).isActive()); // stopped, not snoozed

        AppSettings.savePreference(app, AppSettings.ID_VOLUME_POWER_BTN, AppSettings.SETTINGS_HWB_NOTHING);
        // Saving again at 06:45 makes the stopped alarm active; with the nothing setting, neither
        // the key nor screen off ends the ringing.
        save(a, 6, 45, 0, "Screen off");
        fireScheduled();
        startedService();
        activity = ringingScreen();
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP));
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        ShadowLooper.idleMainLooper();
        assertFalse(activity.isFinishing()); // still ringing
        assertTrue(shadowOf(app.getSystemService(Vibrator.class)).isVibrating());
    }

    @Test
    public void autoSnoozeGivesUpAfterAnHourAndTheAlarmStaysMissed() throws Exception {
        Alarm alarm = save(6, 30, 0, "Deep sleep");
        int rings = 0;
        // Each round fires what AlarmManager holds, lets 180 s pass until the service stops
        // itself, and destroys it; the loop ends once the app schedules nothing more.
        while (!shadowOf(am).getScheduledAlarms().isEmpty()) {
            fireScheduled();
            ActiveAlarmService service = startedService();
            ShadowLooper.idleMainLooper(180, TimeUnit.SECONDS);
            assertTrue(shadowOf(service).isStoppedBySelf());
            ringing.destroy();
            rings++;
        }
        // Each round is 3 minutes of ringing plus 5 of snooze: 06:30, 06:38, 06:46, 06:54, 07:02,
        // 07:10, 07:18 and 07:26; the next would be 07:34.
        assertEquals(8, rings); // 06:30, then every 8 minutes while the next one falls before 07:33
        Alarm a = saved(alarm.getId());
        assertFalse(a.isActive());
        assertTrue(a.isMissed());
    }

    @Test
    public void withNotificationsOffTheLastAlarmSwitchedOffIsUnscheduled() throws Exception {
        // With notifications off, no next-alarm notification is posted, yet the alarm is still
        // scheduled; switching the only alarm off from the widget leaves AlarmManager empty.
        AppSettings.savePreference(app, AppSettings.SETTINGS_ID_NOTIFICATIONS, false);
        Alarm a = save(6, 30, 0, "Only");
        assertEquals(0, nm.getActiveNotifications().length);
        assertEquals(at(0, 6, 30), scheduled().triggerAtTime);
        app.sendBroadcast(new Intent(app, AlarmsReceiver.class).setAction(AlarmsReceiver.INTENT_SET_FROM_WIDGET + 1)
                .putExtra(AlarmsReceiver.PARAM_WIDGET_ALARM_ID, a.getId()).putExtra(AlarmsReceiver.PARAM_WIDGET_ALARM_ACTIVATE, false));
        ShadowLooper.idleMainLooper();
        assertTrue(shadowOf(am).getScheduledAlarms().isEmpty());
    }

    @Test
    public void withoutTheExactAlarmGrantOpeningTheAppStartsTheRinging() throws Exception {
        ShadowAlarmManager.setCanScheduleExactAlarms(false);
        save(6, 30, 0, "Inexact");
        fireScheduled();
        // Building MainActivity with no intent is enough for the app to start the intent kept when
        // the alarm fired and to clear it.
        Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(shadowOf(app).peekNextStartedService().hasExtra(AlarmsReceiver.PARAM_ALARM_RESOURCES)); // the stored intent
        assertNull(AlarmsReceiver.noPermissionsAlarmIntent);
        startedService();
        ringingScreen();
    }

    @Test
    public void withTheAppsNotificationsBlockedTheServiceOpensTheRingingScreenItself() throws Exception {
        // ringingScreen is not used here: the service is expected to start the activity itself, so
        // startedActivity finds it without any intent being sent.
        shadowOf(nm).setNotificationsEnabled(false);
        save(6, 30, 0, "Blocked");
        fireScheduled();
        startedService();
        startedActivity();
    }

    // ---- helpers: the app's own code for set-up, the host's part for the rest ----

    private Alarm save(int h, int m, int rep, String name) {
        return save(Alarm.createDefaultAlarm(), h, m, rep, name);
    }

    /** As the editor saves: time computed, persisted, then MainActivity.saveAndStartAlarms. */
    private Alarm save(Alarm a, int h, int m, int rep, String name) {
        // The time is computed from hours, minutes and repeatability before persisting.
        // AlarmUtils.setNextAlarm then schedules the earliest alarm, and a SaveAlarmsThread writes
        // the alarms in the background, which saved() waits for before reading.
        a.setHours(h);
        a.setMinutes(m);
        a.setRepeatability(rep);
        a.setName(name);
        a.calculateAlarmTime(true);
        TheHive.get().persistAlarm(app, a);
        AlarmUtils.setNextAlarm(app, true, null);
        new SaveAlarmsThread(app, TheHive.get().getAlarmsCopy(app)).start();
        return new Alarm(a);
    }

    /** The one alarm the app has set with AlarmManager. */
    private ShadowAlarmManager.ScheduledAlarm scheduled() {
        // Asserts that exactly one alarm is held, so an extra or a missing alarm fails the test
        // here.
        List<ShadowAlarmManager.ScheduledAlarm> l = shadowOf(am).getScheduledAlarms();
        assertEquals(1, l.size());
        return l.get(0);
    }

    /** Time moves to the scheduled alarm, and AlarmManager fires its PendingIntent. */
    private void fireScheduled() {
        ShadowAlarmManager.ScheduledAlarm s = scheduled();
        // This is the distance from the shadow clock to the trigger; idling that long advances the
        // clock, while a wait of zero or less, for a time already past, fires at once.
        long wait = s.triggerAtTime - ShadowSystem.currentTimeMillis();
        if (wait > 0)
            ShadowLooper.idleMainLooper(wait, TimeUnit.MILLISECONDS);
        // fireAlarm sends the PendingIntent; the idle after it runs the receiver and whatever it
        // posts.
        shadowOf(am).fireAlarm(s);
        ShadowLooper.idleMainLooper();
    }

    private void send(PendingIntent pi) throws Exception {
        pi.send();
        ShadowLooper.idleMainLooper();
    }

    /** The service the app started, created and started as the system does. */
    private ActiveAlarmService startedService() {
        Intent i;
        // Recorded service starts are taken in order and dropped until ActiveAlarmService's;
        // create, then startCommand with flags 0 and start id 1, follow the system's order.
        while ((i = shadowOf(app).getNextStartedService()) != null)
            if (ActiveAlarmService.class.getName().equals(i.getComponent().getClassName())) {
                ringing = Robolectric.buildService(ActiveAlarmService.class, i).create().startCommand(0, 1);
                return ringing.get();
            }
        throw new AssertionError("ActiveAlarmService not started");
    }

    /**
     * The app asked the system to stop the service. The system takes the service out of the
     * foreground, removing its notification, and then destroys it.
     */
    private void systemStopsService() {
        Intent i = shadowOf(app).getNextStoppedService();
        assertEquals(ActiveAlarmService.class.getName(), i.getComponent().getClassName());
        // Robolectric only records stopService, so the test removes the foreground notification
        // and destroys the service itself, then runs what that posted.
        ringing.get().stopForeground(Service.STOP_FOREGROUND_REMOVE);
        ringing.destroy();
        ShadowLooper.idleMainLooper();
    }

    private Notification nextAlarmNotification() {
        return shadowOf(nm).getNotification(NotificationUtils.ID_NEXT_ALARM);
    }

    private static void touch(View v, int action, float x, float y) {
        // Down time and event time are both the current uptime; the last argument is the meta
        // state, here none.
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
    }

    /**
     * The service leaves the ringing screen to its notification's full-screen intent, which the
     * system sends on a locked device.
     */
    private ActiveAlarmActivity ringingScreen() throws Exception {
        // No activity may have been started directly: the ringing screen must come only from the
        // foreground notification's full-screen intent.
        assertNull(shadowOf(app).getNextStartedActivity());
        shadowOf(ringing.get()).getLastForegroundNotification().fullScreenIntent.send();
        return startedActivity();
    }

    private ActiveAlarmActivity startedActivity() {
        Intent i = shadowOf(app).getNextStartedActivity();
        assertNotNull(i);
        assertEquals(ActiveAlarmActivity.class.getName(), i.getComponent().getClassName());
        // setup runs create, start and resume; the idles after it run the work that was posted.
        ActivityController<ActiveAlarmActivity> c = Robolectric.buildActivity(ActiveAlarmActivity.class, i).setup();
        ShadowLooper.idleMainLooper();
        appThreadsDone(); // the clock measures its digits on a thread of its own
        // A second pass catches a thread started by work that the first pass ran.
        appThreadsDone();
        return c.get();
    }

    /** Waits for the app's own threads, then runs what they posted to the main thread. */
    private static void appThreadsDone() {
        // Only threads whose class is in the app's package are joined, so plain Thread instances
        // and Robolectric's own threads are not waited on; an interrupt is rethrown unchecked.
        for (Thread t : Thread.getAllStackTraces().keySet())
            if (t.getClass().getName().startsWith("com.drabevik."))
                try { t.join(); } catch (InterruptedException e) { throw new RuntimeException(e); }
        ShadowLooper.idleMainLooper();
    }

    /** The alarm as written to the app's file. */
    private Alarm saved(int id) {
        appThreadsDone();
        // The alarms are read again with syncGetAlarms rather than taken from the in-memory list,
        // then the one with this id is picked.
        return TheHive.getAlarm(TheHive.syncGetAlarms(app), id);
    }

    /** Local time: today + days, hh:mm. */
    private static long at(int days, int h, int m) {
        // Starts from the shadow clock in the default zone, adds whole calendar days, then sets
        // the wall time with seconds and millis zeroed; at(1, 7, 15) at Monday 06:00 is Tuesday
        // 07:15.
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(ShadowSystem.currentTimeMillis());
        c.add(Calendar.DAY_OF_MONTH, days);
        c.set(Calendar.HOUR_OF_DAY, h);
        c.set(Calendar.MINUTE, m);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    private static View find(View v, Predicate<View> p) {
        // Pre-order and depth first: the first match in child order wins, and null comes back when
        // nothing matches.
        if (p.test(v))
            return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View t = find(((ViewGroup) v).getChildAt(i), p);
                if (t != null)
                    return t;
            }
        return null;
    }

    private static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        // Only the view's own visibility is checked, so a visible TextView inside a hidden parent
        // is still listed.
        if (v instanceof TextView && v.getVisibility() == View.VISIBLE)
            out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                out.addAll(texts(((ViewGroup) v).getChildAt(i)));
        return out;
    }

    private static void writePng(View root, String path) throws Exception {
        // The bitmap takes the root's laid-out size, so the root must already be measured;
        // createBitmap rejects a width or height of zero.
        Bitmap b = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(b));
        // The relative path resolves against the working directory, and opening the stream fails
        // if that directory is missing.
        try (FileOutputStream fo = new FileOutputStream(new File(path))) {
            b.compress(Bitmap.CompressFormat.PNG, 100, fo);
        }
    }

    private static Object getField(Object o, String name) throws Exception {
        // getDeclaredField looks only at the object's runtime class, not its superclasses;
        // setAccessible opens the private field.
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    private static void setStatic(Class<?> c, String name, Object value) throws Exception {
        // For a static field the receiver passed to set is ignored, hence null.
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }
}
