/*
 * Base for services that run in the foreground on Android 8.0 (API 26) and later behind a silent,
 * low-importance placeholder notification. A subclass calls startEmptyForegroundNotification with
 * a notification id to build the channel and notification and enter the foreground, then
 * stopEmptyForegroundNotification to leave it. The emptyNotification field is shared between the
 * two calls, so stop does nothing if start never built a notification.
 */
package com.drabevik.axe.utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.media.AudioAttributes;
import android.os.Build;

import com.drabevik.axe.R;

public abstract class EmptyService extends Service {
    /**
     * Channel id shared by the channel registration and the notification builder; the two must
     * match or the notification has no channel.
     */
    private static final String EMPTY_CHANNEL_ID = "emptchid";
    
    /**
     * Non-null only between a start that built a notification and the next stop.
     */
    private Notification emptyNotification;
    
    /**
     * Returns null below API 26, where NotificationChannel and the channel-aware
     * Notification.Builder constructor do not exist.
     */
    private Notification getEmptyNotification(){
        if(Build.VERSION.SDK_INT>=26){
            NotificationManager nm = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel notificationChannel = new NotificationChannel(EMPTY_CHANNEL_ID, "Alarm Clock widget updater", NotificationManager.IMPORTANCE_LOW);
                  
            AudioAttributes.Builder att_builder = new AudioAttributes.Builder();
            att_builder.setUsage(0);
            AudioAttributes audioAttributes = att_builder.build();
            
            // A null sound together with the attributes makes the channel silent.
            notificationChannel.setSound(null,audioAttributes);
            notificationChannel.setVibrationPattern(null);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            
            // Called on every start; re-creating a channel with an existing id does not duplicate
            // it.
            nm.createNotificationChannel(notificationChannel);
            
            Notification.Builder noti_builder = new Notification.Builder(this, EMPTY_CHANNEL_ID);
            noti_builder.setContentTitle("Alarm Clock");
            noti_builder.setContentText("Updating...");
            noti_builder.setSmallIcon(R.drawable.empty_icon);
            noti_builder.setOngoing(true);
            noti_builder.setLocalOnly(true);
            // Back-dates the timestamp by one day (24*60*60*1000 = 86,400,000 ms).
            noti_builder.setWhen(System.currentTimeMillis()-24*60*60*1000);
            return noti_builder.build();
        }else{
            return null;
        }
    }
    
    protected void startEmptyForegroundNotification(int id){
        if(Build.VERSION.SDK_INT>=26){
          emptyNotification = getEmptyNotification();
          if(emptyNotification!=null){
            try {
              // Any failure to enter the foreground is swallowed, but emptyNotification stays set,
              // so a later stop still calls stopForeground.
              startForeground(id, emptyNotification);
            } catch (Exception ignored) {}
          }
        }
    }
    
    protected void stopEmptyForegroundNotification(){
        if(emptyNotification!=null){
            emptyNotification = null;
            // Passing true also removes the notification.
            stopForeground(true);
        }
    }
}
