/*
 * Shows a digital clock built from image views, one per digit, plus two separator dots, optional
 * AM/PM letters and an optional date line. The digit text size for each screen size is read from
 * preferences or measured on a worker thread, which reports back through the holder's handler as
 * message 101. Digit bitmaps are loaded from a bitmap cache, and any missing ones are drawn on
 * another worker thread, which reports as message 102 before the result is cached. Message 100
 * drives a once-per-second tick that swaps only the images whose digit changed. Subclasses supply
 * the typeface, gradient colors and cache key prefixes. initComponents must run first, and nothing
 * is drawn until startClock has set the started flag.
 */
package com.drabevik.axe.views.clocks;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Message;
import android.text.SpannableString;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import com.lanrano.ads.AdsManager;
import com.lanrano.helper.EnvInfo;
import com.lanrano.helper.Prefs;
import com.lanrano.helper.Res;
import com.lanrano.helper.ScreenInfo;
import com.drabevik.axe.MainActivity;
import com.drabevik.axe.R;
import com.drabevik.axe.settings.AppSettings;
import com.drabevik.axe.utils.AlarmPrefs;
import com.drabevik.axe.utils.FontUtils;
import com.drabevik.axe.utils.Utils;

import java.lang.ref.WeakReference;
import java.util.Calendar;

public abstract class DigitalClockController implements IClockController {
	/**
	 * Date text size used when no digit size is known; it is also the upper bound in
	 * calcDateTextSize.
	 */
	private static final int DATE_DEFAULT_SIZE = 20;
	/**
	 * Preference key prefix for the hasRoom flag (1 or 0); the screen size as "w_h" is appended,
	 * and it is only read or written when the holder has an ads view.
	 */
	private static final String DIGIT_ADS_BELOW = "vp_d_ab_";
	/**
	 * Default digit-size key prefix returned by getSavedSizesKey; the full key appends "w_h", for
	 * example "vp_d_s_720_1280".
	 */
	private static final String DIGIT_SIZE = "vp_d_s_";
	/**
	 * Fixed ids let the RelativeLayout rules in initDigitsElements place each image relative to
	 * its siblings, so all of them must stay distinct.
	 */
	private static final int VIEW_AMPM_1 = 31415010;
	private static final int VIEW_AMPM_2 = 31415011;
	/**
	 * Id of the clock's own RelativeLayout; the date view is placed ABOVE it and ALIGN_LEFT with
	 * it.
	 */
	public static final int VIEW_CLOCK = 31415001;
	private static final int VIEW_DIGIT_H1 = 31415002;
	private static final int VIEW_DIGIT_H2 = 31415003;
	private static final int VIEW_DIGIT_M1 = 31415006;
	private static final int VIEW_DIGIT_M2 = 31415007;
	private static final int VIEW_DIGIT_S1 = 31415008;
	private static final int VIEW_DIGIT_S2 = 31415009;
	private static final int VIEW_DOT_1 = 31415004;
	private static final int VIEW_DOT_2 = 31415005;
	
	/**
	 * Worker thread that finds the largest digit text size fitting a w by h area. It holds the
	 * controller weakly, so a finished thread never keeps it alive, and it drops the result if the
	 * controller has been collected. The result goes to onCalculateDigitSize.
	 */
	private static class CalculateDigitSize extends Thread {
        private final WeakReference<DigitalClockController> ref;
        /**
         * w and h are echoed in the result so onHNMessage can drop results for a size that is no
         * longer current; margin is used once per side horizontally and six times vertically;
         * addHeight is extra reserved height, which calculateNewSize passes as 0.
         */
        private final int w, h, margin, addHeight;
        private final Typeface typeface;
        
        public CalculateDigitSize(DigitalClockController reference, int scrW, int scrH, int margin, Typeface typeface, int addHeight) {
            this.ref = new WeakReference<DigitalClockController>(reference);
            this.w = scrW;
            this.h = scrH;
            this.margin = margin;
            this.typeface = typeface;
            this.addHeight = addHeight;
        }
        
        // when shrinking, the first size that fits is returned
        private int[] calcGoodHeightSize(final float startFrom, final int maxSize) {
            // The text shrinks by a tenth of the starting size on each step: for startFrom 200, if
            // 160 is the first size that fits, 160 is returned.
            final float decreaseBy = startFrom * 0.1f;
            
            // Tracks the last size tried; the loop returns from inside as soon as a smaller size
            // fits.
            float textSize = startFrom;
            
            Paint paint = new Paint();
            paint.setAntiAlias(true);
            paint.setDither(true);
            paint.setTypeface(typeface);
            paint.setTextSize(startFrom);
            
            // descent minus ascent is the full line height, because ascent is negative.
            int paintHeight = (int) (paint.descent() - paint.ascent());
            // Entered only when the starting size is too tall; each step lowers the size by the
            // same fixed amount and truncates the returned size, so 159.6 becomes 159.
            while (paintHeight > maxSize) {
                final float nextSize = textSize - decreaseBy;
                paint.setTextSize(nextSize);
                
                final int nextHeight = (int) (paint.descent() - paint.ascent());
                if (nextHeight <= maxSize) {
                    return new int[] { (int) nextSize, nextHeight };
                }
                textSize = nextSize;
                paintHeight = nextHeight;
            }
            // Reached only when the starting height already fits, since every shrinking step
            // either returns or keeps a height still above maxSize; startFrom is then returned
            // unchanged with its height.
            return new int[] { (int) textSize, paintHeight };
        }
        
        /**
         * Finds the text size at which the width measured for CLOCK_DIGITS meets maxSize. The
         * first guess is 2.1 times startFrom, and each step is 5% of that guess. For maxSize 600,
         * run() passes 100, so the guess is 210 and the step is 10.5. Growing returns the last
         * size still narrower than maxSize. Shrinking returns the first size that fits.
         */
        private float calcGoodWidthSize(final float startFrom, final int maxSize) {
            // The guess scales the per-digit share of the width; run() passes maxWidth / 6, so the
            // guess is based on 2.1 / 6 = 0.35 of the available width.
            float textSize = startFrom * 2.1f;
            
            // Both steps are fixed from the first guess, so the search moves linearly rather than
            // by percentage of the current size.
            final float decreaseBy = textSize * 0.05f;
            final float increaseBy = textSize * 0.05f;
            
            Paint paint = new Paint();
            paint.setAntiAlias(true);
            paint.setDither(true);
            paint.setTypeface(typeface);
            paint.setTextSize(textSize);
            
            // The measured width of the ten digit strings, computed by Utils.calculateWidth.
            int paintWidth = Utils.calculateWidth(paint, CLOCK_DIGITS);
            if (paintWidth == maxSize) {
                return textSize;
            }
            
            // Growing: if 210 is narrower and 231 first reaches 600 or more, 220.5 is returned,
            // keeping the width strictly below maxSize.
            if (paintWidth < maxSize) {
                while (true) {
                    final float nextSize = textSize + increaseBy;
                    paint.setTextSize(nextSize);
                    
                    paintWidth = Utils.calculateWidth(paint, CLOCK_DIGITS);
                    if (paintWidth >= maxSize) {
                        return textSize;
                    }
                    textSize = nextSize;
                }
            } else {
                // Shrinking: the size that fits is returned itself, so the result can be well
                // below maxSize.
                while (true) {
                    final float nextSize = textSize - decreaseBy;
                    paint.setTextSize(nextSize);
                    
                    paintWidth = Utils.calculateWidth(paint, CLOCK_DIGITS);
                    if (paintWidth <= maxSize) {
                        return nextSize;
                    }
                    textSize = nextSize;
                }
            }
        }
        
