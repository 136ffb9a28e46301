/*
 * Draws a pill-shaped track and a round thumb with an optional blurred shadow. The track is one
 * rounded rectangle the size of the bounds, shaded top to bottom between the first two colors of
 * each set. The thumb bitmap is a square of the switch height minus both paddings. It holds a
 * circle inset by the shadow size, and when the shadow size is above zero a blurred circle shifted
 * along the light angle is drawn under it. With a shadow, each thumb color set is read as shadow
 * color, gradient top, gradient bottom; without one, as gradient top, gradient bottom.
 */
package com.drabevik.controls.switches;

import android.graphics.BlurMaskFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;

public class RoundRectSwitchShape extends BaseSwitchShape {

	public RoundRectSwitchShape(final SwitchButtonResources btnRes) {
		super(btnRes);
	}
	

	
	//////////////////////////////////////////////////////
	//													//
	//						TRACK						//
	//													//
	//////////////////////////////////////////////////////

	@Override
	protected void configureTrackColors(final Paint paint, final int left, final int top, final int bottom, final int right,
										final int[] colors, final int layer) {
		
		// The gradient spans the bitmap height in local coordinates, and it reads colors[0] and
		// colors[1].
		paint.setShader(new LinearGradient(	0, 0,
											0, bottom - top,
											colors[0],
											colors[1],
											Shader.TileMode.CLAMP));
	}

	@Override
	protected BitmapInfo getTrackBitmapInfo(final int left, final int top, final int bottom, final int right) {
		
		final int width		= Math.abs(right - left);
		final int height	= Math.abs(bottom - top);
		
		// Half the height makes the ends fully round; for example, a height of 40 gives a radius
		// of 20.
		final float cornerRadius	= height / 2f;
		
		final Path path = new Path();
		path.addRoundRect(new RectF(0, 0, width, height), cornerRadius, cornerRadius, Path.Direction.CW);
		
		final Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setDither(true);

		return new BitmapInfo(	width, height,
								new Path[] {path},
								new Paint[] {paint});
	}
	
	

	//////////////////////////////////////////////////////
	//													//
	//						THUMB						//
	//													//
	//////////////////////////////////////////////////////

	@Override
	protected void configureThumbColors(final Paint paint, final int left, final int top, final int bottom, final int right,
										final int[] colors, final int layer) {

		// Layer 0 is the shadow only when a shadow is on. Otherwise layer 0 is the thumb itself,
		// which is why the color indices below shift by one.
		final boolean useShadow = getShadowSize() > 0;
		if ( layer == 0 && useShadow ) {
			paint.setColor(colors[0]);
		} else {

			final float padding = getThumbPadding();
			// Track height minus both paddings equals the thumb bitmap side when the bounds are
			// the switch height, as SwitchButton lays them out.
			paint.setShader(new LinearGradient(	0, 0,
												0, bottom - top - padding * 2,
												colors[useShadow ? 1 : 0],
												colors[useShadow ? 2 : 1],
												Shader.TileMode.CLAMP));
		}
	}

	@Override
	protected BitmapInfo getThumbBitmapInfo(final int left, final int top, final int bottom, final int right) {

		final int width	= getThumbWidth();
		final int height= width;
		
		final float shadowSize = getShadowSize();
		
		final float shift	= shadowSize;
		// The circle leaves shadowSize free on each side; for example, side 36 and shadow 3 give
		// size 30, radius 15 and centre (18, 18).
		final float size	= height - shadowSize * 2f;
		
		final float radius	= size / 2f;
		final float cx		= radius + shift;
		final float cy		= radius + shift;
		
		final Path thumbPath = new Path();
		thumbPath.addCircle(cx, cy, radius, Path.Direction.CW);
		
		final Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setDither(true);
		
		if ( shadowSize > 0 ) {

			final Path shadowPath = new Path();
			// The shadow is moved shadowSize along (-sin, cos) of the light angle, which for 325
			// degrees is right and down, about (1.7, 2.5) for shadow 3.
			shadowPath.addCircle(	cx + -LIGHT_ORIGIN_SIN * shadowSize,
									cy +  LIGHT_ORIGIN_COS * shadowSize,
									radius, Path.Direction.CW);

			final Paint shadowPaint = new Paint();
			shadowPaint.setAntiAlias(true);
			shadowPaint.setDither(true);
			shadowPaint.setMaskFilter(new BlurMaskFilter(shadowSize / 2f, BlurMaskFilter.Blur.NORMAL));

			// The shadow comes first, so the thumb is painted over it.
			return new BitmapInfo(	width, height,
									new Path[] {shadowPath, thumbPath},
									new Paint[] {shadowPaint, paint});
		}

		return new BitmapInfo(	width, height,
								new Path[] {thumbPath},
								new Paint[] {paint});
	}

	@Override
	public int getThumbWidth() {
		// The thumb fills the switch height less the padding above and below; for example, height
		// 40 with padding 2 gives 36.
		return getSwitchHeight() - getThumbPadding() * 2;
	}
}
