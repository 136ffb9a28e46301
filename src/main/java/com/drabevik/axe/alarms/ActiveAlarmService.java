/*
 * Rings the alarms handed to it in start intents. It plays the current alarm's sound, falling back
 * to other sources when that fails, and adds an optional volume fade-in, vibration, LED or strobe
 * light through TFClient, and the full-screen alarm activity. onStartCommand or onStart merges the
 * intent's alarms into AlarmsResources, and only the first start calls play, which sets up the
 * MediaPlayer, vibration, lights and the auto-snooze timer. HN handler messages drive the fade
 * steps and the auto-snooze, which broadcasts a snooze for every alarm and ends the service. A
 * snooze arriving as a local broadcast removes one alarm, then either plays the next or stops
 * everything, and stop() must run before the player, vibration and lights are left behind.
 */
package com.drabevik.axe.alarms;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.os.Message;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.MediaStore;

import com.lanrano.helper.EnvInfo;
import com.lanrano.helper.HN;
import com.lanrano.helper.ScreenInfo;
import com.lanrano.helper.Vib;
import com.lanrano.tfclient.TFClient;
import com.lanrano.tfclient.TFOptions;
import com.lanrano.tfclient.TFStrobe;
import com.lanrano.tfclient.config.TFConfig;
import com.drabevik.axe.notifications.NotificationUtils;
import com.drabevik.axe.settings.AppSettings;
import com.drabevik.axe.utils.AlarmPrefs;
import com.drabevik.axe.utils.AlarmWakeLock;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ActiveAlarmService extends Service implements MediaPlayer.OnErrorListener, HN.HNCallback,
		SimpleReceiver.ISimpleReceiverCB, TFClient.TFCallback {
	/**
	 * Handler message codes: MSG_AUTO_SNOOZE is queued once per play, while MSG_FADE_IN_SOUND
	 * reposts itself after each volume step.
	 */
	private static final int MSG_AUTO_SNOOZE = 1;
	private static final int MSG_FADE_IN_SOUND = 2;

	private static final float IN_CALL_VOLUME = 0.125f;
	/**
	 * Times are in milliseconds; AUTO_SNOOZE_TIMEOUT is 3 minutes and is also the shortest
	 * auto-snooze delay initAndPlay returns.
	 */
	private static final int FADE_IN_INTERVAL = 270;
	private static final int AUTO_SNOOZE_TIMEOUT = 180000;
	private static final int STROBE_INTERVAL = 500;

	public static final String INTENT_HIDE_UI = "com.drabevik.axe.INTENT_HIDE_UI";
	public static final String INTENT_SNOOZE_ALARM = "com.drabevik.axe.INTENT_SNOOZE_ALARM";
	public static final String INTENT_ACTIVE_SCREEN_ON = "com.drabevik.axe.INTENT_ACTIVE_SCREEN_ON";
	public static final String INTENT_SCREEN_OFF = "com.drabevik.axe.INTENT_SCREEN_OFF";
	public static final String INTENT_SCREENLIGHT_ON = "com.drabevik.axe.INTENT_SCREENLIGHT_ON";

	/**
	 * Alarms ringing at the same time, kept unique by alarm id; the current one is the list head,
	 * picked lazily.
	 */
	private static class AlarmsResources{
		private final List<AlarmSoundResource> alarmRes = new ArrayList<AlarmSoundResource>();
		private AlarmSoundResource currentAlarmRes;

		public AlarmsResources(){
		}

		private boolean containsAlarmWithId(int alarmId){
			int i = 0, len = alarmRes.size();

			for(; i < len; ++i)
				if(alarmRes.get(i).getAlarmId() == alarmId)
					return true;

			return false;
		}

		/**
		 * After the current alarm is removed, the next call picks whatever is now at index 0, or
		 * null when the list is empty.
		 */
		private AlarmSoundResource getCurrentAlarmResource(){
			if(currentAlarmRes == null && alarmRes.size() > 0)
				currentAlarmRes = alarmRes.get( 0 );

			return currentAlarmRes;
		}

		public void clear(){
			alarmRes.clear();
			currentAlarmRes = null;
		}

		public ArrayList<Integer> getAlarmIds(){
			ArrayList<Integer> alarmIds = new ArrayList<Integer>();

			for(AlarmSoundResource asr : alarmRes)
				alarmIds.add(asr.getAlarmId());

			return alarmIds;
		}

		/**
		 * Alarms whose id is already held are skipped, so a redelivered or repeated intent does
		 * not ring an alarm twice; each kept entry is a new AlarmSoundResource built from the
		 * received one.
		 */
		public void init(Intent intent) {
			@SuppressWarnings("unchecked")
			List<AlarmSoundResource> tmpAln = (List<AlarmSoundResource>)intent.getSerializableExtra("com.drabevik.alarmres");

			if(tmpAln != null)
				for(AlarmSoundResource alarmSnd : tmpAln)
					if(!containsAlarmWithId(alarmSnd.getAlarmId()))
						alarmRes.add(new AlarmSoundResource(alarmSnd));
		}

		/**
		 * Returns true only when the id matched the current alarm; removing any other alarm drops
		 * it from the list but returns false, so callers do not restart the sound.
		 */
		public boolean removeAlarm(int alarmId){
			List<AlarmSoundResource> alarms = alarmRes;
			int i = 0, len = alarms.size(), ix = -1;

			for(; i < len; ++i)
				if(alarms.get(i).getAlarmId() == alarmId){
					ix = i;
					break;
				}

			if(ix > -1)
				alarms.remove(ix);

			if(currentAlarmRes != null && currentAlarmRes.getAlarmId() == alarmId){
				currentAlarmRes = null;
				return true;
			}

			return false;
		}
	}

	/**
	 * 0 means no light running, 1 means an LED started with ledStart, 2 means a strobe started
	 * with strobeStart; stopBackLight uses it to pick the stop call.
	 */
	private int backLightMode = 0;
	private HN handler;
	private SimpleReceiver simpleReceiver;
	private MediaPlayer mediaPlayer;
	/**
	 * Current fade-in volume from 0 to 1; -1 means no fade is in progress.
	 */
	private float currentFade = -1;
	/**
	 * When this is 2, turning the screen off restarts the vibration; any other value sends
	 * INTENT_SCREEN_OFF to the UI instead.
	 */
	private int hwBehavior = 0;
	/**
	 * -1 unknown, 0 off, 1 on; screen-on events only act when the value was not already 1.
	 */
	private int screenOn = -1;
	private long currentVibPattern[] = null;
	private boolean hasUI = false;
	private boolean isAlarmActive = false;
	private boolean isRestrictSoundTime = false;
	private boolean engadgedHWBehavior = false;
	private boolean mediaPlayerInCallOnCreation = false;
	private boolean messedWithVolume = false;

	private final AlarmsResources alarmsResources = new AlarmsResources();

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onTFNewConfigInfo(Context context, TFConfig config) {

	}

	@Override
	public void onTFNewLightState(Context context, boolean available, int mode, int extra, boolean on){

	}

	@Override
	public void onTFScreenLightStarted(Context context, String text){
		// Forwards the start only when startBacklight began a strobe that includes a screen light.
		if(waitScreenColorsStart)
			SimpleActivityServiceBroadcast.get(this).sendBroadcast(INTENT_SCREENLIGHT_ON, -1);
	}

	private void destroyMediaPlayer(){
		// Audio focus is given up only when a player existed, pairing with the gainAudioFocus in
		// initAndPlay.
		if(mediaPlayer != null){
			mediaPlayer.reset();
			mediaPlayer.release();
			mediaPlayer = null;

			AudioFocusController_v8.abandonAudioFocus(this);
		}
	}

	private void doVibrate(long[] pattern){
		if(Build.VERSION.SDK_INT >= 26){
			Vibrator vibrator = getSystemService(Vibrator.class);
			// Even pattern entries are pauses and odd entries are vibrations, so a pattern {0,
			// 500, 500} gets amplitudes {0, 255, 0}: start at once, vibrate 500 ms, pause 500 ms,
			// then loop.
			int len = pattern.length;
			int[] amplitudes = new int[len];

			for(int i = 0; i < len; ++i)
				amplitudes[i] = (i % 2 == 0) ? 0 : 255;

			// Repeat index 0 loops the whole pattern until cancelled; off steps use amplitude 0 and
			// on steps the maximum amplitude of 255.
			VibrationEffect effect = VibrationEffect.createWaveform(pattern, amplitudes, 0);
			// The alarm usage lets the vibration follow the rules for alarms; from API 29 the
			// haptic channels are also left unmuted.
			AudioAttributes.Builder attrs = new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ALARM);

			if(Build.VERSION.SDK_INT >= 29)
				attrs.setHapticChannelsMuted(false);

			vibrator.vibrate(effect, attrs.build());
		}else
		Vib.vibrate(this, 0, pattern, 0);

	}

	private void enableAutoSnooze(int timeout){
		// Any pending auto-snooze is dropped first, so only one timer is ever queued.
		handler.removeMessages(MSG_AUTO_SNOOZE);
		Message m = handler.obtainMessage(MSG_AUTO_SNOOZE);
		handler.sendMessageDelayed(m, timeout);
	}

	/**
	 * Bit i of value selects SCREEN_COLORS[i]. For example, value 5 (bits 0 and 2) gives colors 0
	 * and 2 in random order, while value 0 falls back to the first color alone.
	 */
	private static List<Integer> extractScreenColors(int value){
		List<Integer> out = new ArrayList<Integer>();

		int i = 0, len = Alarm.SCREEN_COLORS.length;

		for(; i < len; ++i)
			if((1 << i & value) > 0)
				out.add(Integer.valueOf(Alarm.SCREEN_COLORS[i]));

		if(out.size() == 0)
			out.add(Integer.valueOf(Alarm.SCREEN_COLORS[0]));
		else if(out.size() > 1)
			Collections.shuffle(out);//randomize more than 1 in the list

		return out;
	}

	/**
	 * Finds a media-store audio file whose display name equals fallBack and that is marked as
	 * alarm, ringtone or music. It returns null when storage is not mounted, nothing matches, or
	 * the query throws, and the cursor is always closed in finally.
	 */
	private Uri getUriFromFallback(String fallBack){
		Cursor c = null;

		Uri fallBackUri = null;

		try{
			String extStorageState = Environment.getExternalStorageState();

			if(extStorageState.equals(Environment.MEDIA_MOUNTED)
				|| extStorageState.equals(Environment.MEDIA_MOUNTED_READ_ONLY)){
				c = getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
					new String[]{MediaStore.Audio.Media._ID},
					"_display_name = ? and (is_alarm = 1 or is_ringtone = 1 or is_music = 1)",
					new String[]{fallBack}, null);

				if(c != null && c.moveToFirst())
					fallBackUri = ContentUris.withAppendedId(
							MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
							c.getLong(0));
			}
		}catch(Exception e)
		{}
		finally{
			if(c != null)
				c.close();

			c = null;
		}

		return fallBackUri;
	}

	/**
	 * Replaces the mediaPlayer field without releasing the old one, so callers destroy any earlier
	 * player first and also clean up after an exception. It returns the auto-snooze delay: a 30 s
	 * sound gives 180000 and loops, a 240 s sound gives 240000 and plays once, and with
	 * isRestrictSoundTime set or an unreadable duration it stays 180000.
	 */
	private int initAndPlay(Uri uri, boolean doFadeIn) throws IOException{

		mediaPlayer = new MediaPlayer();
		
		// Before API 26 the stream type selects the alarm volume; later versions use the
		// AudioAttributes set below.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);
				 
		mediaPlayer.setOnErrorListener(this);

		if(doFadeIn){
			// The fade starts almost silent at 0.006; MSG_FADE_IN_SOUND steps raise it from there.
			mediaPlayer.setVolume(0.006f, 0.006f);
			currentFade = 0.006f;
		}

		mediaPlayer.setDataSource(this, uri);

			AudioAttributes.Builder attrs = new AudioAttributes.Builder();
			
			//on TVs play as media, everywhere else as an alarm
			
			ScreenInfo.init(this);
			
			if (ScreenInfo.isTV()){
				attrs.setUsage(AudioAttributes.USAGE_MEDIA);
			}else{
				attrs.setUsage(AudioAttributes.USAGE_ALARM);	
			}
			
			
			attrs.setContentType(AudioAttributes.CONTENT_TYPE_MUSIC);
			AudioAttributes audioAttributes= attrs.build();
			mediaPlayer.setAudioAttributes(audioAttributes);
						
			// Focus is requested before prepare and is given back in destroyMediaPlayer.
			AudioFocusController_v8.gainAudioFocus(this, audioAttributes);

		mediaPlayer.prepare();
		int timeout = AUTO_SNOOZE_TIMEOUT;
		
		try{
			final int duration = mediaPlayer.getDuration();
			
			if (isRestrictSoundTime) {
				timeout = AUTO_SNOOZE_TIMEOUT;
			}else if(duration > AUTO_SNOOZE_TIMEOUT)
				timeout = duration;
		}catch(Exception e)
		{}

		// A sound shorter than the timeout loops so it keeps ringing until auto-snooze, while a
		// longer one plays through once and ends about when the timer fires.
		if(timeout <= AUTO_SNOOZE_TIMEOUT)
			mediaPlayer.setLooping(true);

		mediaPlayer.start();
		return timeout;
	}
	
	@Override
	public void onCreate() {
		// Sets up the handler before anything can call stop(), then registers for system screen
		// on/off events and for local snooze and screen-on broadcasts; TF callbacks are added only
		// when the TF client reports it is available.
		super.onCreate();

		handler = new HN(this);

		SharedPreferences sp = AlarmPrefs.get(this);
		hwBehavior = (sp != null) ? AppSettings.getHWButtonsAction(sp) : 0;

		IntentFilter intentFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
		intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
		registerReceiver(broadcastReceiver, intentFilter);

		simpleReceiver = new SimpleReceiver(this);
		SimpleActivityServiceBroadcast.get(this).registerReceiver(simpleReceiver, INTENT_SNOOZE_ALARM, INTENT_ACTIVE_SCREEN_ON);

		isRestrictSoundTime = false;
		hasUI = false;

		TFClient client = TFClient.getInstance();

		if(client.isAvailable(this)){
			client.enableReceiver(this);
			client.addCallback(this);
		}
		
	}

	@Override
	public void onDestroy() {
		// Sound, vibration and lights stop before the receivers go away. The notification is then
		// either replaced by the next-alarm notification or cancelled, depending on the setting,
		// and the CPU wake lock is released last.
		stop();
		unregisterReceiver(broadcastReceiver);

		TFClient client = TFClient.getInstance();
		client.disableReceiver(this);

		TFClient.getInstance().removeCallback(this);
		if(simpleReceiver != null){
			SimpleActivityServiceBroadcast.get(this).unregisterReceiver(simpleReceiver);
			simpleReceiver = null;
		};

		if(AppSettings.getHasNotification(AlarmPrefs.get(this)))
			NotificationUtils.setNextAlarmNotification(this, null);
		else
			NotificationUtils.cancelActiveAlarmNotification(this);



		AlarmWakeLock.releaseCpuLock();

		super.onDestroy();
	}

	/**
	 * Retries the current alarm's own URI with its fade setting; the storage and ringtone
	 * fallbacks in play are not tried here, and the auto-snooze timer keeps its earlier delay.
	 * Without a player the error is ignored, and returning true marks it handled.
	 */
	@Override
	public boolean onError(MediaPlayer mp, int what, int extra){
		boolean hadPlayer = (mediaPlayer != null);
		destroyMediaPlayer();

		if(hadPlayer){
			AlarmSoundResource alarmSound = alarmsResources.getCurrentAlarmResource();

			if(alarmSound != null){
				String tmpPath = alarmSound.getSound();

				if(tmpPath != null){
					Uri uri = Uri.parse(tmpPath);

					try{
						initAndPlay(uri, alarmSound.getVolumeFadeIn());

						if(alarmSound.getVolumeFadeIn()){
							handler.removeMessages(MSG_FADE_IN_SOUND);
							handler.sendMessageDelayed(handler.obtainMessage(MSG_FADE_IN_SOUND), FADE_IN_INTERVAL);
						}
					}catch(Exception e)
					{
						destroyMediaPlayer();
					}
				}
			}
		}

		return true;
	}

	@Override
	public void onHNMessage(Message m, int arg) {
		switch(m.what){
			// Snoozes every ringing alarm at once, and sendAutoSnoozeBroadcast empties the list
			// before stop() runs.
			case MSG_AUTO_SNOOZE: {
				hideUI();
				sendAutoSnoozeBroadcast();
				stop();
				stopSelf();
				return;
			}
			case MSG_FADE_IN_SOUND: {
				if(currentFade > 0 && currentFade < 1 && mediaPlayer != null){

					// The step grows with the volume, for example 0.006 up to 0.15, 0.015 up to
					// 0.35, then 0.022 and 0.028. Full volume is reached after about 64 steps,
					// roughly 17 seconds at 270 ms each.
					float interval = currentFade < 0.15f ? 0.006f
								 : currentFade < 0.35f ? 0.015f
								 : currentFade < 0.65f ? 0.022f
								 : 0.028f;

					currentFade = Math.min(currentFade + interval, 1f);
					mediaPlayer.setVolume(currentFade, currentFade);

					// Reposting stops once the volume reaches 1, which ends the fade.
					if(handler != null && currentFade < 1)
						handler.sendMessageDelayed(handler.obtainMessage(MSG_FADE_IN_SOUND), FADE_IN_INTERVAL);

				}
				break;
			}
		}
	}

	@Override
	public void onReceive(String action, int cbCode) {
		// A cbCode of -1 carries no alarm id, so a snooze with it is ignored.
		boolean APP_IN_FOREGROUND = cbCode != -1;
		if(INTENT_SNOOZE_ALARM.equals(action)){
			if(APP_IN_FOREGROUND)
				 snoozeAlarm(cbCode);

		}else if(INTENT_ACTIVE_SCREEN_ON.equals(action)){
			uiViewOn = true;
			//if screen color timer event is ready, start it
			if(backLightMode == 0 && screenColorsWaitUIViewOn){
				screenColorsWaitUIViewOn = false;
				startBacklight(alarmsResources.getCurrentAlarmResource());
			}
		}
	}

	/**
	 * uiViewOn becomes true once the alarm screen reports it is on; screenColorsWaitUIViewOn marks
	 * a deferred screen light; waitScreenColorsStart marks a strobe with screen light whose start
	 * should be reported.
	 */
	private boolean uiViewOn = false;
	private boolean screenColorsWaitUIViewOn = false;
	private boolean waitScreenColorsStart = false;

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return onHandleStart(intent, startId);
	}

	/**
	 * Older start entry point; handled exactly like onStartCommand.
	 */
	@Override
	public void onStart(Intent intent, int startId) {
		onHandleStart(intent, startId);
	}

	/**
	 * Later intents only add alarms, because play runs just while no alarm is active, and once
	 * isRestrictSoundTime is true it stays true until a snooze resets it. The UI opens directly on
	 * API 28 and below, when the keyguard is unlocked, or on a TV. START_REDELIVER_INTENT has the
	 * last intent delivered again if the process is killed, and with no alarms the service hides
	 * the UI and stops.
	 */
	private int onHandleStart(Intent intent, int startId) {
		if(intent != null){
			if(!isRestrictSoundTime)
				isRestrictSoundTime = intent.getBooleanExtra( "com.drabevik.alarmplaytime", false);

			alarmsResources.init(intent);

			if(!isAlarmActive)
				play(true);
		}

		ArrayList<Integer> alarmIds = alarmsResources.getAlarmIds();
		final int alarmCount = alarmIds.size();

		if(alarmCount > 0){
			boolean isKeyguardLocked = NotificationUtils.setActiveAlarmNotification(this, alarmIds);
	
			ScreenInfo.init(this);
		   
	
			if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.P  || !isKeyguardLocked || ScreenInfo.isTV()) {
				showUI();
				screenOn = 1;
			}
			
			return Service.START_REDELIVER_INTENT;
		}else{
			hideUI();
			stopSelf();
			return Service.START_NOT_STICKY;
		}
	}

	/**
	 * With true, stop() also cancels the pending auto-snooze and a new one is queued at the end;
	 * with false, the existing timer is left running.
	 */
	private void play(boolean updateAutoSnoozeTimeout){
		if(updateAutoSnoozeTimeout)
			stop();
		else{
			destroyMediaPlayer();
			Vib.cancel(this);
			currentVibPattern = null;
			stopVolumeFade();
			stopBackLight();
		}

		int autoSnoozeTimeout = AUTO_SNOOZE_TIMEOUT;
		AlarmSoundResource alarmSound = alarmsResources.getCurrentAlarmResource();

		if(alarmSound != null){
			String tmpPath = alarmSound.getSound();

			if(tmpPath != null){
				Uri uri = Uri.parse(tmpPath);
				boolean didOK = false;
				boolean playFromStorage = false;
				final boolean doFadeIn = alarmSound.getVolumeFadeIn();

				try{
					autoSnoozeTimeout = initAndPlay(uri, doFadeIn);
					didOK = true;
				}catch(Exception e)
				{
					destroyMediaPlayer();
				}

				if(!didOK)
					playFromStorage = true;

				// Fallback chain: the alarm's own URI, then a media-store file matching the
				// fallback display name, then the default alarm ringtone, then the default phone
				// ringtone.
				if(playFromStorage){
					Uri fallBackUri = null;
					String fallBack = alarmSound.getFallbackName();
					if(fallBack != null)
						fallBackUri = getUriFromFallback(fallBack);

					boolean didOKFromStorage = false;

					if(fallBackUri != null){
						try{
							autoSnoozeTimeout = initAndPlay(fallBackUri, doFadeIn);
							didOKFromStorage = true;
						}catch(Exception e)
						{
							destroyMediaPlayer();
						}
					}

					if(!didOKFromStorage){
						for(int type : new int[]{RingtoneManager.TYPE_ALARM, RingtoneManager.TYPE_RINGTONE}){
							Uri defaultUri = RingtoneManager.getDefaultUri(type);

							if(defaultUri != null){
								try{
									autoSnoozeTimeout = initAndPlay(defaultUri, doFadeIn);
									break;
								}catch(Exception e)
								{
									destroyMediaPlayer();
								}
							}
						}
					}
				}

				// Fade messages start only when some source actually played and initAndPlay set a
				// fade level between 0 and 1.
				if(mediaPlayer != null && doFadeIn && currentFade > 0 && currentFade < 1){
					Message msg = handler.obtainMessage(MSG_FADE_IN_SOUND);
					handler.sendMessageDelayed(msg, FADE_IN_INTERVAL);
				}
			}

			// Vibration and lights start even when no sound source could be played.
			long[] vibPattern = alarmSound.getVbrPattern();

			if(vibPattern != null && Vib.isAvailable(this)){
				doVibrate(vibPattern);
				currentVibPattern = vibPattern;
			}
			
			startBacklight(alarmSound);

			isAlarmActive = true;
		}

		// Uses the delay from the last successful initAndPlay, or 180000 when none succeeded.
		if(updateAutoSnoozeTimeout)
			enableAutoSnooze(autoSnoozeTimeout);
	}

	/**
	 * Uses the LED (mode 1) when only a backlight is asked for, otherwise a repeating strobe (mode
	 * 2). A screen light returns early with the mode still 0 until the alarm screen reports it is
	 * on, so onReceive can call this again later, and any exception leaves the lights off.
	 */
	private void startBacklight(AlarmSoundResource alarmSound){
		try{
			if(alarmSound.hasBacklight() || alarmSound.hasScreenlight()){
				TFClient tf = TFClient.getInstance();

				if(tf.isAvailable(this)){
					TFOptions options = new TFOptions();

					if((alarmSound.hasStrobe() || alarmSound.hasScreenlight())){
						TFStrobe strobe = new TFStrobe();

						if(alarmSound.hasScreenlight()){
							options.turnOnScreen = true;
							options.excludeFromRecents = true;
							options.screenOffStopsLight = EnvInfo.getOSVersion() > 4;
							int colors = alarmSound.getScreenColors();
							if(!uiViewOn){
								screenColorsWaitUIViewOn = true;
								return;
							}else{
								List<Integer> list = extractScreenColors(colors);
								int len = list.size();

								// One color with strobe alternates it with black every 500 ms, and
								// one color without strobe is a single held state. Several colors
								// cycle in their shuffled order, 500 ms each.
								if(len == 1){
									if(alarmSound.hasStrobe()){//color and black in turn
										strobe.addState(STROBE_INTERVAL, 0, list.get(0));
										strobe.addState(STROBE_INTERVAL, 0, 0xFF000000);
									}else{//all on
										strobe.addState(0, 0, list.get(0));
									}
								}else{//several colors in turn
									for(Integer i : list)
										strobe.addState(STROBE_INTERVAL, 0, i);
								}
							}
						}else{
							// Without a screen light the strobe alternates two 500 ms states.
							strobe.addState(STROBE_INTERVAL, 1, 0);
							strobe.addState(STROBE_INTERVAL, 0, 0);
						}

						options.repeat = true;

						if(tf.strobeStart(this, strobe, options)){
							if(alarmSound.hasScreenlight())
								waitScreenColorsStart = true;
							backLightMode = 2;
						}
					}else
						if(tf.ledStart(this, options))
							backLightMode = 1;
					}
			}
		}catch(Exception e)
		{}

	}

	private void stop(){
		// Needs the handler made in onCreate; cancels the auto-snooze and fade, frees the player
		// and audio focus, cancels vibration and turns off lights.
		handler.removeMessages(MSG_AUTO_SNOOZE);

		stopVolumeFade();

		destroyMediaPlayer();
		Vib.cancel(this);
		currentVibPattern = null;
		stopBackLight();
	}

	private void stopBackLight(){
		try{
			if(backLightMode != 0){
				TFClient tf = TFClient.getInstance();

				if(tf.isAvailable(this)){
					TFOptions options = new TFOptions();

					if(backLightMode == 1)
						tf.ledStop(this, options);
					else{
						tf.strobeStop(this, options);
					}
				}
			}
		}catch(Exception e)
		{}

		// Mode and both screen-color flags reset even when TF is unavailable or the stop call
		// throws, so the next startBacklight starts fresh.
		backLightMode = 0;
		screenColorsWaitUIViewOn = false;
		waitScreenColorsStart = false;
	}

	private void stopVolumeFade(){
		handler.removeMessages(MSG_FADE_IN_SOUND);
		currentFade = -1;
	}

	void sendAutoSnoozeBroadcast(){
		// Sends an explicit broadcast to AlarmsReceiver with every ringing id, then empties the
		// list so later id lookups find nothing.
		Bundle bundle = new Bundle();
		bundle.putIntegerArrayList("com.drabevik.alarmids", alarmsResources.getAlarmIds());
		Intent intent = new Intent(this, AlarmsReceiver.class);
		intent.setAction("com.drabevik.axe.I_LL_BE_BACK");
		intent.putExtras(bundle);
		sendBroadcast(intent);
		alarmsResources.clear();
	}

	void showUI() {
		// Starting an activity from a service needs FLAG_ACTIVITY_NEW_TASK; with no alarms left
		// the service shuts down instead.
		hasUI = true;
		ArrayList<Integer> alarmIds = alarmsResources.getAlarmIds();
		final int alarmCount = alarmIds.size();
		if(alarmCount > 0){
			Intent intent = new Intent(this, ActiveAlarmActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_USER_ACTION);
			Bundle bundle = new Bundle();
			bundle.putIntegerArrayList("com.drabevik.alarmids", alarmIds);
			intent.putExtras(bundle);
			startActivity(intent);
		}else{
			hideUI();
			stop();
			stopSelf();
		}
	}

	void hideUI()
	{SimpleActivityServiceBroadcast.get(this).sendBroadcast(INTENT_HIDE_UI, -1);
		hasUI = false;
	}

	/**
	 * Snoozing the current alarm either ends the service, when none remain, or plays the next one
	 * with a new auto-snooze and no sound-time restriction. Snoozing any other alarm only drops
	 * it, and the notification is refreshed in both cases.
	 */
	void snoozeAlarm(int alarmId){
		if(alarmsResources.removeAlarm(alarmId)){
			if(alarmsResources.getCurrentAlarmResource() == null){
				hideUI();
				stop();
				stopSelf();
			}else{
				isRestrictSoundTime = false;
				play(true);
			}
		}

		NotificationUtils.setActiveAlarmNotification(this, alarmsResources.getAlarmIds());
	}
	
	/**
	 * When hwBehavior is not 2, screen-off hides the alarm screen, clears hasUI and sets
	 * engadgedHWBehavior. After that, screen-on never reopens the UI, because showUI needs hasUI
	 * true and engadgedHWBehavior false.
	 */
	private final BroadcastReceiver broadcastReceiver= new BroadcastReceiver(){
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if(Intent.ACTION_SCREEN_OFF.equals(action)){
				screenOn = 0;

				//restart the vibration, the screen going off may have stopped it
				if(hwBehavior == 2){
					if(currentVibPattern != null){
						Vib.cancel(ActiveAlarmService.this);
						doVibrate(currentVibPattern);
					}
				}else{
					SimpleActivityServiceBroadcast.get(ActiveAlarmService.this).sendBroadcast(INTENT_SCREEN_OFF, -1);
					hasUI = false;
					engadgedHWBehavior = true;
				}
			}else if(Intent.ACTION_SCREEN_ON.equals(action)){
				if(screenOn != 1){
					screenOn = 1;

					if(hasUI && !engadgedHWBehavior)
						showUI();
				}
			}
		}
	};
}
