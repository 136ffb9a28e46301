/*
 * Lets the user configure a 4x2 clock widget and sends the chosen settings on to be applied.
 * getCustomizeView builds rows for analog or digital type, background, date and next-alarm. Each
 * change runs through onCheckedChanged and redraws the preview with drawPreviewImage. That method
 * picks one of twelve lazily built drawers through getWidgetDrawer. activateWidget packs
 * widgetType, the switch states and alarm data into an intent for WidgetFakeService. onPause
 * releases all cached drawers, and they are rebuilt on the next preview. When the widget is hosted
 * on the keyguard, the type rows are not built and the type is forced to digital.
 */
package com.drabevik.axe.widgets;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.lanrano.helper.EnvInfo;
import com.lanrano.helper.Res;
import com.drabevik.axe.R;
import com.drabevik.axe.alarms.Alarm;
import com.drabevik.axe.alarms.TheHive;
import com.drabevik.axe.controls.CustomSwitchFactory;
import com.drabevik.axe.settings.SaveAlarmsThread;
import com.drabevik.axe.utils.BitmapUtils;
import com.drabevik.axe.utils.FontUtils;
import com.drabevik.axe.utils.Utils;
import com.drabevik.axe.widgets.drawers.IWidgetDrawer;
import com.drabevik.axe.widgets.drawers.WidgetAnalogAlarmDrawer4x2;
import com.drabevik.axe.widgets.drawers.WidgetAnalogDrawer4x2;
import com.drabevik.axe.widgets.drawers.WidgetDigitalAlarmDrawer4x2;
import com.drabevik.axe.widgets.drawers.WidgetDigitalDrawer4x2;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Calendar;

