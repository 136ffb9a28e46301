/*
 * Renders the home-screen clock and alarm widgets of two providers: each widget is drawn to a
 * bitmap and pushed to the system as RemoteViews, all from intents passed to sendFakeCommand,
 * since the class is not itself a Service. sendFakeCommand lazily builds one shared instance, and
 * onHandleStart routes each intent by action: new widgets have their settings stored, removed or
 * restored ids have their keys dropped or moved, and the update actions redraw chosen widgets.
 * Each redraw reads a widget's settings from the provider's preference file, keyed by a prefix
 * plus the widget id, and updateWidget and getWidgetDrawer then pick the alarm, fonts, background
 * and drawer. createRemoteViews binds the bitmap and tap actions to the view. A widget with
 * missing or inactive settings gets a launcher-icon placeholder that opens the main screen.
 */
package com.drabevik.axe.widgets;

import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.RemoteViews;

import com.lanrano.helper.Prefs;
import com.lanrano.helper.ScreenInfo;
import com.drabevik.axe.MainActivity;
import com.drabevik.axe.R;
import com.drabevik.axe.alarms.Alarm;
import com.drabevik.axe.alarms.AlarmsReceiver;
import com.drabevik.axe.alarms.TheHive;
import com.drabevik.axe.settings.AppSettings;
import com.drabevik.axe.utils.AlarmPrefs;
import com.drabevik.axe.utils.BitmapUtils;
import com.drabevik.axe.utils.FontUtils;
import com.drabevik.axe.widgets.drawers.IWidgetDrawer;
import com.drabevik.axe.widgets.drawers.WidgetAlarmDrawer2x1;
import com.drabevik.axe.widgets.drawers.WidgetAnalogAlarmDrawer4x2;
import com.drabevik.axe.widgets.drawers.WidgetAnalogDrawer4x2;
import com.drabevik.axe.widgets.drawers.WidgetDigitalAlarmDrawer4x2;
import com.drabevik.axe.widgets.drawers.WidgetDigitalDateDrawer2x1;
import com.drabevik.axe.widgets.drawers.WidgetDigitalDrawer2x1;
import com.drabevik.axe.widgets.drawers.WidgetDigitalDrawer4x2;

import java.util.List;

public class WidgetFakeService {
    /**
     * Application context taken in the constructor, so the shared instance held by sendFakeCommand
     * keeps no reference to the activity or receiver that first called it. Every preference,
     * resource and widget-manager call goes through it.
     */
    private final Context ctx;

    /**
     * Only sendFakeCommand constructs this class. ScreenInfo is initialised here, before any
     * render, because isXLScreen reads its size bucket when createRemoteViews picks a layout.
     */
    private WidgetFakeService(final Context context){
        ctx = context.getApplicationContext();
        ScreenInfo.init(ctx);
    }


    /**
     * Intent actions recognised by onHandleStart. An intent with any other action, or no intent at
     * all, falls through to a full redraw of every widget.
     */
    public static final String ACTION_NEW = "com.drabevik.axe.WIDGET_ACTION_NEW";
    public static final String ACTION_UPDATE_ALARMS = "com.drabevik.axe.WIDGET_ACTION_UPDATE_ALARMS";
    public static final String ACTION_UPDATE_NEXT_ALARM = "com.drabevik.axe.WIDGET_ACTION_UPDATE_NEXT_ALARM";
    public static final String ACTION_DELETE = "com.drabevik.axe.WIDGET_ACTION_DELETE";
    public static final String ACTION_UPDATE = "com.drabevik.axe.WIDGET_ACTION_UPDATE";
    public static final String ACTION_RESTORED = "com.drabevik.axe.WIDGET_ACTION_RESTORED";

    /**
     * Preference key prefix for the alarm a widget is bound to. Like the private prefixes below,
     * getWidgetKey joins it with the widget id, giving keys such as w_aid_42 for widget 42.
     */
    public static final String WIDGET_ALARM_ID = "w_aid_";

    /**
     * Extra keys read from the incoming intent or bundle: the provider class name, a single widget
     * id, the type, the bound alarm id, the option flags, a serialized alarm list, and the id
     * arrays used by the delete, update and restore actions.
     */
    public static final String BUNDLE_WIDGET_PROVIDER = "bw_pr";
    public static final String BUNDLE_WIDGET_ID = "bw_id";
    public static final String BUNDLE_WIDGET_TYPE = "bw_type";
    public static final String BUNDLE_WIDGET_ALARM_ID = "bw_aid";
    public static final String BUNDLE_WIDGET_HAS_BG = "bw_bg";
    public static final String BUNDLE_WIDGET_HAS_DATE = "bw_date";
    public static final String BUNDLE_WIDGET_HAS_NEXT_ALARM = "bw_next_alarm";
    public static final String BUNDLE_WIDGET_ALARMS_LIST = "bw_alist";
    public static final String BUNDLE_WIDGET_ALARM_IDS = "bw_aids";
    public static final String BUNDLE_WIDGET_ALARM_IDS_NEW = "bw_aids_n";

    /**
     * Widget kinds stored under the type key. Types 1 and 2 belong to the 4x2 provider, 3 and 4 to
     * the 2x1 provider. Readers treat a missing type, read as -1, as an unconfigured widget.
     */
    public static final int TYPE_4x2_CLOCK_ANALOG = 1;
    public static final int TYPE_4x2_CLOCK_DIGITAL = 2;
    public static final int TYPE_2x1_CLOCK_DIGITAL = 3;
    public static final int TYPE_2x1_ALARM = 4;

    /**
     * Per-widget key prefixes, each stored in the preference file named after the provider class.
     * deactivateWidget removes all of these together with the alarm-id key.
     */
    private static final String WIDGET_IS_ACTIVE = "w_act_";
    private static final String WIDGET_TYPE = "w_type_";
    private static final String WIDGET_HAS_BG = "w_bg_";
    private static final String WIDGET_HAS_DATE = "w_date_";
    private static final String WIDGET_HAS_NEXT_ALARM = "w_na_";



    /**
     * Activity actions for the edit-alarm tap on 4x2 widgets. Analog and digital use different
     * actions, so their PendingIntents stay distinct even when they share an alarm id as request
     * code.
     */
    private static final String ACTION_WIDGET_ANALOG_EDIT_ALARM = "com.drabevik.axe.widget_analog_edit_alarm";
    private static final String ACTION_WIDGET_DIGITAL_EDIT_ALARM = "com.drabevik.axe.widget_digital_edit_alarm";


    /**
     * True when ScreenInfo reports a size bucket of 2 or more. createRemoteViews then uses the _xl
     * variant of both 4x2 layouts; the 2x1 layout has no such variant.
     */
    public static boolean isXLScreen() {
        return ScreenInfo.getSize() >= 2;
    }





    /*
     * Create Remote View
     */

