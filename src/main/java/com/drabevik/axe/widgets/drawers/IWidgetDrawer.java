/*
 * Contract for objects that render an alarm into a widget bitmap and free their resources
 * afterwards.
 */
package com.drabevik.axe.widgets.drawers;

import android.graphics.Bitmap;

import com.drabevik.axe.alarms.Alarm;

public interface IWidgetDrawer {
    Bitmap createBitmap(Alarm alarm, boolean doClock);
    Bitmap createBitmap(Alarm alarm, Bitmap icon, boolean drawBg, boolean doClock);
    
    void release();
}
