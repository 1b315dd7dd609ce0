/*
 * Connects play buttons in a list to SimpleMediaPayer. The first overload keeps per-position state
 * in maps: whether a row's button shows playing, whether its indicator is on, and the row's URL
 * and product id. Player callbacks update that state and then call onDataChanged, so an adapter
 * can redraw from isPlayButtonEnabled and isIndicatorEnabled. The second overload skips the maps
 * and drives a given ToggleButton and IndicatorView directly, posting each change to the view.
 * Both treat the button's checked state as the requested action: unchecked pauses and checked
 * plays.
 */
package com.valsaro.metrorbt.ui.common;

import android.widget.ToggleButton;

import com.valsaro.metrorbt.ListenApp;
import com.valsaro.metrorbt.foundation.layout.IndicatorView;

import java.util.HashMap;

public class SimpleMediaPlayerUiController {
  private static final String TAG = "SimpleMediaPlayerUiController";

  private OnDataChanged mOnDataChanged;
  /**
   * These four maps are keyed by list position. setAudioUrl must fill the URL and product id for a
   * position before the first overload plays it.
   */
  private HashMap<Integer, Boolean> mPlayButtonEnabled = new HashMap<>();
  private HashMap<Integer, Boolean> mIndicatorEnabled = new HashMap<>();
  private HashMap<Integer, String> mAudioUrl = new HashMap<>();
  private HashMap<Integer, String> mProductId = new HashMap<>();

  public SimpleMediaPlayerUiController() {
  }

  public SimpleMediaPlayerUiController(OnDataChanged onDataChanged) {
    mOnDataChanged = onDataChanged;
  }

  public void setAudioUrl(final int position, final String audioUrl, String productId) {
    mAudioUrl.put(position, audioUrl);
    mProductId.put(position, productId);
  }

  public void setPlayButtonEnabled(int position, boolean enabled) {
    mPlayButtonEnabled.put(position, enabled);
  }

  /**
   * A negative position reads as false. An unknown position is stored as false and then returned.
   */
  public boolean isPlayButtonEnabled(int position) {
    if (position < 0) {
      return false;
    }
    if (mPlayButtonEnabled.containsKey(position)) {
      return mPlayButtonEnabled.get(position);
    } else {
      mPlayButtonEnabled.put(position, false);
      return false;
    }
  }

  public void setIndicatorEnabled(int position, boolean enabled) {
    mIndicatorEnabled.put(position, enabled);
  }

  public boolean isIndicatorEnabled(int position) {
    if (position < 0) {
      return false;
    }
    if (mIndicatorEnabled.containsKey(position)) {
      return mIndicatorEnabled.get(position);
    } else {
      mIndicatorEnabled.put(position, false);
      return false;
    }
  }

  public void setOnPlayButtonClickListener(final int position, final ToggleButton playButton) {
    UiUtils.log("SimpleMediaPlayerUiController", "setOnPlayButtonClickListener() position = "
        + position + " playButton = " + playButton);
    // Unchecked means pause. The row is cleared here right away, because pause only reports
    // onPause when a shared instance exists.
    if (!playButton.isChecked()) {
      SimpleMediaPayer.pause();
      setPlayButtonEnabled(position, false);
      setIndicatorEnabled(position, false);
      if (mOnDataChanged != null) {
        mOnDataChanged.onDataChanged();
      }
    } else {
      // A one-element array lets the anonymous listener set a flag that the method reads
      // afterwards. This works because errors from an empty URL or a failed setDataSource arrive
      // before playMusic returns.
      final boolean[] failed = {false};
      SimpleMediaPayer.playMusic(position, mAudioUrl.get(position),
          new SimpleMediaPayer.OnSimpleMediaPayerListener() {
            @Override
            public void onPlayFirst(int position) {
              // A product id of "rec_rbt_id" is left out of the preview play count.
              if (mProductId.get(position).equals("rec_rbt_id")) {
                return;
              }
              // This counts only the first playback after preparation, not resumes.
              ListenApp.instance().getPreviewPlayCountManager()
                  .addPlayCount(mProductId.get(position));
            }

            @Override
            public void onPlay(int position) {
              UiUtils.log("SimpleMediaPlayerUiController", "onPlay() position = " + position
                  + " playButton = " + playButton);
              setPlayButtonEnabled(position, true);
              setIndicatorEnabled(position, false);
              if (mOnDataChanged != null) {
                mOnDataChanged.onDataChanged();
              }
            }

            @Override
            public void onPause(int position) {
              UiUtils.log("SimpleMediaPlayerUiController", "onPause() position = " + position
                  + " playButton = " + playButton);
              setPlayButtonEnabled(position, false);
              setIndicatorEnabled(position, false);
              if (mOnDataChanged != null) {
                mOnDataChanged.onDataChanged();
              }
            }

            // This also fires when another row starts playing, through the listener registered for
            // the previous row. That clears the old row's button in the shared maps.
            @Override
            public void onCompletion(int position) {
              UiUtils.log("SimpleMediaPlayerUiController", "onCompletion() position = " + position
                  + " playButton = " + playButton);
              setPlayButtonEnabled(position, false);
              setIndicatorEnabled(position, false);
              if (mOnDataChanged != null) {
                mOnDataChanged.onDataChanged();
              }
            }

            @Override
            public void onError(int position) {
              UiUtils.log("SimpleMediaPlayerUiController", "onError() position = " + position);
              // This flag stops the code after playMusic from marking the row as playing.
              failed[0] = true;
              setPlayButtonEnabled(position, false);
              setIndicatorEnabled(position, false);
              if (mOnDataChanged != null) {
                mOnDataChanged.onDataChanged();
              }
            }
          });
      // Marks the button as playing right after the call, before asynchronous preparation
      // completes, unless the call already reported an error. onPlay later repeats the same state.
      if (!failed[0]) {
        setPlayButtonEnabled(position, true);
        setIndicatorEnabled(position, false);
        if (mOnDataChanged != null) {
          mOnDataChanged.onDataChanged();
        }
      }
    }
  }

