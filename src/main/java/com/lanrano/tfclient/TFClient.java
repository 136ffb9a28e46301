package com.lanrano.tfclient;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.util.SparseArray;

import com.lanrano.tfclient.config.TFConfig;
import com.lanrano.tfinstaller.TFInfo;
import com.lanrano.tfinstaller.TFInstaller;

import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Iterator;

/** 
 * <p>
 * Interface used to communicate with the flashlight app.<br>
 * All light methods first check whether the flashlight app is available and then send <i>broadcast intents</i> protected by its control permission.
 * </p>
 */
public class TFClient {
	
	/**
	 * The value is API_CALL_TYPE_LIGHT (1) or API_CALL_TYPE_CONFIG (2). onNewBroadcastIntent
	 * ignores any other value, including a missing one (0).
	 */
	private static final String API_CALL_TYPE_KEY = "t";// 1 - light intent/callback, 2 - config info
	
	private static final int API_CALL_TYPE_CONFIG = 2;
	private static final String API_MSG_PACKAGE = "p";

	private static final String API_MSG_ID = "rid";
	private static final String API_MSG_ACTION = "act";
	private static final String API_MSG_INTENDED_PACKAGE = "ip";
	
	//send via strobeStart
	private static final String STROBE_DATA = "st_d";
	
	private static final int API_CALL_TYPE_LIGHT = 1;
	
	//sent to the callbacks
	private static final String API_LIGHT_ACTION_KEY = "la";
	private static final int API_LIGHT_ACTION_START = 1;
	private static final int API_LIGHT_ACTION_STOP = 2;
	private static final int API_LIGHT_ACTION_START_STROBE = 3;
	private static final int API_LIGHT_ACTION_SL_START = 4;
	
	//sent to the callbacks
	private static final String API_LIGHT_REF_NAME_KEY = "rn";
	private static final String API_LIGHT_BRIGHTNESS_KEY = "lb";
	private static final String API_LIGHT_TIMEOUT_KEY = "tm";
	
	
	//send via various light intents
	private static final String API_MSG_ACTION_TOGGLE = "toggle";
	private static final String API_MSG_ACTION_LOAD_CONTEXT = "load";
	private static final String API_MSG_ACTION_START = "start";
	private static final String API_MSG_ACTION_STOP = "stop";
	private static final String API_MSG_ACTION_STROBE = "strobe";	
	private static final String API_MSG_ACTION_ANYL = "anyl";
	
	private static final String API_MSG_ACTION_LOAD_CFG = "load_c";
	
	private static final String EXIT = "exit";
	
	private static final String REF_NAME = "tf_load";

	private static final String OVER_LOCKSCREEN = "tf_over_ls";
	private static final String TURN_ON_SCREEN = "tf_turn_ls";

	private static final String TIMEOUT = "tout";
	
	private static final String NOTIFICATION = "notification";
	private static final String VIBRATE = "vibrate";
	private static final String BRIGHTNESS = "brightness";
	private static final String NOTIFICATION_TEXT = "notification_text";
	private static final String KEEP_SCREEN_ON = "screenon";
	private static final String REPEAT = "rep";
	private static final String EXIT_SCREEN_OFF = "exsff";
	
	/**
	 * Minimum light brightness.
	 * @see TFClient
	 */
	public static final int BRIGHTNESS_LOW = 1;
	
	/**
	 * Medium light brightness.
	 * @see TFClient
	 */
	public static final int BRIGHTNESS_NORMAL = 2;
	
	/**
	 * Maximum light brightness.
	 * @see TFClient
	 */
	public static final int BRIGHTNESS_HIGH = 3;
	
	//following fields are used on findCustomConstructor method
	private static boolean ccCtorChecked;
	/**
	 * Static, so the meta-data lookup runs at most once per process, even when it finds nothing.
	 */
	private static Constructor<? extends TFCallback> ccCtor = null;
	
	private ArrayList<WeakReference<TFCallback>> callbacks;
	
	
	/**
	 * An entry is removed when its reply arrives, so each request is answered at most once.
	 */
	private SparseArray<TFCallback> configCB;//keys are request ids
	
	private int _lastReqId;
		
	private TFCallback customCallback;
	
	/**
	 * Static flag: the custom callback is created on the first light broadcast the process
	 * receives, not when the instance is created.
	 */
	private static boolean stateInited;
	
