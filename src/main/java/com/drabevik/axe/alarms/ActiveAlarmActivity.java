/*
 * Shows the full-screen ringing alarm. onCreate wakes the device, builds an ActiveAlarmView and
 * registers for hide, screen-off and screen-light broadcasts. Each onResume reads alarm ids from
 * the launching intent, rebuilds the view when the set changes, and finishes when nothing is
 * ringing. The snooze and stop paths update TheHive, reschedule the next alarm, save alarms on a
 * background thread, refresh widgets, stop ActiveAlarmService and close the screen. hwBehavior
 * decides whether the volume keys and screen-off snooze (0), stop (1) or do nothing (2).
 */
package com.drabevik.axe.alarms;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.lanrano.helper.EnvInfo;
import com.lanrano.helper.HN;
import com.lanrano.helper.Res;
import com.lanrano.helper.ScreenInfo;
import com.drabevik.axe.Config;
import com.drabevik.axe.settings.AppSettings;
import com.drabevik.axe.settings.SaveAlarmsThread;
import com.drabevik.axe.utils.AlarmPrefs;
import com.drabevik.axe.utils.AlarmWakeupDevice;
import com.drabevik.axe.utils.Utils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * Handler messages are forwarded to the view through onHNMessage, and in-app broadcasts arrive
 * through onReceive.
 */
public class ActiveAlarmActivity extends Activity implements HN.HNCallback, SimpleReceiver.ISimpleReceiverCB {
    private ActiveAlarmView container;
    private HN handler;
    private Res res;

    private AlarmWakeupDevice wakeUpDevice;

    private SimpleReceiver simpleReceiver;

    /**
     * True only between onResume and onPause; the view reads it through isLive().
     */
    private boolean isLive = false;

    /**
     * Read once in onCreate, so a settings change takes effect only when the activity is next
     * created.
     */
    private int hwBehavior = 0;
    /**
     * Ids of the alarms on screen. The intent extras replace the set in getAlarms(Intent), and
     * snoozeAlarm shrinks it one id at a time. An empty set means there is nothing to show.
     */
    private final HashSet<Integer> currentAlarmIds = new HashSet<Integer>();