        @Override
        public void run() {
            try {
                // Six margins of vertical space are kept free, the room left for a date line when
                // the date text size is not yet known.
                final int marginY_ForZeroDatetextSize = 6;
                
                // For w 720 and margin 18, 684 pixels are left for the digits.
                final int maxWidthDigit = this.w - (margin * 2);
                
                // For h 1280, addHeight 0 and margin 18, 1280 - 0 - 108 = 1172 pixels of height
                // are allowed.
                final int maxHeightDigit = h - addHeight - (marginY_ForZeroDatetextSize * margin);
                
                // Nothing is reported when either limit is not positive, so the controller keeps
                // its current state.
                if (maxWidthDigit > 0 && maxHeightDigit > 0) {
                    // maxWidthDigit / 6 is integer division: 684 gives 114, so the first guess is
                    // 239.4.
                    final float widthGoodDigitSize = calcGoodWidthSize(maxWidthDigit / 6, maxWidthDigit);
                    // The width-fitted size is then lowered further only if its line height
                    // exceeds the height limit.
                    final int[] heightSizes = calcGoodHeightSize(widthGoodDigitSize, maxHeightDigit);
                    
                    // hasRoom is 1 when the digit height plus twice addHeight plus six margins
                    // still fits in h; onHNMessage stores it as adsBelow.
                    boolean hasRoom = (heightSizes[1] + (addHeight * 2) + (margin * marginY_ForZeroDatetextSize)) <= h;
                    
                    // The controller is looked up only after measuring, because it may have been
                    // collected while the thread ran.
                    DigitalClockController reference = ref.get();
                    if (reference != null) {
                        final int size = heightSizes[0];
                        // A size truncated to 0 is never reported.
                        if (size > 0) {
                        	reference.onCalculateDigitSize(new DigitSizeWrapper(w, h, size, hasRoom == true ? 1 : 0));
                        }
                    }
                }
            } catch (Exception e) {}
        }
    }
	
	/**
	 * Result of CalculateDigitSize: the screen size it was computed for, the digit text size and
	 * hasRoom as 1 or 0.
	 */
	public static class DigitSizeWrapper extends DigitWrapper {
		private final int w, h;
		private final int hasRoom;
		public DigitSizeWrapper(int w, int h, int digitSize, int hasRoom) {
			super(digitSize);
			this.w = w;
			this.h = h;
			this.hasRoom = hasRoom;
		}
		public int getH() { return h; }
		public int getW() { return w; }
		public int hasRoom() { return hasRoom; }
	}
	
    /**
     * Worker thread that completes a digit bitmap set. symbolType 0 gives the large set of 12
     * (digits, then the two dots) at the given size; any other value gives the small set of 13
     * (digits, then A, P, M) at 35% of it. Non-null entries of symbols are reused and only null
     * slots are drawn.
     */
    private static class DrawSymbols extends Thread {
        private final WeakReference<DigitalClockController> ref;
        
        private final Typeface typeface;
        private final Bitmap[] symbols;
        /**
         * Ring thickness of each dot; initClockComponent passes res.s(1).
         */
        private final int dotStrokeWidth;
        private final int size;
        private final int symbolType;
        
        public DrawSymbols(DigitalClockController controller, int symbolType, Bitmap[] symbols, int smallStrokeDotWidth, int symbolSize, Typeface typeface) {
            this.symbolType = symbolType;
            this.symbols = symbols;
            this.dotStrokeWidth = smallStrokeDotWidth;
            this.size = symbolSize;
            this.typeface = typeface;
            this.ref = new WeakReference<DigitalClockController>(controller);
        }

        /**
         * Draws a dot 40% of the widest digit wide and 12% tall: an outer gradient circle with a
         * smaller inner circle over it, leaving a ring of dotStrokeWidth. For maxSymbolWidth 100
         * the bitmap is 40 by 12, the radius 6 and the inner radius 6 minus the stroke. Each
         * colors array must hold exactly two colors to match the two gradient stops.
         */
        private Bitmap createDot(final int maxSymbolWidth, final int[] outerColors, final int[] innerColors) {
            Paint paint = new Paint();
            paint.setAntiAlias(true);
            paint.setDither(true);
            
            final int dotWidth = (int) (maxSymbolWidth * 0.4f);
            final int dotHeight = (int) (maxSymbolWidth * 0.12f);
            final int radius = dotHeight / 2;
            
            // A zero width or height makes Bitmap.createBitmap throw, for example when the widest
            // digit is under 9 pixels wide; run() catches it and delivers a null set.
            Bitmap bitmap = Bitmap.createBitmap(dotWidth, dotHeight, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            paint.setShader(new LinearGradient(0, 0, 0, dotHeight, outerColors, new float[] { 0f, 1f }, Shader.TileMode.CLAMP));
            
            final int centerX = dotWidth / 2;
            // The circle's diameter equals the bitmap height and it is centered horizontally, so
            // blank space is left on both sides.
            canvas.drawCircle(centerX, radius, radius, paint);
            
            // The inner gradient spans only the inner circle's height, so its colors stretch over
            // the smaller area.
            final int innerRadius = radius - dotStrokeWidth;
            paint.setShader(new LinearGradient(0, dotStrokeWidth, 0, dotHeight - dotStrokeWidth, innerColors, new float[] { 0f, 1f }, Shader.TileMode.CLAMP));
            canvas.drawCircle(centerX, radius, innerRadius, paint);
            
            return bitmap;
        }
        
        /**
         * All ten digits share the widest digit's width and the font's line height, so the images
         * line up and neighbors do not shift when a digit changes.
         */
        private Bitmap[] createLargeBitmaps(DigitalClockController controller) {
            Paint paint = new Paint();
            paint.setAntiAlias(true);
            paint.setDither(true);
            paint.setTypeface(typeface);
            paint.setTextSize(size);
            
            // Widest single digit as measured by Utils.getMaxSymbolWidth.
            final int maxSymbolWidth = (int) Utils.getMaxSymbolWidth(paint, CLOCK_DIGITS);
            // descent plus the absolute ascent is the same line height as descent minus ascent.
            final int maxSymbolHeight = (int) (paint.descent() + Math.abs(paint.ascent()));
            
            // Slots 0 to 9 hold the digits and 10 and 11 the two dots, the indices updateClock
            // reads.
            Bitmap[] bitmaps = new Bitmap[12];
            
            for (int i = 0; i < 10; i++) {
                final Bitmap symbol = symbols[i];
                // Cached bitmaps are reused and only missing slots are drawn with the large-digit
                // colors.
                if (symbol == null) {
                    bitmaps[i] = createBitmap(typeface, size, String.valueOf(i), maxSymbolWidth, maxSymbolHeight, controller.getLargeDigitInnerColors());
                } else {
                	bitmaps[i] = symbol;
                }
            }
            
            // The dots also come from the cache when present.
            final Bitmap dot1 = symbols[10];
            if (dot1 == null) {
                bitmaps[10] = createDot(maxSymbolWidth, controller.getDot1OuterColors(), controller.getDot1InnerColors()); 
            } else {
            	bitmaps[10] = dot1;
            }
            
            final Bitmap dot2 = symbols[11];
            if (dot2 == null) {
                bitmaps[11] = createDot(maxSymbolWidth, controller.getDot2OuterColors(), controller.getDot2InnerColors());
            } else {
            	bitmaps[11] = dot2;
            }
            
            return bitmaps;
        }
        
        /**
         * Builds the small set used for seconds and AM/PM. The input may hold only 10 entries in
         * 24-hour mode, so the length checks draw A, P and M even then; the result always has 13
         * slots.
         */
        private Bitmap[] createSmallBitmaps(DigitalClockController controller, final float createAlsoSmallerSize) {
            Paint paint = new Paint();
            paint.setAntiAlias(true);
            paint.setDither(true);
            paint.setTypeface(typeface);
            paint.setTextSize(createAlsoSmallerSize);
            
            final int maxSymbolWidth = (int) Utils.getMaxSymbolWidth(paint, CLOCK_DIGITS);
            // Shared line height for the digits and, below, the letters.
            final int maxSymbolHeight = (int) (paint.descent() - paint.ascent());
            
            // Slots 10, 11 and 12 hold A, P and M, the indices updateClock uses.
            Bitmap[] bitmaps = new Bitmap[13];
            
            for (int i = 0; i < 10; i++) {
                Bitmap symbol = symbols[i];
                if (symbol == null) {
                    bitmaps[i] = createBitmap(typeface, createAlsoSmallerSize, String.valueOf(i), maxSymbolWidth, maxSymbolHeight, controller.getSmallDigitInnerColors());
                } else {
                	bitmaps[i] = symbol;
                }
            }
            
            // Letters are 75% of the small digit size: size 200 gives small digits at 70 and
            // letters at 52.5.
            final float createAmPmSize = createAlsoSmallerSize * 0.75f;
            
            paint.setTextSize(createAmPmSize);
            
            final int[] amPmInnerColors = controller.getAmPmInnerColors();
            
            // Each letter's bitmap is as wide as that letter alone but as tall as the small
            // digits.
            if (symbols.length < 11) {
                // Measured at the letter size set just above.
                final int width = (int) paint.measureText("A");
                bitmaps[10] = createBitmap(typeface, createAmPmSize, "A", width, maxSymbolHeight, amPmInnerColors);
            } else {
                final Bitmap symbol = symbols[10];
                if (symbol == null) {
                    final int width = (int) paint.measureText("A");
                    bitmaps[10] = createBitmap(typeface, createAmPmSize, "A", width, maxSymbolHeight, amPmInnerColors);
                } else {
                	bitmaps[10] = symbol;
                }
            }
            
            if (symbols.length < 12) {
                final int width = (int) paint.measureText("P");
                bitmaps[11] = createBitmap(typeface, createAmPmSize, "P", width, maxSymbolHeight, amPmInnerColors);
            } else {
                final Bitmap symbol = symbols[11];
                if (symbol == null) {
                    final int width = (int) paint.measureText("P");
                    bitmaps[11] = createBitmap(typeface, createAmPmSize, "P", width, maxSymbolHeight, amPmInnerColors);
                } else {
                	bitmaps[11] = symbol;
                }
            }
            
            if (symbols.length < 13) {
                final int width = (int) paint.measureText("M");
                bitmaps[12] = createBitmap(typeface, createAmPmSize, "M", width, maxSymbolHeight, amPmInnerColors);
            } else {
                final Bitmap symbol = symbols[12];
                if (symbol == null) {
                    final int width = (int) paint.measureText("M");
                    bitmaps[12] = createBitmap(typeface, createAmPmSize, "M", width, maxSymbolHeight, amPmInnerColors);
                } else {
                	bitmaps[12] = symbol;
                }
            }
            
            return bitmaps;
        }
        
        /**
         * The controller is looked up once at the start, so a collected controller gets nothing.
         */
        @Override
        public void run() {
            DigitalClockController controller = ref.get();
            if (controller != null) {
                Bitmap[] bitmaps = null;
                try {
                    // symbolType 0 is the large set; every other value is treated as small.
                    if (symbolType == 0) {
                        bitmaps = createLargeBitmaps(controller);
                    } else {
                        // Small digits are 35% of the large size, for example 70 for size 200.
                        bitmaps = createSmallBitmaps(controller, size * 0.35f);
                    }
                } catch (Exception e) {}

                // Called even when drawing threw, with null bitmaps, which case 102 ignores.
                controller.onCreateDigits(new DigitBitmapWrapper(bitmaps, size, symbolType));
            }
        }
    }
	
