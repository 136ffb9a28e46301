package com.drabevik.axe.alarms;

import android.content.Context;

import com.drabevik.axe.settings.AlarmsFileIO;
import com.drabevik.axe.utils.ToastController;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.TimeZone;

/**
 * Lazily created singleton that holds the alarm list once it is loaded from AlarmsFileIO. The
 * methods here change that list in memory only and never write it back. Public getters hand out
 * new Alarm copies so callers cannot change the cached entries.
 */
public class TheHive {
	private static TheHive hive;
	
	private List<Alarm> alarms;
	
	private TheHive() {
		
	}
	
	public static Alarm calcNextAlarm(List<Alarm> alarms) {
		Alarm nextAlarm = null;
		if(null != alarms && alarms.size() > 0) {
			// -1 means no candidate yet. Only alarms strictly after now qualify, and on a tie the
			// earlier list entry wins.
			long execTime, nextAlarmTime = -1, now = System.currentTimeMillis();
			for(Alarm a : alarms) {
				execTime = a.getExecutionTime();
				
				if(!(execTime > now))
					continue;
				
				if(nextAlarmTime == -1 || nextAlarmTime > execTime) {
					nextAlarmTime = a.getExecutionTime();
					nextAlarm = a;
				}
			}
		}
		return nextAlarm;
	}
	
	private static boolean containsId(int[] ids, int id) {
		for(int v : ids)
			if(v == id)
				return true;
		
		return false;
	}
	
	public static TheHive get() {
		if(null == hive)
			hive = new TheHive();
		
		return hive;
	}
	
	private Alarm getAlarm(Context ctx, int id) {
		Alarm a;
		// An id of -1 never matches. A hit returns the cached instance, not a copy.
		if(id != -1) for(Alarm targetAlarm : getAlarms(ctx))
			if((a = targetAlarm).getId() == id)
				return a;
		return null;
	}
	
	public static Alarm getAlarm(List<Alarm> alarms, int id) {
		if(null != alarms && alarms.size() > 0)
			for(Alarm a : alarms)
				if(a.getId() == id)
					return a;
		
		return null;
	}

	/**
	 * <b>FOR INTERNAL USE ONLY</b><br />
	 * use {@link TheHive#getAlarmsCopy(Context)} to retrieve copies of the alarms
	 * instead to avoid unexpected manipulation of the alarms which could lead to
	 * data loss
	 *
	 * @return the list of alarms.
	 */
	private List<Alarm> getAlarms(Context ctx) {
		if(null == alarms)
			alarms = AlarmsFileIO.loadAlarms(ctx);
		
		return alarms;
	}
	
	/**
	 * Reads the file on every call and neither uses nor fills the cached list.
	 */
	public static List<Alarm> syncGetAlarms(Context ctx) {
		return AlarmsFileIO.loadAlarms(ctx);
	}
	
	public Alarm alarmActivation(Context ctx, int alarmId, boolean activate) {
		Alarm targetAlarm = getAlarm(ctx, alarmId);
		if(null != targetAlarm) {
			targetAlarm.setIsSnoozing(false);
			
			if(activate) {
				targetAlarm.calculateAlarmTime(true);
				ToastController.setToast(ctx, targetAlarm);
			}
			else {
				targetAlarm.deactivate();
			}
			
			return new Alarm(targetAlarm);
		}
		
		return null;
	}
	
	public AlarmsOnIllBeBackWrapper autoIllBeBack(Context ctx,
			List<Integer> alarmIds, long now, long illBeBackTimeLessThan) {
		
		List<Alarm> alarms = getAlarms(ctx);
		List<Integer> widgetAlarms = new ArrayList<Integer>();
		
		int missedAlarms = 0;
		for(Alarm targetAlarm : alarms) {
			if(alarmIds.contains(targetAlarm.getId())) {
				targetAlarm.setIsSnoozing(false);
				
				// When the deadline is set and already passed, the alarm is moved on or turned
				// off. Otherwise it snoozes with its time set to now. Either way it ends up marked
				// missed.
				if(illBeBackTimeLessThan > 0 && now > illBeBackTimeLessThan) {
					// repeatability 0 = once, 128 = timer
					if(targetAlarm.getRepeatability() != 0
						&& targetAlarm.getRepeatability() != 128) {
						
						targetAlarm.calculateAlarmTime(false, true);
					}
					else {
						targetAlarm.deactivate();
					}
				}
				else {
					targetAlarm.setExecutionTime(now);
					targetAlarm.setIsSnoozing(true);
				}
				
				if(targetAlarm.isInWidget()) {
					widgetAlarms.add(targetAlarm.getId());
				}
				
				targetAlarm.setIsMissed(true);
			}
			// This counts every missed alarm in the list, including ones that were missed earlier,
			// not just the ids passed in.
			if(targetAlarm.isMissed()) {
				missedAlarms++;
			}
		}
		
		return new AlarmsOnIllBeBackWrapper(missedAlarms, widgetAlarms);
	}
	