    private static RemoteViews createRemoteViews(
        final Context ctx, final WBitmapWrapper wBitmapWrapper
    ){
        // Builds the view from the wrapper made by updateWidget. The provider name and the type
        // select one of four branches, and the wrapper's alarm id decides whether taps edit or
        // toggle that alarm or only open the main screen. Returns null when no branch matches,
        // including a 2x1 alarm widget with no alarm id; refreshWidget then leaves the widget's
        // current view in place.
        final boolean isXLScreen = isXLScreen();

        if(Widget4x2Provider.class.getName().equals(wBitmapWrapper.getProvider())){
            if(TYPE_4x2_CLOCK_ANALOG == wBitmapWrapper.getType()){
                // Analog 4x2: the drawn bitmap fills w_img, and the drawer adds its own view
                // settings through prepareWidget.
                final RemoteViews remoteViews = new RemoteViews(
                    ctx.getPackageName(),
                    isXLScreen ?
                        R.layout.widget_4x2_analog_xl :
                        R.layout.widget_4x2_analog
                );
                remoteViews.setImageViewBitmap(
                    R.id.w_img, wBitmapWrapper.getBitmap()
                );

                // Base intent for the tap actions. SINGLE_TOP reuses a MainActivity already at the
                // top of the task instead of stacking a new one.
                final Intent i = new Intent(ctx, MainActivity.class);
                i.addFlags(
                    Intent.FLAG_ACTIVITY_SINGLE_TOP |
                    Intent.FLAG_INCLUDE_STOPPED_PACKAGES
                );


                // The cast requires the drawer that drew this bitmap to be a WidgetAnalogDrawer4x2
                // or a subclass of it.
                final WidgetAnalogDrawer4x2 wDrawer = (WidgetAnalogDrawer4x2) wBitmapWrapper.drawer;
                wDrawer.prepareWidget(remoteViews);


                final int alarmId = wBitmapWrapper.getAlarmId();
                // An alarm id reaches this point only for a widget bound to one fixed alarm.
                // updateWidget passes -1 for next-alarm widgets, so those take the
                // open-main-screen branch.
                if (alarmId != -1){
                    final int p;
                    // From API level S on, PendingIntents must declare mutability.
                    // FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent with
                    // the same request code and intent, so a changed alarm state overwrites the
                    // old toggle value.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                        p = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
                    else p = PendingIntent.FLAG_UPDATE_CURRENT;


                    // edit alarm
                    i.setAction(ACTION_WIDGET_ANALOG_EDIT_ALARM);
                    // Extras for MainActivity: a view selector value and the alarm id to open. The
                    // alarm id is also the request code, which gives each alarm its own
                    // PendingIntent.
                    i.putExtra("com.drabevik.axe.show_view", 3);
                    i.putExtra("com.drabevik.axe.bdl_aid", alarmId);
                    remoteViews.setOnClickPendingIntent(R.id.w_img,
                        PendingIntent.getActivity(ctx, alarmId, i, p));


                    // alarm on/off switch
                    final Intent r = new Intent(ctx, AlarmsReceiver.class);
                    r.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
                    // Appending the widget id makes the broadcast action differ per widget,
                    // because PendingIntent matching ignores extras. Two widgets bound to the same
                    // alarm therefore keep separate toggle intents.
                    r.setAction("com.drabevik.axe.SET_ALARM_FROM_WIDGET" + wBitmapWrapper.getWidgetId());
                    r.putExtra("com.drabevik.walarmId", alarmId);
                    // Carries the state the alarm should switch to, which is the inverse of its
                    // current state. Tapping a widget whose alarm is active sends false.
                    r.putExtra(
                        "com.drabevik.walarmactive",
                        !wBitmapWrapper.isAlarmActive()
                    );

                    // toggle widget alarm
                    remoteViews.setViewVisibility(R.id.w_view, View.VISIBLE);
                    // w_view is the toggle target. It is shown here and hidden in the branch
                    // without an alarm, where there is nothing to switch.
                    remoteViews.setOnClickPendingIntent(R.id.w_view,
                        PendingIntent.getBroadcast(ctx, alarmId, r, p));
                }else{
                    // Without an alarm the intent has no extras to refresh, so UPDATE_CURRENT is
                    // left out. Request code -1 is shared by every open-main-screen tap.
                    final int p;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                        p = PendingIntent.FLAG_IMMUTABLE;
                    else p = 0;

                    // hide the alarm switch
                    remoteViews.setViewVisibility(R.id.w_view, View.GONE);
                    // open the main screen
                    remoteViews.setOnClickPendingIntent( R.id.w_img,
                        PendingIntent.getActivity(ctx, -1, i, p));
                }

                return remoteViews;
            }


            // Digital 4x2 follows the analog flow. The difference is that prepareWidget also
            // learns whether an alarm is bound, and the drawer may be either the plain or the
            // alarm variant.
            if(TYPE_4x2_CLOCK_DIGITAL == wBitmapWrapper.getType()){
                final RemoteViews remoteViews = new RemoteViews(
                    ctx.getPackageName(),
                    isXLScreen ?
                        R.layout.widget_4x2_digital_xl :
                        R.layout.widget_4x2_digital
                );
                remoteViews.setImageViewBitmap(
                    R.id.w_img, wBitmapWrapper.getBitmap()
                );

                final Intent i = new Intent(ctx, MainActivity.class);
                i.addFlags(
                    Intent.FLAG_ACTIVITY_SINGLE_TOP |
                    Intent.FLAG_INCLUDE_STOPPED_PACKAGES
                );


                final int alarmId = wBitmapWrapper.getAlarmId();
                boolean hasAlarm = alarmId != -1;

                final IWidgetDrawer drawer = wBitmapWrapper.drawer;
                // Only the two digital 4x2 drawer classes are prepared. Any other drawer type
                // leaves the view as the layout defines it.
                if (drawer instanceof WidgetDigitalDrawer4x2)
                    ((WidgetDigitalDrawer4x2)drawer).prepareWidget(remoteViews, hasAlarm);
                else if (drawer instanceof WidgetDigitalAlarmDrawer4x2)
                    ((WidgetDigitalAlarmDrawer4x2)drawer).prepareWidget(remoteViews, hasAlarm);



                // Same edit and toggle wiring as the analog branch, but with the digital edit
                // action, so analog and digital widgets on the same alarm keep distinct activity
                // PendingIntents.
                if (hasAlarm){
                    final int p;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                        p = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
                    else p = PendingIntent.FLAG_UPDATE_CURRENT;


                    // edit alarm
                    i.setAction(ACTION_WIDGET_DIGITAL_EDIT_ALARM);
                    i.putExtra("com.drabevik.axe.show_view", 3);
                    i.putExtra("com.drabevik.axe.bdl_aid", alarmId);
                    remoteViews.setOnClickPendingIntent(R.id.w_img,
                            PendingIntent.getActivity(ctx, alarmId, i, p));


                    // alarm on/off switch
                    final Intent r = new Intent(ctx, AlarmsReceiver.class);
                    r.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
                    r.setAction("com.drabevik.axe.SET_ALARM_FROM_WIDGET" + wBitmapWrapper.getWidgetId());
                    r.putExtra("com.drabevik.walarmId", alarmId);
                    r.putExtra(
                            "com.drabevik.walarmactive",
                            !wBitmapWrapper.isAlarmActive()
                    );

                    // toggle widget alarm
                    remoteViews.setViewVisibility(R.id.w_view, View.VISIBLE);
                    remoteViews.setOnClickPendingIntent(R.id.w_view,
                            PendingIntent.getBroadcast(ctx, alarmId, r, p));
                }else{
                    final int p;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                        p = PendingIntent.FLAG_IMMUTABLE;
                    else p = 0;

                    // hide the alarm switch
                    remoteViews.setViewVisibility(R.id.w_view, View.GONE);
                    // open the main screen
                    remoteViews.setOnClickPendingIntent( R.id.w_img,
                            PendingIntent.getActivity(ctx, -1, i, p));
                }

                return remoteViews;
            }
        }else{
            // Both 2x1 kinds share this flag. For the clock it only refreshes the shared
            // request-code -1 intent to the main screen.
            final int p;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                p = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
            else p = PendingIntent.FLAG_UPDATE_CURRENT;


            if(TYPE_2x1_CLOCK_DIGITAL == wBitmapWrapper.getType()){
                final RemoteViews remoteViews = new RemoteViews(
                    ctx.getPackageName(),
                    R.layout.widget_2x1
                );
                remoteViews.setImageViewBitmap(
                    R.id.w_img,
                    wBitmapWrapper.getBitmap()
                );
                // The container is forced visible for the clock. The alarm kind below does not
                // touch it.
                remoteViews.setViewVisibility(R.id.w_container, View.VISIBLE);

                final IWidgetDrawer drawer = wBitmapWrapper.drawer;
                // The date drawer is used exactly when updateWidget supplied a date font.
                // Otherwise the date view is hidden, and the drawer is the WidgetDigitalDrawer2x1
                // that getWidgetDrawer returns in that case.
                if (drawer instanceof WidgetDigitalDateDrawer2x1)
                    ((WidgetDigitalDateDrawer2x1) drawer).prepareWidget(remoteViews);
                else{
                    remoteViews.setViewVisibility(R.id.w_date, View.GONE);
                    ((WidgetDigitalDrawer2x1) drawer).prepareWidget(remoteViews);
                }

                final Intent i = new Intent(ctx, MainActivity.class);
                i.addFlags(
                    Intent.FLAG_ACTIVITY_SINGLE_TOP |
                    Intent.FLAG_INCLUDE_STOPPED_PACKAGES
                );
                remoteViews.setOnClickPendingIntent( R.id.w_img,
                    PendingIntent.getActivity(ctx, -1, i, p)
                );

                return remoteViews;
            }


            // The 2x1 alarm widget has no edit action: the whole image is the toggle. With no
            // alarm id, no view is built.
            if(TYPE_2x1_ALARM == wBitmapWrapper.getType()){
                if (wBitmapWrapper.getAlarmId() != -1){
                    final RemoteViews remoteViews = new RemoteViews(
                        ctx.getPackageName(),
                        R.layout.widget_2x1
                    );
                    remoteViews.setImageViewBitmap(
                        R.id.w_img,
                        wBitmapWrapper.getBitmap()
                    );

                    // Same toggle broadcast as the 4x2 switch: a per-widget action, the inverted
                    // active state, and the alarm id as request code.
                    final Intent i = new Intent(ctx, AlarmsReceiver.class);
                    i.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
                    i.setAction("com.drabevik.axe.SET_ALARM_FROM_WIDGET" + wBitmapWrapper.getWidgetId());

                    i.putExtra("com.drabevik.walarmId", wBitmapWrapper.getAlarmId());
                    i.putExtra(
                        "com.drabevik.walarmactive",
                        !wBitmapWrapper.isAlarmActive()
                    );

                    remoteViews.setOnClickPendingIntent( R.id.w_img,
                        PendingIntent.getBroadcast(ctx, wBitmapWrapper.getAlarmId(), i, p)
                    );

                    return remoteViews;
                }
            }
        }

        // Reached for an unknown provider or type, or for a 2x1 alarm widget whose wrapper has
        // alarm id -1.
        return null;
    }







