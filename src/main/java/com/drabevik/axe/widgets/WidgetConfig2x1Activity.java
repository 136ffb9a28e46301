/*
 * Builds the setup screen for a 2x1 widget where the user picks a digital clock (optionally with
 * date) or a single-alarm display, shows a preview, and hands the choice off on activation.
 * getCustomizeView creates the rows and buttons, and their check listeners update widgetType
 * through setAlarmWidget and redraw through drawPreviewImage. drawPreviewImage gets its drawer
 * from getWidgetDrawer, which builds each one lazily. activateWidget refuses an alarm widget with
 * no alarm chosen; otherwise it packs the widget id, type, date flag and alarm into an intent
 * passed to WidgetFakeService.sendFakeCommand. onPause releases the drawers, so the next preview
 * rebuilds them.
 */
package com.drabevik.axe.widgets;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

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
import com.drabevik.axe.widgets.drawers.WidgetAlarmDrawer2x1;
import com.drabevik.axe.widgets.drawers.WidgetDigitalDateDrawer2x1;
import com.drabevik.axe.widgets.drawers.WidgetDigitalDrawer2x1;

public class WidgetConfig2x1Activity extends BaseWidgetConfigActivity {
	/**
	 * Ids given to views created in code so onClick and onCheckedChanged can dispatch on getId();
	 * each row id lets a tap on the row act on its button.
	 */
	private final static int
		ID_RB_ALARM = 314152,
		ID_RB_DIGITAL = 314153,
		ID_CS_DATE = 314155,
			
		ID_ROW_ALARM = 314150,
		ID_ROW_DIGITAL = 314151,
		ID_ROW_DATE = 314154;
	
	/**
	 * Starts as the digital clock and changes only in setAlarmWidget; it selects the drawer, the
	 * intent extras and whether the date row is visible.
	 */
	private int widgetType = WidgetFakeService.TYPE_2x1_CLOCK_DIGITAL;
	private IWidgetDrawer alarmDrawer;
	private IWidgetDrawer digitalDrawer;
	private IWidgetDrawer digitalDateDrawer;

	private CompoundButton csDate;
	private RadioButton rbDigital;
	private RadioButton rbAlarm;
	private LinearLayout rowDate;
	
	/**
	 * Returns the drawer for the current widgetType, creating it on first use from a font and the
	 * background asset. For the digital clock, the date switch picks between two separately cached
	 * drawers, so flipping it does not rebuild either one. Any other type yields null.
	 */
	private IWidgetDrawer getWidgetDrawer(){
		if (widgetType == WidgetFakeService.TYPE_2x1_ALARM){
			if (alarmDrawer == null){
				Typeface
					RobotoLight23 = FontUtils.getRobotoRegular(this);
					
				Bitmap bgBitmap = BitmapUtils.getBitmapFromAssets(
						this, "widgets/widget_mini_bgr.png");
				
				alarmDrawer = new WidgetAlarmDrawer2x1(
						RobotoLight23, bgBitmap, is24TimeFormat, null);
			}
			
			return alarmDrawer;
		} else if (widgetType == WidgetFakeService.TYPE_2x1_CLOCK_DIGITAL){
			// csDate is null until getCustomizeView has run, so until then the digital clock
			// resolves to the drawer without date.
			if (csDate != null && csDate.isChecked()){
				if (digitalDateDrawer == null){
					Typeface RobotoLight50 = FontUtils.getRobotoThinTypeface(this);
					Typeface RobotoLight23 = FontUtils.getRobotoRegular(this);
					
					Bitmap bgBitmap = BitmapUtils.getBitmapFromAssets(
							this, "widgets/widget_mini_bgr.png");
					
					digitalDateDrawer = new WidgetDigitalDateDrawer2x1(
							RobotoLight50, bgBitmap, is24TimeFormat, RobotoLight23);
				}
				
				return digitalDateDrawer;
			} else {
				if (digitalDrawer == null){
					Typeface RobotoLight50 = FontUtils.getRobotoThinTypeface(this);
					
					Bitmap bgBitmap = BitmapUtils.getBitmapFromAssets(
							this, "widgets/widget_mini_bgr.png");
					
					digitalDrawer = new WidgetDigitalDrawer2x1(
							RobotoLight50, bgBitmap, is24TimeFormat);
				}
				
				return digitalDrawer;
			}
		}
		
		return null;
	}
	
