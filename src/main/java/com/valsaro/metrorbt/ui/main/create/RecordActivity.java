/*
 * Records a voice take of up to 30 seconds into a private work folder and lets the user preview it
 * over optional looping background music. It then names the take and saves it as a user-made tone.
 * The RecStatus state machine decides what the single action button does, and a 300 ms handler
 * ticker reads that state to update the timer and progress bar and to stop recording or preview
 * near 30 s. Saving is a strict chain of callbacks: upload the raw take, build SSML that mixes it
 * with the chosen music, synthesize it, write the decoded audio to upload.mp3, upload that as the
 * tone, refresh the status profile, then show the success dialog. The progress dialog is shown
 * before the chain starts and hidden on each failure branch and on completion.
 */
package com.valsaro.metrorbt.ui.main.create;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import com.valsaro.metrorbt.ListenApp;
import com.valsaro.metrorbt.ListenAppConfig;
import com.valsaro.metrorbt.R;
import com.valsaro.metrorbt.domain.components.status_manager.IStatusManager;
import com.valsaro.metrorbt.domain.components.status_manager.IStatusManagerCallback;
import com.valsaro.metrorbt.domain.components.status_manager.StatusManagerError;
import com.valsaro.metrorbt.domain.components.status_manager.StatusManagerRequest;
import com.valsaro.metrorbt.domain.components.store.IStore;
import com.valsaro.metrorbt.domain.components.store.IStoreCallback;
import com.valsaro.metrorbt.domain.components.store.IStoreResultCallback;
import com.valsaro.metrorbt.domain.components.store.StoreError;
import com.valsaro.metrorbt.domain.components.store.StoreRequest;
import com.valsaro.metrorbt.domain.model.rbt.IPurchasedRbt;
import com.valsaro.metrorbt.domain.model.rbt.IPurchasedRbtList;
import com.valsaro.metrorbt.domain.model.studioBackgroundMusic.IStudioBackgroundMusic;
import com.valsaro.metrorbt.domain.model.studioBackgroundMusic.impl.StudioBackgroundMusic;
import com.valsaro.metrorbt.foundation.activity.BaseActivity;
import com.valsaro.metrorbt.foundation.audioRecorder.AudioRecorder;
import com.valsaro.metrorbt.ui.common.DialogGenericError;
import com.valsaro.metrorbt.ui.common.DialogProgress;
import com.valsaro.metrorbt.ui.common.DialogTokenExpire;
import com.valsaro.metrorbt.ui.common.GAUtils;
import com.valsaro.metrorbt.ui.common.SimpleMediaPayer;
import com.valsaro.metrorbt.ui.common.SimpleMediaPlayerUiController;
import com.valsaro.metrorbt.ui.common.UiUtils;
import com.valsaro.metrorbt.ui.tts.GCPTtsController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * Keeps all recording, preview and save state in fields shared by the click handlers, the ticker
 * and the asynchronous store and synthesis callbacks, so each of these reads the current values,
 * not values captured earlier.
 */
public class RecordActivity extends BaseActivity {

    /**
     * WAITING_REC means no take yet, RECORDING means capture is running, END_RECORDING follows a
     * stop, and PREVIEW_PLAYING and STOP_PREVIEW cover playback; END_RECORDING and STOP_PREVIEW
     * behave alike for the action button and the status text.
     */
    public enum RecStatus {
        WAITING_REC, RECORDING, END_RECORDING, PREVIEW_PLAYING, STOP_PREVIEW
    }

    /**
     * Used as the log tag when setRecStatus logs each state change.
     */
    public static final String TAG = "RecordingActivity";

    /**
     * Limit in milliseconds, also used as the progress bar maximum so progress can be set straight
     * from elapsed milliseconds, e.g. 15000 fills half the bar.
     */
    private final int mMaxRecordTime = 30000;

    /**
     * Take file name inside mWorkPath; the recorder writes it, and previewStartWithPlayer and
     * uploadTempRecFile read it from the same path.
     */
    private final String mRecFileName = "micOn.amr";

    /**
     * Matched in onActivityResult to recognise the result of the background music selector.
     */
    static final int REQUEST_CODE_RECORD_SELECT_BGM = 1063;

    ViewGroup mRootView;

    private Button mBtnBack;

    private Button mBtnReRecord;

    ToggleButton mBtnSelectedBgmPlay;

    ImageView mIvSelectedBgmProfile;

    TextView mTvSelectedBgmArtist;

    TextView mTvSelectedBgmTitle;

    TextView mTvSelectedBgmInitial;

    private ToggleButton mBtnAction;

    Button mBtnContinue;

    CardView mCvBgm;

    TextView mTvDuration;

    ProgressBar mPbDuration;

    private TextView mTvStatusMessage;

    private TextView mTvRecordDurationInfo;

    private TextView mTvRecordingInfo;

    ViewGroup mRlBgmSetting;

    /**
     * Ends with a slash, so file names are appended directly, as in mWorkPath + mRecFileName.
     */
    private String mWorkPath;

