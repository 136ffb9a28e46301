/*
 * Hosts every screen of the alarm clock as views stacked in fixed slots inside one container, and
 * wires in banner and interstitial ads, consent, permission callbacks and alarm saving. Screens
 * change through animateViews or loadView, which map a view id to a slot, purge whatever sits
 * above it and keep each view's pause and resume state in step with the activity's isLive flag;
 * onAnimationFinished completes an animated switch. The container's first attach to the window
 * posts onFirstInit, which loads the screen named by the launching intent. Delayed saves and other
 * timed work go through the handler field, whose messages return to onHNMessage and are either
 * handled here or forwarded to every stacked view.
 */
package com.drabevik.axe;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

import com.PinkiePie;
import com.lanrano.ads.AdsManager;
import com.lanrano.ads.IntAdsManager;
import com.lanrano.analytics.Analytics;
import com.lanrano.helper.EnvInfo;
import com.lanrano.helper.HN;
import com.lanrano.helper.Res;
import com.lanrano.helper.ScreenInfo;
import com.lanrano.markets.Market;
import com.lanrano.markets.MarketInfo;
import com.google.android.ump.ConsentForm;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;
import com.drabevik.axe.alarms.ActiveAlarmService;
import com.drabevik.axe.alarms.Alarm;
import com.drabevik.axe.alarms.AlarmUtils;
import com.drabevik.axe.alarms.AlarmsReceiver;
import com.drabevik.axe.alarms.TheHive;
import com.drabevik.axe.notifications.NotificationUtils;
import com.drabevik.axe.settings.AppSettings;
import com.drabevik.axe.settings.SaveAlarmsThread;
import com.drabevik.axe.utils.AlarmPrefs;
import com.drabevik.axe.utils.AlarmWakeLock;
import com.drabevik.axe.utils.Utils;
import com.drabevik.axe.views.AlarmsListView;
import com.drabevik.axe.views.BaseView;
import com.drabevik.axe.views.ChooseAlarmSoundView;
import com.drabevik.axe.views.EditAlarmView;
import com.drabevik.axe.views.MainScreenView;
import com.drabevik.axe.views.SettingsView;
import com.drabevik.maui.MPMoreApps;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

public class MainActivity extends Activity implements HN.HNCallback, MPMoreApps.IMoreAppsInfoProvider, IntAdsManager.IntAdsCallback {

	/**
	 * Set in onCreate to whether the OS version reported by EnvInfo is at least Marshmallow; read
	 * through the static isMarsh() accessor.
	 */
	private static boolean isMarsh;

	//handler...
	public static final int HANDLER_MSG_TIME_UPDATE = 100;
	public static final int HANDLER_MSG_TIME_UPDATE_ALARMS_LIST = 200;
	public static final int HANDLER_MSG_DIGIT_SIZE = 101;
	public static final int HANDLER_MSG_CREATE_DIGITS = 102;
	public static final int HANDLER_MSG_GET_RINGTONES = 10;
	public static final int HANDLER_MSG_GET_ALARM_SOUNDS = 11;
	public static final int HANDLER_MSG_FILTER_MUSIC = 12;
	public static final int HANDLER_MSG_FILTER_MUSIC_UPDATE = 13;
	public static final int HANDLER_MSG_NEXT_TIMER_UPDATE = 130;
	public static final int HANDLER_MSG_ALARM_SOUND_NAME = 300;
	public static final int HANDLER_MSG_HIDE_BUTTONS = 120;
	//...private
	private static final int HANDLER_MSG_SAVE_ALARMS = 1;
	/**
	 * HANDLER_MSG_SAVE_ALARMS and this id are consumed by onHNMessage itself; every other message
	 * id is forwarded to the stacked views.
	 */
	private static final int HANDLER_MSG_ALARM_SOUND_DEFAULT = 2;


	//menu...
	private static final int ID_MENU_SETTINGS = 1;
	private static final int ID_MENU_LIST = 2;


	//views hierarchy
	public static final int ID_VIEW_MAIN = 0;
	public static final int ID_VIEW_SETTINGS = 1;
	public static final int ID_VIEW_ALARM_LIST = 2;
	public static final int ID_VIEW_EDIT_ALARM = 3;
	public static final int ID_VIEW_CHOOSE_SOUNDS = 4;
	/**
	 * Slots 0 to 3 of viewsContainer. VIEWS_HIERARCHY maps the five view ids onto them, so
	 * settings and the alarm list share slot 1 and never coexist in the stack.
	 */
	private static final int VIEW_COUNT = 4; //number of stacked view slots


	//intent extras
	public static final String EXTRA_VIEW_ID = "com.drabevik.axe.show_view";

	//available views' config
	private static final int [] VIEWS_HIERARCHY = new int[]{0,1,1,2,3};

	//time to save alarms (sort of a rare delayed autoSave)
	private static final int SAVING_ALARMS_DELAY = 700;


	private static final String MORE_APPS_CONTACT_URL = "https://apps.example/moreapps/index.php";
	
	/**
	 * Fixed request code handled apart from the callback map; it lies below
	 * PERMISSIONS_CB_BASE_REQUEST_CODE, so random callback codes can never equal it.
	 */
	public static final int READ_EXTERNAL_STORAGE_PERMISSON_REQUEST_CODE = 123;

	private RelativeLayout mainLayout;
	private AdsManager ads;
	private boolean hasConfigInit;
	private boolean inConfigInit;
	private boolean initialLayoutComplete;
	private HN handler;
	private MPMoreApps moreApps;
	private Res res;
	private Market market;
	private boolean isChangingViews = false;
	private boolean isLive = false;

