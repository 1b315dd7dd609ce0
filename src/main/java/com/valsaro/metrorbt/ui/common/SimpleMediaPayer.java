/*
 * Plays one audio URL at a time through a single shared wrapper around MediaPlayer, tagged with a
 * list position chosen by the caller, and reports state changes through a listener. The static
 * playMusic, pause and stop methods act on that shared instance. A call with the same URL and
 * position as the current one resumes it. Any other call stops the current one, which fires its
 * onCompletion, and starts a fresh instance. Completion, error and stop release the player and
 * reset position and URL, so a later call with the same URL builds a new instance. Each Thread
 * body is invoked with run(), so it executes on the calling thread before the static method
 * returns.
 */
package com.valsaro.metrorbt.ui.common;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.text.TextUtils;

public class SimpleMediaPayer {
  /**
   * The single live instance. It is replaced whenever playMusic gets a URL or position that
   * differs from the current one.
   */
  private static SimpleMediaPayer gSimpleMediaPayer;
  private MediaPlayer mMediaPlayer;
  /**
   * Value that position takes after stop, completion or error, so no later request can match a
   * finished instance.
   */
  private static final int NOT_DEFINED = -1;
  private int mPosition = NOT_DEFINED;
  private String mAudioUrl;
  private OnSimpleMediaPayerListener mOnSimpleMediaPayerListener;

  public static void playMusic(final int position, final String audioUrl,
      final OnSimpleMediaPayerListener onSimpleMediaPayerListener) {
    // An empty or null URL only reports onError for the given position and leaves any current
    // playback untouched.
    if (TextUtils.isEmpty(audioUrl)) {
      if (onSimpleMediaPayerListener != null) {
        onSimpleMediaPayerListener.onError(position);
      }
      return;
    }

    if (gSimpleMediaPayer != null) {
      // Both must match to resume. For example, tapping row 3 again with its URL resumes it, while
      // row 4 with the same URL stops row 3 and starts over.
      if (TextUtils.equals(audioUrl, gSimpleMediaPayer.getAudioUrl())
          && position == gSimpleMediaPayer.getPosition()) {
        new Thread(new Runnable() {
          @Override
          public void run() {
            gSimpleMediaPayer.rePlayMediaPlayer();
          }
        }).run();
      } else {
        new Thread(new Runnable() {
          @Override
          public void run() {
            // Stopping first means the old listener gets onCompletion with the old position before
            // the new instance takes its place.
            gSimpleMediaPayer.stopMediaPlayer();
            gSimpleMediaPayer = new SimpleMediaPayer(position, audioUrl, onSimpleMediaPayerListener);
            gSimpleMediaPayer.playMediaPlayer();
          }
        }).run();
      }
    } else {
      new Thread(new Runnable() {
        @Override
        public void run() {
          gSimpleMediaPayer = new SimpleMediaPayer(position, audioUrl, onSimpleMediaPayerListener);
          gSimpleMediaPayer.playMediaPlayer();
        }
      }).run();
    }
  }

  public static void pause() {
    if (gSimpleMediaPayer != null) {
      new Thread(new Runnable() {
        @Override
        public void run() {
          gSimpleMediaPayer.pauseMediaPlayer();
        }
      }).run();
    }
  }

  public static void stop() {
    if (gSimpleMediaPayer != null) {
      new Thread(new Runnable() {
        @Override
        public void run() {
          gSimpleMediaPayer.stopMediaPlayer();
        }
      }).run();
    }
  }

  private SimpleMediaPayer(int position, String audioUrl,
      OnSimpleMediaPayerListener onSimpleMediaPayerListener) {
    UiUtils.log("SimpleMediaPayer", "SimpleMediaPayer() position = " + position + " audioUrl = "
        + audioUrl);

    mPosition = position;
    mAudioUrl = audioUrl;
    mOnSimpleMediaPayerListener = onSimpleMediaPayerListener;
  }

  private String getAudioUrl() {
    return mAudioUrl;
  }

