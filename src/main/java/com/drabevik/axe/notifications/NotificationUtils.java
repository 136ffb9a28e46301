/*
 * Builds the app's three alarm notifications: the upcoming alarm, the ringing alarm and the
 * missed-alarms summary. It prepares the tap and delete intents, titles and text, then hands them
 * to NotificationUtils_v16, which builds and posts the notification. The ringing and upcoming
 * notifications share ID_NEXT_ALARM, so posting one replaces the other, and either cancel helper
 * for that id removes whichever is showing. Only the ringing notification reports back whether the
 * system will actually display it.
 */
package com.drabevik.axe.notifications;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.format.DateFormat;

import com.drabevik.axe.MainActivity;
import com.drabevik.axe.R;
import com.drabevik.axe.alarms.ActiveAlarmActivity;
import com.drabevik.axe.alarms.Alarm;
import com.drabevik.axe.alarms.AlarmsReceiver;
import com.drabevik.axe.alarms.TheHive;
import com.drabevik.axe.settings.AppSettings;

import java.util.ArrayList;

public class NotificationUtils {
    
    /**
     * Notification ids; ID_NEXT_ALARM is also used for the ringing-alarm notification, so the two
     * never show together.
     */
    public final static int ID_NEXT_ALARM = 3141591;
    public final static int ID_MISSED_ALARMS = 3141592;
    
    private final static String ACTION_NOTIFICATION_NEXT_ALARM = "com.drabevik.axe.notification_next";
    private final static String ACTION_NOTIFICATION_MISSED = "com.drabevik.axe.notification_missed";
    private final static String ACTION_NOTIFICATION_ACTIVE = "com.drabevik.axe.notification_active_a";
    private static Boolean isThemeDark = null;
    
    private static int getAlarmTrayIcon() {
        return R.drawable.tray_alarm_small;
    }
    
    private static int getAlarmActiveTrayIcon() {
        return R.drawable.tray_alarm_small_act;
    }
    
    private static int getMissedAlarmTrayIcon() {
        return R.drawable.tray_alarm_small_missed;
    }
    