	private static boolean setPackageChecked = false;
	private static Method methSetPackage;
	
	private long lastAVCheck;

	private TFInfo lastTFInfo;
	
	/**
	 * Milliseconds. isAvailable reuses a positive result for this long.
	 */
	private static final int AV_CHECK_DELAY = 3000;
	/**
	 * Minimum flashlight app version passed to TFInstaller.getTFInfo.
	 */
	private static final int TF_REQUIRED_VERSION = 154;
	
	private static final String ANY_LIGHT_ACTION = "anyl_a";
	private static final String EXIT_BKP = "ext";
	private static final String API_EXCLUDE_FROM_RECENTS = "exr";
	private static final String API_KEY_BKP_NO_USER_ACTION = "nua";
	private static final String API_KEY_BKP_TOGGLE = "tg";
	
	/**
	 * This is the callback implemented to receive results from some of the <i>TFClient</i> methods
	 * @see TFClient
	 */
	public interface TFCallback{
		/**
		 * This is the callback called whenever a new light state is received.
		 * @param context The application context
		 * @param isOn Whether the light is turned on now or not (off)
		 * @param brightness The brightness currently set (one from {@link TFClient#BRIGHTNESS_LOW}, {@link TFClient#BRIGHTNESS_NORMAL} and {@link TFClient#BRIGHTNESS_HIGH}). Applicable only if <b>isOn</b> is true
		 * @param timeout The timeout currently set. Applicable only if <b>isOn</b> is true
		 * @param isStrobe Whether we just used a strobe or simple lights. Applicable only if <b>isOn</b> is true
		 */
		void onTFNewLightState(Context context, boolean isOn, int brightness, int timeout, boolean isStrobe);
		
		/**
		 * This is the callback called whenever a new move/screen light is started
		 * @param context The application context
		 * @param refAppName The reference name sent with the light
		 */
		void onTFScreenLightStarted(Context context, String refAppName);

		/**
		 * This is the callback called whenever we receive a response from the following methods: {@link TFClient#requestConfigInfo(Context, TFCallback)}
		 * @param context The application context
		 * @param tfc The TFConfig object containing light info
		 * @see TFConfig
		 * @see TFClient
		 */
		void onTFNewConfigInfo(Context context, TFConfig tfc);
	}
	
	/**
	 * Created lazily and shared by TFReceiver and every caller, so all of them see the same
	 * callback lists.
	 */
	private static TFClient instance=null;
	
	/**
	 * Use this method to get the instance of this class
	 * @return the instance of this class
	 */
	public static TFClient getInstance()
	{
		if(instance==null)
			instance=new TFClient();
		return instance;
	}
	
	//------------------------ private constructor
	private TFClient(){}
	
	/**
	 * Builds the callback class declared in the receiver's meta-data, if any, and registers it
	 * like any other listener.
	 */
	@SuppressWarnings("unchecked")
	private void initCustomBroadcastCallback(Context context){
		
		if(!ccCtorChecked){
			findCustomConstructor(context);
			ccCtorChecked = true;
		}
		if(ccCtor!=null){
			try {
				// Kept in a field because callbacks holds only weak references. Without it the new
				// instance could be collected right away and never notified.
				customCallback = (TFCallback)ccCtor.newInstance();
				addCallback(customCallback);
			} catch (Exception e) {
				// A failed construction surfaces as an unchecked exception out of the broadcast
				// handling.
				throw new RuntimeException(e);
			}
		}
	}
	
	/**
	 * Notifies every live listener and prunes collected ones in the same pass. Removal goes
	 * through the iterator to avoid a ConcurrentModificationException.
	 */
	private void callNewStateMethod(Context context, boolean isOn, int brightness, int timeout, boolean isStrobe){
		if(callbacks==null || callbacks.size()==0)
			return;
		TFCallback tfc;
		WeakReference<TFCallback> wr;
		Iterator<WeakReference<TFCallback>> i = callbacks.iterator();
		while(i.hasNext()){
			wr = i.next();
			tfc = wr.get();
			if(tfc!=null)
				tfc.onTFNewLightState(context, isOn, brightness, timeout, isStrobe);
			else
				i.remove();
		}
	}
	