	/**
	 * Result of DrawSymbols: type 0 for the large set, otherwise small; the size is the large
	 * digit size requested, which case 102 compares with digitSize to drop stale results.
	 */
	public static class DigitBitmapWrapper extends DigitWrapper {
		private final Bitmap[] symbols;
		private final int type;
		public DigitBitmapWrapper(Bitmap[] symbols, int digitSize, int type) {
			super(digitSize);
			this.symbols = symbols;
			this.type = type;
		}
		public Bitmap[] getSymbols() { return symbols; }
		public int getType() { return type; }
	}
	
	/**
	 * Base result holding the large digit text size.
	 */
	public static class DigitWrapper {
		private final int size;
		public DigitWrapper(int digitSize) {
			size = digitSize;
		}
		public int getSize() { return size; }
	}
	
	/**
	 * ImageView that can skip its layout request while a drawable is swapped.
	 */
	private static class MyImageView extends ImageView {
		/**
		 * False only inside setImageDrawable, while a same-size swap is in progress.
		 */
		private boolean makeLayoutRequest = true;
		public MyImageView(Context context) {
			super(context);
		}
		
		@Override
		public void requestLayout() {
			if(makeLayoutRequest) {
				super.requestLayout();
			}
		}
		
		/**
		 * A null new drawable is compared as -1 by -1.
		 */
		@Override
		public void setImageDrawable(Drawable drawable) {
			//before API 14, skip the layout request when the new drawable
			//has the same size as the current one
			if(EnvInfo.getOSVersion() < 14) {
				Drawable curDrawable = getDrawable();
				if(curDrawable != null){
					int cw = -1;
					int ch = -1;
					if(drawable != null){
						cw = drawable.getIntrinsicWidth();
						ch = drawable.getIntrinsicHeight();
					}
					
					if(curDrawable.getIntrinsicWidth() == cw && curDrawable.getIntrinsicHeight() == ch){
						makeLayoutRequest = false;
					}
				}
			}
			
			// The layout request made during this call is skipped when the flag was cleared above.
			super.setImageDrawable(drawable);
			// Restored at once so layout requests from other causes go through.
			makeLayoutRequest = true;
		}
	}
	
	/**
	 * The ten digit strings measured for total width and for the widest single digit.
	 */
	public static final String[] CLOCK_DIGITS = new String[] {"0", "1", "2", "3", "4", "5", "6", "7", "8", "9"};
	
	/**
	 * 1 or 0 from hasRoom, or -1 read from preferences when unknown; passed to
	 * getNextAlarmLayoutParams.
	 */
	private int adsBelow = 0;
	/**
	 * The sets being drawn; both must be non-null before resetClock or updateClock draws anything.
	 */
	private Bitmap[] bitmapsLarge, bitmapsSmall;
	
	protected Context context;
	/**
	 * Screen size the loaded digitSize belongs to, or -1 when no size is known so that
	 * onChangeSize recomputes.
	 */
	private int currentScreenH;
	private int currentScreenW;
	private TextView dateView;
	/**
	 * res.s(18), set in initComponents and used for all clock and next-alarm margins.
	 */
	private int defaultMargin;
	
	/**
	 * Large digit text size, also used as the bitmap cache size; -1 when no saved size exists.
	 */
	private int digitSize;
	
	/**
	 * Last value drawn per slot: 0 and 1 hour digits, 2 and 3 minutes, 4 and 5 seconds, 6 dots, 7
	 * AM/PM, 8 the M; -1 forces a redraw.
	 */
	private final int[] drawFlags;
	protected IClockHolder clockHolder;
	/**
	 * Set while a posted loading-bar request is pending; controlLoadingBar clears it, so a later
	 * call cancels that request.
	 */
	private boolean controlBarFlag;
	
	/**
	 * Last size seen by onChangeSize; size results for any other size are dropped.
	 */
	private int lastH;
	private int lastW;
	private RelativeLayout layout;
	
    /**
     * Time in millis when the date text was last set, or -1 if never.
     */
    private long showedDate = -1;
    
    private ProgressBar progressBar;
    
    /**
     * Ensures onClockReadyToDraw is sent only once per controller.
     */
    private boolean is24Hours = false, isStarted = false, readyToDrawNotified;
    
    /**
     * Two in-memory slots keyed by digit size, so two sizes can be reused without reloading; -1
     * marks an empty slot. Each size field is shared by that slot's large and small sets.
     */
    private int primBitmapSize = -1, secBitmapSize = -1;
    private Bitmap[] primBitmapsLarge, primBitmapsSmall;
    private Bitmap[] secBitmapsLarge, secBitmapsSmall;
    
    private ImageView viewAmpm1, viewAmpm2,
    	viewDigitH1, viewDigitH2,
        viewDigitM1, viewDigitM2,
        viewDigitS1, viewDigitS2,
        viewDot1, viewDot2;
	
	public DigitalClockController(final Context context, final IClockHolder holder) {
		this.context = context;
		this.clockHolder = holder;
		
		controlBarFlag = false;
		readyToDrawNotified = false;
		// One flag per drawn slot, all set to -1 so the first tick draws everything.
		drawFlags = new int[9];
		resetDrawFlags();
	}
	
