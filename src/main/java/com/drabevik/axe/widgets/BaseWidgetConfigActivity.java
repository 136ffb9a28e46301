/*
 * Builds, entirely in code, the setup screen shown when a home-screen widget is placed: a preview
 * area at the top, a save button pinned to the bottom, and between them a scrolling list holding a
 * subclass-supplied customize section followed by one selectable row per alarm. onCreate reads the
 * widget id and either finishes or calls init, which builds the views and then asks the subclass
 * to draw the preview. Tapping a row toggles its radio button, whose change listener updates
 * widgetAlarmId and cbAlarm so that at most one alarm stays chosen, then redraws the preview if
 * onNewAlarmChosen allows. Save returns RESULT_OK only when the subclass's activateWidget
 * succeeds.
 */
package com.drabevik.axe.widgets;

import android.annotation.TargetApi;
import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.StateSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowInsets;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.lanrano.helper.EnvInfo;
import com.lanrano.helper.Res;
import com.lanrano.helper.ScreenInfo;
import com.drabevik.axe.R;
import com.drabevik.axe.alarms.Alarm;
import com.drabevik.axe.alarms.TheHive;
import com.drabevik.axe.controls.CustomSwitchFactory;
import com.drabevik.axe.settings.AppSettings;
import com.drabevik.axe.utils.AlarmWeekDay;
import com.drabevik.axe.utils.FontUtils;
import com.drabevik.axe.utils.Utils;
import com.drabevik.axe.views.AlarmListAdapter;
import com.drabevik.axe.views.BaseView;
import com.drabevik.controls.switches.SwitchButtonResources;

import java.util.List;