    /*
     * Widget Update
     */

    void updateWidgets(){
        // The 4x2 pass returns whatever alarm list it loaded, or null, and the 2x1 pass reuses it,
        // so TheHive.syncGetAlarms runs at most once for both providers. Example: a fixed-alarm
        // 4x2 widget loads the list, and three 2x1 alarm widgets then draw from that same list.
        final List<Alarm> sWAlarms = updateWidgets(Widget4x2Provider.class, null);
        updateWidgets(Widget2x1Provider.class, sWAlarms);
    }

    /**
     * Redraws every widget id the system reports for one provider, reading each widget's settings
     * from that provider's preference file. sWAlarms is the list cached so far; it is loaded
     * lazily and returned for the next call.
     */
    private List<Alarm> updateWidgets(
        final Class<? extends AppWidgetProvider> widgetProvider, List<Alarm> sWAlarms
    ){
        final AppWidgetManager widgetManager = AppWidgetManager.getInstance(ctx);

        // A null manager skips all drawing and returns the incoming list unchanged.
        if (widgetManager != null){
            final ComponentName providerName = new ComponentName(ctx, widgetProvider);
            final int[] allWidgetIds = widgetManager.getAppWidgetIds(providerName);

            if (allWidgetIds != null){
                final String provider = widgetProvider.getName();
                // Each provider has its own preference file named after its class, so the keys of
                // the two providers never mix.
                final SharedPreferences wPrefs = AlarmPrefs.get(ctx, provider, Context.MODE_PRIVATE);

                for (int widgetId : allWidgetIds){
                    boolean isActive = wPrefs.getBoolean(
                        getWidgetKey(WIDGET_IS_ACTIVE, widgetId), false
                    );

                    final int wType;
                    // A widget counts as active only when the flag is set and a positive type is
                    // stored. A set flag with a missing type, read as -1, is treated as inactive.
                    if (isActive){
                        wType = wPrefs.getInt(getWidgetKey(WIDGET_TYPE, widgetId), -1);
                        isActive = wType > 0;
                    }else wType = -1;


                    if (isActive){
                        final int alarmId;

                        // -1 means no fixed alarm. addNewWidget writes this key only when an alarm
                        // was chosen.
                        alarmId = wPrefs.getInt(getWidgetKey(WIDGET_ALARM_ID,widgetId), -1);
                        // The background defaults to true when no flag was stored, and
                        // addNewWidget stores one only for the 4x2 digital clock.
                        final boolean hasBgImage = wPrefs.getBoolean(
                            getWidgetKey(WIDGET_HAS_BG, widgetId), true
                        );
                        final boolean showDate = wPrefs.getBoolean(
                            getWidgetKey(WIDGET_HAS_DATE, widgetId), false
                        );
                        final boolean useNextAlarm =
                            wPrefs.getBoolean(getWidgetKey(WIDGET_HAS_NEXT_ALARM, widgetId), false);

                        // load the alarms once, only when a widget needs them
                        if ((alarmId != -1 || useNextAlarm) && null == sWAlarms)
                            sWAlarms = TheHive.syncGetAlarms(ctx);


                        // updateWidget reads the list only for a fixed alarm or in next-alarm
                        // mode. With neither set, the list may still be null because it is never
                        // touched.
                        updateWidget(
                            provider,
                            widgetId,
                            wType,
                            alarmId,
                            hasBgImage,
                            showDate,
                            useNextAlarm,
                            sWAlarms
                        );
                    }else{
                        // Unconfigured widgets get the launcher-icon placeholder, so a tap still
                        // opens the main screen.
                        widgetManager.updateAppWidget(
                            widgetId, getDefaultEmptyRemoteView(provider)
                        );
                    }
                }
            }
        }

        return sWAlarms;
    }

