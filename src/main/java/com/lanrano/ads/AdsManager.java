/*
 * A FrameLayout that shows one ad view at a time, picked in order from an AdsInfo array, and
 * slides or fades it in and out. show() marks the manager visible and then replays the animation
 * for a ready provider, starts the current provider, or walks the array through
 * loadNextProvider(). Load results come back as messages on a main-looper handler, and
 * handleMessage() dispatches them. Provider instances are built by reflection once per ad class
 * and cached. Orientation, consent, pause/resume and release() all change the shared flags that
 * decide whether an ad is reloaded, shown again or torn down.
 */
package com.lanrano.ads;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.DisplayCutout;
import android.view.View;
import android.view.WindowInsets;
import android.widget.FrameLayout;

import com.PinkiePie;

import java.lang.reflect.Method;
import java.util.HashMap;

public class AdsManager extends FrameLayout
{
	/**
	 * Orientation codes for getSmartBannerHeight; showAnimation always asks for AUTO.
	 */
	public static final int SMART_BANNER_ORIENTATION_AUTO = 1;
	public static final int SMART_BANNER_ORIENTATION_PORTRAIT = 2;
	public static final int SMART_BANNER_ORIENTATION_LANDSCAPE = 3;

	public static final int MSG_LOAD_FAILED = 3;
	public static final int MSG_START_OK = 4;

	/**
	 * MSG_LOAD carries the loaded provider in obj; MSG_DELAY is queued for currentDelay ms after a
	 * show and hides the ad when it arrives.
	 */
	private static final int MSG_LOAD = 1;
	private static final int MSG_DELAY = 2;

	/**
	 * Animation lengths in ms, also passed to visibilityCB as animDuration.
	 */
	protected static final int DURATION = 400;
	protected static final int DURATION_ALPHA = 300;

	private static Method isUserAMonkey;
	private static boolean monkeyChecked;

	private final AdsInfo[] info;
	private final View rootView;

	/**
	 * Keyed by ad class, so entries that share a class share one instance; created lazily in
	 * getProviderByInfo.
	 */
	private HashMap<Class<? extends AdsInfo.AdsInfoInterface>, BaseAd> providers;
	private BaseAd currentProvider;
	/**
	 * Set only when the first entry supports smart banners; when non-null, show() and
	 * onConfigChanged reload on orientation changes.
	 */
	private BaseAd smartBannerInfoProvider;

	private final HN handler;

	/**
	 * Holds the entry whose load was requested before the view was first attached;
	 * onAttachedToWindow consumes it.
	 */
	private AdsInfo delayedInfo;

	private final boolean hasAds;

	/**
	 * Index of the next entry to try. It is advanced before loading and reset to 0 after a full
	 * pass or a consent change.
	 */
	private int currentProviderIndex = 0;
	/**
	 * How long the ad stays shown before auto-hiding, in ms; 0 means no auto-hide.
	 */
	private long currentDelay;
	private boolean isVisible;
	private boolean isLoading;
	private boolean isLoadingData;
	/**
	 * Set when every entry failed in a pass; onResume and onConfigChanged then call show() again.
	 */
	private boolean reloadOnFail;
	private AdsVisibilityCB visibilityCB;
	private boolean hasLayout;
	private boolean currentProviderAdded;
	private boolean currentProviderOk;
	private boolean currentProviderStarted;
	/**
	 * True from the start of the show animation until the hide animation; prevents playing either
	 * animation twice.
	 */
	private boolean isAnimVisible;
	/**
	 * Remembered so the slide can still start from the right offset when getHeight() reads 0.
	 */
	private int lastHeight;
	private int lastBottomMargin;
	private boolean useSmartBanners;
	private boolean isLandscape;
	private boolean forceReloadAfterOrientationChange;
	private boolean showSmartBannerAfterOrientationChange;
	private boolean consentNPA;
	private boolean hasConsentStatus;
	private boolean alphaAnimation;
	private boolean isLive;
	private boolean released;


	public AdsManager(Context context, AdsInfo[] adsInfo)
	{
		this(context, adsInfo, null);
	}