    /**
     * Set after INTENT_SCREENLIGHT_ON clears the window flags. The next onResume consumes it once
     * and adds the lock-screen and keep-on flags back.
     */
    private boolean setShowOnLOckScreenFlag = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ScreenInfo.init(this);
        if (!ScreenInfo.isTablet()) setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setVolumeControlStream(Config.DEFAULT_AUDIO_STREAM);
        handler = new HN(this);
        container = new ActiveAlarmView(this);
        container.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Opaque black at the top and bottom edges. Inward it fades to 0xE1 (about 88% alpha) and
        // then to 0xCC (80%) in the middle.
        GradientDrawable bg = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{0xFF000000, 0xE1000000, 0xCC000000, 0xE1000000, 0xFF000000});
        bg.setGradientType(GradientDrawable.LINEAR_GRADIENT);
        Res.setBG(container, bg);
        setContentView(container);
        hwBehavior = AppSettings.getHWButtonsAction(AlarmPrefs.get(this));
        wakeUpDevice = new AlarmWakeupDevice();
        boolean wakeDevice = wakeUpDevice.wakeDeviceWithFlags(this);
        simpleReceiver = new SimpleReceiver(this);
        SimpleActivityServiceBroadcast.get(this).registerReceiver(simpleReceiver, "com.drabevik.axe.INTENT_HIDE_UI", "com.drabevik.axe.INTENT_SCREEN_OFF", "com.drabevik.axe.INTENT_SCREENLIGHT_ON");
        // The older wake path runs only when the flag-based wake reports failure.
        if (!wakeDevice) wakeUpDevice.wakeDeviceDeprecated(this);
    }
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (container != null) container.onChangeOrientation(newConfig);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so the following onResume sees the new alarm ids.
        setIntent(intent);
    }

    @Override
    protected void onPause() {
        isLive = false;
        container.onPause();
        super.onPause();
    }
    @Override
    protected void onResume() {
        super.onResume();
        isLive = true;
        container.onResume();
        List<Integer> alarmIDs = null;
        Intent intent = getIntent();
        Bundle extras = null;
        if (intent != null) extras = intent.getExtras();
        if (extras != null) alarmIDs = extras.getIntegerArrayList("com.drabevik.alarmids");
        // A refresh is needed when the extras carry ids that differ from those already shown.
        boolean refresh = checkNewAlarms(alarmIDs);
        // No alarms are shown and no new ids arrived, for example on a resume after the intent was
        // cleared, so the sound is stopped and the screen closes.
        if (currentAlarmIds.size() == 0 && !refresh){
            killSoundService();
            finish();
            return;
        }
        if (refresh){
            // The Runnable captures the local intent, so the setIntent(null) below does not affect
            // it. getAlarms(intent) also replaces currentAlarmIds before the layout is built.
            handler.post(new Runnable() {
                public void run() {
                    List<Alarm> a = getAlarms(intent);
                    container.initLayout(a);

                }
            });
        }

        // Clearing the intent means a later resume finds no extras. checkNewAlarms then returns
        // false, and the existing currentAlarmIds keep the screen open.
        handler.postDelayed(new Runnable() {
            public void run() {
                setIntent(null);
            }
        }, 100L);

        if (setShowOnLOckScreenFlag){
            setShowOnLOckScreenFlag = false;
            try{
                // The flag is read by reflection. Any failure is swallowed and the window is left
                // unchanged.
                Field showOnLockedField = WindowManager.LayoutParams.class.getDeclaredField("FLAG_SHOW_WHEN_LOCKED");
                int showOnLockedValue = showOnLockedField.getInt(null);
                Window wind = getWindow();
                wind.addFlags(showOnLockedValue | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }catch(Throwable ignore){}
        }

        // Starts the intent that AlarmsReceiver left pending when exact alarms cannot be
        // scheduled, then clears it so it starts only once. From Android O onward a foreground
        // service start is required.
        if (AlarmsReceiver.noPermissionsAlarmIntent != null && !AlarmUtils.canScheduleExactAlarms(this)){
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) startForegroundService(AlarmsReceiver.noPermissionsAlarmIntent);
            else startService(AlarmsReceiver.noPermissionsAlarmIntent);
            AlarmsReceiver.noPermissionsAlarmIntent = null;
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus){
            handler.post(new Runnable() {
                public void run() {
                    // Announces with id 0 that the alarm screen has gained focus.
                    SimpleActivityServiceBroadcast.get(ActiveAlarmActivity.this).sendBroadcast("com.drabevik.axe.INTENT_ACTIVE_SCREEN_ON", 0);
                }
            });
        }
    }

    @Override
    protected void onDestroy() {
        if (simpleReceiver != null){
            SimpleActivityServiceBroadcast.get(this).unregisterReceiver(simpleReceiver);
            simpleReceiver = null;
        }
        container.onDestroy();
        wakeUpDevice.release();
        super.onDestroy();
    }

    @Override
    public void onHNMessage(Message msg, int calledFromFlag) {
        if (container!= null) container.onHNMessage(msg, calledFromFlag);
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean noMoreCallbacks = false;
        // When EnvInfo reports a version below 5, the first Back press is consumed.
        if (EnvInfo.getOSVersion() < 5 && keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            noMoreCallbacks = true;
        }
        return noMoreCallbacks ? true : super.onKeyDown(keyCode, event);
    }
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Both the down and the up events of the volume keys are swallowed, but they act only on
        // ACTION_UP, so one press snoozes or stops once. With hwBehavior 2 the keys fall through
        // to normal volume handling.
        if (hwBehavior != 2){
            int action;
            int keyCode = event.getKeyCode();
            switch (keyCode) {
                case KeyEvent.KEYCODE_VOLUME_UP:
                case KeyEvent.KEYCODE_VOLUME_DOWN:
                    action = event.getAction();
                    if (action == KeyEvent.ACTION_UP) {
                        switch (hwBehavior) {
                            case 0:
                                snoozeAllAlarms();
                                break;
                            case 1:
                                stopAlarms();
                                break;
                        }
                    }
                    return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public void onReceive(String type, int id) {
        if ("com.drabevik.axe.INTENT_HIDE_UI".equals(type)) finish();
        else if ("com.drabevik.axe.INTENT_SCREEN_OFF".equals(type)){
            // Turning the screen off acts like a volume key. Value 2 has no case, so nothing
            // happens.
            switch (hwBehavior) {
                case 0:
                    snoozeAllAlarms();
                    break;
                case 1:
                    stopAlarms();
                    break;
            }
        }else if ("com.drabevik.axe.INTENT_SCREENLIGHT_ON".equals(type) && EnvInfo.getOSVersion() > 4 && wakeUpDevice != null){
            wakeUpDevice.clearWindowFlags(this);
            setShowOnLOckScreenFlag = true;
        }
    }

    /* PRIVATE METHODS */

    private boolean checkNewAlarms(List<Integer> alarmIDs){
        // Returns true when the incoming list is non-empty and its size differs from the current
        // set, or when it holds an id not yet shown. With current {3,5}: [5] gives true (sizes
        // differ), [5,3] gives false, and null or [] gives false.
        if (alarmIDs != null){
            if (alarmIDs.size() != currentAlarmIds.size() && alarmIDs.size() > 0) return true;
            else{
                for (Integer anID : alarmIDs) {
                    if (!currentAlarmIds.contains(anID)) return true;
                }
            }
        }
        return false;
    }
    /**
     * Replaces currentAlarmIds only when the intent has extras. Otherwise the current set is kept
     * and reused.
     */
    private List<Alarm> getAlarms(Intent inte){
        Bundle extra = null;
        if (inte != null) extra = inte.getExtras();
        if (extra != null) {
            List<Integer> aIDs = extra.getIntegerArrayList("com.drabevik.alarmids");
            currentAlarmIds.clear();
            for (Integer aID : aIDs) currentAlarmIds.add(aID);
        }
        return getAlarms(currentAlarmIds);
    }
    /**
     * Filters a copy of TheHive's alarms by id. Ids with no matching alarm are silently dropped.
     */
    private List<Alarm> getAlarms(HashSet<Integer> aIDS) {
        List<Alarm> alarms = TheHive.get().getAlarmsCopy(this);
        List<Alarm> curAlarms = new ArrayList<Alarm>();
        for (Alarm a : alarms) if (aIDS.contains(a.getId())) curAlarms.add(a);
        return curAlarms;
    }
    /**
     * Rescheduling, saving and widget updates run only if at least one alarm was snoozed, that is
     * when snoozeAlarm returned non-null. The sound is stopped and the screen closed either way.
     */
    private void snoozeAllAlarms() {
        boolean snoozed = false;
        List<Integer> widgetIds = new ArrayList<Integer>();
        for (Integer aId : currentAlarmIds) {
            Alarm a = TheHive.get().snoozeAlarm(this, aId);
            if (a != null) {
                if (a.isInWidget()) widgetIds.add(aId);
                snoozed = true;
            }
        }

        if (snoozed) {
            AlarmUtils.setNextAlarm(this, true, null);
            new SaveAlarmsThread(this, TheHive.get().getAlarmsCopy(this)).start();
            int wLen = widgetIds.size();
            if (wLen > 0) {
                int[] w = new int[wLen];
                // Unboxes the collected ids into the int[] that notifyAlarmWidgets expects.
                for (int i = 0; i < wLen; i++) w[i] = widgetIds.get(i).intValue();
                Utils.notifyAlarmWidgets(this, w);
            }
            Utils.notifyThirdPartyWidgets(this, null);
        }
        killSoundService();
        finish();
    }

    private void killSoundService(){
        Intent i = new Intent(this, ActiveAlarmService.class);
        stopService(i);
    }

    /* PUBLIC METHODS */

    public boolean isLive() { return isLive; }

    /**
     * Created lazily on first use and cached afterwards.
     */
    public Res getRes(){
        if (res == null) res = Utils.getRes(this);
        return res;
    }

    /**
     * Delayed messages come back through onHNMessage to the view. removeMessagesFromHandler
     * cancels those not yet delivered.
     */
    public void sendMessagesToHandler(int msgId, Object obj, long delayMillis){
        Message msg = handler.obtainMessage(msgId, obj);
        handler.sendMessageDelayed(msg, delayMillis);
    }
    public void removeMessagesFromHandler(int msgId) { handler.removeMessages(msgId); }

    /**
     * A null result from TheHive leaves everything unchanged. When other alarms are still ringing,
     * the snoozed id is broadcast and removed, and the view is rebuilt from the remaining ids.
     * Otherwise the sound is stopped and the screen closes.
     */
    public void snoozeAlarm(int id) {
        Alarm a = TheHive.get().snoozeAlarm(this, id);
        if (a != null) {
            AlarmUtils.setNextAlarm(this, true, null);
            new SaveAlarmsThread(this, TheHive.get().getAlarmsCopy(this)).start();
            if (a.isInWidget()) Utils.notifyAlarmWidgets(this, new int[]{id});
            Utils.notifyThirdPartyWidgets(this, null);
            if (currentAlarmIds.size() > 1) {
                SimpleActivityServiceBroadcast.get(this).sendBroadcast("com.drabevik.axe.INTENT_SNOOZE_ALARM", id);
                currentAlarmIds.remove(id);
                container.initLayout(getAlarms(currentAlarmIds));
            }else {
                killSoundService();
                finish();
            }
        }
    }
    /**
     * Leaves alarm state in TheHive untouched. It only stops the sound service and closes the
     * screen.
     */
    public void stopAlarms() {
        killSoundService();
        finish();
    }
    @Override
    public void onBackPressed() { /* back key is ignored while the alarm is shown */ }
}
