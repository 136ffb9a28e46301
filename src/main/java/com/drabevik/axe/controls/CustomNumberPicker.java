/*
 * Draws a wheel of int values as text rows around the middle and keeps in offset how far the wheel
 * is dragged, turning each half row of movement into one step of value. Touch moves call
 * scrollWheel directly; flings, taps on the outer rows and the final snap run through the
 * Scroller, whose positions computeScroll feeds into scrollWheel frame by frame. The range setters
 * decide whether values wrap.
 */
package com.drabevik.axe.controls;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Scroller;

import com.lanrano.helper.Res;

/**
 * Vertical wheel of numbers after the platform NumberPicker, with its own background, divider,
 * text size and font. Three rows show; the middle one, between two dividers, is the value. Like
 * the platform, a range of at least three values wraps: setValue(0) on a 1..12 wheel gives 12.
 */
public class CustomNumberPicker extends View {
	
	public interface Formatter {
		String format(int value);
	}
	
	private static final Formatter TWO_DIGIT_FORMATTER = new Formatter() {
		@Override
		public String format(final int value) {
			return String.format("%02d", value);
		}
	};
	
	public static Formatter getTwoDigitFormatter() {
		return TWO_DIGIT_FORMATTER;
	}
	
	private static final int ROWS = 3;
	/**
	 * Milliseconds for a tap step or a snap animation.
	 */
	private static final int SNAP_DURATION = 300;
	
	private final Drawable selDivider;
	private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Scroller scroller;
	private final int touchSlop;
	private final int minFlingVelocity;
	
	/**
	 * Height of one row, a third of the view; 0 until the first size change, and scrollWheel does
	 * nothing while it is.
	 */
	protected int mSelectorElementHeight;
	
	private int minValue;
	private int maxValue;
	private int value;
	private boolean wrap;
	private Formatter formatter;
	/**
	 * Indexed by value minus minValue, so it needs an entry for every value in the range.
	 */
	private String[] displayedValues;
	
	/** Pixels the wheel is moved down from the rest position of the current value. */
	private int offset;
	
	private VelocityTracker velocityTracker;
	private float downY;
	private float lastY;
	private int lastScrollerY;
	private boolean dragging;
	
	public CustomNumberPicker(final Context context, final Drawable selBG, final Drawable selDivider,
							  final int textSize, final Typeface typeface) {
		super(context);
		this.selDivider = selDivider;
		Res.setBG(this, selBG);
		
		textPaint.setTextAlign(Paint.Align.CENTER);
		textPaint.setTextSize(textSize);
		textPaint.setTypeface(typeface);
		textPaint.setColor(0xFFFFFFFF);
		
		scroller = new Scroller(context, null, true);
		final ViewConfiguration config = ViewConfiguration.get(context);
		touchSlop = config.getScaledTouchSlop();
		minFlingVelocity = config.getScaledMinimumFlingVelocity();
	}
	
	public void setFormatter(final Formatter formatter) {
		this.formatter = formatter;
		requestLayout();
		invalidate();
	}
	
	public void setDisplayedValues(final String[] displayedValues) {
		this.displayedValues = displayedValues;
		requestLayout();
		invalidate();
	}
	
	public int getMinValue() {
		return minValue;
	}
	
	public void setMinValue(final int minValue) {
		this.minValue = minValue;
		// Clamped before onRangeChanged decides whether to wrap, e.g. value 0 with setMinValue(1)
		// becomes 1.
		if ( value < minValue ) value = minValue;
		onRangeChanged();
	}
	
	public int getMaxValue() {
		return maxValue;
	}
	
	public void setMaxValue(final int maxValue) {
		this.maxValue = maxValue;
		if ( value > maxValue ) value = maxValue;
		onRangeChanged();
	}
	
	public int getValue() {
		return value;
	}
	
	public void setValue(final int value) {
		this.value = wrap ? wrapValue(value) : Math.max(minValue, Math.min(value, maxValue));
		// Any half-scrolled position is dropped so the new value rests in the middle row.
		offset = 0;
		invalidate();
	}
	
