/*
 * Runs the main screen of an alarm app: a full-screen RelativeLayout that holds a clock drawn by
 * one of four IClockController implementations, picked by the stored clock type. It also holds two
 * corner buttons that open the alarm list and settings, an optional next-alarm row with a text and
 * an activation switch, and a brightness overlay driven by touch. onBuildInterface builds the
 * buttons first and then the clock. onSizeChanged decides, and caches per size, whether the layout
 * has room for the next-alarm row, and showNextAlarm and populateNextAlarm create or refresh that
 * row. Handler messages hide the buttons after inactivity and tick timer countdowns once a second,
 * and onResume and onPause start and stop those messages, the time broadcast receiver and
 * keep-screen-on. When ScreenInfo.getSize() is 4, a translucent freeze layer covers the view
 * instead of hiding it while another screen is shown.
 */
package com.drabevik.axe.views;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.graphics.drawable.shapes.RectShape;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.DisplayCutout;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.PinkiePie;
import com.lanrano.ads.AdsManager;
import com.lanrano.helper.EnvInfo;
import com.lanrano.helper.Prefs;
import com.lanrano.helper.Res;
import com.lanrano.helper.ScreenInfo;
import com.drabevik.axe.MainActivity;
import com.drabevik.axe.R;
import com.drabevik.axe.alarms.Alarm;
import com.drabevik.axe.alarms.TheHive;
import com.drabevik.axe.controls.CustomSwitchFactory;
import com.drabevik.axe.screen.BrightnessController;
import com.drabevik.axe.screen.BrightnessTouchController;
import com.drabevik.axe.settings.AppSettings;
import com.drabevik.axe.utils.AlarmPrefs;
import com.drabevik.axe.utils.FontUtils;
import com.drabevik.axe.utils.Utils;
import com.drabevik.axe.views.clocks.DarkAnalogClockDrawer;
import com.drabevik.axe.views.clocks.DarkDigitalClock;
import com.drabevik.axe.views.clocks.IClockController;
import com.drabevik.axe.views.clocks.IClockHolder;
import com.drabevik.axe.views.clocks.LightAnalogClockDrawer;
import com.drabevik.axe.views.clocks.LightDigitalClock;
import com.drabevik.rater.Rater;

import java.lang.ref.WeakReference;
import java.util.Calendar;

public class MainScreenView extends BaseView implements View.OnClickListener, CompoundButton.OnCheckedChangeListener, IClockHolder {
    /**
     * View ids that onClick and findViewById use to tell the corner buttons and the next-alarm
     * row's children apart; they only need to be unique within this layout.
     */
    private final static int ID_VIEW_ALARMS = 31415901;
    private final static int ID_VIEW_SETTINGS = 31415902;
    private final static int ID_NEXT_ALARM_SWITCH = 31415904;
    private final static int ID_NEXT_ALARM_TEXT = 31415905;
    
    /**
     * Delay before message 120 fades the corner buttons out. handleAnyTouch removes and re-posts
     * that message on every touch, so the buttons hide 10 seconds after the last touch.
     */
    private final static int HIDE_BUTTONS_DELAY = 10000;///10sec
    
    /**
     * Prefix for per-size cache keys in the version preferences. onSizeChanged appends
     * width_height, e.g. "vp_hna_1080_1920", and stores the 1 or 0 returned by
     * calculateHasRoomForNextAlarm.
     */
    private final static String VERPREF_HAS_NEXT_ALARM = "vp_hna_";
    
    /**
     * hasNextAlarm stays -1 until onSizeChanged first runs, then holds 1 when the layout has room
     * for the next-alarm row and 0 otherwise; every path that shows the row first checks that it
     * is positive.
     */
    private int clockType, hasNextAlarm = -1;
    /**
     * isFrozen tracks whether the freeze layer covers this view. hasAnimatedClock lets
     * onClockReadyToDraw run the intro animation once per resume. hasCheckedForNextAlarm is set by
     * onBuildInterface so the following onResume skips its deferred showNextAlarm, and onResume
     * clears it afterwards.
     */
    private boolean showNextAlarmPref = false, isFrozen = false,
            hasAnimatedClock = false, hasCheckedForNextAlarm = false;
    
    private ImageView btnAlarms;
    private ImageView btnSettings;
    private IClockController clockController;
    private View freezeLayer;
    private RelativeLayout nextAlarmView;
    /**
     * Brightness overlay, added to the layout together with the clock and removed with it;
     * onTouchEvent passes gestures to it through tvTouchController.
     */
    private BrightnessController tvBrightness;
    private BrightnessTouchController tvTouchController;
    
    /**
     * Last size seen by onSizeChanged, -1 before the first layout. buildClockInterface hands these
     * to a clock built later, so the clock can lay out without waiting for a new size event.
     */
    private int savedW = -1;
    private int savedH = -1;
    /**
     * Number of corner-button fades still running. While any run, hasHideBtnAnimations blocks new
     * fades, so a hide and a show never overlap on the same button.
     */
    private int hideBtnAnimationCount = 0;
    private boolean hasHideBtnAnimations = false;
    
    public MainScreenView(Context context) {
        super(context);
    }

    @Override
    public int getViewTypeId() {
        return MainActivity.ID_VIEW_MAIN;
    }