	private void callSLStartedMethod(Context context, String refAppName){
		if(callbacks==null || callbacks.size()==0)
			return;
		TFCallback tfc;
		WeakReference<TFCallback> wr;
		Iterator<WeakReference<TFCallback>> i = callbacks.iterator();
		while(i.hasNext()){
			wr = i.next();
			tfc = wr.get();
			if(tfc!=null)
				tfc.onTFScreenLightStarted(context, refAppName);
			else
				i.remove();
		}
	}
	
	/**
	 * A receiver missing from the manifest, or one without meta-data, leaves ccCtor null, so no
	 * custom callback is made. A value starting with "." is prefixed with the package name; for
	 * example ".Cb" in package a.b becomes "a.b.Cb".
	 */
	private void findCustomConstructor(Context context){
		//find the custom broadcast callback, if there
		PackageManager pm = context.getPackageManager();
		ActivityInfo ai = null;
		try {
			ai = pm.getReceiverInfo(getReceiverName(context), PackageManager.GET_META_DATA);//<receiver>
		} catch (PackageManager.NameNotFoundException e) { }
		if(ai!=null && ai.metaData!=null){
			String className = ai.metaData.getString("com.lanrano.tfclient.callback");
			if(className!=null && className.length()>0){
				if(className.substring(0, 1).equals("."))
					className = context.getPackageName() + className;
				try {
					@SuppressWarnings("unchecked")
					Class<? extends TFCallback> clss = (Class<? extends TFCallback>) (Class.forName(className));
					// getConstructor finds only a public no-argument constructor. A class without
					// one, or a class that cannot be found, ends as a RuntimeException.
					ccCtor = clss.getConstructor();
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		}
	}
	
	/**
	 * Matches by identity, not equals, and drops collected entries while scanning. With delete
	 * set, the return is always null, so a non-null result means found and kept.
	 */
	private WeakReference<TFCallback> findWRbyCB(TFCallback modified, boolean delete){
		if(callbacks==null)
			return null;
		TFCallback tfc;
		WeakReference<TFCallback> wr;
		Iterator<WeakReference<TFCallback>> i;
		i = callbacks.iterator();
		while(i.hasNext()){
			wr = i.next();
			tfc = wr.get();
			if(tfc==null)
				i.remove();
			else if(tfc==modified){
				if(delete){
					i.remove();
					wr = null;
				}
				return wr;
			}
		}
		return null;
	}
	
	/**
	 * Requires lastTFInfo to be set, so every caller runs isAvailable first. The target package
	 * goes both into the Intent package and into an extra that the receiving side checks.
	 * FLAG_INCLUDE_STOPPED_PACKAGES lets the broadcast reach an app that has not been started
	 * since install or a force stop.
	 */
	private Intent getAPIIntent(Context context, String action){
		Intent i = new Intent("com.lanrano.flashlight.API");
		setIntentPackage(i, lastTFInfo.packageName);
		i.putExtra(API_MSG_INTENDED_PACKAGE, lastTFInfo.packageName);
		i.putExtra(API_MSG_PACKAGE, context.getPackageName());
		i.putExtra(API_MSG_ACTION, action);
		i.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
		return i;
	}
	
	/**
	 * Skips 0 because onConfigInfo treats 0 as "no id". After Integer.MAX_VALUE the counter wraps
	 * to negative ids, which still work; -1 goes to 0 and is then bumped to 1.
	 */
	private int getNewReqId(){
		if(++_lastReqId == 0)
			_lastReqId++;
		return _lastReqId;
	}
	
	private ComponentName getReceiverName(Context context){
		return new ComponentName(context, TFReceiver.class);
	}
	
	/**
	 * Replies without an id, or with an id that is unknown or already answered, are ignored.
	 */
	private void onConfigInfo(Context context, Intent intent){
		int reqId = intent.getIntExtra(API_MSG_ID, 0);
		if(reqId!=0){
			// Needed so that the TFConfig parcelable is unmarshalled with this app's class loader.
			intent.setExtrasClassLoader(context.getClassLoader());
			TFConfig cfg = intent.getParcelableExtra("lcfg");
			TFCallback cb;
			if(configCB!=null){
				cb = configCB.get(reqId);
				if(cb!=null){
					// Removed before the callback runs, so a duplicate reply cannot call it twice.
					configCB.remove(reqId);
					cb.onTFNewConfigInfo(context, cfg);
				}
			}
		}
	}
	
	/**
	 * Missing brightness or timeout extras arrive as 0. Unknown action codes are ignored.
	 */
	private void onNewLightInfo(Context context, Intent i){
		if(!stateInited){
			stateInited = true;
			initCustomBroadcastCallback(context);
		}
		int action = i.getIntExtra(API_LIGHT_ACTION_KEY, 0);
		if(action==API_LIGHT_ACTION_START || action==API_LIGHT_ACTION_START_STROBE){
			int brightness = i.getIntExtra(API_LIGHT_BRIGHTNESS_KEY, 0);
			int timeout = i.getIntExtra(API_LIGHT_TIMEOUT_KEY, 0);
			callNewStateMethod(context, true, brightness, timeout, action==API_LIGHT_ACTION_START_STROBE);
		}else if(action==API_LIGHT_ACTION_STOP)
			callNewStateMethod(context, false, 0, 0, false);
		else if(action==API_LIGHT_ACTION_SL_START)
			callSLStartedMethod(context, i.getStringExtra(API_LIGHT_REF_NAME_KEY));
	}
	
	private Intent prepareStrobeIntent(Context context, TFStrobe strobe, TFOptions opt){
		// Each state is four integers, so the size must be a positive multiple of 4. For example,
		// two states give 8 and three give 12.
		if(strobe==null || strobe.getStates().size()==0 || strobe.getStates().size()%4!=0)
			throw new InvalidParameterException("TFStrobe must not be null and must contain at least one element with 4 properties");
		// Both LED and screen extras are added, so one intent serves simple strobes and
		// move/screen strobes.
		Intent i = prepareLEDIntent(context, API_MSG_ACTION_STROBE, opt);
		prepareScreenIntent(i, opt);
		i.putIntegerArrayListExtra(STROBE_DATA, strobe.getStates());
		if(opt.tapExitsScreenLight)
			i.putExtra(EXIT_BKP, true);
		if(opt.repeat)
			i.putExtra(REPEAT, true);
		return i;
	}
	
	private Intent prepareLightSourceIntent(Context context, TFOptions opt, String refName){
		Intent i = getAPIIntent(context, API_MSG_ACTION_LOAD_CONTEXT);
		i.putExtra(VIBRATE, opt.vibrate);
		if(refName!=null)
			i.putExtra(REF_NAME, refName);
		prepareScreenIntent(i, opt);
		return i;
	}
	
	/**
	 * Brightness is sent only when it is between 1 and 3; otherwise the key is absent. Timeout is
	 * sent when it is at least 0, so the default 0 is sent and any negative value omits it.
	 */
	private Intent prepareLEDIntent(Context context, String action, TFOptions opt){
		Intent i = getAPIIntent(context, action);
		i.putExtra(NOTIFICATION, opt.showNotification);
		i.putExtra(NOTIFICATION_TEXT, opt.notificationText);
		i.putExtra(VIBRATE, opt.vibrate);
		if(opt.brightness>=1 && opt.brightness<=3)
			i.putExtra(BRIGHTNESS, opt.brightness);
		if(opt.timeout>=0)
			i.putExtra(TIMEOUT, opt.timeout);
		if(opt.keepScreenOn)
			i.putExtra(KEEP_SCREEN_ON, true);
		if(opt.screenOffStopsLight)
			i.putExtra(EXIT_SCREEN_OFF, true);
		return i;
	}
	
	/**
	 * Flags are added only when true, and delay only when positive. An absent key leaves the
	 * decision to the receiving app.
	 */
	private void prepareScreenIntent(Intent i, TFOptions opt){
		if(opt.overLockscreen)
			i.putExtra(OVER_LOCKSCREEN, opt.overLockscreen);
		if(opt.turnOnScreen)
			i.putExtra(TURN_ON_SCREEN, opt.turnOnScreen);
		if(opt.enable)
			i.putExtra("tf_load_ctx", 2);
		if(opt.delay>0)
			i.putExtra("delay", opt.delay);
		if(opt.timeout>=0)
			i.putExtra(TIMEOUT, opt.timeout);
		if(opt.tapExitsScreenLight)
			i.putExtra(EXIT_BKP, true);
		if(opt.excludeFromRecents)
			i.putExtra(API_EXCLUDE_FROM_RECENTS, true);
		if(opt.noUserAction)
			i.putExtra(API_KEY_BKP_NO_USER_ACTION, true);
		if(opt.screenOffStopsLight)
			i.putExtra(EXIT_SCREEN_OFF, true);
	}
	
	private void sendAPIIntent(Context context, Intent i){
		// Delivered only to receivers that hold this permission.
		context.sendBroadcast(i, "com.lanrano.flashlight.CONTROL_LIGHT");
	}
	
	private void setComponentEnabledSetting(Context context, int componentNewState){
		PackageManager pm = context.getPackageManager();
		ComponentName cn = getReceiverName(context);
		// 1 is PackageManager.DONT_KILL_APP, so changing the receiver state does not kill the app
		// process.
		pm.setComponentEnabledSetting(cn, componentNewState, 1);
	}
	
	/**
	 * Looked up once by reflection. If the method is missing or the call fails, the intent carries
	 * no package restriction, and only the intended-package extra remains.
	 */
	private void setIntentPackage(Intent i, String packageName){
		if(!setPackageChecked){
			setPackageChecked = true;
			try {
				methSetPackage = Intent.class.getMethod("setPackage", String.class);
			} catch (Exception e) { methSetPackage = null; }
		}
		if(methSetPackage!=null){
			try {
				methSetPackage.invoke(i, packageName);
			} catch (Exception e) { }
		}
	}
	
	/**
	 * Add a new listener for <i>light events</i>.
	 * @param tfc The listener 
	 * @see TFCallback
	 */
	public void addCallback(TFCallback tfc){
		if(tfc==null)
			throw new IllegalArgumentException("TFCallback is null");
		// The same object is never added twice. Listeners are held weakly, so the caller must keep
		// its own strong reference or notifications stop once the listener is collected.
		WeakReference<TFCallback> wr = findWRbyCB(tfc, false);
		if(wr==null){
			if(callbacks==null)
				callbacks = new ArrayList<WeakReference<TFCallback>>();
			callbacks.add(new WeakReference<TFCallback>(tfc));
		}
	}
	
	/**
	 * This method is used to start <b>any</b> light source from the flashlight app.<br>
	 * @param context The application context
	 * @param opt The options to be used when starting the light
	 * @return <b>true</b> if the request was sent (the flashlight app is available in this case), <b>false</b> otherwise
	 * @see TFOptions
	 */
	public boolean anyLightStart(Context context, TFOptions opt){
		if(!isAvailable(context))
			return false;
		Intent intent = prepareLEDIntent(context, API_MSG_ACTION_ANYL, opt);
		prepareScreenIntent(intent, opt);
		intent.putExtra(ANY_LIGHT_ACTION, API_MSG_ACTION_START);
		sendAPIIntent(context, intent);
		return true;
	}
	
	/**
	 * This method is used to stop <b>any</b> light source from the flashlight app.<br>
	 * @param context The application context
	 * @param opt The options to be used when stopping the light
	 * @return <b>true</b> if the request was sent (the flashlight app is available in this case), <b>false</b> otherwise
	 * @see TFOptions
	 */
	public boolean anyLightStop(Context context, TFOptions opt){
		if(!isAvailable(context))
			return false;
		// Unlike start and toggle, stop carries no screen extras.
		Intent intent = prepareLEDIntent(context, API_MSG_ACTION_ANYL, opt);
		intent.putExtra(ANY_LIGHT_ACTION, API_MSG_ACTION_STOP);
		sendAPIIntent(context, intent);
		return true;
	}
	
	/**
	 * This method is used to toggle <b>any</b> light from the flashlight app (start and stop according to current state).
	 * @param context The application context
	 * @param opt The options to be used when toggling the light
	 * @return <b>true</b> if the request was sent (the flashlight app is available in this case), <b>false</b> otherwise
	 * @see TFOptions
	 */
	public boolean anyLightToggle(Context context, TFOptions opt){
		Intent intent = getAnyLightToggleIntent(context, opt);
		if(intent==null)
			return false;
		sendAPIIntent(context, intent);
		return true;
	}
	
	/**
	 * This method is used to disable the receiver of this app
	 * @param context The application context
	 * @see #enableReceiver(Context)
	 */
	public void disableReceiver(Context context){
		setComponentEnabledSetting(context, PackageManager.COMPONENT_ENABLED_STATE_DISABLED);
	}
	
	/**
	 * This method is used to enable the receiver of this app
	 * @param context The application context
	 */
	public void enableReceiver(Context context){
		setComponentEnabledSetting(context, PackageManager.COMPONENT_ENABLED_STATE_ENABLED);
	}
	
	/**
	 * Use this method to get an Intent which can be used to toggle <b>any</b> light from the flashlight app (start and stop according to current state).
	 * @param context The application context
	 * @param opt The options to be used when toggling the light
	 * @return The Intent or null if the flashlight app is not available
	 */
	public Intent getAnyLightToggleIntent(Context context, TFOptions opt){
		if(!isAvailable(context))
			return null;
		Intent intent = prepareLEDIntent(context, API_MSG_ACTION_ANYL, opt);
		prepareScreenIntent(intent, opt);
		intent.putExtra(ANY_LIGHT_ACTION, API_MSG_ACTION_TOGGLE);
		return intent;
	}
	
	/**
	 * 
	 * @param context The application context
	 * @return the last TFInfo object retrieved by the {@link #isAvailable(Context)} method, which is called first if no object was retrieved yet
	 */
	public TFInfo getLastTFInfo(Context context){
		// lastTFInfo is still null here only before the first availability check.
		if(lastTFInfo==null)
			isAvailable(context);
		return lastTFInfo;
	}
	
	/**
	 * This method is used to see whether the flashlight app is available. All <i>light methods</i> do this before sending any intents to it
	 * @param context The application context
	 * @return <b>true</b> if the flashlight app is available, <b>false</b> otherwise
	 * @see TFInfo
	 */
	public boolean isAvailable(Context context){
		long now = System.currentTimeMillis();
		// lastAVCheck > 0 implies lastTFInfo is set. Only positive results are cached; a negative
		// result is queried again on every call. For example, after a positive check at t=10000,
		// calls up to t=13000 reuse it and a call at t=13001 queries again.
		if(lastAVCheck>0 && lastAVCheck+AV_CHECK_DELAY>=now && lastTFInfo.isAvailable())
			return true;
		lastAVCheck = now;
		lastTFInfo = TFInstaller.getTFInfo(context, TF_REQUIRED_VERSION);
		return lastTFInfo.isAvailable();
	}
	
	/**
	 * This method is used to see whether the receiver is enabled 
	 * @param context The application context
	 * @return <b>true</b> if receiver is enabled, <b>false</b> otherwise
	 * @see #disableReceiver(Context)
	 * @see #enableReceiver(Context)
	 * @see TFReceiver
	 */
	public boolean isReceiverEnabled(Context context){
		PackageManager pm = context.getPackageManager();
		ComponentName cn = getReceiverName(context);
		int enabled = pm.getComponentEnabledSetting(cn);
		// Only an explicit ENABLED state counts. The default state, where the manifest setting
		// applies, returns false.
		return (enabled==PackageManager.COMPONENT_ENABLED_STATE_ENABLED);
	}
	
	/**
	 * This method is used to <i>start</i> simple led (lights) (no <i>screen/move lights</i>).
	 * @param context The application context
	 * @param opt The options to be used when starting the lights. Use the default TFOptions object to start the light
	 * @return <b>true</b> if the request was sent (the flashlight app is available in this case), <b>false</b> otherwise
	 * @see TFOptions
	 */
	public boolean ledStart(Context context, TFOptions opt){
		if(!isAvailable(context))
			return false;
		sendAPIIntent(context, prepareLEDIntent(context, API_MSG_ACTION_START, opt));
		return true;
	}
	
	/**
	 * This method is used to <i>stop</i> simple led (lights) (no <i>screen/move lights</i>).
	 * @param context The application context
	 * @param opt The options to be used when stopping the lights. Use the default TFOptions object to stop the light
	 * @return <b>true</b> if the request was sent (the flashlight app is available in this case), <b>false</b> otherwise
	 * @see TFOptions 
	 */
	public boolean ledStop(Context context, TFOptions opt){
		if(!isAvailable(context))
			return false;
		sendAPIIntent(context, prepareLEDIntent(context, API_MSG_ACTION_STOP, opt));
		return true;
	}
	
	/**
	 * This method is used to <i>start/stop</i> simple led (lights) (no <i>screen/move lights</i>). If the lights are turned on, calling this method will turn them off and viceversa.<br>
	 * @param context The application context
	 * @param opt The options to be used when toggling the lights. Use the default TFOptions object to toggle the light
	 * @return <b>true</b> if the request was sent (the flashlight app is available in this case), <b>false</b> otherwise
	 * @see TFOptions
	 */
	public boolean ledToggle(Context context, TFOptions opt){
		if(!isAvailable(context))
			return false;
		sendAPIIntent(context, prepareLEDIntent(context, API_MSG_ACTION_TOGGLE, opt));
		return true;
	}
	
	/**
	 * This method is used to start a new move/screen light.<br>
	 * The passed name is sent along as reference name of the light
	 * @param context The application context
	 * @param refAppName The reference name sent with the light (may be null)
	 * @param opt The options to be used when starting the lights. Use the default TFOptions object to start the move light
	 * @return <b>true</b> if the request was sent (the flashlight app is available in this case), <b>false</b> otherwise
	 * @see TFOptions
	 * @see TFCallback#onTFScreenLightStarted(Context, String)
	 */
	public boolean lightSourceStart(Context context, String refAppName, TFOptions opt){
		if(!isAvailable(context))
			return false;
		sendAPIIntent(context, prepareLightSourceIntent(context, opt, refAppName));
		return true;
	}
	
	/**
	 * This method is used to stop a currently started move/screen light.
	 * @param context The application context
	 * @param opt The options to be used when stopping the move light. Use the default TFOptions object to stop the move light
	 * @return <b>true</b> if the request was sent (the flashlight app is available in this case), <b>false</b> otherwise
	 * @see TFOptions
	 */
	public boolean lightSourceStop(Context context, TFOptions opt){
		if(!isAvailable(context))
			return false;
		// Builds a minimal intent: of the options, only vibrate is sent.
		Intent i = getAPIIntent(context, API_MSG_ACTION_LOAD_CONTEXT);
		i.putExtra(EXIT, true);
		i.putExtra(VIBRATE, opt.vibrate);
		sendAPIIntent(context, i);
		return true;
	}
	
	/**
	 * This method is used to toggle a move/screen light (if it's on turns it off and viceversa)
	 * @param context The application context
	 * @param refAppName The reference name sent with the light (may be null)
	 * @param opt The options to be used when toggling the move/screen light
	 * @return <b>true</b> if the request was sent (the flashlight app is available in this case), <b>false</b> otherwise
	 * @see TFOptions
	 * @see TFCallback#onTFScreenLightStarted(Context, String)
	 */
	public boolean lightSourceToggle(Context context, String refAppName, TFOptions opt){
		if(!isAvailable(context))
			return false;
		Intent i = prepareLightSourceIntent(context, opt, refAppName);
		i.putExtra("toggle", true);
		sendAPIIntent(context, i);
		return true;
	}
	
	/**
	 * This method must be called from the receive method of a BroadcastReceiver implementation.
	 * @param context The application context
	 * @param data The Intent param to the receive method of the BroadcastReceiver implementation
	 */
	public void onNewBroadcastIntent(Context context, Intent data)
	{
		String intentPackage = data.getStringExtra(API_MSG_INTENDED_PACKAGE);
		// Ignores broadcasts addressed to another package. Intents without the extra are still
		// accepted.
		if(intentPackage!=null && !intentPackage.equals(context.getPackageName()))
			return;
		int callbackType = data.getIntExtra(API_CALL_TYPE_KEY, 0);
		if(callbackType==API_CALL_TYPE_LIGHT)
			onNewLightInfo(context, data);
		else if(callbackType==API_CALL_TYPE_CONFIG)
			onConfigInfo(context, data);
	}
	
	/**
	 * Remove a <b>registered</b> listener for <i>light events</i>.
	 * @param tfc The listener 
	 * @see TFCallback
	 */
	public void removeCallback(TFCallback tfc){
		if(tfc==null)
			throw new IllegalArgumentException("TFCallback is null");
		findWRbyCB(tfc, true);
	}
	
	/**
	 * Use this method to request data related to the flashlight app lights. 
	 * @param context The application context
	 * @param cb The listener for when the results become available
	 * @return <b>true</b> if the request was sent (the flashlight app is available in this case), <b>false</b> otherwise
	 */
	public boolean requestConfigInfo(Context context, TFCallback cb){
		// Checked before availability, so a null callback throws even when the flashlight app is
		// missing.
		if(cb==null)
			throw new IllegalArgumentException("TFCallback is null");
		if(!isAvailable(context))
			return false;
		Intent i = getAPIIntent(context, API_MSG_ACTION_LOAD_CFG);
		int reqId = getNewReqId();
		i.putExtra(API_MSG_ID, reqId);
		if(configCB==null)
			configCB = new SparseArray<TFClient.TFCallback>();
		// Registered before sending, so the reply always finds its callback.
		configCB.put(reqId, cb);
		sendAPIIntent(context, i);
		return true;
	}
	
	/**
	 * Use this method to start a new move/screen light.<br>
	 * @param context The application context
	 * @param opt The options to be used when starting the lights. Use the default TFOptions object to start the move light
	 * @return <b>true</b> if the request was sent (the flashlight app is available in this case), <b>false</b> otherwise
	 * @see TFOptions
	 * @see TFCallback#onTFScreenLightStarted(Context, String)
	 */
	public boolean screenLightStart(Context context, TFOptions opt) {
		TFStrobe strobe = new TFStrobe();
		// A screen light is a one-state strobe. The three-argument addState appends -1 as its
		// fourth value.
		strobe.addState(-1, 0, -1);
		return strobeStart(context, strobe, opt);
	}
	
	/**
	 * This method is used to toggle a move/screen light (if it's on turns it off and viceversa)
	 * @param context The application context
	 * @param opt The options to be used when toggling the move/screen light
	 * @return <b>true</b> if the request was sent (the flashlight app is available in this case), <b>false</b> otherwise
	 * @see TFOptions
	 * @see TFCallback#onTFScreenLightStarted(Context, String)
	 */
	public boolean screenLightToggle(Context context, TFOptions opt) {
		TFStrobe strobe = new TFStrobe();
		strobe.addState(-1, 0, -1);
		return strobeToggle(context, strobe, opt);
	}
	
	/**
	 * Start a <b>simple led strobe</b> or a <b>move/screen lights strobe</b><br>
	 * @param context The application context
	 * @param strobe The current strobe configuration
	 * @param opt The options to be used when starting the strobe
	 * @return <b>true</b> if the request was sent (the flashlight app is available in this case), <b>false</b> otherwise
	 * @see TFOptions
	 * @see TFStrobe
	 */
	public boolean strobeStart(Context context, TFStrobe strobe, TFOptions opt) {
		if(!isAvailable(context))
			return false;
		sendAPIIntent(context, prepareStrobeIntent(context, strobe, opt));
		return true;
	}

	/**
	 * This method is used to stop any currently running strobe (simple or move). 
	 * @param context The application context
	 * @param opt The options to be used when stopping the strobe. Use the default TFOptions object to stop the light
	 * @return <b>true</b> if the request was sent (the flashlight app is available in this case), <b>false</b> otherwise
	 * @see TFOptions 
	 */
	public boolean strobeStop(Context context, TFOptions opt){
		if(!isAvailable(context))
			return false;
		// The EXIT extra stops simple and move strobes alike.
		Intent i = prepareLEDIntent(context, API_MSG_ACTION_STROBE, opt);//both
		i.putExtra(EXIT, true);
		sendAPIIntent(context, i);
		return true;
	}
	
	/**
	 * This method is used to <i>stop/start</i> a strobe. If the strobe is running, calling this method will stop it and viceversa.
	 * @param context The application context
	 * @param strobe The current strobe configuration
	 * @param opt The options to be used when toggling the strobe
	 * @return <b>true</b> if the request was sent (the flashlight app is available in this case), <b>false</b> otherwise
	 * @see TFStrobe
	 * @see TFOptions
	 */
	public boolean strobeToggle(Context context, TFStrobe strobe, TFOptions opt){
		if(!isAvailable(context))
			return false;
		Intent intent = prepareStrobeIntent(context, strobe, opt);
		// Same intent as strobeStart, plus the toggle extra.
		intent.putExtra(API_KEY_BKP_TOGGLE, true);
		sendAPIIntent(context, intent);
		return true;
	}
}
