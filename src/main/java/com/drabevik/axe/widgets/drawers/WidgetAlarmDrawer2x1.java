/*
 * Renders a 2x1 alarm widget into a new ARGB bitmap: an optional scaled background, the alarm time
 * centred near the bottom with an optional icon before it, a toggle at the top right and the alarm
 * name at the top left. The paints and the scaled background are built once in the constructor and
 * reused by every createBitmap call. Each text is drawn twice, first with a blurred translucent
 * paint shifted by the light offset, then in white on top. release recycles the background and
 * drops the icon, so later calls draw without them.
 */
package com.drabevik.axe.widgets.drawers;

import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BlurMaskFilter;
import android.graphics.BlurMaskFilter.Blur;
import android.graphics.Canvas;
import android.graphics.Paint.Align;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.TextUtils.TruncateAt;

import com.lanrano.helper.ScreenInfo;
import com.drabevik.axe.alarms.Alarm;
import com.drabevik.axe.views.clocks.BaseAnimator;

public class WidgetAlarmDrawer2x1 implements IWidgetDrawer {
    private final int widgetWidth = ScreenInfo.s(140), widgetHeight = ScreenInfo.s(70);
    /**
     * Ratio of the real width to a 140-unit design width; every size, margin and offset below is
     * multiplied by it, e.g. a width of 280 gives res1 = 2 and a text size of 40.
     */
    private final float res1 = widgetWidth/140f;
    
    private final WidgetToggleDrawer toggleDrawer;
    private final TextPaint textPaint, textPaintShadow;
    
    private Bitmap bg, icon;
    
    private final boolean is24TimeFormat;

    public WidgetAlarmDrawer2x1(Typeface tf, Bitmap bg, boolean is24TimeFormat, Bitmap icon) {
        this.is24TimeFormat = is24TimeFormat;
        
        // A null background leaves the field null, and createBitmap then skips painting it.
        if(bg!=null) this.bg = Bitmap.createScaledBitmap(bg, widgetWidth, widgetHeight, true);
        this.icon = icon;
        
        // The shadow blur radius never drops below 1 pixel, even when res1 is below 1.
        float shadowSize = Math.max(1f, res1);
        float textSize = 20f*res1;
        
        textPaint = new TextPaint();
        textPaint.setAntiAlias(true);
        textPaint.setDither(true);
        textPaint.setTypeface(tf);
        textPaint.setTextSize(textSize);
        textPaint.setTextAlign(Align.LEFT);
        textPaint.setColor(0xffffffff);
        
        textPaintShadow = new TextPaint();
        textPaintShadow.setAntiAlias(true);
        textPaintShadow.setDither(true);
        textPaintShadow.setMaskFilter(new BlurMaskFilter(shadowSize, Blur.NORMAL));
        textPaintShadow.setTextAlign(Align.LEFT);
        textPaintShadow.setTextSize(textSize);
        textPaintShadow.setTypeface(tf);
        textPaintShadow.setColor(0x58000000);
        
        toggleDrawer = new WidgetToggleDrawer(shadowSize);
    }
    
    /**
     * Fraction of the text ascent by which the time baseline is lifted above the bottom margin.
     */
    private static final float para = 0.18f;

    @Override
    public Bitmap createBitmap(Alarm alarm, Bitmap preloadedIcon, boolean paintBg, boolean doClock) {
        float offsetXShadow = BaseAnimator.LIGHT_ORIGIN_SIN*res1,
                offsetYShadow = BaseAnimator.LIGHT_ORIGIN_COS*res1;
        Bitmap bitmap = Bitmap.createBitmap(widgetWidth, widgetHeight, Config.ARGB_8888);
        Canvas cv = new Canvas(bitmap);
        
        if(bg!=null && paintBg) cv.drawBitmap(bg, 0, 0, null);
        
        if(alarm!=null) {
            Bitmap icnToShow = preloadedIcon!=null?preloadedIcon:icon;
            float ws = 5f * res1;
            
            // With widgetHeight 70 and res1 1, textHeight is 61; if the ascent were 18.5,
            // timeHeight would be 61 - 0.18*18.5 ≈ 57.7.
            float textHeight = widgetHeight-9f*res1;
            float timeHeight = textHeight - para*Math.abs(textPaint.ascent());
            
            String strForm = WidgetDigitalAlarmDrawer4x2.getWidgetAlarmTimeString(alarm, is24TimeFormat);
            // The time may use the width minus both side margins and, when an icon is shown, the
            // icon width plus res1; longer strings are cut with an ellipsis.
            float maxWAllowed = widgetWidth-2f*ws - (icnToShow!=null?icnToShow.getWidth()+res1:0);
            String strForm1 = TextUtils.ellipsize(strForm,textPaint,maxWAllowed, TruncateAt.END).toString();
            
            float wTimeLimit = textPaint.measureText(strForm1);
            float startPointOfTime = (widgetWidth-wTimeLimit)/2f;
            
            if(icnToShow!=null) {
                Rect r = new Rect();
                textPaint.getTextBounds(strForm1, 0, strForm1.length(), r);
                
                // Centres the icon, a 9*res1 gap and the text as one group; with width 140, res1
                // 1, icon 20 and text 60 the icon starts at 70 - 89/2 = 25.5 and the text at 54.5.
                startPointOfTime = widgetWidth/2-(icnToShow.getWidth()+9f*res1+wTimeLimit)/2f;
                // The icon top is placed 1.32 times the text's measured bounds height above the
                // baseline, so the icon sits level with the digits.
                cv.drawBitmap(icnToShow, startPointOfTime, timeHeight-r.height()*1.32f, null);
                startPointOfTime = startPointOfTime+icnToShow.getWidth()+9f*res1;
            }
            
            // The shadow is drawn before the text so the white text covers it; it is shifted left
            // by the sine and down by the cosine of the light origin.
            cv.drawText(strForm1, startPointOfTime-offsetXShadow, timeHeight+offsetYShadow, textPaintShadow);
            cv.drawText(strForm1, startPointOfTime, timeHeight, textPaint);
            
            float riw = widgetWidth*0.25f;
            // The toggle gets a quarter of the widget width, placed against the right margin and
            // 9*res1 from the top.
            toggleDrawer.drawSelf(cv, widgetWidth-riw-ws, 9f*res1, riw, alarm.isActive(), res1);
            
            String name = alarm.getName();
            
            if(!TextUtils.isEmpty(name)) {
                textHeight = Math.abs(textPaint.ascent());
                
                // The name may only use the width left of the toggle, so both never overlap.
                maxWAllowed = widgetWidth-riw-2f*ws;
                name = TextUtils.ellipsize(name, textPaint, maxWAllowed, TruncateAt.END).toString();
                
                // The name baseline sits 1.3 ascents from the top.
                cv.drawText(name, ws-offsetXShadow, textHeight*1.3f+offsetYShadow, textPaintShadow);
                cv.drawText(name, ws, textHeight*1.3f, textPaint);
            }
        }
        
        return bitmap;
    }

    @Override
    public Bitmap createBitmap(Alarm alarm, boolean doClock) {
        // Uses the drawer's own icon and always paints the background.
        return createBitmap(alarm, null, true, doClock);
    }

    @Override
    public void release() {
        // After release, bg and icon are null, so later createBitmap calls paint no background and
        // show only a preloaded icon.
        if(bg!=null) bg.recycle();
        bg = null;
        icon = null;
    }
}
