package com.drabevik.axe.widgets;

import android.content.Context;

import com.drabevik.axe.alarms.Alarm;

import java.util.List;

/**
 * Receives the full current alarm list and the ids of the widgets to refresh.
 */
public interface IThirdPartyWidget{
    /**
     * This is for updating 3rd party widgets ( other apps )
     */
    void updateAlarms(final Context ctx, final List<Alarm> currentAlarms, final int[] widgetIds);
}
