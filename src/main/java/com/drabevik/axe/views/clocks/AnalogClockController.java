/*
 * Sizes and places an analog clock view inside a holder layout, can add a date text view above it,
 * and positions the holder's next-alarm view. initComponents must run first: it sets the margin,
 * adds the clock to the holder and lays it out if values for this screen size are cached.
 * Otherwise the clock stays at 0x0 until onChangeSize runs calcClockSizeAndMargin, saves the
 * results under keys ending in "w_h", and posts the layout. onDestroy clears the holder, and most
 * methods then return early. The date text is rebuilt at most once per calendar day.
 */
package com.drabevik.axe.views.clocks;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Message;
import android.text.SpannableString;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanrano.ads.AdsManager;
import com.lanrano.helper.Prefs;
import com.lanrano.helper.Res;
import com.lanrano.helper.ScreenInfo;
import com.drabevik.axe.MainActivity;
import com.drabevik.axe.R;
import com.drabevik.axe.settings.AppSettings;
import com.drabevik.axe.utils.AlarmPrefs;
import com.drabevik.axe.utils.FontUtils;

import java.util.Calendar;

/**
 * Analog clock view, represented as a controller
 */
public abstract class AnalogClockController extends BaseAnimator implements IClockController {

	/**
	 * Each prefix has the "w_h" screen hash appended, so every screen size keeps its own clock
	 * size, top margin and date flag.
	 */
	private static final String CLOCK_SIZE = "vp_a_s_";
	private static final String CLOCK_TOP_MARGIN = "vp_a_mar_";
	private static final String CLOCK_DATE_IN = "vp_a_din_";
	
	/**
	 * Id set on the clock view so that the date view can be placed ABOVE it.
	 */
	private static final int VIEW_CLOCK = 31415000;
	/**
	 * Largest date text size; onChangeSize also scales it with s() to get the items height used in
	 * the size calculation.
	 */
	private static final int DATE_DEFAULT_SIZE = 14;

	private IClockHolder clockHolder;
	private int defaultMargin;
	
	/**
	 * -1 means not known yet; the value comes from prefs or from calcClockSizeAndMargin.
	 */
	private int clockSize = -1;
	private int clockTopMargin = -1;
	/**
	 * 0 means the date has its own view above the clock, 1 means the date is flagged to show
	 * inside the clock, and -1 means not known.
	 */
	private int showDateInClock = -1;

	private TextView dateView;

	/**
	 * The screen size whose cached values are loaded; -1 makes onChangeSize recompute.
	 */
	private int currentScreenSizeW = -1;
	private int currentScreenSizeH = -1;
	/**
	 * Time in millis of the last date text update, or -1 before the first one.
	 */
	private long showedDate = -1;
	private boolean hasDatePrefs = false;

	public AnalogClockController(Context context, IClockHolder clockHolder) {
		super(context);
		this.clockHolder = clockHolder;
	}

	/**
	 * Automatically calculate maximal clock size and position
	 * @param w
	 * @param h
	 * @param extraSpace
	 * @param itemsHeight 
	 * @return
	 */
	private int[] calcClockSizeAndMargin(int w, int h, int extraSpace, int itemsHeight) {
		// -1, -1, -1
		// [0] clock size
		// [1] clock margin top in case of a landscape layout with alarm manager
		// [2] show date inside the clock
		int[] results = new int[3];

		// results[1] stays -1 unless the clock has to shrink to fit the height.
		results[0] = results[1] = results[2] = -1;

		int minSize = Math.min(w, h);

		// scale down the clock on this screen size class
		if (ScreenInfo.getSize() == 4)
			minSize *= 0.74f;

		// Example with w=1080, h=1920, extraSpace 0, margin 54 and itemsHeight 42: forClock=1188
		// and 1188+63 < 1920, so results[2]=0 and the date goes outside the clock.
		int forClock = minSize + extraSpace + defaultMargin * 2;
		results[2] = forClock + extraSpace + itemsHeight * 1.5f > Math.max(w, h) ? 1 : 0;
		
		// make sure the margins for the alarm manager will fit too
		if (forClock > h) {
			// Example with w=1920, h=1080 and margin 54: forClock=1188 > 1080 and availW=1080 <
			// 1920, so results[1]=54 and the clock size is 1080-108=972.
			int availW = h - extraSpace;

			// check if it will fit horizontally ...
			if (availW >= w)
				minSize = w;
			else {
				results[1] = defaultMargin;
				minSize = availW;
			}

		}

		results[0] = minSize - (defaultMargin * 2);
		// the result clock size, minus padding

		if (w == h && results[0] == w - (defaultMargin * 2)) {
			// check if square - rotate ...
			double sqSideSize = Math.sqrt(Math.pow(clockHolder.getRes().getDrawable(R.drawable.clock_white).getIntrinsicWidth() + 1, 2) * 2);
			// sqSideSize is the diagonal of the drawable's square (width+1) and maxSize is the
			// diagonal of half the screen. With w=h=1000, margin 50 and width 99 this gives 141.4
			// and 707.1, so maxSize2=565*2-100=1030 and a 900 clock stays unchanged.
			double maxSize = Math.sqrt(Math.pow(w / 2, 2) * 2);
			int maxSize2 = (int) (maxSize - sqSideSize) * 2 - (defaultMargin * 2);

			if (results[0] > maxSize2)
				results[0] = maxSize2;
		}

		return results;
	}

