/*
 * Renders the 4x2 analog alarm widget: the inherited analog clock on the right of a bitmap that is
 * clockSize high, and alarm text right-aligned at four ninths of the width to its left. A
 * constructor flag picks one of two layouts for good: alarm mode with name, time, icon and an
 * on/off toggle, or next-alarm mode with weekday, time, icon and name. createBitmap picks the
 * width from the XL-screen check and passes the clock centre to initVectors. It then rebuilds the
 * rotated oval shadow, paints the background, the shadow and the clock, and finally calls the
 * layout's draw method. prepareWidget sets up the RemoteViews containers and dial image, and
 * release frees the scaled background after the parent's resources.
 */
package com.drabevik.axe.widgets.drawers;

import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BlurMaskFilter;
import android.graphics.BlurMaskFilter.Blur;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.TextUtils.TruncateAt;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.RemoteViews;

import com.drabevik.axe.R;
import com.drabevik.axe.alarms.Alarm;
import com.drabevik.axe.views.clocks.BaseAnimator;
import com.drabevik.axe.widgets.WidgetFakeService;

public class WidgetAnalogAlarmDrawer4x2 extends WidgetAnalogDrawer4x2 {
    
    /**
     * Design sizes, multiplied by the inherited res1; XL screens use the wider width.
     */
    private static final int WIDGET_ANALOG_CLOCK_ALARM_WIDTH = 300, WIDGET_ANALOG_CLOCK_ALARM_BG_HEIGHT = 130;
    private static final int WIDGET_ANALOG_CLOCK_ALARM_WIDTH_XL = 330;
    
    /**
     * Reused for every shadow rotation; setRotate resets it each time, so no transform builds up
     * across calls.
     */
    private final Matrix drawMatrix = new Matrix();
    
    private final WidgetToggleDrawer toggleDrawer;
    private final TextPaint textPaint, textPaintShadow;
    
    private Bitmap bg, icon;
    
    private final boolean is24TimeFormat, isNextAlarm;
    
    /**
     * Blurred dark oval drawn under the clock; its path and rotation centre are recomputed on
     * every createBitmap.
     */
    private final WeirdShadow outerWeirdShadow;

    public WidgetAnalogAlarmDrawer4x2(Typeface tf, Bitmap bg, boolean is24TimeFormat, Bitmap icon) {
        // Defaults to the alarm layout with a toggle, and passes null for animateSeconds to the
        // parent.
        this(tf, bg, is24TimeFormat, icon, null, false);
    }

    public WidgetAnalogAlarmDrawer4x2(Typeface tf, Bitmap bg, boolean is24TimeFormat, Bitmap icon, Boolean animateSeconds, boolean isNextAlarm) {
        super(tf, animateSeconds);
        
        // The background is scaled once here to the width for the screen class at construction
        // time, while createBitmap checks the screen class again on each call.
        boolean xl = WidgetFakeService.isXLScreen();
        
        if(bg!=null) {
            this.bg = Bitmap.createScaledBitmap(
                    bg,
                    (int)(res1*(xl?WIDGET_ANALOG_CLOCK_ALARM_WIDTH_XL:WIDGET_ANALOG_CLOCK_ALARM_WIDTH)), (int)(WIDGET_ANALOG_CLOCK_ALARM_BG_HEIGHT*res1),
                    true
            );
        }
        
        this.is24TimeFormat = is24TimeFormat;
        this.isNextAlarm = isNextAlarm;
        this.icon = icon;
        
        float shadowSize = Math.max(1f, res1);
        
        Paint weirdPaint = new Paint();
        weirdPaint.setAntiAlias(true);
        weirdPaint.setDither(true);
        weirdPaint.setColor(0x88000000);
        // The blur radius is 3.3 times the inherited outer circle width, which gives the oval its
        // soft edge.
        weirdPaint.setMaskFilter(new BlurMaskFilter(3.3f*outerCircleWidth, Blur.NORMAL));

        outerWeirdShadow = new WeirdShadow(weirdPaint);
        
        float textSize = 20f*res1;
        
        textPaint = new TextPaint();
        textPaint.setAntiAlias(true);
        textPaint.setDither(true);
        textPaint.setTypeface(tf);
        textPaint.setTextSize(textSize);
        // With right alignment the x given to drawText is the text's right edge, so every line
        // ends at the same middleX.
        textPaint.setTextAlign(Align.RIGHT);
        textPaint.setColor(0xffffffff);
        
        textPaintShadow = new TextPaint();
        textPaintShadow.setAntiAlias(true);
        textPaintShadow.setDither(true);
        textPaintShadow.setMaskFilter(new BlurMaskFilter(shadowSize, Blur.NORMAL));
        textPaintShadow.setTextAlign(Align.RIGHT);
        textPaintShadow.setTextSize(textSize);
        textPaintShadow.setTypeface(tf);
        textPaintShadow.setColor(0x58000000);
        
        // The next-alarm layout has no toggle; drawAlarm returns early in that mode, so the null
        // toggleDrawer is never used.
        if(isNextAlarm) toggleDrawer = null;
        else toggleDrawer = new WidgetToggleDrawer(shadowSize);
    }
    
