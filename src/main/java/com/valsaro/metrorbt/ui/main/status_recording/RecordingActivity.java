/*
 * Runs a popup screen that records a short voice clip, plays it back, uploads it as a user-made
 * status tone, and lets the user pick how long the status stays on. onCreate reads the intent to
 * learn whether a recording already exists, builds the mic/play, save, message and start panels,
 * and starts a polling runnable. Every 300 ms that runnable refreshes the timers and progress bars
 * from the shared flags mIsRecording and mIsPlay. Recording goes through recordStart, recordPause
 * (repeatable) and recordStop; recordStop prepares a MediaPlayer through initReview and shows the
 * save panel. Saving uploads the same micOn.amr file, and close stops any active recording or
 * playback.
 */
package com.valsaro.metrorbt.ui.main.status_recording;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.valsaro.metrorbt.ListenApp;
import com.valsaro.metrorbt.ListenAppConfig;
import com.valsaro.metrorbt.R;
import com.valsaro.metrorbt.domain.components.status_manager.IStatusManager;
import com.valsaro.metrorbt.domain.components.status_manager.IStatusManagerCallback;
import com.valsaro.metrorbt.domain.components.status_manager.StatusManagerError;
import com.valsaro.metrorbt.domain.components.status_manager.StatusManagerRequest;
import com.valsaro.metrorbt.domain.model.rbt.IPurchasedRbt;
import com.valsaro.metrorbt.domain.model.rbt.IPurchasedRbtList;
import com.valsaro.metrorbt.domain.model.rbt.RbtType;
import com.valsaro.metrorbt.domain.model.status.IStatus;
import com.valsaro.metrorbt.foundation.activity.BaseFragmentActivity;
import com.valsaro.metrorbt.foundation.audioRecorder.AudioRecorder;
import com.valsaro.metrorbt.ui.common.DialogGenericError;
import com.valsaro.metrorbt.ui.common.DialogProgress;
import com.valsaro.metrorbt.ui.common.DialogTokenExpire;
import com.valsaro.metrorbt.ui.common.GAUtils;
import com.valsaro.metrorbt.ui.common.UiUtils;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class RecordingActivity extends BaseFragmentActivity {
    /**
     * Intent extra keys read by parseIntent: one says a recording already exists, the other gives
     * the id of that recorded status.
     */
    public final static String INTENT_ITEM_IS_RECORDED = "INTENT_ITEM_IS_RECORDED";
    public final static String INTENT_ITEM_RECORDED_STATUS_ID = "INTENT_ITEM_RECORDED_STATUS_ID";

    /**
     * Static flag set true in onCreate and false in close, so other code can check whether this
     * popup is open.
     */
    public static boolean mIsShow = false;

    private ViewGroup mRootView;
    /**
     * Set from inflate with a non-null parent, so it refers to mRootView itself and findViewById
     * on it searches the whole popup.
     */
    private View mContentView;

    private ViewGroup mViewMic;
    private ViewGroup mViewPlay;
    private ViewGroup mViewSave;
    private ViewGroup mViewMsg;
    private ViewGroup mViewStart;

    private Button mBtnClose;
    private Button mBtnRec;
    private Button mBtnDone;
    private Button mBtnPlay;
    private Button mBtnReRec;
    private Button mBtnSave;
    private Button mBtnMsgOk;
    private Button mBtnCancel;
    private Button mBtnStart;
    private TextView mTvInfo;
    private SeekBar mSbProgress;
    private ProgressBar mSbRecProgress;
    private SeekBar mSbDurationResetSelector;
    private TextView mTvPlayTime;
    private TextView mTvRemainTime;
    private TextView mTvMsg;

    /**
     * Writes to mActiveRecordFileName and is rebuilt by initRecord on every re-record.
     */
    private AudioRecorder mRecorder;

    private String mRecPath;
    private String mActiveRecordFileName;
    /**
     * mIsRecorded comes from the intent and means a saved recording exists. mIsRecording and
     * mIsPlay drive both the toggle buttons and the polling runnable.
     */
    private Boolean mIsRecorded = false;
    private Boolean mIsRecording = false;
    private Boolean mIsPlay = false;
    private Boolean mIsSaveOk = false;

    /**
     * Milliseconds of audio already captured in earlier segments, measured from the file after
     * each pause. The runnable adds the live time since mRecStartTime on top of it.
     */
    private long mRecTime;
    /**
     * Zero means no segment has started since initRecord, and recordStart then deletes the old
     * file. Any other value is the wall-clock start of the current segment.
     */
    private long mRecStartTime;
    /**
     * Limit in milliseconds, used as the recording progress bar maximum; the runnable stops
     * recording at 29.7 s, just below it.
     */
    private final int mMaxRecordTime = 30 * 1000;
    private int mRecordStartCount = 0;

    private IStatus mRecordedStatus;

    /**
     * Index into R.array.durationLevel, set by moveToSeekPosition. It stays 0 if the user never
     * moves the selector.
     */
    private int mStatusDurationLevel;

    private MediaPlayer mMediaPlayer;

    /**
     * Bound to the main thread, where onCreate creates it, so the polling runnable it reschedules
     * can touch views directly.
     */
    private Handler mHandler = new Handler();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // All state flags are reset here because mIsShow is static and the Boolean fields may
        // otherwise carry values into a fresh run.
        mIsShow = true;
        mIsRecorded = false;
        mIsRecording = false;
        mIsPlay = false;
        mIsSaveOk = false;

        // The path ends with a slash, so file names such as micOn.amr are appended directly.
        mRecPath = UiUtils.getFilePath(this) + "/Listen/Record/";

        // Must run before the init methods, because initMicAndPlayView and initStartView branch on
        // mIsRecorded and mRecordedStatus.
        parseIntent();
        finishIfListenAppNotInitialized();

        // requestWindowFeature only works before setContentView, so the title bar is removed
        // before initContentView runs.
        initTitleBar();
        initContentView();
        initMicAndPlayView();
        initSaveView();
        initMsgView();
        initStartView();
        initRecord();

        // Runs once now; the runnable then reschedules itself every 300 ms through mHandler.
        mRunnable.run();

        // Clears the request to turn the status on. Only the Start button in the start panel sets
        // it back to true.
        ListenAppConfig.Preference.STATUS_UGC_PLEASE_STATUS_ON.setValue(false);

        GAUtils.sendEventToGA(this, "Status", "Ugc", "Access", null, null);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private void parseIntent() {
        Intent intent = getIntent();
        if (intent == null) {
            return;
        }

        // hasExtra guards keep the defaults from onCreate (false and null) when the caller omits
        // an extra.
        if (intent.hasExtra(INTENT_ITEM_IS_RECORDED)) {
            mIsRecorded = intent.getBooleanExtra(INTENT_ITEM_IS_RECORDED, false);
        }

        String recordedStatusId = null;
        if (intent.hasExtra(INTENT_ITEM_RECORDED_STATUS_ID)) {
            recordedStatusId = intent.getStringExtra(INTENT_ITEM_RECORDED_STATUS_ID);
        }

        // The status is looked up in the status manager's favorite list that includes user-made
        // entries. If no entry matches the id, the result depends on findStatusById.
        mRecordedStatus = null;
        if (recordedStatusId != null) {
            mRecordedStatus = ListenApp.instance().statusManager().getFavoriteStatusWithUgcList()
                    .findStatusById(recordedStatusId);
        }
    }

    /**
     * Removes the title bar because the screen is shown as a popup.
     */
    private void initTitleBar() {
        // 타이틀바 제거 (popup)
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    private void initContentView() {
        // A default layout wraps the popup content; its root is what becomes the content view.
        mRootView = (ViewGroup) getLayoutInflater().inflate(R.layout.layout_default_view, null);
        mContentView = getLayoutInflater().inflate(R.layout.activity_recording_popup, mRootView);
        setContentView(mRootView);
    }

    private void initMicAndPlayView() {
        mViewMic = (ViewGroup) mContentView.findViewById(R.id.layout_mic);
        mBtnClose = (Button) mViewMic.findViewById(R.id.btnClose);
        mBtnRec = (Button) mViewMic.findViewById(R.id.btnRec);
        mBtnDone = (Button) mViewMic.findViewById(R.id.btnDone);
        mTvInfo = (TextView) mViewMic.findViewById(R.id.tvInfo);

        mViewPlay = (ViewGroup) mContentView.findViewById(R.id.layout_play);
        mBtnPlay = (Button) mViewPlay.findViewById(R.id.btnPlay);
        mSbProgress = (SeekBar) mViewPlay.findViewById(R.id.sbProgress);
        mSbRecProgress = (SeekBar) mViewPlay.findViewById(R.id.sbRecProgress);
        mTvPlayTime = (TextView) mViewPlay.findViewById(R.id.tvPlayTime);
        mTvRemainTime = (TextView) mViewPlay.findViewById(R.id.tvRemainTime);

        mBtnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                close();
            }
        });

        // In this branch the code expects mRecordedStatus to be set, since its id is read to find
        // the purchase record.
        if (mIsRecorded) {
            // view 설정
            mBtnRec.setVisibility(View.GONE);
            // From here on mBtnRec points at the re-record button, so the click listener set below
            // attaches to it and not to btnRec.
            mBtnRec = (Button) mViewMic.findViewById(R.id.btnReRec);
            mBtnRec.setVisibility(View.VISIBLE);

            String recordedDate = null;
            IPurchasedRbtList purchasedRbtList = ListenApp.instance().store().getPurchasedStatusRbts();
            if (purchasedRbtList != null) {
                IPurchasedRbt purchasedRbt = purchasedRbtList.findPurchasedRbtById(RbtType.Ugc, mRecordedStatus.getId());
                if (purchasedRbt != null) {
                    Date purchasedDate = purchasedRbt.getPurchasedDate();
                    if (purchasedDate != null) {
                        // The purchase date is turned into a string with the same resource pattern
                        // used for STATUS_UGC_LAST_SAVE_DATE, so both dates can be compared below.
                        SimpleDateFormat date = new SimpleDateFormat(getString(R.string.recording_popup_info_recorded_date_foramt));
                        recordedDate = date.format(purchasedDate);
                    }
                }
            }

            String recorded = getString(R.string.recording_popup_info_recorded);
            String strRecordedDate;

            if (recordedDate != null) {
                strRecordedDate = String.format(getString(R.string.recording_popup_info_recorded_date), recordedDate);

                // prefer the locally saved date when it is later than the purchased date
                try {
                    // Both strings are parsed back with that same pattern. For example, if the
                    // purchase shows an earlier day than the saved preference, compareTo is
                    // negative and the preference date is displayed instead.
                    Date postpaidRecordedDate = new SimpleDateFormat(getString(R.string.recording_popup_info_recorded_date_foramt)).parse(recordedDate);
                    String prepaidRecordedDate = ListenAppConfig.Preference.STATUS_UGC_LAST_SAVE_DATE.getValue();
                    if ( prepaidRecordedDate != null ) {
                        boolean isPostpaidRecordedDateBeforePrepaidRecordedDate = (postpaidRecordedDate.compareTo(new SimpleDateFormat(getString(R.string.recording_popup_info_recorded_date_foramt)).parse(prepaidRecordedDate)) < 0 );
                        if (isPostpaidRecordedDateBeforePrepaidRecordedDate) {
                            strRecordedDate = String.format(getString(R.string.recording_popup_info_recorded_date), prepaidRecordedDate);
                        }
                    }
                } catch (Exception ex) {
                }
            } else {
                // When there is no purchase date, the locally saved date is shown as it is,
                // including when that preference has no value.
                strRecordedDate = String.format(getString(R.string.recording_popup_info_recorded_date), ListenAppConfig.Preference.STATUS_UGC_LAST_SAVE_DATE.getValue());
            }

            mTvInfo.setText(recorded + "\n" + strRecordedDate);

            // review 초기화
            initReview();
        } else {
            mTvInfo.setText(R.string.recording_popup_info_record);
        }

        // One button toggles between pause and start; mIsRecording becomes true only once the
        // recorder reports it started.
        mBtnRec.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mIsRecording) {
                    recordPause();
                } else {
                    recordStart();
                }
            }
        });

        // Done stays disabled until recordPause has measured the recorded length.
        mBtnDone.setEnabled(false);
        mBtnDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                recordStop();
            }
        });

        mBtnPlay.setEnabled(false);
        // Play is usable at once only when a previous recording exists and initReview has prepared
        // it.
        if (mIsRecorded) {
            mBtnPlay.setEnabled(true);
        }

        mBtnPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mIsPlay) {
                    reviewPause();
                } else {
                    reviewStart();
                }
            }
        });
    }

    private void initSaveView() {
        mViewSave = (ViewGroup) mContentView.findViewById(R.id.layout_save);
        mBtnReRec = (Button) mViewSave.findViewById(R.id.btnReRecord);
        mBtnSave = (Button) mViewSave.findViewById(R.id.btnSave);

        mViewSave.setVisibility(View.GONE);

        // Hides the save panel and resets recorder, buttons and bars for a fresh take.
        mBtnReRec.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mViewSave.setVisibility(View.GONE);
                rerecord();
            }
        });

        mBtnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If there is no status manager the tap does nothing and no progress dialog
                // appears.
                IStatusManager statusManager = ListenApp.instance().statusManager();
                if (statusManager == null) {
                    return;
                }

                final DialogProgress dialog = DialogProgress.createAndShowDialogWithMessage(mRootView.getContext(), R.string.common_indicator_please_wait_msg);

                // Uploads the same file that initRecord sets as mActiveRecordFileName, so the
                // latest take is what gets sent.
                statusManager.uploadUgcRbt(mRecPath + "micOn.amr", new IStatusManagerCallback() {
                    @Override
                    public void onComplete(StatusManagerRequest request, StatusManagerError error) {
                        if (error == StatusManagerError.NONE) {
                            // Stores today's date in the same pattern that initMicAndPlayView
                            // later parses and compares against the purchase date.
                            SimpleDateFormat format = new SimpleDateFormat(getString(R.string.recording_popup_info_recorded_date_foramt));
                            String dateString = format.format(new Date());
                            ListenAppConfig.Preference.STATUS_UGC_LAST_SAVE_DATE.setValue(dateString);

                            // refresh
                            statusManager.getStatusProfile(new IStatusManagerCallback() {
                                @Override
                                public void onComplete(StatusManagerRequest request, StatusManagerError error) {
                                    dialog.hide();
                                }
                            });

                            // The message panel is shown right away, without waiting for the
                            // refresh.
                            mIsSaveOk = true;
                            mViewSave.setVisibility(View.GONE);
                            mViewMsg.setVisibility(View.VISIBLE);

                        } else if (error == StatusManagerError.INVALID_TOKEN) {
                            dialog.hide();
                            DialogTokenExpire.show(mRootView.getContext());

                        } else if (error == StatusManagerError.INVALID_SUBSCRIPTION_STATUS) {
                            dialog.hide();
                            DialogGenericError.show(mRootView.getContext(), error.toString());

                        } else {
                            dialog.hide();
                            DialogGenericError.show(mRootView.getContext(), error.toString());
                        }
                    }
                });
            }
        });
    }

    private void initMsgView() {
        mViewMsg = (ViewGroup) mContentView.findViewById(R.id.layout_msg);
        mTvMsg = (TextView) mViewMsg.findViewById(R.id.tvMsg);
        mBtnMsgOk = (Button) mViewMsg.findViewById(R.id.btnMsgOk);

        // Hidden until an upload succeeds; its OK button simply closes the popup.
        mViewMsg.setVisibility(View.GONE);

        mTvMsg.setText(R.string.recording_popup_msg);

        mBtnMsgOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                close();
            }
        });
    }

    private void initStartView() {
        mViewStart = (ViewGroup) mContentView.findViewById(R.id.layout_start);
        mSbDurationResetSelector = (SeekBar) mViewStart.findViewById(R.id.sbDurationResetSelector);
        mBtnCancel = (Button) mViewStart.findViewById(R.id.btnCancel);
        mBtnStart = (Button) mViewStart.findViewById(R.id.btnStart);

        // Only the end of a drag is handled: moveToSeekPosition snaps the thumb to a fixed stop
        // and records the chosen level.
        mSbDurationResetSelector.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                moveToSeekPosition(seekBar);
            }
        });

        mBtnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                close();
            }
        });

        mBtnStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The chosen level indexes this string array, so mStatusDurationLevel must stay
                // below the array length.
                String[] durationLevels = getResources().getStringArray(R.array.durationLevel);
                String durationValue = durationLevels[mStatusDurationLevel];

                int duration;
                if (durationLevels.length - 1 == mStatusDurationLevel) {
                    // the last level is stored as 0
                    duration = 0;
                } else {
                    // Other levels parse the entry as a number and multiply it by 60, truncating.
                    // For example, an entry "1.5" stores 90.
                    duration = (int) (Float.parseFloat(durationValue) * 60);
                }

                // Asks for the status to be turned on with the chosen duration, which is kept in
                // preferences before the popup closes.
                ListenAppConfig.Preference.STATUS_UGC_PLEASE_STATUS_ON.setValue(true);
                ListenAppConfig.Preference.STATUS_UGC_STATUS_ON_DURATION.setValue(duration);

                close();
            }
        });

        // The duration selector appears only when a recording already exists; recordStart hides it
        // when a new take begins.
        if (mIsRecorded) {
            mViewStart.setVisibility(View.VISIBLE);
        } else {
            mViewStart.setVisibility(View.GONE);
        }
    }

    private void initRecord() {
        // mkdirs also creates the missing parent folders under the app file path.
        if (!new File(mRecPath).exists()) {
            new File(mRecPath).mkdirs();
        }

        mActiveRecordFileName = mRecPath + "micOn.amr";
        mRecorder = AudioRecorder.build(getApplicationContext(), mActiveRecordFileName);
        // Zeroing both times makes the next recordStart treat the take as new and delete the old
        // file.
        mRecTime = 0L;
        mRecStartTime = 0L;
    }

    private void recordStart() {
        GAUtils.sendEventToGA(this, "Status", "Ugc", "Recording", null, null);

        // The button stays disabled until 700 ms after the recorder reports it started, which
        // blocks double taps while it starts up.
        mBtnRec.setEnabled(false);
        // Clearing the server status makes initReview play the local file from now on.
        mRecordedStatus = null;

        // Only the first segment of a take deletes the file and resets the UI. Later starts after
        // a pause keep the file and the accumulated mRecTime.
        if (mRecStartTime == 0L) {
            new File(mActiveRecordFileName).delete();

            mTvInfo.setText(R.string.recording_popup_info_record);

            mViewStart.setVisibility(View.GONE);
            mSbRecProgress.setVisibility(View.VISIBLE);
            mSbProgress.setVisibility(View.GONE);

            // The bar counts milliseconds up to 30000, the same units the runnable uses for
            // progress.
            mSbRecProgress.setMax(mMaxRecordTime);
        }

        // Playback is stopped so the player and the recorder are not running at the same time.
        if (mIsPlay) {
            reviewStop();
        }

        // While mIsRecorded is true, each start switches mBtnRec back to the plain record button
        // and gives it a new toggle listener, because the re-record button was hidden.
        if (mIsRecorded) {
            mBtnRec.setVisibility(View.GONE);
            mBtnRec = (Button) mViewMic.findViewById(R.id.btnRec);
            mBtnRec.setVisibility(View.VISIBLE);
            mBtnRec.setEnabled(false);
            mBtnRec.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mIsRecording) {
                        recordPause();
                    } else {
                        recordStart();
                    }
                }
            });
        }

        // Continues the bar from the length already recorded; for example, after 12 s of earlier
        // segments it starts at 12000.
        mSbRecProgress.setProgress((int) mRecTime);

        mRecorder.start(new AudioRecorder.OnStartListener() {
            @Override
            public void onStarted() {
                // The live elapsed time counts from here, after the recorder is ready, not from
                // the tap.
                mRecStartTime = System.currentTimeMillis();
                mIsRecording = true;
                mRecordStartCount++;

                // Done and Play are locked while capturing and are unlocked again by recordPause
                // and recordStop.
                mBtnDone.setEnabled(false);
                mBtnPlay.setEnabled(false);

                // show preparing recording ui
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mBtnRec.setSelected(true);
                        mBtnRec.setEnabled(true);
                    }
                }, 700);
            }

            @Override
            public void onException(Exception e) {

            }
        });
    }

    private void recordPause() {
        mBtnRec.setEnabled(false);
        // Cleared before the asynchronous pause, so the runnable stops advancing the timer at
        // once.
        mIsRecording = false;

        mRecorder.pause(new AudioRecorder.OnPauseListener() {
            @Override
            public void onPaused(String activeRecordFileName) {
                mBtnRec.setSelected(false);
                // After a 700 ms delay, the file's real length is read with a throwaway
                // MediaPlayer. That value replaces the estimate, so the next segment adds to an
                // exact total.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            MediaPlayer mp = new MediaPlayer();
                            mp.setDataSource(mRecPath + "micOn.amr");
                            mp.prepare();
                            // getDuration gives the whole file in milliseconds, covering every
                            // segment so far and not just this one.
                            mRecTime = mp.getDuration();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                        // enable done only after mRecTime is set
                        mBtnDone.setEnabled(true);

                        // release busy state of record button
                        mBtnRec.setEnabled(true);
                    }
                }, 700);
            }

            @Override
            public void onException(Exception e) {
                // If the pause fails, the state is restored so the button keeps acting as a pause
                // toggle.
                e.printStackTrace();
                mIsRecording = true;
                mBtnRec.setEnabled(true);
            }
        });
    }

    private void recordStop() {
        // Called from the Done button, from the runnable's time limit and from close.
        GAUtils.sendEventToGA(this, "Status", "Ugc", "Save", null, null);

        mTvInfo.setText(R.string.recording_popup_info_play);

        // While still recording, initReview must wait for the pause callback so that the player
        // opens a finished file. Otherwise the file is already closed and review is prepared at
        // once.
        if (mIsRecording) {
            mRecorder.pause(new AudioRecorder.OnPauseListener() {
                @Override
                public void onPaused(String activeRecordFileName) {
                    initReview();
                }

                @Override
                public void onException(Exception e) {

                }
            });
            // Set right after requesting the pause, so the runnable cannot call recordStop a
            // second time before the callback arrives.
            mIsRecording = false;
        } else {
            initReview();
        }

        mTvPlayTime.setText(R.string.recording_popup_play_progress_default_value);
        mTvRemainTime.setText(R.string.recording_popup_play_progress_max_value);

        mBtnRec.setSelected(false);
        mBtnRec.setEnabled(false);
        mBtnDone.setEnabled(false);
        mBtnPlay.setEnabled(true);

        // Swaps the recording bar for the playback bar, both reset to 0, ready for review.
        mSbRecProgress.setProgress(0);
        mSbRecProgress.setVisibility(View.GONE);
        mSbProgress.setProgress(0);
        mSbProgress.setVisibility(View.VISIBLE);

        mViewSave.setVisibility(View.VISIBLE);
    }

    private void rerecord() {
        // Builds a new recorder and zeroes the times, so the next start deletes the old take.
        initRecord();

        mTvInfo.setText(R.string.recording_popup_info_record);
        mBtnRec.setSelected(false);
        mBtnRec.setEnabled(true);
        mBtnDone.setEnabled(false);
        mBtnPlay.setEnabled(false);

        // reviewStop returns early if no player was ever prepared.
        reviewStop();

        mSbRecProgress.setVisibility(View.VISIBLE);
        mSbProgress.setVisibility(View.GONE);
        mSbRecProgress.setProgress(0);
        mSbProgress.setProgress(0);

        mTvPlayTime.setText(R.string.recording_popup_play_progress_default_value);
        mTvRemainTime.setText(R.string.recording_popup_play_progress_max_value);
    }

    private void initReview() {
        try {
            // A new player replaces any earlier one each time review is prepared.
            mMediaPlayer = new MediaPlayer();

            if (mRecordedStatus != null) {
                // A remote audio URL is prepared with the same blocking prepare call as the local
                // file.
                mMediaPlayer.setDataSource(mRecordedStatus.getRbt().getAudioUrl());
            } else {
                mMediaPlayer.setDataSource(mRecPath + "micOn.amr");
            }

            mMediaPlayer.setLooping(false);
            // prepare is synchronous, so getDuration is valid when reviewStart sets the bar
            // maximum.
            mMediaPlayer.prepare();
            mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    // Player 파일 재생 완료 시 동작
                    reviewStop();
                }
            });
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void reviewStart() {
        try {
            mBtnPlay.setSelected(true);

            mSbRecProgress.setVisibility(View.GONE);
            mSbProgress.setVisibility(View.VISIBLE);
            // The bar maximum is the track length in milliseconds, matching the positions the
            // runnable writes.
            mSbProgress.setMax(mMediaPlayer.getDuration());
            mSbProgress.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                    if (mMediaPlayer != null) {
                        // Seeks only on user drags. The runnable's own setProgress calls report
                        // fromUser as false and so do not cause seeks.
                        if (b) {
                            mMediaPlayer.seekTo(i);
                        }
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {

                }
            });

            mIsPlay = true;
            mMediaPlayer.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void reviewPause() {
        // Pausing keeps the position, so the next reviewStart resumes from where it stopped.
        mIsPlay = false;
        mBtnPlay.setSelected(false);
        mMediaPlayer.pause();
    }

    private void reviewStop() {
        if (mMediaPlayer == null) {
            return;
        }

        mIsPlay = false;
        mBtnPlay.setSelected(false);

        // The player is stopped only if more than 500 ms remain. For example, with a length of
        // 10000 and a position of 9800 the gap is 200, so a finished or nearly finished track is
        // left as is and only the UI is reset.
        if (mMediaPlayer.getDuration() - mMediaPlayer.getCurrentPosition() > 500) {
            if (mMediaPlayer.isPlaying()) {
                mMediaPlayer.stop();
            }
        }

        mSbProgress.setProgress(0);
        mTvPlayTime.setText(R.string.recording_popup_play_progress_default_value);
        mTvRemainTime.setText(R.string.recording_popup_play_progress_max_value);
    }

    private Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
            float duration;
            float currDuration;

            if (mIsPlay) {
                // While playing, the left label shows the current position and the right label the
                // total length, both in seconds.
                currDuration = mMediaPlayer.getCurrentPosition();
                duration = mMediaPlayer.getDuration();

                mSbProgress.setProgress((int) currDuration);
                mTvPlayTime.setText(String.format(getString(R.string.recording_popup_play_progress_current_value), currDuration / 1000f));
                mTvRemainTime.setText(String.format(getString(R.string.recording_popup_play_progress_recording_value), duration / 1000f));
            }

            if (mIsRecording) {
                // The elapsed time is the earlier segments plus the live time since this segment
                // started. For example, with mRecTime 20000 and 9800 ms elapsed, duration is
                // 29800.
                duration = mRecTime + (System.currentTimeMillis() - mRecStartTime);

                mTvPlayTime.setText(String.format(getString(R.string.recording_popup_play_progress_current_value), duration / 1000f));
                mTvRemainTime.setText(String.format(getString(R.string.recording_popup_play_progress_recording_value), duration / 1000f));
                mSbRecProgress.setProgress((int) duration);

                // In that example 29.8 is above 29.7, so recording stops. The 0.3 s margin is one
                // polling tick, so it stops before the 30 s bar maximum.
                if (duration / 1000f > 29.7) {
                    // max
                    recordStop();
                }
            }

            // Reschedules itself, so the screen updates about every 300 ms.
            mHandler.postDelayed(this, 300);
        }
    };

    private void moveToSeekPosition(SeekBar seekBar) {
        // Snaps the raw value to one of six stops from R.array.status_duration_bar_position. In
        // effect, values below 18 give level 0, 18 to 35 give level 1, 36 to 53 give level 2, 54
        // to 71 give level 3, 72 to 89 give level 4, and 90 or more give level 5.
        int seekValue = seekBar.getProgress();
        int[] durationBarPosition = getResources().getIntArray(R.array.status_duration_bar_position);
        if (seekValue < 9 * 2) {
            if (seekValue < 9 * 3) {
                mStatusDurationLevel = 0;
                seekBar.setProgress(durationBarPosition[0]);
            } else {
                mStatusDurationLevel = 1;
                seekBar.setProgress(durationBarPosition[1]);
            }
        } else if (seekValue < 9 * 4) {
            if (seekValue < 9 * 5) {
                mStatusDurationLevel = 1;
                seekBar.setProgress(durationBarPosition[1]);
            } else {
                mStatusDurationLevel = 2;
                seekBar.setProgress(durationBarPosition[2]);
            }
        } else if (seekValue < 9 * 6) {
            if (seekValue < 9 * 7) {
                mStatusDurationLevel = 2;
                seekBar.setProgress(durationBarPosition[2]);
            } else {
                mStatusDurationLevel = 3;
                seekBar.setProgress(durationBarPosition[3]);
            }
        } else if (seekValue < 9 * 8) {
            if (seekValue < 9 * 9) {
                mStatusDurationLevel = 3;
                seekBar.setProgress(durationBarPosition[3]);
            } else {
                mStatusDurationLevel = 4;
                seekBar.setProgress(durationBarPosition[4]);
            }
        } else if (seekValue < 9 * 10) {
            mStatusDurationLevel = 4;
            seekBar.setProgress(durationBarPosition[4]);
        } else {
            // max
            mStatusDurationLevel = 5;
            seekBar.setProgress(durationBarPosition[5]);
        }
    }

    @Override
    public void onBackPressed() {
        close();
    }

    @Override
    public void close() {
        // The base close runs first; the active recording or playback is stopped after it and
        // mIsShow is cleared.
        super.close();

        mIsShow = false;

        if (mIsRecording) {
            // recordStop also pauses the recorder and shows the save panel, the same as pressing
            // Done.
            recordStop();
        }

        if (mIsPlay) {
            reviewStop();
        }
    }
}