    /**
     * Appends the decimal id to the prefix, e.g. w_type_ and 42 give w_type_42. Every reader and
     * writer of widget settings builds its keys this way.
     */
    public static String getWidgetKey(String prefix, int id){
        return prefix + id;
    }


    /**
     * Draws one widget and pushes it. It resolves the alarm to show, loads the font, background,
     * icon and date resources for the type, gets a drawer from getWidgetDrawer, renders a bitmap
     * and hands it to refreshWidget. Every redraw path ends here.
     */
    private void updateWidget(
        final String provider,
        final int widgetId,
        final int wType,
        final int alarmId,
        final boolean hasBgImage,
        final boolean showDate,
        final boolean useNextAlarm,
        final List<Alarm> alarms
    ){
        Typeface font = null;
        final Typeface alarmFont;
        Bitmap alarmImage = null;
        Typeface dateFont = null;

        final Alarm alarm;
        // Next-alarm mode wins over a stored alarm id. calcNextAlarm picks from the given list and
        // getAlarm looks up the fixed id; with neither, no alarm is drawn.
        if (useNextAlarm)
            alarm = TheHive.calcNextAlarm(alarms);
        else if (alarmId != -1)
            alarm = TheHive.getAlarm(alarms, alarmId);
        else
            alarm = null;


        // Both digital clocks use the thin Roboto face for the time. The analog clock and the 2x1
        // alarm use the regular face.
        if (TYPE_4x2_CLOCK_DIGITAL == wType || TYPE_2x1_CLOCK_DIGITAL == wType)
            font = FontUtils.getRobotoThinTypeface(ctx);
        else
            font = FontUtils.getRobotoRegular(ctx);

        Bitmap bgBitmap = null;
        // Both 2x1 kinds use the small asset. A 4x2 digital widget, or a 4x2 analog widget with a
        // fixed alarm or next-alarm mode, uses the large one. A 4x2 analog clock with neither gets
        // none, which matches the WidgetAnalogDrawer4x2 constructors that take no background.
        if (hasBgImage){
            if (TYPE_2x1_ALARM == wType || TYPE_2x1_CLOCK_DIGITAL == wType){
                bgBitmap = BitmapUtils.getBitmapFromAssets(ctx, "widgets/widget_mini_bgr.png");
            }else{
                if (
                    !useNextAlarm && alarmId == -1 &&
                    TYPE_4x2_CLOCK_ANALOG == wType
                ){
                    bgBitmap = null;
                }else{
                    bgBitmap = BitmapUtils.getBitmapFromAssets(ctx, "widgets/widget_bgr.png");
                }
            }
        }


        // Alarm resources are loaded only when an alarm was found. The 4x2 digital clock gets a
        // regular face for the alarm text, and every type gets the timer or the clock icon, chosen
        // by the alarm's kind. The cast requires both drawables to be bitmap drawables.
        if (alarm != null){
            if (TYPE_4x2_CLOCK_DIGITAL == wType){
                alarmFont = FontUtils.getRobotoRegular(ctx);
            }else alarmFont = null;

            alarmImage = ((BitmapDrawable)ctx.getResources().getDrawable(
                alarm.isTimer() ? R.drawable.timer_m : R.drawable.clock_white_m
            )).getBitmap();
        }else{
            alarmFont = null;
        }


        // On the 4x2 digital clock the date reuses the alarm font when one exists, so both lines
        // share one face. Other types load the regular face. Whether dateFont is null later tells
        // getWidgetDrawer whether to draw a date.
        if (showDate){
            if (TYPE_4x2_CLOCK_DIGITAL == wType){
                if (null == alarmFont){
                    dateFont = FontUtils.getRobotoRegular(ctx);
                }else dateFont = alarmFont;
            }else{
                dateFont = FontUtils.getRobotoRegular(ctx);
            }
        }


        final IWidgetDrawer wDrawer = getWidgetDrawer(
            provider, wType, alarm, font, bgBitmap,
            AppSettings.is24TimeFormat(ctx), alarmImage,
            alarmFont, dateFont, useNextAlarm
        );
        // A null drawer means the provider and type pair is not handled, and the widget keeps its
        // previous view. A null bitmap likewise skips the update.
        if (wDrawer != null){
            final Bitmap wBitmap = wDrawer.createBitmap(alarm, false);
            // The wrapper's alarm id is -1 in next-alarm mode, so createRemoteViews never binds
            // taps to whichever alarm happens to be next. Example: a next-alarm widget that
            // currently shows alarm 7 opens the main screen rather than editing alarm 7.
            if (wBitmap != null)
                refreshWidget(new WBitmapWrapper(
                    provider,
                    widgetId,
                    wBitmap,
                    alarm != null && !useNextAlarm ?
                        alarm.getId() :
                        -1,
                    alarm != null ?
                        alarm.isActive() :
                        false,
                    wType,
                    wDrawer,
                    alarm
                ));

            // The drawer is released only after refreshWidget, because createRemoteViews calls
            // prepareWidget on this same drawer.
            wDrawer.release();
        }
    }