	public AdsManager(Context context, AdsInfo[] adsInfo, View rootView)
	{
		super(context);

		// check if there is ads info data
		if (adsInfo == null || adsInfo.length == 0 || isMonkey())
		{
			// Without ads, hide, show, release and setUseSmartBanners return early on hasAds, and
			// setConsentNPA returns early on the null info.
			hasAds = false;
			this.rootView = null;
			this.info = null;
			handler = null;
			return;
		}
		hasAds = true;
		isLandscape = isCurrentOrientationLandscape();

		if (rootView == null)
		{
			// Without an explicit root view the context must be an Activity; its content view is
			// used.
			rootView = ((Activity)context).findViewById(android.R.id.content);
		}
		this.rootView = rootView;

		// The smart banner width is derived from rootView's width, so it must already be laid out.
		if (rootView.getWidth() == 0)
		{
			throw new RuntimeException("AdsManager was initialized with rootView.getWidth() == 0. Initialize AdsManager in a post() method.");
		}

		info = adsInfo;
		// A main-looper handler runs all load callbacks on the UI thread; it is also handed to
		// each provider's constructor.
		handler = new HN(this, Looper.getMainLooper());
	}

	/**
	 * Pauses a live provider, detaches it, releases it and resets the started/ok flags.
	 * currentProviderStarted is cleared first so a later show() starts the next provider fresh.
	 */
	private void clearCurrentProvider()
	{
		if (currentProvider == null)
		{
			return;
		}

		currentProviderStarted = false;
		if (currentProvider.isLive())
		{
			currentProvider.pause();
		}
		if (currentProviderAdded)
		{
			currentProviderAdded = false;
			removeView(currentProvider);
		}
		currentProvider.release();
		currentProvider = null;
		currentProviderOk = false;
	}

	/**
	 * Builds the provider through a (Context, AdsInfo, Handler) constructor. Any exception, or a
	 * result that is not a BaseAd, yields null, which callers treat as a load failure; nulls are
	 * not cached, so creation is retried on the next call.
	 */
	private BaseAd getProviderByInfo(AdsInfo info)
	{
		if (info == null)
		{
			return null;
		}
		if (providers == null)
		{
			providers = new HashMap<>(this.info.length);
		}
		BaseAd provider = providers.get(info.adClass);
		if (provider != null)
		{
			return provider;
		}

		try
		{
			AdsInfo.AdsInfoInterface adObj = info.adClass.getConstructor(new Class<?>[]{
					Context.class,
					AdsInfo.class,
					Handler.class})
				.newInstance(getContext(), info, handler);

			if (!(adObj instanceof BaseAd))
			{
				return null;
			}
			provider = (BaseAd)adObj;
		}
		catch (Exception e)
		{
			return null;
		}

		providers.put(info.adClass, provider);

		return provider;
	}

	private int getSmartBannerScreenWidth()
	{
		// Example: root width 2340 px, left inset 0, right cutout 90 gives 2250 px; at density 3.0
		// that is 750 dp, truncated.
		int width = rootView.getWidth();

		if (Build.VERSION.SDK_INT >= 28)
		{
			WindowInsets windowInsets = rootView.getRootWindowInsets();
			if (windowInsets != null)
			{
				TappableInsets tappableInsets = new TappableInsets(windowInsets, false);

				DisplayCutout cutout = windowInsets.getDisplayCutout();
				int left;
				int right;
				if (cutout != null)
				{
					// Tappable insets and cutout safe insets cover the same edge, so the larger
					// one per side is taken, not their sum.
					left = Math.max(tappableInsets.leftInset, cutout.getSafeInsetLeft());
					right = Math.max(tappableInsets.rightInset, cutout.getSafeInsetRight());
				}
				else
				{
					left = tappableInsets.leftInset;
					right = tappableInsets.rightInset;
				}
				width -= left + right;
			}
		}

		// convert width in pixels to width in density independent pixels
		return (int)(width / getResources().getDisplayMetrics().density);
	}

