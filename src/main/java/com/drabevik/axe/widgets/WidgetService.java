/*
 * Keeps the app's home-screen clock and alarm widgets drawn. Each start intent either registers a
 * widget, deletes one, refreshes given widgets, refreshes alarm or next-alarm widgets, or (with no
 * known action) redraws all widgets. Per-widget settings live in per-provider shared preferences
 * under keys built from a prefix plus the widget id. Each redraw reads those settings, picks a
 * drawer to render a bitmap, wraps it in RemoteViews with click intents and pushes it through
 * AppWidgetManager. A registered receiver follows screen on/off and time changes, and on Android O
 * and later a restart alarm is set when the service dies while configured widgets remain.
 */
package com.drabevik.axe.widgets;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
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
import com.drabevik.axe.utils.EmptyService;
import com.drabevik.axe.utils.FontUtils;
import com.drabevik.axe.widgets.drawers.IWidgetDrawer;
import com.drabevik.axe.widgets.drawers.WidgetAlarmDrawer2x1;
import com.drabevik.axe.widgets.drawers.WidgetAnalogAlarmDrawer4x2;
import com.drabevik.axe.widgets.drawers.WidgetAnalogDrawer4x2;
import com.drabevik.axe.widgets.drawers.WidgetDigitalAlarmDrawer4x2;
import com.drabevik.axe.widgets.drawers.WidgetDigitalDateDrawer2x1;
import com.drabevik.axe.widgets.drawers.WidgetDigitalDrawer2x1;
import com.drabevik.axe.widgets.drawers.WidgetDigitalDrawer4x2;

import java.lang.reflect.Method;
import java.util.List;

public class WidgetService extends EmptyService
{
	/**
	 * Actions dispatched by onHandleStart; a null intent or any other action falls through to a
	 * full redraw of every widget.
	 */
	public static final String
		ACTION_NEW = "com.drabevik.axe.WIDGET_ACTION_NEW",
		ACTION_UPDATE = "com.drabevik.axe.WIDGET_ACTION_UPDATE",
		ACTION_DELETE = "com.drabevik.axe.WIDGET_ACTION_DELETE",
		ACTION_UPDATE_NEXT_ALARM = "com.drabevik.axe.WIDGET_ACTION_UPDATE_NEXT_ALARM",
		ACTION_UPDATE_ALARMS = "com.drabevik.axe.WIDGET_ACTION_UPDATE_ALARMS";
	
	
	
	/**
	 * Stored per widget under WIDGET_TYPE; a missing type reads back as -1, so the readers treat
	 * only positive (or non-negative) values as configured.
	 */
	public static final int
		TYPE_4x2_CLOCK_ANALOG = 1,
		TYPE_4x2_CLOCK_DIGITAL = 2,
		TYPE_2x1_CLOCK_DIGITAL = 3,
		TYPE_2x1_ALARM = 4;
	
	
	
	/**
	 * Extras keys. BUNDLE_WIDGET_ALARM_IDS is read as the int array of widget ids for the delete
	 * and update actions.
	 */
	public static final String 
		BUNDLE_WIDGET_ALARMS_LIST = "bw_alist",
		BUNDLE_WIDGET_ID = "bw_id",
		BUNDLE_WIDGET_TYPE = "bw_type",
		BUNDLE_WIDGET_ALARM_ID = "bw_aid",
		BUNDLE_WIDGET_ALARM_IDS = "bw_aids",
		BUNDLE_WIDGET_PROVIDER = "bw_pr",
		BUNDLE_WIDGET_HAS_BG = "bw_bg",
		BUNDLE_WIDGET_HAS_DATE = "bw_date",
		BUNDLE_WIDGET_HAS_NEXT_ALARM = "bw_next_alarm";
	
	
	
	/**
	 * Public prefix for the stored alarm id of a widget; combine it with getWidgetKey to read the
	 * value.
	 */
	public static final String
		WIDGET_ALARM_ID = "w_aid_";
	
	
	
	// ----- PRIVATE STUFF -----
	
	private static final String
		WIDGET_IS_ACTIVE = "w_act_",
		WIDGET_HAS_BG = "w_bg_",
		WIDGET_HAS_DATE = "w_date_",
		WIDGET_HAS_NEXT_ALARM = "w_na_",
		WIDGET_TYPE = "w_type_";
	
	
	
	// ----- WIDGET BITMAP WRAPPER -----
	
	private static class WBitmapWrapper
	{
		/**
		 * Carries one rendered bitmap plus what createRemoteViews needs to pick a layout and click
		 * targets; alarmId -1 means no alarm-specific click actions are attached.
		 */
		private String provider;
		private int widgetId;
		private Bitmap b;
		private int alarmId;
		/**
		 * Current state of the drawn alarm; the toggle intent sends its negation, so each tap
		 * flips the alarm.
		 */
		private boolean isAlarmActive;
		private int type;
		
		public WBitmapWrapper(String provider, int widgetId, Bitmap b, int alarmId, boolean isActive, int type)
		{
			this.provider = provider;
			this.widgetId = widgetId;
			this.b = b;
			this.alarmId = alarmId;
			this.isAlarmActive = isActive;
			this.type = type;
		}
		
		public int getAlarmId()
		{
			return alarmId;
		}
		
		public Bitmap getBitmap()
		{
			return b;
		}
		
		public String getProvider()
		{
			return provider;
		}
		
		public int getType()
		{
			return type;
		}
		
		public int getWidgetId()
		{
			return widgetId;
		}
		
		public boolean isAlarmActive()
		{
			return isAlarmActive;
		}
		