    private static IWidgetDrawer getWidgetDrawer(
        final String provider,
        final int wType,
        final Alarm alarm,
        final Typeface font,
        final Bitmap bgBitmap,
        final boolean is24TimeFormat,
        final Bitmap alarmImage,
        final Typeface alarmFont,
        final Typeface dateFont,
        final boolean useNextAlarm
    ){
        // Both 4x2 types choose the alarm drawer when the alarm is valid, with the last argument
        // true in next-alarm mode, and the plain clock drawer otherwise. A non-null dateFont
        // selects the form that draws a date. Any provider and type pair not listed falls through
        // to null.
        if(Widget4x2Provider.class.getName().equals(provider)){
            if (TYPE_4x2_CLOCK_ANALOG == wType){
                if (useNextAlarm && Alarm.isValidAlarm(alarm)){
                    // The analog drawers never receive dateFont itself. Its nullness only chooses
                    // between passing the date argument or null, or between the longer and shorter
                    // constructor.
                    if (null != dateFont)
                        return new WidgetAnalogAlarmDrawer4x2(
                            font, bgBitmap, is24TimeFormat, alarmImage,
                            is24TimeFormat, true
                        );
                    else
                        return new WidgetAnalogAlarmDrawer4x2(
                            font, bgBitmap, is24TimeFormat, alarmImage,
                            null, true
                        );
                }else if (Alarm.isValidAlarm(alarm)){
                    if (null != dateFont)
                        return new WidgetAnalogAlarmDrawer4x2(
                            font, bgBitmap, is24TimeFormat, alarmImage,
                            is24TimeFormat, false
                        );
                    else
                        return new WidgetAnalogAlarmDrawer4x2(
                            font, bgBitmap, is24TimeFormat, alarmImage
                        );
                }else{
                    if (null != dateFont)
                        return new WidgetAnalogDrawer4x2(
                            font, is24TimeFormat
                        );
                    else
                        return new WidgetAnalogDrawer4x2(
                            font
                        );
                }
            }


            if (TYPE_4x2_CLOCK_DIGITAL == wType){
                if (useNextAlarm && Alarm.isValidAlarm(alarm)){
                    // The digital alarm drawer gets alarmFont in the date-font slot too. Here it
                    // equals dateFont, because updateWidget reuses alarmFont for the date when
                    // both are needed.
                    if (null != dateFont)
                        return new WidgetDigitalAlarmDrawer4x2(
                            font, bgBitmap, is24TimeFormat, alarmImage,
                            alarmFont, alarmFont, true
                        );
                    else
                        return new WidgetDigitalAlarmDrawer4x2(
                            font, bgBitmap, is24TimeFormat, alarmImage,
                            alarmFont, null, true
                        );
                }else if (Alarm.isValidAlarm(alarm)){
                    if (null != dateFont)
                        return new WidgetDigitalAlarmDrawer4x2(
                            font, bgBitmap, is24TimeFormat, alarmImage, alarmFont, alarmFont, false
                        );
                    else
                        return new WidgetDigitalAlarmDrawer4x2(
                            font, bgBitmap, is24TimeFormat, alarmImage, alarmFont
                        );
                }else{
                    if (null != dateFont)
                        return new WidgetDigitalDrawer4x2(
                            font, bgBitmap, is24TimeFormat, dateFont
                        );
                    else
                        return new WidgetDigitalDrawer4x2(
                            font, bgBitmap, is24TimeFormat
                        );
                }
            }
        }else if (Widget2x1Provider.class.getName().equals(provider)){
            // The 2x1 clock gets the date drawer only when a date font was given, which matches
            // the instanceof test and cast in createRemoteViews.
            if (TYPE_2x1_CLOCK_DIGITAL == wType){
                if (null != dateFont)
                    return new WidgetDigitalDateDrawer2x1(
                        font, bgBitmap, is24TimeFormat, dateFont
                    );
                else
                    return new WidgetDigitalDrawer2x1(
                        font, bgBitmap, is24TimeFormat
                    );
            }


            // The 2x1 alarm drawer takes the alarm icon, which is null when updateWidget found no
            // alarm.
            if (TYPE_2x1_ALARM == wType){
                return new WidgetAlarmDrawer2x1(
                    font, bgBitmap, is24TimeFormat, alarmImage
                );
            }
        }

        return null;
    }


    private void refreshWidget(final WBitmapWrapper wBitmapWrapper) {
        // Pushes the built view for the wrapper's widget id; a null view leaves the widget as it
        // was.
        final AppWidgetManager widgetManager = AppWidgetManager.getInstance(ctx);

        if (widgetManager != null) {
            final RemoteViews remoteViews = createRemoteViews(ctx, wBitmapWrapper);
            if (null != remoteViews) {
                widgetManager.updateAppWidget(wBitmapWrapper.getWidgetId(), remoteViews);
            }
        }

        // The wrapper's bitmap reference is cleared in every case, so the wrapper does not hold it
        // once RemoteViews has it.
        wBitmapWrapper.setBitmap(null);
    }








    /*
     * Fake command
     */

    private static WidgetFakeService instance;

    /**
     * Entry point for all widget work. It builds the single instance on the first call, from that
     * caller's context, and handles the intent right away on the calling thread. Later calls reuse
     * the instance and use their context for nothing.
     */
    public static void sendFakeCommand(final Context context, final Intent intent) {
        if (instance == null)
            instance = new WidgetFakeService(context);

        // The returned start mode is not used here.
        instance.onHandleStart(intent, 0);
    }


    /**
     * Dispatches on the intent action. The two alarm-update actions swallow IllegalStateException
     * and still count as handled, so a failure there never leads to a full redraw. Only an unknown
     * action or a null intent triggers updateWidgets.
     */
    private int onHandleStart(final Intent intent, final int startId) {
        final boolean handled;
        if (null != intent) {
            final String action = intent.getAction();

            if (ACTION_NEW.equals(action)) {
                addNewWidget(intent.getExtras());
                handled = true;
            } else if (ACTION_UPDATE_ALARMS.equals(action)) {
                // The unchecked cast relies on the sender having put a List of Alarm under this
                // key. A missing extra gives null, which updateAlarmWidgets ignores.
                final List<Alarm> allAlarms =
                    (List<Alarm>)intent.getSerializableExtra(BUNDLE_WIDGET_ALARMS_LIST);
                try {
                    updateAlarmWidgets(allAlarms);
                } catch (IllegalStateException e) {
                }
                handled = true;
            } else if (ACTION_DELETE.equals(action)) {
                // Delete and update read the affected widget ids from the same id-array extra,
                // together with the provider class name.
                final int[] allRemovedWidgets = intent.getIntArrayExtra(BUNDLE_WIDGET_ALARM_IDS);
                deactivateWidgets(
                    intent.getStringExtra(BUNDLE_WIDGET_PROVIDER),
                    allRemovedWidgets
                );

                handled = true;
            } else if (ACTION_UPDATE.equals(action)) {
                final int[] allUpdateWidgets = intent.getIntArrayExtra(BUNDLE_WIDGET_ALARM_IDS);
                forceUpdateWidgets(
                    intent.getStringExtra(BUNDLE_WIDGET_PROVIDER),
                    allUpdateWidgets,
                    (List<Alarm>)intent.getSerializableExtra(
                        BUNDLE_WIDGET_ALARMS_LIST
                    )
                );
                handled = true;
            } else if (ACTION_RESTORED.equals(action)) {
                // Restore pairs old and new widget ids by position across two arrays.
                final int[] allRemovedWidgets = intent.getIntArrayExtra(BUNDLE_WIDGET_ALARM_IDS);
                final int[] allNewWidgets = intent.getIntArrayExtra(BUNDLE_WIDGET_ALARM_IDS_NEW);
                restoreWidgets(
                    allRemovedWidgets,
                    allNewWidgets,
                    intent.getStringExtra(BUNDLE_WIDGET_PROVIDER)
                );

                handled = true;
            } else if (ACTION_UPDATE_NEXT_ALARM.equals(action)) {
                final List<Alarm> allAlarms =
                    (List<Alarm>)intent.getSerializableExtra(BUNDLE_WIDGET_ALARMS_LIST);
                try {
                    updateNextAlarmWidgets(allAlarms);
                } catch (IllegalStateException e) {
                }
                handled = true;
            } else
                handled = false;
        } else
            handled = false;


        // The fallback redraws every widget of both providers and loads alarms itself when needed.
        if (!handled)
            updateWidgets();


        return Service.START_STICKY;
    }




