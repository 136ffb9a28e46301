package com.lanrano.tfclient;

/**
 * Object used to 'configure' actions sent to the flashlight app
 */
public class TFOptions {
	/**
	 * Whether the notification should be shown. Default: <b>true</b>
	 */
	public boolean showNotification = true;
	
	/**
	 * The notification text. Default: <b>null</b>
	 */
	public String notificationText = null;
	
	/**
	 * Whether to vibrate or not when lights are started. Default: <b>false</b>
	 */
	public boolean vibrate = false;
	
	/**
	 * The lights brightness. Default: <b>0</b> (not sent)
	 * @see TFClient#BRIGHTNESS_HIGH
	 * @see TFClient#BRIGHTNESS_LOW
	 * @see TFClient#BRIGHTNESS_NORMAL
	 */
	public int brightness = 0;//or 1 - 3
	
	/**
	 * Set the flashlight timeout. Default: <b>0</b>
	 */
	public int timeout = 0;
	
	/**
	 * Whether the screen should stay on while the light is active. Default: <b>false</b>
	 */
	public boolean keepScreenOn = false;
	
	/**
	 * Whether the light starter activity should appear over the keyguard screen if locked. Default: <b>true</b>
	 */
	public boolean overLockscreen = true;
	
	/**
	 * Whether the light starter activity should turn on the screen if off. Default: <b>false</b>
	 */
	public boolean turnOnScreen = false;
	
	/**
	 * Whether the light should be active or not (normally this is always true). Default: <b>true</b>
	 */
	public boolean enable = true;
	
	/**
	 * Delay before the screen light is started. Default: <b>0</b>
	 */
	public int delay = 0;
	
	/**
	 * Whether move/screen lights should be excluded from recent apps or not. Default: <b>false</b>
	 */
	public boolean excludeFromRecents = false;
	
	/**
	 * Whether the light is started without a user action. Default: <b>false</b>
	 */
	public boolean noUserAction = false;
	
	/**
	 * Whether current strobe should be repeated or not. Default: <b>false</b>
	 */
	public boolean repeat = false;

	/**
	 * Whether tapping the move/screen light stops it or not. Default: <b>true</b>
	 */
	public boolean tapExitsScreenLight = true;
	
	/**
	 * Whether the light should stop or not when the screen goes off. Default: <b>false</b>
	 */
	public boolean screenOffStopsLight = false;
}