	private void onRangeChanged() {
		// With two values, wrapping would show the other value both above and below the middle, so
		// a range such as 1..2 stops at its ends instead.
		wrap = maxValue - minValue + 1 >= ROWS;
		requestLayout();
		invalidate();
	}
	
	/**
	 * Maps any int into minValue..maxValue as a ring, e.g. 0 on 1..12 gives 12 and 13 gives 1.
	 */
	private int wrapValue(final int v) {
		final int count = maxValue - minValue + 1;
		// Java's % keeps the dividend's sign, so adding count and taking % again is needed: 0 on
		// 1..12 gives -1, then 11, then 1 + 11 = 12.
		return minValue + ((v - minValue) % count + count) % count;
	}
	
	private String getText(final int v) {
		if ( displayedValues != null ) return displayedValues[v - minValue];
		return formatter != null ? formatter.format(v) : String.valueOf(v);
	}
	
	/**
	 * Velocity hook for the versioned subclasses: pixels per second along y.
	 */
	protected int computeCurrentVelocity(final VelocityTracker tracker) {
		// 1000 makes the velocity pixels per second, the unit Scroller.fling and the minimum fling
		// velocity use.
		tracker.computeCurrentVelocity(1000);
		return (int) tracker.getYVelocity();
	}
	
	/**
	 * Action hook for the versioned subclasses.
	 */
	protected int extractAction(final MotionEvent event) {
		return event.getAction();
	}
	
	
	
	//////////////////////////////////////////////////////
	//													//
	//					MEASURE + DRAW					//
	//													//
	//////////////////////////////////////////////////////
	