	/**
	 * Gets the layout params for the next alarm view
	 * @return
	 */
	private RelativeLayout.LayoutParams getNextAlarmLayoutParams(boolean hasAdsView, int amHeight) {
		// The view is full width and bottom-aligned, with a right margin in every branch.
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

		if (!hasAdsView) {
			// default layout - no ads manager
			lp.bottomMargin = defaultMargin;
			lp.leftMargin = defaultMargin;
		} else {
			// A positive top margin only comes from the height-limited case; the left margin then
			// skips a band of 320 scaled units.
			if (clockTopMargin > 0) {
				// landscape layout ...
				lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				lp.leftMargin = ScreenInfo.s(320) + defaultMargin;
				lp.bottomMargin = defaultMargin / 4;
			} else {
				// not landscape layout
				lp.bottomMargin = amHeight > 0 ? amHeight + defaultMargin : defaultMargin * 4;
				lp.leftMargin = defaultMargin;
			}
		}

		lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		lp.rightMargin = defaultMargin;

		return lp;
	}

	private void initClockPositionParams(int w, int h) {
		SharedPreferences prefs = AlarmPrefs.getVer(getContext());
		String hash = w + "_" + h;
		
		clockSize = prefs.getInt(CLOCK_SIZE + hash, -1);
		clockTopMargin = prefs.getInt(CLOCK_TOP_MARGIN + hash, -1);
		showDateInClock = prefs.getInt(CLOCK_DATE_IN + hash, -1);
		
		// A missing date flag also discards the cached size, so all three values are recomputed
		// together.
		if (showDateInClock < 0)
			clockSize = -1;
		
		// A -1 screen size makes onChangeSize's size comparison fail, which forces a
		// recalculation.
		if (clockSize < 0) {
			currentScreenSizeW = currentScreenSizeH = -1;
		} else {
			currentScreenSizeW = w;
			currentScreenSizeH = h;
		}
	}
	
	private void saveVersionPref(String csKey, int csVal, String mtmKey, int mtmVal, String sdicKey, int sdicVal) {
		SharedPreferences.Editor editor = AlarmPrefs.getVer(getContext()).edit();
		
		editor.putInt(csKey, csVal);
		
		// The top margin is only written when positive, so -1 is not stored and reads back as the
		// -1 default.
		if (mtmVal > 0)
			editor.putInt(mtmKey, mtmVal);
		
		editor.putInt(sdicKey, sdicVal);
		
		Prefs.commit(editor, true);
	}

	private void setDateViewText(Context ctx) {
		// Skips the rebuild when the last text was set on the same calendar day.
		if (showedDate != -1) {
			Calendar calS = Calendar.getInstance();
			Calendar calN = Calendar.getInstance();
			calS.setTimeInMillis(showedDate);
			
			if ((calS.get(Calendar.DAY_OF_YEAR) == calN.get(Calendar.DAY_OF_YEAR)) && (calS.get(Calendar.YEAR) == calN.get(Calendar.YEAR)))
				return;
		}
		
		long cTime = System.currentTimeMillis();
	    String day = AppSettings.getClockDay(cTime);
		String date = AppSettings.getClockDate(ctx, cTime);
	    SpannableString str = new SpannableString(ctx.getString(R.string.two_val_two_row, day, date));
		
		// The first day.length() characters, the day name, are enlarged 1.4 times relative to the
		// date row.
		FontUtils.resizeText(str, 1.4f, 0, day.length());
		dateView.setText(str);
		showedDate = cTime;
	}