	/**
	 * Lower bound for the random request codes drawn in requestPermissionsWithCB.
	 */
	public static final int PERMISSIONS_CB_BASE_REQUEST_CODE = 2734524;
	/**
	 * Pending permission callbacks keyed by request code; each entry is removed when its result
	 * arrives.
	 */
	private final HashMap<Integer, PermissionsCB> permissionsCBMap = new HashMap<>(1);
	private IntAdsManager intAdsManager;

	private CustomContainer container;

	/**
	 * Slot stack of live screens: index 0 is always a MainScreenView, because VIEWS_HIERARCHY maps
	 * only ID_VIEW_MAIN to 0. The highest non-null slot is the visible screen.
	 */
	private final BaseView[] viewsContainer = new BaseView[VIEW_COUNT];
	/**
	 * Holds the outgoing view when switching between two views that share a slot, so it can
	 * animate out while its replacement occupies the slot.
	 */
	private BaseView auxView;

	/**
	 * Builds the banner after a short delay, places it bottom-centre over the container and only
	 * then starts the consent request, so startAds has a banner to configure.
	 */
	private void buildAdsManager(){
		mainLayout.postDelayed(new Runnable() {
			@Override
			public void run() {
				try{
					// If construction throws, the method calls itself again, which posts a fresh
					// attempt after the same delay.
					ads = new AdsManager(MainActivity.this, Config.ADS_INFO);
				}catch(Exception e){
					buildAdsManager();
					return;
				}

				ads.setUseSmartBanners();

				RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				rlp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				rlp.addRule(RelativeLayout.CENTER_HORIZONTAL);
				ads.setLayoutParams(rlp);
				mainLayout.addView(ads);

				// Returns at once if consent is already held or a request is in flight.
				requestConsent();

				// The banner arrives after the first layout, so the main screen may already be on
				// display; it is told about the ad manager and asked to resume ads.
				BaseView bv = getCurrentView();
				if(bv instanceof MainScreenView){
					MainScreenView msv = ((MainScreenView)bv);
					msv.setAdsManagerVisibilityCB();
					msv.resumeAds();
				}
			}
		}, 69);
	}

	/**
	 * Called from onResume to retry whichever consent step did not finish: a form that was never
	 * dismissed cleanly takes priority over an info request that never succeeded.
	 */
	private void checkConsentLoad(){
		if(mustOpenForm){
			showConsentForm();
		}else if(mustReqConsent){
			requestConsent();
		}
	}

	/**
	 * Only the settings screen has a wait screen to close; any other current view is left alone.
	 */
	private void closeMauiWaitScreen(){
		BaseView bv = getCurrentView();
		if(bv != null && bv.getViewTypeId() == MainActivity.ID_VIEW_SETTINGS){
			((SettingsView)bv).closeMauiWaitScreen();
		}
	}

	/**
	 * Unknown type ids fall through to a ChooseAlarmSoundView, so the method never returns null.
	 */
	private static BaseView getBaseView(Context ctx, int type){
		switch(type){
			case ID_VIEW_MAIN: return new MainScreenView(ctx);
			case ID_VIEW_SETTINGS: return new SettingsView(ctx);
			case ID_VIEW_ALARM_LIST: return new AlarmsListView(ctx);
			case ID_VIEW_EDIT_ALARM: return new EditAlarmView(ctx);
			case ID_VIEW_CHOOSE_SOUNDS: return new ChooseAlarmSoundView(ctx);
			default:
				return new ChooseAlarmSoundView(ctx);
		}
	}

	/**
	 * Scans from the top slot down and returns the first occupied one; auxView is not considered.
	 * Returns null when every slot is empty.
	 */
	private BaseView getCurrentView(){
		for(int i=VIEW_COUNT-1; i>=0; i--){
			BaseView bv = viewsContainer[i];
			if(bv != null)
				return bv;
		}
		return null;
	}


	/** Returns true if it has handled the back press, false if it can close the app */
	private boolean handleBackKey(){
		// During an animation both views are paused. If only the main view and one other are
		// present, back ends the switch at once by dropping everything above slot 0 and resuming
		// the main view. Any other switch swallows the key.
		if(isChangingViews){
			if(isChangingToFirstScreen()){
				purgeViews(1);
				purgeAuxView();
				// Slot 0 is known non-null here because isChangingToFirstScreen required it.
				viewsContainer[0].onAfterAnimation(false);
				if(isLive)
					viewsContainer[0].onResume();
				isChangingViews = false;
			}else{
				return true;
			}
		}else{
			BaseView bv = getCurrentView();
			if(bv != null)
				return bv.onBackPressed();
		}

		return false;
	}

	/**
	 * Banner ads are used only when Config.ADS_INFO has at least one entry; this decides the
	 * layout built in onCreate.
	 */
	private boolean hasAds(){
		return Config.ADS_INFO != null && Config.ADS_INFO.length > 0;
	}

	/**
	 * True only if every permission is granted; an empty array gives true.
	 */
	private boolean hasPermissions(String [] perms) {
		for(String perm : perms){
			if(checkSelfPermission(perm) != PackageManager.PERMISSION_GRANTED)
				return false;
		}

		return true;
	}

	/**
	 * Returns true when an edit screen is already stacked but for a different alarm. Example:
	 * editing alarm 5 while the bundle asks for alarm 7 returns true and forces a rebuild; a null
	 * bundle or missing id compares -1 with the original id.
	 */
	private static boolean identicalViewNeedsChange(int type, BaseView bv, Bundle bdl){
		if(type == ID_VIEW_EDIT_ALARM){
			if(bv instanceof EditAlarmView){
				EditAlarmView ev = (EditAlarmView)bv;
				int id = (bdl != null) ? bdl.getInt("com.drabevik.axe.bdl_aid", -1) : -1;
				return id != ev.getOriginalAlarmId();
			}
		}

		return false;
	}