    /**
     * Fraction of middleX used as the toggle width, e.g. 133*0.32 ≈ 42.6.
     */
    private static final float para = 0.32f;

    @Override
    public Bitmap createBitmap(Alarm alarm, Bitmap preloadedIcon, boolean paintBg, boolean doClock) {
        int bitmapWidth;
        if(WidgetFakeService.isXLScreen())
            bitmapWidth = (int)(res1*WIDGET_ANALOG_CLOCK_ALARM_WIDTH_XL);
        else
            bitmapWidth = (int)(res1*WIDGET_ANALOG_CLOCK_ALARM_WIDTH);
        
        // Centre of the rightmost clockSize-wide square, e.g. width 300 and clockSize 130 give 65
        // + 170 = 235; without the clock the leftmost square's centre is passed instead.
        float x = clockSize/2f+(bitmapWidth-clockSize);
        
        if(doClock) initVectors(x, clockSize/2f);
        else initVectors(clockSize/2f, clockSize/2f);
        
        // The oval covers the lower left part of the clock square, from clockLength/2 to
        // clockLength/7 above its bottom edge, and is rotated 22.5 degrees about a point a quarter
        // of clockSize into the square.
        outerWeirdShadow.path = new Path();
        outerWeirdShadow.path.addOval(
                new RectF(
                        bitmapWidth-clockSize+-5f*outerCircleWidth, clockSize - clockLength/2f,
                        bitmapWidth-clockSize+(clockSize/2f)-2.1f*outerCircleWidth, clockSize - clockLength/7f
                ),
            Path.Direction.CW
        );
        outerWeirdShadow.setCenterX(bitmapWidth-clockSize + (clockSize/2f)/2f);
        outerWeirdShadow.setCenterY(clockSize);

        int bitmapHeight = clockSize;
        Bitmap bitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Config.ARGB_8888);
        Canvas cv = new Canvas(bitmap);
        
        if( this.bg!=null && paintBg ) {
            // Centres the background vertically; the value is negative when the background is
            // taller than the bitmap. The destination is narrowed by (int)clockLength/2, an
            // integer halving after the cast, so a clockLength of 41.7 narrows it by 20.
            int marginY = (bitmapHeight-this.bg.getHeight())/2;
            cv.drawBitmap(
                    this.bg,
                    null,
                    new Rect(
                            0, marginY,
                            this.bg.getWidth()- (int)clockLength/2, this.bg.getHeight()+marginY
                    ),
                    null
            );
        }
        
        if(doClock) {
            // The shadow goes first so the clock face is painted over it.
            outerWeirdShadow.drawRotate(cv, drawMatrix);
            drawClock(cv, true);
        }
        