public abstract class BaseWidgetConfigActivity
        extends Activity
        implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    /**
     * View ids used both in the RelativeLayout rules built in init and to dispatch clicks in
     * onClick.
     */
    private static final int ID_PREVIEW = 31415901;
    protected static final int ID_BTN_OK = 31415902;
    private static final int ID_SEPARATOR = 31415903;

    /**
     * Every alarm row reuses these same ids; this works because rules and lookups only ever run
     * inside a single row.
     */
    private static final int ID_ROW_ONE = 314159100;
    private static final int ID_ROW_TWO = 314159101;
    private static final int ID_ROW_THREE = 314159102;
    private static final int ID_ROW_RB_ALARM = 314159103;

    /**
     * Starts at 0, which equals AppWidgetManager.INVALID_APPWIDGET_ID, so a launch without extras
     * ends in finish() in onCreate.
     */
    protected int widgetId = 0;
    /**
     * Id of the alarm chosen for the widget, or -1 when none is chosen; set by setNewAlarmChosen
     * and reset by clearChosenAlarm.
     */
    protected int widgetAlarmId = -1;
    /**
     * Radio button of the first alarm row built; it is only assigned while null, so later rows
     * never replace it.
     */
    protected CompoundButton cbFirstAlarm;
    /**
     * Checked radio button of the chosen alarm row, or null; setNewAlarmChosen unchecks it before
     * another one takes its place.
     */
    private CompoundButton cbAlarm;
    private FrameLayout preview;
    protected ImageView previewImage;
    protected boolean is24TimeFormat;
    private AlarmWeekDay[] weekDays;
    private LinearLayout alarmsLayout;
    private SwitchButtonResources sbr;
    private Res res;

    /**
     * Builds one alarm row: a radio button on the right, and on the left the time, the name and,
     * for non-timer alarms, the week days. Inactive alarms get dimmer colours.
     */
    private View createAlarmView(final Alarm alarm, final Res res, final int padding){
        boolean isActive = alarm.isActive();
        final int white = 0xFFC6C6C6;
        final int padd14 = padding;
        final int blue = 0xFF0A9DD0;
        final int grey = 0xFF4E4E4E;

        final LinearLayout.LayoutParams params_wm1_wm2 = new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT);


        RelativeLayout layout = new RelativeLayout(this);
        layout.setLayoutParams(params_wm1_wm2);
        layout.setPadding(padd14, padd14, padd14, padd14);
        // Row clicks go to onClick's default branch, which toggles this row's radio button.
        layout.setOnClickListener(this);
        layout.setFocusable(true);
        if(Utils.isMaterial()){
            Res.setBG(layout, Utils.createRippleDrawable(
                    new int[]{android.R.attr.state_enabled},
                    null,
                    new ShapeDrawable(new RectShape()),
                    0x3DFFFFFF
            ));
        }else{
            Res.setBG(layout, Utils.getSelectorDrawableWithPadding(0x88555555, 0x88555555,
                    padd14, padd14, padd14, padd14));
        }


        RadioButton rb = new RadioButton(this);
        rb.setId(ID_ROW_RB_ALARM);
        final RelativeLayout.LayoutParams rbLayout = new RelativeLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT
        );
        // The radio sits on the right edge, and the name line below is laid out LEFT_OF it.
        rbLayout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

        if(EnvInfo.getOSVersion() == 3){
            rbLayout.topMargin = res.s(15);
        }else{
            rbLayout.addRule(RelativeLayout.CENTER_VERTICAL);
        }
        rb.setLayoutParams(rbLayout);
        rb.setOnCheckedChangeListener(this);
        // The alarm id is stored as the tag; setNewAlarmChosen reads it back to tell rows apart,
        // since all their radio buttons share one view id.
        rb.setTag(alarm.getId());
        layout.addView(rb);

        if (cbFirstAlarm == null){
            cbFirstAlarm = rb;
        }

        RelativeLayout.LayoutParams layoutParams;
        TextView tw;

        layoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);

        tw = new TextView(this);
        tw.setId(ID_ROW_ONE);
        res.ts(tw, 24);
        tw.setLayoutParams(layoutParams);
        FontUtils.setTypeface(this, tw, 1);
        layout.addView(tw);
        tw.setText(AlarmListAdapter.getTimeString(this, alarm,  is24TimeFormat));
        tw.setTextColor(isActive ? white : grey);


        layoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        layoutParams.addRule(RelativeLayout.BELOW, ID_ROW_ONE);
        // LEFT_OF the radio button, together with single-line END ellipsizing, makes a long name
        // end in an ellipsis rather than run under the button.
        layoutParams.addRule(RelativeLayout.LEFT_OF, ID_ROW_RB_ALARM);


        tw = new TextView(this);
        tw.setId(ID_ROW_TWO);
        res.ts(tw, 17);
        tw.setLayoutParams(layoutParams);
        tw.setEllipsize(TextUtils.TruncateAt.END);
        tw.setSingleLine();
        FontUtils.setTypeface(this, tw, 1);
        layout.addView(tw);
        tw.setText(alarm.getName());
        tw.setTextColor(isActive ? blue : 0xFF0B4A62);

        // Timers get no third line, so their rows hold only the time and the name.
        if(!alarm.isTimer()){
            tw = new TextView(this);
            tw.setId(ID_ROW_THREE);
            FontUtils.setTypeface(this, tw, 1);



            layoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            res.ts(tw, 13);

            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            layoutParams.addRule(RelativeLayout.BELOW, ID_ROW_TWO);

            tw.setLayoutParams(layoutParams);
            layout.addView(tw);
            tw.setTextColor(isActive ? white : 0xFF4B5052);

            // Fills the text from weekDays, so init must have created that array before any row is
            // built.
            AlarmListAdapter.setDaysText(this, weekDays, tw, alarm);
        }

        return layout;
    }

    private void createAlarmsList(final List<Alarm> alarms, final LinearLayout mainList){
        final Res res = getRes();
        final int padd14 = res.s(14);
        final int padd9 = res.s(9);
        final int size1 = res.s(1);

        // A 1-unit divider follows every row, the last one included.
        for (Alarm alarm : alarms) {
            mainList.addView(createAlarmView(alarm, res, padd14));

            final View v = new View(this);
            v.setLayoutParams(new LinearLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT, size1));
            v.setPadding(padd9, 0, padd9, 0);
            v.setBackgroundColor(0xFF2A2A2A);
            mainList.addView(v);
        }
    }

    private View createSeparator(final int dsize){
        View sep = new View(this);
        sep.setLayoutParams(new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, dsize));
        sep.setBackgroundColor(0x22FFFFFF);
        return sep;
    }

    /**
     * If activateWidget returns false, the activity stays open and the RESULT_CANCELED set in
     * onCreate remains in place.
     */
    private void onOkBtnPressed(){
        if(activateWidget()){
            Intent resultValue = new Intent();
            resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
            setResult(RESULT_OK, resultValue);
            finish();
        }
    }

    /**
     * Keeps a single alarm selected. Example: alarm 5 is chosen and its row is tapped, so the
     * button turns unchecked, cbAlarm becomes null and widgetAlarmId becomes -1. If alarm 8 is
     * tapped instead, the button for 5 is unchecked, cbAlarm becomes 8's button and widgetAlarmId
     * becomes 8.
     */
    private void setNewAlarmChosen(final CompoundButton button){
        // The tag is always the Integer set in createAlarmView; a tag of -1 is ignored entirely.
        int pressedId = (Integer)button.getTag();
        if (pressedId != -1) {
            boolean isChecked = button.isChecked();
            if (isChecked) {
                if (cbAlarm != null) {
                    if (cbAlarm == button) {
                        isChecked = false;
                    }
                    // The listener is detached first so that unchecking the old button does not
                    // call back into this method.
                    cbAlarm.setOnCheckedChangeListener(null);
                    cbAlarm.setChecked(false);
                    cbAlarm.setOnCheckedChangeListener(this);
                    cbAlarm = null;
                }
            }else{
                if(cbAlarm == button){
                    cbAlarm = null;
                }
            }
            // A checked press is rejected when its id equals the one already in widgetAlarmId, and
            // widgetAlarmId is then reset to -1.
            if (isChecked && pressedId != widgetAlarmId) {
                widgetAlarmId = pressedId;
                cbAlarm = button;
            }else {
                widgetAlarmId = -1;
            }

            // Subclasses can return false from onNewAlarmChosen to skip the preview redraw.
            if(onNewAlarmChosen()){
                drawPreviewImage();
            }
        }
    }

    protected abstract boolean activateWidget();

    /**
     * Does the same silent uncheck as setNewAlarmChosen, but with no preview redraw; it does
     * nothing when no alarm is chosen.
     */
    protected void clearChosenAlarm(){
        if (cbAlarm != null) {
            cbAlarm.setOnCheckedChangeListener(null);
            cbAlarm.setChecked(false);
            cbAlarm.setOnCheckedChangeListener(this);
            cbAlarm = null;
            widgetAlarmId = -1;
        }
    }

    /**
     * The row sends its clicks to this activity. onClick's default branch searches the row for an
     * alarm radio button, so a row without one is left unchanged.
     */
    protected LinearLayout createCustomizeRow(final int rowId){
        LinearLayout option = new LinearLayout(this);
        option.setId(rowId);
        option.setLayoutParams(new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT));
        option.setOrientation(LinearLayout.HORIZONTAL);

        option.setOnClickListener(this);
        option.setFocusable(true);

        if(Utils.isMaterial()){
            Res.setBG(option, Utils.createRippleDrawable(
                    new int[]{android.R.attr.state_enabled},
                    null,
                    new ShapeDrawable(new RectShape()),
                    0x3DFFFFFF
            ));
        }else{
            Res.setBG(option, Utils.getSelectorDrawable(0x88555555, 0x88555555));
        }

        return option;
    }

    protected TextView createCustomizeText(final int stringId, final int padding){
        return createCustomizeText(getString(stringId), padding);
    }

    protected TextView createCustomizeText(final String label, final int padding){
        final Res res = getRes();
        TextView tw = new TextView(this);
        // Zero width with weight 1 lets the label take whatever horizontal space the row's other
        // children leave.
        tw.setLayoutParams(new LinearLayout.LayoutParams(
                0, LayoutParams.WRAP_CONTENT, 1.0f));
        tw.setText(label);
        tw.setPadding(0, padding, 0, padding);
        FontUtils.setTypeface(this, tw, 1);
        res.ts(tw, 18);
        tw.setTextColor(0xBBFFFFFF);
        return tw;
    }



    protected abstract void drawPreviewImage();

    protected abstract View getCustomizeView();


    /**
     * Created once and cached, so every builder method shares one instance.
     */
    protected Res getRes(){
        if(res == null){
            res = Utils.getRes(this);
        }
        return res;
    }

    /**
     * Built once and cached; onDestroy releases it and clears the field.
     */
    protected SwitchButtonResources getSwitchButtonResources(){
        if(sbr == null){
            sbr = CustomSwitchFactory.createCustomSwitchResources(getRes(), false);
        }
        return sbr;
    }



    /** Builds the configuration screen. */
    @SuppressWarnings("deprecation")
    protected void init() {

        // weekDays and is24TimeFormat must be set before the alarm rows are built, because
        // createAlarmView reads both.
        weekDays = AlarmWeekDay.createWeekArray(Utils.getShortWeekdays());
        is24TimeFormat = AppSettings.is24TimeFormat(this);

        final Res res = getRes();

        final RelativeLayout mainLayout = new RelativeLayout(this);
        mainLayout.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));


        setContentView(mainLayout);

        final int size1 = res.s(1);

        //PREVIEW
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                LayoutParams.MATCH_PARENT,
                res.s(170));
        // A fixed-height preview at the top; the image inside is centred by FrameLayout gravity.
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP);

        preview = new FrameLayout(this);
        preview.setId(ID_PREVIEW);
        preview.setLayoutParams(params);

        previewImage = new ImageView(this);
        previewImage.setLayoutParams(
                new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                        LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        preview.addView(previewImage);
        mainLayout.addView(preview);

        //PREVIEW SEPARATOR
        params = new RelativeLayout.LayoutParams(
                LayoutParams.MATCH_PARENT,
                size1);
        // The separator takes its own id because the scroll view is anchored BELOW it.
        params.addRule(RelativeLayout.BELOW, ID_PREVIEW);

        View sep = new View(this);
        sep.setId(ID_SEPARATOR);
        sep.setLayoutParams(params);
        sep.setBackgroundColor(0x22FFFFFF);
        mainLayout.addView(sep);

        //BUTTON
        params = new RelativeLayout.LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT);
        // The button is pinned to the bottom, and the scroll view is laid out ABOVE it, so the
        // list never covers it.
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

        final int padding15 = res.s(15);

        Button btnOk = new Button(this);
        btnOk.setId(ID_BTN_OK);
        btnOk.setLayoutParams(params);
        btnOk.setText(R.string.save);
        res.ts(btnOk, 22);
        btnOk.setTextColor(Color.WHITE);
        btnOk.setPadding(0, padding15, 0, padding15);
        FontUtils.setTypeface(this, btnOk, 1);
        btnOk.setGravity(Gravity.CENTER);
        btnOk.setOnClickListener(this);
        btnOk.setFocusable(true);



        if(Utils.isMaterial()){
            Res.setBG(btnOk, Utils.createRippleDrawable(
                    new int[]{android.R.attr.state_enabled},
                    new ColorDrawable(0xFF2581A8),
                    new ShapeDrawable(new RectShape()),
                    0x3DFFFFFF
            ));
        }else{
            // On older styles the button gets a state list. The first matching state wins, so
            // pressed is checked before focused, and the wildcard default must come last.
            StateListDrawable drawable = new StateListDrawable();

            ShapeDrawable def = new ShapeDrawable(new RectShape());
            def.getPaint().setColor(0xFF0099CB);
            def.setPadding(0, padding15, 0, padding15);

            ShapeDrawable focused = new ShapeDrawable(new RectShape());
            focused.getPaint().setColor(0xFF07B7E8);
            focused.setPadding(0, padding15, 0, padding15);

            ShapeDrawable pressed = new ShapeDrawable(new RectShape());
            pressed.getPaint().setColor(0xFF00ACE0);
            pressed.setPadding(0, padding15, 0, padding15);

            drawable.addState(new int[]{android.R.attr.state_pressed}, pressed);
            drawable.addState(new int[]{android.R.attr.state_focused}, focused);
            drawable.addState(StateSet.WILD_CARD, def);

            Res.setBG(btnOk, drawable);
        }
        mainLayout.addView(btnOk);


        //SCROLL VIEW
        final ScrollView sv = new ScrollView(this);

        params = new RelativeLayout.LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT);
        // Together these two rules fill the space between the top separator and the bottom button.
        params.addRule(RelativeLayout.BELOW, ID_SEPARATOR);
        params.addRule(RelativeLayout.ABOVE, ID_BTN_OK);

        sv.setLayoutParams(params);
        mainLayout.addView(sv);


        final LinearLayout main = new LinearLayout(this);
        main.setLayoutParams(new FrameLayout.LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT));

        main.setOrientation(LinearLayout.VERTICAL);

        sv.setBackgroundColor(0xB9000000);
        sv.addView(main);

        //	Customize:
        final int padding12 = res.s(12);

        TextView tw = new TextView(this);
        tw.setLayoutParams(new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT));
        tw.setText(getString(R.string.widget_customize).toUpperCase());
        FontUtils.setTypeface(this, tw, 1);
        res.ts(tw, 18);

        tw.setPadding(padding12, padding12, 0, padding12);
        tw.setTextColor(0xBBFFFFFF);
        tw.setBackgroundColor(0xAA000000);
        main.addView(tw);

        main.addView(createSeparator(size1));

        // addView rejects a child that already has a parent, so getCustomizeView must return a
        // view not attached anywhere else.
        main.addView(getCustomizeView());

        main.addView(createSeparator(size1));

        alarmsLayout = new LinearLayout(this);
        alarmsLayout.setLayoutParams(new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT));
        alarmsLayout.setOrientation(LinearLayout.VERTICAL);

        //	Alarms
        main.addView(alarmsLayout);

        tw = new TextView(this);
        tw.setLayoutParams(new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT));
        tw.setText(getString(R.string.widget_choose_alarm).toUpperCase());
        FontUtils.setTypeface(this, tw, 1);
        res.ts(tw, 18);

        tw.setPadding(padding12, padding12, 0, padding12);
        tw.setTextColor(0xBBFFFFFF);
        tw.setBackgroundColor(0xAA000000);
        alarmsLayout.addView(tw);

        alarmsLayout.addView(createSeparator(size1));

        final TheHive hive = TheHive.get();

        // With no alarms, a centred placeholder text is shown in place of rows, and cbFirstAlarm
        // stays null.
        if(hive.getAlarmsCount(this) == 0){
            tw = new TextView(this);
            tw.setLayoutParams(new LinearLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT,
                    LayoutParams.WRAP_CONTENT));
            tw.setText(R.string.no_results);
            tw.setTextColor(0xBBFFFFFF);
            tw.setGravity(Gravity.CENTER);
            FontUtils.setTypeface(this, tw, 1);
            res.ts(tw, 18);

            alarmsLayout.addView(tw);
        }else{
            createAlarmsList(hive.getAlarmsCopy(this), alarmsLayout);
        }

        // Called last so that subclasses drawing the preview find every view and field already set
        // up.
        drawPreviewImage();
        updateViewInsets(mainLayout);
    }

    @Override
    public void onCheckedChanged(CompoundButton button, boolean isChecked) {
        // Only alarm radio buttons carry this id; change events from other compound buttons fall
        // through the switch unhandled.
        final int id = button.getId();
        switch(id){
            case ID_ROW_RB_ALARM:
                setNewAlarmChosen(button);
                break;
        }
    }

    @Override
    public void onClick(View v) {
        final int id = v.getId();

        switch(id){
            case ID_BTN_OK:
                onOkBtnPressed();
                break;
            default:
                // Finds the radio button inside the tapped row. The toggle fires onCheckedChanged,
                // which does the actual selection.
                CompoundButton cb = (CompoundButton)v.findViewById(ID_ROW_RB_ALARM);
                if(cb != null){
                    cb.setChecked(!cb.isChecked());
                }
                break;
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        ScreenInfo.init(this);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // If extras exist but lack the id, the INVALID default makes the activity finish
            // below.
            widgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,
                    AppWidgetManager.INVALID_APPWIDGET_ID);
        }

        Intent resultValue = new Intent();
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        // RESULT_CANCELED is set before anything else, so leaving the screen without saving
        // reports a cancelled setup for this widget id.
        setResult(RESULT_CANCELED, resultValue);

        if (widgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish();
        }else{
            init();
        }
    }

    @Override
    protected void onDestroy(){
        // Releases the cached switch resources before the activity goes away.
        if(sbr != null){
            sbr.release();
            sbr = null;
        }
        super.onDestroy();
    }

    /**
     * Hook called after every selection change; returning true triggers drawPreviewImage.
     */
    protected boolean onNewAlarmChosen(){
        return true;
    }

    /**
     * Safe to call before init, since it does nothing while the alarm list does not exist yet.
     */
    protected void setAlarmListVisibility(final int visibility){
        if(alarmsLayout != null){
            alarmsLayout.setVisibility(visibility);
        }
    }

    @TargetApi(31)
    protected void updateViewInsets(final RelativeLayout container){
        // Only on API 31 and newer does the container get padding, from the tappable-element
        // insets and the display cutout. The insets are returned unconsumed, so child views still
        // receive them.
        if (Build.VERSION.SDK_INT >= 31) {
            container.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
                @Override
                public WindowInsets onApplyWindowInsets(final View v, final WindowInsets insets) {
                    BaseView.setContainerPadding(container, insets.getInsetsIgnoringVisibility(WindowInsets.Type.tappableElement()), insets.getDisplayCutout());
                    return insets;
                }
            });
        }
    }
}