	/**
	 * Shows a centered spinner and hides the clock views while bitmaps are not ready, or removes
	 * it and shows them again. The digit views must already exist, because the visibility change
	 * dereferences them.
	 */
	private void controlLoadingBar(final boolean addLoadingBar) {
		// Any pending posted request from onChangeSize is cancelled by clearing the flag.
		controlBarFlag = false;
		if(addLoadingBar) {
			if(progressBar == null && context != null) {
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		        params.addRule(RelativeLayout.CENTER_IN_PARENT);

		        progressBar = new ProgressBar(context);
		        progressBar.setLayoutParams(params);
	            
				// The views are hidden before the bar is added, so the spinner appears alone.
				setClockElementsVisibility(View.GONE);
				
				layout.addView(progressBar);
			}
		} else {
			if(progressBar != null) {
				layout.removeView(progressBar);
				progressBar = null;
				setClockElementsVisibility(View.VISIBLE);
			}
		}
	}
	
	/**
	 * Adds the clock layout to the given parent, or to the holder when the parent is null.
	 */
	public void addViewToParent(ViewGroup holder) {
		if(holder != null) {
			holder.addView(layout);
		} else if(clockHolder != null){
			clockHolder.addView(layout);
		}
	}
	
	/**
	 * Fades the clock layout out in 25 ms when hideOld, or in over 75 ms otherwise, then calls
	 * onAfterClockComponentAnimation. The date view is not inside the layout, so its visibility is
	 * switched by hand instead.
	 */
	@Override
	public void animateClockComponents(final boolean hideOld) {
		if(clockHolder != null) {
	    	if(layout != null){
	    		AlphaAnimation anim;
	    		// hideOld true animates alpha from 1 to 0, false from 0 to 1.
	    		anim = new AlphaAnimation(hideOld ? 1 : 0, hideOld ? 0 : 1);
	    		anim.setDuration(hideOld ? 25 : 75);
	    		anim.setAnimationListener(new AlphaAnimation.AnimationListener() {
	            	public void onAnimationStart(Animation animation) {}
	            	public void onAnimationRepeat(Animation animation) {}
	            	public void onAnimationEnd(Animation animation) {
	            		// The follow-up is posted to the layout's queue so it runs after the
	            		// animation callback has returned.
	            		layout.post(new Runnable() {
	            			public void run() {
	            				onAfterClockComponentAnimation(hideOld);
	            			}
	            		});
	            	}
	            });
	    		
	    		// While fading out the date stays visible, and while fading in it stays hidden;
	    		// the follow-up swaps this.
	    		if(dateView != null) {
	    			dateView.setVisibility(hideOld ? View.VISIBLE : View.INVISIBLE);
	    		}
	    		
	    		layout.startAnimation(anim);
	    	} else {
	    		// Without a layout there is nothing to animate, so the follow-up runs at once.
	    		onAfterClockComponentAnimation(hideOld);
	    	}
    	}
	}
	
	/**
	 * At 240 dpi or more the date size is digitSize / 7, clamped to 7 to 20: 210 gives 20, 70
	 * gives 10 and 35 gives 7. Below 240 dpi it is always 20.
	 */
	int calcDateTextSize(int digitSize) {
		int dateSize = DATE_DEFAULT_SIZE;
		if(ScreenInfo.getDpi() >= 240) {
			int size = digitSize / 7;
			
			dateSize = Math.min(DATE_DEFAULT_SIZE, Math.max(7, size));
		}
		return dateSize;
	}
	
	/**
	 * Starts the size search for w by h; the result comes back later as message 101.
	 */
	protected void calculateNewSize(int w, int h) {
		if(context != null && w > 0 && h > 0) {
			Typeface typeface = getClockTypeface(context);
			
			// addHeight 0, so only margins are reserved.
			new CalculateDigitSize(this, w, h, defaultMargin, typeface, 0).start();
		}
	}
	
	/**
	 * Draws one symbol into a width by height bitmap with its top at the top edge. The bitmap size
	 * comes from the caller, so a glyph wider than width is clipped. colors must hold exactly
	 * three colors to match the three gradient stops.
	 */
	static Bitmap createBitmap(final Typeface typeface, final float size, final String symbol, final int width, final int height, final int[] colors) {
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setDither(true);
		paint.setTypeface(typeface);
		paint.setTextSize(size);
		
		// Used as the baseline, so ascent-high glyphs touch the top edge.
		final float ascent = Math.abs(paint.ascent());
		
		// Bitmap.createBitmap throws for a width or height of 0.
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        
        //6 and 9 are drawn slightly rotated
        if("6".equals(symbol)){
        	canvas.rotate(1.8f);
        } else if("9".equals(symbol)){
        	canvas.rotate(1.1f);
        }
        
        // The gradient runs down over the ascent: above 17% of it the first color is held, and
        // below 83% the last color.
        paint.setShader(new LinearGradient(0, 0, 0, ascent, colors, new float[] { 0.17f, 0.74f, 0.83f }, Shader.TileMode.CLAMP));
        
        // Drawn at x 0, so narrower digits are left-aligned in the shared width.
        canvas.drawText(symbol, 0, ascent, paint);
        
        return bitmap;
	}
	
	/**
	 * Three colors for the A, P and M letters, used with createBitmap's three gradient stops.
	 */
	protected abstract int[] getAmPmInnerColors();
	
	/**
	 * Wraps the content and centers it in the parent; subclasses may override.
	 */
	protected RelativeLayout.LayoutParams getClockLayoutParams(){
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(-2, -2);
    	params.addRule(RelativeLayout.CENTER_IN_PARENT);
    	return params;
	}
	
	/**
	 * Used both to measure sizes and to draw bitmaps, so both must use the same typeface for the
	 * sizes to fit.
	 */
	protected abstract Typeface getClockTypeface(Context context);
	
	protected abstract int[] getDateViewColors();
	/**
	 * Each dot color array needs exactly two colors, for createDot's two gradient stops.
	 */
	protected abstract int[] getDot1InnerColors();
	protected abstract int[] getDot1OuterColors();
	protected abstract int[] getDot2InnerColors();
	protected abstract int[] getDot2OuterColors();
	
	public View getInternalView() { return null; }
	
	/**
	 * Three colors for the large digits, used with createBitmap's three gradient stops.
	 */
	protected abstract int[] getLargeDigitInnerColors();
	
	/**
	 * Lays out the next-alarm view along the bottom with the default right margin. Callers pass in
	 * firstRun whether an ads view exists. Without one, only default margins are set. With one and
	 * adsBelow 1, the view sits above the ad. Otherwise it is right-aligned with room left of it.
	 */
	public RelativeLayout.LayoutParams getNextAlarmLayoutParams(boolean firstRun, int adsBelow, int adsHeight){
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		// Without an ads view only the default bottom and left margins apply.
		if(!firstRun){
			params.bottomMargin = defaultMargin;
			params.leftMargin = defaultMargin;
		} else {
			if(adsBelow == 1) {
				((MainActivity) context).getAdsManager();
				// With ad height 50 and margin 18 the bottom margin is 68; an unknown height of 0
				// gives 4 × 18 = 72.
				final int m = adsHeight > 0 ? adsHeight + defaultMargin : defaultMargin * 4;
				params.bottomMargin = m;
				params.leftMargin = defaultMargin;
			} else {
				// The ad is not below the clock here, so the view keeps a quarter margin (4 for
				// 18) at the bottom.
				params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				final int r = defaultMargin / 4;
				params.bottomMargin = r;
				// The left margin reserves ScreenInfo.s(320) plus a margin beside the view.
				params.leftMargin = ScreenInfo.s(320)  + defaultMargin;
			}
		}
		
		// Every case is aligned to the bottom with the default right margin.
		params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		params.rightMargin = defaultMargin;
		return params;
	}
	
	/**
	 * Element 0 prefixes the large set's cache keys and element 1 the small set's.
	 */
	protected abstract String[] getSavedBitmapsPrefix();
	