    /**
     * Replaced by a new recorder on every initRecord call, always for the same file path.
     */
    private AudioRecorder mRecorder;

    /**
     * Set only by updateBgm; initView seeds it with the "no_music" placeholder, so it is non-null
     * from then on, and the id "no_music" means no background track.
     */
    IStudioBackgroundMusic mSelectedBgmContent;

    /**
     * Written only through setRecStatus and read by the action button, the ticker and the player
     * callbacks.
     */
    private RecStatus mRecStatus;

    /**
     * Null unless a preview with music is running; previewStop and previewStartWithPlayer release
     * it and set it back to null.
     */
    private MediaPlayer mMediaPlayerForBgm;

    /**
     * Plays the recorded take during preview; released and nulled by the same two methods as the
     * music player.
     */
    private MediaPlayer mMediaPlayer;

    /**
     * Wall-clock milliseconds when the recorder reported it had started; initRecord resets it to
     * 0.
     */
    private long mRecStartTime;

    private SimpleMediaPlayerUiController mSimpleMediaPlayerUiController;

    private GCPTtsController mGCPTtsController;

    /**
     * Wall-clock milliseconds when preview playback started; the ticker measures preview time from
     * it.
     */
    private long mPreviewStartTime;

    /**
     * Set by the naming dialog just before the save chain starts and read in saveAndFinish when
     * the tone is uploaded.
     */
    private String mSaveUgcTitle;

    /**
     * One progress dialog, shown before the save chain and hidden on every error path and on
     * success.
     */
    DialogProgress mDialogProgress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mDialogProgress = DialogProgress.createDialogWithMessage(this, R.string.common_indicator_please_wait_msg);
        // Every take and synthesized file lives in this folder, which initRecord empties on each
        // reset.
        mWorkPath = UiUtils.getFilePath(this) + "/Listen/Record/";

        // Order matters: views must be inflated before the title bar and view setup look them up,
        // and initView must run before initRecord, which changes views found in initView.
        initContentView();
        initTitleBar();
        initView();
        initRecord();
        initTts();

        // Starts the 300 ms ticker by hand. Each run reposts itself until onBackPressed or
        // onDestroy removes it, so it keeps running for the life of the screen and drives the duration
        // display and the auto-stops.
        mRunnable.run();

        // Created after initView because the seed call updateBgm("no_music") does not touch it;
        // any updateBgm with a real music id needs it to exist already.
        mSimpleMediaPlayerUiController = new SimpleMediaPlayerUiController(new SimpleMediaPlayerUiController.OnDataChanged() {

            @Override
            public void onDataChanged() {
                // Re-applies the current selection, which resyncs the music play button's checked
                // state with the shared player.
                updateBgm(mSelectedBgmContent.getId());
            }
        });

        // When any permission is missing, the request is answered in onRequestPermissionsResult,
        // which either rebuilds the recorder or leaves the screen.
        checkRecordingPermission();