    /*
     * Add Widget
     */

    private boolean addNewWidget(final Bundle extras) {
        // Stores a newly placed widget's settings from the bundle and draws it at once with the
        // bundle's alarm list; the bundle must be non-null. It returns false without storing
        // anything for a 2x1 alarm widget with no alarm id, or when the provider name is empty,
        // the id is 0 or the type is not positive.
        final String providerClass = extras.getString(BUNDLE_WIDGET_PROVIDER);
        final int wId = extras.getInt(BUNDLE_WIDGET_ID, 0);

        final int wType = extras.getInt(BUNDLE_WIDGET_TYPE, -1);
        int wAlarmId = extras.getInt(BUNDLE_WIDGET_ALARM_ID, -1);

        if (wAlarmId == -1 && wType == TYPE_2x1_ALARM)
            return false;
        else if (!TextUtils.isEmpty(providerClass) && 0 != wId && wType > 0) {
            final SharedPreferences wPrefs = AlarmPrefs.get(
                ctx, providerClass, Context.MODE_PRIVATE
            );

            // All keys are staged in one editor and committed before drawing, so later update
            // passes read the same settings.
            final Editor wPrefsEdit = wPrefs.edit();
            wPrefsEdit.putBoolean(getWidgetKey(WIDGET_IS_ACTIVE,wId), true);
            wPrefsEdit.putInt(getWidgetKey(WIDGET_TYPE,wId), wType);

            final boolean useNextAlarm;
            // A fixed alarm id and next-alarm mode exclude each other. With an id, the next-alarm
            // key is not written and reads back false; without one, the alarm-id key is not
            // written and reads back -1.
            if (wAlarmId != -1){
                wPrefsEdit.putInt(
                    getWidgetKey(WIDGET_ALARM_ID, wId), wAlarmId
                );
                useNextAlarm = false;
            }else{
                useNextAlarm = extras.getBoolean(
                    BUNDLE_WIDGET_HAS_NEXT_ALARM, false
                );
                wPrefsEdit.putBoolean(
                    getWidgetKey(WIDGET_HAS_NEXT_ALARM, wId),
                    useNextAlarm
                );
            }

            final boolean hasWidgetBg = extras.getBoolean(BUNDLE_WIDGET_HAS_BG, true);
            // Only the 4x2 digital clock stores its background flag. Other types read back the
            // default true in later passes, while this first draw uses the bundle's value.
            if (TYPE_4x2_CLOCK_DIGITAL == wType)
                wPrefsEdit.putBoolean(getWidgetKey(WIDGET_HAS_BG, wId), hasWidgetBg);

            final boolean showDate =
                extras.getBoolean(BUNDLE_WIDGET_HAS_DATE, false);
            wPrefsEdit.putBoolean(getWidgetKey(WIDGET_HAS_DATE, wId), showDate);

            Prefs.commit(wPrefsEdit, true);

            // The bundle's alarm list is used directly, with no loading. It may be null when
            // neither an alarm id nor next-alarm mode needs it.
            updateWidget(
                providerClass,
                wId,
                wType,
                wAlarmId,
                hasWidgetBg,
                showDate,
                useNextAlarm,
                (List<Alarm>)extras.getSerializable(BUNDLE_WIDGET_ALARMS_LIST)
            );

            return true;
        } else
            return false;
    }



    /*
     * Alarm Widget update
     */

    private void updateAlarmWidgets(List<Alarm> allAlarms) {
        // Nothing is redrawn for a null or empty list. Otherwise each provider redraws only the
        // widgets bound to an alarm in the list.
        if (null != allAlarms && allAlarms.size() > 0) {
            updateProviderAlarmWidgets(Widget4x2Provider.class, allAlarms);
            updateProviderAlarmWidgets(Widget2x1Provider.class, allAlarms);
        }
    }


    private void updateNextAlarmWidgets(final List<Alarm> allAlarms) {
        // Redraws only 4x2 widgets in next-alarm mode, using the given list and -1 as the alarm
        // id. 2x1 widgets and the other 4x2 widgets are left untouched, and inactive ones do not
        // get the placeholder here.
        final AppWidgetManager widgetManager = AppWidgetManager.getInstance(ctx);

        if (widgetManager != null) {
            final ComponentName providerName = new ComponentName(
                ctx, Widget4x2Provider.class
            );
            final int[] allWidgetIds = widgetManager.getAppWidgetIds(providerName);

            if (allWidgetIds != null) {
                final SharedPreferences wPrefs = AlarmPrefs.get(
                        ctx,
                        Widget4x2Provider.class.getName(),
                        Context.MODE_PRIVATE
                );

                for (int widgetId : allWidgetIds) {
                    final boolean isActive = wPrefs.getBoolean(
                        getWidgetKey(WIDGET_IS_ACTIVE, widgetId), false
                    );
                    final int wType = wPrefs.getInt(
                        getWidgetKey(WIDGET_TYPE, widgetId), -1
                    );
                    final boolean useNextAlarm = wPrefs.getBoolean(
                        getWidgetKey(WIDGET_HAS_NEXT_ALARM, widgetId), false
                    );

                    // A stored type of 0 passes this check, while updateWidgets and
                    // forceUpdateWidgets require a positive type.
                    if (isActive && useNextAlarm && wType >= 0) {
                        final boolean hasBgImage = wPrefs.getBoolean(
                            getWidgetKey(WIDGET_HAS_BG, widgetId), true
                        );
                        final boolean showDate = wPrefs.getBoolean(
                            getWidgetKey(WIDGET_HAS_DATE, widgetId), false
                        );

                        updateWidget(
                                Widget4x2Provider.class.getName(),
                            widgetId,
                            wType,
                            -1,
                            hasBgImage,
                            showDate,
                            useNextAlarm,
                            allAlarms
                        );
                    }
                }
            }
        }
    }




    /*
     * Restore Widgets
     */

