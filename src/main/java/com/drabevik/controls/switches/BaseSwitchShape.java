/*
 * Draws a switch's track and thumb from bitmaps that are built once and then picked by state
 * index. When initDimensions gets new bounds, createBitmaps asks the subclass for the layer paths
 * and paints. It then paints every layer into one ARGB bitmap per color set from the resources,
 * and stores the arrays in the shared SwitchButtonResources. setState turns the view's drawable
 * state into track and thumb indices through the resources, and drawTrack and drawThumb draw the
 * bitmaps at those indices. Nothing is drawn until bitmaps exist and setState has set an index.
 */
package com.drabevik.controls.switches;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

import java.util.List;

public abstract class BaseSwitchShape implements ISwitchShape {
	
	/**
	 * Tags that createBitmaps uses to choose the track or the thumb colors, layout and paint
	 * setup.
	 */
	private static final int TRACK_BITMAP_CREATION	= 1;
	private static final int THUMB_BITMAP_CREATION	= 2;
	
	/**
	 * Holds the color lists, the sizes and the cached bitmap arrays that this shape reads and
	 * fills.
	 */
	private final SwitchButtonResources btnRes;
	
	public BaseSwitchShape(final SwitchButtonResources btnRes) {
		this.btnRes = btnRes;
	}
	
	

	//////////////////////////////////////////////////////
	//													//
	//					TRACK + THUMB					//
	//													//
	//////////////////////////////////////////////////////

	private int trackBitmapId	= -1;
	/**
	 * Like trackBitmapId, this is the index into the thumb bitmaps from the last setState; -1
	 * means none yet, and the lookup then returns null.
	 */
	private int thumbBitmapId	= -1;
	
	/**
	 * Bounds from the last initDimensions, -1 before the first call; drawTrack uses left and top,
	 * and drawThumb uses top.
	 */
	private int left	= -1;
	private int top		= -1;
	private int right	= -1;
	private int bottom	= -1;
	
	@Override
	public void initDimensions(final int left, final int top, final int right, final int bottom) {
		
		// Repeated layouts with the same bounds do nothing. Bitmaps are only built while the
		// resources hold none, so a later change of bounds moves the drawing but does not rebuild
		// bitmaps at the new size.
		if ( this.left != left || this.top != top || this.right != right || this.bottom != bottom ) {
			
			this.left	= left;
			this.top	= top;
			this.right	= right;
			this.bottom	= bottom;
			
			if ( !btnRes.isTrackBitmapInitialized() ) {
				final Bitmap[] bitmaps = createBitmaps(TRACK_BITMAP_CREATION, left, top, right, bottom);
				// Null means there were no colors or the layers did not match; the resources stay
				// uninitialized and building is retried on the next change of bounds.
				if ( bitmaps != null ) {
					btnRes.setTrackBitmaps(bitmaps);
				}
			}
			
			if ( !btnRes.isThumbBitmapInitialized() ) {
				final Bitmap[] bitmaps = createBitmaps(THUMB_BITMAP_CREATION, left, top, right, bottom);
				if ( bitmaps != null ) {
					btnRes.setThumbBitmaps(bitmaps);
				}
			}
		}
	}
	
	/**
	 * Result index i is painted with colorsList entry i, and the draw methods look bitmaps up by
	 * the index that setState gets from the resources.
	 */
	private Bitmap[] createBitmaps(final int bitmapType, final int left, final int top, final int right, final int bottom) {
		
		/*
		 * colorsList
		 */
		final List<int[]> colorsList;
		if ( bitmapType == TRACK_BITMAP_CREATION ) {
			colorsList = btnRes.getTrackColors();
		} else {
			colorsList = btnRes.getThumbColors();
		}
		
		final int colorsLength;
		if ( colorsList != null ) {
			colorsLength = colorsList.size();
		} else {
			// -1 marks a missing list, so the single greater-than-zero test below covers both null
			// and empty and returns null.
			colorsLength = -1;
		}
		
		if ( colorsLength > 0 ) {
			
			/*
			 * BitmapInfo
			 */
			final BitmapInfo bInfo;
			if ( bitmapType == TRACK_BITMAP_CREATION ) {
				// The arguments go in the order left, top, bottom, right, as the abstract
				// signatures declare.
				bInfo = getTrackBitmapInfo(left, top, bottom, right);
			} else {
				bInfo = getThumbBitmapInfo(left, top, bottom, right);
			}
			
			final int width		= bInfo.width;
			final int height	= bInfo.height;
			final Path[] paths	= bInfo.layers;
			final Paint[] paints= bInfo.paints;
			
			// Each path needs a paint at the same index; otherwise no bitmap is built.
			if ( paths == null || paths.length < 1 ||
				paints == null || paints.length != paths.length ) {
				return null;
			}
			
			/*
			 * resultBitmaps
			 */
			final Bitmap[] resultBitmaps = new Bitmap[colorsLength];
			for ( int i = 0; i < colorsLength; i++ ) {
				
				final int[] colors		= colorsList.get(i);
				// The size comes from BitmapInfo, not from the bounds; layers are drawn at the
				// bitmap origin, and drawTrack and drawThumb add the offset.
				final Bitmap resBitmap	= Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
				
				final Canvas canvas		= new Canvas(resBitmap);
				
				// Layers are painted in array order, so later layers cover earlier ones, for
				// example a thumb drawn over its shadow.
				for ( int j = 0; j < paths.length; j++ ) {
					
					final Path path		= paths[j];
					final Paint paint	= paints[j];
					
					// A null path or paint leaves that layer out of the bitmap.
					if ( path == null || paint == null ) {
						continue;
					}
					
					if ( bitmapType == TRACK_BITMAP_CREATION ) {
						// The same Paint object is set up again for each color set before drawing,
						// so no settings carry over from the previous set.
						configureTrackColors(paint, left, top, bottom, right, colors, j);
					} else {
						configureThumbColors(paint, left, top, bottom, right, colors, j);
					}
					
					canvas.drawPath(path, paint);
				}
				
				resultBitmaps[i] = resBitmap;
			}
			
			return resultBitmaps;
		}
		
		return null;
	}
	