	/**
	 * OS version 5 and above gets a 32-bit window format; older versions get dithering instead.
	 */
	private void initCoolGradients(){
		if(EnvInfo.getOSVersion() >= 5){
			getWindow().setFormat(android.graphics.PixelFormat.RGBA_8888);
		}else{
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_DITHER);
		}
	}

	/**
	 * True when no stacked view is live and exactly two slots are filled, one being slot 0.
	 * Example: slots main and settings both paused mid-animation gives true; any live view gives
	 * false.
	 */
	private boolean isChangingToFirstScreen(){

		int n = 0;
		for(BaseView bv : viewsContainer){
			if(bv != null){
				if(bv.isLive())
					return false;
				n++;
			}
		}

		return n == 2 && viewsContainer[0] != null;
	}

	public static boolean isMarsh(){
		return isMarsh;
	}

	/**
	 * Shows a screen without animation. Reuses the view already in the target slot if it has the
	 * same type and bundle, otherwise rebuilds that slot; in both cases everything above the slot
	 * is destroyed.
	 */
	private void loadView(int viewId, Bundle b){

		// Opening a deeper screen directly, from an intent for instance, still puts a main screen
		// in slot 0 so back navigation has somewhere to go; it is put into its background state.
		if(viewsContainer[0] == null && viewId != ID_VIEW_MAIN){
			BaseView bv = getBaseView(MainActivity.this, ID_VIEW_MAIN);
			viewsContainer[0] = bv;

			if(!bv.hasInterface())
				bv.onBuildInterface();

			container.addView(bv);
			((MainScreenView)viewsContainer[0]).enableBackgroundState();
		}


		// VIEWS_HIERARCHY turns the view id into its slot, e.g. ID_VIEW_EDIT_ALARM (3) maps to
		// slot 2 and ID_VIEW_ALARM_LIST (2) to slot 1.
		int lastViewId = VIEWS_HIERARCHY[viewId];

		BaseView bv = viewsContainer[lastViewId];

		// The main screen is never reused here; asking for it takes the rebuild branch, which
		// purges from slot 0 and so replaces the whole stack.
		if(bv != null && bv.getViewTypeId() == viewId && viewId != ID_VIEW_MAIN && !identicalViewNeedsChange(viewId, bv, b)){
			purgeViews(lastViewId+1);
			if(b != null)
				bv.onSetBundle(b);
			// Brings the reused view's live state into line with the activity: resumed only while
			// the activity is live, paused otherwise.
			if(isLive && !bv.isLive()){
				bv.onResume();
			}else if(!isLive && bv.isLive()){
				bv.onPause();
			}
		}else{ //no view at the correct location
			// Destroys the target slot and all above it, then pauses the views underneath so only
			// the new top view is live.
			purgeViews(lastViewId);
			pauseViews(lastViewId);
			bv = getBaseView(MainActivity.this, viewId);
			viewsContainer[lastViewId] = bv;

			if(b != null)
				bv.onSetBundle(b);

			container.addView(bv);

			if(!bv.hasInterface())
				bv.onBuildInterface();
			if(isLive)
				bv.onResume();

			// A direct load ends any animated switch in progress and drops the outgoing aux view.
			isChangingViews = false;
			purgeAuxView();
		}
	}

	/**
	 * Pauses live views in slots strictly below topViewId; the slot itself is left alone.
	 */
	private void pauseViews(int topViewId){
		for(int i=0; i<topViewId; i++){
			BaseView bv = viewsContainer[i];
			if(bv != null && bv.isLive()){
				bv.onPause();
			}
		}
	}

	/**
	 * Pauses if needed, destroys and detaches the aux view, then clears the reference so later
	 * purges are no-ops.
	 */
	private void purgeAuxView(){
		if(auxView != null){
			if(auxView.isLive())
				auxView.onPause();
			auxView.onDestroy();
			container.removeView(auxView);
			auxView = null;
		}
	}

	/**
	 * Same teardown order as purgeAuxView: pause a live view before onDestroy, then remove it from
	 * the container and free the slot.
	 */
	private void purgeView(int viewId){
		BaseView bv = viewsContainer[viewId];
		if(bv != null){
			if(bv.isLive())
				bv.onPause();
			bv.onDestroy();
			container.removeView(bv);
			viewsContainer[viewId] = null;
		}
	}

	/**
	 * Purges startViewId and every slot above it; a start of VIEW_COUNT or more does nothing, e.g.
	 * purgeViews(3+1) after reaching the top slot.
	 */
	private void purgeViews(int startViewId){
		if(startViewId < VIEW_COUNT){
			for(int i=startViewId; i<VIEW_COUNT; i++)
				purgeView(i);
		}
	}

	/**
	 * Consent state. inConsentReq and inConsentFormReq stop duplicate requests; mustReqConsent and
	 * mustOpenForm record unfinished steps for checkConsentLoad; hasConsent and consentNPA are
	 * what startAds passes on.
	 */
	private boolean inConsentReq;
	private boolean inConsentFormReq;
	private boolean hasConsent;
	private boolean consentNPA;
	private boolean mustReqConsent;
	private boolean mustOpenForm;
	private boolean canChangeConsent;
	private ConsentInformation consentInformation;
	/**
	 * Asks the User Messaging Platform for updated consent info and, on success, moves on to
	 * showConsentForm.
	 */
	private void requestConsent(){

		if(hasConsent || inConsentReq)
			return;
		inConsentReq = true;
		mustReqConsent = true;

		// Shared with the timeout below: if neither listener has run after 3000 ms, inConsentReq
		// is cleared so a later call can try again. mustReqConsent stays set until a success.
		final boolean[] checked = new boolean[1];

		container.postDelayed(new Runnable() {
			@Override
			public void run() {
				if(checked[0])
					return;
				inConsentReq = false;
			}
		}, 3000);

		// Tagged as not under the age of consent; the same parameters are built on every request.
		ConsentRequestParameters params = new ConsentRequestParameters.Builder()
				.setTagForUnderAgeOfConsent(false)
				.build();
		consentInformation = UserMessagingPlatform.getConsentInformation(this);
		consentInformation.requestConsentInfoUpdate(this, params,
				new ConsentInformation.OnConsentInfoUpdateSuccessListener() {
					@Override
					public void onConsentInfoUpdateSuccess() {
						checked[0] = true;
						inConsentReq = false;
						mustReqConsent = false;
						showConsentForm();
					}
				}, new ConsentInformation.OnConsentInfoUpdateFailureListener() {
					@Override
					public void onConsentInfoUpdateFailure(FormError formError) {
						checked[0] = true;
						inConsentReq = false;
					}
				});
	}

	/**
	 * Records consent, then either starts ads directly or runs Config.initialize first.
	 * inConfigInit keeps a second caller from starting another initialization while one is
	 * running; that caller's updateUI value is not used.
	 */
	private void setConsentNPA(boolean fullPPM, final boolean updateUI){
		hasConsent = true;
		consentNPA = fullPPM;

		if(hasConfigInit){
			startAds(updateUI);
		}else if(!inConfigInit){
			inConfigInit = true;

			Config.initialize(this, new Config.ConfigCB() {
				@Override
				public void onConfigInitialized() {
					hasConfigInit = true;
					startAds(updateUI);
				}
			});
		}
	}

	/**
	 * mustOpenForm stays set until the form is dismissed without error, so onResume will reopen it
	 * after a failure or interruption.
	 */
	private void showConsentForm(){
		if(inConsentFormReq)
			return;

		inConsentFormReq = true;
		mustOpenForm = true;
		UserMessagingPlatform.loadAndShowConsentFormIfRequired(this, new ConsentForm.OnConsentFormDismissedListener() {
			@Override
			public void onConsentFormDismissed(FormError formError) {
				inConsentFormReq = false;

				if(formError != null)
					return;

				mustOpenForm = false;
				ConsentInformation ci = consentInformation;
				// The privacy options requirement decides whether a settings entry may offer
				// changeConsent later.
				if(ci.getPrivacyOptionsRequirementStatus() == ConsentInformation.PrivacyOptionsRequirementStatus.NOT_REQUIRED){
					canChangeConsent = false;
				}else{
					canChangeConsent = true;
				}
				setConsentNPA(true, false);
			}
		});
	}

	/**
	 * Does nothing until both consent and Config are ready; each ad manager that exists receives
	 * the consent value.
	 */
	private void startAds(boolean updateUI){
		if(hasConsent && hasConfigInit){
			if(ads != null)
				ads.setConsentNPA(consentNPA, updateUI);

			if(intAdsManager != null){
				intAdsManager.setConsentNPA(this, consentNPA);
			}
		}
	}

	/* public api */


	public void animateViews(int fromViewId, int toViewId, Bundle b){

		// Ignored while a switch is already animating, when source and target are the same screen,
		// or while the current view runs an animation of its own.
		if(isChangingViews)
			return;

		if(fromViewId == toViewId)
			return;

		BaseView cbv = getCurrentView();
		if(cbv != null && cbv.isInInnerAnimation())
			return;

		// Ids beyond the hierarchy table map to slot -1, which leaves the matching view null.
		int fromId = (fromViewId < VIEWS_HIERARCHY.length) ? VIEWS_HIERARCHY[fromViewId] : -1;
		int toId = (toViewId < VIEWS_HIERARCHY.length) ? VIEWS_HIERARCHY[toViewId] : -1;

		BaseView fromV = (fromId > -1) ? viewsContainer[fromId] : null;
		BaseView toV = (toId > -1) ? viewsContainer[toId] : null;

		// Settings and the alarm list share slot 1. The outgoing one is moved into auxView and the
		// slot is emptied so a fresh target view can be built there; any older aux view is
		// destroyed first.
		if(fromId == toId){
			purgeAuxView();
			auxView = fromV;
			viewsContainer[fromId] = null;
			toV = null;
		}

		// If the source slot is empty or holds a different screen than the caller claims, the
		// switch falls back to an unanimated loadView.
		if(fromV == null || fromV.getViewTypeId() != fromViewId){
			loadView(toViewId, b);
			return;
		}

		// Moving to a lower or equal slot counts as backwards; the shared-slot swap above is
		// therefore always backwards.
		boolean backwards = fromId >= toId;

		if(toV != null && toV.getViewTypeId() != toViewId){
			purgeView(toId);
			toV = null;
		}

		if(toV == null){
			toV = getBaseView(MainActivity.this, toViewId);
			viewsContainer[toId] = toV;
			if(b != null)
				toV.onSetBundle(b);
			container.addView(toV);

			if(!toV.hasInterface())
				toV.onBuildInterface();

			// On a backwards move the new view is added on top, so the outgoing view is raised
			// again to stay visible while it animates away.
			if(backwards)
				container.bringChildToFront(fromV);
		}else{
			if(b != null)
				toV.onSetBundle(b);
		}

		// The view that animates is the outgoing one on a backwards move and the incoming one on a
		// forward move; if it has no animation the switch is done by loadView. && binds before ||.
		if(backwards && !fromV.hasAnimation() || !backwards && !toV.hasAnimation()){ //no animations needed here
			loadView(toViewId, b);
		}else{ //we need some animations here...
			// Both views are paused for the whole animation. onAnimationFinished indexes slots
			// directly, so the views report back with the slot indices given to onStartAnimation,
			// e.g. (0, 1) for main to settings.
			isChangingViews = true;

			if(fromV.isLive())
				fromV.onPause();
			if(toV.isLive())
				toV.onPause();

			fromV.onBeforeAnimation();
			toV.onBeforeAnimation();

			if(backwards){
				fromV.onStartAnimation(fromId, toId);
			}else{
				toV.onStartAnimation(fromId, toId);
			}
		}
	}

	public boolean canChangeConsent() { return canChangeConsent; }

	/**
	 * Loads and shows the consent form on request; a clean dismissal reapplies consent with a UI
	 * update, while load failures and form errors leave things unchanged.
	 */
	public void changeConsent(){
		UserMessagingPlatform.loadConsentForm(this, new UserMessagingPlatform.OnConsentFormLoadSuccessListener() {
			@Override
			public void onConsentFormLoadSuccess(ConsentForm formInfo) {
				formInfo.show(MainActivity.this, new ConsentForm.OnConsentFormDismissedListener() {
					@Override
					public void onConsentFormDismissed(FormError formError) {
						if(formError != null){
							return;
						}
						setConsentNPA(true, true);
					}
				});
			}
		}, new UserMessagingPlatform.OnConsentFormLoadFailureListener() {
			@Override
			public void onConsentFormLoadFailure(FormError formError) {
			}
		});
	}

	/**
	 * Only an edit-alarm request carrying a real alarm id gets a bundle: a new one holding that id
	 * and a from-screen value of 0. Every other case returns null.
	 */
	Bundle createInitialViewBundle(Bundle b, int viewId){
		if(b != null){
			if(viewId == MainActivity.ID_VIEW_EDIT_ALARM){
				int alarmId = b.getInt("com.drabevik.axe.bdl_aid", -1);
				if(alarmId != -1){
					Bundle bdl = new Bundle();
					bdl.putInt("com.drabevik.axe.bdl_fromscr", 0);
					bdl.putInt("com.drabevik.axe.bdl_aid", alarmId);
					return bdl;
				}
			}
		}
		return null;
	}

	

	/**
	 * Animates from whatever is on top back to the main screen; nothing happens when the main
	 * screen is already on top or no view exists.
	 */
	public void forceShowMainScreen(){
		BaseView bv = getCurrentView();
		if(bv != null && bv.getViewTypeId() != ID_VIEW_MAIN)
			animateViews(bv.getViewTypeId(), ID_VIEW_MAIN, null);
	}

	public AdsManager getAdsManager() {
		return ads;
	}

	@Override
	public String getContactUrl() {
		return MORE_APPS_CONTACT_URL;
	}

	@Override
	public int getDpi(){
		return ScreenInfo.getDpi();
	}

	/**
	 * Built once on first use and then cached.
	 */
	public Market getMarket(){
		if(market == null){
			String packageName = getPackageName();
			// Missing ids fall back down the chain: with both Config values null, the package name
			// is used for all three.
			String googlePlayId = (Config.MARKET_ID != null) ? Config.MARKET_ID : packageName;
			String webId = (Config.MARKET_WEB_ID != null) ? Config.MARKET_WEB_ID : googlePlayId;

			market = new Market(1, new MarketInfo(packageName, googlePlayId, webId));
		}

		return market;
	}

	@Override
	public int getMarketId() {
		return 1;
	}

	public MPMoreApps getMoreApps(){
		return this.moreApps;
	}

	/**
	 * Resolved once through Utils.getRes and cached.
	 */
	public Res getRes(){
		if(res == null){
			res = Utils.getRes(this);
		}
		return res;
	}

	private boolean hasFailedIntAd = false;
	/**
	 * onIntAdFailed sets hasFailedIntAd, so if a failure is reported during the call below the
	 * method returns false. Without an interstitial manager it returns false.
	 */
	@Override
	public boolean initializeAds() {
		if(intAdsManager != null){
			hasFailedIntAd = false;
			PinkiePie.DianePie();
			return !hasFailedIntAd;
		}
		return false;
	}

	boolean isLive(){
		return this.isLive;
	}

	/**
	 * Arguments are slot indices. A call that arrives when no animated switch is in progress is
	 * ignored.
	 */
	public void onAnimationFinished(int fromViewId, int toViewId){
		if(!isChangingViews) return;

		boolean backwards = fromViewId >= toViewId;
		BaseView bv = viewsContainer[toViewId];

		// Backwards: the target slot stays and everything above it, including the view that just
		// left, is destroyed.
		if(backwards){
			purgeViews(toViewId+1); //both views are visible at this time, purge only above toViewId
		}else{
			// Forwards: the view left behind stays stacked under the new one and is told its
			// animation ended with true.
			BaseView bv2 = viewsContainer[fromViewId];
			if(bv2 != null)
				bv2.onAfterAnimation(true);
		}

		purgeAuxView();

		if(bv != null){
			bv.onAfterAnimation(false);
			if(isLive){
				bv.onResume();
			}
		}

		isChangingViews = false;
	}

	@Override
	public void onBackPressed(){
		// From Tiramisu on, back is handled by the callback registered in onCreate, so this path
		// would handle it twice.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) //this code is now implemented with a callback :)
			return;

		if(!handleBackKey())
			finish();
	}

	/**
	 * Slot 0 always holds a MainScreenView, so the cast holds whenever the slot is filled.
	 */
	public void onClockTypeChange(int tp){
		BaseView bv = viewsContainer[0];
		if(bv != null)
			((MainScreenView)bv).onChangeClockType(tp);
	}

	@Override
	public void onConfigurationChanged(Configuration nc) {
		super.onConfigurationChanged(nc);

		if(ads != null) ads.onConfigChanged(nc);

		// Every stacked view is told about the change, not just the visible one; the aux view is
		// not.
		for(BaseView bv : viewsContainer){
			if(bv != null)
				bv.onChangeOrientation(nc);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		ScreenInfo.init(this);
		initCoolGradients();

		// Same result as onBackPressed on older systems: finish when no view consumes the back
		// press.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU){
			getOnBackInvokedDispatcher().registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, new OnBackInvokedCallback() {
				@Override
				public void onBackInvoked() {
					if(!handleBackKey())
						finish();
				}
			});
		}

		// Volume keys adjust the alarm stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_ALARM);
		isMarsh = EnvInfo.getOSVersion() >= Build.VERSION_CODES.M;

		handler = new HN(this);



		// The interstitial manager is kept only when it reports ads; otherwise it is released at
		// once and later calls skip it.
		intAdsManager = new IntAdsManager(this, Config.ADS_INFO_INT, this);

		if(!intAdsManager.hasAds()){
			intAdsManager.release();
			intAdsManager = null;
		}else if(hasConsent){
			intAdsManager.setConsentNPA(this, consentNPA);
		}

		container = new CustomContainer(this);

		// With banner ads the container sits inside a RelativeLayout that the banner will be added
		// to; the banner is built only after the first global layout, guarded by
		// initialLayoutComplete.
		if(hasAds()){
			mainLayout = new RelativeLayout(this);
			mainLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

			container.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			mainLayout.addView(container);

			setContentView(mainLayout);

			mainLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {
					//must use tricky way to get it after the first layout
					if(!initialLayoutComplete){
						initialLayoutComplete = true;
						buildAdsManager();
					}
				}
			});
		}else{
			// Without banner ads the container is the content view, and consent is requested here
			// only when interstitial ads exist.
			container.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			setContentView(container);
			if(intAdsManager != null)
				requestConsent();
		}

		moreApps = new MPMoreApps(this);
		moreApps.setShowAdsOnFirstOpen(true);
		moreApps.initMoreApps(this, Utils.isAndroidTV(this) ? 1 : 0);


		// On OS versions below 12 by EnvInfo, with no alarm holding the wake lock and the
		// next-alarm notification enabled, the notification is refreshed for the next valid alarm.
		if(EnvInfo.getOSVersion() < 12 && !AlarmWakeLock.hasAcquiredWakeLock() && AppSettings.getHasNotification(AlarmPrefs.get(this))){
			//no alarm is active and the next alarm notification is enabled
			Alarm a = TheHive.get().findNextAlarm(this);
			if(Alarm.isValidAlarm(a)){
				String tf = AppSettings.getTimeFormat(this);
				NotificationUtils.setNextAlarmNotification(getApplicationContext(), a, tf);
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The options menu exists only on OS versions up to 10; later versions show none and
		// ignore item selection.
		if(EnvInfo.getOSVersion() > 10)
			return false;

		menu.add(0,ID_MENU_SETTINGS,0,R.string.settings_title).setIcon(R.drawable.settings_black);
		menu.add(0,ID_MENU_LIST,0,R.string.alarms_list_title).setIcon(R.drawable.clock_black);
		return true;
	}

	@Override
	protected void onDestroy() {
		// Starting from slot 0 destroys every stacked view before the ad and more-apps helpers are
		// released.
		purgeViews(ID_VIEW_MAIN);

		if(moreApps != null){
			moreApps.release();
			moreApps = null;
		}

		if(ads != null){
			ads.release();
			ads = null;
		}

		if(intAdsManager != null){
			intAdsManager.release();
			intAdsManager = null;
		}

		super.onDestroy();
	}

	void onFirstInit(int viewId, Bundle b){
		// A colour of 0 is fully transparent, so the window paints no background under the views.
		getWindow().setBackgroundDrawable(new ColorDrawable(0));
		AppSettings.firstTimeInitializations(this);
		AppSettings.initHasNextAlarmSpace(this, ads);

		// no sound chosen yet, look up a default one in the background
		if("-1".equals(AppSettings.getLastUsedSound(this))){
			new GetDefaultSound(this).start();
		}

		loadView(viewId, b);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Only a non-negative view id in the extras opens a screen; it is loaded directly without
		// animation.
		int extra = -1;

		Bundle b = (intent != null) ? intent.getExtras() : null;
		if(b != null)
			extra = b.getInt(EXTRA_VIEW_ID, -1);
		if(extra >= 0){
			loadView(extra, createInitialViewBundle(b, extra));
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item){
		if(EnvInfo.getOSVersion() > 10)
			return false;

		int id = item.getItemId();

		boolean res = true;

		BaseView bv = getCurrentView();

		switch(id){
			case ID_MENU_SETTINGS:
				if(bv != null)
					animateViews(bv.getViewTypeId(), MainActivity.ID_VIEW_SETTINGS, null);
				else
					loadView(MainActivity.ID_VIEW_SETTINGS, null);
				break;
			case ID_MENU_LIST:
				if(bv != null)
					animateViews(bv.getViewTypeId(), MainActivity.ID_VIEW_ALARM_LIST, null);
				else
					loadView(MainActivity.ID_VIEW_ALARM_LIST, null);
				break;
			default:
				res = super.onOptionsItemSelected(item);
				break;
		}

		return res;
	}

	@Override
	protected void onPause() {
		// Cleared first so anything called during the pause sees the activity as not live. An aux
		// view still animating is destroyed rather than paused.
		isLive = false;

		for(BaseView bv : viewsContainer){
			if(bv != null && bv.isLive())
				bv.onPause();
		}

		purgeAuxView();

		if(ads != null)
			ads.onPause();

		if(intAdsManager != null)
			intAdsManager.pause();

		super.onPause();
	}

	public void removeMessagesFromHandler(int what) {
		handler.removeMessages(what);
	}

	public void requestPermissionsWithCB(String [] permisions, PermissionsCB cb){
		// Random code in [PERMISSIONS_CB_BASE_REQUEST_CODE, Integer.MAX_VALUE), so it stays clear
		// of the fixed storage code.
		int rCode = ThreadLocalRandom.current().nextInt(PERMISSIONS_CB_BASE_REQUEST_CODE, Integer.MAX_VALUE);

		permissionsCBMap.put(rCode, cb);
		requestPermissions(permisions, rCode);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// A cancelled request gives an empty results array, which counts as denied.
		if(requestCode == READ_EXTERNAL_STORAGE_PERMISSON_REQUEST_CODE){
			boolean res = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
			ChooseAlarmSoundView.setHasExternalStoragePermisson(res);
		}else{
			// Removing the entry makes each callback fire at most once; unknown codes are ignored.
			PermissionsCB cb = permissionsCBMap.remove(requestCode);
			if(cb != null){
				cb.onPermissionsResult(permissions, grantResults);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Only the top view is resumed; views lower in the stack stay paused.
		isLive = true;

		// Pending consent steps are retried after ads resume, on every resume.
		BaseView bv = getCurrentView();
		if(bv != null && !bv.isLive())
			bv.onResume();

		if(ads != null)
			ads.onResume();

		if(intAdsManager != null)
			intAdsManager.resume();

		checkConsentLoad();
	}

	public void onShowNextAlarmChange(boolean show){
		BaseView bv = viewsContainer[0];
		if(bv != null)
			((MainScreenView)bv).onNextAlarmVisibilityChange(show);
	}

	@Override
	protected void onStart() {
		super.onStart();

		Analytics.init(this, "YOUR_ANALYTICS_KEY", true, EnvInfo.getOSVersion());

		// While an alarm holds the wake lock the alarm service is started here; a stored receiver
		// intent is used once and then cleared.
		if(AlarmWakeLock.hasAcquiredWakeLock()){
			//we must start the foreground service manually!
			Intent i = (AlarmsReceiver.noPermissionsAlarmIntent != null) ? AlarmsReceiver.noPermissionsAlarmIntent : new Intent(MainActivity.this, ActiveAlarmService.class);
			AlarmsReceiver.noPermissionsAlarmIntent = null;
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
				try{
					startForegroundService(i);
				}catch(Exception e){
					//can throw foreground service exceptions
				}
			}else{
				startService(i);
			}
		}
	}

	@Override
	protected void onStop() {
		Analytics.stopAnalytics(this);
		super.onStop();
	}

	public void onTimeFormatChange(boolean is24hr){
		BaseView bv = viewsContainer[0];
		if(bv != null)
			((MainScreenView)bv).onChangeTimeFormat(is24hr);
	}

	@Override
	public void openMarketPage(String marketPackageName, String marketUrlId, String webId) {
		Market m = getMarket();
		m.openMarketPage(this, new MarketInfo(marketPackageName, marketUrlId, webId), true);
	}

	/**
	 * Debounced save: a pending save is dropped and a copy of the current alarms is queued for
	 * SAVING_ALARMS_DELAY (700 ms), so several edits within that window end in one
	 * SaveAlarmsThread run with the latest list.
	 */
	public void saveAlarms(){
		handler.removeMessages(HANDLER_MSG_SAVE_ALARMS); //might have pending operations
		Message m = handler.obtainMessage(HANDLER_MSG_SAVE_ALARMS, TheHive.get().getAlarmsCopy(this));
		handler.sendMessageDelayed(m, SAVING_ALARMS_DELAY);
	}

	/**
	 * The next alarm is shown on the main screen at once and scheduled through AlarmUtils, with
	 * postAsync passed along; the save itself is debounced as in saveAlarms.
	 */
	public void saveAndStartAlarms(Runnable postAsync){
		BaseView bv = viewsContainer[0];
		if(bv != null)
			((MainScreenView)bv).showNextAlarm(true); //do it immediately

		handler.removeMessages(HANDLER_MSG_SAVE_ALARMS); //currently scheduled save
		AlarmUtils.setNextAlarm(this, true, postAsync);
		List<Alarm> list = TheHive.get().getAlarmsCopy(this);
		Message m = handler.obtainMessage(HANDLER_MSG_SAVE_ALARMS,list);
		handler.sendMessageDelayed(m, SAVING_ALARMS_DELAY);
	}

	public void sendMessagesToHandler(int msgId, long delay){
		Message m = handler.obtainMessage(msgId);
		handler.sendMessageDelayed(m, delay);
	}

	public void sendMessagesToHandler(int msgId, Object obj, long delay){
		Message m = handler.obtainMessage(msgId, obj);
		handler.sendMessageDelayed(m, delay);
	}

	/**
	 * Removes any queued message with the same id before sending, so only the newest object is
	 * delivered.
	 */
	public void sendSingleMessage(int msgId, Object obj) {
		handler.removeMessages(msgId);
		Message m = handler.obtainMessage(msgId, obj);
		handler.sendMessage(m);
	}

	/* handler methods */

	@Override
	public void onHNMessage(Message m, int what) {
		// Switches on m.what; the separate what argument is only passed on to the views.
		switch(m.what){
			case HANDLER_MSG_SAVE_ALARMS:
				if(m.obj != null)
					new SaveAlarmsThread(this,(List<Alarm>)m.obj).start();
				break;
			case HANDLER_MSG_ALARM_SOUND_DEFAULT:
				AppSettings.savePreference(this, "com.drabevik.axe.sett.lastsound", (m.obj != null) ? m.obj.toString() : null);
				break;
			default:
				// Forwarded to every stacked view whatever its live state, so each view must
				// ignore ids it does not use; the aux view receives nothing.
				for(BaseView bv : viewsContainer){
					if(bv != null){
						bv.onHNMessage(m, what);
					}
				}
				break;
		}
	}

	/* ad methods */

	@Override
	public void onIntAdClosed(int triggerPoint) {
		closeMauiWaitScreen();
	}

	@Override
	public void onIntAdFailed() {
		hasFailedIntAd = true;
		closeMauiWaitScreen();
	}

	@Override
	public void onIntAdLoaded() {
		// Acts only while the activity is live; the more-apps helper is told ads were shown.
		if(isLive){
			if(intAdsManager != null) PinkiePie.DianePieNull();
			if(moreApps != null) moreApps.onAdsShown();
		}
	}

	@Override
	public void onIntAdOpened() {}


	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// From Tiramisu on, back key events are left to the system and the registered callback.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) //no back here!!
			return super.onKeyDown(keyCode, event);

		// Only OS versions below 5 handle back here, and only on the first press of a held key;
		// later versions use onBackPressed.
		if(EnvInfo.getOSVersion() < 5 && keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0){
			if(handleBackKey())
				return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event){
		{ //any key press counts as a touch on the main screen
			BaseView bv = viewsContainer[0];
			if(bv != null)
				((MainScreenView)bv).handleAnyTouch();
		}

		return super.onKeyUp(keyCode, event);
	}

	/* more apps methods */

	@Override
	public void onMAHasNewEntry() {
		AppSettings.savePreference(this, "com.drabevik.axe.sett.newapps", true);
	}

	@Override
	public void onMANewEntrySeenByUser() {
		AppSettings.savePreference(this, "com.drabevik.axe.sett.newapps", false);
	}

	/* static classes */

	private static class CustomContainer extends RelativeLayout{
		/**
		 * A weak reference so the container and its posted runnable do not keep the activity
		 * alive.
		 */
		private final WeakReference<MainActivity> ref;

		public CustomContainer(MainActivity m) {
			super(m);
			ref = new WeakReference<>(m);
		}

		@Override
		protected void onAttachedToWindow() {
			super.onAttachedToWindow();
			// Runs only on the first attachment, so a later re-attach does not reload the initial
			// screen.
			if(getWindowAttachCount() == 1){
				MainActivity m = ref.get();
				if(m != null){
					Bundle b = (m.getIntent() != null) ? m.getIntent().getExtras() : null;

					int initialViewId = (b != null) ? b.getInt(EXTRA_VIEW_ID, ID_VIEW_MAIN) : ID_VIEW_MAIN;

					Bundle loadBundle = m.createInitialViewBundle(b, initialViewId);

					// onFirstInit is posted rather than called, so it runs after the current
					// attach pass; it is skipped if the activity is gone by then.
					post(new Runnable() {
						@Override
						public void run() {
							MainActivity mm = ref.get();
							if(mm != null)
								mm.onFirstInit(initialViewId, loadBundle);
						}
					});
				}
			}
		}
	}

	/**
	 * Implemented by callers of requestPermissionsWithCB; called once with the raw arrays from
	 * onRequestPermissionsResult.
	 */
	public interface PermissionsCB{
		void onPermissionsResult(String [] permissions, int [] grantResults);
	}

	/**
	 * Background lookup of a default alarm sound: takes the lowest-id internal audio file flagged
	 * as alarm, ringtone or music and sends its content URI back through the handler as
	 * HANDLER_MSG_ALARM_SOUND_DEFAULT.
	 */
	private static class GetDefaultSound extends Thread{
		private final WeakReference<MainActivity> ref;

		public GetDefaultSound(MainActivity m) {
			ref = new WeakReference<>(m);
		}

		@Override
		public void run() {
			MainActivity m = ref.get();

			if(m != null){
				String sound = null;

				Cursor c = null;
				Uri uri = MediaStore.Audio.Media.INTERNAL_CONTENT_URI;
				int limit = 1;
				try{
					// From Android R the query uses Bundle arguments with an explicit limit; older
					// systems append " limit 1" to the sort order instead.
					if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
						Bundle queryArgs = new Bundle();
						queryArgs.putString(ContentResolver.QUERY_ARG_SQL_SELECTION,
								MediaStore.Audio.Media.IS_ALARM + " != 0 OR "
										+ MediaStore.Audio.Media.IS_RINGTONE + " != 0 OR "
												+ MediaStore.Audio.Media.IS_MUSIC + " != 0");

						queryArgs.putStringArray(ContentResolver.QUERY_ARG_SORT_COLUMNS, new String[] {MediaStore.Audio.Media._ID});
						queryArgs.putInt(ContentResolver.QUERY_ARG_SORT_DIRECTION, ContentResolver.QUERY_SORT_DIRECTION_ASCENDING);

						queryArgs.putInt(ContentResolver.QUERY_ARG_LIMIT, 1);
						queryArgs.putInt(ContentResolver.QUERY_ARG_SQL_LIMIT, 1);

						c = m.getContentResolver().query(uri, new String[] { MediaStore.Audio.Media._ID }, queryArgs, null);
					}else {
						c = m.getContentResolver().query(uri, new String[] { MediaStore.Audio.Media._ID }, MediaStore.Audio.Media.IS_ALARM + " != 0 OR "
								+ MediaStore.Audio.Media.IS_RINGTONE + " != 0 OR "
								+ MediaStore.Audio.Media.IS_MUSIC + " != 0", null, MediaStore.Audio.Media._ID + " limit " + limit);
					}

					if(c != null){
						// With no matching rows, moveToFirst fails and getLong throws; the catch
						// leaves sound null.
						c.moveToFirst();
						sound = ContentUris.withAppendedId(uri, c.getLong(0)).toString();
					}
				}catch(Exception e){
				}finally{
					if(c != null)
						c.close();
				}

				// The result is sent even when null, and onHNMessage saves it as the last used
				// sound preference.
				m.sendMessagesToHandler(HANDLER_MSG_ALARM_SOUND_DEFAULT, sound, 0);
			}
		}
	}

}
