package com.valsaro.metrorbt.ui.tmo_legacy;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ListMultimap;
import com.valsaro.metrorbt.ListenApp;
import com.valsaro.metrorbt.R;
import com.valsaro.metrorbt.domain.components.authentication.IAccount;
import com.valsaro.metrorbt.foundation.audioRecorder.AudioRecorder;
import com.valsaro.metrorbt.foundation.http.RNHttpClient;
import com.valsaro.metrorbt.foundation.http.RNRequest;
import com.valsaro.metrorbt.foundation.http.RNResponse;
import com.valsaro.metrorbt.ui.common.DialogProgress;
import com.valsaro.metrorbt.ui.common.UiUtils;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

/**
 * Records a personal greeting for the caller named by the legacy page and uploads it. Opened by
 * BrowserActivity for result (UGC_RESULT) with the caller's number in INTENT_ITEM_MSISDN. The
 * greeting is recorded to a local file (up to 30 seconds), can be played back and re-recorded, and
 * is posted as a multipart form (msisdn and file) to ListenApp.getUgcUploadUrl(). A successful
 * upload returns RESULT_OK with INTENT_ITEM_MSISDN; closing without saving returns
 * RESULT_CANCELED. Either way BrowserActivity reloads the legacy page.
 */
public final class GreeterRecorderActivity3 extends Activity {
    private static final String LOG_TAG = "CallerTunes";

    public static final String INTENT_ITEM_MSISDN = "INTENT_ITEM_MSISDN";

    private static final int REQUEST_RECORD_PERMISSION = 1003;
    private static final int MAX_RECORD_TIME_MS = 30 * 1000;
    /**
     * Shorter recordings are discarded; the recorder also fails to stop right after start.
     */
    private static final int MIN_RECORD_TIME_MS = 1000;
    private static final int TICK_INTERVAL_MS = 100;
    /**
     * Same folder name TrackManager uses for downloaded greetings.
     */
    private static final String AUDIO_RECORDER_FOLDER = "CallerTunes";
    private static final String RECORD_FILE_NAME = "greeting.amr";

    private String mMsisdn;
    private String mRecordFilePath;

    private TextView mTvInfo;
    private TextView mTvTime;
    private ProgressBar mPbRecord;
    private Button mBtnRecord;
    private Button mBtnPlay;
    private Button mBtnSave;