    /**
     * A null timeFormat falls back to the app setting, so callers without a format can pass null.
     */
    public static void setNextAlarmNotification(Context context, Alarm nextAlarm, String timeFormat){
        if (timeFormat == null){
            timeFormat = AppSettings.getTimeFormat(context);
        }
        
        boolean timer = nextAlarm.isTimer();
        
        Intent resultIntent = new Intent(context, MainActivity.class);
        resultIntent.setAction(ACTION_NOTIFICATION_NEXT_ALARM);
        // Asks MainActivity for view index 0; the missed-alarm intent passes 2 instead.
        resultIntent.putExtra("com.drabevik.axe.show_view", 0);
        resultIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP |
                              Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        
        // API 31+ requires a mutability flag on every PendingIntent, so FLAG_IMMUTABLE is added
        // only there. FLAG_UPDATE_CURRENT refreshes the extras of an existing matching intent.
        PendingIntent pending = PendingIntent.getActivity(context, 0, resultIntent,
                ((Build.VERSION.SDK_INT >= 31) ?
                        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT :
                        PendingIntent.FLAG_UPDATE_CURRENT));
        String title;
        // A snoozed alarm shows its bare name, while a pending one is prefixed with the "next
        // timer" or "next alarm" string.
        if (nextAlarm.isSnoozing()) {
            title = nextAlarm.getName();
        }else {
            title = context.getString(timer?R.string.notification_next_timer:
                                     R.string.notification_next_alarm)
                + " " + nextAlarm.getName();
        }
        
        CharSequence time;
        if(nextAlarm.isSnoozing()) {
            String f = context.getString(R.string.snooze_until);
            // Snoozed text is the "snooze until" string plus the short weekday and time, for
            // example "EEE HH:mm" when timeFormat is "HH:mm".
            time = f + " " + DateFormat.format("EEE " + timeFormat, nextAlarm.getExecutionTime());
        }else {
            // Otherwise the full weekday, month name, day of month and time are shown.
            time = DateFormat.format("EEEE, MMMM dd, " + timeFormat, nextAlarm.getExecutionTime());
        }
        
        NotificationUtils_v16.setNextAlarmNotification(context, nextAlarm, getAlarmTrayIcon(), title, time, pending);
    }
    /**
     * Looks up the next alarm itself: it posts the notification when the alarm is valid and
     * otherwise cancels any existing upcoming-alarm notification.
     */
    public static void setNextAlarmNotification(Context context, String timeFormat){
        Alarm nextAlarm = TheHive.get().findNextAlarm(context);
        if(Alarm.isValidAlarm(nextAlarm)) {
            setNextAlarmNotification(context, nextAlarm, timeFormat);
        }else {
            cancelNextAlarmNotification(context);
        }
        
    }
    /**
     * The notification is always posted; the return value tells only whether the user will see it,
     * given system and channel settings.
     */
    public static boolean setActiveAlarmNotification(Context context, ArrayList<Integer> alarmIds){
        Intent resultIntent = new Intent(context, ActiveAlarmActivity.class);
        resultIntent.setAction(ACTION_NOTIFICATION_ACTIVE);
        resultIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                              Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        
        Bundle extras = new Bundle();
        extras.putIntegerArrayList("com.drabevik.alarmids", alarmIds);
        resultIntent.putExtras(extras);
        
        PendingIntent pending = PendingIntent.getActivity(context, 0, resultIntent,
                ((Build.VERSION.SDK_INT >= 31) ?
                        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT :
                        PendingIntent.FLAG_UPDATE_CURRENT));
        
        // Uses the plural title only when more than one id is given; a list with one id or none
        // gets the singular title.
        String title = context.getString(alarmIds.size() >1?R.string.notification_actv_alarms:
            R.string.notification_actv_alarm);
        NotificationUtils_v16.setActiveAlarmNotification(context, getAlarmActiveTrayIcon(), title, pending);
        
        boolean canShow = false;
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationManager nm = context.getSystemService(NotificationManager.class);
            if(nm.areNotificationsEnabled()) {
                canShow = true;
                // On API 29+ a paused state overrides the enabled state.
                if(Build.VERSION.SDK_INT >= 29) {
                    canShow = !nm.areNotificationsPaused();
                }
            }
            
            if(canShow) {
                // The important channel exists here because the call above created it through
                // createNotification, so this lookup relies on that order.
                NotificationChannel chan = nm.getNotificationChannel(NotificationUtils_v16.CHANNEL_ID_IMPORTANT);
                if(chan.getImportance() == NotificationManager.IMPORTANCE_NONE) {
                    //we have notifications on, but this specific channel is disabled
                    canShow = false;
                }
            }
        }else if(Build.VERSION.SDK_INT >= 24) {
            NotificationManager nm = context.getSystemService(NotificationManager.class);
            canShow = nm.areNotificationsEnabled();
        }
        return canShow;
    }
    public static void setMissedAlarmNotification(Context context, int missedCount){
        Intent resultIntent = new Intent(context, MainActivity.class);
        resultIntent.setAction(ACTION_NOTIFICATION_MISSED);
        resultIntent.putExtra("com.drabevik.axe.show_view", 2);
        resultIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                              | Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        
        PendingIntent pending = PendingIntent.getActivity(context, 0, resultIntent,
                ((Build.VERSION.SDK_INT >= 31) ?
                        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT :
                        PendingIntent.FLAG_UPDATE_CURRENT));
        
        // Broadcast when the user swipes the missed notification away, so the stored missed alarms
        // are cleared together with it.
        Intent deleteIntent = new Intent(context, AlarmsReceiver.class);
        deleteIntent.setAction("com.drabevik.axe.CLEAR_MISSED_ALARMS");
        deleteIntent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        
        PendingIntent pDeleteIntent = PendingIntent.getBroadcast(context, 0, deleteIntent,
                ((Build.VERSION.SDK_INT >= 31) ?
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT :
                    PendingIntent.FLAG_UPDATE_CURRENT));
        
        // Only a count of exactly 1 picks the singular string; 0 and every larger count use the
        // plural one, with the count as the format argument.
        boolean single = missedCount == 1;
        Object args[] = new Object[] { missedCount };
        
        String title = context.getString(single ?
                R.string.notification_missed_alarm_text:
                R.string.notification_missed_alarms_text, args);
        NotificationUtils_v16.setMissedAlarmNotification(context, getMissedAlarmTrayIcon(), title, pending, pDeleteIntent);
    }
    
    public static void cancelNextAlarmNotification(Context context){
        cancelNotification(context, NotificationUtils.ID_NEXT_ALARM);
    }
    
    /**
     * The ringing notification is posted under ID_NEXT_ALARM, so that id is what is cancelled
     * here.
     */
    public static void cancelActiveAlarmNotification(Context context){
        cancelNotification(context, NotificationUtils.ID_NEXT_ALARM);
    }
    
    public static void cancelMissedNotification(Context context){
        cancelNotification(context, NotificationUtils.ID_MISSED_ALARMS);
    }
    
    /**
     * Cancelling an id that is not showing has no effect.
     */
    public static void cancelNotification(Context context, int id){
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(id);
    }
}