        // Sends the Create/Record/Access analytics event once for each time the screen is created.
        GAUtils.sendEventToGAForCreate(this, "Create", "Record", "Access", null, null);
    }

    void initContentView() {
        // Inflates the shared container, then inflates the title bar and the recording layout into
        // it, so both hang under mRootView.
        mRootView = (ViewGroup) getLayoutInflater().inflate(R.layout.layout_default_view, null);
        getLayoutInflater().inflate(R.layout.layout_title_bar_default, mRootView);
        getLayoutInflater().inflate(R.layout.activity_recording, mRootView);
        setContentView(mRootView);
    }

    private void initTitleBar() {

        TextView tvTitle = (TextView) findViewById(R.id.tv_title_bar_title);
        tvTitle.setText(getString(R.string.recording_activity_title));

        // This local variable hides the field of the same name; the field is set later in initView
        // to a different button (btnBack).
        Button mBtnBack = (Button) findViewById(R.id.btn_title_bar_back);
        mBtnBack.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // The cancelled result is set before onBackPressed so the caller sees
                // RESULT_CANCELED; any exception is only printed.
                try {
                    Intent result = new Intent();
                    setResult(RESULT_CANCELED, result);
                    onBackPressed();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        });
    }

    void initView() {
        mTvStatusMessage = (TextView) findViewById(R.id.tvStatusMessage);
        mTvRecordDurationInfo = (TextView) findViewById(R.id.tvRecordDurationInfo);
        mTvDuration = (TextView) findViewById(R.id.tvDuration);
        mPbDuration = (ProgressBar) findViewById(R.id.pbDuration);
        mTvRecordingInfo = (TextView) findViewById(R.id.tvRecordingInfo);
        mTvSelectedBgmTitle = (TextView) findViewById(R.id.tvSelectedBgmTitle);
        mTvSelectedBgmArtist = (TextView) findViewById(R.id.tvSelectedBgmArtist);
        mBtnSelectedBgmPlay = (ToggleButton) findViewById(R.id.btnPlay);
        mIvSelectedBgmProfile = (ImageView) findViewById(R.id.ivProfile);
        mTvSelectedBgmInitial = (TextView) findViewById(R.id.tvInitial);
        mBtnReRecord = (Button) findViewById(R.id.btnReRecord);
        // Re-record stops the shared player, releases both preview players, then initRecord
        // empties the folder and returns to WAITING_REC; previewStop briefly sets STOP_PREVIEW
        // before initRecord overrides it.
        mBtnReRecord.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SimpleMediaPayer.stop();
                previewStop();
                initRecord();
            }
        });
        // Tints the bar's indeterminate drawable light green; before Lollipop it wraps the
        // drawable with DrawableCompat, and on later versions it applies an SRC_IN color filter.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            Drawable mDrawable = mPbDuration.getIndeterminateDrawable();
            mDrawable = DrawableCompat.wrap(mDrawable);
            DrawableCompat.setTint(mDrawable, ContextCompat.getColor(this, android.R.color.holo_green_light));
            mPbDuration.setIndeterminateDrawable(DrawableCompat.unwrap(mDrawable));
        } else {
            mPbDuration.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(this, android.R.color.holo_green_light), PorterDuff.Mode.SRC_IN);
        }

        mCvBgm = (CardView) findViewById(R.id.cvBgm);

        mBtnAction = (ToggleButton) findViewById(R.id.btnAction);
        // One button cycles through record, stop, preview and stop preview; END_RECORDING and
        // STOP_PREVIEW both start a preview, so a take can be replayed any number of times.
        mBtnAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getRecStatus() == RecStatus.WAITING_REC) {
                    recordStart();
                } else if (getRecStatus() == RecStatus.RECORDING) {
                    recordStop();
                } else if (getRecStatus() == RecStatus.END_RECORDING || getRecStatus() == RecStatus.STOP_PREVIEW) {
                    previewStart();
                } else if (getRecStatus() == RecStatus.PREVIEW_PLAYING) {
                    previewStop();
                }
            }
        });
        mRlBgmSetting = (ViewGroup) findViewById(R.id.rlBgmSetting);
        // Stops the shared player before opening the selector with the current id; previewStart
        // disables this row while a preview is playing.
        mRlBgmSetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SimpleMediaPayer.stop();
                showSelectBgmDialog(mSelectedBgmContent.getId());
            }
        });
        // Seeds the placeholder selection so mSelectedBgmContent is non-null before any handler
        // reads it.
        updateBgm("no_music");
        setRecStatus(RecStatus.WAITING_REC);

        // Second back control, separate from the title bar button, with the same cancelled result
        // and exit.
        mBtnBack = (Button) findViewById(R.id.btnBack);
        mBtnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent result = new Intent();
                setResult(Activity.RESULT_CANCELED, result);
                onBackPressed();
            }
        });

        mBtnContinue = (Button) findViewById(R.id.btnContinue);
        // Enabled only by the delayed UI update after recordStop and disabled by initRecord, so it
        // can only be pressed once a finished take exists.
        mBtnContinue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stops playback first so the preview does not keep running under the naming
                // dialog.
                if (getRecStatus() == RecStatus.PREVIEW_PLAYING) {
                    previewStop();
                }
                showInputToneTitleDialog();
            }
        });

    }

    @Override
    public void onBackPressed() {
        SimpleMediaPayer.stop();
        // Removes the ticker so it stops updating views and stopping players after the screen
        // leaves.
        mHandler.removeCallbacks(mRunnable);

        if (getRecStatus() == RecStatus.RECORDING) {
            // A running recording is paused with no listener, so none of the post-stop UI updates
            // run.
            mRecorder.pause(null);
        } else if (getRecStatus() == RecStatus.PREVIEW_PLAYING) {
            previewStop();
        }

        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // Same teardown as onBackPressed, for when the screen is destroyed without going back.
        mHandler.removeCallbacks(mRunnable);
        if (getRecStatus() == RecStatus.RECORDING) {
            mRecorder.pause(null);
        }
        // Called at every status; both players are released when present and the views are reset.
        previewStop();
        super.onDestroy();
    }

    void showSelectBgmDialog(String paramSelectedItemId) {
        Intent intent = new Intent(this, SelectBgmDialogActivity.class);
        // The current id goes out under "paramSelectedItemId", and the selector's result is read
        // back under the same key.
        intent.putExtra("paramSelectedItemId", paramSelectedItemId);
        startActivityForResult(intent, REQUEST_CODE_RECORD_SELECT_BGM);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_RECORD_SELECT_BGM) {
            // Only an OK result changes the selection; a cancelled selector keeps the previous
            // music.
            if (resultCode == RESULT_OK) {

                String paramSelectedItemId = data.getStringExtra("paramSelectedItemId");

                updateBgm(paramSelectedItemId);
            }
        }
    }

    /**
     * Resolves the id against the store's music list without regard to case, or builds a
     * placeholder with a localized title for "no_music", then redraws the music card from the
     * resulting selection.
     */
    void updateBgm(String selectedBgmId) {
        List<IStudioBackgroundMusic> bgmList = ListenApp.instance().store().getStudioBackgroundMusicList().getArray();
        if (!selectedBgmId.equalsIgnoreCase("no_music")) {
            // keeps the previous selection when the id is not in the list
            for (IStudioBackgroundMusic item : bgmList) {
                if (item.getId().equalsIgnoreCase(selectedBgmId)) {
                    mSelectedBgmContent = item;
                    break;
                }
            }
        } else {
            // Placeholder whose id "no_music" later hides the play button, skips the music layer
            // in synthesis and leaves the preview without a music player.
            mSelectedBgmContent = StudioBackgroundMusic.create("no_music", getString(R.string.select_bgm_no_music_item_title), null, null, null,
                    null, null);
        }

        mTvSelectedBgmTitle.setText(mSelectedBgmContent.getTitle());
        // An empty or null artist hides the artist line instead of showing a blank one.
        if (TextUtils.isEmpty(mSelectedBgmContent.getArtist())) {
            mTvSelectedBgmArtist.setVisibility(View.GONE);
        } else {
            mTvSelectedBgmArtist.setVisibility(View.VISIBLE);
            mTvSelectedBgmArtist.setText(mSelectedBgmContent.getArtist());
        }

        mTvSelectedBgmInitial.setText(UiUtils.makeOneAlphabetInitial(mSelectedBgmContent.getTitle()));
        // The placeholder has no preview URL, so its play button is hidden and the image is
        // cleared to a dark gray background.
        if (mSelectedBgmContent.getId().equalsIgnoreCase("no_music")) {
            mBtnSelectedBgmPlay.setVisibility(View.GONE);
            mIvSelectedBgmProfile.setImageDrawable(null);
            mIvSelectedBgmProfile.setBackgroundResource(R.color.darkGray);
        } else {
            // Album art is drawn only when an image URL exists; otherwise the initial letter set
            // above stays visible.
            if (!TextUtils.isEmpty(mSelectedBgmContent.getImageUrl())) {
                mSelectedBgmContent.drawAlbumImage(mIvSelectedBgmProfile, false);
            }
            mBtnSelectedBgmPlay.setVisibility(View.VISIBLE);
            // Registers the preview URL in slot 0 of the controller and syncs the toggle with
            // whatever that slot is already doing.
            mSimpleMediaPlayerUiController.setAudioUrl(0, mSelectedBgmContent.getPreviewUrl(), mSelectedBgmContent.getId());
            mBtnSelectedBgmPlay.setChecked(mSimpleMediaPlayerUiController.isPlayButtonEnabled(0));
            mBtnSelectedBgmPlay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Stops the take preview before toggling music playback so the two never play
                    // at once.
                    previewStop();
                    mSimpleMediaPlayerUiController.setOnPlayButtonClickListener(0, mBtnSelectedBgmPlay);
                }
            });
        }
    }

    void showInputToneTitleDialog() {
        // The hint is the current date and time in this day-first pattern, so a user who leaves
        // the field blank still gets a distinct title.
        SimpleDateFormat recordDateFormat = new SimpleDateFormat("dd-MM-yy HH:mm:ss");
        final String toneTitleHint = recordDateFormat.format(new Date());

        UiUtils.showTwoButtonInputPopup(this, getString(R.string.recording_naming_popup_title), toneTitleHint,
                getString(R.string.common_btn_cancel_popup_title), getString(R.string.common_btn_continue_popup_title),
                new UiUtils.InputPopupButtonClickListener() {
                    @Override
                    public void onButtonClick(View v, Dialog dialog, String inputString, boolean isPositive) {
                        if (isPositive) {
                            // Trims the input; blank input falls back to the trimmed hint.
                            String newToneTitle = inputString.trim();
                            if (TextUtils.isEmpty(newToneTitle)) {
                                newToneTitle = toneTitleHint.trim();
                            }
                            // A duplicate returns before dismiss, so the naming popup stays open
                            // for another try while the duplicate notice is shown.
                            if (isDuplicateNewToneTitle(newToneTitle)) {
                                showDuplicateToneTitleDialog();
                                return;
                            } else {

                                // The title is stored before the progress dialog and upload start,
                                // because saveAndFinish reads it at the end of the chain.
                                mSaveUgcTitle = newToneTitle;

                                mDialogProgress.show();
                                uploadTempRecFile();
                            }
                        }
                        // Reached for cancel and for an accepted title alike.
                        dialog.dismiss();
                    }
                });

    }

    /**
     * Compares each stored tone title, trimmed, against the already trimmed new title without
     * regard to case; e.g. " My Tone " matches "my tone" and returns true.
     */
    static boolean isDuplicateNewToneTitle(String newToneTitle) {
        IPurchasedRbtList ugcRbts = ListenApp.instance().store().getUgcRbts();
        // A missing list or a count of zero means nothing can collide.
        if (ugcRbts == null || ugcRbts.getPurchasedRbtCount() == 0) {
            return false;
        }

        for (IPurchasedRbt item : ugcRbts) {
            // Entries without a tone, and tones without a title, are skipped instead of counted as
            // matches.
            if (item == null || item.getRbt() == null) {
                continue;
            }
            if (item.getRbt().getTitle() != null && item.getRbt().getTitle().trim().equalsIgnoreCase(newToneTitle)) {
                return true;
            }
        }
        return false;
    }

    private void showDuplicateToneTitleDialog() {
        // Notice only; the OK handler adds no action of its own.
        UiUtils.showOneButtonMessagePopup(this, getString(R.string.recording_duplicate_ugc_name_popup_title),
                getString(R.string.recording_duplicate_ugc_name_popup_message), getString(R.string.common_btn_ok_title),
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                    }
                });
    }

    private void showSaveSuccessDialog() {
        // Hides the progress dialog again before the popup is shown.
        mDialogProgress.hide();
        UiUtils.showTwoButtonMessagePopup(this, getString(R.string.recording_success_popup_title),
                getString(R.string.recording_success_popup_message), getString(R.string.greeting_success_move_to_people_button_title),
                getString(R.string.common_btn_ok_title), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The first button opens the main screen with the people flag, sets
                        // RESULT_OK, then leaves; the second only calls onBackPressed and sets no
                        // result here.
                        moveToPeople(RecordActivity.this);

                        Intent result = new Intent();
                        setResult(Activity.RESULT_OK, result);
                        onBackPressed();
                    }
                }, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onBackPressed();
                    }
                });
    }

    void initRecord() {
        // Creates the folder the first time; on later calls it deletes every file inside, both the
        // old take and any upload.mp3.
        if (new File(mWorkPath).exists() == false) {
            new File(mWorkPath).mkdirs();
        } else {
            File[] listFiles = new File(mWorkPath).listFiles();
            // listFiles returns null when the folder cannot be listed, so the loop is skipped.
            if (listFiles != null) {
                for (int i = 0; i < listFiles.length; i++) {
                    listFiles[i].delete();
                }
            }
        }
        // Called from onCreate, re-record, a granted permission and a failed start, so each of
        // these gets a fresh recorder at the same file path.
        mRecorder = AudioRecorder.build(getApplicationContext(), mWorkPath + mRecFileName);
        mRecStartTime = 0;
        mTvRecordingInfo.setVisibility(View.GONE);
        mBtnReRecord.setVisibility(View.GONE);
        mBtnAction.setChecked(false);
        // Shows the record look on the action button again; recordStop swaps in the preview look.
        mBtnAction.setBackgroundDrawable(ContextCompat.getDrawable(this, R.drawable.selector_btn_record_action_record));
        mBtnContinue.setEnabled(false);
        mCvBgm.setVisibility(View.GONE);

        mTvDuration.setText("0.0");
        mTvRecordDurationInfo.setText(R.string.recording_message_min_duration);
        // With a maximum of 30000, progress is set in raw milliseconds.
        mPbDuration.setMax(mMaxRecordTime);
        mPbDuration.setProgress(0);

        setRecStatus(RecStatus.WAITING_REC);
    }

    private void initTts() {
        mGCPTtsController = ListenApp.instance().getGCPTtsController();
    }

    /**
     * Resets the display and checks the button at once, but RECORDING and the start time are set
     * only in onStarted, so the ticker does not count time before the recorder is running.
     */
    private void recordStart() {
        mTvDuration.setText("0.0");
        mTvRecordDurationInfo.setText(R.string.recording_message_min_duration);
        mPbDuration.setProgress(0);
        mBtnAction.setChecked(true);
        mRecorder.start(new AudioRecorder.OnStartListener() {
            @Override
            public void onStarted() {
                mRecStartTime = System.currentTimeMillis();
                setRecStatus(RecStatus.RECORDING);
            }

            @Override
            public void onException(Exception e) {
                e.printStackTrace();
                // Any start failure rebuilds the recorder and returns the screen to WAITING_REC.
                initRecord();
            }
        });
    }

    private void recordStop() {
        // The state changes before the pause, so after a ticker-driven stop at 29.7 s later ticks
        // no longer see RECORDING and do not call recordStop again.
        setRecStatus(RecStatus.END_RECORDING);
        mRecorder.pause(new AudioRecorder.OnPauseListener() {
            @Override
            public void onPaused(String activeRecordFileName) {

                // Waits 500 ms after the pause callback, then updates views through runOnUiThread,
                // whichever thread delivered the callback.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mTvRecordingInfo.setVisibility(View.GONE);
                                    // The take is now finished: re-record, preview, continue and
                                    // the music card become available, and the counter resets for
                                    // preview.
                                    mBtnReRecord.setVisibility(View.VISIBLE);
                                    mBtnAction.setChecked(false);
                                    mBtnAction.setBackgroundDrawable(ContextCompat.getDrawable(RecordActivity.this,
                                            R.drawable.selector_btn_record_action_preview));
                                    mBtnContinue.setEnabled(true);
                                    mTvDuration.setText("0.0");
                                    mPbDuration.setProgress(0);
                                    mTvRecordDurationInfo.setText(getString(R.string.recording_message_min_duration));
                                    mCvBgm.setVisibility(View.VISIBLE);
                                }
                            });
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }, 500);

            }

            @Override
            public void onException(Exception e) {
                e.printStackTrace();
            }
        });

    }

    /**
     * Created when the activity object is built, which binds it to the main looper, so the ticker
     * runs on the UI thread.
     */
    private Handler mHandler = new Handler();

    /**
     * Each tick acts on the current status and then reposts itself.
     */
    private Runnable mRunnable = new Runnable() {

        @Override
        public void run() {
            if (getRecStatus() == RecStatus.PREVIEW_PLAYING) {
                // Elapsed preview time; e.g. 12345 ms shows "12.3" and sets progress to 12345 of
                // 30000.
                float duration = System.currentTimeMillis() - mPreviewStartTime;
                float durationSec = duration / 1000f;
                mTvDuration.setText(String.format("%.1f", durationSec));
                mPbDuration.setProgress((int) (duration));
                // Stops the preview just short of 30 s, between 29.7 s and one tick later.
                if (durationSec > 29.70f) {
                    previewStop();
                }
            }

            if (getRecStatus() == RecStatus.RECORDING) {
                // Elapsed recording time in milliseconds since the recorder reported it had
                // started.
                float duration = System.currentTimeMillis() - mRecStartTime;

                float durationSec = duration / 1000f;
                // With 300 ms ticks, the stop lands between 29.7 s and about 30.0 s.
                if (durationSec >= 29.70) {
                    recordStop();
                }

                // Clamps only the shown seconds to 30; progress still gets the raw milliseconds,
                // which the bar caps at its maximum.
                durationSec = durationSec > 30 ? 30 : durationSec;

                // duration in milliseconds, displayed in seconds
                mTvDuration.setText(String.format("%.1f", durationSec));
                mPbDuration.setProgress((int) (duration));
            }

            // While in STOP_PREVIEW, stops any music player still playing.
            if (getRecStatus() == RecStatus.STOP_PREVIEW) {
                if (mMediaPlayerForBgm != null && mMediaPlayerForBgm.isPlaying()) {
                    mMediaPlayerForBgm.stop();
                }
            }

            // Reposts every 300 ms; only onBackPressed and onDestroy remove it.
            mHandler.postDelayed(this, 300);
        }
    };

    public RecStatus getRecStatus() {
        return mRecStatus;
    }

    /**
     * The field changes at once on the calling thread, while the text updates on the UI thread and
     * reads the field then, so fast changes show the latest state.
     */
    private void setRecStatus(RecStatus status) {
        UiUtils.log(TAG, status.name());

        mRecStatus = status;

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mRecStatus == RecStatus.WAITING_REC) {
                    mTvStatusMessage.setText(R.string.recording_status_waiting_record);
                } else if (mRecStatus == RecStatus.RECORDING) {
                    mTvStatusMessage.setText(R.string.recording_status_recording);
                } else if (mRecStatus == RecStatus.END_RECORDING || mRecStatus == RecStatus.STOP_PREVIEW) {
                    mTvStatusMessage.setText(R.string.recording_status_end_recording);
                } else if (mRecStatus == RecStatus.PREVIEW_PLAYING) {
                    mTvStatusMessage.setText(R.string.recording_status_preview_playing);
                }
            }
        });
    }

    void checkRecordingPermission() {
        // If any of the three is missing, all three are requested together under code 1111.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO }, 1111);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == 1111) {
            // An empty result means the request was cancelled; the screen stays as it is without
            // rebuilding the recorder.
            if (grantResults.length == 0) {
                return; //user interaction was interrupted, and the request has been cancelled.
            }

            boolean allPermissionGranted = true;
            for (int grantResult : grantResults) {
                // Denied permissions are negative values; the first one shows a toast, cancels and
                // leaves, and break keeps this from running twice.
                if (grantResult < 0) {
                    allPermissionGranted = false;

                    Toast.makeText(RecordActivity.this, getString(R.string.permission_denied_msg), Toast.LENGTH_LONG).show();
                    Intent intent = new Intent();
                    setResult(Activity.RESULT_CANCELED, intent);
                    onBackPressed();
                    break;
                }
            }

            if (allPermissionGranted) {
                // With all permissions granted, the folder and recorder are set up again now that
                // access is available.
                initRecord();
            }
        }
    }

    public void previewStart() {
        SimpleMediaPayer.stop();

        // The music row and play button stay disabled until previewStop enables them, so the music
        // cannot change during playback.
        mRlBgmSetting.setEnabled(false);
        mBtnSelectedBgmPlay.setEnabled(false);

        // Using MediaPlayer
        previewStartWithPlayer();

        // Reports the music id, or null for no music, with the Preview analytics event.
        String bgmId = mSelectedBgmContent != null && !mSelectedBgmContent.getId().equalsIgnoreCase("no_music") ? mSelectedBgmContent.getId() : null;
        GAUtils.sendEventToGAForCreate(this, "Create", "Record", "Preview", bgmId, null);
    }

    public void previewStop() {
        // Stops each player only if it is playing, then releases and nulls both, so calling this
        // with no preview running only resets the views and state.
        if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
            mMediaPlayer.stop();
        }
        if (mMediaPlayerForBgm != null && mMediaPlayerForBgm.isPlaying()) {
            mMediaPlayerForBgm.stop();
        }
        if (mMediaPlayerForBgm != null) {
            mMediaPlayerForBgm.release();
            mMediaPlayerForBgm = null;
        }
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
        }

        mTvDuration.setText("0.0");
        mPbDuration.setProgress(0);
        mBtnAction.setChecked(false);

        mRlBgmSetting.setEnabled(true);
        mBtnSelectedBgmPlay.setEnabled(true);

        // Always ends in STOP_PREVIEW, so callers that need another state must set it afterwards,
        // as re-record does through initRecord.
        setRecStatus(RecStatus.STOP_PREVIEW);
    }

    void uploadTempRecFile() {
        final String recFilePath = mWorkPath + mRecFileName;
        // First step of the save chain: the raw take is uploaded and its key goes into synthesis.
        ListenApp.instance().store().uploadStudioTempUgcFile(recFilePath, new IStoreResultCallback() {
            @Override
            public void onComplete(StoreRequest request, StoreError error, Object result) {
                if (error == StoreError.NONE) {
                    // On success the result is taken to be the key string that the SSML audio
                    // source needs.
                    String turlKey = (String) result;

                    synthesizeWithSelectedBgm(turlKey);
                } else {
                    // Upload failure ends the chain here, hiding the progress dialog and showing
                    // the generic error.
                    mDialogProgress.hide();
                    UiUtils.showGenericErrorDialog(RecordActivity.this);
                }
            }
        });
    }

    public void synthesizeWithSelectedBgm(String turlKey) {
        // The take starts at 1.0 s and repeats for up to 29.0 s at 0 dB, with a 1 s break inside
        // its audio element, all inside a par so it plays alongside the music layer.
        String ssmlMedia = "<speak><par><media begin=\"1.0s\" repeatDur=\"29.0s\" soundLevel=\"0dB\"><audio src=\"" + turlKey
                + "\"><break time=\"1s\"/></audio></media>";
        if (!mSelectedBgmContent.getId().equalsIgnoreCase("no_music")) {
            // The music layer is added only for a real selection: 1 s fade-in, 30.0 s of repeat at
            // -23 dB so the voice stays on top.
            ssmlMedia += "<media fadeInDur=\"1s\" repeatDur=\"30.0s\" soundLevel=\"-23dB\"><audio src=\"" + mSelectedBgmContent.getPreviewUrl()
                    + "\"/></media>";
        }

        ssmlMedia += "</par></speak>";

        mGCPTtsController.synthesize(ssmlMedia, new GCPTtsController.ISynthesizeListener() {
            @Override
            public void onStartSynthesize() {

            }

            @Override
            public void onCompleteSynthesize(String base64String) {
                // The returned base64 audio goes on to be written to a file and saved.
                makeSynthesizeResultFile(base64String);

            }

            @Override
            public void onFailure(Exception e) {
                // Synthesis failure hides the progress dialog and shows the error dialog on the UI
                // thread.
                e.printStackTrace();
                mDialogProgress.hide();

                RecordActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        DialogGenericError.show(RecordActivity.this);
                    }
                });
            }
        });
    }

    public void previewStartWithPlayer() {
        try {
            // Releases any players left from an earlier preview before creating new ones.
            if (mMediaPlayerForBgm != null) {
                mMediaPlayerForBgm.release();
                mMediaPlayerForBgm = null;
            }
            if (mMediaPlayer != null) {
                mMediaPlayer.release();
                mMediaPlayer = null;
            }

            mTvDuration.setText("0.0");
            mPbDuration.setProgress(0);
            mTvRecordDurationInfo.setText(getString(R.string.recording_message_min_duration));
            // Resets the bar maximum to 30000 ms so the ticker can feed it raw milliseconds.
            mPbDuration.setMax(mMaxRecordTime);
        } catch (Exception e) {
            e.printStackTrace();
            UiUtils.showGenericErrorDialog(this);
            previewStop();
            return;
        }

        try {
            // No music player is created for the "no_music" placeholder.
            if (!mSelectedBgmContent.getId().equalsIgnoreCase("no_music")) {
                mMediaPlayerForBgm = new MediaPlayer();
                mMediaPlayerForBgm.setDataSource(mSelectedBgmContent.getPreviewUrl());
                mMediaPlayerForBgm.setLooping(true);
                // Buffered off the UI thread; the music starts under the take once it is ready.
                mMediaPlayerForBgm.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        // Starts only if this is still the current player and the preview is still
                        // running, so a preview stopped or restarted while the music buffered
                        // stays silent.
                        if (mp == mMediaPlayerForBgm && getRecStatus() == RecStatus.PREVIEW_PLAYING) {
                            mp.start();
                        }
                    }
                });
                mMediaPlayerForBgm.prepareAsync();

                float maxVolume = 0.15f;
                // Sets both channels to 0.15 on the linear 0 to 1 scale, keeping the music under
                // the voice.
                mMediaPlayerForBgm.setVolume(maxVolume, maxVolume);
            }
        } catch (Exception e) {
            e.printStackTrace();
            UiUtils.showGenericErrorDialog(this);
            previewStop();
            return;
        }

        try {
            mMediaPlayer = new MediaPlayer();
            mMediaPlayer.setDataSource(mWorkPath + mRecFileName);
            mMediaPlayer.setLooping(true);
            // The take is a local file, so it is prepared synchronously; a failure shows the
            // error, resets through previewStop and returns before PREVIEW_PLAYING is set.
            mMediaPlayer.prepare();
        } catch (IOException e) {
            e.printStackTrace();
            UiUtils.showGenericErrorDialog(this);
            previewStop();
            return;
        }

        mBtnAction.setChecked(true);

        // The state and start time are set just before start, so the ticker measures from actual
        // playback and onPrepared sees PREVIEW_PLAYING.
        setRecStatus(RecStatus.PREVIEW_PLAYING);
        mPreviewStartTime = System.currentTimeMillis();

        mMediaPlayer.start();
    }

    void makeSynthesizeResultFile(String base64String) {
        // Any previous upload.mp3 is deleted first, so the file holds only this synthesis.
        final String targetPath = mWorkPath + "upload.mp3";
        File targetFile = new File(targetPath);
        if (targetFile.exists()) {
            targetFile.delete();
        }

        // The string is decoded with the DEFAULT flags into the bytes that are written.
        byte[] decodedString = Base64.decode(base64String, Base64.DEFAULT);
        // try-with-resources closes the stream on both paths; a write failure hides progress,
        // shows the error and returns before anything is saved.
        try (OutputStream stream = new FileOutputStream(targetFile)) {
            // Writes a byte array into this FileOutputStream
            stream.write(decodedString);
        } catch (Exception e) {
            mDialogProgress.hide();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    DialogGenericError.show(RecordActivity.this);
                }
            });
            return;
        }

        // Last local step; the file is then uploaded as the named tone.
        saveAndFinish(targetPath);
    }

    private void saveAndFinish(String mp3FilePath) {
        IStore store = ListenApp.instance().store();
        IStatusManager statusManager = ListenApp.instance().statusManager();
        // Uploads the synthesized file under the title from the naming dialog.
        store.uploadStudioUgcRbt(mp3FilePath, mSaveUgcTitle, new IStoreCallback() {
            @Override
            public void onComplete(StoreRequest request, StoreError error, String result) {
                if (error == StoreError.NONE) {
                    SimpleDateFormat lastRecordingDateFormat = new SimpleDateFormat(
                            getString(R.string.recording_popup_info_recorded_date_foramt));
                    String lastRecordingDateString = lastRecordingDateFormat.format(new Date());
                    // Stores today's date, formatted with the localized pattern, as the last save
                    // date.
                    ListenAppConfig.Preference.STATUS_UGC_LAST_SAVE_DATE.setValue(lastRecordingDateString);
                    // Refreshes the status profile after a save; completion is handled the same
                    // with or without an error.
                    statusManager.getStatusProfile(new IStatusManagerCallback() {
                        @Override
                        public void onComplete(StatusManagerRequest request, StatusManagerError error) {
                            // The chain ends here: hide progress, send the Save event with the
                            // music id or null, then show success.
                            mDialogProgress.hide();

                            String bgmId = mSelectedBgmContent != null && !mSelectedBgmContent.getId()
                                    .equalsIgnoreCase("no_music") ? mSelectedBgmContent.getId() : null;
                            GAUtils.sendEventToGAForCreate(RecordActivity.this, "Create", "Record", "Save", bgmId, null);
                            showSaveSuccessDialog();
                        }
                    });

                } else {
                    // An expired token gets its own dialog; every other error shows the generic
                    // error with the error name.
                    if (error == StoreError.INVALID_TOKEN) {
                        mDialogProgress.hide();
                        DialogTokenExpire.show(mRootView.getContext());
                    } else if (error == StoreError.INVALID_SUBSCRIPTION_STATUS) {
                        mDialogProgress.hide();
                        DialogGenericError.show(mRootView.getContext(), error.toString());
                    } else {
                        mDialogProgress.hide();
                        DialogGenericError.show(mRootView.getContext(), error.toString());
                    }
                }
            }
        });
    }

    private void moveToPeople(Context context) {
        try {
            // Sets the people flag before launching the main screen with CLEAR_TOP; any exception
            // is only printed.
            ListenAppConfig.Preference.PURCHASE_MOVE_TO_PEOPLE.setValue(true);
            Intent intent = new Intent(context, UiUtils.getMainActivityClass());
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
