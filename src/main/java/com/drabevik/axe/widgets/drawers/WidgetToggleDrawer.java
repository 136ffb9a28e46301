/*
 * Draws a pill-shaped on/off switch onto a canvas: a rounded track with a vertical gradient, blue
 * when enabled and grey otherwise, and a round knob at its right or left end. Track and knob are
 * each preceded by a blurred translucent shadow copy shifted along the BaseAnimator light
 * direction. One instance reuses its paints, matrix and path on every call, so that state is
 * shared between calls.
 */
package com.drabevik.axe.widgets.drawers;

import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;

import com.drabevik.axe.views.clocks.BaseAnimator;

@SuppressWarnings("WeakerAccess")
public class WidgetToggleDrawer{
    public static final int TOGGLE_SHADOW_COLOR = 0x58000000;

    private final Paint paintBg, paintCircle, paintShadow;
    /**
     * Scratch objects overwritten on each drawSelf call to build the shifted shadow paths.
     */
    private final Matrix auxMatrix = new Matrix();
    private final Path auxPath = new Path();

	public WidgetToggleDrawer(float shadowRadius){
        paintBg = new Paint();
        paintBg.setAntiAlias(true);
        paintBg.setDither(true);

        paintCircle = new Paint();
        paintCircle.setAntiAlias(true);
        paintCircle.setDither(true);

        paintShadow = new Paint();
        paintShadow.setAntiAlias(true);
        paintShadow.setDither(true);
        paintShadow.setMaskFilter(new BlurMaskFilter(shadowRadius, BlurMaskFilter.Blur.NORMAL));
        paintShadow.setColor(TOGGLE_SHADOW_COLOR);
    }

    public void drawSelf(Canvas canvas, float xCoord, float yCoord, float scale, boolean enable, float shadow){
        // scale is the track width and height is 58 percent of it; width 100 gives height 58 and
        // corner radius 29, which makes both ends semicircles.
        float width = scale, height = 0.58f * width;
        float deltaX = xCoord, deltaY = yCoord;
        float right = deltaX + width, bottom = deltaY + height;

        Path path = new Path();
        path.addRoundRect(new RectF(deltaX, deltaY, right, bottom), height / 2f, height / 2f, Path.Direction.CW);

        paintBg.setShader(new LinearGradient(deltaX, deltaY, deltaX, bottom,
                                             enable ? 0xFF3A699E : 0xFF404040,
                                             enable ? 0xFF6791B5 : 0xFF5A5A5A, Shader.TileMode.CLAMP));

        float spread = shadow;
        float doubleSpread = spread * 2;
        // The knob is inset by twice the shadow value; height 58 with shadow 2 gives radius 25 and
        // diameter 50.
        float radius = height / 2f - doubleSpread;
        float hDist = radius * 2;

        // The same translation shifts both the track and knob shadows.
        auxMatrix.setTranslate(BaseAnimator.LIGHT_ORIGIN_SIN * -1 * spread, BaseAnimator.LIGHT_ORIGIN_COS * spread);
        path.transform(auxMatrix, auxPath);
        canvas.drawPath(auxPath, paintShadow);
        canvas.drawPath(path, paintBg);

        // The gradient spans the knob's vertical extent, white at its top to light grey at its
        // bottom.
        paintCircle.setShader(new LinearGradient(deltaX, deltaY + doubleSpread,
                                                 deltaX, deltaY + doubleSpread + hDist,
                                                 0xFFffffff, 0xFFbbbbbb, Shader.TileMode.CLAMP));

        // Enabled puts the knob against the right inset, disabled against the left.
        float startX = enable ?
                right - radius - doubleSpread :
                deltaX + radius + doubleSpread;

        float startY = deltaY + doubleSpread + radius;

        path = new Path();
        path.addCircle(startX, startY, radius, Path.Direction.CW);

        path.transform(auxMatrix, auxPath);

        canvas.drawPath(auxPath, paintShadow);
        canvas.drawPath(path, paintCircle);
	}
}
