/*
 * Immutable bundle of one ringing alarm's sound, vibration, screen colors and effect bits,
 * serializable so it can travel in an intent; the boolean getters decode the bits with Alarm's
 * flag masks.
 */
package com.drabevik.axe.alarms;

import java.io.Serializable;

/**
 * What a ringing alarm plays and shows, handed from AlarmsReceiver to ActiveAlarmService in the
 * intent. flags are Alarm.getFlags().
 */
public class AlarmSoundResource implements Serializable {
	private static final long serialVersionUID = 1L;
	
	private final int alarmId;
	private final String sound;
	private final long[] vbrPattern;
	private final int flags;
	private final String fallbackName;
	/**
	 * Bit mask over Alarm.SCREEN_COLORS: bit i selects SCREEN_COLORS[i].
	 */
	private final int screenColors;
	
	public AlarmSoundResource(int alarmId, String sound, long[] vbrPattern, int flags, String fallbackName, int screenColors) {
		this.alarmId = alarmId;
		this.sound = sound;
		this.vbrPattern = vbrPattern;
		this.flags = flags;
		this.fallbackName = fallbackName;
		this.screenColors = screenColors;
	}
	
	/**
	 * Shares other's vibration array instead of cloning it.
	 */
	public AlarmSoundResource(AlarmSoundResource other) {
		this(other.alarmId, other.sound, other.vbrPattern, other.flags, other.fallbackName, other.screenColors);
	}
	
	public int getAlarmId() { return alarmId; }
	public String getSound() { return sound; }
	public String getFallbackName() { return fallbackName; }
	public long[] getVbrPattern() { return vbrPattern; }
	public int getScreenColors() { return screenColors; }
	
	/**
	 * For example flags 0x21 give fade-in and strobe but no backlight or screenlight.
	 */
	public boolean getVolumeFadeIn() { return (flags & Alarm.FLAG_FADE_IN) != 0; }
	public boolean hasBacklight() { return (flags & Alarm.FLAG_BACKLIGHT) != 0; }
	public boolean hasScreenlight() { return (flags & Alarm.FLAG_SCREENLIGHT) != 0; }
	public boolean hasStrobe() { return (flags & Alarm.FLAG_STROBE) != 0; }
}