		/**
		 * refreshWidget sets this to null once the views are built, so the wrapper stops holding
		 * the bitmap.
		 */
		public void setBitmap(Bitmap b)
		{
			this.b = b;
		}
	}
	
	
	/**
	 * Distinct actions for the analog and digital edit intents sent to MainActivity.
	 */
	private static final String
		ACTION_WIDGET_ANALOG_EDIT_ALARM = "com.drabevik.axe.widget_analog_edit_alarm",
		ACTION_WIDGET_DIGITAL_EDIT_ALARM = "com.drabevik.axe.widget_digital_edit_alarm";
	
	/**
	 * Id handed to the empty foreground notification helpers of the base service.
	 */
	private static final int EMPTY_NOTIFICATION_ID = 102;
	
	
	
	/**
	 * Plain concatenation: prefix "w_type_" with widget id 17 gives "w_type_17". Every per-widget
	 * setting uses this form, which is what lets deactivateWidgets remove all of a widget's keys
	 * by id.
	 */
	public static String getWidgetKey(String value, int widgetId)
	{
		return value + widgetId;
	}
	
	
	
	/**
	 * Mirrors whether the screen is on; while false, updateWidgets does nothing and refreshWidget
	 * drops bitmaps without pushing them.
	 */
	private boolean canUpdateWidgets = false;
	
	/**
	 * Validates the extras, persists the widget's settings and draws it at once. Returns true only
	 * when the settings were saved; onHandleStart then skips the stop check.
	 */
	private boolean addNewWidget(Bundle args)
	{
		boolean result = false;
		
		final String provider = args.getString(BUNDLE_WIDGET_PROVIDER);
		final int widgetId = args.getInt(BUNDLE_WIDGET_ID, 0);
		final int type = args.getInt(BUNDLE_WIDGET_TYPE, -1);
		final int alarmId = args.getInt(BUNDLE_WIDGET_ALARM_ID, -1);
		
		// A 2x1 alarm widget cannot exist without an alarm id, so it is rejected before anything
		// is written.
		if (
			(alarmId == -1
			&& type == TYPE_2x1_ALARM)
		) return result;
		
		// Needs a provider name, a valid widget id and a positive type; a missing type defaults to
		// -1 and fails here.
		if (!TextUtils.isEmpty(provider)
		&& widgetId != AppWidgetManager.INVALID_APPWIDGET_ID
		&& type > 0)
		{
			Context c = WidgetService.this;
			// Settings are kept in a separate preferences store per provider name, so equal widget
			// ids under the two providers do not share keys.
			SharedPreferences.Editor ed = AlarmPrefs.get(c, provider, 4).edit();
			
			ed.putBoolean(getWidgetKey(WIDGET_IS_ACTIVE, widgetId), true);
			ed.putInt(getWidgetKey(WIDGET_TYPE, widgetId), type);
			
			boolean isNextAlarm = false;
			
			// A fixed alarm id and next-alarm mode are exclusive: only one is written, and readers
			// default the other (next-alarm reads back false when an alarm id was stored).
			if (alarmId != -1)
			{
				ed.putInt(getWidgetKey(WIDGET_ALARM_ID, widgetId), alarmId);
			}
			else
			{
				isNextAlarm = args.getBoolean(BUNDLE_WIDGET_HAS_NEXT_ALARM, false);
				ed.putBoolean(getWidgetKey(WIDGET_HAS_NEXT_ALARM, widgetId), isNextAlarm);
			}
			
			// The first render uses this value from the extras; it is persisted only for the 4x2
			// digital type, so later redraws of other types read the default true.
			final boolean hasBg = args.getBoolean(BUNDLE_WIDGET_HAS_BG, true);
			
			if (type == TYPE_4x2_CLOCK_DIGITAL)
			{
				ed.putBoolean(getWidgetKey(WIDGET_HAS_BG, widgetId), hasBg);
			}
			
			final boolean hasDate = args.getBoolean(BUNDLE_WIDGET_HAS_DATE, false);
			ed.putBoolean(getWidgetKey(WIDGET_HAS_DATE, widgetId), hasDate);
			
			// Settings are committed before the first render so that any later redraw finds the
			// same configuration.
			Prefs.commit(ed, true);
			
			// Draws with the alarm list supplied in the extras; nothing is loaded here.
			updateWidget(provider, widgetId, type, alarmId, hasBg, hasDate, isNextAlarm, (List<Alarm>)args.getSerializable(BUNDLE_WIDGET_ALARMS_LIST));
			result = true;
		}
		
		return result;
	}
	
	/**
	 * Looks up isScreenOn by reflection; any failure leaves the result true, so widgets stay
	 * updatable when the screen state cannot be read.
	 */
	private boolean checkScreenOn()
	{
		boolean result = true;
		
		try
		{
			PowerManager pm = (PowerManager)getSystemService(POWER_SERVICE);
			Method isScreenOn = pm.getClass().getMethod("isScreenOn");
			if (isScreenOn != null)
			{
				result = (Boolean)isScreenOn.invoke(pm);
			}
		}
		catch (Throwable t)
		{
		}
		
		return result;
	}
	
	/**
	 * Linear scan that stops at the first alarm with a matching id.
	 */
	private static boolean containsId(List<Alarm> list, int alarmId)
	{
		boolean result = false;
		for (Alarm a : list)
		{
			if (a.getId() == alarmId)
			{
				result = true;
				break;
			}
		}
		return result;
	}
	