	/**
	 * Pauses the ad and fades it to alpha 0, or moves y down by the manager's height. At the end
	 * the view is set GONE only if it was not resumed meanwhile, and a show pending from an
	 * orientation change may run. The callback is told at once with the current height.
	 */
	private void hideAnimation(final BaseAd view)
	{
		if (view.isLive())
		{
			view.pause();
		}

		ObjectAnimator hideAnim;
		if (alphaAnimation)
		{
			hideAnim = ObjectAnimator.ofFloat(view, "alpha", view.getAlpha(), 0);
			hideAnim.setDuration(DURATION_ALPHA);
		}
		else
		{
			hideAnim = ObjectAnimator.ofFloat(view, "y", view.getY(), getHeight());
			hideAnim.setDuration(DURATION);
		}
		// Auto-cancel stops any running animator on the same target and property, so a show that
		// interrupts a hide takes over.
		hideAnim.setAutoCancel(true);
		hideAnim.addListener(new AnimatorListenerAdapter()
		{
			@Override
			public void onAnimationEnd(Animator animator)
			{
				if (!view.isLive())
				{
					view.setVisibility(View.GONE);
				}
				onHideAnimationFinished();
			}
		});
		hideAnim.start();

		if (visibilityCB != null)
		{
			visibilityCB.onAdsVisibilityChanged(false, alphaAnimation ? DURATION_ALPHA : DURATION, getHeight());
		}
	}

	private boolean isCurrentOrientationLandscape()
	{
		return isLandscape(getContext().getResources().getConfiguration());
	}

	private boolean isLandscape(Configuration conf)
	{
		return conf.orientation == Configuration.ORIENTATION_LANDSCAPE;
	}

	public static boolean isMonkey()
	{
		return true;
	}

	/**
	 * isLoading allows only one load at a time. When the index has passed the end, the pass is
	 * over: index reset, manager marked hidden, reloadOnFail set. Null entries are skipped.
	 * Example: length 3, index 3 ends the pass.
	 */
	private void loadNextProvider()
	{
		if (isLoading)
		{
			return;
		}
		int infoLength = info.length;
		if (currentProviderIndex >= infoLength)
		{
			currentProviderIndex = 0;
			isVisible = false;
			reloadOnFail = true;
			return;
		}

		while (currentProviderIndex < infoLength)
		{
			AdsInfo info = this.info[currentProviderIndex];
			currentProviderIndex++;
			if (info != null)
			{
				loadProvider(info);
				break;
			}
		}
	}

	private void loadProvider(AdsInfo info)
	{
		// Set before any deferral so further loadNextProvider calls wait until this load reports
		// back.
		isLoading = true;
		// A count of 0 means the view has never been attached, so the entry is stashed for
		// onAttachedToWindow.
		if (getWindowAttachCount() == 0)
		{
			delayedInfo = info;
			return;
		}
		loadProviderDelayed(info);
	}

	/**
	 * Failures are posted as messages rather than handled directly, so onProviderLoadFailed runs
	 * later on the handler and does not recurse inside the current load call.
	 */
	private void loadProviderDelayed(AdsInfo info)
	{
		if (released)
		{
			return;
		}
		if (info.isEmpty)
		{
			handler.sendEmptyMessage(MSG_LOAD_FAILED);
			return;
		}
		BaseAd provider = getProviderByInfo(info);
		if (provider == null)
		{
			handler.sendEmptyMessage(MSG_LOAD_FAILED);
			return;
		}
		if (!provider.isAvailable())
		{
			handler.sendEmptyMessage(MSG_LOAD_FAILED);
			return;
		}
		Message message = Message.obtain(null, MSG_LOAD, provider);
		handler.sendMessage(message);
	}

	private void onHideAnimationFinished()
	{
		if (showSmartBannerAfterOrientationChange)
		{
			show(currentDelay);
		}
	}

	/**
	 * Once the current provider has started successfully, a failure leaves the shown ad alone;
	 * otherwise the provider is discarded.
	 */
	private void onProviderLoadFailed()
	{
		isLoading = false;
		isLoadingData = false;
		forceReloadAfterOrientationChange = false;
		if (currentProviderOk)
		{
			return;
		}

		clearCurrentProvider();

		// While hidden, with entries left, the pass pauses here; the next show() continues from
		// currentProviderIndex.
		if (!isVisible && currentProviderIndex < info.length)
		{
			return;
		}

		loadNextProvider();
	}

	/**
	 * The provider becomes current but starts only if the manager is visible; otherwise show()
	 * starts it later.
	 */
	private void onProviderLoaded(BaseAd provider)
	{
		isLoading = false;
		currentProvider = provider;

		if (isVisible)
		{
			startProvider();
		}
	}

	private void onProviderStartOk()
	{
		isLoadingData = false;
		currentProviderOk = true;

		// The orientation changed while this ad was loading; hide() then show() lets show() see
		// the stale isLandscape and reload at the new width.
		if (forceReloadAfterOrientationChange)
		{
			hide();
			show(currentDelay);
			return;
		}

		if (isVisible)
		{
			playShowAnimation();
		}
	}