	public boolean clearMissedAlarms(Context ctx) {
		boolean missedAlarms = false;
		for(Alarm a : getAlarms(ctx)) {
			if(a.isMissed()) {
				a.setIsMissed(false);
				missedAlarms = true;
			}
		}
		return missedAlarms;
	}
	
	public boolean deleteAlarm(Context ctx, int id) {
		Alarm targetAlarm = getAlarm(ctx, id);
		if(null != targetAlarm) {
			return getAlarms(ctx).remove(targetAlarm) ? true : false;
		}
		
		return false;
	}
	
	public boolean deleteAlarm(Context ctx, Alarm alarm) {
		// A copy returned by this class is only removed if Alarm.equals matches it.
		return getAlarms(ctx).remove(alarm) ? true : false;
	}
	
	public Alarm findNextAlarm(Context ctx) {
		Alarm nextAlarm = calcNextAlarm(getAlarms(ctx));
		if(null != nextAlarm) {
			return new Alarm(nextAlarm);
		}
		return null;
	}
	
	public Alarm findNextExistingAlarmCopy(Context ctx) {
		List<Alarm> alarms = getAlarms(ctx);
		Alarm nextAlarm = null;
		long execTime, nextAlarmTime = -1, now = System.currentTimeMillis();
		for(Alarm a : alarms) {
			execTime = a.getExecutionTime();
			
			// Timers count only if they are still in the future. Non-timer alarms always count,
			// and an active one uses its stored time even if that has passed.
			boolean targetConditionsFlag = a.isTimer() ? execTime > now : true;
			
			if(!targetConditionsFlag)
				continue;
				
			if(!a.isTimer() && !a.isActive()) {
				execTime = a.calculateNextAlarmExecution(true, false, false);
			}
			
			if(nextAlarmTime == -1 || nextAlarmTime > execTime) {
				nextAlarmTime = execTime;
				nextAlarm = a;
			}
		}
		if(null != nextAlarm)
			return new Alarm(nextAlarm);
		
		return null;
	}

	public void forceLoadAlarms(Context ctx) {
		// Loads only if nothing is cached yet; it never reloads the file.
		if (null == alarms)
			alarms = AlarmsFileIO.loadAlarms(ctx);
	}
	
	public Alarm getAlarmCopy(Context ctx, int alarmId) {
		Alarm a = getAlarm(ctx, alarmId);
		if(null != a)
			return new Alarm(a);
		
		return null;
	}

	public ArrayList<Alarm> getAlarmsCopy(Context ctx, int[] alarmIds) {
		List<Alarm> alarms = getAlarms(ctx);
		ArrayList<Alarm> copy = new ArrayList<Alarm>(alarms.size());
		for(Alarm a : alarms) {
			// A null id array selects all alarms; an empty array selects none.
			if(null == alarmIds || containsId(alarmIds, a.getId())) {
				copy.add(new Alarm(a));
			}
		}
		return copy;
	}
	
	public List<Alarm> getAlarmsCopy(Context ctx) {
		return getAlarmsCopy(ctx, null);
	}
	
	public int getAlarmsCount(Context ctx) {
		return getAlarms(ctx).size();
	}
	
	public int getMissedAlarmsCount(Context ctx) {
		int missedAlarmsCounter = 0;
		for(Alarm a : getAlarms(ctx))
			if(a.isMissed())
				missedAlarmsCounter++;
		return missedAlarmsCounter;
	}
	
