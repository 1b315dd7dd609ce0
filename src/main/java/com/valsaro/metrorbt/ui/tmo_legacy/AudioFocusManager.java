/*
 * Chooses an audio focus implementation by the platform API level and exposes focus requests
 * through one abstract API. Below level 8 it uses a no-op variant that always grants focus.
 * Otherwise it loads a same-package class by name and initializes it with the context and
 * delegate, which then receives gain, loss and temporary-loss callbacks. If that class cannot be
 * found or instantiated, the error is logged and null is returned.
 */
package com.valsaro.metrorbt.ui.tmo_legacy;

import android.content.Context;
import android.media.AudioManager;
import android.os.Build;
import android.util.Log;

public abstract class AudioFocusManager {
	static protected final String LOG_TAG = "CallerTunes";
	
	public interface AudioFocusDelegate {
		void audioFocusGained();
		void audioFocusLost();
		void audioFocusLostTemporarily();		
	}
	
	public static AudioFocusManager getInstance(Context context, AudioFocusDelegate delegate) {
		AudioFocusManager audioFocusManager = null;
		
		// Build.VERSION.SDK is the API level held as a string, so it is parsed before comparing;
		// level 8 is where the AudioManager focus API appears.
		int sdkVersion = Integer.parseInt(Build.VERSION.SDK);

		if (sdkVersion < 8) {
			// initialize is not called here because this variant ignores its arguments.
			audioFocusManager = new CupcakeAudioFocusManager();
		}
		else {
			try {
				// Loaded by name so the Froyo-only implementation is not resolved on older platforms
				String className = AudioFocusManager.class.getPackage().getName() + ".FroyoAudioFocusManager";
				Class<?> cls = Class.forName(className);
				audioFocusManager = (AudioFocusManager) cls.newInstance();
				audioFocusManager.initialize(context, delegate);
			} catch (Exception e) {
				Log.e(LOG_TAG, "Failed to start audio focus manager. " + e.getMessage());	
			} 	
		}
		
		return audioFocusManager;		
	}
	
	abstract public void initialize(Context context, AudioFocusDelegate delegate);

	abstract public boolean requestAudioFocus();

	abstract public void abandonAudioFocus();
	
    /**
     * Turns AudioManager focus codes into readable names for logging.
     */
    static public String getAudioFocusEventName(int focusEvent) {
    	switch(focusEvent) {
    	case AudioManager.AUDIOFOCUS_LOSS:
    		return "AUDIOFOCUS_LOSS";
    	case AudioManager.AUDIOFOCUS_GAIN:
    		return "AUDIOFOCUS_GAIN";
    	case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
    		return "AUDIOFOCUS_LOSS_TRANSIENT";
    	case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
    		return "AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK";
    	case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK:
    		return "AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK";
    	case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT:
    		return "AUDIOFOCUS_GAIN_TRANSIENT";
    	}
    	// Any code not matched above falls through to this fixed text.
    	return "Unknown audio focus event ID.";
    }

    
	private static class CupcakeAudioFocusManager extends AudioFocusManager {

		public void initialize(Context context, AudioFocusDelegate delegate) {}
		
		/**
		 * Always grants focus so callers on old platforms play without waiting for a focus grant.
		 */
		public boolean requestAudioFocus() {
			return true;
		}

		public void abandonAudioFocus() {}
	}

}