	/**
	 * Builds the widget views for the wrapper: the 4x2 provider branches on analog or digital
	 * type, anything else on the two 2x1 types. Returns null for an unhandled provider/type pair
	 * or a 2x1 alarm widget without an alarm id; refreshWidget then skips the update.
	 */
	private static RemoteViews createRemoteViews(Context c, WBitmapWrapper wrapper)
	{
		RemoteViews rv = null;
		
		// Extra-large screens get the _xl layouts; ScreenInfo is initialised in onCreate, before
		// any start can reach this.
		final boolean isXL = ScreenInfo.getSize() == Configuration.SCREENLAYOUT_SIZE_XLARGE;
		final Class<?> w4x2 = Widget4x2Provider.class;
		
		if (w4x2.getName().equals(wrapper.getProvider()))
		{
			if (TYPE_4x2_CLOCK_ANALOG == wrapper.getType())
			{
				int layoutId = R.layout.widget_4x2_analog;
				if (isXL)
				{
					layoutId = R.layout.widget_4x2_analog_xl;
				}
				
				rv = new RemoteViews(c.getPackageName(), layoutId);
				rv.setImageViewBitmap(R.id.w_img, wrapper.getBitmap());
				
				Intent mainIntent = new Intent(c, MainActivity.class);
				mainIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
					| Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
				
				// With an alarm, the image opens the app on that alarm and a separate view toggles
				// the alarm; without one, the toggle view is hidden.
				int alarmId = wrapper.getAlarmId();
				if (alarmId != -1)
				{
					mainIntent.setAction(ACTION_WIDGET_ANALOG_EDIT_ALARM);
					mainIntent.putExtra("com.drabevik.axe.show_view", 3);
					mainIntent.putExtra("com.drabevik.axe.bdl_aid", alarmId);
					
					
					// Using the alarm id as request code keeps the pending intents of different
					// alarms distinct; FLAG_UPDATE_CURRENT refreshes the extras of an existing
					// one.
					rv.setOnClickPendingIntent(R.id.w_img, PendingIntent.getActivity(c,
						alarmId,
						mainIntent,
						PendingIntent.FLAG_UPDATE_CURRENT));
					
					
					Intent receiverIntent = new Intent(c, AlarmsReceiver.class);
					receiverIntent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
					// Appending the widget id makes the broadcast intent unique per widget, so two
					// widgets bound to the same alarm do not share a pending intent.
					receiverIntent.setAction("com.drabevik.axe.SET_ALARM_FROM_WIDGET" + wrapper.getWidgetId());
					receiverIntent.putExtra("com.drabevik.walarmactive", !wrapper.isAlarmActive());
					receiverIntent.putExtra("com.drabevik.walarmId", alarmId);
					
					rv.setViewVisibility(R.id.w_view, View.VISIBLE);
					// FLAG_CANCEL_CURRENT replaces any earlier toggle intent, so the negated state
					// in the extras is always the latest one.
					rv.setOnClickPendingIntent(R.id.w_view, PendingIntent.getBroadcast(c,
						alarmId,
						receiverIntent,
						PendingIntent.FLAG_CANCEL_CURRENT));
				}
				else
				{
					// Without an alarm only a plain launch of the app remains, with request code
					// -1 and no flags.
					rv.setViewVisibility(R.id.w_view, View.GONE);
					rv.setOnClickPendingIntent(R.id.w_img, PendingIntent.getActivity(c,
						-1,
						mainIntent,
						0));
				}
			}
			else if (TYPE_4x2_CLOCK_DIGITAL == wrapper.getType())
			{
				// Same wiring as the analog branch; only the layouts and the edit action differ.
				int layoutId = R.layout.widget_4x2_digital;
				if (isXL) layoutId = R.layout.widget_4x2_digital_xl;
				
				rv = new RemoteViews(c.getPackageName(), layoutId);
				rv.setImageViewBitmap(R.id.w_img, wrapper.getBitmap());
				
				Intent mainIntent = new Intent(c, MainActivity.class);
				mainIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
						| Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
				
				int alarmId = wrapper.getAlarmId();
				if (alarmId != -1)
				{
					mainIntent.setAction(ACTION_WIDGET_DIGITAL_EDIT_ALARM);
					mainIntent.putExtra("com.drabevik.axe.show_view", 3);
					mainIntent.putExtra("com.drabevik.axe.bdl_aid", alarmId);
					
					
					rv.setOnClickPendingIntent(R.id.w_img, PendingIntent.getActivity(c,
						alarmId,
						mainIntent,
						PendingIntent.FLAG_UPDATE_CURRENT));
					
					
					Intent receiverIntent = new Intent(c, AlarmsReceiver.class);
					receiverIntent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
					receiverIntent.setAction("com.drabevik.axe.SET_ALARM_FROM_WIDGET" + wrapper.getWidgetId());
					receiverIntent.putExtra("com.drabevik.walarmactive", !wrapper.isAlarmActive());
					receiverIntent.putExtra("com.drabevik.walarmId", alarmId);
					
					rv.setViewVisibility(R.id.w_view, View.VISIBLE);
					rv.setOnClickPendingIntent(R.id.w_view, PendingIntent.getBroadcast(c,
						alarmId,
						receiverIntent,
						PendingIntent.FLAG_CANCEL_CURRENT));
				}
				else
				{
					rv.setViewVisibility(R.id.w_view, View.GONE);
					rv.setOnClickPendingIntent(R.id.w_img, PendingIntent.getActivity(c,
							-1,
							mainIntent,
							0));
				}
			}
		}
		else
		{
			// Any provider other than the 4x2 one is handled as a 2x1 widget.
			if (TYPE_2x1_CLOCK_DIGITAL == wrapper.getType())
			{
				rv = new RemoteViews(c.getPackageName(), R.layout.widget_2x1);
				rv.setImageViewBitmap(R.id.w_img, wrapper.getBitmap());
				
				Intent mainIntent = new Intent(c, MainActivity.class);
				mainIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
					| Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
				
				rv.setOnClickPendingIntent(R.id.w_img, PendingIntent.getActivity(c,
					-1,
					mainIntent,
					0));
			}
			else if (TYPE_2x1_ALARM == wrapper.getType())
			{
				// An alarm widget with no alarm id produces no views.
				if (wrapper.getAlarmId() == -1) return rv;
				
				rv = new RemoteViews(c.getPackageName(), R.layout.widget_2x1);
				rv.setImageViewBitmap(R.id.w_img, wrapper.getBitmap());
				
				// On the 2x1 alarm widget the whole image acts as the toggle; it has no edit
				// intent.
				Intent receiverIntent = new Intent(c, AlarmsReceiver.class);
				receiverIntent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
				receiverIntent.setAction("com.drabevik.axe.SET_ALARM_FROM_WIDGET" + wrapper.getWidgetId());
				receiverIntent.putExtra("com.drabevik.walarmactive", !wrapper.isAlarmActive());
				receiverIntent.putExtra("com.drabevik.walarmId", wrapper.getAlarmId());
				
				rv.setOnClickPendingIntent(R.id.w_img, PendingIntent.getBroadcast(c,
					wrapper.getAlarmId(),
					receiverIntent,
					PendingIntent.FLAG_CANCEL_CURRENT));
			}
		}
		
		return rv;
	}
	