	public void handleTimeZoneOffset(Context ctx) {
		List<Alarm> alarms = getAlarms(ctx);
		long now = System.currentTimeMillis();
		int timeZoneOffset, timeZoneOffsetDiff;
		for(Alarm alarm : alarms) {
			if(!alarm.isTimer()) {
				// The offset comes from getOffset(now), so it includes daylight saving. For
				// example, a stored offset of 7,200,000 (UTC+2) against a current 3,600,000
				// (UTC+1) adds 3,600,000 ms to the execution time, so the alarm keeps its local
				// wall-clock time. Inactive alarms only get the new offset recorded, and timers
				// are left alone.
				timeZoneOffset = TimeZone.getDefault().getOffset(now);
				if(alarm.isActive()) {
					timeZoneOffsetDiff = alarm.getUtcOffset() - timeZoneOffset;
					alarm.setExecutionTime(alarm.getExecutionTime()+timeZoneOffsetDiff);
				}
				alarm.setUtcOffset(timeZoneOffset);
			}
		}
	}
	
	public Boolean isAlarmActive(Context ctx, int id) {
		Alarm targetAlarm = getAlarm(ctx, id);
		// Returns null when no alarm has this id, so unboxing the result directly would throw.
		return null != targetAlarm ? targetAlarm.isActive() : null;
	}
	
	public boolean isInWidget(Context ctx, int alarmId) {
		Alarm a = getAlarm(ctx, alarmId);
		return null != a ? a.isInWidget() : false;
	}
	
	public int jumpToPresentTime(Context ctx) {
		List<Alarm> alarms = getAlarms(ctx);
		int missedAlarmsCounter = 0;
		long now = System.currentTimeMillis();
		for(Alarm a : alarms) {
			// Due active alarms are moved on and marked missed. The count also includes alarms
			// that were already missed.
			if(a.isActive() && a.getExecutionTime() <= now) {
				if(a.getRepeatability()!=0 && a.getRepeatability()!=128) {
					a.calculateAlarmTime(false, true);
				}
				else {
					a.deactivate();
				}
				a.setIsSnoozing(false);
				a.setIsMissed(true);
			}
			if(a.isMissed())
				missedAlarmsCounter++;
		}
		return missedAlarmsCounter;
	}
	
	public AlarmsOnActivationWrapper onActivationTime(Context ctx, long now, long missedAlarmThreshold) {

		List<Alarm> newAlarms = getAlarms(ctx);
		List<Alarm> alarms = new ArrayList<Alarm>();
		long executionTime;
		List<Integer> widgetAlarms = new ArrayList<Integer>();
		
		for(Alarm targetAlarm : newAlarms) {
			executionTime = targetAlarm.getExecutionTime();
			if(targetAlarm.isActive() && executionTime <= now) {
				targetAlarm.setIsSnoozing(false);
				if(targetAlarm.getRepeatability() != 0
					&& targetAlarm.getRepeatability() != 128) {
					
					targetAlarm.calculateAlarmTime(false, true);
				}
				else {
					targetAlarm.deactivate();
					// Only once-only alarms and timers report a widget id here; repeating alarms
					// stay active.
					widgetAlarms.add(targetAlarm.getId());
				}
				
				// executionTime was read before the reschedule, so this compares the original due
				// time. Alarms due before the threshold are marked missed and not returned. Only
				// later ones are copied out to ring.
				if(executionTime < missedAlarmThreshold) {
					targetAlarm.setIsMissed(true);
				}
				else {
					alarms.add(new Alarm(targetAlarm));
				}
			}
		}
		
		return new AlarmsOnActivationWrapper(alarms, widgetAlarms);
	}
	
	public void persistAlarm(Context ctx, Alarm newAlarm) {
		Alarm existingAlarm = getAlarm(ctx, newAlarm.getId());
		List<Alarm> alarms = getAlarms(ctx);
		if(null != existingAlarm) {
			existingAlarm.copySettingsFromAlarm(newAlarm);
		}
		else {
			// A new alarm gets a fresh id, and the passed object itself becomes the cached entry.
			// The list is then re-sorted: timers first, then by hour and minute. Equal times
			// compare as 0, and Collections.sort is stable, so ties keep their insertion order.
			int id = Alarm.generateId(alarms);
			newAlarm.setId(id);
			alarms.add(newAlarm);
		}
		Collections.sort(alarms, new AlarmComparator());
	}
	