	@Override
	protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
		final Drawable bg = getBackground();
		float textWidth = 0;
		for ( int v = minValue; v <= maxValue; v++ ) {
			textWidth = Math.max(textWidth, textPaint.measureText(getText(v)));
		}
		// Widest label plus one text size of margin per side, never narrower than the background;
		// every value in the range is measured.
		final int width = Math.max(bg != null ? bg.getIntrinsicWidth() : 0, (int) (textWidth + 2 * textPaint.getTextSize()));
		final int bgHeight = bg != null ? bg.getIntrinsicHeight() : 0;
		// Without a sized background each of the three rows gets two text sizes, e.g. 240 px for
		// 40 px text.
		final int height = bgHeight > 0 ? bgHeight : (int) (ROWS * 2 * textPaint.getTextSize());
		setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
	}
	
	@Override
	protected void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		mSelectorElementHeight = h / ROWS;
	}
	
	@Override
	protected void onDraw(final Canvas canvas) {
		final int rowHeight = mSelectorElementHeight;
		final float centerY = getHeight() / 2f;
		final float centerX = getWidth() / 2f;
		// ascent is negative and descent positive, so their mean is the distance from the baseline
		// to the text's middle; subtracting it centers each label on y.
		final float textOffset = (textPaint.ascent() + textPaint.descent()) / 2;
		
		// Rows two steps out are drawn too, for when offset slides them toward an edge.
		for ( int i = -2; i <= 2; i++ ) {
			int v = value + i;
			if ( wrap ) v = wrapValue(v);
			else if ( v < minValue || v > maxValue ) continue;
			
			// Rows fade out with their distance from the middle.
			final float y = centerY + i * rowHeight + offset;
			final float distance = Math.abs(y - centerY) / rowHeight;
			// Alpha is 255 in the middle, 102 one row away (1 - 0.6), and reaches 0 at 5/3 rows.
			textPaint.setAlpha((int) (255 * Math.max(0, 1 - distance * .6f)));
			canvas.drawText(getText(v), centerX, y - textOffset, textPaint);
		}
		
		if ( selDivider != null ) {
			// At least 1 px, since a drawable without intrinsic height reports 0 or -1.
			final int dividerHeight = Math.max(1, selDivider.getIntrinsicHeight());
			final int top = (getHeight() - rowHeight) / 2;
			final int bottom = top + rowHeight;
			selDivider.setBounds(0, top - dividerHeight, getWidth(), top);
			selDivider.draw(canvas);
			selDivider.setBounds(0, bottom, getWidth(), bottom + dividerHeight);
			selDivider.draw(canvas);
		}
	}
	
	
	
	//////////////////////////////////////////////////////
	//													//
	//					TOUCH + SCROLL					//
	//													//
	//////////////////////////////////////////////////////
	
	/**
	 * Moves the wheel by dy pixels; each half row crossed steps the value. Without wrapping the
	 * wheel stops at either end.
	 */
	private void scrollWheel(final int dy) {
		final int rowHeight = mSelectorElementHeight;
		if ( rowHeight <= 0 ) return;
		offset += dy;
		// With 60 px rows: offset 0 and dy 40 give 40, past 30, so value drops by one and offset
		// becomes -20.
		while ( offset > rowHeight / 2 ) {
			if ( !wrap && value <= minValue ) break;
			value = wrap ? wrapValue(value - 1) : value - 1;
			offset -= rowHeight;
		}
		while ( offset < -rowHeight / 2 ) {
			if ( !wrap && value >= maxValue ) break;
			value = wrap ? wrapValue(value + 1) : value + 1;
			offset += rowHeight;
		}
		if ( !wrap && ((value <= minValue && offset > 0) || (value >= maxValue && offset < 0)) ) {
			offset = 0;
			scroller.forceFinished(true);
		}
		invalidate();
	}
	
	private void startScroll(final int dy) {
		// The scroll runs from 0 to dy and computeScroll applies only the change since the last
		// frame, so this restarts at 0.
		lastScrollerY = 0;
		scroller.startScroll(0, 0, 0, dy, SNAP_DURATION);
		invalidate();
	}
	
	@Override
	public void computeScroll() {
		if ( scroller.computeScrollOffset() ) {
			final int y = scroller.getCurrY();
			// Scroller gives absolute positions; the difference from the last frame is the step to
			// move.
			scrollWheel(y - lastScrollerY);
			lastScrollerY = y;
			invalidate();
		} else if ( offset != 0 && !dragging ) {
			// A fling or tap step has ended between rows: settle on the nearest one.
			startScroll(-offset);
		}
	}
	
	@Override
	public boolean onTouchEvent(final MotionEvent event) {
		if ( !isEnabled() ) return false;
		if ( velocityTracker == null ) velocityTracker = VelocityTracker.obtain();
		velocityTracker.addMovement(event);
		
		final float y = event.getY();
		switch ( extractAction(event) ) {
			case MotionEvent.ACTION_DOWN:
				if ( getParent() != null ) getParent().requestDisallowInterceptTouchEvent(true);
				// A touch stops a running fling or snap where it is.
				scroller.forceFinished(true);
				downY = lastY = y;
				dragging = false;
				return true;
				
			case MotionEvent.ACTION_MOVE:
				if ( !dragging && Math.abs(y - downY) > touchSlop ) {
					dragging = true;
					// Restarting from here keeps the wheel from jumping by the slop distance.
					lastY = y;
				}
				if ( dragging ) {
					final int dy = (int) (y - lastY);
					scrollWheel(dy);
					// Advancing by the whole pixels used keeps the fraction for the next move.
					lastY += dy;
				}
				return true;
				
			case MotionEvent.ACTION_UP:
				final int velocity = computeCurrentVelocity(velocityTracker);
				if ( dragging && Math.abs(velocity) > minFlingVelocity ) {
					lastScrollerY = 0;
					// No bounds on y; without wrapping, scrollWheel stops the fling at an end.
					scroller.fling(0, 0, 0, velocity, 0, 0, Integer.MIN_VALUE, Integer.MAX_VALUE);
					invalidate();
				} else if ( !dragging ) {
					// A tap on the row above or below the middle steps one value that way.
					final int top = (getHeight() - mSelectorElementHeight) / 2;
					// With 60 px rows and offset 0, a tap above scrolls 60 down, which scrollWheel
					// turns into value minus one.
					if ( y < top ) startScroll(mSelectorElementHeight - offset);
					else if ( y > top + mSelectorElementHeight ) startScroll(-mSelectorElementHeight - offset);
					else invalidate();
				}
				// falls through
			case MotionEvent.ACTION_CANCEL:
				dragging = false;
				velocityTracker.recycle();
				velocityTracker = null;
				invalidate();
				return true;
		}
		return true;
	}
}