    private void restoreWidgets(
            final int[] oldIds, final int[] newIds, final String provider
    ){
        final AppWidgetManager widgetManager = AppWidgetManager.getInstance(ctx);

        if(widgetManager == null) return;


        final SharedPreferences wPrefs = AlarmPrefs.get(ctx, provider, Context.MODE_PRIVATE);
        final Editor wPrefsEdit = wPrefs.edit();

        // oldIds and newIds are paired by index, so newIds needs at least as many entries as
        // oldIds.
        final int s = oldIds.length;
        // The old ids' keys are removed in the same editor before any copy is staged, so one
        // commit moves the settings even when a new id equals another entry's old id.
        for (int i = 0 ; i < s ; i++)
            deactivateWidget(wPrefsEdit, oldIds[i]);

        for (int i = 0 ; i < s ; i++){
            final int oldId = oldIds[i];
            final int newId = newIds[i];

            // wPrefs keeps returning the committed values while the removals are only staged in
            // the editor, so the old id's settings are still readable here. The flag and the type
            // are copied even when they are false or -1.
            final boolean isActive = wPrefs.getBoolean(getWidgetKey(WIDGET_IS_ACTIVE, oldId), false);
            wPrefsEdit.putBoolean(getWidgetKey(WIDGET_IS_ACTIVE, newId), isActive);

            final int wType = wPrefs.getInt(getWidgetKey(WIDGET_TYPE, oldId), -1);
            wPrefsEdit.putInt(getWidgetKey(WIDGET_TYPE, newId), wType);

            // The remaining keys are copied only for a configured widget, using the same defaults
            // the readers use.
            if(isActive && wType > 0){
                wPrefsEdit.putInt(
                    getWidgetKey(WIDGET_ALARM_ID, newId),
                    wPrefs.getInt(getWidgetKey(WIDGET_ALARM_ID, oldId), -1)
                );

                wPrefsEdit.putBoolean(
                    getWidgetKey(WIDGET_HAS_BG, newId),
                    wPrefs.getBoolean(getWidgetKey(WIDGET_HAS_BG, oldId), true)
                );

                wPrefsEdit.putBoolean(
                    getWidgetKey(WIDGET_HAS_DATE, newId),
                    wPrefs.getBoolean(getWidgetKey(WIDGET_HAS_DATE, oldId), false)
                );

                wPrefsEdit.putBoolean(
                    getWidgetKey(WIDGET_HAS_NEXT_ALARM, newId),
                    wPrefs.getBoolean(getWidgetKey(WIDGET_HAS_NEXT_ALARM, oldId), false)
                );
            }

            // From API level R on, each new id is marked restore-completed through its options.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                Bundle newOptions = new Bundle();
                newOptions.putBoolean(AppWidgetManager.OPTION_APPWIDGET_RESTORE_COMPLETED, true);
                widgetManager.updateAppWidgetOptions(newId, newOptions);
            }
        }