	/**
	 * Removes all six per-widget keys for each id in one commit; a null or empty provider or a
	 * null id array does nothing.
	 */
	private void deactivateWidgets(String provider, int[] ids)
	{
		if (!TextUtils.isEmpty(provider)
		&& ids != null)
		{
			SharedPreferences.Editor ed = AlarmPrefs.get(this, provider, 4).edit();
			for (int id : ids)
			{
				ed.remove(getWidgetKey(WIDGET_IS_ACTIVE, id));
				ed.remove(getWidgetKey(WIDGET_ALARM_ID, id));
				ed.remove(getWidgetKey(WIDGET_TYPE, id));
				ed.remove(getWidgetKey(WIDGET_HAS_BG, id));
				ed.remove(getWidgetKey(WIDGET_HAS_DATE, id));
				ed.remove(getWidgetKey(WIDGET_HAS_NEXT_ALARM, id));
			}
			
			Prefs.commit(ed, true);
		}
	}
	
	/**
	 * For each given id, redraws configured widgets from their stored settings and resets the rest
	 * to the placeholder.
	 */
	private void forceUpdateWidgets(String provider, int[] activeIds, List<Alarm> alarms)
	{
		if (!TextUtils.isEmpty(provider)
		&& activeIds != null)
		{
			SharedPreferences prefs = AlarmPrefs.get(this, provider, 4);
			for (int id : activeIds)
			{
				boolean isActive = prefs.getBoolean(getWidgetKey(WIDGET_IS_ACTIVE, id), false);
				final int type = prefs.getInt(getWidgetKey(WIDGET_TYPE, id), -1);
				
				if (isActive
				&& type > 0)
				{
					final int alarmId = prefs.getInt(getWidgetKey(WIDGET_ALARM_ID, id), -1);
					final boolean hasBg = prefs.getBoolean(getWidgetKey(WIDGET_HAS_BG, id), true);
					final boolean hasDate = prefs.getBoolean(getWidgetKey(WIDGET_HAS_DATE, id), false);
					final boolean isNextAlarm = prefs.getBoolean(getWidgetKey(WIDGET_HAS_NEXT_ALARM, id), false);
					
					updateWidget(provider, id, type, alarmId, hasBg, hasDate, isNextAlarm, alarms);
				}
				else
				{
					RemoteViews rv = getDefaultEmptyRemoteView(provider);
					AppWidgetManager.getInstance(this).updateAppWidget(id, rv);
				}
			}
		}
	}
	
	/**
	 * Placeholder views showing the launcher icon that open the app when tapped; for the 4x2
	 * provider the analog layout is used with the toggle view hidden.
	 */
	private RemoteViews getDefaultEmptyRemoteView(String provider)
	{
		RemoteViews rv = null;
		Intent mainIntent;
		
		if (Widget4x2Provider.class.getName().equals(provider))
		{
			rv = new RemoteViews(getPackageName(), R.layout.widget_4x2_analog);
			rv.setImageViewResource(R.id.w_img, R.mipmap.ic_launcher);
			
			mainIntent = new Intent(WidgetService.this, MainActivity.class);
			mainIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
				| Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
			
			rv.setOnClickPendingIntent(R.id.w_img, PendingIntent.getActivity(WidgetService.this,
				-1,
				mainIntent,
				0));
			
			rv.setViewVisibility(R.id.w_view, View.GONE);
		}
		else
		{
			rv = new RemoteViews(getPackageName(), R.layout.widget_2x1);
			rv.setImageViewResource(R.id.w_img, R.mipmap.ic_launcher);
			
			mainIntent = new Intent(WidgetService.this, MainActivity.class);
			mainIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
				| Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
			
			rv.setOnClickPendingIntent(R.id.w_img, PendingIntent.getActivity(WidgetService.this,
				-1,
				mainIntent,
				0));
		}
		
		return rv;
	}
	
	/**
	 * On O and later, a foreground-service pending intent with request code 1 that starts this
	 * service with no action, so a restart performs a full redraw. Returns null on earlier
	 * versions, where its callers do not use it.
	 */
	private PendingIntent getScheduleRestartPendingIntent()
	{
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
			? PendingIntent.getForegroundService(
				this,
				1,
				new Intent(this, WidgetService.class),
				PendingIntent.FLAG_UPDATE_CURRENT )
			: null;
	}
	
