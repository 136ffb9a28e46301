/*
 * Gives static one-line wrappers around Android framework calls. Apart from the two empty methods
 * at the end, each one passes its arguments to a single platform method and returns the result
 * unchanged, with no version checks, null checks or state of its own. Many of the wrapped methods
 * exist only on newer API levels, so callers check Build.VERSION.SDK_INT first: BaseAd does so
 * before reading display cutouts (28 and 29), and TappableInsets before reading navigation-bar
 * insets (30). Notification-channel setters must run before the channel is passed to
 * createNotificationChannel.
 */
package com.lanrano.ads;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Insets;
import android.graphics.Rect;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.view.DisplayCutout;
import android.view.WindowInsets;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

import com.drabevik.axe.MainActivity;
import com.drabevik.axe.alarms.ActiveAlarmActivity;

public final class ApiHelper {
    /**
     * The three-argument form with a foreground service type needs API 29.
     */
    public static void startForeground(final Service service, final int serviceId, final Notification notification, final int foregroundServiceType) { service.startForeground(serviceId, notification, foregroundServiceType); }
    
    /**
     * The started service must call startForeground soon after this returns, or the system treats
     * it as an error. The result is the started component, or null if no such service exists.
     */
    public static ComponentName startForegroundService(final Context context, final Intent service) { return context.startForegroundService(service); }

    public static Context createDeviceProtectedContext(final Context context) { return context.createDeviceProtectedStorageContext(); }
    
    public static boolean canUseFullScreenIntent(final NotificationManager notificationManager) { return notificationManager.canUseFullScreenIntent(); }

    public static void registerBackCallback(final OnBackInvokedDispatcher dispatcher, final int priority, final OnBackInvokedCallback callback) { dispatcher.registerOnBackInvokedCallback(priority, callback); }

    /**
     * Needs API 33, and the dispatcher belongs to that activity's window.
     */
    public static OnBackInvokedDispatcher backInvokedDispatcher(final MainActivity activity) { return activity.getOnBackInvokedDispatcher(); }

    /**
     * Needs API 31. False means exact alarms are not currently permitted for the app.
     */
    public static boolean canScheduleExactAlarms(final AlarmManager alarmManager) { return alarmManager.canScheduleExactAlarms(); }

    public static ComponentName startMainActivityForegroundService(final MainActivity activity, final Intent service) { return activity.startForegroundService(service); }

    public static ComponentName startAlarmForegroundService(final ActiveAlarmActivity activity, final Intent service) { return activity.startForegroundService(service); }

    public static NotificationChannel newNotificationChannel(final String id, final CharSequence name, final int importance) { return new NotificationChannel(id, name, importance); }

    /**
     * If a channel with the same id already exists, its sound, vibration and lockscreen settings
     * stay as they were; only the name, description and a lower importance are applied.
     */
    public static void createNotificationChannel(final NotificationManager manager, final NotificationChannel channel) { manager.createNotificationChannel(channel); }

    public static void setShowWhenLocked(final Activity activity, final boolean shouldShow) { activity.setShowWhenLocked(shouldShow); }

    public static void setBlockable(final NotificationChannel channel, final boolean blockable) { channel.setBlockable(blockable); }

    public static void setBypassDnd(final NotificationChannel channel, final boolean bypassDnd) { channel.setBypassDnd(bypassDnd); }

    /**
     * Returns null when no channel with that id has been created.
     */
    public static NotificationChannel getNotificationChannel(final NotificationManager manager, final String channelID) { return manager.getNotificationChannel(channelID); }

    public static void setSound(final NotificationChannel channel, final Uri sound, final AudioAttributes audioAttributes) { channel.setSound(sound, audioAttributes); }

    public static int channelImportance(final NotificationChannel channel) { return channel.getImportance(); }

    public static void setTurnScreenOn(final Activity activity, final boolean shouldTurnScreenOn) { activity.setTurnScreenOn(shouldTurnScreenOn); }

    /**
     * The receiver context is the destination. The preferences file called name moves out of
     * contextFrom's storage into context's, and false is returned if the move fails.
     */
    public static boolean moveSharedPreferences(final Context context, final Context contextFrom, final String name) { return context.moveSharedPreferencesFrom(contextFrom, name); }

    public static void setLockscreenVisibility(final NotificationChannel channel, final int lockscreenVisibility) { channel.setLockscreenVisibility(lockscreenVisibility); }

    /**
     * Both return an AudioManager request code such as AUDIOFOCUS_REQUEST_GRANTED. To abandon
     * focus, pass the same AudioFocusRequest object that was used to request it.
     */
    public static int abandonAudioFocus(final AudioManager audioManager, final AudioFocusRequest focusRequest) { return audioManager.abandonAudioFocusRequest(focusRequest); }
    