	@Override
	public void animateClockComponents(final boolean hide) {
		if (clockHolder == null)
			return;
		
		// Only a visible date view is animated: fading out takes 25ms and fading in 75ms. The
		// callback is posted to the view after the animation ends, and otherwise it runs at once.
		if (dateView != null && dateView.getVisibility() == View.VISIBLE) {
			AlphaAnimation a = new AlphaAnimation(hide ? 1f : 0f, hide ? 0f : 1f);
			a.setDuration(hide ? 25L : 75L);
			a.setAnimationListener(new Animation.AnimationListener() {
				public void onAnimationStart(Animation animation) { }
				public void onAnimationRepeat(Animation animation) { }
				
				public void onAnimationEnd(Animation animation) {
					dateView.post(new Runnable() {
						public void run() {
							onAfterClockComponentAnimation(hide);
						}
					});
				}
			});
			
			dateView.startAnimation(a);
		} else
			onAfterClockComponentAnimation(hide);
	}

	/**
	 * To be overridden
	 * @return
	 */
	protected abstract int getCustomTextColor();

	@Override
	public View getInternalView() {
		return AnalogClockController.this;
	}
	
	@Override
	protected int getMaxShadowLength() {
		// Falls back to 1 once the holder has been cleared by onDestroy.
		return clockHolder != null ? clockHolder.getRes().s(1) : 1;
	}

	/**
	 * Initialize the custom clock component (analog clock)
	 * @param size
	 * @param topMargin
	 * @param dateInClock
	 */
	void initClockComponent(int size, int topMargin, int dateInClock) {
		if (clockHolder == null)
			return;
		
		RelativeLayout.LayoutParams clockLpN = new RelativeLayout.LayoutParams(size, size);
		
		boolean useNA = clockHolder.supportNextAlarmView();
		View adsView = clockHolder.getAdsView();
		View naView = clockHolder.getNextAlarmView();
		
		// The clock is top-aligned with a margin only if there is a top margin and an ads or
		// next-alarm view; otherwise it is centered.
		if (topMargin > 0 && (adsView != null || naView != null)) {
			clockLpN.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			clockLpN.addRule(RelativeLayout.CENTER_HORIZONTAL);
			clockLpN.topMargin = topMargin;
		} else
			clockLpN.addRule(RelativeLayout.CENTER_IN_PARENT);
		
		setLayoutParams(clockLpN);
		
		if (naView != null) {
			// The context is cast to MainActivity to read the ads height, which is 0 when there is
			// no ads manager.
			AdsManager am = ((MainActivity) getContext()).getAdsManager();
			int aH = am != null ? am.getHeight() : 0;
			clockHolder.setNextAlarmLayoutParams(getNextAlarmLayoutParams(adsView != null, aH));
		}
		
		// With the date outside the clock, the date view is shown only when there is no top margin
		// and either the next-alarm view is supported or the holder does not calculate the next
		// alarm; otherwise the date is flagged to show inside the clock.
		if (dateInClock == 0 && dateView != null && hasDatePrefs) {
			if (topMargin <= 0 && (useNA || !clockHolder.calculateNextAlarm())) {
				dateView.setVisibility(View.VISIBLE);
				setShowDateInClock(false);
			} else {
				dateView.setVisibility(View.GONE);
				setShowDateInClock(true);
			}
		} else if (dateInClock == 1 && hasDatePrefs)
			setShowDateInClock(true);
	}

	/**
	 * initializes the date view in the clock
	 * @param size
	 */
	boolean buildDateUI(int size) {
		// Returns false when the view already exists, the holder is gone or the size is not
		// positive; onChangeSize then only resizes the existing view.
		if (clockHolder == null || dateView != null || size <= 0)
			return false;
		
		Context ctx = getContext();
		Res res = clockHolder.getRes();
		
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.ABOVE, VIEW_CLOCK);
		lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
		lp.bottomMargin = (int) (defaultMargin * 1.4f);
		
		dateView = new TextView(ctx);
		dateView.setLayoutParams(lp);
		dateView.setTextColor(getCustomTextColor());
		dateView.setGravity(Gravity.CENTER);
		
		FontUtils.setTypeface(ctx, dateView, Typeface.BOLD);
		// The text size is size/25 clamped to 6..14: a size of 972 gives 14, and 200 gives 8.
		res.ts(dateView, Math.min(DATE_DEFAULT_SIZE, Math.max(6, size / 25)));
		
		clockHolder.addView(dateView);
		setDateViewText(ctx);
		