	/**
	 * Subclass contract: the BitmapInfo methods give the size and layers in bitmap-local
	 * coordinates, and the configure methods prepare the paint of layer index `layer` for one
	 * color set.
	 */
	protected abstract BitmapInfo getTrackBitmapInfo(int left, int top, int bottom, int right);
	protected abstract void configureTrackColors(Paint paint, int left, int top, int bottom, int right,
												int[] colors, int layer);
	protected abstract BitmapInfo getThumbBitmapInfo(int left, int top, int bottom, int right);
	protected abstract void configureThumbColors(Paint paint, int left, int top, int bottom, int right,
												int[] colors, int layer);
	
	protected float getShadowSize() {
		return btnRes.getShadowSize();
	}
	
	@Override
	public boolean setState(final int[] drawableState) {
		boolean hasChanges = false;
		
		// Returns true when either index changes, so the caller knows to redraw.
		int newTrackBitmapId = btnRes.changeTrackState(drawableState); 
		if ( newTrackBitmapId != trackBitmapId ) {
			hasChanges		= true;
			trackBitmapId	= newTrackBitmapId;
		}
		
		int newThumbBitmapId = btnRes.changeThumbState(drawableState); 
		if ( newThumbBitmapId != thumbBitmapId ) {
			hasChanges		= true;
			thumbBitmapId	= newThumbBitmapId;
		}
		
		return hasChanges;
	}

	

	//////////////////////////////////////////////////////
	//													//
	//						UTIL						//
	//													//
	//////////////////////////////////////////////////////
	
	public static final int LIGHT_ORIGIN_DEG = 325;
	/**
	 * The light angle is converted once, and its sine and cosine are shared with subclasses to
	 * offset shadows.
	 */
	private static final double LIGHT_ORIGIN_RAD	= Math.toRadians(LIGHT_ORIGIN_DEG);
	public static final float LIGHT_ORIGIN_SIN		= (float)Math.sin(LIGHT_ORIGIN_RAD);
	public static final float LIGHT_ORIGIN_COS		= (float)Math.cos(LIGHT_ORIGIN_RAD);
	
	/**
	 * Layers and paints are paired by index, and the fields are read directly by createBitmaps.
	 */
	public static class BitmapInfo {
		final int width;
		final int height;
		final Path[] layers;
		final Paint[] paints;
		public BitmapInfo(final int width, final int height, final Path[] layers, final Paint[] paints) {
			this.width	= width;
			this.height	= height;
			this.layers	= layers;
			this.paints	= paints;
		}
	}
	
	

	//////////////////////////////////////////////////////
	//													//
	//						DRAW						//
	//													//
	//////////////////////////////////////////////////////
	
	@Override
	public void drawTrack(final Canvas canvas) {
		// Null covers missing arrays and out-of-range indices; recycled bitmaps, left behind by a
		// resources release, are skipped too.
		final Bitmap bitmap = btnRes.getTrackBitmap(trackBitmapId);
		if ( bitmap != null && !bitmap.isRecycled() ) {
			canvas.drawBitmap(bitmap, left, top, null);
		}
	}
	
	@Override
	public void drawThumb(final Canvas canvas, final float left) {
		final Bitmap bitmap = btnRes.getThumbBitmap(thumbBitmapId);
		if ( bitmap != null && !bitmap.isRecycled() ) {
			// The thumb's x comes from the caller, and its y is the track top plus the thumb
			// padding.
			canvas.drawBitmap(bitmap, left, top + btnRes.getThumbPadding(), null);
		}
	}
	
	

	//////////////////////////////////////////////////////
	//													//
	//					DIMENSIONS						//
	//													//
	//////////////////////////////////////////////////////
	
	@Override
	public int getThumbPadding() {
		return btnRes.getThumbPadding();
	}

	@Override
	public int getSwitchWidth() {
		return btnRes.getWidth();
	}

	@Override
	public int getSwitchHeight() {
		return btnRes.getHeight();
	}
}
