/*
 * Turns prepared titles and intents into posted Notification objects, creating the notification
 * channels the app needs on API 26+. createNotification fills a shared builder with the title, tap
 * intent, icon, accent color, alarm category, public lockscreen visibility and TV tweaks. Each set
 * method adds its own parts and passes the builder to updateNotification, which posts it or makes
 * the calling Service a foreground service. ScreenInfo.init must run before ScreenInfo.isTV; the
 * ringing and missed paths depend on createNotification having called it.
 */
package com.drabevik.axe.notifications;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioAttributes;
import android.os.Build;

import com.lanrano.helper.ScreenInfo;
import com.drabevik.axe.R;
import com.drabevik.axe.alarms.Alarm;
import com.drabevik.axe.alarms.AlarmsReceiver;
import com.drabevik.axe.utils.Utils;

public class NotificationUtils_v16 {
    
    //---------------------------------
    // API level 26+ - notification channels
    public final static String CHANNEL_ID_IMPORTANT = "ach2";
    /**
     * The important channel is high importance and bypasses Do Not Disturb; the normal channel is
     * low importance and is used only for the upcoming-alarm notification.
     */
    private final static String CHANNEL_ID_NORMAL = "achn";
    
    /**
     * Runs before every notification build on API 26+, re-registering the channel for the given
     * importance each time.
     */
    public static void createChannel(Context context, boolean important) {
        if(Build.VERSION.SDK_INT >= 26) {
            NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel chan;
            String id = important ? CHANNEL_ID_IMPORTANT : CHANNEL_ID_NORMAL;
            // The channel name is the app label plus a suffix; if the label lookup fails, only the
            // suffix remains.
            String name = getAppName(context) +  ((important) ?
                " important notifications" : " standard notifications");
            int importance = (important) ?
                    NotificationManager.IMPORTANCE_HIGH : NotificationManager.IMPORTANCE_LOW;
            chan = new NotificationChannel(id, name, importance);
            AudioAttributes att = new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ALARM).build();
            // A null sound together with the null vibration pattern below leaves the channel
            // silent.
            chan.setSound(null, att);
            if(important) {
                chan.setBypassDnd(true);
                // On API 33+ the important channel is also marked non-blockable.
                if (Build.VERSION.SDK_INT >= 33) {
                    chan.setBlockable(false);
                }
            }
            chan.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            chan.setVibrationPattern(null);
            mNotificationManager.createNotificationChannel(chan);
        }
    }
    //---------------------------------
    
    private static Notification.Builder createNotification(Context context, String title,
                                                           PendingIntent pendingIntent, int trayIcon,
                                                           boolean ongoing, int lineColor,
                                                           boolean important) {
        Notification.Builder notificationBuilder;
        if(Build.VERSION.SDK_INT >= 26) {
            createChannel(context, important);
            
            String ID = important ? CHANNEL_ID_IMPORTANT : CHANNEL_ID_NORMAL;
            notificationBuilder = new Notification.Builder(context, ID);
        }else {
            //for old versions
            notificationBuilder = new Notification.Builder(context);
        }
        notificationBuilder.setContentTitle(title);
        notificationBuilder.setContentIntent(pendingIntent);
        notificationBuilder.setSmallIcon(trayIcon);
        // Keeps the notification on this device instead of bridging it to connected wearables.
        notificationBuilder.setLocalOnly(true);
        notificationBuilder.
            setOngoing(ongoing).
            setAutoCancel(false);
        notificationBuilder.setWhen(0);
        // A color of 0 means the caller wants no accent color.
        if(lineColor != 0) {
            notificationBuilder.setColor(lineColor);
        }
        notificationBuilder.setCategory(Notification.CATEGORY_ALARM);
        notificationBuilder.setVisibility(Notification.VISIBILITY_PUBLIC);
        
        // Priority matters only before API 26; on newer versions the channel's importance applies
        // instead.
        if(important){
            notificationBuilder.setPriority(Notification.PRIORITY_HIGH);
        }
        // Must run before isTV is queried; later isTV calls in setActiveAlarmNotification and
        // setMissedAlarmNotification depend on this call.
        ScreenInfo.init(context);
        if(ScreenInfo.isTV()) {
            notificationBuilder.setCategory(Notification.CATEGORY_RECOMMENDATION);
            
            // On TV the ringing-alarm icon alone is replaced by the launcher icon.
            if(trayIcon == R.drawable.tray_alarm_small_act) {
                notificationBuilder.setSmallIcon(R.mipmap.ic_launcher);
            }
        }
        return notificationBuilder;
    }
    
    private static String getAppName(Context context)
    {
        PackageManager pm = context.getPackageManager();
        
        try {
            ApplicationInfo info =
                pm.getApplicationInfo(context.getPackageName(),
                                      PackageManager.GET_META_DATA);
            // On any failure the method returns an empty string, so channel creation never fails
            // because of a missing label.
            return (String) info.loadLabel(pm);
        }catch(Exception e){
            return "";
        }
    }
    
    /**
     * The notification is ongoing and uses the important channel. Its tap intent doubles as the
     * full-screen intent, so the ringing screen can open directly.
     */
    public static void setActiveAlarmNotification(Context ctx, int trayIcon, String title,
                                                  PendingIntent pi) {
        
        // line color 0xFF669900
        Notification.Builder n = createNotification(ctx, title, pi, trayIcon, true, -10053376, true);
        
        n.setFullScreenIntent(pi, true);
        
        if (Build.VERSION.SDK_INT >= 31) {
            // On API 31+ the notification is shown at once when the service goes foreground,
            // instead of being delayed.
            n.setForegroundServiceBehavior(Notification.FOREGROUND_SERVICE_IMMEDIATE);
        }
        
        if(ScreenInfo.isTV()) {
            Drawable icon = ctx.getDrawable(R.drawable.tv_active_alarm);
            // The cast assumes the TV drawable resource is a bitmap.
            Bitmap b = ((BitmapDrawable)icon).getBitmap();
            n.setLargeIcon(b);
        }
        
        // When called from a Service, the service is promoted to foreground with this
        // notification; any other context just posts it.
        updateNotification(ctx, n, NotificationUtils.ID_NEXT_ALARM, ctx instanceof Service ? ((Service)ctx) : null);
    }
    
    public static void setMissedAlarmNotification(Context ctx, int trayIcon, String title,
                                                  PendingIntent pi,
                                                  PendingIntent piDelete) {
        // line color 0xFFCC0000
        Notification.Builder n = createNotification(ctx, title, pi, trayIcon, false, -3407872, true);
        n.setDeleteIntent(piDelete);
        
        if(ScreenInfo.isTV()) {
            Drawable icon = ctx.getDrawable(R.drawable.tv_missed_alarm);
            Bitmap b = ((BitmapDrawable)icon).getBitmap();
            n.setLargeIcon(b);
        }
        
        updateNotification(ctx, n, NotificationUtils.ID_MISSED_ALARMS, null);
    }
    
    public static void setNextAlarmNotification(Context ctx, Alarm nextAlarm, int trayIcon,
                                                String title, CharSequence time,
                                                PendingIntent pi) {
        ScreenInfo.init(ctx);
        // TV devices never get an upcoming-alarm notification.
        if(ScreenInfo.isTV()) {
            return;
        }
        
        // line color 0xFF0099CC
        Notification.Builder n = createNotification(ctx, title, pi, trayIcon, true, -16737844, false);
        n.setContentText(time);
        
        boolean isSnooze = nextAlarm.isSnoozing();
        
        Intent resultIntent = new Intent(ctx, AlarmsReceiver.class);
        resultIntent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        // A snoozed alarm gets a dismiss action and a pending alarm gets a stop action; both carry
        // the alarm id.
        resultIntent.setAction(isSnooze ? "com.drabevik.axe.DISMISS_ALARM" : "com.drabevik.axe.STOP_ALARM");
        
        resultIntent.putExtra("com.drabevik.dismissaid", nextAlarm.getId());
        int pendingFlags = (Build.VERSION.SDK_INT >= 31) ?
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT :
                PendingIntent.FLAG_UPDATE_CURRENT;
        // The request code is the alarm id. The skip intent reuses that code but has a different
        // action, so the system keeps them as separate PendingIntents.
        PendingIntent stopIntent =
            PendingIntent.getBroadcast(ctx, nextAlarm.getId(), resultIntent, pendingFlags);
        
        // The label is lowercased and then passed through Utils.capitalizeFirstLetter.
        String actionTitle = Utils.capitalizeFirstLetter(ctx.getString(R.string.stop).toLowerCase());
        
        Notification.Action.Builder actionBuilder = new Notification.Action.Builder(R.drawable.ic_action_cancel, actionTitle, stopIntent);
        Notification.Action action = actionBuilder.build();
        n.addAction(action);
        
        // A skip action is offered only when the alarm is not snoozing.
        if (!isSnooze) {
            //show option to skip next alarm in line
            Intent skipIntent = new Intent(ctx, AlarmsReceiver.class);
            skipIntent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
            skipIntent.setAction("com.drabevik.axe.SKIP_ALARM");
            skipIntent.putExtra("com.drabevik.dismissaid", nextAlarm.getId());
            PendingIntent piSkipIntent = PendingIntent.getBroadcast(ctx, nextAlarm.getId(),
                            skipIntent,
                            pendingFlags);
            String actionTitle2 = Utils.capitalizeFirstLetter(ctx.getString(R.string.skip).toLowerCase());
            Notification.Action.Builder actionBuilder2 = new Notification.Action.Builder(R.drawable.ic_action_forward, actionTitle2, piSkipIntent);
            Notification.Action action2 = actionBuilder2.build();
            n.addAction(action2);
        }
        
        updateNotification(ctx, n, NotificationUtils.ID_NEXT_ALARM, null);
    }
    
    private static void updateNotification(Context ctx, Notification.Builder n, int notificationId, Service service) {
        Notification not;
        if(ScreenInfo.isTV()) {
            // On TV the notification is built through BigPictureStyle, which goes with the large
            // icons set earlier.
            Notification.BigPictureStyle style = new Notification.BigPictureStyle(n);
            not = style.build();
        }else {
            not = n.build();
        }
        if(service != null) {
            // API 29+ passes a foreground service type, and 34+ uses the system-exempted type.
            // If that fails, the notification is posted without the service going foreground.
            // Below 29, exceptions propagate to the caller.
            if (Build.VERSION.SDK_INT >= 29) {
                // API 29–33 uses the media playback type.
                int serviceType = ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK;
                if (Build.VERSION.SDK_INT >= 34) {
                    serviceType =  ServiceInfo.FOREGROUND_SERVICE_TYPE_SYSTEM_EXEMPTED;
                }
                try {
                    service.startForeground(notificationId, not, serviceType);
                }catch (Exception e) {
                    NotificationManager fallbackNm =
                        (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
                    fallbackNm.notify(notificationId, not);
                }
            }else {
                // Before API 29 the two-argument form is used, which takes no service type.
                service.startForeground(notificationId, not);
            }
        }else {
            NotificationManager nm =
                (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            // Posting under an id that is already showing replaces that notification.
            nm.notify(notificationId, not);
        }
        
    }
    
}