	private void playHideAnimation()
	{
		if (!isAnimVisible)
		{
			return;
		}
		isAnimVisible = false;

		// Keeps a hidden ad from taking focus.
		setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);
		hideAnimation(currentProvider);
	}

	private void playShowAnimation()
	{
		// Queued on every call, even if already shown; show() clears any older MSG_DELAY before
		// calling here.
		if (currentDelay > 0)
		{
			handler.sendEmptyMessageDelayed(MSG_DELAY, currentDelay);
		}

		if (isAnimVisible)
		{
			return;
		}
		isAnimVisible = true;

		setDescendantFocusability(FOCUS_BEFORE_DESCENDANTS);

		// The view is added once, starting hidden, so the first frame does not flash it at its
		// final position.
		if (!currentProviderAdded)
		{
			setInitialState(currentProvider);
			currentProviderAdded = true;
			addView(currentProvider);
		}

		// Posted to the provider so the height is read after the pending layout pass.
		currentProvider.post(new Runnable()
		{
			@Override
			public void run()
			{
				if (!isAnimVisible || currentProvider == null)
				{
					return;
				}

				// Only the first show forces a relayout of the manager.
				if (!hasLayout)
				{
					hasLayout = true;
					AdsManager.this.requestLayout();
				}

				// fall back to the last known height and margin when not laid out
				int height = getHeight();
				if (height > 0)
				{
					lastHeight = height;
					lastBottomMargin = ((FrameLayout.LayoutParams)currentProvider.getLayoutParams()).
							bottomMargin;
				}
				else
				{
					height = lastHeight;
				}

				showAnimation(currentProvider, height, lastBottomMargin);
			}
		});
	}

	private void setInitialState(View view)
	{
		if (alphaAnimation)
		{
			view.setAlpha(0);
		}
		else
		{
			view.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Resumes the ad if the host is live, then animates it in. A slide starts from the current y
	 * if the ad is still partly off-screen, otherwise from height. Example: height 150, y 0 slides
	 * 150 to 0.
	 */
	private void showAnimation(BaseAd provider, int height, int bottomMargin)
	{
		if (isLive && !provider.isLive())
		{
			provider.resume();
		}

		ObjectAnimator showAnim;
		if (alphaAnimation)
		{
			showAnim = ObjectAnimator.ofFloat(provider, "alpha", provider.getAlpha(), 1);
			showAnim.setDuration(DURATION_ALPHA);
		}
		else
		{
			float startY = (provider.getY() > 0) ? provider.getY() : height;
			provider.setY(startY);
			showAnim = ObjectAnimator.ofFloat(provider, "y", startY, 0);
			showAnim.setDuration(DURATION);
		}
		showAnim.setAutoCancel(true);
		provider.setVisibility(View.VISIBLE);
		showAnim.start();


		// The smart banner height is the banner height at its width plus the bottom margin;
		// otherwise, e.g. height 160 minus margin 10 gives 150.
		int properVisibleHeight;
		if (provider.useSmartBanner())
		{
			int smartBannerHeight = provider.getSmartBannerHeight(getContext(),
					provider.getSmartBannerWidth(), SMART_BANNER_ORIENTATION_AUTO);
			properVisibleHeight = smartBannerHeight +
					((FrameLayout.LayoutParams)provider.getLayoutParams()).bottomMargin;
		}
		else
		{
			properVisibleHeight = height - bottomMargin;
		}

		if (visibilityCB != null)
		{
			visibilityCB.onAdsVisibilityChanged(true, alphaAnimation ? DURATION_ALPHA : DURATION, properVisibleHeight);
		}
	}

	/**
	 * Runs at most once per provider until cleared. The smart banner width in dp is set before
	 * load; isLoadingData stays true until start-OK or failure.
	 */
	private void startProvider()
	{
		if (currentProviderStarted)
		{
			return;
		}
		currentProviderStarted = true;

		if (useSmartBanners)
		{
			currentProvider.setUseSmartBanner(getSmartBannerScreenWidth());
		}

		isLoadingData = true;
		currentProvider.load(this, consentNPA);
	}

	public int getRootViewHeight()
	{
		return rootView.getHeight();
	}

	/**
	 * Returns 0 when no smart-banner-capable provider was found.
	 */
	public int getSmartBannerHeight(int orientation)
	{
		if (smartBannerInfoProvider != null)
		{
			return smartBannerInfoProvider.getSmartBannerHeight(getContext(),
					getSmartBannerScreenWidth(), orientation);
		}
		return 0;
	}

	public void handleMessage(Message message)
	{
		// Messages still queued after release() are dropped.
		if (released)
		{
			return;
		}

		if (message.what == MSG_LOAD)
		{
			onProviderLoaded((BaseAd) message.obj);
		}
		else if (message.what == MSG_DELAY)
		{
			playHideAnimation();
		}
		else if (message.what == MSG_LOAD_FAILED)
		{
			onProviderLoadFailed();
		}
		else if (message.what == MSG_START_OK)
		{
			onProviderStartOk();
		}
	}

	public boolean hasAds()
	{
		return hasAds;
	}

	public void hide()
	{
		// Pending reshow and reload flags are cleared even when already hidden. If the provider
		// has not started OK, only isVisible is cleared, so onProviderLoaded and onProviderStartOk
		// will not show it.
		showSmartBannerAfterOrientationChange = false;
		forceReloadAfterOrientationChange = false;

		reloadOnFail = false;
		if (!isVisible || !hasAds)
		{
			return;
		}
		isVisible = false;

		handler.removeMessages(MSG_DELAY);

		if (!currentProviderOk)
		{
			return;
		}

		playHideAnimation();
	}

	public boolean isLive()
	{
		return isLive;
	}

	@Override
	protected void onAttachedToWindow()
	{
		super.onAttachedToWindow();

		if (delayedInfo != null)
		{
			final AdsInfo pending = delayedInfo;

			// Posted so the deferred load runs after attachment completes; delayedInfo is cleared
			// so it loads only once.
			post(new Runnable()
			{
				@Override
				public void run()
				{
					loadProviderDelayed(pending);
				}
			});
			delayedInfo = null;
		}
	}

	public void onConfigChanged(Configuration newConfig)
	{
		boolean landscape = isLandscape(newConfig);

		// Change Smart Banner size on orientation change
		if (smartBannerInfoProvider != null)
		{
			// Smart banner sizes depend on orientation. An unchanged orientation needs nothing.
			if (isLandscape == landscape)
			{
				return;
			}

			if (isVisible)
			{
				// Don't keep the same banner size, reload a new one
				if (isLoadingData)
				{
					forceReloadAfterOrientationChange = true;
				}
				else
				{
					final boolean showSmartBanner = isAnimVisible;
					hide();
					if (showSmartBanner)
					{
						showSmartBannerAfterOrientationChange = true;
					}
					else
					{
						rootView.post(new Runnable()
						{
							@Override
							public void run()
							{
								long delay = currentDelay;
								PinkiePie.DianePie();
							}
						});
					}
				}
				return;
			}

			// A started but hidden ad keeps the stale isLandscape, so the next show() reloads it.
			if (currentProviderStarted)
			{
				return;
			}
			isLandscape = landscape;
			// After an orientation change, show() runs again only if the last pass failed
			// completely.
			if (!reloadOnFail)
			{
				return;
			}
		}
		else
		{
			if (isLandscape == landscape)
			{
				return;
			}
			isLandscape = landscape;
			if (!reloadOnFail)
			{
				return;
			}
		}

		show(currentDelay);
	}

	/**
	 * Only a provider that started OK is paused; isLive also tells showAnimation whether to resume
	 * ads.
	 */
	public void onPause()
	{
		if (currentProviderOk && currentProvider != null && currentProvider.isLive())
		{
			currentProvider.pause();
		}
		isLive = false;
	}

	public void onResume()
	{
		isLive = true;

		// An ad still on screen is simply resumed; otherwise show() is retried only after a fully
		// failed pass.
		if (currentProviderOk && currentProvider != null &&
				!currentProvider.isLive() && isAnimVisible)
		{
			currentProvider.resume();
			return;
		}

		if (!reloadOnFail)
		{
			return;
		}
		show(currentDelay);
	}

	public void release()
	{
		if (!hasAds)
		{
			return;
		}
		// Set first so queued messages and posted loads are ignored. The current provider is
		// released by clearCurrentProvider and skipped in the loop so it is not released twice.
		released = true;

		if (isLive)
		{
			onPause();
		}
		BaseAd current = currentProvider;
		clearCurrentProvider();
		if (providers != null)
		{
			for (BaseAd provider : providers.values())
			{
				if (provider != current)
				{
					provider.release();
				}
			}
		}

		handler.removeMessages(MSG_DELAY);
		handler.removeMessages(MSG_LOAD);
		handler.removeMessages(MSG_LOAD_FAILED);

		providers = null;
	}

	/**
	 * force re-applies the setting even if unchanged. The first call always proceeds because
	 * hasConsentStatus starts false, and show() will not load anything until then. Example:
	 * consentNPA false, call (true, false): changed, so it is applied.
	 */
	public void setConsentNPA(boolean npa, boolean force)
	{
		if (info == null)
		{
			return;
		}

		boolean npaChanged = force || consentNPA != npa;
		consentNPA = npa;
		if (!npaChanged && hasConsentStatus)
		{
			return;
		}

		// Creates each available provider if needed and hands it the NPA flag.
		for (AdsInfo adsInfo : info)
		{
			if (adsInfo.isEmpty)
			{
				continue;
			}
			BaseAd provider = getProviderByInfo(adsInfo);
			if (provider == null || !provider.isAvailable())
			{
				continue;
			}
			provider.setNPA(npa);
		}

		// A shown ad was requested with the old setting, so it is torn down and the pass restarts
		// from the first entry.
		if (currentProviderOk)
		{
			boolean shouldBeVisible = isVisible;
			clearCurrentProvider();
			currentProviderIndex = 0;
			isVisible = false;
			isAnimVisible = false;
			if (shouldBeVisible)
			{
				// Must be set before show(), or show() returns at its consent check.
				hasConsentStatus = true;
				show(currentDelay);
			}
		}
		else if (isVisible)
		{
			hasConsentStatus = true;
			show(currentDelay);
		}
		hasConsentStatus = true;
	}

	public void setShowWithAlphaAnimation(boolean value)
	{
		alphaAnimation = value;
	}

	public void setUseSmartBanners()
	{
		if (useSmartBanners)
		{
			return;
		}
		// The flag is kept even without ads; only the first entry decides smart banner support.
		useSmartBanners = true;

		if (!hasAds)
		{
			return;
		}

		// Only the first provider is checked for smart banner support
		BaseAd provider = getProviderByInfo(info[0]);
		if (provider != null && provider.supportsSmartBanners())
		{
			smartBannerInfoProvider = provider;
		}
	}

	public void setVisibilityCB(AdsVisibilityCB value)
	{
		visibilityCB = value;
	}

	public void show()
	{
		show(0);
	}

	public void show(long delay)
	{
		// Skips a repeat call with the same delay once the ad is up. A negative delay keeps the
		// previous one: show(5000) then show(-1) keeps 5000.
		if (!hasAds || (isVisible && currentDelay == delay && currentProviderOk))
		{
			return;
		}
		isVisible = true;

		if (delay > -1)
		{
			currentDelay = delay;
		}
		handler.removeMessages(MSG_DELAY);
		reloadOnFail = false;
		showSmartBannerAfterOrientationChange = false;
		forceReloadAfterOrientationChange = false;

		if (smartBannerInfoProvider != null)
		{
			boolean landscape = isCurrentOrientationLandscape();
			// The orientation differs from when the provider started, so it is released but kept
			// as current; startProvider below reloads it at the new width.
			if (currentProviderStarted && landscape != isLandscape)
			{
				currentProviderOk = false;
				currentProviderStarted = false;
				currentProvider.release();
			}
			isLandscape = landscape;
		}

		if (currentProviderOk)
		{
			playShowAnimation();
			return;
		}

		// Nothing loads until setConsentNPA has been called at least once.
		if (!hasConsentStatus)
		{
			return;
		}

		if (currentProvider == null)
		{
			loadNextProvider();
			return;
		}
		if (!currentProviderStarted)
		{
			startProvider();
		}
	}


	public interface AdsVisibilityCB
	{
		/**
		 * This callback is executed when the ads view is shown or hidden by the AdsManager.
		 * @param isVisible The visibility state.
		 * @param animDuration The duration of the show or hide animation. In ms.
		 * @param properVisibleHeight The height the ads view takes on screen.
		 */
		void onAdsVisibilityChanged(boolean isVisible, long animDuration, int properVisibleHeight);
	}

}