    @Override
    protected void initLayoutParams() {
        setLayoutParams(new RelativeLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }
    
    @Override
    public void onBeforeAnimation() {
        super.onBeforeAnimation();
        
        if (ScreenInfo.getSize() == 4) {
            if (!isFrozen) {
                if (freezeLayer == null) {
                    freezeLayer = new FreezeLayer(getContext(), this);
                    freezeLayer.setLayoutParams(new RelativeLayout.LayoutParams(
                            LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
                }
                if (freezeLayer.getParent() == null) addView(freezeLayer);
                Res.cacheView(this);
                
                isFrozen = true;
            }
        } else {
            if (getVisibility() != VISIBLE) setVisibility(VISIBLE);
            Res.cacheView(this);
        }
    }

    @Override
    public void onAfterAnimation(boolean showed) {
        if (ScreenInfo.getSize() == 4) {
            if (!showed) {
                isFrozen = false;
                Res.uncacheView(this);
                hideFreezeLayer();
            } else {
                if (showed && clockController != null) {
                    clockController.animateClockComponents(true);
                }
            }
        } else {
            Res.uncacheView(this);
            if (showed) {
                onAfterClockAnimation(true);
                setVisibility(GONE);
            }
        }
        
        super.onAfterAnimation(showed);
    }

    @Override
    public void onAfterClockAnimation(boolean onAfterViewAnim) {
        if (onAfterViewAnim) {
            if (clockController != null) {
                clockController.removeAttachedViews();
                clockController.onDestroy();
                clockController = null;
                if (tvBrightness != null) removeView(tvBrightness);
            }
        }
    }

    @Override
    public boolean onBuildInterface() {
        if (super.onBuildInterface()) return true;
        
        Context ctx = getContext();
        SharedPreferences prefs = AlarmPrefs.get(ctx);
        clockType = AppSettings.getClockType(prefs);
        showNextAlarmPref = AppSettings.getShowNextAlarm(prefs);
        
        buildStaticInterface();
        
        hasCheckedForNextAlarm = true;///very important to disable the first update
        // showNextAlarm does nothing while hasNextAlarm is not positive, as before any
        // onSizeChanged; in that case the row is posted later from onSizeChanged.
        showNextAlarm(true);
        
        // Created before buildClockInterface, which adds it to the layout only while it has no
        // parent.
        tvBrightness = new BrightnessController(ctx, getRes(), true);
        buildClockInterface();
        
        prefs = AlarmPrefs.get(getContext());
        // When Rater reports the prompt as accepted, the activity's market helper opens its page.
        Rater.rate(getContext(), prefs, 3, new Rater.RateCallback() {
            @Override
            public void onRateOK(final Context context) {
                getActivity().getMarket().openMarketPage(getContext(), true);
            }
        }, false);
        
        return false;
    }
    
    private void buildStaticInterface() {
        // Sets the clock-type background, then puts the alarms button at top-right and the
        // settings button at top-left, each offset from the edges by the insets read below. Both
        // buttons are focusable and send clicks to onClick.
        Context ctx = getContext();
        Res res = getRes();
        final int p = res.s(18);
        
        Drawable d = getCustomBackground(res, clockType);
        Res.setBG(this, d);
        tvTouchController = new BrightnessTouchController(res.s(25));
        
        int leftMargin = 0, rightMargin = 0, topMargin = 0;
        // On API 31+ the current root insets are read once here, and the listener installed at the
        // end keeps the margins in step later. The top margin comes only from the cutout's safe
        // inset. Each side takes the larger of the tappable-element inset and the cutout's safe
        // inset, e.g. a tappable left of 0 and a cutout left of 84 give 84.
        if (Build.VERSION.SDK_INT >= 31/*Build.VERSION_CODES.S*/) {
            Window window = getActivity().getWindow();
            if (window != null) {
                View decor = window.getDecorView();
                WindowInsets insets = decor.getRootWindowInsets();
                if (insets != null) {
                    DisplayCutout cutout = insets.getDisplayCutout();
                    Insets ins = insets.getInsetsIgnoringVisibility(
                            WindowInsets.Type.tappableElement());
                    if (cutout != null) {
                        topMargin = cutout.getSafeInsetTop();
                        leftMargin = Math.max(ins.left, cutout.getSafeInsetLeft());
                        rightMargin = Math.max(ins.right, cutout.getSafeInsetRight());
                    } else {
                        leftMargin = ins.left;
                        rightMargin = ins.right;
                    }
                }
            }
        }
        
        btnAlarms = new ImageView(ctx);
        setAlarmsButParams(topMargin, rightMargin);
        btnAlarms.setId(ID_VIEW_ALARMS);
        btnAlarms.setImageDrawable(res.getDrawable(getAlarmsIcon(clockType)));
        btnAlarms.setPadding(p, p, p, p);
        btnAlarms.setOnClickListener(this);
        btnAlarms.setFocusable(true);
        addView(btnAlarms);
        // On Android TV the alarms button requests focus so remote navigation starts there. The
        // request is posted so it runs after the current build pass.
        if (Utils.isAndroidTV(ctx)) post(new Runnable() {
            @Override
            public void run() {
                btnAlarms.requestFocus();
            }
        });
        
        btnSettings = new ImageView(ctx);
        setSettingsButParams(topMargin, leftMargin);
        btnSettings.setId(ID_VIEW_SETTINGS);
        btnSettings.setImageDrawable(res.getDrawable(getSettingsIcon(clockType)));
        btnSettings.setPadding(p, p, p, p);
        btnSettings.setOnClickListener(this);
        btnSettings.setFocusable(true);
        
        // On material builds both buttons get a circular ripple in the clock-type colour;
        // otherwise they get the pressed and focused ovals from createMainButtonsBgr.
        if (Utils.isMaterial()) {
            Res.setBG(btnAlarms, Utils.createRippleDrawableCircle(
                    View.ENABLED_STATE_SET, getRippleColor(clockType)));
            Res.setBG(btnSettings, Utils.createRippleDrawableCircle(
                    View.ENABLED_STATE_SET, getRippleColor(clockType)));
        } else {
            Res.setBG(btnAlarms, createMainButtonsBgr(p, clockType));
            Res.setBG(btnSettings, createMainButtonsBgr(p, clockType));
        }
        addView(btnSettings);
        
        // When the interface is rebuilt while frozen, the freeze layer is re-added after the
        // buttons, so it is drawn above them as the last child.
        if (isFrozen && freezeLayer != null && freezeLayer.getParent() == null) {
            addView(freezeLayer);
        }
        
        if (Build.VERSION.SDK_INT >= 31) {
            // Recomputes both button margins with the same rules whenever insets are dispatched;
            // without a cutout the top margin falls back to 0. The insets are returned unchanged
            // so children still receive them.
            setOnApplyWindowInsetsListener(new OnApplyWindowInsetsListener() {
                @Override
                public WindowInsets onApplyWindowInsets(final View v, WindowInsets insets) {
                    DisplayCutout cutout = insets.getDisplayCutout();
                    Insets ins = insets.getInsetsIgnoringVisibility(
                            WindowInsets.Type.tappableElement());
                    if (cutout != null) {
                        int top = cutout.getSafeInsetTop();
                        int right = Math.max(ins.right, cutout.getSafeInsetRight());
                        setAlarmsButParams(top, right);
                        int left = Math.max(ins.left, cutout.getSafeInsetLeft());
                        setSettingsButParams(top, left);
                    } else {
                        setAlarmsButParams(0, ins.right);
                        setSettingsButParams(0, ins.left);
                    }
                    return insets;
                }
            });
        }
    }
    
    private void setAlarmsButParams(int top, int rightMargin) {
        // Builds new params on each call instead of editing the old ones; setLayoutParams then
        // asks for a new layout with the given margins.
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        lp.topMargin = top;
        lp.rightMargin = rightMargin;
        btnAlarms.setLayoutParams(lp);
    }
    
    private void setSettingsButParams(int top, int leftMargin) {
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        lp.topMargin = top;
        lp.leftMargin = leftMargin;
        btnSettings.setLayoutParams(lp);
    }
    
    public static int calculateHasRoomForNextAlarm(
            final int w, final int h,
            final AdsManager adsMngr) {
        
        int size = ScreenInfo.getSize();
        
        int clockSize = Math.min(w, h);
        // Here the clock takes 74% of the shorter side, and the int compound assignment truncates
        // the product, e.g. 1200 becomes 888.
        if (size == 4) clockSize *= 0.74f;
        int freeBot = (Math.max(w, h) - clockSize) / 2;
        int freeBotH = freeBot;
        if (adsMngr != null) freeBotH -= getAdsMaxHeight(adsMngr);
        int min = adsMngr != null ? 240 : 160;///with ads layout has bigger paddings
        min += 40;
        min = ScreenInfo.s(min);
        
        if (freeBotH > ScreenInfo.s(40) && w > min && h > min) {
            return 1;
        } else {
            return 0;
        }
    }
    
    private void changeBtnBackground(
            final ImageView v, final int drawableId, final int clType) {
        
        // Swaps the icon. On material the ripple is also replaced because its colour depends on
        // the clock type; otherwise the caller resets the oval background.
        v.setImageDrawable(getRes().getDrawable(drawableId));
        if (Utils.isMaterial()) {
            Res.setBG(v, Utils.createRippleDrawableCircle(
                    View.ENABLED_STATE_SET, getRippleColor(clType)));
        }
    }
    
    public static Drawable getCustomBackground(Res res, final int clockType) {
        // Types 0 and 2 get plain black. Any other type gets a radial gradient from white at the
        // centre to light grey, with a radius of res.s(256).
        if (clockType == 2 || clockType == 0) {
            return new ColorDrawable(Color.BLACK);
        } else {
            final int bgrStart = 0xFFFFFFFF;
            final int bgrEnd = 0xFFEEEEEE;
            
            GradientDrawable d = new GradientDrawable(
                    GradientDrawable.Orientation.TOP_BOTTOM,
                    new int[] { bgrStart, bgrEnd });
            
            d.setGradientType(GradientDrawable.RADIAL_GRADIENT);
            d.setGradientCenter(0.5f, 0.5f);
            d.setGradientRadius(res.s(256));
            
            return d;
        }
    }
    
    private static int getRippleColor(int clicType) {
        // Types 0 and 2 are the dark clocks, judging by getClockController, so they get a
        // translucent white ripple; the others get a translucent black one.
        if (clicType == 0 || clicType == 2) return 0x3DFFFFFF;
        else return 0x2D000000;
    }
    
    private static int getAlarmsIcon(final int clockType) {
        if (clockType == 0 || clockType == 2) return R.drawable.clock_white;
        else return R.drawable.clock_black;
    }
    
    private static int getSettingsIcon(final int clockType) {
        if (clockType == 0 || clockType == 2) return R.drawable.settings_white;
        else return R.drawable.settings_black;
    }

    private static Drawable createMainButtonsBgr(
            final int p, final int clockType) {
        
        // Pressed and focused states share one oval colour picked by clock type. No default state
        // is added, so the button shows no background while idle.
        boolean light = clockType == 0 || clockType == 2;
        
        StateListDrawable d = new StateListDrawable();
        
        ShapeDrawable statePressed = new ShapeDrawable(new OvalShape());
        statePressed.getPaint().setColor(light ? 0xFF252525 : 0x42A5A5A5);
        statePressed.setPadding(p, p, p, p);
        
        ShapeDrawable stateFocused = new ShapeDrawable(new OvalShape());
        stateFocused.getPaint().setColor(light ? 0xFF252525 : 0x42A5A5A5);
        stateFocused.setPadding(p, p, p, p);
        
        
        d.addState(new int[] {
            android.R.attr.state_pressed }, statePressed);
        d.addState(new int[] {
                android.R.attr.state_focused }, stateFocused);
        
        return d;
    }
    
    
    private static int getAdsMaxHeight(AdsManager adsMngr) {
        // Takes the larger of the banner heights reported for arguments 2 and 3, so the room check
        // reserves space for the taller of the two.
        return Math.max(adsMngr.getSmartBannerHeight(2),
                adsMngr.getSmartBannerHeight(3));
    }
    
    @Override
    protected void onChangeOrientation(boolean isVertical) {
        // The next-alarm row is only shown in portrait, so every orientation change reruns the
        // show-or-remove decision.
        super.onChangeOrientation(isVertical);
        
        onNextAlarmVisibilityValuesChanged();
    }
    
    public void onNextAlarmVisibilityChange(boolean state) {
        // Ignores calls that repeat the current value, so an existing row is not refreshed
        // needlessly.
        if (showNextAlarmPref != state) {
            showNextAlarmPref = state;
            onNextAlarmVisibilityValuesChanged();
        }
    }
    
    private void onNextAlarmVisibilityValuesChanged() {
        // Shows the row with a forced text refresh, or removes it and clears the field so a later
        // show builds a new row.
        if (getShowNextAlarmPref()) {
            showNextAlarm(true);
        } else {
            if (nextAlarmView != null) {
                removeView(nextAlarmView);
                nextAlarmView = null;
            }
        }
    }
    
    private boolean getShowNextAlarmPref() {
        // The row needs both the user setting and portrait orientation; in landscape it is removed
        // even when the setting is on.
        return showNextAlarmPref && getResources().getConfiguration()
                .orientation == Configuration.ORIENTATION_PORTRAIT;
    }
    
    public void showNextAlarm(final boolean forced) {
        // Does nothing until onSizeChanged has found room. It then fetches a copy of the next
        // existing alarm, and removes the row when there is none, its id is -1 or the row should
        // not show. forced also rewrites the text of a row that already shows that alarm.
        if (hasNextAlarm > 0) {
            Alarm alarm = TheHive.get().findNextExistingAlarmCopy(getContext());
            if (alarm != null && alarm.getId() != -1
                    && getShowNextAlarmPref()) {
                populateNextAlarm(alarm, forced);
            } else {
                if (nextAlarmView != null) {
                    removeView(nextAlarmView);
                    nextAlarmView = null;
                }
            }
        }
    }
    
    private void populateNextAlarm(Alarm alarm, boolean forced) {
        // The row's tag holds the id of the alarm it shows. For the same alarm only the switch
        // state, and with forced the text, are synced. For a different alarm the children are
        // rebuilt; a new row stays detached until setNextAlarmLayoutParams adds it.
        Object tag = nextAlarmView != null ? nextAlarmView.getTag() : null;
        int id = tag != null ? (Integer) tag : -1;
        Context ctx = getContext();
        
        if (id == alarm.getId()) {
            CompoundButton switchV = (CompoundButton) nextAlarmView
                    .findViewById(ID_NEXT_ALARM_SWITCH);
            boolean isActive = alarm.isActive();
            if (switchV.isChecked() != isActive) {
                // The listener is detached around setChecked; otherwise this sync would call
                // onCheckedChanged and change the alarm's activation again.
                switchV.setOnCheckedChangeListener(null);
                switchV.setChecked(isActive);
                switchV.setOnCheckedChangeListener(this);
            }
            if (forced) {
                TextView day = (TextView) nextAlarmView.findViewById(ID_NEXT_ALARM_TEXT);
                setNextAlarmText(day, alarm, AppSettings.is24TimeFormat(ctx));
            }
        } else {
            if (nextAlarmView != null) {
                nextAlarmView.removeAllViews();
                buildNextAlarmInterface(ctx, alarm);
            } else {
                nextAlarmView = new RelativeLayout(ctx);
                buildNextAlarmInterface(ctx, alarm);
            }
        }
    }
    
    private void buildNextAlarmInterface(Context ctx, Alarm alarm) {
        // Puts a two-line ellipsized text at the left, which opens the alarm editor on click, and
        // the activation switch at the right. The switch is tagged with the alarm id for
        // onCheckedChanged.
        Res res = getRes();
        
        int id = alarm.getId();

        TextView day = new TextView(ctx);
        day.setId(ID_NEXT_ALARM_TEXT);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.CENTER_VERTICAL);
        lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        day.setLayoutParams(lp);
        FontUtils.setTypeface(ctx, day, Typeface.BOLD);
        res.ts(day, 14);
        day.setEllipsize(TextUtils.TruncateAt.END);
        day.setLines(2);
        day.setOnClickListener(this);
        day.setFocusable(true);
        
        Drawable bgr;
        if (Utils.isMaterial()) {
            bgr = Utils.createRippleDrawable(View.ENABLED_STATE_SET, null,
                    new ShapeDrawable(new RectShape()),
                    getRippleColor(clockType));
        } else {
            int color = (clockType == 0 || clockType == 2) ?
                    0xFF252525 : 0x42A5A5A5;
            bgr = Utils.getSelectorDrawable(color, color);
        }
        Res.setBG(day, bgr);
        
        setNextAlarmText(day, alarm, AppSettings.is24TimeFormat(ctx));
        nextAlarmView.addView(day);
        
        CompoundButton switchV;
        // Uses Utils.createDefaultSwitch when EnvInfo reports an OS version above 20, and the
        // custom switch factory otherwise.
        if (EnvInfo.getOSVersion() > 20) {
            switchV = Utils.createDefaultSwitch(ctx, alarm.isActive());
        } else {
            switchV = CustomSwitchFactory.createCustomSwitch(ctx,
                    getSwitchButtonResources(true), alarm.isActive());
        }
        switchV.setId(ID_NEXT_ALARM_SWITCH);
        lp = new RelativeLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.CENTER_VERTICAL);
        lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        switchV.setLayoutParams(lp);
        switchV.setTag(id);
        switchV.setOnCheckedChangeListener(this);
        switchV.setFocusable(true);
        
        if (Utils.isAndroidTV(ctx)) {
            switchV.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {/** disable **/}
            });
        }
        
