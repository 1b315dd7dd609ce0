package com.valsaro.metrorbt.ui.main.create;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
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
import com.valsaro.metrorbt.R;
import com.valsaro.metrorbt.ui.common.DialogGenericError;
import com.valsaro.metrorbt.ui.common.GAUtils;
import com.valsaro.metrorbt.ui.common.SimpleMediaPayer;
import com.valsaro.metrorbt.ui.common.UiUtils;
import com.valsaro.metrorbt.ui.tts.AndroidTtsController;
import com.valsaro.metrorbt.ui.tts.GCPTtsController;
import com.valsaro.metrorbt.ui.tts.gcp.GCPVoice;

import java.io.File;
import java.util.List;
import java.util.Locale;

/**
 * Text-to-speech greeting card. The user types a message, picks a language and a voice (through
 * the Select*DialogActivity pickers), may change speed and pitch and add background music, and
 * previews the result. Continue asks for a name, has the message (mixed with the music) rendered
 * by GCPTtsController into an mp3, and saves it as a UGC tone with store().uploadStudioUgcRbt.
 *
 * It is RecordActivity with the text-to-speech screen in place of the recorder: the background
 * music card, the naming and duplicate-title popups, the result file, the save and the move to
 * People are RecordActivity's. There is no take, so the name goes straight to the synthesis.
 *
 * The GCPTtsController is shared with the voice picker, which changes its voice, rate and pitch
 * while previewing voices, so this screen applies its own settings again after every picker.
 */
public class GCPTtsActivity extends RecordActivity {

    public static final String TAG = "GCPTtsActivity";

    static final int REQUEST_CODE_TTS_SELECT_LANGUAGE = 1071;
    static final int REQUEST_CODE_TTS_SELECT_VOICE = 1072;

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

    private GCPTtsController mGCPTtsController;

    private String mLanguageTitle;
    private String mVoiceName;
    private float mRate = 1.0f;
    private float mPitch = 0.0f;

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
        // RecordActivity's onCreate lays out this screen (initContentView, initView below) and
        // builds the background music player controller.
        super.onCreate(savedInstanceState);

        // The TTS controller and the store come from the initialized app.
        finishIfListenAppNotInitialized();
        if (isFinishing()) {
            return;
        }

        ((TextView) findViewById(R.id.tv_title_bar_title)).setText(getString(R.string.tts_activity_title));
        initTts();

        mPreviewTicker.run();

        GAUtils.sendEventToGAForCreate(this, "Create", "Tts", "Access", null, null);
    }

    @Override
    void initContentView() {
        mRootView = (ViewGroup) getLayoutInflater().inflate(R.layout.layout_default_view, null);
        getLayoutInflater().inflate(R.layout.layout_title_bar_default, mRootView);
        getLayoutInflater().inflate(R.layout.activity_tts, mRootView);
        setContentView(mRootView);
    }

    /**
     * A card records nothing: no recorder and no microphone permission. RecordActivity's working
     * folder, where its result file goes, is only made.
     */
    @Override
    void initRecord() {
        new File(UiUtils.getFilePath(this) + "/Listen/Record/").mkdirs();
    }

    @Override
    void checkRecordingPermission() {
    }

    @Override
    void initView() {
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
        }
    }

    //endregion

    //region Background music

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
            mMediaPlayerForBgm.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    // 15% on both channels, under the voice, as on the recording screen.
                    mp.setVolume(0.15f, 0.15f);
                    mp.start();
                }
            });
            mMediaPlayerForBgm.prepareAsync();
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

    @Override
    public void previewStart() {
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
                        // it once buffered.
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
    @Override
    public void previewStop() {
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

    /**
     * The card has no take to upload: once named (RecordActivity's naming popup), the message is
     * synthesized and RecordActivity's result file and save take over.
     */
    @Override
    void uploadTempRecFile() {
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
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mDialogProgress.hide();
                        DialogGenericError.show(GCPTtsActivity.this);
                    }
                });
            }
        });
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