    private AudioRecorder mRecorder;
    private MediaPlayer mPlayer;
    private boolean mIsRecording;
    private boolean mIsPlaying;
    private boolean mHasRecording;
    private long mRecordStartTime;
    private int mRecordedTime;
    private boolean mIsUploading;

    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private final Runnable mTicker = new Runnable() {
        @Override
        public void run() {
            if (mIsRecording) {
                int elapsed = (int) (SystemClock.elapsedRealtime() - mRecordStartTime);
                mPbRecord.setProgress(Math.min(elapsed, MAX_RECORD_TIME_MS));
                mTvTime.setText(formatTime(elapsed));
                if (elapsed >= MAX_RECORD_TIME_MS) {
                    stopRecording();
                    return;
                }
                mHandler.postDelayed(this, TICK_INTERVAL_MS);
            } else if (mIsPlaying && mPlayer != null) {
                try {
                    int position = mPlayer.getCurrentPosition();
                    mPbRecord.setProgress(position);
                    mTvTime.setText(formatTime(position));
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
                mHandler.postDelayed(this, TICK_INTERVAL_MS);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_greeter_recorder);

        readIntent();
        initRecordFile();
        initViews();
        updateUi();

        checkRecordingPermission();
    }

    /**
     * The legacy page leaves the number out when it has none; the signed-in account's number is
     * used then.
     */
    private void readIntent() {
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            mMsisdn = extras.getString(INTENT_ITEM_MSISDN);
        }

        if (TextUtils.isEmpty(mMsisdn)) {
            IAccount account = ListenApp.instance().getAccount();
            if (account != null) {
                mMsisdn = account.getPhoneNumber();
            }
        }
    }

    private void initRecordFile() {
        File folder = new File(UiUtils.getFilePath(this), AUDIO_RECORDER_FOLDER);
        if (!folder.exists()) {
            folder.mkdirs();
        }

        File recordFile = new File(folder, RECORD_FILE_NAME);
        // A file left from an earlier, unsaved session is not offered as this caller's greeting.
        if (recordFile.exists()) {
            recordFile.delete();
        }
        mRecordFilePath = recordFile.getAbsolutePath();
    }

    private void initViews() {
        TextView tvTitle = (TextView) findViewById(R.id.tvGreeterTitle);
        tvTitle.setText(R.string.greeter_recorder_title);

        TextView tvMsisdn = (TextView) findViewById(R.id.tvGreeterMsisdn);
        if (TextUtils.isEmpty(mMsisdn)) {
            tvMsisdn.setVisibility(View.GONE);
        } else {
            tvMsisdn.setVisibility(View.VISIBLE);
            tvMsisdn.setText(getString(R.string.greeter_recorder_for_msisdn, mMsisdn));
        }

        mTvInfo = (TextView) findViewById(R.id.tvGreeterInfo);
        mTvTime = (TextView) findViewById(R.id.tvGreeterTime);
        mPbRecord = (ProgressBar) findViewById(R.id.pbGreeterRecord);
        mPbRecord.setMax(MAX_RECORD_TIME_MS);

        mBtnRecord = (Button) findViewById(R.id.btnGreeterRecord);
        mBtnRecord.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mIsRecording) {
                    stopRecording();
                } else {
                    startRecording();
                }
            }
        });

        mBtnPlay = (Button) findViewById(R.id.btnGreeterPlay);
        mBtnPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mIsPlaying) {
                    stopPlaying();
                } else {
                    startPlaying();
                }
            }
        });

        mBtnSave = (Button) findViewById(R.id.btnGreeterSave);
        mBtnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                uploadGreeting();
            }
        });

        Button btnCancel = (Button) findViewById(R.id.btnGreeterCancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    private void updateUi() {
        mBtnRecord.setSelected(mIsRecording);
        mBtnRecord.setText(mIsRecording ? R.string.greeter_recorder_btn_stop : R.string.greeter_recorder_btn_record);
        mBtnRecord.setEnabled(!mIsPlaying && !mIsUploading);

        mBtnPlay.setSelected(mIsPlaying);
        mBtnPlay.setText(mIsPlaying ? R.string.greeter_recorder_btn_stop : R.string.greeter_recorder_btn_play);
        mBtnPlay.setEnabled(mHasRecording && !mIsRecording && !mIsUploading);

        mBtnSave.setEnabled(mHasRecording && !mIsRecording && !mIsUploading);

        if (mIsRecording) {
            mTvInfo.setText(R.string.greeter_recorder_info_recording);
        } else if (mIsPlaying) {
            mTvInfo.setText(R.string.greeter_recorder_info_playing);
        } else if (mHasRecording) {
            mTvInfo.setText(R.string.greeter_recorder_info_recorded);
            mTvTime.setText(formatTime(mRecordedTime));
        } else {
            mTvInfo.setText(R.string.greeter_recorder_info_ready);
            mTvTime.setText(formatTime(0));
        }
    }

    /*
     * Recording
     */

    private boolean hasRecordingPermission() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
    }

    private void checkRecordingPermission() {
        if (!hasRecordingPermission()) {
            ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.RECORD_AUDIO }, REQUEST_RECORD_PERMISSION);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode != REQUEST_RECORD_PERMISSION || grantResults.length == 0) {
            return;
        }

        // Without the microphone nothing can be recorded, so the screen closes.
        if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
            Toast.makeText(this, getString(R.string.permission_denied_msg), Toast.LENGTH_LONG).show();
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    private void startRecording() {
        if (!hasRecordingPermission()) {
            checkRecordingPermission();
            return;
        }

        stopPlaying();
        new File(mRecordFilePath).delete();
        mHasRecording = false;
        mRecordedTime = 0;

        mRecorder = AudioRecorder.build(this, mRecordFilePath);
        mRecorder.start(new AudioRecorder.OnStartListener() {
            @Override
            public void onStarted() {
                mIsRecording = true;
                mRecordStartTime = SystemClock.elapsedRealtime();
                mPbRecord.setProgress(0);
                mPbRecord.setMax(MAX_RECORD_TIME_MS);
                updateUi();

                mHandler.removeCallbacks(mTicker);
                mHandler.post(mTicker);
            }

            @Override
            public void onException(Exception e) {
                Log.e(LOG_TAG, "GreeterRecorder start failed: " + e.toString());
                mRecorder = null;
                new File(mRecordFilePath).delete();
                Toast.makeText(GreeterRecorderActivity3.this, getString(R.string.greeter_recorder_record_fail_msg), Toast.LENGTH_SHORT).show();
                updateUi();
            }
        });
    }

    /**
     * Ends the take; the recorder reports back once the file is written.
     */
    private void stopRecording() {
        if (!mIsRecording) {
            return;
        }
        mIsRecording = false;
        mHandler.removeCallbacks(mTicker);

        final int elapsed = (int) (SystemClock.elapsedRealtime() - mRecordStartTime);
        mRecorder.pause(new AudioRecorder.OnPauseListener() {
            @Override
            public void onPaused(String file) {
                onRecordingStopped(elapsed, true);
            }

            @Override
            public void onException(Exception e) {
                // No valid audio was captured.
                Log.e(LOG_TAG, "GreeterRecorder stop failed: " + e.toString());
                onRecordingStopped(elapsed, false);
            }
        });
        mRecorder = null;
        updateUi();
    }

    private void onRecordingStopped(int elapsed, boolean stopped) {
        File recordFile = new File(mRecordFilePath);
        if (stopped && elapsed >= MIN_RECORD_TIME_MS && recordFile.exists() && recordFile.length() > 0) {
            mHasRecording = true;
            mRecordedTime = Math.min(elapsed, MAX_RECORD_TIME_MS);
        } else {
            mHasRecording = false;
            mRecordedTime = 0;
            recordFile.delete();
            Toast.makeText(this, getString(R.string.greeter_recorder_too_short_msg), Toast.LENGTH_SHORT).show();
        }

        mPbRecord.setProgress(mRecordedTime);
        updateUi();
    }

    /*
     * Playback
     */

    private void startPlaying() {
        if (!mHasRecording) {
            return;
        }

        releasePlayer();
        mPlayer = new MediaPlayer();
        try {
            mPlayer.setDataSource(mRecordFilePath);
            mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    stopPlaying();
                }
            });
            mPlayer.prepare();
            // The measured length replaces the timer estimate taken while recording.
            mRecordedTime = mPlayer.getDuration();
            mPbRecord.setMax(Math.max(mRecordedTime, 1));
            mPbRecord.setProgress(0);
            mPlayer.start();
        } catch (IOException | RuntimeException e) {
            Log.e(LOG_TAG, "GreeterRecorder playback failed: " + e.toString());
            releasePlayer();
            updateUi();
            return;
        }

        mIsPlaying = true;
        updateUi();

        mHandler.removeCallbacks(mTicker);
        mHandler.post(mTicker);
    }

    private void stopPlaying() {
        if (!mIsPlaying) {
            return;
        }
        mIsPlaying = false;
        mHandler.removeCallbacks(mTicker);
        releasePlayer();

        mPbRecord.setMax(MAX_RECORD_TIME_MS);
        mPbRecord.setProgress(mRecordedTime);
        updateUi();
    }

    private void releasePlayer() {
        if (mPlayer != null) {
            try {
                mPlayer.stop();
            } catch (IllegalStateException e) {
                // not started yet
            }
            mPlayer.release();
            mPlayer = null;
        }
    }

    /*
     * Upload
     */

    /**
     * Posts the greeting on a worker thread. The screen stays open on failure, so the user can
     * try again or cancel.
     */
    private void uploadGreeting() {
        if (!mHasRecording || mIsUploading) {
            return;
        }

        final String uploadUrl = ListenApp.instance().getUgcUploadUrl();
        if (TextUtils.isEmpty(uploadUrl) || TextUtils.isEmpty(mMsisdn)) {
            Toast.makeText(this, getString(R.string.greeter_recorder_upload_fail_msg), Toast.LENGTH_SHORT).show();
            return;
        }

        stopPlaying();
        mIsUploading = true;
        updateUi();

        final DialogProgress dialogProgress = DialogProgress.createAndShowDialogWithMessage(this, R.string.common_indicator_please_wait_msg);
        final String msisdn = mMsisdn;
        final String filePath = mRecordFilePath;

        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean success;
                try {
                    ListMultimap<String, Object> params = ArrayListMultimap.create();
                    params.put("msisdn", msisdn);
                    ListMultimap<String, String> fileParams = ArrayListMultimap.create();
                    fileParams.put("file", filePath);

                    // execute() throws unless the server answers with a 2xx status.
                    new RNHttpClient(uploadUrl, params, fileParams, RNRequest.Method.POST, new RNResponse()).execute();
                    success = true;
                } catch (Exception e) {
                    Log.e(LOG_TAG, "GreeterRecorder upload failed: " + e.toString());
                    success = false;
                }

                final boolean uploaded = success;
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        onUploadFinished(dialogProgress, uploaded);
                    }
                });
            }
        }).start();
    }

    private void onUploadFinished(DialogProgress dialogProgress, boolean uploaded) {
        mIsUploading = false;
        try {
            dialogProgress.hide();
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (isFinishing() || isDestroyed()) {
            // The screen went away during the upload; onDestroy left the file for the upload.
            new File(mRecordFilePath).delete();
            return;
        }

        if (uploaded) {
            Toast.makeText(this, getString(R.string.greeter_recorder_upload_success_msg), Toast.LENGTH_SHORT).show();
            Intent data = new Intent();
            data.putExtra(INTENT_ITEM_MSISDN, mMsisdn);
            setResult(RESULT_OK, data);
            finish();
        } else {
            Toast.makeText(this, getString(R.string.greeter_recorder_upload_fail_msg), Toast.LENGTH_SHORT).show();
            updateUi();
        }
    }

    /*
     * Life cycle
     */

    @Override
    protected void onPause() {
        super.onPause();
        // Recording and playback do not go on behind another screen. A stopped recording is kept.
        stopRecording();
        stopPlaying();
    }

    @Override
    public void onBackPressed() {
        // Leaving during an upload is allowed; the result then stays RESULT_CANCELED.
        setResult(RESULT_CANCELED);
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        mHandler.removeCallbacksAndMessages(null);
        releasePlayer();

        // The upload thread holds its own copy of the path, so the file is only removed when no
        // upload is running.
        if (!mIsUploading && mRecordFilePath != null) {
            new File(mRecordFilePath).delete();
        }

        super.onDestroy();
    }

    private static String formatTime(int millis) {
        int seconds = Math.max(millis, 0) / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