        // All staged removals and copies land together in this single commit.
        wPrefsEdit.commit();
    }






    /*
     * Update Widgets
     */

    private void forceUpdateWidgets(
        final String providerClass,
        final int[] allUpdateWidgets,
        List<Alarm> allAlarms
    ){
        // Redraws the listed widget ids of one provider with the alarm list from the intent,
        // without loading alarms, and gives the placeholder to unconfigured ids. Nothing happens
        // for an empty provider name or a null id array.
        if (!TextUtils.isEmpty(providerClass) && null != allUpdateWidgets) {
            final SharedPreferences wPrefs = AlarmPrefs.get(
                    ctx,
                    providerClass,
                    Context.MODE_PRIVATE
            );

            for (int widgetId : allUpdateWidgets) {
                final boolean isActive = wPrefs.getBoolean(
                    getWidgetKey(WIDGET_IS_ACTIVE, widgetId), false
                );
                // The type is read only for widgets flagged active; the others get -1 and the
                // placeholder.
                final int wType = isActive ?
                    wPrefs.getInt(getWidgetKey(WIDGET_TYPE, widgetId), -1) :
                    -1;

                if (isActive && wType > 0) {
                    final int alarmId = wPrefs.getInt(
                        getWidgetKey(WIDGET_ALARM_ID, widgetId), -1
                    );
                    final boolean hasBgImage = wPrefs.getBoolean(
                        getWidgetKey(WIDGET_HAS_BG, widgetId), true
                    );
                    final boolean showDate = wPrefs.getBoolean(
                        getWidgetKey(WIDGET_HAS_DATE, widgetId), false
                    );
                    final boolean useNextAlarm = wPrefs.getBoolean(
                        getWidgetKey(WIDGET_HAS_NEXT_ALARM, widgetId), false
                    );


                    updateWidget(
                        providerClass,
                        widgetId,
                        wType,
                        alarmId,
                        hasBgImage,
                        showDate,
                        useNextAlarm,
                        allAlarms
                    );
                }else{
                    final AppWidgetManager widgetManager = AppWidgetManager.getInstance(ctx);
                    if (widgetManager != null) {
                        widgetManager.updateAppWidget(
                                widgetId, getDefaultEmptyRemoteView(providerClass)
                        );
                    }
                }
            }
        }
    }




    /*
     * Utils methods
     */

    private static boolean containsId(final List<Alarm> allAlarms, final int id) {
        // Linear scan by alarm id: true on the first match, false for an empty list.
        for (Alarm anAlarm : allAlarms) {
            if (anAlarm.getId() == id)
                return true;
        }

        return false;
    }

    private void updateProviderAlarmWidgets(
        final Class<? extends AppWidgetProvider> widgetProvider,
        final List<Alarm> allAlarms
    ){
        // Redraws each widget of one provider that is bound to an alarm whose id occurs in
        // allAlarms. Example: with alarms 3 and 5 in the list, a widget bound to 5 is redrawn and
        // one bound to 8 is not. Active widgets with no listed alarm, including next-alarm ones,
        // keep their view; inactive ones get the placeholder.
        final AppWidgetManager widgetManager = AppWidgetManager.getInstance(ctx);
        if (widgetManager != null) {
            final ComponentName providerName = new ComponentName(ctx, widgetProvider);
            final int[] allWidgetIds = widgetManager.getAppWidgetIds(providerName);
            if (allWidgetIds != null) {
                final SharedPreferences wPrefs = AlarmPrefs.get(
                        ctx,
                        widgetProvider.getName(),
                        Context.MODE_PRIVATE
                );

                for (int widgetId : allWidgetIds) {
                    final boolean isActive = wPrefs.getBoolean(
                        getWidgetKey(WIDGET_IS_ACTIVE, widgetId), false
                    );
                    final int wType = isActive ?
                        wPrefs.getInt(getWidgetKey(WIDGET_TYPE, widgetId), -1) :
                        -1;

                    // A stored type of 0 also passes here, unlike the positive-type test in
                    // updateWidgets.
                    if (isActive && wType >= 0) {
                        final int alarmId = wPrefs.getInt(
                            getWidgetKey(WIDGET_ALARM_ID, widgetId), -1
                        );

                        if (alarmId != -1 && containsId(allAlarms, alarmId)) {
                            final boolean hasBgImage = wPrefs.getBoolean(
                                getWidgetKey(WIDGET_HAS_BG, widgetId), true
                            );
                            final boolean showDate = wPrefs.getBoolean(
                                getWidgetKey(WIDGET_HAS_DATE, widgetId), false
                            );

                            // Next-alarm mode is passed as false, so updateWidget looks the alarm
                            // up by its stored id.
                            updateWidget(
                                widgetProvider.getName(),
                                widgetId,
                                wType,
                                alarmId,
                                hasBgImage,
                                showDate,
                                false,
                                allAlarms
                            );
                        }
                    }else{
                        widgetManager.updateAppWidget(
                            widgetId, getDefaultEmptyRemoteView(widgetProvider.getName())
                        );
                    }
                }
            }
        }
    }

    private RemoteViews getDefaultEmptyRemoteView(final String providerClass){
        // Builds the placeholder for a widget with no usable settings: the launcher icon, and a
        // tap that opens the main screen. It has no extras to refresh, so only the mutability flag
        // is set, on API level S and later.
        final int gotoCenterPendingFlag;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            gotoCenterPendingFlag = PendingIntent.FLAG_IMMUTABLE;
        else gotoCenterPendingFlag = 0;


        // The 4x2 provider uses the plain analog layout even on large screens, with the toggle
        // hidden. Any other provider name gets the 2x1 layout.
        if(Widget4x2Provider.class.getName().equals(providerClass)){
            final RemoteViews remoteViews = new RemoteViews(ctx.getPackageName(),R.layout.widget_4x2_analog);
            remoteViews.setImageViewResource(R.id.w_img, R.mipmap.ic_launcher);

            // open the main screen
            final Intent i = new Intent(ctx, MainActivity.class);
            i.addFlags(
                Intent.FLAG_ACTIVITY_SINGLE_TOP |
                Intent.FLAG_INCLUDE_STOPPED_PACKAGES
            );

            remoteViews.setOnClickPendingIntent(
                R.id.w_img, PendingIntent.getActivity(ctx, -1, i, gotoCenterPendingFlag)
            );

            remoteViews.setViewVisibility(R.id.w_view, View.GONE);

            return remoteViews;
        }

        final RemoteViews remoteViews = new RemoteViews(ctx.getPackageName(),R.layout.widget_2x1);
        remoteViews.setImageViewResource(R.id.w_img, R.mipmap.ic_launcher);

        // open the main screen
        final Intent i = new Intent(ctx, MainActivity.class);
        i.addFlags(
            Intent.FLAG_ACTIVITY_SINGLE_TOP |
            Intent.FLAG_INCLUDE_STOPPED_PACKAGES
        );
        remoteViews.setOnClickPendingIntent( R.id.w_img,
                PendingIntent.getActivity(ctx, -1, i, gotoCenterPendingFlag)
        );

        return remoteViews;
    }


    private void deactivateWidgets(final String providerClass, final int[] allRemovedWidgets) {
        // Drops all stored keys for the given widget ids of one provider in a single commit. It
        // does nothing for an empty provider name or a null array.
        if (!TextUtils.isEmpty(providerClass) && null != allRemovedWidgets) {
            final SharedPreferences wPrefs = AlarmPrefs.get(
                    ctx,
                    providerClass,
                    Context.MODE_PRIVATE
            );
            final Editor wPrefsEdit = wPrefs.edit();

            for (int widgetId : allRemovedWidgets) {
                deactivateWidget(wPrefsEdit, widgetId);
            }

            Prefs.commit(wPrefsEdit, true);
        }
    }

    private void deactivateWidget(final Editor wPrefsEdit, final int id) {
        // Only stages removal of every per-widget key; nothing is written until the caller
        // commits. Afterwards the id reads as inactive, with default values.
        wPrefsEdit.remove(getWidgetKey(WIDGET_IS_ACTIVE, id));
        wPrefsEdit.remove(getWidgetKey(WIDGET_ALARM_ID, id));
        wPrefsEdit.remove(getWidgetKey(WIDGET_TYPE, id));
        wPrefsEdit.remove(getWidgetKey(WIDGET_HAS_BG, id));
        wPrefsEdit.remove(getWidgetKey(WIDGET_HAS_DATE, id));
        wPrefsEdit.remove(getWidgetKey(WIDGET_HAS_NEXT_ALARM, id));
    }

    private boolean hasActiveWidgets() {
        // Returns true as soon as any widget id of either provider has the active flag stored; the
        // type is not checked. A null manager gives false.
        final AppWidgetManager widgetManager = AppWidgetManager.getInstance(ctx);
        if (widgetManager == null) {
            return false;
        }

        // check 4 x 2
        final ComponentName providerName = new ComponentName(ctx, Widget4x2Provider.class);
        final int[] allWidgetIds = widgetManager.getAppWidgetIds(providerName);
        if (null != allWidgetIds) {
            final SharedPreferences wPrefs = AlarmPrefs.get(
                    ctx,
                    Widget4x2Provider.class.getName(),
                    Context.MODE_PRIVATE
            );

            for (int allWidgetId : allWidgetIds) {
                if (wPrefs.getBoolean(getWidgetKey(WIDGET_IS_ACTIVE, allWidgetId), false))
                    return true;
            }
        }


        // check 2 x 1
        final ComponentName providerName2x1 = new ComponentName(ctx, Widget2x1Provider.class);
        final int[] allWidgetIds2x1 = widgetManager.getAppWidgetIds(providerName2x1);
        if (null != allWidgetIds2x1) {
            final SharedPreferences wPrefs = AlarmPrefs.get(
                    ctx,
                    Widget2x1Provider.class.getName(),
                    Context.MODE_PRIVATE
            );

            for (int allWidgetId : allWidgetIds2x1) {
                if (wPrefs.getBoolean(getWidgetKey(WIDGET_IS_ACTIVE, allWidgetId), false)) {
                    return true;
                }
            }
        }

        return false;
    }





    /*
     * Bitmap Wrapper
     */

    private static class WBitmapWrapper {
        /**
         * Carries one rendered widget from updateWidget to createRemoteViews: its identity, the
         * bitmap, the tap-target alarm id and its state, the type, and the drawer that produced
         * the bitmap. Only the bitmap can be changed after construction, which lets refreshWidget
         * drop it after the push.
         */
        private String provider;
        private int widgetId;
        private Bitmap bitmap;
        /**
         * -1 in next-alarm mode or when no alarm was found, even when the alarm field below is
         * set.
         */
        private int alarmId;
        /**
         * The alarm's current state; createRemoteViews sends its inverse in the toggle extra.
         */
        private boolean isAlarmActive;
        private int type;
        /**
         * Kept so createRemoteViews can call prepareWidget on the same drawer before updateWidget
         * releases it.
         */
        public final IWidgetDrawer drawer;
        public final Alarm alarm;

        public WBitmapWrapper(
            final String provider,
            final int widgetId,
            final Bitmap bitmap,
            final int alarmId,
            final boolean isAlarmActive,
            final int type,
            final IWidgetDrawer drawer,
            final Alarm alarm
        ){
            this.drawer = drawer;
            this.alarm = alarm;
            this.provider = provider;
            this.widgetId = widgetId;
            this.bitmap = bitmap;
            this.alarmId = alarmId;
            this.isAlarmActive = isAlarmActive;
            this.type = type;
        }

        public int getAlarmId() {
            return alarmId;
        }

        public Bitmap getBitmap() {
            return bitmap;
        }

        public void setBitmap(Bitmap bitmap) {
            this.bitmap = bitmap;
        }

        public String getProvider() {
            return provider;
        }

        public int getType() {
            return type;
        }

        public int getWidgetId() {
            return widgetId;
        }

        public boolean isAlarmActive() {
            return isAlarmActive;
        }
    }
}