	/**
	 * Decision tree mapping provider, type and alarm state to a drawer. A non-null dateTypeface
	 * means a date is shown. isNextAlarm only matters when the alarm is valid. Unknown provider or
	 * type yields null, which updateWidget skips.
	 */
	private static IWidgetDrawer getWidgetDrawer(
		String provider,
		int type,
		Alarm alarm,
		Typeface typeface,
		Bitmap background,
		boolean is24Hour,
		Bitmap icon,
		Typeface smallTypeface,
		Typeface dateTypeface,
		boolean isNextAlarm )
	{
		IWidgetDrawer drawer = null;
		if (Widget4x2Provider.class.getName().equals(provider))
		{
			if (TYPE_4x2_CLOCK_ANALOG == type)
			{
				// Next-alarm mode with a valid alarm and fixed-alarm mode pick the same drawer
				// class and differ in the final flag (true here); with no valid alarm a plain
				// clock drawer is used.
				if (isNextAlarm
				&& Alarm.isValidAlarm(alarm))
				{
					if (dateTypeface != null)
					{
						drawer = new WidgetAnalogAlarmDrawer4x2(typeface, background, is24Hour, icon, is24Hour, true);
					}
					else
					{
						drawer = new WidgetAnalogAlarmDrawer4x2(typeface, background, is24Hour, icon, null, true);
					}
				}
				else
				{
					if (Alarm.isValidAlarm(alarm))
					{
						if (dateTypeface != null)
						{
							drawer = new WidgetAnalogAlarmDrawer4x2(typeface, background, is24Hour, icon, is24Hour, false);
						}
						else
						{
							drawer = new WidgetAnalogAlarmDrawer4x2(typeface, background, is24Hour, icon);
						}
					}
					else 
					{
						if (dateTypeface != null)
						{
							drawer = new WidgetAnalogDrawer4x2(typeface, is24Hour);
						}
						else
						{
							drawer = new WidgetAnalogDrawer4x2(typeface);
						}
					}
				}
			}
			else if (TYPE_4x2_CLOCK_DIGITAL == type)
			{
				// Same three-way split as the analog case: next-alarm, fixed alarm, or plain
				// clock, with the date variant chosen by dateTypeface.
				if (isNextAlarm
				&& Alarm.isValidAlarm(alarm))
				{
					if (dateTypeface != null)
					{
						drawer = new WidgetDigitalAlarmDrawer4x2(typeface, background, is24Hour, icon, smallTypeface, smallTypeface, true);
					}
					else
					{
						drawer = new WidgetDigitalAlarmDrawer4x2(typeface, background, is24Hour, icon, smallTypeface, null, true);
					}
				}
				else
				{
					if (Alarm.isValidAlarm(alarm))
					{
						if (dateTypeface != null)
						{
							drawer = new WidgetDigitalAlarmDrawer4x2(typeface, background, is24Hour, icon, smallTypeface, smallTypeface, false);
						}
						else
						{
							drawer = new WidgetDigitalAlarmDrawer4x2(typeface, background, is24Hour, icon, smallTypeface);
						}
					}
					else 
					{
						if (dateTypeface != null)
						{
							drawer = new WidgetDigitalDrawer4x2(typeface, background, is24Hour, dateTypeface);
						}
						else
						{
							drawer = new WidgetDigitalDrawer4x2(typeface, background, is24Hour);
						}
					}
				}
			}
		}
		else if (Widget2x1Provider.class.getName().equals(provider))
		{
			// The 2x1 digital clock picks the date variant by dateTypeface; the 2x1 alarm type
			// always uses the alarm drawer and ignores the date and next-alarm settings.
			if (TYPE_2x1_CLOCK_DIGITAL == type)
			{
				if (dateTypeface != null)
				{
					drawer = new WidgetDigitalDateDrawer2x1(typeface, background, is24Hour, dateTypeface);
				}
				else
				{
					drawer = new WidgetDigitalDrawer2x1(typeface, background, is24Hour);
				}
			}
			else if (TYPE_2x1_ALARM == type)
			{
				drawer = new WidgetAlarmDrawer2x1(typeface, background, is24Hour, icon);
			}
		}
		return drawer;
	}
	
	/**
	 * Scans the placed widgets of the 4x2 provider, then the 2x1 provider, stopping at the first
	 * one whose active flag is stored. Placed widgets that were never configured or were
	 * deactivated do not count.
	 */
	private boolean hasActiveWidgets()
	{
		AppWidgetManager manager = AppWidgetManager.getInstance(this);
		boolean result = false;
		
		int[] ids = manager.getAppWidgetIds(new ComponentName(this, Widget4x2Provider.class));
		if (ids != null)
		{
			SharedPreferences prefs = AlarmPrefs.get(this, Widget4x2Provider.class.getName(), 4);
			for (int id : ids)
			{
				if (prefs.getBoolean(getWidgetKey(WIDGET_IS_ACTIVE, id), false))
				{
					result = true;
					break;
				}
			}
		}
		
		if (!result)
		{
			ids = manager.getAppWidgetIds(new ComponentName(this, Widget2x1Provider.class));
			if (ids != null)
			{
				SharedPreferences prefs = AlarmPrefs.get(this, Widget2x1Provider.class.getName(), 4);
				for (int id : ids)
				{
					if (prefs.getBoolean(getWidgetKey(WIDGET_IS_ACTIVE, id), false))
					{
						result = true;
						break;
					}
				}
			}
		}
		
		return result;
	}
	
