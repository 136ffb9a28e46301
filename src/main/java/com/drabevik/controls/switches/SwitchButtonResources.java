/*
 * Holds a switch's per-state colors, sizes, thumb padding, shadow size and the cached track and
 * thumb bitmaps. StateListColors objects give the list of color sets and turn a drawable state
 * into an index, which is used to pick from the bitmap arrays. BaseSwitchShape checks whether the
 * arrays are initialized, stores the ones it builds, and reads single bitmaps by index. Replacing
 * an array recycles the old bitmaps, and release recycles both arrays and clears them so they
 * count as uninitialized again.
 */
package com.drabevik.controls.switches;

import android.graphics.Bitmap;

import java.util.List;

public class SwitchButtonResources {
	
	private final StateListColors trackColors;
	private final StateListColors thumbColors;
	
	private final int width;
	private final int height;
	
	private final float shadowSize;

	private final int thumbPadding;
	
	public SwitchButtonResources(	final StateListColors trackColors,
									final StateListColors thumbColors,
									final int width,
									final int height) {
		
		// Defaults to no thumb padding and no shadow, so the round shape draws no shadow layer.
		this(trackColors, thumbColors, width, height, 0);
	}
	
	public SwitchButtonResources(	final StateListColors trackColors,
									final StateListColors thumbColors,
									final int width,
									final int height,
									final int thumbPadding) {
		
		// Shadow size 0 means no shadow.
		this(trackColors, thumbColors, width, height, thumbPadding, 0);
	}
	
	public SwitchButtonResources(	final StateListColors trackColors,
									final StateListColors thumbColors,
									final int width,
									final int height,
									final int thumbPadding,
									final float shadowSize) {
		
		this.trackColors	= trackColors;
		this.thumbColors	= thumbColors;
		
		this.width	= width;
		this.height	= height;
		
		this.shadowSize	= shadowSize;

		this.thumbPadding = thumbPadding;
	}
	
	
	/*
	 * thumbPadding
	 */
	public int getThumbPadding() {
		return thumbPadding;
	}

	
	/*
	 * shadowSize
	 */
	public float getShadowSize() {
		return shadowSize;
	}
	
	/*
	 * trackColors
	 */
	public List<int[]> getTrackColors() {
		return trackColors.getColorsList();
	}
	
	public int changeTrackState(final int[] drawableState) {
		// The returned index chooses the track bitmap in getTrackBitmap.
		return trackColors.changeState(drawableState);
	}
	
	/*
	 * thumbColors
	 */
	public List<int[]> getThumbColors() {
		return thumbColors.getColorsList();
	}
	
	public int changeThumbState(final int[] drawableState) {
		return thumbColors.changeState(drawableState);
	}
	
	/*
	 * SIZES
	 */
	public int getWidth() {
		return width;
	}
	
	public int getHeight() {
		return height;
	}
	
	
	/*
	 * trackBitmaps
	 */
	private Bitmap[] trackBitmaps;
	
	public boolean isTrackBitmapInitialized() {
		return trackBitmaps != null;
	}
	
	public void setTrackBitmaps(final Bitmap[] trackBitmaps) {
		
		// The old bitmaps are recycled before the swap; the draw methods skip recycled bitmaps if
		// an old reference is still used.
		release(this.trackBitmaps);
		this.trackBitmaps = trackBitmaps;
	}
	
	public Bitmap getTrackBitmap(final int bitmapId) {
		
		// -1 (no state yet) and any index past the end return null, so nothing is drawn.
		if ( trackBitmaps != null && bitmapId > -1 && bitmapId < trackBitmaps.length ) {
			return trackBitmaps[bitmapId];
		} else {
			return null;
		}
	}
	
	/*
	 * thumbBitmaps
	 */
	private Bitmap[] thumbBitmaps;
	
	public boolean isThumbBitmapInitialized() {
		return thumbBitmaps != null;
	}
	
	public void setThumbBitmaps(final Bitmap[] thumbBitmaps) {
		
		release(this.thumbBitmaps);
		this.thumbBitmaps = thumbBitmaps;
	}
	
	public Bitmap getThumbBitmap(final int bitmapId) {
		
		if ( thumbBitmaps != null && bitmapId > -1 && bitmapId < thumbBitmaps.length ) {
			return thumbBitmaps[bitmapId];
		} else {
			return null;
		}
	}
	
	/*
	 * util
	 */
	private static void release(final Bitmap[] bitmaps) {
		
		if ( bitmaps != null ) {
			
			for ( int i = 0; i < bitmaps.length; i++ ) {
				// createBitmaps fills every slot, so each entry is recycled and then cleared.
				bitmaps[i].recycle();
				bitmaps[i] = null;
			}
		}
	}
	
	/*
	 * release
	 */
	public void release() {

		// Afterward both isInitialized checks return false, so a shape can build new bitmaps the
		// next time its bounds change.
		release(trackBitmaps);
		trackBitmaps = null;

		release(thumbBitmaps);
		thumbBitmaps = null;
	}
}
