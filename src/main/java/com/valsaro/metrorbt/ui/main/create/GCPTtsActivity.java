package com.valsaro.metrorbt.ui.main.create;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.cardview.widget.CardView;

import com.valsaro.metrorbt.ListenApp;
import com.valsaro.metrorbt.ListenAppConfig;
import com.valsaro.metrorbt.R;
import com.valsaro.metrorbt.domain.components.status_manager.IStatusManager;
import com.valsaro.metrorbt.domain.components.status_manager.IStatusManagerCallback;
import com.valsaro.metrorbt.domain.components.status_manager.StatusManagerError;
import com.valsaro.metrorbt.domain.components.status_manager.StatusManagerRequest;
import com.valsaro.metrorbt.domain.components.store.IStore;
import com.valsaro.metrorbt.domain.components.store.IStoreCallback;
import com.valsaro.metrorbt.domain.components.store.StoreError;
import com.valsaro.metrorbt.domain.components.store.StoreRequest;
import com.valsaro.metrorbt.domain.model.studioBackgroundMusic.IStudioBackgroundMusic;
import com.valsaro.metrorbt.domain.model.studioBackgroundMusic.impl.StudioBackgroundMusic;
import com.valsaro.metrorbt.foundation.activity.BaseActivity;
import com.valsaro.metrorbt.ui.common.DialogGenericError;
import com.valsaro.metrorbt.ui.common.DialogProgress;
import com.valsaro.metrorbt.ui.common.DialogTokenExpire;
import com.valsaro.metrorbt.ui.common.GAUtils;
import com.valsaro.metrorbt.ui.common.SimpleMediaPayer;
import com.valsaro.metrorbt.ui.common.SimpleMediaPlayerUiController;
import com.valsaro.metrorbt.ui.common.UiUtils;
import com.valsaro.metrorbt.ui.tts.AndroidTtsController;
import com.valsaro.metrorbt.ui.tts.GCPTtsController;
import com.valsaro.metrorbt.ui.tts.gcp.GCPVoice;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Text-to-speech greeting card. The user types a message, picks a language and a voice (through
 * the Select*DialogActivity pickers), may change speed and pitch and add background music, and
 * previews the result. Continue asks for a name, has the message (mixed with the music) rendered
 * by GCPTtsController into an mp3, and saves it as a UGC tone with store().uploadStudioUgcRbt,
 * as RecordActivity does with a recording.
 *
 * The GCPTtsController is shared with the voice picker, which changes its voice, rate and pitch
 * while previewing voices, so this screen applies its own settings again after every picker.
 */
public class GCPTtsActivity extends BaseActivity {

    public static final String TAG = "GCPTtsActivity";

    static final int REQUEST_CODE_TTS_SELECT_LANGUAGE = 1071;
    static final int REQUEST_CODE_TTS_SELECT_VOICE = 1072;
    static final int REQUEST_CODE_TTS_SELECT_BGM = 1073;

    /**
     * A greeting plays for at most 30 s, and GCPTTS stops rendering sentences once 30 s are
     * reached. This length keeps an ordinary message inside that.
     */
    private static final int MAX_MESSAGE_LENGTH = 300;

    /**
     * Preview playback is ended by the ticker at this length, like the recording preview.
     */
    private static final long MAX_PREVIEW_MILLIS = 31000;

    private static final String NO_MUSIC = "no_music";

    /**
     * Speed seek bar: 0..150 maps to a speaking rate of 0.50..2.00 (100 steps per 1.0).
     * Pitch seek bar: 0..20 maps to -10..+10 semitones.
     */
    private static final int RATE_PROGRESS_OFFSET = 50;
    private static final int PITCH_PROGRESS_OFFSET = 10;

    private ViewGroup mRootView;

    private EditText mEtTtsMessage;
    private TextView mTvMessageLength;
    private TextView mTvSelectedLanguage;
    private TextView mTvSelectedVoice;
    private SeekBar mSbRate;
    private TextView mTvRateValue;
    private SeekBar mSbPitch;
    private TextView mTvPitchValue;
    private ToggleButton mBtnPreview;
    private ProgressBar mPbPreviewPrepare;
    private TextView mTvPreviewSentence;
    private Button mBtnContinue;