	/**
	 * Shared by onStart and onStartCommand. It first cancels any pending restart and briefly
	 * starts then stops the empty foreground notification. It then dispatches on the action and
	 * decides whether to stop.
	 */
	private int onHandleStart(Intent intent, int startId)
	{
		unscheduleServiceRestart();
		startEmptyForegroundNotification(EMPTY_NOTIFICATION_ID);
		stopEmptyForegroundNotification();
		
		// tryStop stays true except when ACTION_NEW saved a widget; every known action sets
		// skipUpdateWidgets, so only a null intent or an unknown action triggers the full redraw
		// below.
		boolean tryStop = true;
		boolean skipUpdateWidgets = false;
		
		if (intent != null)
		{
			String action = intent.getAction();
			if (ACTION_NEW.equals(action))
			{
				Bundle extras = intent.getExtras();
				
				tryStop = !addNewWidget(extras);
				skipUpdateWidgets = true;
			}
			else if (ACTION_UPDATE_ALARMS.equals(action))
			{
				List<Alarm> alarms = (List<Alarm>)intent.getSerializableExtra(BUNDLE_WIDGET_ALARMS_LIST);
				updateAlarmWidgets(alarms);
				skipUpdateWidgets = true;
			}
			else if (ACTION_DELETE.equals(action))
			{
				int[] ids = intent.getIntArrayExtra(BUNDLE_WIDGET_ALARM_IDS);
				String provider = intent.getStringExtra(BUNDLE_WIDGET_PROVIDER);
				
				deactivateWidgets(provider, ids);
				skipUpdateWidgets = true;
			}
			else if (ACTION_UPDATE.equals(action))
			{
				int[] ids = intent.getIntArrayExtra(BUNDLE_WIDGET_ALARM_IDS);
				String provider = intent.getStringExtra(BUNDLE_WIDGET_PROVIDER);
				List<Alarm> alarms = (List<Alarm>)intent.getSerializableExtra(BUNDLE_WIDGET_ALARMS_LIST);
				
				forceUpdateWidgets(provider, ids, alarms);
				skipUpdateWidgets = true;
			}
			else if (ACTION_UPDATE_NEXT_ALARM.equals(action))
			{
				List<Alarm> alarms = (List<Alarm>)intent.getSerializableExtra(BUNDLE_WIDGET_ALARMS_LIST);
				
				updateNextAlarmWidgets(alarms);
				skipUpdateWidgets = true;
			}
		}
		
		int result = START_STICKY;
		// Example: an ACTION_DELETE that removed the last configured widget leaves tryStop true
		// and hasActiveWidgets false, so the service stops and returns START_NOT_STICKY; if
		// widgets remain it returns START_STICKY without a full redraw.
		if (tryStop
		&& !hasActiveWidgets())
		{
			stopSelf();
			result = START_NOT_STICKY;
		}
		else
		{
			if (!skipUpdateWidgets)
			{
				updateWidgets();
			}
		}
		
		return result;
	}
	