  /**
   * This variant keeps no per-row state. The views are changed only through post, so each update
   * runs later on the view's message queue rather than inside the player callback.
   */
  public void setOnPlayButtonClickListener(final String audioUrl, final String productId,
      final ToggleButton playButton, final IndicatorView indicatorView) {
    UiUtils.log("SimpleMediaPlayerUiController", "setOnPlayButtonClickListener()");
    if (playButton == null) {
      return;
    }
    if (!playButton.isChecked()) {
      // This re-applies the unchecked state through the view queue, matching how the callbacks
      // update the button.
      playButton.post(new Runnable() {
        @Override
        public void run() {
          playButton.setChecked(false);

        }
      });
      if (indicatorView != null) {
        indicatorView.post(new Runnable() {
          @Override
          public void run() {
            indicatorView.setEnabled(false);
          }
        });
      }
      SimpleMediaPayer.pause();
    } else {
      if (indicatorView != null) {
        indicatorView.post(new Runnable() {
          @Override
          public void run() {
            indicatorView.setEnabled(false);
          }
        });
      }
      // The position is always 0 here. Two calls with the same URL resume one instance, and a
      // different URL stops the old one and replaces it.
      SimpleMediaPayer.playMusic(0, audioUrl, new SimpleMediaPayer.OnSimpleMediaPayerListener() {
        @Override
        public void onPlayFirst(int position) {
          // Unlike the first overload, every product id is counted, with no "rec_rbt_id"
          // exclusion.
          ListenApp.instance().getPreviewPlayCountManager().addPlayCount(productId);
        }

        @Override
        public void onPlay(int position) {
          UiUtils.log("SimpleMediaPlayerUiController", "onPlay()");
          playButton.post(new Runnable() {
            @Override
            public void run() {
              playButton.setChecked(true);
            }
          });
          if (indicatorView != null) {
            indicatorView.post(new Runnable() {
              @Override
              public void run() {
                indicatorView.setEnabled(false);
              }
            });
          }
        }

        @Override
        public void onPause(int position) {
          UiUtils.log("SimpleMediaPlayerUiController", "onPause()");
          playButton.post(new Runnable() {
            @Override
            public void run() {
              playButton.setChecked(false);
            }
          });
          if (indicatorView != null) {
            indicatorView.post(new Runnable() {
              @Override
              public void run() {
                indicatorView.setEnabled(false);
              }
            });
          }
        }

        @Override
        public void onCompletion(int position) {
          UiUtils.log("SimpleMediaPlayerUiController", "onCompletion()");
          playButton.post(new Runnable() {
            @Override
            public void run() {
              playButton.setChecked(false);
            }
          });
          if (indicatorView != null) {
            indicatorView.post(new Runnable() {
              @Override
              public void run() {
                indicatorView.setEnabled(false);
              }
            });
          }
        }

        // An error unchecks the button so the next tap requests playback again.
        @Override
        public void onError(int position) {
          UiUtils.log("SimpleMediaPlayerUiController", "onError()");
          playButton.post(new Runnable() {
            @Override
            public void run() {
              playButton.setChecked(false);
            }
          });
          if (indicatorView != null) {
            indicatorView.post(new Runnable() {
              @Override
              public void run() {
                indicatorView.setEnabled(false);
              }
            });
          }
        }
      });
    }
  }

  public interface OnDataChanged {
    void onDataChanged();
  }
}