    private CardView mCvBgm;
    private ViewGroup mRlBgmSetting;
    private ToggleButton mBtnSelectedBgmPlay;
    private ImageView mIvSelectedBgmProfile;
    private TextView mTvSelectedBgmTitle;
    private TextView mTvSelectedBgmArtist;
    private TextView mTvSelectedBgmInitial;

    private GCPTtsController mGCPTtsController;
    private SimpleMediaPlayerUiController mSimpleMediaPlayerUiController;
    private DialogProgress mDialogProgress;

    private String mWorkPath;

    private String mLanguageTitle;
    private String mVoiceName;
    private float mRate = 1.0f;
    private float mPitch = 0.0f;
    private IStudioBackgroundMusic mSelectedBgmContent;
    private String mSaveUgcTitle;

    private MediaPlayer mMediaPlayerForBgm;

    /**
     * Preview state. Each preview gets a new sequence number, so callbacks of a preview that was
     * stopped meanwhile are recognised and ignored.
     */
    private boolean mIsPreviewing;
    private int mPreviewSequence;
    private long mPreviewPreparedTime;
    private long mLastSpeakingTime;

    private final Handler mHandler = new Handler();

    /**
     * Runs every 300 ms while the screen lives. It ends a preview when the voice has been silent
     * for 1.5 s after the last sentence, or at the 31 s cap.
     */
    private final Runnable mPreviewTicker = new Runnable() {
        @Override
        public void run() {
            if (mIsPreviewing && mPreviewPreparedTime > 0) {
                long now = System.currentTimeMillis();
                if (mGCPTtsController != null && mGCPTtsController.isSpeaking()) {
                    mLastSpeakingTime = now;
                }
                long silentSince = Math.max(mLastSpeakingTime, mPreviewPreparedTime);
                // The controller starts speaking 1 s after preparing, hence the 2.5 s grace.
                if (now - mPreviewPreparedTime > 2500 && now - silentSince > 1500) {
                    previewStop();
                } else if (now - mPreviewPreparedTime > MAX_PREVIEW_MILLIS) {
                    previewStop();
                }
            }
            mHandler.postDelayed(this, 300);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The TTS controller and the store come from the initialized app.
        finishIfListenAppNotInitialized();
        if (isFinishing()) {
            return;
        }

        mDialogProgress = DialogProgress.createDialogWithMessage(this, R.string.common_indicator_please_wait_msg);
        // Working folder for the rendered greeting.
        mWorkPath = UiUtils.getFilePath(this) + "/Listen/Tts/";
        File workDir = new File(mWorkPath);
        if (!workDir.exists()) {
            workDir.mkdirs();
        }

        mSimpleMediaPlayerUiController = new SimpleMediaPlayerUiController(new SimpleMediaPlayerUiController.OnDataChanged() {
            @Override
            public void onDataChanged() {
                // Re-runs updateBgm with the current id so the play toggle follows the
                // controller's state.
                updateBgm(mSelectedBgmContent.getId());
            }
        });

        initContentView();
        initTitleBar();
        initView();
        initTts();

        mPreviewTicker.run();

        GAUtils.sendEventToGAForCreate(this, "Create", "Tts", "Access", null, null);
    }

    private void initContentView() {
        mRootView = (ViewGroup) getLayoutInflater().inflate(R.layout.layout_default_view, null);
        getLayoutInflater().inflate(R.layout.layout_title_bar_default, mRootView);
        getLayoutInflater().inflate(R.layout.activity_tts, mRootView);
        setContentView(mRootView);
    }

    private void initTitleBar() {
        TextView tvTitle = (TextView) findViewById(R.id.tv_title_bar_title);
        tvTitle.setText(getString(R.string.tts_activity_title));

        Button btnTitleBack = (Button) findViewById(R.id.btn_title_bar_back);
        btnTitleBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED, new Intent());
                onBackPressed();
            }
        });
    }

    private void initView() {
        mEtTtsMessage = (EditText) findViewById(R.id.etTtsMessage);
        mTvMessageLength = (TextView) findViewById(R.id.tvMessageLength);
        mEtTtsMessage.setFilters(new InputFilter[]{new InputFilter.LengthFilter(MAX_MESSAGE_LENGTH)});
        mEtTtsMessage.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // A changed message makes the running preview outdated.
                if (mIsPreviewing) {
                    previewStop();
                }
                updateMessageState();
            }
        });

        mTvSelectedLanguage = (TextView) findViewById(R.id.tvSelectedLanguage);
        ViewGroup rlLanguageSetting = (ViewGroup) findViewById(R.id.rlLanguageSetting);
        rlLanguageSetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stopAllPlayback();
                showSelectLanguageDialog();
            }
        });

        mTvSelectedVoice = (TextView) findViewById(R.id.tvSelectedVoice);
        ViewGroup rlVoiceSetting = (ViewGroup) findViewById(R.id.rlVoiceSetting);
        rlVoiceSetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stopAllPlayback();
                showSelectVoiceDialog();
            }
        });

        mSbRate = (SeekBar) findViewById(R.id.sbRate);
        mTvRateValue = (TextView) findViewById(R.id.tvRateValue);
        mSbRate.setMax(150);
        mSbRate.setProgress(Math.round(mRate * 100) - RATE_PROGRESS_OFFSET);
        mSbRate.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                mRate = (progress + RATE_PROGRESS_OFFSET) / 100f;
                updateRateAndPitchLabels();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                if (mIsPreviewing) {
                    previewStop();
                }
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                mGCPTtsController.setRate(mRate);
            }
        });

        mSbPitch = (SeekBar) findViewById(R.id.sbPitch);
        mTvPitchValue = (TextView) findViewById(R.id.tvPitchValue);
        mSbPitch.setMax(2 * PITCH_PROGRESS_OFFSET);
        mSbPitch.setProgress(Math.round(mPitch) + PITCH_PROGRESS_OFFSET);
        mSbPitch.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                mPitch = progress - PITCH_PROGRESS_OFFSET;
                updateRateAndPitchLabels();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                if (mIsPreviewing) {
                    previewStop();
                }
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                mGCPTtsController.setPitch(mPitch);
            }
        });
        updateRateAndPitchLabels();

        mPbPreviewPrepare = (ProgressBar) findViewById(R.id.pbPreviewPrepare);
        mPbPreviewPrepare.setVisibility(View.GONE);
        mTvPreviewSentence = (TextView) findViewById(R.id.tvPreviewSentence);
        mTvPreviewSentence.setVisibility(View.GONE);

        mBtnPreview = (ToggleButton) findViewById(R.id.btnPreview);
        mBtnPreview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mIsPreviewing) {
                    previewStop();
                } else {
                    previewStart();
                }
            }
        });

        // Background music card, as on the recording screen
        mCvBgm = (CardView) findViewById(R.id.cvBgm);
        mCvBgm.setVisibility(View.VISIBLE);
        mTvSelectedBgmTitle = (TextView) findViewById(R.id.tvSelectedBgmTitle);
        mTvSelectedBgmArtist = (TextView) findViewById(R.id.tvSelectedBgmArtist);
        mBtnSelectedBgmPlay = (ToggleButton) findViewById(R.id.btnPlay);
        mIvSelectedBgmProfile = (ImageView) findViewById(R.id.ivProfile);
        mTvSelectedBgmInitial = (TextView) findViewById(R.id.tvInitial);
        mRlBgmSetting = (ViewGroup) findViewById(R.id.rlBgmSetting);
        mRlBgmSetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stopAllPlayback();
                showSelectBgmDialog(mSelectedBgmContent.getId());
            }
        });
        updateBgm(NO_MUSIC);

        Button btnBack = (Button) findViewById(R.id.btnBack);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(Activity.RESULT_CANCELED, new Intent());
                onBackPressed();
            }
        });

        mBtnContinue = (Button) findViewById(R.id.btnContinue);
        mBtnContinue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stopAllPlayback();
                if (!isVoiceAvailable()) {
                    showVoiceNotReadyMessage();
                    return;
                }
                showInputToneTitleDialog();
            }
        });

        updateMessageState();
    }

    /**
     * Takes the shared controller as it is (language, first voice of it) and applies this
     * screen's speed and pitch.
     */
    private void initTts() {
        mGCPTtsController = ListenApp.instance().getGCPTtsController();
        mLanguageTitle = mGCPTtsController.getCurrentLanguageTitle();
        mVoiceName = getControllerVoiceName();
        applyTtsSettings();
        updateLanguageAndVoiceLabels();
    }

    @Override
    protected void onStop() {
        if (mGCPTtsController != null) {
            stopAllPlayback();
        }
        super.onStop();
    }

    @Override
    public void onBackPressed() {
        if (mGCPTtsController != null) {
            stopAllPlayback();
        }
        mHandler.removeCallbacks(mPreviewTicker);
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        mHandler.removeCallbacks(mPreviewTicker);
        releaseBgmPlayer();
        super.onDestroy();
    }

    //region Settings

    private String getControllerVoiceName() {
        try {
            return mGCPTtsController.getCurrentVoiceName();
        } catch (Exception e) {
            // No voice is known for the language yet.
            return null;
        }
    }

    private boolean isVoiceAvailable() {
        List<GCPVoice> voices = mGCPTtsController.getCurrentLanguageVoiceList();
        if (voices == null || voices.isEmpty()) {
            return false;
        }
        if (mVoiceName == null) {
            mVoiceName = getControllerVoiceName();
            applyTtsSettings();
            updateLanguageAndVoiceLabels();
        }
        return mVoiceName != null;
    }

    /**
     * Puts this screen's language, voice, speed and pitch back into the shared controller.
     * setLanguage resets the voice to the language's first one, so the voice comes after it.
     */
    private void applyTtsSettings() {
        if (!TextUtils.isEmpty(mLanguageTitle)) {
            mGCPTtsController.setLanguage(mLanguageTitle);
        }
        if (!TextUtils.isEmpty(mVoiceName)) {
            mGCPTtsController.setVoice(mVoiceName);
        }
        mGCPTtsController.setRate(mRate);
        mGCPTtsController.setPitch(mPitch);
    }

    private void updateLanguageAndVoiceLabels() {
        mTvSelectedLanguage.setText(mLanguageTitle);

        String voiceTitle = null;
        if (mVoiceName != null) {
            voiceTitle = mGCPTtsController.getVoiceTitle(mVoiceName);
        }
        if (TextUtils.isEmpty(voiceTitle)) {
            mTvSelectedVoice.setText(R.string.tts_voice_not_selected);
        } else {
            mTvSelectedVoice.setText(voiceTitle);
        }
    }

    private void updateRateAndPitchLabels() {
        mTvRateValue.setText(String.format(Locale.US, "%.2fx", mRate));
        mTvPitchValue.setText(String.format(Locale.US, "%+.0f", mPitch));
    }

    private void updateMessageState() {
        int length = mEtTtsMessage.getText().length();
        mTvMessageLength.setText(getString(R.string.tts_message_length_format, length, MAX_MESSAGE_LENGTH));

        boolean hasMessage = getMessage().length() > 0;
        mBtnPreview.setEnabled(hasMessage || mIsPreviewing);
        mBtnContinue.setEnabled(hasMessage);
    }

    private String getMessage() {
        return mEtTtsMessage.getText().toString().trim();
    }

    private void showSelectLanguageDialog() {
        // The language picker lists the languages of the device TTS engine, which become known
        // only once the engine has started.
        AndroidTtsController androidTtsController = ListenApp.instance().getTtsController();
        if (androidTtsController == null || androidTtsController.getLanguageList() == null
                || androidTtsController.getLanguageList().isEmpty()) {
            Toast.makeText(this, R.string.tts_engine_not_ready_msg, Toast.LENGTH_SHORT).show();
            return;
        }

        Intent intent = new Intent(this, SelectLanguageDialogActivity.class);
        intent.putExtra(SelectLanguageDialogActivity.PARAM_SELECTED_ITEM_ID, mLanguageTitle);
        startActivityForResult(intent, REQUEST_CODE_TTS_SELECT_LANGUAGE);
    }

    private void showSelectVoiceDialog() {
        // The picker lists the controller's voices of the current language.
        applyTtsSettings();
        List<GCPVoice> voices = mGCPTtsController.getCurrentLanguageVoiceList();
        if (voices == null || voices.isEmpty()) {
            showVoiceNotReadyMessage();
            return;
        }

        Intent intent = new Intent(this, SelectGCPVoiceDialogActivity.class);
        intent.putExtra(SelectGCPVoiceDialogActivity.PARAM_SELECTED_ITEM_ID, mVoiceName);
        intent.putExtra(SelectGCPVoiceDialogActivity.PARAM_SELECTED_LANGUAGE_NAME, mLanguageTitle);
        startActivityForResult(intent, REQUEST_CODE_TTS_SELECT_VOICE);
    }

    private void showSelectBgmDialog(String paramSelectedItemId) {
        Intent intent = new Intent(this, SelectBgmDialogActivity.class);
        intent.putExtra(SelectBgmDialogActivity.PARAM_SELECTED_ITEM_ID, paramSelectedItemId);
        startActivityForResult(intent, REQUEST_CODE_TTS_SELECT_BGM);
    }

    private void showVoiceNotReadyMessage() {
        UiUtils.showOneButtonMessagePopup(this, getString(R.string.tts_voice_not_ready_title),
                getString(R.string.tts_voice_not_ready_msg), getString(R.string.common_btn_ok_title),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    }
                });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_CODE_TTS_SELECT_LANGUAGE) {
            if (resultCode == RESULT_OK && data != null) {
                String languageTitle = data.getStringExtra(SelectLanguageDialogActivity.PARAM_SELECTED_ITEM_ID);
                if (!TextUtils.isEmpty(languageTitle) && !languageTitle.equalsIgnoreCase(mLanguageTitle)) {
                    // A new language starts with its first voice.
                    mGCPTtsController.setLanguage(languageTitle);
                    mLanguageTitle = mGCPTtsController.getCurrentLanguageTitle();
                    mVoiceName = getControllerVoiceName();
                    GAUtils.sendEventToGAForCreate(this, "Create", "Tts", "Language", null, mVoiceName);
                }
            }
            applyTtsSettings();
            updateLanguageAndVoiceLabels();
        } else if (requestCode == REQUEST_CODE_TTS_SELECT_VOICE) {
            if (resultCode == RESULT_OK && data != null) {
                String voiceName = data.getStringExtra(SelectGCPVoiceDialogActivity.PARAM_SELECTED_ITEM_ID);
                if (!TextUtils.isEmpty(voiceName)) {
                    mVoiceName = voiceName;
                    GAUtils.sendEventToGAForCreate(this, "Create", "Tts", "Voice", null, mVoiceName);
                }
            }
            // The picker previews voices with its own voice, speed and pitch on the shared
            // controller, so this screen's settings go back in whatever the result.
            applyTtsSettings();
            updateLanguageAndVoiceLabels();
        } else if (requestCode == REQUEST_CODE_TTS_SELECT_BGM) {
            if (resultCode == RESULT_OK && data != null) {
                String selectedBgmId = data.getStringExtra(SelectBgmDialogActivity.PARAM_SELECTED_ITEM_ID);
                if (!TextUtils.isEmpty(selectedBgmId)) {
                    updateBgm(selectedBgmId);
                }
            }
        }
    }

    //endregion

    //region Background music

    private void updateBgm(String selectedBgmId) {
        // "no_music" is the id for no background track, with a local placeholder item.
        if (!NO_MUSIC.equalsIgnoreCase(selectedBgmId)) {
            List<IStudioBackgroundMusic> bgmList = ListenApp.instance().store().getStudioBackgroundMusicList().getArray();
            // The previous selection stays when the id is not in the list.
            for (IStudioBackgroundMusic item : bgmList) {
                if (item.getId().equalsIgnoreCase(selectedBgmId)) {
                    mSelectedBgmContent = item;
                    break;
                }
            }
        } else {
            mSelectedBgmContent = StudioBackgroundMusic.create(NO_MUSIC, getString(R.string.select_bgm_no_music_item_title), null, null, null,
                    null, null);
        }

        mTvSelectedBgmTitle.setText(mSelectedBgmContent.getTitle());
        if (TextUtils.isEmpty(mSelectedBgmContent.getArtist())) {
            mTvSelectedBgmArtist.setVisibility(View.GONE);
        } else {
            mTvSelectedBgmArtist.setVisibility(View.VISIBLE);
            mTvSelectedBgmArtist.setText(mSelectedBgmContent.getArtist());
        }

        mTvSelectedBgmInitial.setText(UiUtils.makeOneAlphabetInitial(mSelectedBgmContent.getTitle()));
        if (isNoMusic()) {
            mBtnSelectedBgmPlay.setVisibility(View.GONE);
            mIvSelectedBgmProfile.setImageDrawable(null);
            mIvSelectedBgmProfile.setBackgroundResource(R.color.darkGray);
        } else {
            if (!TextUtils.isEmpty(mSelectedBgmContent.getImageUrl())) {
                mSelectedBgmContent.drawAlbumImage(mIvSelectedBgmProfile, false);
            }
            mBtnSelectedBgmPlay.setVisibility(View.VISIBLE);
            // Slot 0 is the only preview slot on this screen.
            mSimpleMediaPlayerUiController.setAudioUrl(0, mSelectedBgmContent.getPreviewUrl(), mSelectedBgmContent.getId());
            mBtnSelectedBgmPlay.setChecked(mSimpleMediaPlayerUiController.isPlayButtonEnabled(0));
            mBtnSelectedBgmPlay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mIsPreviewing) {
                        previewStop();
                    }
                    mSimpleMediaPlayerUiController.setOnPlayButtonClickListener(0, mBtnSelectedBgmPlay);
                }
            });
        }
    }

    private boolean isNoMusic() {
        return mSelectedBgmContent == null || NO_MUSIC.equalsIgnoreCase(mSelectedBgmContent.getId());
    }

    private void startBgmPlayer() {
        releaseBgmPlayer();
        if (isNoMusic()) {
            return;
        }
        try {
            mMediaPlayerForBgm = new MediaPlayer();
            mMediaPlayerForBgm.setDataSource(mSelectedBgmContent.getPreviewUrl());
            mMediaPlayerForBgm.setLooping(true);
            mMediaPlayerForBgm.prepare();
            // 15% on both channels, under the voice, as on the recording screen.
            mMediaPlayerForBgm.setVolume(0.15f, 0.15f);
            mMediaPlayerForBgm.start();
        } catch (Exception e) {
            e.printStackTrace();
            releaseBgmPlayer();
        }
    }

    private void releaseBgmPlayer() {
        if (mMediaPlayerForBgm != null) {
            try {
                if (mMediaPlayerForBgm.isPlaying()) {
                    mMediaPlayerForBgm.stop();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            mMediaPlayerForBgm.release();
            mMediaPlayerForBgm = null;
        }
    }

    //endregion

    //region Preview

    private void stopAllPlayback() {
        SimpleMediaPayer.stop();
        if (mIsPreviewing) {
            previewStop();
        }
    }

    private void previewStart() {
        final String message = getMessage();
        if (message.length() == 0) {
            Toast.makeText(this, R.string.tts_please_input_message_msg, Toast.LENGTH_SHORT).show();
            mBtnPreview.setChecked(false);
            return;
        }
        if (!isVoiceAvailable()) {
            mBtnPreview.setChecked(false);
            showVoiceNotReadyMessage();
            return;
        }

        SimpleMediaPayer.stop();
        UiUtils.hideKeyboard(this);

        mIsPreviewing = true;
        mPreviewPreparedTime = 0;
        mLastSpeakingTime = 0;
        final int sequence = ++mPreviewSequence;

        mBtnPreview.setChecked(true);
        mPbPreviewPrepare.setVisibility(View.VISIBLE);
        mTvPreviewSentence.setVisibility(View.GONE);
        mRlBgmSetting.setEnabled(false);
        mBtnSelectedBgmPlay.setEnabled(false);

        mGCPTtsController.prepareSpeak(escapeForSsml(message), false, new GCPTtsController.IPreviewListener() {
            @Override
            public void onStartPreviewPrepare() {
            }

            @Override
            public void onEndPreviewPrepare() {
                // May arrive on the request thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!isCurrentPreview(sequence)) {
                            return;
                        }
                        mPbPreviewPrepare.setVisibility(View.GONE);
                        mPreviewPreparedTime = System.currentTimeMillis();
                        // The controller starts the voice 1 s from now; the music starts under
                        // it right away.
                        startBgmPlayer();
                    }
                });
            }

            @Override
            public void onPlayPreviewSentence(final String sentence, int sentenceIndex) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!isCurrentPreview(sequence)) {
                            // This preview was stopped while it was being prepared.
                            stopControllerPreview();
                            return;
                        }
                        mLastSpeakingTime = System.currentTimeMillis();
                        mTvPreviewSentence.setVisibility(View.VISIBLE);
                        mTvPreviewSentence.setText(unescapeSsml(sentence));
                    }
                });
            }

            @Override
            public void onCompletePreviewSentence(String sentence, int sentenceIndex) {
            }

            @Override
            public void onFailure(Exception e) {
                e.printStackTrace();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!isCurrentPreview(sequence)) {
                            return;
                        }
                        previewStop();
                        DialogGenericError.show(GCPTtsActivity.this);
                    }
                });
            }
        });

        GAUtils.sendEventToGAForCreate(this, "Create", "Tts", "Preview", isNoMusic() ? null : mSelectedBgmContent.getId(), mVoiceName);
    }

    private boolean isCurrentPreview(int sequence) {
        return mIsPreviewing && sequence == mPreviewSequence && !isFinishing();
    }

    /**
     * Always ends in the stopped state, whatever was playing.
     */
    private void previewStop() {
        mIsPreviewing = false;
        mPreviewSequence++;
        mPreviewPreparedTime = 0;

        stopControllerPreview();
        releaseBgmPlayer();

        mBtnPreview.setChecked(false);
        mPbPreviewPrepare.setVisibility(View.GONE);
        mTvPreviewSentence.setVisibility(View.GONE);
        mRlBgmSetting.setEnabled(true);
        mBtnSelectedBgmPlay.setEnabled(true);
        updateMessageState();
    }

    private void stopControllerPreview() {
        try {
            if (mGCPTtsController != null && mGCPTtsController.isSpeaking()) {
                mGCPTtsController.previewStop();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //endregion

    //region Save

    private void showInputToneTitleDialog() {
        SimpleDateFormat ttsDateFormat = new SimpleDateFormat("dd-MM-yy HH:mm:ss");
        final String toneTitleHint = ttsDateFormat.format(new Date());

        UiUtils.showTwoButtonInputPopup(this, getString(R.string.recording_naming_popup_title), toneTitleHint,
                getString(R.string.common_btn_cancel_popup_title), getString(R.string.common_btn_continue_popup_title),
                new UiUtils.InputPopupButtonClickListener() {
                    @Override
                    public void onButtonClick(View v, Dialog dialog, String inputString, boolean isPositive) {
                        if (isPositive) {
                            // Blank input falls back to the time stamp hint.
                            String newToneTitle = inputString.trim();
                            if (TextUtils.isEmpty(newToneTitle)) {
                                newToneTitle = toneTitleHint.trim();
                            }
                            if (RecordActivity.isDuplicateNewToneTitle(newToneTitle)) {
                                // The naming popup stays open behind the notice so another name
                                // can be entered.
                                showDuplicateToneTitleDialog();
                                return;
                            }

                            mSaveUgcTitle = newToneTitle;
                            mDialogProgress.show();
                            synthesizeWithSelectedBgm();
                        }
                        dialog.dismiss();
                    }
                });
    }

    private void showDuplicateToneTitleDialog() {
        UiUtils.showOneButtonMessagePopup(this, getString(R.string.recording_duplicate_ugc_name_popup_title),
                getString(R.string.recording_duplicate_ugc_name_popup_message), getString(R.string.common_btn_ok_title),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    }
                });
    }

    /**
     * The message is spoken 1 s in. A background track plays under it at -23 dB with a 1 s fade
     * in and out, until 2 s after the voice ends (30 s at most).
     */
    String buildSsml(String message) {
        String spoken = "<speak>" + escapeForSsml(message) + "</speak>";
        if (isNoMusic()) {
            return spoken;
        }

        return "<speak><par>"
                + "<media xml:id=\"voice\" begin=\"1.0s\" soundLevel=\"0dB\">" + spoken + "</media>"
                + "<media begin=\"0.0s\" end=\"voice.end+2.0s\" repeatDur=\"30.0s\" fadeInDur=\"1s\" fadeOutDur=\"1s\" soundLevel=\"-23dB\">"
                + "<audio src=\"" + escapeForSsml(mSelectedBgmContent.getPreviewUrl()) + "\"/></media>"
                + "</par></speak>";
    }

    private void synthesizeWithSelectedBgm() {
        applyTtsSettings();

        mGCPTtsController.synthesize(buildSsml(getMessage()), new GCPTtsController.ISynthesizeListener() {
            @Override
            public void onStartSynthesize() {
            }

            @Override
            public void onCompleteSynthesize(String base64String) {
                makeSynthesizeResultFile(base64String);
            }

            @Override
            public void onFailure(Exception e) {
                e.printStackTrace();
                showErrorOnUiThread(null);
            }
        });
    }

    private void makeSynthesizeResultFile(String base64String) {
        // Any earlier result is deleted first, so the file holds only this greeting.
        final String targetPath = mWorkPath + "upload.mp3";
        File targetFile = new File(targetPath);
        if (targetFile.exists()) {
            targetFile.delete();
        }

        try (OutputStream stream = new FileOutputStream(targetFile)) {
            stream.write(Base64.decode(base64String, Base64.DEFAULT));
        } catch (Exception e) {
            e.printStackTrace();
            showErrorOnUiThread(null);
            return;
        }

        saveAndFinish(targetPath);
    }

    private void saveAndFinish(String mp3FilePath) {
        IStore store = ListenApp.instance().store();
        final IStatusManager statusManager = ListenApp.instance().statusManager();

        store.uploadStudioUgcRbt(mp3FilePath, mSaveUgcTitle, new IStoreCallback() {
            @Override
            public void onComplete(StoreRequest request, final StoreError error, String result) {
                if (error == StoreError.NONE) {
                    SimpleDateFormat lastSaveDateFormat = new SimpleDateFormat(
                            getString(R.string.recording_popup_info_recorded_date_foramt));
                    ListenAppConfig.Preference.STATUS_UGC_LAST_SAVE_DATE.setValue(lastSaveDateFormat.format(new Date()));

                    // The new greeting becomes usable once the status profile is read again.
                    statusManager.getStatusProfile(new IStatusManagerCallback() {
                        @Override
                        public void onComplete(StatusManagerRequest request, StatusManagerError error) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mDialogProgress.hide();
                                    GAUtils.sendEventToGAForCreate(GCPTtsActivity.this, "Create", "Tts", "Save",
                                            isNoMusic() ? null : mSelectedBgmContent.getId(), mVoiceName);
                                    showSaveSuccessDialog();
                                }
                            });
                        }
                    });
                } else if (error == StoreError.INVALID_TOKEN) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mDialogProgress.hide();
                            DialogTokenExpire.show(mRootView.getContext());
                        }
                    });
                } else {
                    showErrorOnUiThread(error.toString());
                }
            }
        });
    }

    private void showErrorOnUiThread(final String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mDialogProgress.hide();
                if (message == null) {
                    DialogGenericError.show(GCPTtsActivity.this);
                } else {
                    DialogGenericError.show(GCPTtsActivity.this, message);
                }
            }
        });
    }

    private void showSaveSuccessDialog() {
        UiUtils.showTwoButtonMessagePopup(this, getString(R.string.tts_success_popup_title),
                getString(R.string.tts_success_popup_message), getString(R.string.greeting_success_move_to_people_button_title),
                getString(R.string.common_btn_ok_title), new View.OnClickListener() {
                    // The first button opens People and returns RESULT_OK; the second only leaves.
                    @Override
                    public void onClick(View v) {
                        moveToPeople(GCPTtsActivity.this);
                        setResult(Activity.RESULT_OK, new Intent());
                        onBackPressed();
                    }
                }, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        setResult(Activity.RESULT_OK, new Intent());
                        onBackPressed();
                    }
                });
    }

    private void moveToPeople(Context context) {
        try {
            ListenAppConfig.Preference.PURCHASE_MOVE_TO_PEOPLE.setValue(true);
            Intent intent = new Intent(context, UiUtils.getMainActivityClass());
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //endregion

    //region SSML text

    /**
     * The controller sends text as SSML, so the five XML special characters of user text are
     * written as entities.
     */
    static String escapeForSsml(String text) {
        if (text == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(text.length() + 16);
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '&':
                    sb.append("&amp;");
                    break;
                case '<':
                    sb.append("&lt;");
                    break;
                case '>':
                    sb.append("&gt;");
                    break;
                case '"':
                    sb.append("&quot;");
                    break;
                case '\'':
                    sb.append("&apos;");
                    break;
                default:
                    sb.append(c);
                    break;
            }
        }
        return sb.toString();
    }

    static String unescapeSsml(String text) {
        if (text == null) {
            return "";
        }
        // &amp; goes last so "&amp;lt;" becomes "&lt;" and not "<".
        return text.replace("&lt;", "<")
                .replace("&gt;", ">")
                .replace("&quot;", "\"")
                .replace("&apos;", "'")
                .replace("&amp;", "&");
    }

    //endregion
}