	/**
	 * Overridable so a subclass can store digit sizes under its own keys.
	 */
	protected String getSavedSizesKey(){
		return DIGIT_SIZE;
	}
	
	/**
	 * Three colors for the small seconds digits, used with createBitmap's three gradient stops.
	 */
	protected abstract int[] getSmallDigitInnerColors();
	
	/**
	 * True if any slot is empty; a set loaded with any cache miss is sent to DrawSymbols to fill
	 * the gaps.
	 */
	private static boolean hasNullElement(Bitmap[] bitmaps) {
        for (int i = 0; i < bitmaps.length; i++) {
        	if (bitmaps[i] == null){
        		return true;
        	}
        }
        return false;
    }
	
	/**
	 * Places the next-alarm view once the clock is set up. context must be a MainActivity, or the
	 * cast throws. A missing AdsManager leaves the height at 0, which picks the four-margin
	 * offset.
	 */
	private void initAdsNextAlarm(int adsBelow) {
		clockHolder.supportNextAlarmView();
		final View nextAlarmView = clockHolder.getNextAlarmView();
		View adsView = clockHolder.getAdsView();
		if(nextAlarmView != null) {
			// The cast requires context to be a MainActivity.
			final AdsManager adsM = ((MainActivity) context).getAdsManager();
			int newHeight = 0;
			if(adsM != null){
				newHeight = adsM.getHeight();
			}
			
			// Whether an ads view exists is passed as the firstRun argument.
			clockHolder.setNextAlarmLayoutParams(getNextAlarmLayoutParams(adsView != null, adsBelow, newHeight));
		}
	}

	/**
	 * Loads the saved digit size for this screen size and, when an ads view exists, the saved
	 * adsBelow flag. A missing flag discards the size so both are computed again. currentScreenW
	 * and currentScreenH are set only when a size is known.
	 */
	private void initClockPositionParams(int x, int y) {
		if(context != null) {
			final String comboId = getSavedSizesKey();
			
			final SharedPreferences pref = AlarmPrefs.get(context);
			
			final int defHeight = -1;
			
			final String screenSize = x + "_" + y;
			
			// -1 when preferences are missing or nothing was saved under prefix plus "x_y".
			digitSize = pref == null ? defHeight : pref.getInt(comboId + screenSize, defHeight);
			
			// The adsBelow flag is only stored for layouts that have an ads view, so it is only
			// read then.
			final View adsView = clockHolder == null ? null : clockHolder.getAdsView();
			if(adsView != null) {
				final int defAdsBelow = -1;
				
				adsBelow = pref == null ? defAdsBelow : pref.getInt(DIGIT_ADS_BELOW + screenSize, defAdsBelow);
				// The size alone is not enough with ads, because hasRoom comes from the same
				// calculation.
				if(adsBelow < 0) {
					digitSize = defHeight;
				}
			}
			
			// -1 makes any later onChangeSize recompute.
			if(digitSize < 0) {
				currentScreenW = -1;
				currentScreenH = -1;
			} else {
				currentScreenW = x;
				currentScreenH = y;
			}
		}
	}
	
	/**
	 * Builds the left-to-right chain H1, H2, the two stacked dots, M1, M2, then the seconds
	 * column. In 12-hour mode the AM/PM pair shares the seconds column, offset by the top margins
	 * set in initClockComponent. is24Hours must be set before this runs, and initComponents does
	 * that first.
	 */
	private void initDigitsElements() {
        viewDigitH1 = new MyImageView(context);
        viewDigitH1.setId(VIEW_DIGIT_H1);
        
        LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        viewDigitH1.setLayoutParams(params);
        
        layout.addView(viewDigitH1);
        
        viewDigitH2 = new MyImageView(context);
        viewDigitH2.setId(VIEW_DIGIT_H2);
        
        params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.RIGHT_OF, VIEW_DIGIT_H1);
        viewDigitH2.setLayoutParams(params);
        
        layout.addView(viewDigitH2);
        
        viewDot1 = new MyImageView(context);
        viewDot1.setId(VIEW_DOT_1);
        
        params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.RIGHT_OF, VIEW_DIGIT_H2);
        viewDot1.setLayoutParams(params);
        
        layout.addView(viewDot1);
        
        viewDot2 = new MyImageView(context);
        viewDot2.setId(VIEW_DOT_2);
        