	/**
	 * The two radio buttons sit in different rows rather than a group, so this unchecks the other
	 * one by hand. That uncheck fires onCheckedChanged with false, which the handlers ignore.
	 * INVISIBLE keeps the date row's space so the layout does not shift.
	 */
	private void setAlarmWidget(boolean isAlarm){
		if (isAlarm){
			widgetType = WidgetFakeService.TYPE_2x1_ALARM;
			rbDigital.setChecked(false);
			rowDate.setVisibility(View.INVISIBLE);
		} else {
			widgetType = WidgetFakeService.TYPE_2x1_CLOCK_DIGITAL;
			rbAlarm.setChecked(false);
			rowDate.setVisibility(View.VISIBLE);
			clearChosenAlarm();
		}
	}
	
	@Override
	protected boolean activateWidget(){
		// A negative widgetAlarmId means no alarm has been chosen yet.
		if (widgetType == WidgetFakeService.TYPE_2x1_ALARM && widgetAlarmId < 0){
			String errStr = getString(R.string.widget_choose_alarm).toLowerCase();
			// Lowercases the message and then capitalises its first letter, so "SELECT ITEM"
			// becomes "Select item"; a one-character string is left lowercased.
			if (errStr != null && errStr.length() > 1){
				errStr = errStr.substring(0, 1).toUpperCase() + errStr.substring(1);
			}
			Toast.makeText(this, errStr, Toast.LENGTH_LONG).show();
			
			return false;
		} else {
			Intent intent = new Intent();
			intent.setAction("com.drabevik.axe.WIDGET_ACTION_NEW");
			intent.putExtra("bw_pr", Widget2x1Provider.class.getName());
			
			intent.putExtra("bw_id", widgetId);
			intent.putExtra("bw_type", widgetType);
			
			// The date flag is only sent for the digital clock type.
			if (widgetType == WidgetFakeService.TYPE_2x1_CLOCK_DIGITAL && csDate != null){
				boolean status = csDate.isChecked();
				intent.putExtra("bw_date", status);
			}
			
			// Marks the alarm as shown in a widget. The alarm list is saved on a background thread
			// only when setIsAlarmInWidget returns true. The intent then carries the id and a list
			// holding just that alarm.
			if (widgetAlarmId != -1){
				TheHive hive = TheHive.get();
				if (hive.setIsAlarmInWidget(this, widgetAlarmId, true)){
					new SaveAlarmsThread(this, hive.getAlarmsCopy(this)).start();
				}
				
				intent.putExtra("bw_aid", widgetAlarmId);
				
				intent.putExtra("bw_alist",
						hive.getAlarmsCopy(this, new int[]{ widgetAlarmId }));
			}
			
			WidgetFakeService.sendFakeCommand(this, intent);
			
			return true;
		}
	}

	
	@Override
	protected View getCustomizeView(){
		Res res = getRes();
		// Base spacing of 10, scaled through Res.s; the bottom padding below is scaled the same
		// way.
		int pad = res.s(10);
		
		LinearLayout main = new LinearLayout(this);
		main.setLayoutParams(new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		main.setPadding(0, 0, 0, res.s(25));
		main.setOrientation(LinearLayout.VERTICAL);
		
		LinearLayout row2 = createCustomizeRow(ID_ROW_DIGITAL);
		main.addView(row2);
				
		TextView tv = createCustomizeText(R.string.widget_display_digital, pad);
		row2.addView(tv);
		
		rbDigital = new RadioButton(this);
		rbDigital.setId(ID_RB_DIGITAL);
		rbDigital.setLayoutParams(new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		// The radio matching the default type starts checked. The listener is attached afterwards,
		// so this initial check fires no callback.
		if (widgetType == WidgetFakeService.TYPE_2x1_CLOCK_DIGITAL){
			rbDigital.setChecked(true);
		}
		rbDigital.setOnCheckedChangeListener(this);
		row2.addView(rbDigital);
		
		LinearLayout row1 = createCustomizeRow(ID_ROW_ALARM);
		main.addView(row1);
		
		tv = createCustomizeText(R.string.widget_display_alarm, pad);
		row1.addView(tv);

		rbAlarm = new RadioButton(this);
		rbAlarm.setId(ID_RB_ALARM);
		rbAlarm.setLayoutParams(new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		rbAlarm.setOnCheckedChangeListener(this);
		row1.addView(rbAlarm);
	
		rowDate = createCustomizeRow(ID_ROW_DATE);
		main.addView(rowDate);
		
		String text = getString(R.string.settings_date_key).toLowerCase();
		String txt = text != null && text.length() > 1
				? text.substring(0, 1).toUpperCase() + text.substring(1) : text;
		tv = createCustomizeText(txt, pad);
		rowDate.addView(tv);
			
		CompoundButton swch;
			
		// On OS versions up to 20 the switch is a custom one built from the activity's switch
		// resources; later versions use a default switch.
		if (EnvInfo.getOSVersion() <= 20){
			swch = CustomSwitchFactory.createCustomSwitch(
					this, getSwitchButtonResources(), false);
		} else {
			swch = Utils.createDefaultSwitch(this, false);
		}
		
		csDate = swch;
		csDate.setId(ID_CS_DATE);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		params.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
		csDate.setLayoutParams(params);
		csDate.setOnCheckedChangeListener(this);
		rowDate.addView(csDate);
		
		if (widgetType != WidgetFakeService.TYPE_2x1_CLOCK_DIGITAL){
			rowDate.setVisibility(View.INVISIBLE);
		}
	
		return main;
	}
	
	@Override
	protected boolean onNewAlarmChosen(){
		// Returns true when the widget is already an alarm widget or no alarm is set. Otherwise it
		// checks the alarm radio, which switches the type and redraws through onCheckedChanged,
		// and then returns false.
		if (widgetType == WidgetFakeService.TYPE_2x1_ALARM || widgetAlarmId == -1){
			return true;
		} else {
			rbAlarm.setChecked(true);
			return false;
		}
	}
	
	@Override
	public void onClick(View v){
		// A tap on a row acts on that row's button; any other view id goes to the base class.
		switch(v.getId()){
			case ID_ROW_ALARM:
				rbAlarm.setChecked(true);
				return;
			case ID_ROW_DIGITAL:
				rbDigital.setChecked(true);
				return;
			case ID_ROW_DATE:
				csDate.toggle();
				return;
		}
		
		super.onClick(v);
	}
	
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked){
		switch (buttonView.getId()){
			case ID_RB_DIGITAL:
				if (isChecked){
					setAlarmWidget(false);
					drawPreviewImage();
				}
				return;
			case ID_RB_ALARM:
				if (isChecked){
					setAlarmWidget(true);
					
					// If no alarm is chosen yet, this checks cbFirstAlarm and returns without
					// drawing the preview here.
					if (widgetAlarmId == -1 && cbFirstAlarm != null){
						cbFirstAlarm.setChecked(true);
						return;
					} else {
						drawPreviewImage();
					}
				}
				return;
			// Only a redraw is needed, because getWidgetDrawer reads the switch state itself when
			// picking the drawer.
			case ID_CS_DATE:
				drawPreviewImage();
				return;
		}
		
		super.onCheckedChanged(buttonView, isChecked);
	}
	
	@Override
	protected void drawPreviewImage(){
		IWidgetDrawer widgetDrawer = getWidgetDrawer();
		
		Alarm alarm = null;
		// With an alarm set, the icon is the timer or clock drawable depending on alarm.isTimer();
		// with none, both alarm and icon stay null for the drawer.
		if (widgetAlarmId != -1) alarm =
				TheHive.get().getAlarmCopy(this, widgetAlarmId);
		
		Bitmap icon = null;
		if (alarm != null){
			BitmapDrawable bd = (BitmapDrawable)getRes().getDrawableNative(
					alarm.isTimer() ? R.drawable.timer_m : R.drawable.clock_white_m);
			icon = Bitmap.createBitmap(bd.getBitmap());
		}
		
		Bitmap bitmap = widgetDrawer.createBitmap(alarm, icon, true, true);
		
		previewImage.setImageBitmap(bitmap);
	}
	
	@Override
	public void onPause(){
		// Each drawer is released and set to null so getWidgetDrawer creates a fresh one the next
		// time a preview is drawn.
		if (alarmDrawer != null){
			alarmDrawer.release();
			alarmDrawer = null;
		}
		if (digitalDrawer != null){
			digitalDrawer.release();
			digitalDrawer = null;
		}
		if (digitalDateDrawer != null){
			digitalDateDrawer.release();
			digitalDateDrawer = null;
		}
			
		super.onPause();
	}
}
