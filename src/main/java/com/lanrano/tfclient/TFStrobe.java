package com.lanrano.tfclient;

import java.util.ArrayList;

/**
 * Object used to 'configure' strobe actions sent to the flashlight app
 */
public class TFStrobe {
	/**
	 * Device LED 0 light
	 */
	public final static int LED_0 = 1;
	
	/**
	 * Device LED 1 light
	 */
	public final static int LED_1 = 1<<1;
	
	/**
	 * All device LEDs lights ({@link TFStrobe#LED_0} and {@link TFStrobe#LED_1})
	 */
	public static final int LED_ALL = LED_0 + LED_1;
	
	/**
	 * Flag for using any light source
	 */
	public static final int FLAG_ANY_LIGHT = 1<<6;

	/**
	 * Flat list of four integers per state: light state, brightness, duration and timeout.
	 * TFClient rejects a list that is empty or whose size is not a multiple of 4.
	 */
	private final ArrayList<Integer> states = new ArrayList<Integer>();
	
	/**
	 * This method is a helper for {@link #addState(int, int, int, int)}, using -1 as the last value.
	 * @param lightState The current light state (one from {@link #LED_0}, {@link #LED_1} and {@link #LED_ALL}, optionally with the {@link #FLAG_ANY_LIGHT} flag)
	 * @param brightness The current brightness to be used for the light source see {@link TFClient#BRIGHTNESS_HIGH}
	 * @param duration The strobe current state duration to be used for the light source
	 */
	public void addState(int lightState, int brightness, int duration){
		// Passes -1 as the timeout so every state still adds exactly four values.
		addState(lightState, brightness, duration, -1);
	}
	
	/**
	 * Adds a state - a state represent how the lights will behave during that specific state
	 * @param lightState The current light state (one from {@link #LED_0}, {@link #LED_1} and {@link #LED_ALL}, optionally with the {@link #FLAG_ANY_LIGHT} flag)
	 * @param brightness The current brightness to be used for the light source see {@link TFClient#BRIGHTNESS_HIGH}
	 * @param duration The strobe current state duration to be used for the light source
	 * @param timeout The strobe timeout to be used for the light source
	 */
	public void addState(int lightState, int brightness, int duration, int timeout){
		states.add(lightState);
		states.add(brightness);
		states.add(duration);
		states.add(timeout);
	}
	
	/**
	 * Use this method to retrieve the states list
	 * @return A List object containing all strobe states
	 */
	public ArrayList<Integer> getStates(){
		// Returns the live list, not a copy, so changes made through it alter this strobe.
		return states;
	}
}