public class WidgetConfig4x2Activity extends BaseWidgetConfigActivity{
private TextView tvBG;
private CompoundButton csBg, csDate, csNextAlarm;
private RadioButton rbAnalog, rbDigital;

/**
 * Row and control ids are set with setId so that onClick and onCheckedChanged can dispatch on
 * getId(). Each value differs from the others and must not collide with ids the base class handles
 * in its own onClick and onCheckedChanged.
 */
private static final int ID_ROW_ANALOG = 3141590;
private static final int ID_ROW_DIGITAL = 3141591;
private static final int ID_ROW_BG = 3141592;
private static final int ID_ROW_DATE = 3141596;
private static final int ID_ROW_NEXT_ALARM = 3141598;


private static final int ID_RB_ANALOG = 3141593;
private static final int ID_RB_DIGITAL = 3141594;
private static final int ID_CS_BG = 3141595;
private static final int ID_CS_DATE = 3141597;
private static final int ID_CS_NEXT_ALARM = 3141599;

/**
 * Starts as analog. getCustomizeView switches it to digital for keyguard hosts, and
 * setAnalogWidget updates it when a type radio button is checked.
 */
private int widgetType = WidgetFakeService.TYPE_4x2_CLOCK_ANALOG;

/**
 * Twelve drawer caches cover every combination of type (analog or digital) with plain, alarm,
 * date, alarm+date, next alarm and next alarm+date. Each is built on first use in getWidgetDrawer
 * and released and nulled in onPause.
 */
private IWidgetDrawer analogDrawer;
private IWidgetDrawer analogAlarmDrawer;
private IWidgetDrawer analogDateDrawer;
private IWidgetDrawer analogAlarmDateDrawer;
private IWidgetDrawer analogNextAlarmDrawer;
private IWidgetDrawer analogNextAlarmDateDrawer;

private IWidgetDrawer digitalDrawer;
private IWidgetDrawer digitalAlarmDrawer;
private IWidgetDrawer digitalDateDrawer;
private IWidgetDrawer digitalAlarmDateDrawer;
private IWidgetDrawer digitalNextAlarmDrawer;
private IWidgetDrawer digitalNextAlarmDateDrawer;

/**
 * Reaches getAppWidgetOptions through reflection and returns true only when the host category
 * equals WIDGET_CATEGORY_KEYGUARD. An invalid widgetId, a null options bundle, a missing key
 * (defaults to -1, which matches no category), or any exception such as NoSuchMethodException all
 * give false.
 */
private boolean checkKeyguardWidget()
{
    try
    {
        if(widgetId != AppWidgetManager.INVALID_APPWIDGET_ID)
        {
            final AppWidgetManager man = AppWidgetManager.getInstance(this);
            final Method getAppWidgetOptions = man.getClass().getMethod("getAppWidgetOptions", int.class);
            
            if(getAppWidgetOptions != null)
            {
                final Bundle options = (Bundle)getAppWidgetOptions.invoke(man, widgetId);
                
                if(options != null)
                {
                    if(options.getInt(AppWidgetManager.OPTION_APPWIDGET_HOST_CATEGORY,
                        -1) == AppWidgetProviderInfo.WIDGET_CATEGORY_KEYGUARD)
                        return true;
                }
            }
        }
    }catch(Exception ex) { }
    
    
    return false;
}

/**
 * Returns a cached drawer chosen by widgetType, then by alarm/next-alarm state, then by showDate,
 * and builds it on first request. The next-alarm branch requires both showNextAlarm and a non-null
 * alarm. With a null alarm, showNextAlarm is ignored and a plain drawer is returned. Example:
 * analog, alarm set, showDate true, showNextAlarm false returns analogAlarmDateDrawer. Returns
 * null if widgetType is neither clock type. is24TimeFormat is read only at construction, so a
 * cached drawer keeps the value it was built with until onPause clears it.
 */
private IWidgetDrawer getWidgetDrawer(final Alarm alarm, final boolean showDate,
    final boolean showNextAlarm)
{
    if(widgetType == WidgetFakeService.TYPE_4x2_CLOCK_ANALOG)
    {
        if(showNextAlarm && alarm != null)
        {
            if(showDate)
            {
                if(analogNextAlarmDateDrawer == null)
                {
                    final Typeface tf = FontUtils.getRobotoRegular(this);
                    final Bitmap bgr = BitmapUtils.getBitmapFromAssets(this, "widgets/widget_bgr.png");
                    // The date variants differ from the no-date ones only in the fifth argument:
                    // is24TimeFormat here, null in the no-date variant. The last argument is true
                    // for both next-alarm drawers and false for the alarm+date drawer.
                    analogNextAlarmDateDrawer = new WidgetAnalogAlarmDrawer4x2(tf, bgr, is24TimeFormat, null, is24TimeFormat, true);
                }
                
                return analogNextAlarmDateDrawer;
            }
            else
            {
                if(analogNextAlarmDrawer == null)
                {
                    final Typeface tf = FontUtils.getRobotoRegular(this);
                    final Bitmap bgr = BitmapUtils.getBitmapFromAssets(this, "widgets/widget_bgr.png");
                    analogNextAlarmDrawer = new WidgetAnalogAlarmDrawer4x2(tf, bgr, is24TimeFormat, null, null, true);
                }
                
                return analogNextAlarmDrawer;
            }
        }
        else if(alarm != null)
        {
            if(showDate)
            {
                if(analogAlarmDateDrawer == null)
                {
                    final Typeface tf = FontUtils.getRobotoRegular(this);
                    final Bitmap bgr = BitmapUtils.getBitmapFromAssets(this, "widgets/widget_bgr.png");
                    analogAlarmDateDrawer = new WidgetAnalogAlarmDrawer4x2(tf, bgr, is24TimeFormat, null,
                        is24TimeFormat, false);
                }
                
                return analogAlarmDateDrawer;
            }
            else
            {
                if(analogAlarmDrawer == null)
                {
                    final Typeface tf = FontUtils.getRobotoRegular(this);
                    final Bitmap bgr = BitmapUtils.getBitmapFromAssets(this, "widgets/widget_bgr.png");
                    // The plain alarm drawer uses the four-argument constructor, with no date
                    // argument and no next-alarm flag.
                    analogAlarmDrawer = new WidgetAnalogAlarmDrawer4x2(tf, bgr, is24TimeFormat, null);
                }
                
                return analogAlarmDrawer;
            }
        }
        else
        {
            if(showDate)
            {
                if(analogDateDrawer == null)
                {
                    final Typeface tf = FontUtils.getRobotoRegular(this);
                    // The analog drawers without an alarm get no background bitmap. The date
                    // variant differs from the plain one only by the extra is24TimeFormat
                    // argument.
                    analogDateDrawer = new WidgetAnalogDrawer4x2(tf, is24TimeFormat);
                }
                
                return analogDateDrawer;
            }
            else
            {
                if(analogDrawer == null)
                {
                    final Typeface tf = FontUtils.getRobotoRegular(this);
                    analogDrawer = new WidgetAnalogDrawer4x2(tf);
                }
                
                return analogDrawer;
            }
        }
    }
    else if(widgetType == WidgetFakeService.TYPE_4x2_CLOCK_DIGITAL)
    {
        if(showNextAlarm && alarm != null)
        {
            if(showDate)
            {
                if(digitalNextAlarmDateDrawer == null)
                {
                    // Digital drawers use the thin typeface as their first argument. The alarm
                    // variants also take the regular typeface as a further argument.
                    final Typeface ft = FontUtils.getRobotoThinTypeface(this);
                    final Bitmap bgr = BitmapUtils.getBitmapFromAssets(this, "widgets/widget_bgr.png");
                    final Typeface fr = FontUtils.getRobotoRegular(this);
                    // For the alarm-based digital drawers, the sixth argument is the regular
                    // typeface in date variants and null otherwise. The seventh argument is true
                    // only for the two next-alarm drawers.
                    digitalNextAlarmDateDrawer = new WidgetDigitalAlarmDrawer4x2(ft, bgr, is24TimeFormat, null, fr, fr, true);
                }
                
                return digitalNextAlarmDateDrawer;
            }
            else
            {
                if(digitalNextAlarmDrawer == null)
                {
                    final Typeface ft = FontUtils.getRobotoThinTypeface(this);
                    final Bitmap bgr = BitmapUtils.getBitmapFromAssets(this, "widgets/widget_bgr.png");
                    final Typeface fr = FontUtils.getRobotoRegular(this);
                    digitalNextAlarmDrawer = new WidgetDigitalAlarmDrawer4x2(ft, bgr, is24TimeFormat, null, fr, null, true);
                }
                
                return digitalNextAlarmDrawer;
            }
        }
        else if(alarm != null)
        {
            if(showDate)
            {
                if(digitalAlarmDateDrawer == null)
                {
                    final Typeface ft = FontUtils.getRobotoThinTypeface(this);
                    final Bitmap bgr = BitmapUtils.getBitmapFromAssets(this, "widgets/widget_bgr.png");
                    final Typeface fr = FontUtils.getRobotoRegular(this);
                    digitalAlarmDateDrawer = new WidgetDigitalAlarmDrawer4x2(ft, bgr, is24TimeFormat, null, fr,
                        fr, false);
                }
                
                return digitalAlarmDateDrawer;
            }
            else
            {
                if(digitalAlarmDrawer == null)
                {
                    final Typeface ft = FontUtils.getRobotoThinTypeface(this);
                    final Bitmap bgr = BitmapUtils.getBitmapFromAssets(this, "widgets/widget_bgr.png");
                    final Typeface fr = FontUtils.getRobotoRegular(this);
                    digitalAlarmDrawer = new WidgetDigitalAlarmDrawer4x2(ft, bgr, is24TimeFormat, null, fr);
                }
                
                return digitalAlarmDrawer;
            }
        }
        else
        {
            if(showDate)
            {
                if(digitalDateDrawer == null)
                {
                    final Typeface ft = FontUtils.getRobotoThinTypeface(this);
                    final Typeface fr = FontUtils.getRobotoRegular(this);
                    final Bitmap bgr = BitmapUtils.getBitmapFromAssets(this, "widgets/widget_bgr.png");
                    // The digital date drawer adds the regular typeface as a fourth argument,
                    // which the plain digital drawer below omits.
                    digitalDateDrawer = new WidgetDigitalDrawer4x2(ft, bgr, is24TimeFormat, fr);
                }
                
                return digitalDateDrawer;
            }
            else
            {
                if(digitalDrawer == null)
                {
                    final Typeface ft = FontUtils.getRobotoThinTypeface(this);
                    final Bitmap bgr = BitmapUtils.getBitmapFromAssets(this, "widgets/widget_bgr.png");
                    digitalDrawer = new WidgetDigitalDrawer4x2(ft, bgr, is24TimeFormat);
                }
                
                return digitalDrawer;
            }
        }
    }
    
    return null;
}

/**
 * The two radio buttons sit in separate rows rather than a RadioGroup, so exclusivity is kept here
 * by unchecking the other button. That uncheck calls onCheckedChanged with val false, which is
 * ignored there. Background is enabled only for digital, because csBg is consulted only for the
 * digital type in drawPreviewImage and activateWidget.
 */
private void setAnalogWidget(final boolean b)
{
    if(b)
    {
        widgetType = WidgetFakeService.TYPE_4x2_CLOCK_ANALOG;
        rbDigital.setChecked(false);
        setBgOptionEnabled(false);
    }
    else
    {
        widgetType = WidgetFakeService.TYPE_4x2_CLOCK_DIGITAL;
        rbAnalog.setChecked(false);
        setBgOptionEnabled(true);
    }
}

/**
 * Greys out the label (semi-transparent 0xBB alpha in both states) and disables the switch.
 * onClick checks isEnabled before toggling, so the row cannot change a disabled switch.
 */
private void setBgOptionEnabled(final boolean b)
{
    if(b)
    {
        tvBG.setTextColor(0xBBFFFFFF);
        csBg.setEnabled(true);
    }
    else
    {
        tvBG.setTextColor(0xBB7D7D7D);
        csBg.setEnabled(false);
    }
}

/**
 * Builds the intent that WidgetFakeService.sendFakeCommand receives: provider class name, widget
 * id and type, plus the background flag for digital only and the date flag. Next alarm takes
 * precedence over a selected alarm. With next alarm on, a copy of the whole alarm list is sent.
 * Otherwise, a selected alarm (widgetAlarmId other than -1) is sent alone, with its id. With
 * neither, no alarm extras are added. Always returns true.
 */
@Override
protected boolean activateWidget()
{
    final Intent i = new Intent();
    i.setAction("com.drabevik.axe.WIDGET_ACTION_NEW");
    i.putExtra("bw_pr", Widget4x2Provider.class.getName());
    i.putExtra("bw_id", widgetId);
    i.putExtra("bw_type", widgetType);
    
    if(widgetType == WidgetFakeService.TYPE_4x2_CLOCK_DIGITAL && csBg != null)
        i.putExtra("bw_bg", csBg.isChecked());
    if(csDate != null)
        i.putExtra("bw_date", csDate.isChecked());
    
    final TheHive hive = TheHive.get();
    
    if(csNextAlarm != null && csNextAlarm.isChecked())
    {
        i.putExtra("bw_next_alarm", true);
        i.putExtra("bw_alist", (ArrayList)hive.getAlarmsCopy(this));
    }
    else if(widgetAlarmId != -1)
    {
        // The list is saved on a background SaveAlarmsThread only when setIsAlarmInWidget returns
        // true, so no write is started when it returns false.
        if(hive.setIsAlarmInWidget(this, widgetAlarmId, true))
            new SaveAlarmsThread(this, hive.getAlarmsCopy(this)).start();
        
        i.putExtra("bw_aid", widgetAlarmId);
        i.putExtra("bw_alist", hive.getAlarmsCopy(this, new int[]{widgetAlarmId}));
    }
    
    WidgetFakeService.sendFakeCommand(this, i);
    
    return true;
}

@Override
protected void drawPreviewImage()
{
    // Both flags read false if their switches have not been created yet.
    final boolean showDate = csDate != null? csDate.isChecked() : false,
        showNA = csNextAlarm != null? csNextAlarm.isChecked() : false;
    
    final Alarm alarm;
    
    // With next alarm shown, a sample alarm set to the current hour and minute is built. It has
    // repeatability 0 and the default name with 1 as its argument, so the preview shows alarm text
    // without depending on stored alarms.
    if(showNA)
    {
        final Calendar c = Calendar.getInstance();
        
        alarm = new Alarm();
        alarm.setHours(c.get(Calendar.HOUR_OF_DAY));
        alarm.setMinutes(c.get(Calendar.MINUTE));
        alarm.setRepeatability(0);
        alarm.setName(getString(R.string.edit_alarm_default_name, 1));
    }
    else if(widgetAlarmId != -1)
        alarm = TheHive.get().getAlarmCopy(this, widgetAlarmId);
    else
        alarm = null;
    
    final IWidgetDrawer drawer = getWidgetDrawer(alarm, showDate, showNA);
    // The alarm icon is the timer drawable for timer alarms and the white clock drawable
    // otherwise. There is no icon when no alarm is shown.
    final Bitmap ico = alarm != null? Bitmap.createBitmap(
        ((BitmapDrawable)getRes().getDrawableNative(alarm.isTimer()? R.drawable.timer_m : R.drawable.clock_white_m)).getBitmap()) : null;

    // Analog always draws with the background flag true. Digital follows the background switch, so
    // this relies on csBg having been created by getCustomizeView first.
    final Bitmap bm = drawer.createBitmap(alarm, ico,
        widgetType != WidgetFakeService.TYPE_4x2_CLOCK_DIGITAL || csBg.isChecked(), true);
    
    previewImage.setImageBitmap(bm);
}

/**
 * Builds a vertical column of rows in this order: analog, digital (both skipped on keyguard),
 * background, date, next alarm. Each control gets this activity as its listener. Initial checked
 * states are set before the listener is attached, so building the view triggers no preview
 * redraws.
 */
@Override
protected View getCustomizeView()
{
    final Res res = getRes();
    final int pad10 = res.s(10);
    final int pad20 = res.s(20);
    LinearLayout.LayoutParams lp;
    
    final LinearLayout ll = new LinearLayout(this);
    ll.setLayoutParams(new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    ll.setPadding(pad20, 0, pad20, res.s(25));
    ll.setOrientation(LinearLayout.VERTICAL);
    
    // A keyguard host gets no type choice, and the type is forced to digital. rbAnalog and
    // rbDigital then stay null, and their row ids never reach onClick because those rows do not
    // exist.
    final boolean lw = checkKeyguardWidget();
    if(!lw)
    {
        final LinearLayout llAnalog = createCustomizeRow(ID_ROW_ANALOG);
        ll.addView(llAnalog);
        llAnalog.addView(createCustomizeText(R.string.widget_display_analog, pad10));
        
        rbAnalog = new RadioButton(this);
        rbAnalog.setId(ID_RB_ANALOG);
        rbAnalog.setLayoutParams(new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        rbAnalog.setChecked(true);
        rbAnalog.setOnCheckedChangeListener(this);
        llAnalog.addView(rbAnalog);
        
        final LinearLayout llDigital = createCustomizeRow(ID_ROW_DIGITAL);
        ll.addView(llDigital);
        llDigital.addView(createCustomizeText(R.string.widget_display_digital, pad10));
        
        rbDigital = new RadioButton(this);
        rbDigital.setId(ID_RB_DIGITAL);
        rbDigital.setLayoutParams(new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        if(widgetType == WidgetFakeService.TYPE_4x2_CLOCK_DIGITAL)
            rbDigital.setChecked(true);
        rbDigital.setOnCheckedChangeListener(this);
        llDigital.addView(rbDigital);
    }
    else
        widgetType = WidgetFakeService.TYPE_4x2_CLOCK_DIGITAL;
    
    final LinearLayout llBG = createCustomizeRow(ID_ROW_BG);
    ll.addView(llBG);
    tvBG = createCustomizeText(R.string.widget_background, pad10);
    llBG.addView(tvBG);
    
    // Platform versions up to 20 get the custom switch built from getSwitchButtonResources. Newer
    // versions get the default switch from Utils. The background switch is created with true, and
    // the date and next-alarm switches with false.
    csBg = EnvInfo.getOSVersion() <= 20?
        CustomSwitchFactory.createCustomSwitch(this, getSwitchButtonResources(), true) :
        Utils.createDefaultSwitch(this, true);
    csBg.setId(ID_CS_BG);
    lp = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    lp.gravity = Gravity.CENTER;
    csBg.setLayoutParams(lp);
    csBg.setOnCheckedChangeListener(this);
    llBG.addView(csBg);
    
    // Only analog reaches this point, since keyguard hosts were already forced to digital above.
    if(widgetType != WidgetFakeService.TYPE_4x2_CLOCK_DIGITAL)
        setBgOptionEnabled(false);
    
    final LinearLayout llDate = createCustomizeRow(ID_ROW_DATE);
    ll.addView(llDate);
    
    // The date label is lowercased, then its first letter is capitalised. For example, "DATE"
    // becomes "Date". A one-character string stays lowercase because the length check requires
    // more than one character.
    String sdate = getString(R.string.settings_date_key).toLowerCase();
    if(sdate != null && sdate.length() > 1)
        sdate = sdate.substring(0, 1).toUpperCase() + sdate.substring(1);
    
    llDate.addView(createCustomizeText(sdate, pad10));
    
    csDate = EnvInfo.getOSVersion() <= 20?
        CustomSwitchFactory.createCustomSwitch(this, getSwitchButtonResources(), false) :
        Utils.createDefaultSwitch(this, false);
    csDate.setId(ID_CS_DATE);
    lp = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    lp.gravity = Gravity.CENTER;
    csDate.setLayoutParams(lp);
    csDate.setOnCheckedChangeListener(this);
    llDate.addView(csDate);
    
    final LinearLayout llNA = createCustomizeRow(ID_ROW_NEXT_ALARM);
    ll.addView(llNA);
    llNA.addView(createCustomizeText(R.string.widget_show_next_alarm, pad10));
    
    csNextAlarm = EnvInfo.getOSVersion() <= 20?
        CustomSwitchFactory.createCustomSwitch(this, getSwitchButtonResources(), false) :
        Utils.createDefaultSwitch(this, false);
    csNextAlarm.setId(ID_CS_NEXT_ALARM);
    lp = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    lp.gravity = Gravity.CENTER;
    csNextAlarm.setLayoutParams(lp);
    csNextAlarm.setOnCheckedChangeListener(this);
    llNA.addView(csNextAlarm);
    
    return ll;
}

/**
 * The radio cases act only when val is true, so the uncheck done in setAnalogWidget does not
 * redraw a second time. Ids not handled here fall through to the base class.
 */
@Override
public void onCheckedChanged(final CompoundButton bv, final boolean val)
{
    switch (bv.getId())
    {
    case ID_RB_ANALOG:
        if(val)
        {
            setAnalogWidget(true);
            drawPreviewImage();
        }
        break;
    case ID_RB_DIGITAL:
        if(val)
        {
            setAnalogWidget(false);
            drawPreviewImage();
        }
        break;
    case ID_CS_BG:
    case ID_CS_DATE:
        drawPreviewImage();
        break;
    case ID_CS_NEXT_ALARM:
        // With next alarm on, the base class's alarm list is hidden, because activateWidget and
        // drawPreviewImage then ignore widgetAlarmId.
        if(csNextAlarm.isChecked())
        {
            setAlarmListVisibility(View.GONE);
        }
        else
            setAlarmListVisibility(View.VISIBLE);
        
        drawPreviewImage();
        break;
    default:
        super.onCheckedChanged(bv, val);
    break;
    }
}

/**
 * Clicking anywhere on a row changes its control, and that change then reaches onCheckedChanged to
 * redraw the preview. Clicks on other views fall through to the base class.
 */
@Override
public void onClick(final View v)
{
    switch (v.getId())
    {
    case ID_ROW_ANALOG:
        rbAnalog.setChecked(true);
        break;
    case ID_ROW_DIGITAL:
        rbDigital.setChecked(true);
        break;
    case ID_ROW_BG:
        if(csBg.isEnabled())
            csBg.toggle();
        break;
    case ID_ROW_DATE:
        csDate.toggle();
        break;
    case ID_ROW_NEXT_ALARM:
        csNextAlarm.toggle();
        break;
    default:
        super.onClick(v);
        break;
    }
}

/**
 * Releases and nulls every cached drawer so that getWidgetDrawer rebuilds them on the next
 * preview. super.onPause runs last, after the drawers are freed.
 */
@Override
public void onPause()
{
    if(analogDrawer != null)
    {
        analogDrawer.release();
        analogDrawer = null;
    }
    
    if(analogAlarmDrawer != null)
    {
        analogAlarmDrawer.release();
        analogAlarmDrawer = null;
    }
    
    if(analogDateDrawer != null)
    {
        analogDateDrawer.release();
        analogDateDrawer = null;
    }
    
    if(analogAlarmDateDrawer != null)
    {
        analogAlarmDateDrawer.release();
        analogAlarmDateDrawer = null;
    }
    
    if(analogNextAlarmDrawer != null)
    {
        analogNextAlarmDrawer.release();
        analogNextAlarmDrawer = null;
    }
    
    if(analogNextAlarmDateDrawer != null)
    {
        analogNextAlarmDateDrawer.release();
        analogNextAlarmDateDrawer = null;
    }
    
    if(digitalDrawer != null)
    {
        digitalDrawer.release();
        digitalDrawer = null;
    }
    
    if(digitalAlarmDrawer != null)
    {
        digitalAlarmDrawer.release();
        digitalAlarmDrawer = null;
    }
    
    if(digitalDateDrawer != null)
    {
        digitalDateDrawer.release();
        digitalDateDrawer = null;
    }
    
    if(digitalAlarmDateDrawer != null)
    {
        digitalAlarmDateDrawer.release();
        digitalAlarmDateDrawer = null;
    }
    
    if(digitalNextAlarmDrawer != null)
    {
        digitalNextAlarmDrawer.release();
        digitalNextAlarmDrawer = null;
    }
    
    if(digitalNextAlarmDateDrawer != null)
    {
        digitalNextAlarmDateDrawer.release();
        digitalNextAlarmDateDrawer = null;
    }
    
    super.onPause();
}

}