        // Only the method for the chosen layout draws; each one also guards itself against the
        // wrong mode and a null alarm.
        if(isNextAlarm) drawNextAlarm(cv, alarm, preloadedIcon, bitmapWidth, bitmap.getHeight());
        else drawAlarm(cv, alarm, preloadedIcon, bitmapWidth, bitmap.getHeight());
        
        return bitmap;
    }

    @Override
    public Bitmap createBitmap(Alarm alarm, boolean doClock) {
        return createBitmap(alarm, null, true, doClock);
    }
    
    protected void drawAlarm(Canvas cv, Alarm alarm, Bitmap preloadedIcon, int widgetWidth, int widgetHeight) {
        // With a null alarm the bitmap keeps only the background and clock.
        if(isNextAlarm || alarm==null) return;
        
        Bitmap icnToShow = preloadedIcon!=null?preloadedIcon:icon;
        float ws = 3f * res1;
        
        float textHeight = Math.abs(textPaint.ascent());
        
        String strForm = WidgetDigitalAlarmDrawer4x2.getWidgetAlarmTimeString(alarm, is24TimeFormat);
        // widgetWidth*4/9 is integer arithmetic, so a width of 300 gives 1200/9 = 133.
        float maxWAllowed = widgetWidth*4/9 - ws - (icnToShow!=null?icnToShow.getWidth()+res1:0);
        float middleX = widgetWidth*4/9;
        // widgetHeight/2 is an integer halving; adding a third of the ascent puts the baseline so
        // the digits sit about on the vertical centre.
        float middleY = widgetHeight/2 + textHeight/3f;
        String strForm1 = TextUtils.ellipsize(strForm, textPaint, maxWAllowed, TruncateAt.END).toString();
        
        cv.drawText(strForm1, middleX-BaseAnimator.LIGHT_ORIGIN_SIN*res1, middleY+BaseAnimator.LIGHT_ORIGIN_COS*res1, textPaintShadow);
        cv.drawText(strForm1, middleX, middleY, textPaint);
        
        if(icnToShow!=null) {
            // The icon's x is the space left of the time, text and margin removed, then scaled by
            // 0.9 to move it further left; e.g. 133 - 80 - 3 - 24 = 26 gives 23.4.
            float wTmeLimit = middleX - textPaint.measureText(strForm1) - ws - icnToShow.getWidth();
            cv.drawBitmap(
                    icnToShow, 
                    wTmeLimit*0.9f, 
                    widgetHeight/2 - icnToShow.getHeight()/1.48f,
                    null
            );
        }
        
        float riw = middleX*para;
        
        String name = alarm.getName();
        if(!TextUtils.isEmpty(name)) {
            textHeight = Math.abs(textPaint.ascent());
            maxWAllowed = widgetWidth*4/9 - ws;
            name = TextUtils.ellipsize(name, textPaint, maxWAllowed, TruncateAt.END).toString();
            
            // The name sits 1.2 ascents above the time baseline.
            middleY = widgetHeight/2 + textHeight/3f - 1.2f*textHeight;
            
            cv.drawText(name, middleX-BaseAnimator.LIGHT_ORIGIN_SIN*res1, middleY+BaseAnimator.LIGHT_ORIGIN_COS*res1, textPaintShadow);
            cv.drawText(name, middleX, middleY, textPaint);
        }
        
        // The toggle's span of riw ends at middleX, half an ascent below the time baseline.
        toggleDrawer.drawSelf(cv, middleX-riw, widgetHeight/2 + textHeight/3f + textHeight/2f, riw, alarm.isActive(), res1);
    }
    
    protected void drawNextAlarm(Canvas cv, Alarm alarm, Bitmap preloadedIcon, int widgetWidth, int widgetHeight) {
        if(!isNextAlarm || alarm==null) return;
        
        Bitmap icnToShow = preloadedIcon!=null?preloadedIcon:icon;
        float ws = 3f * res1;
        
        float textHeight = Math.abs(textPaint.ascent());
        
        String strForm = WidgetDigitalAlarmDrawer4x2.getWidgetAlarmTimeString(alarm, is24TimeFormat);
        float maxWAllowed = widgetWidth*4/9 - ws - (icnToShow!=null?icnToShow.getWidth()+res1:0);
        float middleX = widgetWidth*4/9;
        float middleY = widgetHeight/2 + textHeight/3f;
        String strForm1 = TextUtils.ellipsize(strForm, textPaint, maxWAllowed, TruncateAt.END).toString();
        
        cv.drawText(strForm1, middleX-BaseAnimator.LIGHT_ORIGIN_SIN*res1, middleY+BaseAnimator.LIGHT_ORIGIN_COS*res1, textPaintShadow);
        cv.drawText(strForm1, middleX, middleY, textPaint);
        
        if(icnToShow!=null) {
            float wTmeLimit = middleX - textPaint.measureText(strForm1) - ws - icnToShow.getWidth();
            cv.drawBitmap(
                    icnToShow, 
                    wTmeLimit*0.9f, 
                    widgetHeight/2 - icnToShow.getHeight()/1.48f,
                    null
            );
        }
        
        // The weekday comes from the alarm's execution time, or from the current time when that is
        // not positive.
        String day = DateFormat.format("EEE", alarm.getExecutionTime()>0?alarm.getExecutionTime():System.currentTimeMillis()).toString();
        
        // The weekday goes one line above the time and the name one line below it, mirroring the
        // alarm layout.
        middleY = widgetHeight/2 + textHeight/3f - 1.2f*textHeight;
        
        cv.drawText(day, middleX-BaseAnimator.LIGHT_ORIGIN_SIN*res1, middleY+BaseAnimator.LIGHT_ORIGIN_COS*res1, textPaintShadow);
        cv.drawText(day, middleX, middleY, textPaint);
        
        String name = alarm.getName();
        if(!TextUtils.isEmpty(name)) {
            middleY = widgetHeight/2 + textHeight/3f + 1.2f*textHeight;
            maxWAllowed = widgetWidth*4/9 - ws;
            name = TextUtils.ellipsize(name, textPaint, maxWAllowed, TruncateAt.END).toString();
            
            cv.drawText(name, middleX-BaseAnimator.LIGHT_ORIGIN_SIN*res1, middleY+BaseAnimator.LIGHT_ORIGIN_COS*res1, textPaintShadow);
            cv.drawText(name, middleX, middleY, textPaint);
        }
    }
    
    /**
     * Uses the path and paint fields inherited from ClockComponent; the path must be set before
     * drawRotate is called.
     */
    private static class WeirdShadow extends BaseAnimator.ClockComponent {
        private float centerX, centerY;

        public WeirdShadow(Paint p) {
            super(p);
        }
        
        public void drawRotate(Canvas cv, Matrix m) {
            // setMatrix replaces the canvas matrix instead of adding to it, and save/restore
            // brings the previous matrix back after the path is drawn.
            m.setRotate(22.5f, centerX, centerY);
            cv.save();
            cv.setMatrix(m);
            cv.drawPath(path, paint);
            cv.restore();
        }
        
        public void setCenterX(float x) {
            centerX = x;
        }

        public void setCenterY(float y) {
            centerY = y;
        }
    }

    @Override
    public void prepareWidget(RemoteViews views) {
        views.setViewVisibility(R.id.w_container2, View.VISIBLE);
        views.setViewVisibility(R.id.w_container3, View.GONE);
        
        views.setBitmap(R.id.w_real_dial, "setImageBitmap", getRealClockDial());
        
        updateLayout(views,
                R.id.w_clock, R.id.w_minutes_circles, R.id.w_date_container, R.id.w_date1, R.id.w_date2
        );
    }

    @Override
    public void release() {
        // The parent frees its resources first; then the background scaled here is recycled and
        // the icon reference dropped.
        super.release();
        if(bg!=null) bg.recycle();
        bg = null;
        icon = null;
    }
}
