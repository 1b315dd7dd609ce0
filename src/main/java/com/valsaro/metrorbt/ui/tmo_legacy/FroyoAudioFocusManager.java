/*
 * Requests music audio focus and routes Android's focus callbacks to the delegate given to
 * initialize. initialize must run first, since the other methods use the AudioManager and delegate
 * it stores.
 */
package com.valsaro.metrorbt.ui.tmo_legacy;

import android.content.Context;
import android.media.AudioManager;
import android.util.Log;

/**
 * The audio focus manager AudioFocusManager.getInstance loads by name on Android 2.2 and later:
 * asks AudioManager for music focus and passes its focus changes on to the delegate.
 */
class FroyoAudioFocusManager extends AudioFocusManager implements AudioManager.OnAudioFocusChangeListener {
	private AudioManager m_audioManager;
	private AudioFocusDelegate m_delegate;

	@Override
	public void initialize(Context context, AudioFocusDelegate delegate) {
		m_audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		m_delegate = delegate;
	}

	@Override
	public boolean requestAudioFocus() {
		// Only a granted request returns true; any other result counts as a refusal.
		return m_audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN)
				== AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
	}

	@Override
	public void abandonAudioFocus() {
		// This instance is the listener given to requestAudioFocus, so the same request is
		// released.
		m_audioManager.abandonAudioFocus(this);
	}

	@Override
	public void onAudioFocusChange(int focusChange) {
		Log.d(LOG_TAG, "audio focus: " + getAudioFocusEventName(focusChange));
		switch (focusChange) {
			case AudioManager.AUDIOFOCUS_GAIN:
				m_delegate.audioFocusGained();
				break;
			case AudioManager.AUDIOFOCUS_LOSS:
				m_delegate.audioFocusLost();
				break;
			// Both short losses, ducking included, go to one delegate call; any other focus value
			// is only logged.
			case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
			case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
				m_delegate.audioFocusLostTemporarily();
				break;
		}
	}
}
