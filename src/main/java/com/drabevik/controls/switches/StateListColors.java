package com.drabevik.controls.switches;

import android.util.StateSet;

import java.util.ArrayList;
import java.util.List;

/**
 * Like a ColorStateList, but each state spec maps to a set of colours (e.g. the two ends of a
 * gradient). Entries keep their insertion order, duplicates included, so an entry's index also
 * indexes the bitmap built from it.
 */
public class StateListColors {
	
	private final List<int[]> stateSpecs	= new ArrayList<int[]>();
	private final List<int[]> colorsList	= new ArrayList<int[]>();
	
	public StateListColors() {
	}
	
	/**
	 * One colour set for every state.
	 */
	public StateListColors(final int[] colors) {
		addStateColors(StateSet.WILD_CARD, colors);
	}
	
	public void addStateColors(final int[] stateSpec, final int[] colors) {
		stateSpecs.add(stateSpec);
		colorsList.add(colors);
	}
	
	public List<int[]> getColorsList() {
		return colorsList;
	}
	
	/**
	 * Returns the index of the first entry whose spec matches the state, or -1 if none does.
	 */
	public int changeState(final int[] drawableState) {
		for ( int i = 0; i < stateSpecs.size(); i++ ) {
			if ( StateSet.stateSetMatches(stateSpecs.get(i), drawableState) ) {
				return i;
			}
		}
		return -1;
	}
}