  private void playMediaPlayer() {
    // A new player is built on every call and replaces any earlier reference; playback starts only
    // after prepareAsync finishes.
    mMediaPlayer = new MediaPlayer();
    mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
    try {
      mMediaPlayer.setDataSource(mAudioUrl);
    } catch (Exception e) {
      if (mMediaPlayer != null) {
        mMediaPlayer.release();
        mMediaPlayer = null;
      }
      if (mOnSimpleMediaPayerListener != null) {
        mOnSimpleMediaPayerListener.onError(mPosition);
      }
      mPosition = NOT_DEFINED;
      mAudioUrl = null;
      return;
    }
    mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
      @Override
      public void onPrepared(MediaPlayer mp) {
        // If start throws, the method returns early, so neither onPlayFirst nor onPlay fires.
        if (mMediaPlayer != null) {
          try {
            mMediaPlayer.start();
          } catch (Exception e) {
            e.printStackTrace();
            return;
          }
        }
        if (mOnSimpleMediaPayerListener != null) {
          // onPlayFirst fires only here, after preparation. Resuming through rePlayMediaPlayer
          // sends just onPlay, which lets callers count first plays.
          mOnSimpleMediaPayerListener.onPlayFirst(mPosition);
          mOnSimpleMediaPayerListener.onPlay(mPosition);
        }
      }
    });
    mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
      @Override
      public void onCompletion(MediaPlayer mp) {
        if (mMediaPlayer != null) {
          try {
            mMediaPlayer.release();
          } catch (Exception e) {
            e.printStackTrace();
          }
          mMediaPlayer = null;
        }
        if (mOnSimpleMediaPayerListener != null) {
          mOnSimpleMediaPayerListener.onCompletion(mPosition);
        }
        mPosition = NOT_DEFINED;
        mAudioUrl = null;
      }
    });
    mMediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
      @Override
      public boolean onError(MediaPlayer mp, int what, int extra) {
        if (mMediaPlayer != null) {
          try {
            mMediaPlayer.release();
          } catch (Exception e) {
            e.printStackTrace();
          }
          mMediaPlayer = null;
        }
        if (mOnSimpleMediaPayerListener != null) {
          mOnSimpleMediaPayerListener.onError(mPosition);
        }
        // Position and URL are cleared after the listener call, so the listener still receives the
        // real position.
        mPosition = NOT_DEFINED;
        mAudioUrl = null;
        return false;
      }
    });
    mMediaPlayer.prepareAsync();
  }

  private void pauseMediaPlayer() {
    if (mMediaPlayer != null) {
      try {
        mMediaPlayer.pause();
      } catch (Exception e) {
        e.printStackTrace();
        return;
      }
    }
    // onPause is reported even when there is no player. It is skipped only when pause throws.
    if (mOnSimpleMediaPayerListener != null) {
      mOnSimpleMediaPayerListener.onPause(mPosition);
    }
  }

  private void rePlayMediaPlayer() {
    // With no player, this falls back to a full prepare-and-start.
    if (mMediaPlayer == null) {
      playMediaPlayer();
    } else {
      try {
        mMediaPlayer.start();
      } catch (Exception e) {
        e.printStackTrace();
        return;
      }
      if (mOnSimpleMediaPayerListener != null) {
        mOnSimpleMediaPayerListener.onPlay(mPosition);
      }
    }
  }

  private void stopMediaPlayer() {
    if (mMediaPlayer != null) {
      try {
        mMediaPlayer.stop();
      } catch (Exception e) {
        e.printStackTrace();
      }
      try {
        mMediaPlayer.release();
      } catch (Exception e) {
        e.printStackTrace();
      }
      mMediaPlayer = null;
    }
    // Stopping reports onCompletion, the same as finishing naturally. It is reported even if no
    // player existed.
    if (mOnSimpleMediaPayerListener != null) {
      mOnSimpleMediaPayerListener.onCompletion(mPosition);
    }
    mPosition = NOT_DEFINED;
    mAudioUrl = null;
  }

  private int getPosition() {
    return mPosition;
  }

  /**
   * Every callback receives the position the instance was created with.
   */
  public interface OnSimpleMediaPayerListener {

    void onPlayFirst(int position);

    void onPlay(int position);

    void onPause(int position);

    void onCompletion(int position);

    void onError(int position);
  }
}
