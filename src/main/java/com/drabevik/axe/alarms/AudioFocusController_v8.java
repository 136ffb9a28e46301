/*
 * Requests and releases transient audio focus for alarm playback through static state. From
 * Android O a request object is built and kept, so abandonAudioFocus can release that same
 * request. Older versions use the legacy calls, with hasFocus recording whether focus was
 * requested so it is released only once.
 */
package com.drabevik.axe.alarms;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Build;

public class AudioFocusController_v8 {
	static private boolean hasFocus;
	static private AudioFocusRequest mFocusRequest;

	/**
	 * A release without a prior gain, or a second release, does nothing, because the stored
	 * request or flag is already cleared.
	 */
	public static void abandonAudioFocus(Context c) {
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			if(mFocusRequest != null) {
				((AudioManager)c.getSystemService(Context.AUDIO_SERVICE))
						.abandonAudioFocusRequest(mFocusRequest);
				mFocusRequest = null;
			}
		} else {
			if(hasFocus) {
				hasFocus = false;
				((AudioManager)c.getSystemService(Context.AUDIO_SERVICE))
						.abandonAudioFocus(null);
			}
		}
	}

	/**
	 * Calling this twice on O+ replaces the stored request, so only the latest one is released.
	 */
	public static void gainAudioFocus(Context c, AudioAttributes ausound) {
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			mFocusRequest = new AudioFocusRequest
					.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
					.setAudioAttributes(ausound)
					.build();
			((AudioManager)c.getSystemService(Context.AUDIO_SERVICE))
					.requestAudioFocus(mFocusRequest);
		} else {
			((AudioManager)c.getSystemService(Context.AUDIO_SERVICE))
					.requestAudioFocus(null, 4,
					AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
			hasFocus = true;
		}
	}
}
