/*
 * Adapter that builds alarm list rows in code and binds each Alarm to them. When ListView passes
 * no recycled row, getView creates one with createAlarmLayout and caches its four child views in
 * an AlarmsUIHolder stored as the row's tag. Binding sets the time text, name, missed icon and
 * weekday text, with colours chosen by whether the alarm is active. Each bind of an active timer
 * row adds a RowHolderId to updateTimers for outside code to refresh. notifyDataSetChanged empties
 * that registry, and notifyIfNeeded swaps in a new list only when a field-by-field comparison
 * finds a difference.
 */
package com.drabevik.axe.views;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanrano.helper.EnvInfo;
import com.lanrano.helper.Res;
import com.drabevik.axe.R;
import com.drabevik.axe.alarms.Alarm;
import com.drabevik.axe.controls.CustomSwitchFactory;
import com.drabevik.axe.settings.AppSettings;
import com.drabevik.axe.utils.AlarmWeekDay;
import com.drabevik.axe.utils.FontUtils;
import com.drabevik.axe.utils.Utils;
import com.drabevik.axe.views.clocks.DigitalClockController;
import com.drabevik.controls.switches.SwitchButtonResources;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class AlarmListAdapter extends BaseAdapter {

    /**
     * Pairs a row's list position with its alarm id. It is set as the switch's tag so
     * checkedListener can tell which alarm was toggled, and it is also the entry type of
     * updateTimers.
     */
    public static class RowHolderId {
        private int position;
        private int alarmId;

        public RowHolderId(int position, int alarmId) {
            this.position = position;
            this.alarmId = alarmId;
        }

        public int getPosition() {
            return position;
        }

        public int getAlarmId() {
            return alarmId;
        }
    }



    /**
     * View holder kept in the row's tag, so a recycled row skips the findViewById lookups.
     */
    private static class AlarmsUIHolder{
        CompoundButton cs;
        TextView one;
        TextView two;
        TextView three;
    }

    /**
     * Fixed ids for the row's children. RelativeLayout rules and findViewById use them inside a
     * single row, so they only need to be distinct from one another.
     */
    public static final int ID_ROW_ONE = 314159100;
    public static final int ID_ROW_TWO = 314159101;
    public static final int ID_ROW_THREE = 314159102;
    public static final int ID_ROW_CHECK = 314159103;

    /**
     * ARGB colours. Each ON value is used when the alarm is active and each OFF value when it is
     * not.
     */
    public static final int COLOR_ROW_TIME_ON = 0xFFC6C6C6;
    public static final int COLOR_ROW_TIME_OFF = 0xFF4E4E4E;
    public static final int COLOR_ROW_NAME_ON = 0xFF0A9DD0;
    public static final int COLOR_ROW_NAME_OFF = 0xFF0B4A62;
    public static final int COLOR_ROW_WEEKDAY_ON = 0xFF3A3A3A;
    public static final int COLOR_ROW_WEEKDAY_OFF = 0xFF202425;
    public static final int COLOR_ROW_WEEKDAY_S_ON = 0xFFC6C6C6;
    public static final int COLOR_ROW_WEEKDAY_S_OFF = 0xFF4B5052;

    /**
     * Shown in the third line of an inactive timer row; an active one gets its text from outside
     * code.
     */
    public static final String DEFAULT_NO_TIME_TEXT = "00:00:00";

    private final Context context;
    private final Res res;
    private List<Alarm> alarms;
    private final CompoundButton.OnCheckedChangeListener checkedListener;
    private final AlarmWeekDay[] weekDays;
    private final int hPadding;
    private final int vPadding;
    private final boolean is24TimeFormat;
    /**
     * Filled during getView and emptied in notifyDataSetChanged. Every bind of an active timer
     * adds an entry, so binding the same position more than once adds duplicates until the next
     * clear.
     */
    private final List<RowHolderId> updateTimers = new ArrayList<RowHolderId>();
    /**
     * Size of the timer text box, measured lazily in createAlarmLayout; -1 means it has not been
     * measured yet.
     */
    private int timerTimeW = -1;
    private int timerTimeH = -1;

    private SwitchButtonResources sbr;


    /**
     * The list reference is stored as given, so remove and updateAlarmExecTime change the caller's
     * list directly.
     */
    public AlarmListAdapter(Context context, CompoundButton.OnCheckedChangeListener checkedListener, List<Alarm> alarms, Res res) {
        this.context = context;
        this.alarms = alarms;
        this.checkedListener = checkedListener;
        this.res = res;

        hPadding = res.s(5);
        vPadding = res.s(18);
        is24TimeFormat = AppSettings.is24TimeFormat(context);

        weekDays = AlarmWeekDay.createWeekArray(Utils.getShortWeekdays());
    }

    /**
     * Compares both lists position by position on id, hours, minutes, repeatability, execution
     * time and name, where two null names count as equal. The active flag, the missed state and
     * the timer type are not compared, so a change only to those does not trigger a refresh. Both
     * lists must be non-null.
     */
    private static boolean areListsIdentical(List<Alarm> l1, List<Alarm> l2) {
        final int s1 = l1.size();
        if(s1 != l2.size())return false;

        for(int i = 0; i < s1; i++) {
            Alarm a1 = l1.get(i);
            Alarm a2 = l2.get(i);

            if (a1.getId() != a2.getId() ||
                a1.getHours() != a2.getHours() ||
                a1.getMinutes() != a2.getMinutes() ||
                a1.getRepeatability() != a2.getRepeatability() ||
                a1.getExecutionTime() != a2.getExecutionTime()) {
                return false;
            }

            String n1 = a1.getName();
            String n2 = a2.getName();

            if ((n1 != null && n2 == null) ||
                (n1 == null && n2 != null) ||
                (n1 != null && n2 != null && !n1.equals(n2))) {
                return false;
            }
        }

        return true;
    }

    /**
     * Width is the widest clock symbol rounded to the nearest pixel, times 8 characters, the
     * length of DEFAULT_NO_TIME_TEXT. For example, a widest symbol of 9.4 px gives (int)(9.9) = 9,
     * so the width is 72. Height is the text size passed to the Paint.
     */
    private static int[] calcTimerTimeDim(Context c, Res res) {
        int[] dim = new int[2];

        Paint p = new Paint();
        p.setAntiAlias(true);
        p.setDither(true);
        p.setTypeface(FontUtils.getRobotoRegular(c));
        int s = res.s(16);
        p.setTextSize(s);
        dim[0] = ((int) (Utils.getMaxSymbolWidth(p, DigitalClockController.CLOCK_DIGITS) + 0.5f)) * 8;
        dim[1] = s;
            
        return dim;
    }

    /**
     * Switch on the right, first line at top left, second line below it and left of the switch,
     * third line below the second. Timer rows get a fixed-size third view so changing countdown
     * text does not resize the row. Because the layout depends on the alarm type, getItemViewType
     * keeps the two kinds in separate recycle pools.
     */
    private RelativeLayout createAlarmLayout(Context c, Res res, Alarm al) {
        final RelativeLayout layout = new RelativeLayout(c);

        layout.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
        layout.setPadding(hPadding, vPadding, hPadding, vPadding);

        final CompoundButton cs = createAlarmSwitch(c, res);

        cs.setId(ID_ROW_CHECK);
        layout.addView(cs);

        // widen the switch's touch area vertically to the full row padding
        layout.post(new Runnable() {
            @Override
            public void run() {
                Rect r = new Rect();

                // Runs after the layout pass has placed the switch, so getHitRect returns real
                // bounds; before layout it would not.
                cs.getHitRect(r);

                r.top -= vPadding;
                r.bottom += vPadding;

                layout.setTouchDelegate(new TouchDelegate( r , cs));
            }
        });

        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        TextView tv2 = new TextView(c);
        tv2.setId(ID_ROW_ONE);
        res.ts(tv2, 22);
        tv2.setLayoutParams(lp);
        FontUtils.setTypeface(c, tv2, Typeface.BOLD);
        layout.addView(tv2);

        lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        lp.addRule(RelativeLayout.BELOW, ID_ROW_ONE);
        // Keeps the name from running under the switch; together with the single line and end
        // ellipsis it truncates long names.
        lp.addRule(RelativeLayout.LEFT_OF, ID_ROW_CHECK);
        TextView tv = new TextView(c);
        tv.setId(ID_ROW_TWO);
        res.ts(tv, 17);
        tv.setLayoutParams(lp);
        tv.setEllipsize(TextUtils.TruncateAt.END);
        tv.setSingleLine();
        FontUtils.setTypeface(c, tv, Typeface.BOLD);
        layout.addView(tv);

        tv = new TextView(c);
        tv.setId(ID_ROW_THREE);
        FontUtils.setTypeface(c, tv, Typeface.BOLD);

        if (al.isTimer()) {
            res.ts(tv, 14);

            // Measured once and reused for every later timer row created by this adapter.
            if (timerTimeW < 1 || timerTimeH < 1) {
                int[] dim = calcTimerTimeDim(c, res);
                timerTimeW = dim[0];
                timerTimeH = dim[1];
            }

            lp = new RelativeLayout.LayoutParams(timerTimeW, timerTimeH);
        }else {
            lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

            res.ts(tv, 13);
        }

        lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        lp.addRule(RelativeLayout.BELOW, ID_ROW_TWO);
        tv.setLayoutParams(lp);
        layout.addView(tv);

        return layout;
    }

    /**
     * When getOSVersion is above 20 it tries the default switch from Utils. If none results, it
     * falls back to a custom switch built from the shared resources in sbr. Only when getOSVersion
     * returns exactly 3 does the switch get a fixed top margin instead of vertical centring.
     */
    private CompoundButton createAlarmSwitch(Context c, Res res) {
        CompoundButton cs = null;

        if (EnvInfo.getOSVersion() > 20) {
            cs = Utils.createDefaultSwitch(c, false);
        }

        if (cs == null) {
            cs = CustomSwitchFactory.createCustomSwitch(c, getSwitchButtonResources(res), false);
        }

        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

        if (EnvInfo.getOSVersion() == 3) {
            lp.topMargin = res.s(15);
        }else {
            lp.addRule(RelativeLayout.CENTER_VERTICAL);
        }

        cs.setLayoutParams(lp);

        return cs;
    }

    /**
     * Lets outside code register a row for timer updates, alongside the entries getView adds.
     */
    public void addUpdateTimerId(RowHolderId holder) {
        updateTimers.add(holder);
    }

    /**
     * Joins the day names with two spaces and returns two copies: [0] colours unselected days with
     * onC and [1] with offC. Days whose id bit is set in excl keep the TextView's own colour. For
     * names "Mo","Tu" the text is "Mo  Tu", spans are 0–2 and 4–6, and startPos grows by len + 2.
     * The offsets assume each element's toString() has the same length as getName().
     */
    private static SpannableString[] getAlarmDaysText(AlarmWeekDay[] weekDays, int excl, int offC, int onC) {
        final String str = TextUtils.join("  ", weekDays);
        SpannableString ss1 = new SpannableString(str);
        SpannableString ss2 = new SpannableString(str);

        SpannableString[] sss = new SpannableString[]{ss1, ss2};

        int startPos = 0;
        for (AlarmWeekDay awd : weekDays) {
            int len = awd.getName().length();

            if ((awd.getId() & excl) == 0) {
                FontUtils.colorText(ss2, offC, startPos, startPos + len);
                FontUtils.colorText(ss1, onC, startPos, startPos + len);
            }

            startPos += len + 2;
        }

        return sss;
    }

    @Override
    public int getCount() {
        return alarms.size();
    }

    @Override
    public Object getItem(int position) {
        return alarms.get(position);
    }

    @Override
    public long getItemId(int position) {
        return alarms.get(position).getId();
    }

    /**
     * Must stay within 0 .. getViewTypeCount() - 1: 0 for timers, 1 for clock alarms.
     */
    @Override
    public int getItemViewType(int position) {
        Alarm al = (Alarm) getItem(position);

        return al.isTimer() ? 0 : 1;
    }

    /**
     * Formats the alarm's hour and minute on today's calendar. In 12-hour mode, shh is the length
     * of the "h:mm" form and hDiff the full length, and the span between them is shrunk to 0.66.
     * For "7:05 AM - 7:35 AM": hDiff = 7, the span 4..7 is shrunk, startI = 10 skips " - ", endI =
     * 14, and 14..17 is shrunk. amPm is appended after the text and never resized.
     */
    public static SpannableString getAlarmTimeSS(Alarm alarm, boolean is24, String amPm) {
        int hDiff = -1;
        int shh = -1;

        final Calendar calendar = Calendar.getInstance();

        calendar.set(Calendar.HOUR_OF_DAY, alarm.getHours());
        calendar.set(Calendar.MINUTE, alarm.getMinutes());

        final String timeFormat = AppSettings.getTimeFormat(is24);
        String text = DateFormat.format(timeFormat, calendar.getTimeInMillis()).toString();

        if (!is24) {
            shh = DateFormat.format("h:mm", calendar.getTimeInMillis()).toString().length();
            hDiff = text.length();
        }

        if (alarm.isRangeAlarm()) {
            calendar.add(Calendar.MINUTE, alarm.getRangeMinutes());
            text = text + " - " + DateFormat.format(timeFormat, calendar.getTimeInMillis());
        }

        SpannableString ss;

        if (amPm != null) {
            ss = new SpannableString(text + amPm);
        }else {
            ss = new SpannableString(text);
        }

        if (shh > -1 && hDiff > -1 && shh < hDiff) {
            FontUtils.resizeText(ss, 0.66f, shh, hDiff);


            if (alarm.isRangeAlarm()) {
                final String sh2 = DateFormat.format("h:mm", calendar.getTimeInMillis()).toString();

                int startI = hDiff + 3;
                int endI = startI + sh2.length();
                hDiff = text.length();

                if (endI > -1 && endI < hDiff) {
                    FontUtils.resizeText(ss, 0.66f, endI, hDiff);
                }
            }
        }

        return ss;
    }

    /**
     * Created on first use and shared by all custom switches; release() frees it.
     */
    private SwitchButtonResources getSwitchButtonResources(Res res) {
        if (sbr == null) {
            sbr = CustomSwitchFactory.createCustomSwitchResources(res, false);
        }

        return sbr;
    }

    /**
     * For timers, repeatability 256 selects the "every" strings, and hours > 0 selects the strings
     * that show hours and minutes. Clock alarms use getAlarmTimeSS with no amPm suffix.
     */
    public static SpannableString getTimeString(Context context, Alarm alarm, boolean is24TimeFormat) {
        final StringBuilder sb = new StringBuilder();
        final int hours = alarm.getHours();
        final int minutes = alarm.getMinutes();

        if (alarm.isTimer()) {
            boolean isRepeat = alarm.getRepeatability() == 256;

            if (hours > 0) {
                if (isRepeat) {
                    String str = context.getString(R.string.every_hour_minutes_short, hours, minutes);
                    sb.append(str);
                }else {
                    String str = context.getString(R.string.hour_minutes_short, hours, minutes);
                    sb.append(str);
                }
            }else {
                if (isRepeat) {
                    String str = context.getString(R.string.every_minutes_short, minutes);
                    sb.append(str);
                }else {
                    String str = context.getString(R.string.minutes_short, minutes);
                    sb.append(str);
                }
            }

            return new SpannableString(sb.toString());
        } else {
            return AlarmListAdapter.getAlarmTimeSS(alarm, is24TimeFormat, null);
        }
    }

    /**
     * Repeat patterns with a fixed label show it upper-cased and clear the tag, so a recycled view
     * does not keep a stale pair. Any other pattern shows the coloured weekday list and stores
     * both variants in the tag: [0] for active, [1] for inactive.
     */
    public static void setDaysText(Context context, AlarmWeekDay[] weekDays, TextView tv, Alarm alarm) {
        boolean b = false;
        int repeatability = alarm.getRepeatability();

        if (Utils.isOneTimeAlarm(repeatability)) {
            CharSequence dow = context.getString(R.string.edit_repeat_once);
            dow = dow.toString().toUpperCase();

            tv.setText(dow);

            b = true;
        }else if (Utils.isWeekDaysAlarm(repeatability)) {
            CharSequence dow = context.getString(R.string.edit_repeat_wkd);
            dow = dow.toString().toUpperCase();

            tv.setText(dow);

            b = true;
        }else if (Utils.isWeekEndsAlarm(repeatability)) {
            CharSequence dow = context.getString(R.string.edit_repeat_wke);
            dow = dow.toString().toUpperCase();

            tv.setText(dow);

            b = true;
        }else if (Utils.isEveryDayAlarm(repeatability)) {
            CharSequence dow = context.getString(R.string.edit_repeat_everyday);
            dow = dow.toString().toUpperCase();

            tv.setText(dow);

            b = true;
        }

        if (!b) {
            boolean active = alarm.isActive();

            final SpannableString[] sss = getAlarmDaysText(weekDays, alarm.getRepeatability(), COLOR_ROW_WEEKDAY_OFF, COLOR_ROW_WEEKDAY_ON);
            tv.setTag(sss);
            tv.setText(active ? sss[0] : sss[1]);
        }else {
            tv.setTag(null);
        }

    }

    /**
     * Reuses the holder from a recycled row. Every view's state is reset on each bind because a
     * recycled row still shows the previous alarm's values.
     */
    @Override
    public View getView(int position, View row, ViewGroup parent) {
        Alarm alarm = (Alarm) getItem(position);
        AlarmsUIHolder uiHolder;

        if (row == null) {
            row = createAlarmLayout(context, res, alarm);

            uiHolder = new AlarmsUIHolder();
            uiHolder.cs = (CompoundButton) row.findViewById(ID_ROW_CHECK);
            uiHolder.one = (TextView) row.findViewById(ID_ROW_ONE);
            uiHolder.two = (TextView) row.findViewById(ID_ROW_TWO);
            uiHolder.three = (TextView) row.findViewById(ID_ROW_THREE);

            row.setTag(uiHolder);
        }else {
            uiHolder = (AlarmsUIHolder) row.getTag();
        }

        boolean active = alarm.isActive();

        // The listener is detached before setChecked, so setting the state in code does not fire
        // checkedListener.
        uiHolder.cs.setOnCheckedChangeListener(null);
        uiHolder.cs.setChecked(active);
        // Fresh tag on each bind, so the listener sees this row's current position and alarm id
        // rather than the recycled row's.
        uiHolder.cs.setTag(new RowHolderId(position, alarm.getId()));
        uiHolder.cs.setOnCheckedChangeListener(checkedListener);

        SpannableString ssTime = getTimeString(context, alarm, is24TimeFormat);

        uiHolder.one.setText(ssTime);
        uiHolder.one.setTextColor(active ? COLOR_ROW_TIME_ON : COLOR_ROW_TIME_OFF);

        uiHolder.two.setText(alarm.getName());
        uiHolder.two.setTextColor(active ? COLOR_ROW_NAME_ON : COLOR_ROW_NAME_OFF);
        if (alarm.isMissed()) {
            Drawable rc = res.getDrawable(R.drawable.red_clock);
            uiHolder.two.setCompoundDrawablesWithIntrinsicBounds(rc, null, null, null);
            uiHolder.two.setCompoundDrawablePadding(hPadding);
        }else {
            // Clears the icon a recycled row may still hold from a missed alarm.
            uiHolder.two.setCompoundDrawables(null, null, null, null);
            uiHolder.two.setCompoundDrawablePadding(0);
        }

        uiHolder.three.setTextColor(active ? COLOR_ROW_WEEKDAY_S_ON : COLOR_ROW_WEEKDAY_S_OFF);

        if (alarm.isTimer()) {
            if (active) {
                // The third line is left for the registered updater to fill; inactive timers show
                // the default text instead.
                updateTimers.add(new RowHolderId(position, alarm.getId()));
            }else {
                uiHolder.three.setText(DEFAULT_NO_TIME_TEXT);
            }
        }else {
            setDaysText(context, weekDays, uiHolder.three, alarm);
        }


        return row;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    /**
     * Relies on alarm ids being unique within the list, since getItemId returns them.
     */
    @Override
    public boolean hasStableIds() {
        return true;
    }

    /**
     * Positions may shift after a data change, so the registry is emptied and refilled as rows are
     * bound again.
     */
    @Override
    public void notifyDataSetChanged() {
        updateTimers.clear();
        super.notifyDataSetChanged();
    }

    /**
     * Replaces the list reference only when the comparison finds a difference, so an equal list is
     * ignored.
     */
    public void notifyIfNeeded(List<Alarm> newList) {
        if (!areListsIdentical(alarms, newList)) {
            alarms = newList;
            notifyDataSetChanged();
        }
    }

    /**
     * Frees the shared switch resources; a later custom switch would create them again.
     */
    public void release() {
        if (sbr != null) {
            sbr.release();
            sbr = null;
        }
    }

    /**
     * Removes only the first alarm with that id from the held list, then refreshes; an unknown id
     * does nothing.
     */
    public void remove(int alarmId) {
        int i = -1;

        for (int j = 0; j < alarms.size(); j++) {
            if (alarms.get(j).getId() == alarmId) {
                i = j;
                break;
            }
        }

        if (i > -1) {
            alarms.remove(i);
            notifyDataSetChanged();
        }
    }

    /**
     * Removes only the first matching entry; duplicates added by repeated binds remain.
     */
    public void removeUpdateTimer(int alarmId) {
        int i = -1;

        for (int j = 0; j < updateTimers.size(); j++) {
            if (updateTimers.get(j).alarmId == alarmId) {
                i = j;
                break;
            }
        }

        if (i > -1) {
            updateTimers.remove(i);
        }
    }

    /**
     * Updates the alarm in place without notifying, so the rows show the change only on their next
     * bind.
     */
    public void updateAlarmExecTime(int alarmId, long dataLong) {
        for (Alarm a : alarms) {
            if (a.getId() == alarmId) {
                a.setExecutionTime(dataLong);
                break;
            }
        }
    }

    /**
     * Returns the internal list itself, so changes made by the caller change the adapter's
     * registry.
     */
    public List<RowHolderId> getUpdateTimers() {
        return updateTimers;
    }

    public int getUpdateTimersCount(){
        return updateTimers.size();
    }

}