	/**
	 * While the screen is off nothing is pushed, but the bitmap reference is still released.
	 */
	private void refreshWidget(WBitmapWrapper wrapper)
	{
		if (canUpdateWidgets)
		{
			RemoteViews rv = createRemoteViews(this, wrapper);
			if (rv != null)
			{
				int widgetId = wrapper.getWidgetId();
				AppWidgetManager.getInstance(this).updateAppWidget(widgetId, rv);
			}
		}
		
		wrapper.setBitmap(null);
	}
	
	
	/**
	 * One-shot RTC alarm 10000 ms (10 s) from now; RTC alarms do not wake the device.
	 */
	private void scheduleServiceRestart()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			PendingIntent pendingIntent = getScheduleRestartPendingIntent();
			AlarmManager am = getSystemService(AlarmManager.class);
			am.set(AlarmManager.RTC, System.currentTimeMillis() + 10000, pendingIntent);
		}
	}
	
	/**
	 * A restart is scheduled only on O and later, and only while a configured widget remains.
	 */
	private void tryScheduleRestart()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
		&& hasActiveWidgets())
		{
			scheduleServiceRestart();
		}
	}
	
	/**
	 * Cancels by an equal pending intent built by getScheduleRestartPendingIntent.
	 */
	private void unscheduleServiceRestart()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			AlarmManager am = getSystemService(AlarmManager.class);
			am.cancel(getScheduleRestartPendingIntent());
		}
	}
	
	/**
	 * A null or empty list does nothing; otherwise both providers are checked for widgets bound to
	 * listed alarms.
	 */
	private void updateAlarmWidgets(List<Alarm> alarms)
	{
		if (alarms != null
		&& alarms.size() > 0)
		{
			updateProviderAlarmWidgets(Widget4x2Provider.class, alarms);
			updateProviderAlarmWidgets(Widget2x1Provider.class, alarms);
		}
	}
	
	/**
	 * Only 4x2 widgets in next-alarm mode are redrawn; others are left as they are. alarmId -1 is
	 * passed so the next alarm is computed from the list.
	 */
	private void updateNextAlarmWidgets(List<Alarm> alarms)
	{
		AppWidgetManager manager = AppWidgetManager.getInstance(this);
		int[] activeIds = manager.getAppWidgetIds(new ComponentName(this, Widget4x2Provider.class));
		
		if (activeIds != null)
		{
			SharedPreferences prefs = AlarmPrefs.get(this, Widget4x2Provider.class.getName(), 4);
			for (int id : activeIds)
			{
				boolean isActive = prefs.getBoolean(getWidgetKey(WIDGET_IS_ACTIVE, id), false);
				final int type = prefs.getInt(getWidgetKey(WIDGET_TYPE, id), -1);
				final boolean isNextAlarm = prefs.getBoolean(getWidgetKey(WIDGET_HAS_NEXT_ALARM, id), false);
				
				if (isActive
				&& isNextAlarm
				&& type >= 0)
				{
					final boolean hasBg = prefs.getBoolean(getWidgetKey(WIDGET_HAS_BG, id), true);
					final boolean hasDate = prefs.getBoolean(getWidgetKey(WIDGET_HAS_DATE, id), false);
					
					updateWidget(Widget4x2Provider.class.getName(), id, type, -1, hasBg, hasDate, isNextAlarm, alarms);
				}
			}
		}
	}
	
	/**
	 * Redraws configured widgets whose stored alarm id is in the list; configured widgets bound to
	 * other alarms are left alone, and the rest get the placeholder.
	 */
	private void updateProviderAlarmWidgets(Class<? extends AppWidgetProvider> provider, List<Alarm> alarms)
	{
		AppWidgetManager manager = AppWidgetManager.getInstance(this);
		int[] activeIds = manager.getAppWidgetIds(new ComponentName(this, provider));
		
		if (activeIds != null)
		{
			SharedPreferences prefs = AlarmPrefs.get(this, provider.getName(), 4);
			for (int id : activeIds)
			{
				boolean isActive = prefs.getBoolean(getWidgetKey(WIDGET_IS_ACTIVE, id), false);
				final int type = prefs.getInt(getWidgetKey(WIDGET_TYPE, id), -1);
				
				if (isActive
				&& type >= 0)
				{
					final int alarmId = prefs.getInt(getWidgetKey(WIDGET_ALARM_ID, id), -1);
					if (alarmId != -1
					&& containsId(alarms, alarmId))
					{
						final boolean hasBg = prefs.getBoolean(getWidgetKey(WIDGET_HAS_BG, id), true);
						final boolean hasDate = prefs.getBoolean(getWidgetKey(WIDGET_HAS_DATE, id), false);
						
						updateWidget(provider.getName(), id, type, alarmId, hasBg, hasDate, false, alarms);
					}
				}
				else
				{
					RemoteViews rv = getDefaultEmptyRemoteView(provider.getName());
					manager.updateAppWidget(id, rv);
				}
			}
		}
	}
	
	/**
	 * Resolves the alarm to draw, chooses fonts, background and icon, builds the drawer, renders
	 * and pushes the bitmap. Nothing is pushed if no drawer fits or no bitmap is produced.
	 */
	private void updateWidget(String provider, int id, int type, int alarmId, boolean hasBg, boolean hasDate, boolean isNextAlarm, List<Alarm> alarms)
	{
		Alarm timeAlarm = null;
		// Next-alarm mode takes precedence over a stored alarm id.
		if (isNextAlarm)
		{
			timeAlarm = TheHive.calcNextAlarm(alarms);
		}
		else if (alarmId != -1)
		{
			timeAlarm = TheHive.getAlarm(alarms, alarmId);
		}
		
		final Typeface tf;
		// Digital types use the thin typeface; the others use the regular one.
		if (TYPE_4x2_CLOCK_DIGITAL == type
		|| TYPE_2x1_CLOCK_DIGITAL == type)
		{
			tf = FontUtils.getRobotoThinTypeface(this);
		}
		else
		{
			tf = FontUtils.getRobotoRegular(this);
		}
		
		Bitmap background = null;
		// 2x1 types get the small background, 4x2 digital always gets the full one, and 4x2 analog
		// only when it shows an alarm. Example: an analog widget with alarmId -1 and no next-alarm
		// mode gets a null background even when hasBg is true.
		if (hasBg)
		{
			if (type == TYPE_2x1_ALARM
			|| type == TYPE_2x1_CLOCK_DIGITAL)
			{
				background = BitmapUtils.getBitmapFromAssets(this, "widgets/widget_mini_bgr.png");
			}
			else if (isNextAlarm
			|| alarmId != -1
			|| TYPE_4x2_CLOCK_ANALOG != type)
			{
				background = BitmapUtils.getBitmapFromAssets(this, "widgets/widget_bgr.png");
			}
		}
		
		Bitmap alarmIcon = null;
		// Timers get the timer icon, other alarms the clock icon; no alarm means no icon.
		if (timeAlarm != null)
		{
			alarmIcon = timeAlarm.isTimer()
				? ((BitmapDrawable)getResources().getDrawable(R.drawable.timer_m)).getBitmap()
				: ((BitmapDrawable)getResources().getDrawable(R.drawable.clock_white_m)).getBitmap();
		}
		
		Typeface smallTf = null;
		// A small typeface is only set for a 4x2 digital widget that shows an alarm; the date
		// typeface reuses it, otherwise the regular one.
		if (timeAlarm != null
		&& TYPE_4x2_CLOCK_DIGITAL == type)
		{
			smallTf = FontUtils.getRobotoRegular(this);
		}
		
		Typeface dateTypeface = null;
		if (hasDate)
		{
			dateTypeface = smallTf != null
				? smallTf
				: FontUtils.getRobotoRegular(this);
		}
		
		IWidgetDrawer drawer = getWidgetDrawer(provider,
			type,
			timeAlarm,
			tf,
			background,
			AppSettings.is24TimeFormat(this),
			alarmIcon,
			smallTf,
			dateTypeface,
			isNextAlarm);
		
		if (drawer != null)
		{
			Bitmap b = drawer.createBitmap(timeAlarm, true);
			if (b != null)
			{
				// In next-alarm mode the wrapper gets alarm id -1, so createRemoteViews attaches
				// no edit or toggle actions even though an alarm is drawn.
				WBitmapWrapper bmpWrapper = new WBitmapWrapper(
					provider,
					id,
					b,
					(timeAlarm == null || isNextAlarm) ? -1 : timeAlarm.getId(),
					timeAlarm == null ? false : timeAlarm.isActive(),
					type );
				
				refreshWidget(bmpWrapper);
			}
			// The drawer is released once the bitmap has been handed off, whether or not one was
			// produced.
			drawer.release();
		}
	}
	
	/**
	 * Redraws every placed widget of one provider and returns the alarm list, possibly loaded
	 * here, so the caller can pass it on to the next provider.
	 */
	private List<Alarm> updateWidgets(Class<? extends AppWidgetProvider> providerClass, List<Alarm> alarms)
	{
		AppWidgetManager manager = AppWidgetManager.getInstance(this);
		List<Alarm> resultAlarms = alarms;
		
		int[] widgetIds = manager.getAppWidgetIds(new ComponentName(this, providerClass));
		if (widgetIds != null)
		{
			String providerName = providerClass.getName();
			SharedPreferences prefs = AlarmPrefs.get(this, providerName, 4);
			for (int id : widgetIds)
			{
				boolean isActive = prefs.getBoolean(getWidgetKey(WIDGET_IS_ACTIVE, id), false);
				final int type = prefs.getInt(getWidgetKey(WIDGET_TYPE, id), -1);
				
				if (isActive
				&& type > 0)
				{
					int alarmId = prefs.getInt(getWidgetKey(WIDGET_ALARM_ID, id), -1);
					boolean hasBg = prefs.getBoolean(getWidgetKey(WIDGET_HAS_BG, id), true);
					boolean hasDate = prefs.getBoolean(getWidgetKey(WIDGET_HAS_DATE, id), false);
					boolean isNextAlarm = prefs.getBoolean(getWidgetKey(WIDGET_HAS_NEXT_ALARM, id), false);
					
					// alarms are loaded lazily, only once a widget needs them
					if ((alarmId != -1
						|| isNextAlarm)
					&& resultAlarms == null )
					{
						// Example: if the 4x2 pass loads the list for its first alarm widget, the
						// 2x1 pass receives that list and does not load it again.
						resultAlarms = TheHive.syncGetAlarms(this);
					}
					
					updateWidget(providerName, id, type, alarmId, hasBg, hasDate, isNextAlarm, resultAlarms);
				}
				else
				{
					RemoteViews rv = getDefaultEmptyRemoteView(providerName);
					AppWidgetManager.getInstance(this).updateAppWidget(id, rv);
				}
			}
		}
		return resultAlarms;
	}
	
	
	
	/**
	 * Screen off stops updates; screen on re-enables them and redraws at once. Time tick and time
	 * or timezone changes redraw, which does nothing while the screen is off.
	 */
	private final BroadcastReceiver broadcastReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context c, Intent intent)
		{
			String action = intent.getAction();
			if (Intent.ACTION_SCREEN_OFF.equals(action))
			{
				canUpdateWidgets = false;
			}
			else
			if (Intent.ACTION_SCREEN_ON.equals(action))
			{
				canUpdateWidgets = true;
				updateWidgets();
			}
			// Not chained to the screen checks; each action still matches only one branch.
			if (Intent.ACTION_TIME_TICK.equals(action)
			|| Intent.ACTION_TIME_CHANGED.equals(action)
			|| Intent.ACTION_TIMEZONE_CHANGED.equals(action))
				updateWidgets();
		}
	};
	
	
	
	/**
	 * The service is only started, never bound.
	 */
	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}
	
	/**
	 * The receiver lives as long as the service and is unregistered in onDestroy. The initial
	 * screen state decides whether the first start can push updates.
	 */
	@Override
	public void onCreate()
	{
		super.onCreate();
		
		ScreenInfo.init(this);
		
		IntentFilter f = new IntentFilter(Intent.ACTION_TIME_TICK);
		f.addAction(Intent.ACTION_TIME_CHANGED);
		f.addAction(Intent.ACTION_TIMEZONE_CHANGED);
		f.addAction(Intent.ACTION_SCREEN_OFF);
		f.addAction(Intent.ACTION_SCREEN_ON);
		registerReceiver(broadcastReceiver, f);
		
		canUpdateWidgets = checkScreenOn();
		// onHandleStart starts and then stops this notification again on each start.
		startEmptyForegroundNotification(EMPTY_NOTIFICATION_ID);
	}
	
	/**
	 * If configured widgets remain, a restart is scheduled after the receiver and notification are
	 * torn down.
	 */
	@Override
	public void onDestroy()
	{
		unregisterReceiver(broadcastReceiver);
		stopEmptyForegroundNotification();
		tryScheduleRestart();
		
		super.onDestroy();
	}
	
	/**
	 * Routed to the same handler as onStartCommand; the returned start mode is ignored here.
	 */
	@Override
	public void onStart(Intent intent, int startId)
	{
		onHandleStart(intent, startId);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		return onHandleStart(intent, startId);
	}
	
	/**
	 * Removing the app's task also schedules a restart when configured widgets remain.
	 */
	@Override
	public void onTaskRemoved(Intent rootIntent)
	{
		super.onTaskRemoved(rootIntent);
		tryScheduleRestart();
	}
	
	/**
	 * Draws the 4x2 provider first with no list, then hands any loaded list to the 2x1 pass; it
	 * does nothing while the screen is off.
	 */
	void updateWidgets()
	{
		if (canUpdateWidgets)
		{
			List<Alarm> alarms = updateWidgets(Widget4x2Provider.class, null);
			updateWidgets(Widget2x1Provider.class, alarms);
		}
	}
}