        params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.BELOW, VIEW_DOT_1);
        params.addRule(RelativeLayout.RIGHT_OF, VIEW_DIGIT_H2);
        viewDot2.setLayoutParams(params);
        
        layout.addView(viewDot2);
        
        viewDigitM1 = new MyImageView(context);
        viewDigitM1.setId(VIEW_DIGIT_M1);
        
        params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.RIGHT_OF, VIEW_DOT_2);
        viewDigitM1.setLayoutParams(params);
        
        layout.addView(viewDigitM1);
        
        viewDigitM2 = new MyImageView(context);
        viewDigitM2.setId(VIEW_DIGIT_M2);
        
        params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.RIGHT_OF, VIEW_DIGIT_M1);
        viewDigitM2.setLayoutParams(params);
        
        layout.addView(viewDigitM2);
        
        viewDigitS1 = new MyImageView(context);
        viewDigitS1.setId(VIEW_DIGIT_S1);
        
        params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.RIGHT_OF, VIEW_DIGIT_M2);
        viewDigitS1.setLayoutParams(params);
        
        layout.addView(viewDigitS1);
        
        viewDigitS2 = new MyImageView(context);
        viewDigitS2.setId(VIEW_DIGIT_S2);
        
        params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.RIGHT_OF, VIEW_DIGIT_S1);
        params.addRule(RelativeLayout.ALIGN_TOP, VIEW_DIGIT_S1);
        viewDigitS2.setLayoutParams(params);
        
        layout.addView(viewDigitS2);
        
        // The AM/PM views exist only in 12-hour mode; setClockElementsVisibility and
        // initClockComponent check for null.
        if (!is24Hours) {
            viewAmpm1 = new MyImageView(context);
            viewAmpm1.setId(VIEW_AMPM_1);
            
            params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            // Placed in the same column as the seconds, right of M2.
            params.addRule(RelativeLayout.RIGHT_OF, VIEW_DIGIT_M2);
            viewAmpm1.setLayoutParams(params);
            
            layout.addView(viewAmpm1);
            
            viewAmpm2 = new MyImageView(context);
            viewAmpm2.setId(VIEW_AMPM_2);
            
            params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.RIGHT_OF, VIEW_AMPM_1);
            params.addRule(RelativeLayout.ALIGN_TOP, VIEW_AMPM_1);
            viewAmpm2.setLayoutParams(params);
            
            layout.addView(viewAmpm2);
        }
    }
	
	/**
	 * Installs the large and small sets for digit size scWidth, then sets the vertical offsets and
	 * the next-alarm layout. Each set comes from the matching in-memory slot, else from the bitmap
	 * cache. When any slot is missing, DrawSymbols is started and the set stays null until message
	 * 102 arrives.
	 */
	void initClockComponent(final int scWidth, final int adsBelow) {
		if(clockHolder != null && context != null) {
			final Typeface typeface = getClockTypeface(context);
			
			final String[] prefix = getSavedBitmapsPrefix();
			
			{
                Bitmap[] savedBitmapRef = primBitmapsLarge;
                // The primary slot is used only if its size matches, then the secondary slot.
                if (savedBitmapRef == null || primBitmapSize != scWidth) {
                    savedBitmapRef = secBitmapsLarge;
                    if (savedBitmapRef == null || secBitmapSize != scWidth) {
                        Bitmap[] createBitmaps = loadLargeDigitBitmaps(context, scWidth, prefix[0]);
                        boolean errBitmap = hasNullElement(createBitmaps);
                        if(errBitmap) {
                        	// The partly loaded array is passed in so cached entries are reused.
                        	new DrawSymbols(this, 0, createBitmaps, clockHolder.getRes().s(1), scWidth, typeface).start();
                        	createBitmaps = null;
                        }
                        if (createBitmaps == null) {
                        	savedBitmapRef = null;
                        } else {
                            // A new set goes into an empty or same-size primary slot, else an
                            // empty or same-size secondary slot, else it is used without being
                            // kept.
                            if((primBitmapsLarge == null && primBitmapSize < 0) || primBitmapSize == scWidth) {
                            	primBitmapsLarge = createBitmaps;
                            	savedBitmapRef = createBitmaps;
                            	primBitmapSize = scWidth;
                            } else if((secBitmapsLarge == null && secBitmapSize < 0) || secBitmapSize == scWidth) {
                            	secBitmapsLarge = createBitmaps;
                            	savedBitmapRef = createBitmaps;
                            	secBitmapSize = scWidth;
                            } else {
                            	// Both slots hold other sizes, so neither is replaced.
                            	savedBitmapRef = createBitmaps;
                            }
                        }
                    }
                }
                bitmapsLarge = savedBitmapRef;
            }
			
			{
                Bitmap[] savedBitmapRef = primBitmapsSmall;
                if (savedBitmapRef == null || primBitmapSize != scWidth) {
                    savedBitmapRef = secBitmapsSmall;
                    if (savedBitmapRef == null || secBitmapSize != scWidth) {
                        Bitmap[] createBitmaps = loadSmallDigitBitmaps(context, scWidth, is24Hours, prefix[1]);
                        boolean errBitmap = hasNullElement(createBitmaps);
                        if(errBitmap) {
                        	new DrawSymbols(this, 1, createBitmaps, clockHolder.getRes().s(1), scWidth, typeface).start();
                        	createBitmaps = null;
                        }
                        
                        if (createBitmaps == null) {
                        	savedBitmapRef = null;
                        } else {
                            if((primBitmapsSmall == null && primBitmapSize < 0) || primBitmapSize == scWidth) {
                            	primBitmapsSmall = createBitmaps;
                            	savedBitmapRef = createBitmaps;
                            	primBitmapSize = scWidth;
                            } else if((secBitmapsSmall == null && secBitmapSize < 0) || secBitmapSize == scWidth) {
                            	secBitmapsSmall = createBitmaps;
                            	savedBitmapRef = createBitmaps;
                                secBitmapSize = scWidth;
                            } else {
                            	savedBitmapRef = createBitmaps;
                            }
                        }
                    }
                }
                bitmapsSmall = savedBitmapRef;
            }
            
			// The loading bar stays until both sets exist; resetClock removes it.
			if(bitmapsLarge == null || bitmapsSmall == null){
                controlLoadingBar(true);
            }
            
			// Redraws every slot with the new sets.
			resetClock(true);
			
			Paint paint = new Paint();
            paint.setAntiAlias(true);
            paint.setDither(true);
            paint.setTypeface(typeface);
            paint.setTextSize(scWidth);
            
            // p is the ascent at the digit size, and all offsets scale from it.
            int p = (int) Math.abs(paint.ascent());
            
            // If p is 180 and the size 200, dot 1 gets 72, dot 2 gets 45, the seconds 27, and
            // AM/PM 180 - 46 = 134.
            RelativeLayout.LayoutParams params1 = (RelativeLayout.LayoutParams) viewDot1.getLayoutParams();
            params1.topMargin = (int) (p / 2.5f);
            
            RelativeLayout.LayoutParams params2 = (RelativeLayout.LayoutParams) viewDot2.getLayoutParams();
            params2.topMargin = p / 4;
            
            RelativeLayout.LayoutParams params3 = (RelativeLayout.LayoutParams) viewDigitS1.getLayoutParams();
            params3.topMargin = (int) (p *0.15f);
            
            // Only in 12-hour mode is there an AM/PM view to offset.
            if(viewAmpm1 != null) {
            	RelativeLayout.LayoutParams params4 = (RelativeLayout.LayoutParams) viewAmpm1.getLayoutParams();
                params4.topMargin = (int) (p - (0.23f * scWidth));
            }
            
            // Runs after the clock is set up, so the next-alarm view is placed last.
            initAdsNextAlarm(adsBelow);
		}
	}
	
	/**
	 * Builds the whole view tree in a fixed order: margins, the saved size, the clock layout, the
	 * time format, the optional date line, then the digit views. When a size is known the clock is
	 * installed at once; otherwise the loading bar shows until onChangeSize supplies a size.
	 */
	public void initComponents(int w, int h, boolean withDate) {
		if(context != null){
			final Res res = clockHolder.getRes();
			final SharedPreferences pref = AlarmPrefs.get(context);
			// Must be set before initClockPositionParams and before any margins are computed.
			defaultMargin = res.s(18);
			
			// Without a positive size no saved size is read, so digitSize keeps its current value.
			if(w > 0 && h > 0) {
				initClockPositionParams(w, h);
			}
			
	    	layout = new RelativeLayout(context);
	        layout.setId(VIEW_CLOCK);
	        layout.setLayoutParams(getClockLayoutParams());
	        
	        clockHolder.addView(layout);
			
	        // Read before initDigitsElements, which creates the AM/PM views only in 12-hour mode.
	        is24Hours = AppSettings.getTimeType(pref) == 1;
	        
	        if(withDate) {
	        	RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	            // These rules refer to VIEW_CLOCK, so the date view is added to the same holder as
	            // the clock layout.
	            params.addRule(RelativeLayout.ABOVE, VIEW_CLOCK);
	            params.addRule(RelativeLayout.ALIGN_LEFT, VIEW_CLOCK);
	            
	            dateView = new TextView(context);
	            dateView.setLayoutParams(params);
	            dateView.setTextColor(getDateViewColors()[1]);
	            FontUtils.setTypeface(context, dateView, 1);
	            
	            // A known size gives a scaled date size, and otherwise the default is used.
	            if(digitSize > 0) {
	            	res.ts(dateView, calcDateTextSize(digitSize));
	            } else {
	            	res.ts(dateView, DATE_DEFAULT_SIZE);
	            }
	            
	            // Added to the holder rather than to the clock layout, so the fade in
	            // animateClockComponents does not cover it.
	            clockHolder.addView(dateView);
	            
	            setDateViewText(context);
	        }
	        
	        // The views must exist before initClockComponent or controlLoadingBar touch them.
	        initDigitsElements();
	        
	        // Only a positive size can be installed; 0 or -1 waits for a size calculation.
	        if(digitSize > 0) {
	        	initClockComponent(digitSize, adsBelow);
	        } else {
	        	controlLoadingBar(true);
	        }
		}
	}
	
	/**
	 * Reads the 12 large slots; a miss stays null. Keys are prefix + size + "_" + i with a float
	 * size, so size 200 gives keys such as prefix + "200.0_3", matching saveDigitBitmaps.
	 */
	private static Bitmap[] loadLargeDigitBitmaps(Context context, final float size, final String prefix) {
		Bitmap[] bitmaps = new Bitmap[12];
		for (int i = 0; i < 12; i++) {
			// Res.getBitmapCache may return null for a missing key.
			final Bitmap bitmap = Res.getBitmapCache(context, prefix + size + "_" + i);
			if(bitmap != null) {
				bitmaps[i] = bitmap;
			}
		}
		return bitmaps;
	}
	
	/**
	 * Reads 10 slots in 24-hour mode or 13 otherwise, using the same key format as the large set.
	 */
	private static Bitmap[] loadSmallDigitBitmaps(Context context, final float size, final boolean is24Hours, final String prefix) {
		//the 12-hour clock also needs the AM/PM symbols
		final int count = is24Hours ? 10 : 13;
		Bitmap[] bitmaps = new Bitmap[count];
		for (int i = 0; i < count; i++) {
			final Bitmap bitmap = Res.getBitmapCache(context, prefix + size + "_" + i);
			if(bitmap != null) {
				bitmaps[i] = bitmap;
			}
		}
		return bitmaps;
	}
	
	/**
	 * After a fade-out (true) the date is hidden, after a fade-in it is shown again; the holder is
	 * then told.
	 */
	void onAfterClockComponentAnimation(boolean fadeIn) {
		if(dateView != null) {
			dateView.setVisibility(fadeIn == true ? View.INVISIBLE : View.VISIBLE);
		}
		
		if(clockHolder != null) {
			clockHolder.onAfterClockAnimation(fadeIn);
		}
	}
	
	/**
	 * Runs on the worker thread and hands the result to the holder's handler as message 101 with
	 * no delay.
	 */
	protected void onCalculateDigitSize(DigitSizeWrapper wrapper) {
		if(clockHolder != null) {
			clockHolder.sendMessageToHandler(101, wrapper, 0);
		}
	}
	
	/**
	 * Reacts to a new size. When a saved size exists for it, the clock is rebuilt on a posted
	 * runnable; otherwise a size calculation starts and a loading bar is requested.
	 */
	@Override
	public void onChangeSize(int w, int h, int oldw, int oldh) {
		// Repeated reports of the same size are ignored.
		if(w != lastW || h != lastH) {
			lastW = w;
			lastH = h;
			
			// Skipped when the installed size already belongs to this screen size.
			if(clockHolder != null && (digitSize < 0 || w != currentScreenW || h != currentScreenH)) {
				initClockPositionParams(w, h);
				// Captured now, because later messages may change the fields before the posted
				// runnable runs.
				final int scW = digitSize;
				final int adsBowArg = adsBelow;
				if(scW > 0) {
					if(layout != null) {
						// Posted so the rebuild runs after the current size change has been
						// handled.
						layout.post(new Runnable() {
				        	@Override
				        	public void run() {
				        		if(clockHolder != null && dateView != null && digitSize > 0) {
				        			Res res = clockHolder.getRes();
				        			res.ts(dateView, calcDateTextSize(digitSize));
				        		}
				        		initClockComponent(scW, adsBowArg);
				        	}
				        });
					}
				} else {
					// The result arrives as message 101 and is then checked against lastW and
					// lastH.
					calculateNewSize(w, h);
					if(layout != null) {
						// If something else calls controlLoadingBar before the post runs, the flag
						// is cleared and the bar is not shown.
						controlBarFlag = true;
						layout.post(new Runnable() {
				        	@Override
				        	public void run() {
				        		if(controlBarFlag == true) {
				        			controlLoadingBar(true);
				        		}
				        	}
				        });
					}
				}
			}
		}
	}
	
	/**
	 * Runs on the worker thread and hands the bitmaps to the holder's handler as message 102.
	 */
	void onCreateDigits(DigitBitmapWrapper wrapper) {
		if(clockHolder != null) {
			clockHolder.sendMessageToHandler(102, wrapper, 0);
		}
	}
	
	/**
	 * Clears the context and holder; many methods check these for null and then do nothing.
	 */
	@Override
	public void onDestroy() {
		context = null;
		isStarted = false;
		clockHolder = null;
	}
	
	/**
	 * 100 is the clock tick, 101 a measured digit size and 102 a finished bitmap set.
	 */
	@Override
	public void onHNMessage(Message msg) {
		switch (msg.what) {
			case 100:
				updateClock();
				break;
			case 101:
				if(msg.obj != null){
					DigitSizeWrapper wrapper = (DigitSizeWrapper) msg.obj;
					
					int w = wrapper.getW();
					int h = wrapper.getH();
					
					// Results for a size other than the latest one seen by onChangeSize are
					// dropped.
					if(w == lastW && h == lastH) {
						final int size = wrapper.getSize();
						
						final int hasRoom = wrapper.hasRoom();
						
						final String comboId = getSavedSizesKey();
						
						final String screenSize = w + "_" + h;
						
						digitSize = size;
						// Saved under the prefix plus "w_h", so the next start at this size skips
						// the measurement.
						saveVersionPref(comboId + screenSize, digitSize);
						
						// adsBelow is saved only when an ads view exists, matching
						// initClockPositionParams, which only reads it then.
						if(clockHolder != null && clockHolder.getAdsView() != null) {
							adsBelow = hasRoom;
							saveVersionPref(DIGIT_ADS_BELOW + screenSize, adsBelow);
						}
						
						if(clockHolder != null && dateView != null && digitSize > 0) {
		        			Res res = clockHolder.getRes();
		        			res.ts(dateView, calcDateTextSize(digitSize));
		        		}
						
						// hasRoom is passed on as adsBelow for the next-alarm layout.
						initClockComponent(size, hasRoom);
					}
				}
				break;
			case 102:
				if(msg.obj != null && clockHolder != null && context != null) {
					final DigitBitmapWrapper wrapper = (DigitBitmapWrapper) msg.obj;
					
					Bitmap[] bitmaps = wrapper.getSymbols();
                    // A null set means drawing threw, so nothing changes and the loading bar
                    // stays.
                    if (bitmaps == null) {
                        break;
                    }
                    
                    final int size = wrapper.getSize();
                    
                    // Sets drawn for a size that has since been replaced are dropped.
                    if (digitSize != size) {
                        break;
                    }
                    
                    final String[] prefix = getSavedBitmapsPrefix();
                    
                    if (wrapper.getType() == 0) {
                        // Cached so later starts load the set instead of drawing it.
                        saveDigitBitmaps(context, size, prefix[0], bitmaps);
                        
                        // Uses the same slot rule as initClockComponent.
                        if((primBitmapsLarge == null && primBitmapSize < 0) || primBitmapSize == size) {
                            primBitmapsLarge = bitmaps;
                            primBitmapSize = size;
                        } else if((secBitmapsLarge == null && secBitmapSize < 0) || secBitmapSize == size) {
                            secBitmapsLarge = bitmaps;
                            secBitmapSize = size;
                        }
                        
                        bitmapsLarge = bitmaps;
                    } else {
                        saveDigitBitmaps(context, size, prefix[1], bitmaps);
                        
                        if((primBitmapsSmall == null && primBitmapSize < 0) || primBitmapSize == size) {
                            primBitmapsSmall = bitmaps;
                            primBitmapSize = size;
                        } else if((secBitmapsSmall == null && secBitmapSize < 0) || secBitmapSize == size) {
                            secBitmapsSmall = bitmaps;
                            secBitmapSize = size;
                        }
                        
                        bitmapsSmall = bitmaps;
                    }
                    
                    // Draws at once, and also removes the loading bar when both sets are now
                    // ready.
                    resetClock(true);
				}
				break;
			default:
				break;
		}
	}
	
	/**
	 * Cancels the pending tick; onResume starts it again.
	 */
	@Override
	public void onPause() {
		if(isStarted) {
			clockHolder.removeMessagesFromHandler(100);
		}
	}
	
	/**
	 * A full reset redraws every slot, because the views may have changed while paused.
	 */
	@Override
	public void onResume() {
		resetClock(true);
	}
	
	/**
	 * Does nothing while the loading bar is shown. Otherwise the redraw keeps the draw flags, so
	 * only changed digits are redrawn, and the date text is rebuilt only when the day has changed.
	 */
	@Override
	public void onTimeChanged(Context context, Intent intent) {
		if(progressBar == null) {
			// A partial reset keeps drawFlags, so unchanged images are not set again.
			resetClock(false);
			if(dateView != null) {
				setDateViewText(context);
			}
		}
	}
	
	/**
	 * Both views were added to the holder, so both are removed from it.
	 */
	@Override
	public void removeAttachedViews() {
		if(clockHolder != null) {
			if(layout != null) {
				clockHolder.removeView(layout);
			}
			
			if(dateView != null) {
				clockHolder.removeView(dateView);
			}
		}
	}
	
	/**
	 * Restarts drawing when the controller is started, both sets exist and a holder is present;
	 * otherwise nothing happens.
	 */
	private void resetClock(boolean fullReset) {
		if(isStarted && bitmapsLarge != null && bitmapsSmall != null && clockHolder != null) {
			// The pending tick is removed before updateClock schedules a new one, so only one tick
			// is ever queued.
			clockHolder.removeMessagesFromHandler(100);
			
			if(fullReset) {
				// Forces every slot to be redrawn on the next update.
				resetDrawFlags();
			}
			
			if(progressBar != null) {
				controlLoadingBar(false);
			}
			
			// The holder learns only once that the clock can draw.
			if(!readyToDrawNotified) {
				readyToDrawNotified = true;
				clockHolder.onClockReadyToDraw();
			}
			
			// Draws now and schedules the next tick.
			updateClock();
		}
	}
	
	/**
	 * -1 never equals a digit or flag value, so every slot is redrawn.
	 */
	private void resetDrawFlags() {
		for (int i = 0; i < 9; i++) {
			drawFlags[i] = -1;
		}
	}
	
	/**
	 * Writes each slot under prefix + size + "_" + i, the same float-based key format the load
	 * methods read.
	 */
	private static void saveDigitBitmaps(Context context, final float size, final String prefix, final Bitmap[] bitmaps) {
		if(bitmaps != null) {
			for (int i = 0, e = bitmaps.length; i < e; i++) {
				Res.saveBitmapCache(context, bitmaps[i], prefix + size + "_" + i, true);
			}
		}
	}
	
	/**
	 * Writes one integer through AlarmPrefs.getVer; nothing is saved when context is null.
	 */
	private void saveVersionPref(String name, int newVal){
		if(context != null) {
			SharedPreferences.Editor pref = AlarmPrefs.getVer(context).edit();
			pref.putInt(name, newVal);
			Prefs.commit(pref, true);
		}
	}
	
	/**
	 * Requires the clock layout, which initComponents creates.
	 */
	protected void setCustomLayoutParameters(RelativeLayout.LayoutParams params){
		layout.setLayoutParams(params);
	}
	
	@Override
	public void setIsClockFocusable(boolean focusable) {
		if(layout != null){
			layout.setFocusable(focusable);
		}
	}
	
	/**
	 * Requires the digit and dot views from initDigitsElements; the AM/PM and date views are
	 * optional.
	 */
	private void setClockElementsVisibility(final int visibility) {
		viewDigitH1.setVisibility(visibility);
		viewDigitH2.setVisibility(visibility);
		viewDigitM1.setVisibility(visibility);
		viewDigitM2.setVisibility(visibility);
		viewDigitS1.setVisibility(visibility);
		viewDigitS2.setVisibility(visibility);
		viewDot1.setVisibility(visibility);
		viewDot2.setVisibility(visibility);
		
		if (viewAmpm1 != null) {
			viewAmpm1.setVisibility(visibility);
		}
		
		if (viewAmpm2 != null) {
			viewAmpm2.setVisibility(visibility);
		}
		
		if (dateView != null) {
			dateView.setVisibility(visibility);
		}
	}
	
	/**
	 * Shows the date and weekday in upper case, with the date part in the first date color.
	 * Nothing changes when the shown date falls on the current day of the same year. dateView must
	 * exist.
	 */
	private void setDateViewText(Context context) {
		// With nothing shown yet, the same-day check is skipped.
		if(showedDate == -1) {
			//no date has been shown yet
		} else {
			Calendar shownDate = Calendar.getInstance();
			Calendar currentDate = Calendar.getInstance();
			shownDate.setTimeInMillis(showedDate);
			//if current date == shownDate then we predict no change, otherwise lets create a new date text
			if(shownDate.get(Calendar.DAY_OF_YEAR) == currentDate.get(Calendar.DAY_OF_YEAR)
					&& shownDate.get(Calendar.YEAR) == currentDate.get(Calendar.YEAR)) {
				return;
			}
		}
		
		// One timestamp is used for both texts so they always describe the same moment.
		final long currentTime = System.currentTimeMillis();
        final String day = AppSettings.getClockDay(currentTime).toUpperCase();
        final String date = AppSettings.getClockDate(context, currentTime).toUpperCase();
        
        // The string resource two_val_one_row combines the date and the weekday, with the date
        // first.
        SpannableString s = new SpannableString(context.getString(R.string.two_val_one_row, date, day));
        FontUtils.colorText(s, getDateViewColors()[0], 0, date.length());
        
        // The part not colored by colorText keeps the text color set in initComponents.
        dateView.setText(s);
        
        // Stored so the next call can tell whether the day has changed.
        showedDate = currentTime;
	}
	
	/**
	 * Only sets the flag; drawing begins at the next resetClock.
	 */
	@Override
	public void startClock() {
		isStarted = true;
	}
	
	/**
	 * Sets only the images whose value changed since the last draw and schedules the next tick.
	 * The delay lands the tick at the next whole second: at 12.345 s the delay is 1000 - 345 = 655
	 * ms. The tick is scheduled even when no bitmaps are ready yet.
	 */
	private void updateClock() {
		int v, p;
        Calendar c;
        
        if (bitmapsLarge != null && bitmapsSmall != null) {
            c = Calendar.getInstance();
            c.setTimeInMillis(System.currentTimeMillis());
            // HOUR runs 0 to 11 and HOUR_OF_DAY 0 to 23; in 12-hour mode 0 is shown as 12.
            v = is24Hours ? c.get(Calendar.HOUR_OF_DAY) : c.get(Calendar.HOUR);
            if (!is24Hours && v == 0) {
                v = 12;
            }
            
            // Splits tens and ones: 9 gives 0 and 9, so single-digit hours show a leading zero
            // from slot 0.
            p = v / 10;
            v %= 10;
            // An image is set only when its digit differs from the last drawn one.
            if (p != drawFlags[0]) {
                viewDigitH1.setImageBitmap(bitmapsLarge[p]);
                drawFlags[0] = p;
            }
            if (v != drawFlags[1]) {
            	viewDigitH2.setImageBitmap(bitmapsLarge[v]);
                drawFlags[1] = v;
            }
            
            // Minutes use the large set, like the hours.
            v = c.get(Calendar.MINUTE);
            p = v / 10;
            v %= 10;
            if (p != drawFlags[2]) {
            	viewDigitM1.setImageBitmap(bitmapsLarge[p]);
                drawFlags[2] = p;
            }
            if (v != drawFlags[3]) {
            	viewDigitM2.setImageBitmap(bitmapsLarge[v]);
                drawFlags[3] = v;
            }
            
            // Seconds use the small set.
            v = c.get(Calendar.SECOND);
            p = v / 10;
            v %= 10;
            if (p != drawFlags[4]) {
            	// Slots 0 to 9 of the small set are digits.
            	viewDigitS1.setImageBitmap(bitmapsSmall[p]);
                drawFlags[4] = p;
            }
            if (v != drawFlags[5]) {
            	viewDigitS2.setImageBitmap(bitmapsSmall[v]);
                drawFlags[5] = v;
            }
            
            // The dots never change, so they are drawn once after each full reset.
            p = 1;
            if (p != drawFlags[6]) {
            	viewDot1.setImageBitmap(bitmapsLarge[10]);
            	viewDot2.setImageBitmap(bitmapsLarge[11]);
                drawFlags[6] = p;
            }
            
            if (!is24Hours) {
            	// AM_PM is 0 for AM, which shows A from slot 10, and otherwise P from slot 11.
            	p = c.get(Calendar.AM_PM);
                if (p != drawFlags[7]) {
                	boolean isAm = p == 0;
                	viewAmpm1.setImageBitmap(bitmapsSmall[isAm ? 10 : 11]);
                    drawFlags[7] = p;
                }
                // The M after A or P is drawn once after each full reset.
                if (1 != drawFlags[8]) {
                	viewAmpm2.setImageBitmap(bitmapsSmall[12]);
                    drawFlags[8] = 1;
                }
            }
        }
		
        //schedule the next tick at the start of the next second
		clockHolder.sendMessageToHandler(100, null, 1000l - (System.currentTimeMillis() % 1000));
	}
	
	/**
	 * Places the next-alarm view above the AdsManager's ad, as with adsBelow 1.
	 */
	@Override
	public void updateNextAlarmParamsFromAdsManagerBuild(){
		// Unlike initAdsNextAlarm, this needs a non-null AdsManager and a MainActivity context.
		View nextAlarmView = clockHolder.getNextAlarmView();
		if(nextAlarmView != null){
			clockHolder.setNextAlarmLayoutParams(getNextAlarmLayoutParams(true, 1, ((MainActivity) context).getAdsManager().getHeight()));
    	}
	}
}