    public static int requestAudioFocus(final AudioManager audioManager, final AudioFocusRequest focusRequest) { return audioManager.requestAudioFocus(focusRequest); }
    
    public static AudioFocusRequest.Builder newAudioFocusRequestBuilder(final int focusGain) { return new AudioFocusRequest.Builder(focusGain); }
    
    public static AudioFocusRequest.Builder setAudioAttributes(final AudioFocusRequest.Builder builder, final AudioAttributes audioAttributes) { return builder.setAudioAttributes(audioAttributes); }
    
    public static AudioFocusRequest buildAudioFocusRequest(final AudioFocusRequest.Builder builder) { return builder.build(); }

    public static Notification.Builder setForegroundBehavior(final Notification.Builder builder, final int behavior) { return builder.setForegroundServiceBehavior(behavior); }

    @SuppressWarnings("deprecation") public static void vibrate(final Vibrator vibrator, final VibrationEffect vibrationEffect, final AudioAttributes audioAttributes) { vibrator.vibrate(vibrationEffect, audioAttributes); }
    
    /**
     * repeat is the index into timings where playback loops, or -1 for a single pass. timings and
     * amplitudes need equal length. Example: timings {0,500,500}, amplitudes {0,255,0} and repeat
     * 1 wait 0 ms, buzz 500 ms, pause 500 ms, then loop from the buzz.
     */
    public static VibrationEffect createWaveform(final long[] timings, final int[] amplitudes, final int repeat) { return VibrationEffect.createWaveform(timings, amplitudes, repeat); }
    
    /**
     * Takes effect only if set before the channel is created.
     */
    public static void setVibrationPattern(final NotificationChannel channel, final long[] vibrationPattern) { channel.setVibrationPattern(vibrationPattern); }

    public static Notification.Builder newNotificationBuilder(final Context context, final String channelId) { return new Notification.Builder(context, channelId); }

    public static int insetsBottom(final Insets insets) { return insets.bottom; }

    public static int insetsLeft(final Insets insets) { return insets.left; }

    public static int insetsTop(final Insets insets) { return insets.top; }

    /**
     * Returns an empty Rect with bottom 0, not null, when the cutout does not touch that edge;
     * needs API 29.
     */
    public static Rect boundingRectLeft(final DisplayCutout displayCutout) { return displayCutout.getBoundingRectLeft(); }

    public static Rect boundingRectRight(final DisplayCutout displayCutout) { return displayCutout.getBoundingRectRight(); }

    /**
     * Safe insets are pixel distances from each screen edge that keep content clear of the cutout.
     */
    public static int safeInsetBottom(final DisplayCutout displayCutout) { return displayCutout.getSafeInsetBottom(); }

    public static int safeInsetLeft(final DisplayCutout displayCutout) { return displayCutout.getSafeInsetLeft(); }

    public static int safeInsetRight(final DisplayCutout displayCutout) { return displayCutout.getSafeInsetRight(); }

    public static int safeInsetTop(final DisplayCutout displayCutout) { return displayCutout.getSafeInsetTop(); }

    /**
     * This form keeps the bar sizes even while the bars are hidden, whereas the visibility-aware
     * form below returns zeros for hidden bars; both need API 30.
     */
    public static Insets insetsIgnoringVisibility(final WindowInsets windowInsets, final int typeMask) { return windowInsets.getInsetsIgnoringVisibility(typeMask); }

    public static Insets insetsWithVisibility(final WindowInsets windowInsets, final int typeMask) { return windowInsets.getInsets(typeMask); }

    public static int navigationBarsType() { return WindowInsets.Type.navigationBars(); }

    public static boolean areNotificationsPaused(final NotificationManager notificationManager) { return notificationManager.areNotificationsPaused(); }

    public static boolean areNotificationsEnabled(final NotificationManager notificationManager) { return notificationManager.areNotificationsEnabled(); }

    /**
     * Returns null when the display has no cutout.
     */
    public static DisplayCutout displayCutout(final WindowInsets windowInsets) { return windowInsets.getDisplayCutout(); }

    /**
     * The Bundle form needs API 26. The result may be null, and the caller must close any Cursor
     * it gets.
     */
    public static Cursor queryResolver(final ContentResolver queryResolver, final Uri uri, final String[] strings, final Bundle bundle, final CancellationSignal signal) { return queryResolver.query(uri, strings, bundle, signal); }
    
    public static void noOp() {}
    public static void noOpTwo() {}
}
