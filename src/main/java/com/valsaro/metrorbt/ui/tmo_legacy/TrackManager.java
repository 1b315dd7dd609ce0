/*
 * Plays one remote track at a time through a lazily created MediaPlayer and reports state changes,
 * buffering percent and errors to the owning activity. playTrack resets the player, downloads .wav
 * URLs to local storage first and streams other URLs directly, prepares asynchronously, then asks
 * for audio focus; onPrepared starts playback only if the state is still BUFFERING. Focus
 * callbacks pause, stop or resume playback. m_currentTrackURL holds the loaded URL and is cleared
 * whenever playback ends, so a repeat request for the same URL is ignored. cleanup must be called
 * to release the player.
 */
package com.valsaro.metrorbt.ui.tmo_legacy;

import android.app.Activity;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.Log;

import com.valsaro.metrorbt.ui.common.UiUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class TrackManager implements MediaPlayer.OnPreparedListener, MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, AudioFocusManager.AudioFocusDelegate {
	public enum PlayState { IDLE, BUFFERING, PLAYING, PAUSING }
	public enum ErrorType { PLAYBACK_ERROR, AUDIO_FOCUS_ERROR }
	
	static final String LOG_TAG = "CallerTunes";
	private static final String AUDIO_RECORDER_FOLDER = "CallerTunes";

	public interface Delegate {
		void trackManagerStateChanged(PlayState state);
		void trackManagerBufferingUpdate(int percent);
		void trackManagerDidReceiveError(ErrorType errorType);
	}

	private MediaPlayer m_player;
	/**
	 * Changed only through setState, which notifies the delegate only on an actual change.
	 */
	private PlayState m_state;
	private String m_currentTrackURL = null;
	private Delegate m_delegate;
	private Activity m_activity;
	private AudioFocusManager m_audioFocusManager = null;
	
	public TrackManager(BrowserActivity activity) {
		this.m_activity = activity;
		this.m_delegate = activity;
		m_audioFocusManager = AudioFocusManager.getInstance(activity, this);
		initialize();
	}
		
	private void initialize() {
		setState(PlayState.IDLE);
	}

	public final void playTrack(String url) {
		try {
			// A null url throws here and is caught below, leaving the manager IDLE.
			if( url.equals(m_currentTrackURL) ) {
				return;
			}
			if( getState() != PlayState.IDLE ) {
				stopTrack();
			}
			MediaPlayer player = getPlayer();
			// reset returns the player to its idle state so setDataSource can be called again
			// after an earlier track.
			player.reset();
			// Set before prepareAsync so that onPrepared finds BUFFERING and starts playback.
			setState(PlayState.BUFFERING);
			
			m_currentTrackURL = url;
			
			// A .wav download runs synchronously on the calling thread before preparation begins.
			player.setDataSource(getDataSource(url));
			player.prepareAsync();
			
			// When focus is denied, the IDLE state makes onPrepared skip playback.
			if( !m_audioFocusManager.requestAudioFocus() ) {
				setState(PlayState.IDLE);
				m_currentTrackURL = null;
				m_delegate.trackManagerDidReceiveError(ErrorType.AUDIO_FOCUS_ERROR);
			}
			
		} catch (Exception e) {
			Log.d(LOG_TAG, e.toString());
			setState(PlayState.IDLE);
			m_currentTrackURL = null;
		}
	}

	public final void pauseTrack() {
		if( m_player != null ) {
			if( m_player.isPlaying() ) {
				pausePlayback();
			}
		}
	}
	
	public final void stopTrack() {
		if( m_player != null ) {
			if( m_player.isPlaying() ) {
				m_player.stop();
			}
			setState(PlayState.IDLE);
		}
		m_currentTrackURL = null;
	}
	
	public final void onPrepared(MediaPlayer mediaplayer) {
		// A pause, stop or focus loss during preparation changes the state, so the prepared track
		// does not start.
		if( getState() == PlayState.BUFFERING ) {
			startPlayback();
		}
	}

	private void startPlayback() {
		m_player.start();
		setState(PlayState.PLAYING);
	}

	public final void onBufferingUpdate(MediaPlayer mp, int percent) {
		m_delegate.trackManagerBufferingUpdate(percent);
	}
	
	/**
	 * The delegate is called while the lock is held, on whichever thread changed the state.
	 */
	private synchronized void setState(PlayState state) {
		if( m_state == state ) {
			return;
		}
		
		m_state = state;
	
		m_delegate.trackManagerStateChanged(state);
	}
	
	public synchronized PlayState getState() {
		return m_state;
	}
	
	private MediaPlayer getPlayer() {
		if( m_player == null ) {
			
			m_player = new MediaPlayer();
			
			m_player.setAudioStreamType(AudioManager.STREAM_MUSIC);
			m_player.setOnPreparedListener(this);
			m_player.setOnBufferingUpdateListener(this);
			m_player.setOnCompletionListener(this);
			m_player.setOnErrorListener(this);
		}
		return m_player;
	}
	
	public final void onCompletion(MediaPlayer mp) {
		setState(PlayState.IDLE);
		m_currentTrackURL = null;
	}

	public final boolean isPlaying() {
		// Assumes playTrack has already created the player.
		return m_player.isPlaying();
	}
	
	public final void togglePlayPause() {
		if( m_player.isPlaying() ) {
			pausePlayback();
		} else {
			startPlayback();
		}
	}
	
	private void pausePlayback() {
		m_player.pause();
		setState(PlayState.PAUSING);
	}

	
	/**
	 * 
	 * @return percentage of track that is complete 0-100
	 */
	public final int getTrackProgress() {
		int progress = 0;
		if( m_player != null ) {
			// For example, a position of 30000 ms and a duration of 120000 ms gives 25.
			progress = (int) ( ((float)m_player.getCurrentPosition() / (float)m_player.getDuration()) * 100.0f);
		}
		return progress;
	}
	
	/**
	 * 
	 * @return The current play time in seconds, or -1 if playback is stopped.
	 */
	public final int getCurrentTime() {
		int currentTime = -1;
		if (m_player != null && getState() != PlayState.IDLE) {
			// Milliseconds are truncated to whole seconds, so 61500 ms gives 61.
			currentTime = m_player.getCurrentPosition() / 1000;
		}
		return currentTime;
	}

	/**
	 * 
	 * @return The total duration of the content being played in seconds.  Returns -1 if unable to obtain duration.
	 */
	public final int getTotalTime() {
		int totalTime = -1;
		try {
			// Any exception, including one from a player that has not been created, yields -1.
			totalTime = m_player.getDuration() / 1000;
		} catch (Exception e) {
			Log.d(LOG_TAG, "getTotalTime", e);
		}
		return totalTime;
	}
	
	public final void cleanup() {
		if( m_player != null ) {
			stopTrack();
			m_player.release();
			// Nulling the field makes getPlayer build a fresh player on the next playTrack.
			m_player = null;
		}
	}

	public final boolean onError(MediaPlayer mp, int what, int extra) {
		setState(PlayState.IDLE);
		Log.d(LOG_TAG, "TrackManager.onError " + getMediaErrorName(what) + " Error code: " + extra);
		m_delegate.trackManagerDidReceiveError(ErrorType.PLAYBACK_ERROR);
		// Return false to indicate the media player did not handle the error
		return false;
	}

	
	/**
	 * Downloads .wav tracks to a local file and returns its path; other URLs are returned unchanged.
	 */
	private String getDataSource(String streamUrl) throws IOException {
		if (streamUrl == null || "".equals(streamUrl)) {
			return null;
		}
		if (streamUrl.endsWith(".wav")) {
			URL u;
			InputStream in;
			URLConnection conn;
			String outstr;
			u = new URL(streamUrl);
			conn = u.openConnection();
			conn.connect();
			in = conn.getInputStream();
			if (in == null) {
				throw new RuntimeException("stream is null");
			}

			String tempName = streamUrl.substring(streamUrl.lastIndexOf("/") + 1);
			String filepath = UiUtils.getFilePath(m_activity);

			File file = new File(filepath, AUDIO_RECORDER_FOLDER);

			if (!file.exists()) { // create directory if one doesn't exist
				try {
					file.mkdirs();
				} catch (SecurityException e) {
					Log.d(LOG_TAG, "Couldn't create directory: " + e.toString());
				}
			}

			File temp = new File(file.getAbsolutePath() + "/" + tempName);

			outstr = temp.getAbsolutePath();

			// Any earlier copy is removed so the file holds only this download.
			if (temp.exists()) {
				temp.delete();
			}

			FileOutputStream out = null;
			try {
				out = new FileOutputStream(temp);
				// Copies in 128-byte chunks until read reports no more data.
				byte buf[] = new byte[128];
				do {
					int numread = in.read(buf);
					if (numread <= 0)
						break;
					out.write(buf, 0, numread);
				} while (true);
			} finally {
				// The input is closed even if writing fails; a failure closing the output
				// propagates as an IOException.
				try {
					in.close();
				} catch (IOException e) {
					Log.e(LOG_TAG, "TrackManager.setDataSource " + e.getMessage());
				}

				if (out != null) {
					out.close();
				}
			}
			return outstr;
		}
		return streamUrl;
	}

	public final void audioFocusGained() {
		// Resumes only a track that was paused, not one that was stopped.
		if( getState() == PlayState.PAUSING ) {
			startPlayback();
		}
	}

	public final void audioFocusLost() {
		stopTrack();
	}

	public final void audioFocusLostTemporarily() {
		pauseTrack();
	}
	
	public final boolean shouldInitialize(){
		// Returns true only for IDLE or BUFFERING.
		if(getState() == PlayState.PAUSING){
			return false;
		}
		return (getState() != PlayState.PLAYING ) ? true : false;
	}
	
    public final boolean shouldCleanUp(){
    	// Returns false only while paused, so a paused track is kept.
    	return (getState() != PlayState.PAUSING) ? true : false;
    }
    
    private String getMediaErrorName(int errorCode) {
    	switch(errorCode) {
    	case MediaPlayer.MEDIA_ERROR_UNKNOWN:
    		return "MEDIA_ERROR_UNKNOWN";
    	case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
    		return "MEDIA_ERROR_SERVER_DIED";
    	case MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK:
    		return "MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK";
    	}
    	return "Unknown error type.";
    }
	
}
