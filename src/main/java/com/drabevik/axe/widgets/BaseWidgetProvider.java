/*
 * Base widget provider that forwards update, restore and delete events to
 * WidgetFakeService.sendFakeCommand as intents with a widget action. Each intent carries the
 * widget ids ("bw_aids", plus "bw_aids_n" for new ids on restore), the concrete provider class
 * name ("bw_pr"), and on update a copy of the alarms ("bw_alist"). Before a delete is forwarded,
 * each removed widget's bound alarm is read from that provider's preferences under the "w_aid_"
 * key. Its in-widget flag is cleared unless a 4x2 or 2x1 widget still shows it, and the alarm list
 * is saved once if any flag changed.
 */
package com.drabevik.axe.widgets;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.drabevik.axe.alarms.Alarm;
import com.drabevik.axe.alarms.TheHive;
import com.drabevik.axe.settings.SaveAlarmsThread;
import com.drabevik.axe.utils.AlarmPrefs;

import java.util.ArrayList;

public class BaseWidgetProvider
        extends AppWidgetProvider {
    /**
     * Scans both widget sizes for another widget bound to alarmId. The widget being deleted is
     * excluded only when both its id and its size match, so a 2x1 widget sharing the id of a
     * deleted 4x2 widget still counts.
     */
    private static boolean isAlarmInAnotherWidget(final Context context, final int alarmId, final int currentWid, final boolean isW4x2){
        boolean res = false;
        final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        int[] ids = appWidgetManager.getAppWidgetIds(new ComponentName(context, Widget4x2Provider.class));
        if (ids != null){
            // Each provider class keeps its own preference store, named after the class, so the
            // two sizes never share bindings.
            final SharedPreferences prefs = AlarmPrefs.get(context, Widget4x2Provider.class.getName(), 0);
            for(final int wid : ids){
                final int wAlarmId = prefs.getInt(WidgetFakeService.getWidgetKey("w_aid_", wid), -1);
                if (wid != -1 && wAlarmId == alarmId){
                    // Example: deleting 4x2 widget 7 bound to alarm 3 skips 4x2 widget 7 itself,
                    // but returns true as soon as any other 4x2 widget maps to alarm 3.
                    if (!(currentWid == wid && isW4x2)){
                        return true;
                    }
                }
            }
        }
        ids = appWidgetManager.getAppWidgetIds(new ComponentName(context, Widget2x1Provider.class));
        if (ids != null){
            final SharedPreferences prefs = AlarmPrefs.get(context, Widget2x1Provider.class.getName(), 0);
            for(final int wid : ids){
                final int wAlarmId = prefs.getInt(WidgetFakeService.getWidgetKey("w_aid_", wid), -1);
                if (wid != -1 && wAlarmId == alarmId){
                    if (!(currentWid == wid && !isW4x2)){
                        return true;
                    }
                }
            }
        }
        // Reached only when no match is found; res is never changed, so the result is false.
        return res;
    }
    
    
    
    
    
    
    private void startService(final Context context, final Intent it){
        WidgetFakeService.sendFakeCommand(context, it);
    }

    @Override
    public void onDeleted(final Context context, final int[] appWidgetIds) {
        if (appWidgetIds != null){
            boolean alarmsUpdated = false;
            // Reads the bindings of the concrete provider this instance is running as.
            final SharedPreferences prefs = AlarmPrefs.get(context, getClass().getName(), 0);
            final TheHive hive = TheHive.get();
            final boolean isW4x2 = Widget4x2Provider.class.equals(getClass());
            for(final int wid : appWidgetIds){
                final int alarmId = prefs.getInt(WidgetFakeService.getWidgetKey("w_aid_", wid), -1);
                //here we check if the alarm is hooked to any other widget
                //if it's hooked to another widget we should not call setIsAlarmInWidget(ctx, alarmId, false)
                if (alarmId != -1){
                    // The flag is cleared only when no other widget still shows the alarm, so
                    // deleting one of two widgets for the same alarm leaves it marked.
                    if (!isAlarmInAnotherWidget(context, alarmId, wid, isW4x2)){
                        if (hive.setIsAlarmInWidget(context, alarmId, false)){
                            alarmsUpdated = true;
                        }
                    }
                }
            }

            // The alarm list is saved once after the loop, and only when at least one flag
            // changed.
            if (alarmsUpdated){
                new SaveAlarmsThread(context, hive.getAlarmsCopy(context)).start();
            }

            final Intent it = new Intent();
            it.setAction("com.drabevik.axe.WIDGET_ACTION_DELETE");
            it.putExtra("bw_aids", appWidgetIds);
            it.putExtra("bw_pr", this.getClass().getName());
            startService(context, it);
        }
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        final String action = intent.getAction();
        // Handles deletion itself with a single id and returns without calling super, so onDeleted
        // does not run a second time for the same broadcast.
        if (AppWidgetManager.ACTION_APPWIDGET_DELETED.equals(action)){
            final Bundle extras = intent.getExtras();
            final int appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,
                    AppWidgetManager.INVALID_APPWIDGET_ID);
            if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID){
                final int[] ids = new int[1];
                ids[0] = appWidgetId;
                onDeleted(context, ids);
            }
            return;
        }
        super.onReceive(context, intent);
    }

    @Override
    public void onRestored(final Context context, final int[] oldWidgetIds, final int[] newWidgetIds) {
        final Intent it = new Intent();
        it.setAction("com.drabevik.axe.WIDGET_ACTION_RESTORED");
        it.putExtra("bw_aids", oldWidgetIds);
        it.putExtra("bw_aids_n", newWidgetIds);
        it.putExtra("bw_pr", this.getClass().getName());
        startService(context, it);
    }

    @Override
    public void onUpdate(final Context context, final AppWidgetManager appWidgetManager,
                         final int[] appWidgetIds) {

        final Intent it = new Intent();
        it.setAction("com.drabevik.axe.WIDGET_ACTION_UPDATE");
        it.putExtra("bw_aids", appWidgetIds);
        it.putExtra("bw_pr", this.getClass().getName());
        // The cast to ArrayList makes the list go into the intent as a Serializable extra.
        it.putExtra("bw_alist", (ArrayList<Alarm>) TheHive.get().getAlarmsCopy(context));
        startService(context, it);
    }
}