	public boolean setAlarmMelodyFilename(Context ctx, int alarmId, String newFilename) {
		Alarm a = getAlarm(ctx, alarmId);
		if(null != a) {
			a.setMelodyFilename(newFilename);
			return true;
		}
		return false;
	}
	
	public Alarm setAlarmStopSnoozing(Context ctx, int id) {
		Alarm alarmToBeReturned = null;
		Alarm a = getAlarm(ctx, id);
		// Does nothing unless the alarm is snoozing.
		if(null != a && a.isSnoozing()) {
			a.setIsSnoozing(false);
			if(a.getRepeatability()!=0
					&& a.getRepeatability()!=128) {
				a.calculateAlarmTime(false, true);
			}
			else {
				a.deactivate();
			}
			alarmToBeReturned = new Alarm(a);
		}
		return alarmToBeReturned;
	}
	
	public boolean setIsAlarmInWidget(Context ctx, int alarmId, boolean inWidget) {
		Alarm a = getAlarm(ctx, alarmId);
		if(null != a && a.isInWidget() != inWidget) {
			a.setInWidget(inWidget);
			return true;
		}
		return false;
	}
	
	public Alarm skipAlarm(Context ctx, int id) {
		Alarm alarmToBeReturned = null;
		Alarm targetAlarm = getAlarm(ctx, id);
		if(null != targetAlarm && targetAlarm.isActive()) {
			targetAlarm.setIsSnoozing(false);
			targetAlarm.calculateAlarmTime(false, true, true);
			alarmToBeReturned = new Alarm(targetAlarm);
		}
		return alarmToBeReturned;
	}
	
	public Alarm snoozeAlarm(Context ctx, int id) {
		Alarm targetAlarm = getAlarm(ctx, id);
		if(null != targetAlarm) {
			targetAlarm.setIsSnoozing(true);
			// The snooze is measured from the current time, not from the original ring time.
			targetAlarm.setExecutionTime(System.currentTimeMillis() + targetAlarm.getSnoozeTimeInMillis());
			return new Alarm(targetAlarm);
		}
		return null;
	}
	
	private static class AlarmComparator implements Comparator<Alarm> {

		@Override
		public int compare(Alarm a1, Alarm a2) {
			if(a1.isTimer() && !a2.isTimer())
				return -1;
			
			if(!a1.isTimer() && a2.isTimer())
				return 1;
			
			if(a1.getHours() == a2.getHours())
				if(a1.getMinutes() == a2.getMinutes())
					return 0;
				else if(a1.getMinutes() < a2.getMinutes())
					return -1;
				else
					return 1;
			else if(a1.getHours() < a2.getHours())
				return -1;
			else
				return 1;
		}
		
	}
	
	public static class AlarmsOnActivationWrapper {
		
		private List<Alarm> alarms;
		private int[] widgetAlarmIds;

		public AlarmsOnActivationWrapper(List<Alarm> alarms, List<Integer> widgetAlarmIds) {
			this.alarms = alarms;
			int size = widgetAlarmIds.size();
			// For an empty id list the array stays null, so callers must check for null rather
			// than for length 0.
			if(size > 0) {
				this.widgetAlarmIds = new int[size];

				for(int i=0; i < size; i++)
					this.widgetAlarmIds[i] = widgetAlarmIds.get(i);
			}
		}
		
		public List<Alarm> getAlarms() { return alarms; }
		public int[] getWidgetAlarmIds() { return widgetAlarmIds; }
	}
	
	public static class AlarmsOnIllBeBackWrapper {
		
		private int missedAlarms;
		private int[] widgetAlarmIds;

		public AlarmsOnIllBeBackWrapper(int missedAlarms, List<Integer> widgetAlarmIds) {
			this.missedAlarms = missedAlarms;
			int size = widgetAlarmIds.size();
			if(size > 0) {
				this.widgetAlarmIds = new int[size];

				for(int i=0; i < size; i++)
					this.widgetAlarmIds[i] = widgetAlarmIds.get(i);
			}
		}
		
		public int getMissedAlarms() {
			return missedAlarms;
		}
		public int[] getWidgetAlarmIds() { return widgetAlarmIds; }
	}
	
}