		return true;
	}

	@Override
	public void initComponents(int w, int h, boolean hasDatePrefs) {
		super.init();
		
		// defaultMargin must be set before any size calculation or layout uses it.
		defaultMargin = clockHolder.getRes().s(18);

		// Without a positive width and height the prefs are not read, and clockSize keeps its
		// current value (-1 on a new controller).
		if (w > 0 && h > 0)
			initClockPositionParams(w, h);
		
		setId(VIEW_CLOCK);
			
		clockHolder.addView(this);
		
		// A 0x0 layout keeps the clock invisible until onChangeSize knows its size.
		if (clockSize < 0) {
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(0, 0);
			// the default state - the clock stays hidden until its size is known
			
			setLayoutParams(lp);
		}

		this.hasDatePrefs = hasDatePrefs;

		if (showDateInClock == 0 && hasDatePrefs && clockSize > 0)
			buildDateUI(clockSize);

		if (clockSize > 0)
			initClockComponent(clockSize, clockTopMargin, showDateInClock);
	}

	/**
	 * Called after the {@link AnalogClockController#animateClockComponents(boolean)} has finished
	 * @param hide
	 */
	void onAfterClockComponentAnimation(final boolean hide) {
		if (clockHolder != null)
			clockHolder.onAfterClockAnimation(hide);
	}

	@Override
	public void onChangeSize(int w, int h, int amWRef, int amHRef) {
		// Recalculates only when no size is known or the screen size changed.
		if (clockHolder != null && (clockSize < 0 || w != currentScreenSizeW || h != currentScreenSizeH)) {
			int tmpClockSize, tmpTopMargin;
			
			initClockPositionParams(w, h);
			
			if (clockSize < 0) {
				// The date text height is passed as the items height, with no extra space.
				int dat2[] = calcClockSizeAndMargin(w, h, 0, clockHolder.getRes().s(DATE_DEFAULT_SIZE));
				tmpClockSize = clockSize = dat2[0];
				tmpTopMargin = clockTopMargin = dat2[1];
				showDateInClock = dat2[2];
				currentScreenSizeW = w;
				currentScreenSizeH = h;

				String hash = w + "_" + h;
				saveVersionPref(CLOCK_SIZE + hash, clockSize, CLOCK_TOP_MARGIN + hash, clockTopMargin, CLOCK_DATE_IN + hash, showDateInClock);
			} else {
				tmpClockSize = clockSize;
				tmpTopMargin = clockTopMargin;
			}

			if (tmpClockSize > 0) {
				final int fTmpClockSize = tmpClockSize;
				final int fTmpTopMargin = tmpTopMargin;
				final int fDateInClock = showDateInClock;

				// The layout is posted so that it runs after the current pass; the values are
				// copied into finals so later field changes cannot affect it.
				post(new Runnable() {
					public void run() {
						if (fDateInClock == 0 && hasDatePrefs) {
							// When the view already exists, buildDateUI returns false and only the
							// text size is updated for the new clock size.
							if (!buildDateUI(fTmpClockSize) && clockHolder != null)
								clockHolder.getRes().ts(dateView, Math.min(DATE_DEFAULT_SIZE, Math.max(6, fTmpClockSize / 25)));
							
							if (dateView != null && dateView.getVisibility() != View.VISIBLE)
								dateView.setVisibility(View.VISIBLE);
						} else if (dateView != null) {
							dateView.setVisibility(View.GONE);
						}
						
						initClockComponent(fTmpClockSize, fTmpTopMargin, fDateInClock);
					}
				});
			}
		}
	}

	@Override
	public void onDestroy() {
		// Methods that check clockHolder become no-ops from here on.
		clockHolder = null;
	}

	@Override
	public void onHNMessage(Message msg) {
		
	}
	
	@Override
	public void onTimeChanged(Context ctx, Intent data) {
		super.onTimeChanged(ctx, data);
		
		// Refreshes the date only if the date view was built.
		if (dateView != null)
			setDateViewText(ctx);
	}

	@Override
	public void removeAttachedViews() {
		if (clockHolder != null) {
			clockHolder.removeView(this);
			
			if (dateView != null)
				clockHolder.removeView(dateView);
		}
	}

	@Override
	public void setIsClockFocusable(boolean focusable) {
		setFocusable(focusable);
	}
	
	@Override
	public void startClock() {
		startDrawing();
	}

	@Override
	public void updateNextAlarmParamsFromAdsManagerBuild() {
		// Passes true for hasAdsView, because this runs after the ads manager has been built.
		if (clockHolder.getNextAlarmView() != null)
			clockHolder.setNextAlarmLayoutParams(getNextAlarmLayoutParams(true, ((MainActivity) getContext()).getAdsManager().getHeight()));
	}
}