        nextAlarmView.addView(switchV);
        
        // Set last; populateNextAlarm, onHNMessage, onClick, onResume and onChangeTimeFormat read
        // this tag to find which alarm the row shows.
        nextAlarmView.setTag(id);
    }
    
    private static int[] getNextAlarmColors(final int clockType) {
        // Index 0 colours the time part of the row and index 1 the rest; types 1 and 3 get a dark
        // grey time.
        final int[] col;
        
        if (clockType == 1 || clockType == 3) {
            col = new int[] {
                    0xFF2C2C2C, 0xFF11A5DA
            };
        } else {
            col = new int[] {
                    0xFFC6C6C6, 0xFF2E8AAB
            };
        }
        
        return col;
    }
    
    /**
     * Fills the row text from the two_val_two_row string with the time or countdown and the alarm
     * name. Returns true only for a timer that has not yet expired, which callers use to schedule
     * the next one-second tick.
     */
    private boolean setNextAlarmText(TextView day, Alarm alarm, boolean is24Fmt) {
        final int[] cols = getNextAlarmColors(clockType);
        day.setTextColor(cols[1]);
        
        final String txt;
        long timerStartTimeMillis = -1;
        long endMillis = -1;
        int start = -1;
        boolean hasTimer = false;
        
        if (alarm.isTimer()) {
            long now = System.currentTimeMillis();
            long alTime = alarm.getExecutionTime();
            
            // An expired timer shows zeros and returns false, which stops the tick messages.
            if (alTime < now) {
                txt = "00:00:00";
            } else {
                // Example: 3,725,400 ms left gives 3725 s, so sec = 5, 62 minutes gives min = 2
                // and hour = 1, shown as "01:02:05". Hours are not wrapped, so 30 hours left shows
                // as "30:...".
                long diff = alTime - now;
                diff /= 1000;///seconds
                long sec = diff % 60;
                diff /= 60;
                long min = diff % 60;
                diff /= 60;
                long hour = diff;
                txt = (hour < 10 ? "0" : "") + hour + ":" +
                        (min < 10 ? "0" : "") + min + ":" +
                        (sec < 10 ? "0" : "") + sec;
                
                hasTimer = true;
            }
        } else {
            // The calendar is today with the alarm's hour and minute. timerStartTimeMillis becomes
            // positive here, which enables the 12-hour resize path below; timers leave it at -1.
            Calendar cal = Calendar.getInstance();
            cal.set(Calendar.HOUR_OF_DAY, alarm.getHours());
            cal.set(Calendar.MINUTE, alarm.getMinutes());
            String frmt = AppSettings.getTimeFormat(is24Fmt);
            
            timerStartTimeMillis = cal.getTimeInMillis();
            String startTimeStr = DateFormat.format(
                    frmt, timerStartTimeMillis).toString();
            String endTimeStr = "";
            
            // For a range alarm, start records the length of the start time so the end time can be
            // found later: it begins 3 characters later, after " - ".
            if (alarm.isRangeAlarm()) {
                start = startTimeStr.length();
                cal.add(Calendar.MINUTE, alarm.getRangeMinutes());
                endMillis = cal.getTimeInMillis();
                endTimeStr = DateFormat.format(frmt, endMillis).toString();
            }
            
            txt = startTimeStr + (alarm.isRangeAlarm() ? " - " + endTimeStr : "");
        }
        String val = alarm.getName();
        
        final Context ctx = getContext();
        final SpannableString s = new SpannableString(
                ctx.getString(R.string.two_val_two_row, txt, val));
        
        // By default the whole time text is enlarged. In 12-hour format, when "h:mm" is shorter
        // than the formatted time, only that leading part is enlarged, e.g. "7:30 AM" gives
        // spanLen 4. For "7:30 AM - 8:00 AM", start goes from 7 to 10 and the end time's "8:00"
        // span (10 to 14) is enlarged too.
        int spanLen = txt.length();
        if (!is24Fmt && timerStartTimeMillis > 0) {
            String shortVal = DateFormat.format(
                    "h:mm", timerStartTimeMillis).toString();
            int l = shortVal.length();
            if (l > 0 && l < spanLen) {
                spanLen = l;
                
                if (endMillis > 0 && start > 0) {
                    String shortEndVal = DateFormat.format("h:mm", endMillis).toString();
                    int el = shortEndVal.length();
                    
                    start += 3;
                    FontUtils.resizeText(s, 1.28f, start, start + el);
                }
            }
        }
        
        FontUtils.resizeText(s, 1.28f, 0, spanLen);
        // The colour covers the full time text, including any AM/PM marker and the range
        // separator, while the size change covers only the spans chosen above.
        FontUtils.colorText(s, cols[0], 0, txt.length());
        day.setText(s);
        
        return hasTimer;
    }
    
    @Override
    public View getNextAlarmView() {
        return nextAlarmView;
    }

    @Override
    public void onHNMessage(Message msg, int whichHand) {
        if (msg.what == 101 || msg.what == 102) {
            if (clockController != null) clockController.onHNMessage(msg);
        }
        
        if (isLive()) {
            if (msg.what == 100) {
                if (clockController != null) clockController.onHNMessage(msg);
            } else if (msg.what == MSG_FROZEN_NEXT) {
                if (nextAlarmView != null) {
                    Object tag = nextAlarmView.getTag();
                    if (tag != null) {
                        int id = (Integer) tag;
                        Context ctx = getContext();
                        Alarm alarm = TheHive.get().getAlarmCopy(ctx, id);
                        if (alarm != null && alarm.isTimer()) {
                            TextView day = (TextView) nextAlarmView.findViewById(ID_NEXT_ALARM_TEXT);
                            if (setNextAlarmText(day, alarm, AppSettings.is24TimeFormat(ctx))) {
                                long when = 1000L - System.currentTimeMillis() % 1000L;
                                sendMessageToHandler(MSG_FROZEN_NEXT, null, when);
                            }
                        }
                    }
                }
            } else if (msg.what == 120) {
                if (!hasHideBtnAnimations) {
                    if (btnAlarms.getVisibility() != INVISIBLE)
                        startButtonAnimation(btnAlarms, true);
                    if (btnSettings.getVisibility() != INVISIBLE)
                        startButtonAnimation(btnSettings, true);

                    if (clockController != null)
                        clockController.setIsClockFocusable(true);
                }
            }
        }
    }
    
    private void startButtonAnimation(final View v, final boolean hide) {
        // 200 ms fade. The final visibility is set from a post after the animation ends, then the
        // running count drops; only when that count reaches zero can new fades start. Showing the
        // alarms button also gives it focus again.
        AlphaAnimation anim = new AlphaAnimation(hide ? 1 : 0, hide ? 0 : 1);
        anim.setDuration(200);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                v.post(new Runnable() {
                    @Override
                    public void run() {
                        v.setVisibility(hide ? INVISIBLE : VISIBLE);
                        --hideBtnAnimationCount;
                        hasHideBtnAnimations = hideBtnAnimationCount > 0;
                        if (!hide && v == btnAlarms) btnAlarms.requestFocus();
                    }
                });
            }
        });
        v.startAnimation(anim);
        ++hideBtnAnimationCount;
        hasHideBtnAnimations = true;
    }
    
    public void handleAnyTouch() {
        // Called on every touch of this view. It fades hidden buttons back in and makes the clock
        // non-focusable, unless fades are already running. It always restarts the hide timer by
        // dropping the pending message 120 before sending a new one.
        if (isLive()) {
            if (!hasHideBtnAnimations) {
                if (btnAlarms.getVisibility() != VISIBLE)
                    startButtonAnimation(btnAlarms, false);
                if (btnSettings.getVisibility() != VISIBLE)
                    startButtonAnimation(btnSettings, false);

                if (clockController != null)
                    clockController.setIsClockFocusable(false);
            }
            
            removeMessagesFromHandler(120);
            sendMessageToHandler(120, null, HIDE_BUTTONS_DELAY);
            if (getActivity().getAdsManager() != null) {
                PinkiePie.DianePie();
                PinkiePie.DianePie();
            }
        }
    }
    
    public void resumeAds() {
        // Does nothing when the activity has no ads manager. The posted check runs later, so it
        // re-tests that the view is live and that the manager is attached to a parent.
        if (getAdsView() != null) {
            post(new Runnable() {
                @Override
                public void run() {
                    if (isLive()) {
                        AdsManager adsMngr = getActivity().getAdsManager();
                        if (adsMngr != null && adsMngr.getParent() != null) {
                            PinkiePie.DianePie();
                        }
                    }
                }
            });
        }
    }
    
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case ID_VIEW_ALARMS:
                getActivity().animateViews(MainActivity.ID_VIEW_MAIN, MainActivity.ID_VIEW_ALARM_LIST, null);
                break;
            case ID_VIEW_SETTINGS:
                getActivity().animateViews(MainActivity.ID_VIEW_MAIN, MainActivity.ID_VIEW_SETTINGS, null);
                break;
            case ID_NEXT_ALARM_TEXT:
                Bundle whichToHighlightBdl = new Bundle();
                whichToHighlightBdl.putInt("com.drabevik.axe.bdl_fromscr", 0);
                if (nextAlarmView != null) {
                    Object tag = nextAlarmView.getTag();
                    if (tag != null) {
                        whichToHighlightBdl.putInt("com.drabevik.axe.bdl_aid", (Integer) tag);
                    }
                }
                
                getActivity().animateViews(MainActivity.ID_VIEW_MAIN, MainActivity.ID_VIEW_EDIT_ALARM, whichToHighlightBdl);
                break;
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // The tag holds the alarm id, set in buildNextAlarmInterface. When alarmActivation returns
        // null, nothing is saved and no widget is notified. Alarm widgets are only told about this
        // id when the alarm is in a widget, while third-party widgets are always notified after a
        // change.
        int id = (Integer) buttonView.getTag();
        Context ctx = getContext();
        Alarm alarm = TheHive.get().alarmActivation(ctx, id, isChecked);
        
        if (alarm != null) {
            getActivity().saveAndStartAlarms(null);
            if (alarm.isInWidget()) {
                Utils.notifyAlarmWidgets(ctx, new int[] { id });
            }
            Utils.notifyThirdPartyWidgets(ctx, null);
        }
        if (getActivity().getAdsManager() != null) {
            PinkiePie.DianePie();
            PinkiePie.DianePie();
        }
    }
    
    @Override
    public void onPause() {
        // Undoes onResume: unregisters the receiver it registered, cancels pending hide and
        // countdown messages so they don't fire while paused, clears keep-screen-on, hides ads and
        // pauses the clock.
        getContext().unregisterReceiver(intentReceiver);
        removeMessagesFromHandler(120);
        removeMessagesFromHandler(MSG_FROZEN_NEXT);
        
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        
        AdsManager adsMngr = getActivity().getAdsManager();
        if (adsMngr != null) adsMngr.hide();
        if (clockController != null) clockController.onPause();
        
        super.onPause();
    }
    
    @Override
    public void onResume() {
        // Restarts the hide timer only if a button is visible. hasAnimatedClock is cleared so the
        // clock intro plays again. A leftover freeze layer is removed on a post, and the clock is
        // resumed, or rebuilt on a post when onAfterClockAnimation destroyed it.
        super.onResume();
        
        if (btnAlarms.getVisibility() == VISIBLE || btnSettings.getVisibility() == VISIBLE) {
            sendMessageToHandler(120, null, HIDE_BUTTONS_DELAY);
        }
        
        hasAnimatedClock = false;
        getActivity().getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        
        if (freezeLayer != null && isFrozen) {
            post(new Runnable() {
                @Override
                public void run() {
                    if (isLive() && freezeLayer != null) removeView(freezeLayer);
                }
            });
        }
        
        if (clockController != null) {
            clockController.onResume();
        } else {
            post(new Runnable() {
                public void run() {
                    if (isLive()) buildClockInterface();
                }
            });
        }
        
        resumeAds();
        
        // The deferred showNextAlarm(false) runs on later resumes, not on the first one after
        // onBuildInterface, and only syncs the switch when the same alarm is still shown. A timer
        // row starts ticking at the next whole second.
        if (hasNextAlarm > 0 && getShowNextAlarmPref()) {
            if (!hasCheckedForNextAlarm) {
                post(new Runnable() {
                    @Override
                    public void run() {
                        if (isLive()) showNextAlarm(false);
                    }
                });
            }
            
            if (nextAlarmView != null) {
                Object tag = nextAlarmView.getTag();
                if (tag != null) {
                    int id = (Integer) tag;
                    Context ctx = getContext();
                    Alarm alarm = TheHive.get().getAlarmCopy(ctx, id);
                    if (alarm != null && alarm.isTimer()) {
                        long when = 1000L - System.currentTimeMillis() % 1000L;
                        sendMessageToHandler(MSG_FROZEN_NEXT, null, when);
                    }
                }
            }
        }
        
        // Cleared here so every later resume refreshes the row.
        hasCheckedForNextAlarm = false;
        if (EnvInfo.getManufacturer().equals("HTC")) {
            postDelayed(new Runnable() {
                /** Forces a redraw of the clock on HTC devices. */
                @Override
                public void run() {
                    if (!isLive()) return;
                    View clockView = clockController != null ?
                            clockController.getInternalView() : null;
                    if (clockView != null) clockView.invalidate();
                }
            }, 600);
        }
        
        // Minute ticks and time or timezone changes reach the clock through intentReceiver;
        // onPause unregisters it.
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_TIME_TICK);
        filter.addAction(Intent.ACTION_TIME_CHANGED);
        filter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
        getContext().registerReceiver(intentReceiver, filter);
    }
    
    public void setAdsManagerVisibilityCB() {
        // Does nothing without an ads manager. It first lets the clock update its next-alarm
        // params for the ads layout, then registers a callback that scales the clock when the
        // banner appears or disappears.
        final AdsManager adsMngr = getActivity().getAdsManager();
        if (adsMngr != null) {
            if (clockController != null) {
                clockController.updateNextAlarmParamsFromAdsManagerBuild();
            }
            adsMngr.setVisibilityCB(new AdsManager.AdsVisibilityCB() {
                @Override
                public void onAdsVisibilityChanged(boolean shown,
                        long animDuration, int diff) {
                    updateClockControllerScale(shown, animDuration, diff);
                }
            });
        }
    }
    
    void buildClockInterface() {
        // No-op while a controller exists. It uses the last saved size, so a clock rebuilt on
        // resume gets the current dimensions at once. It makes the clock focusable when a button
        // is hidden, matching the state message 120 leaves, and resumes it only when live. The
        // brightness overlay is added after the clock so it draws above it.
        if (clockController != null) return;
        
        Context ctx = getContext();
        SharedPreferences prefs = AlarmPrefs.get(ctx);
        boolean showDateWhenSweeping = AppSettings.getShowDate(prefs);
        
        clockController = getClockController(ctx, MainScreenView.this, clockType);
        clockController.initComponents(savedW, savedH, showDateWhenSweeping);
        clockController.startClock();
        
        if (btnAlarms != null && btnSettings != null &&
                (btnAlarms.getVisibility() != VISIBLE || 
                btnSettings.getVisibility() != VISIBLE)) {
            clockController.setIsClockFocusable(true);
        }
        
        if (savedW > 0 && savedH > 0) {
            clockController.onChangeSize(savedW, savedH, 0, 0);
        }
        
        if (isLive()) {
            clockController.onResume();
        }
        
        if (tvBrightness != null && tvBrightness.getParent() == null) {
            addView(tvBrightness);
        }
        
        post(new Runnable() {
            @Override
            public void run() {
                setAdsManagerVisibilityCB();
            }
        });
    }
    
    /**
     * Forwards time broadcasts to the clock only while the view is live and a controller exists.
     */
    private BroadcastReceiver intentReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (isLive() && clockController != null)
                clockController.onTimeChanged(context, intent);
        }
    };
    
    public static IClockController getClockController(
            Context ctx, IClockHolder holder, final int clockType) {
        IClockController controller;
        if (clockType == 0) {
            controller = new DarkAnalogClockDrawer(ctx, holder);
        } else if (clockType == 1) {
            controller = new LightAnalogClockDrawer(ctx, holder);
        } else if (clockType == 2) {
            controller = new DarkDigitalClock(ctx, holder);
        } else {
            controller = new LightDigitalClock(ctx, holder);
        }
        return controller;
    }
    
    @Override
    public void setNextAlarmLayoutParams(RelativeLayout.LayoutParams lp) {
        if (nextAlarmView != null) {
            nextAlarmView.setLayoutParams(lp);
            if (nextAlarmView.getParent() == null) addView(nextAlarmView);
        }
    }
    
    @Override
    public View getAdsView() {
        return getActivity().getAdsManager();
    }

    @Override
    public boolean supportNextAlarmView() {
        return hasNextAlarm > 0;
    }
    
    @Override
    public boolean calculateNextAlarm() {
        return true;
    }
    
    @Override
    public boolean hasAnimation() {
        return false;
    }
    
    @Override
    public void onClockReadyToDraw() {
        if (clockController != null && !hasAnimatedClock) {
            hasAnimatedClock = true;
            clockController.animateClockComponents(false);
        }
    }
    
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        savedW = w;
        savedH = h;
        
        int oldHasNextAlarm = hasNextAlarm;

        final SharedPreferences prefs = AlarmPrefs.getVer(getContext());
        String key = w + "_" + h;
        hasNextAlarm = prefs.getInt(VERPREF_HAS_NEXT_ALARM + key, -1);
        if (hasNextAlarm < 0) {
            hasNextAlarm = calculateHasRoomForNextAlarm(w, h,
                    getActivity().getAdsManager());
            saveVersionPref(VERPREF_HAS_NEXT_ALARM + key, hasNextAlarm);
        }
        if (hasNextAlarm != oldHasNextAlarm) {
            if (hasNextAlarm > 0 && getShowNextAlarmPref()) {
                post(new Runnable() {
                    @Override
                    public void run() {
                        showNextAlarm(true);
                    }
                });
            } else {
                post(new Runnable() {
                    @Override
                    public void run() {
                        if (nextAlarmView != null) {
                            removeView(nextAlarmView);
                            nextAlarmView = null;
                        }
                    }
                });
            }
        }
        
        if (clockController != null) {
            clockController.onChangeSize(w, h, oldw, oldh);
        }
    }
    
    private void saveVersionPref(String name, int value) {
        // Writes one int to the version preferences; onSizeChanged reads it back for the same size
        // key.
        SharedPreferences.Editor editor = AlarmPrefs.getVer(getContext()).edit();
        editor.putInt(name, value);
        Prefs.commit(editor, true);
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        handleAnyTouch();
        if (isLive() && tvTouchController != null) {
            if (savedW > 0 && savedH > 0 && tvBrightness != null &&
                    tvBrightness.getParent() != null) {
                tvTouchController.handleTouchEvent(ev, tvBrightness,
                        savedW, savedH);
            }
        }
        
        return super.onTouchEvent(ev);
    }
    
    /**
     * Message code for the one-second countdown tick, distinct from 100 to 102 and 120.
     */
    private static final int MSG_FROZEN_NEXT = 130;
    
    /**
     * Like the freeze step in onBeforeAnimation, but it also tears the clock down. With sizes
     * other than 4 it tears the clock down and sets the view to GONE.
     */
    public void enableBackgroundState() {
        if (ScreenInfo.getSize() == 4) {
            if (!isFrozen) {
                if (freezeLayer == null) {
                    freezeLayer = new FreezeLayer(getContext(), this);
                    freezeLayer.setLayoutParams(new RelativeLayout.LayoutParams(
                            LayoutParams.MATCH_PARENT,
                            LayoutParams.MATCH_PARENT));
                }
                if (freezeLayer.getParent() == null) addView(freezeLayer);
                
                isFrozen = true;
                
                onAfterClockAnimation(true);
            }
        } else {
            onAfterClockAnimation(true);
            setVisibility(GONE);
        }
    }
    
    public void onChangeClockType(final int clType) {
        // Only applies while the interface exists and the view is not live. It reapplies the
        // background, icons and ripples, rebuilds the next-alarm row in the new colours, and on
        // non-material builds replaces the oval state backgrounds.
        if (clockType == clType) return;
        
        if (!hasInterface() || isLive()) return;
        
        clockType = clType;
        
        Res.setBG(this, getCustomBackground(getRes(), clockType));
        changeBtnBackground(btnAlarms, getAlarmsIcon(clockType), clockType);
        changeBtnBackground(btnSettings, getSettingsIcon(clockType), clockType);
        changeNextAlarmColors();
        if (!Utils.isMaterial()) {
            int p = getRes().s(18);
            Res.setBG(btnAlarms, createMainButtonsBgr(p, clockType));
            Res.setBG(btnSettings, createMainButtonsBgr(p, clockType));
        }
    }
    
    public void onChangeTimeFormat(final boolean is24Fmt) {
        // Only a clock-time alarm is redrawn; a timer row shows a countdown that the time format
        // does not change.
        if (nextAlarmView != null) {
            Object tag = nextAlarmView.getTag();
            if (tag != null) {
                int id = (Integer) tag;
                Context ctx = getContext();
                Alarm alarm = TheHive.get().getAlarmCopy(ctx, id);
                if (alarm != null && !alarm.isTimer()) {
                    TextView day = (TextView) nextAlarmView.findViewById(ID_NEXT_ALARM_TEXT);
                    setNextAlarmText(day, alarm, is24Fmt);
                }
            }
        }
    }
    
    private void changeNextAlarmColors() {
        // Rebuilds the row's children for the current next alarm so text colours and ripples
        // follow the new clock type. Does nothing when no row exists or no valid alarm is found.
        if (nextAlarmView != null) {
            Context ctx = getContext();
            Alarm alarm = TheHive.get().findNextExistingAlarmCopy(ctx);
            if (alarm != null && alarm.getId() != -1) {
                nextAlarmView.removeAllViews();
                buildNextAlarmInterface(ctx, alarm);
            }
        }
    }
    
    @Override
    public void onDestroy() {
        if (clockController != null) {
            clockController.onDestroy();
            clockController = null;
        }
        
        super.onDestroy();
    }
    
    public void addDimScreen() {
        // Covers the whole screen with a translucent black view, added as the last child so it
        // draws above everything else.
        View v = new View(getContext());
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        v.setBackgroundColor(0xAA000000);
        v.setLayoutParams(lp);
        addView(v);
    }
    
    private void updateClockControllerScale(
            final boolean shown, long animDuration, int diff) {
        if (clockController == null) return;
        
        View internalView = clockController.getInternalView();
        if (internalView == null || shown &&
                getHeight() - internalView.getHeight() > diff) {
            return;
        }
        
        if (!shown) {
            if (Math.abs(1 - internalView.getScaleX()) < 0.00000001) return;
        }
        
        internalView.setPivotX(internalView.getWidth() / (float) 2);
        internalView.setPivotY(0);
        
        ObjectAnimator a;
        
        if (shown) {
            int newH = internalView.getHeight() - diff;
            float sc = newH / (float) internalView.getHeight();
            
            a = ObjectAnimator.ofPropertyValuesHolder(
                    internalView,
                    PropertyValuesHolder.ofFloat(SCALE_X, 1, sc),
                    PropertyValuesHolder.ofFloat(SCALE_Y, 1, sc));
        } else {
            a = ObjectAnimator.ofPropertyValuesHolder(
                    internalView,
                    PropertyValuesHolder.ofFloat(SCALE_X, 1),
                    PropertyValuesHolder.ofFloat(SCALE_Y, 1));
        }
        
        a.setDuration(animDuration);
        a.start();
    }
    
    /**
     * Translucent dark overlay that covers the main screen while another screen is in front. It
     * holds the main view weakly, so it does not keep the main view alive. Any touch asks the
     * activity to bring the main screen back and is consumed.
     */
    private static class FreezeLayer extends View {
        private final WeakReference<MainScreenView> ref;
        
        
        public FreezeLayer(Context ctx, MainScreenView mainView) {
            super(ctx);
            ref = new WeakReference<MainScreenView>(mainView);
            setBackgroundColor(0x77000000);
        }

        @Override
        public boolean onTouchEvent(MotionEvent ev) {
            MainScreenView mainView = ref.get();
            if (mainView != null) {
                mainView.getActivity().forceShowMainScreen();
            }
            return true;
        }
    }
    
    private void hideFreezeLayer() {
        // Fades the layer out over 700 ms. fillAfter keeps it transparent until the removal posted
        // after the animation end takes it out of the layout.
        AlphaAnimation a = new AlphaAnimation(1, 0);
        a.setDuration(700);
        a.setFillAfter(true);
        
        a.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }
            
            @Override
            public void onAnimationRepeat(Animation animation) {
            }
            
            @Override
            public void onAnimationEnd(Animation animation) {
                freezeLayer.post(new Runnable() {
                    @Override
                    public void run() {
                        removeView(freezeLayer);
                    }
                });
            }
        });
        
        freezeLayer.startAnimation(a);
    }
    
}
