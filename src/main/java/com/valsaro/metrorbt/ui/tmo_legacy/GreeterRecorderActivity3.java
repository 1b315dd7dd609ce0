/*
 * Runs a record, play and upload cycle around one greeting file, driven by four flags (recording,
 * playing, has a take, uploading) that updateUi turns into button states and labels. One
 * main-thread Runnable ticks every 100 ms during recording or playback, moving the progress bar
 * and time label, and ends a take itself at the time limit. Recording goes through AudioRecorder
 * callbacks: the flags change once the recorder confirms the start, and the pause callback leads
 * to onRecordingStopped, which decides whether the file counts as a take. The upload runs on a
 * plain thread and reports back through the main-thread handler, and onDestroy and
 * onUploadFinished share the job of deleting the file and its folder.
 */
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

    /**
     * Extra key used both for the number read from the starting intent and for the number returned
     * with RESULT_OK.
     */
    public static final String INTENT_ITEM_MSISDN = "INTENT_ITEM_MSISDN";

    /**
     * Matched in onRequestPermissionsResult so that results for other request codes are ignored.
     */
    private static final int REQUEST_RECORD_PERMISSION = 1003;
    /**
     * In milliseconds; also the progress bar's maximum while recording and the point where the
     * ticker stops the take.
     */
    private static final int MAX_RECORD_TIME_MS = 30 * 1000;
    /**
     * Shorter recordings are discarded; the recorder also fails to stop right after start.
     */
    private static final int MIN_RECORD_TIME_MS = 1000;
    /**
     * formatTime shows whole seconds, so the time label changes at most once every ten ticks.
     */
    private static final int TICK_INTERVAL_MS = 100;
    /**
     * Same folder name TrackManager uses for downloaded greetings.
     */
    private static final String AUDIO_RECORDER_FOLDER = "CallerTunes";
    private static final String RECORD_FILE_NAME = "greeting.amr";

    /**
     * Stays null when neither the intent nor the signed-in account supplies a number; Save then
     * only shows the failure toast.
     */
    private String m_msisdn;
    private String m_recordFilePath;

    private TextView m_tvInfo;
    private TextView m_tvTime;
    private ProgressBar m_pbRecord;
    private Button m_btnRecord;
    private Button m_btnPlay;
    private Button m_btnSave;

    /**
     * A new recorder is built for each take; the field is cleared once the stop request is sent or
     * when start fails.
     */
    private AudioRecorder m_recorder;
    private MediaPlayer m_player;
    private boolean m_isRecording;
    private boolean m_isPlaying;
    private boolean m_hasRecording;
    /**
     * Taken from elapsedRealtime, so changes to the wall clock do not affect the measured length.
     */
    private long m_recordStartTime;
    /**
     * Take length in ms: the timer estimate after recording, replaced by the player's measured
     * duration once the take is played.
     */
    private int m_recordedTime;
    private boolean m_isUploading;

    /**
     * Bound to the main looper, so the ticker and the upload result both run on the UI thread,
     * where the views and flags are touched.
     */
    private final Handler m_handler = new Handler(Looper.getMainLooper());

    private final Runnable m_ticker = new Runnable() {
        @Override
        public void run() {
            if (m_isRecording) {
                // Example: started at 10,000 ms and now at 40,050 ms gives 30,050, so the bar is
                // capped at 30,000 and the take is stopped.
                int elapsed = (int) (SystemClock.elapsedRealtime() - m_recordStartTime);
                m_pbRecord.setProgress(Math.min(elapsed, MAX_RECORD_TIME_MS));
                m_tvTime.setText(formatTime(elapsed));
                if (elapsed >= MAX_RECORD_TIME_MS) {
                    stopRecording();
                    // Returning without reposting ends the tick loop.
                    return;
                }
                m_handler.postDelayed(this, TICK_INTERVAL_MS);
            } else if (m_isPlaying && m_player != null) {
                try {
                    int position = m_player.getCurrentPosition();
                    m_pbRecord.setProgress(position);
                    m_tvTime.setText(formatTime(position));
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
                m_handler.postDelayed(this, TICK_INTERVAL_MS);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_greeter_recorder);

        // readIntent must run before initViews, which shows the number, and initViews before
        // updateUi, which uses the view fields.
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
            m_msisdn = extras.getString(INTENT_ITEM_MSISDN);
        }

        // isEmpty covers both a missing extra and an empty string.
        if (TextUtils.isEmpty(m_msisdn)) {
            IAccount account = ListenApp.instance().getAccount();
            if (account != null) {
                m_msisdn = account.getPhoneNumber();
            }
        }
    }

    private void initRecordFile() {
        // Each screen instance records into its own folder, so an upload still running from an
        // earlier instance keeps its file.
        File folder = new File(new File(UiUtils.getFilePath(this), AUDIO_RECORDER_FOLDER), String.valueOf(System.nanoTime()));
        if (!folder.exists()) {
            folder.mkdirs();
        }

        File recordFile = new File(folder, RECORD_FILE_NAME);
        // The folder is new for this screen, so normally nothing is there yet.
        if (recordFile.exists()) {
            recordFile.delete();
        }
        m_recordFilePath = recordFile.getAbsolutePath();
    }

    private void initViews() {
        TextView tvTitle = (TextView) findViewById(R.id.tvGreeterTitle);
        tvTitle.setText(R.string.greeter_recorder_title);

        TextView tvMsisdn = (TextView) findViewById(R.id.tvGreeterMsisdn);
        if (TextUtils.isEmpty(m_msisdn)) {
            tvMsisdn.setVisibility(View.GONE);
        } else {
            tvMsisdn.setVisibility(View.VISIBLE);
            tvMsisdn.setText(getString(R.string.greeter_recorder_for_msisdn, m_msisdn));
        }

        m_tvInfo = (TextView) findViewById(R.id.tvGreeterInfo);
        m_tvTime = (TextView) findViewById(R.id.tvGreeterTime);
        m_pbRecord = (ProgressBar) findViewById(R.id.pbGreeterRecord);
        // Progress values are in ms, so the bar fills over the 30-second limit.
        m_pbRecord.setMax(MAX_RECORD_TIME_MS);

        m_btnRecord = (Button) findViewById(R.id.btnGreeterRecord);
        m_btnRecord.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (m_isRecording) {
                    stopRecording();
                } else {
                    startRecording();
                }
            }
        });

        m_btnPlay = (Button) findViewById(R.id.btnGreeterPlay);
        m_btnPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (m_isPlaying) {
                    stopPlaying();
                } else {
                    startPlaying();
                }
            }
        });

        m_btnSave = (Button) findViewById(R.id.btnGreeterSave);
        m_btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                uploadGreeting();
            }
        });

        Button btnCancel = (Button) findViewById(R.id.btnGreeterCancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Routed through onBackPressed so that the result is set to RESULT_CANCELED.
                onBackPressed();
            }
        });
    }

    private void updateUi() {
        // Everything is recomputed from the flags, so this must be called after any flag changes.
        m_btnRecord.setSelected(m_isRecording);
        m_btnRecord.setText(m_isRecording ? R.string.greeter_recorder_btn_stop : R.string.greeter_recorder_btn_record);
        // The record button stays enabled while recording because it doubles as the stop button.
        m_btnRecord.setEnabled(!m_isPlaying && !m_isUploading);

        m_btnPlay.setSelected(m_isPlaying);
        m_btnPlay.setText(m_isPlaying ? R.string.greeter_recorder_btn_stop : R.string.greeter_recorder_btn_play);
        m_btnPlay.setEnabled(m_hasRecording && !m_isRecording && !m_isUploading);

        m_btnSave.setEnabled(m_hasRecording && !m_isRecording && !m_isUploading);

        if (m_isRecording) {
            m_tvInfo.setText(R.string.greeter_recorder_info_recording);
        } else if (m_isPlaying) {
            m_tvInfo.setText(R.string.greeter_recorder_info_playing);
        } else if (m_hasRecording) {
            m_tvInfo.setText(R.string.greeter_recorder_info_recorded);
            // The time label is set here only when idle; during recording or playback the ticker
            // drives it.
            m_tvTime.setText(formatTime(m_recordedTime));
        } else {
            m_tvInfo.setText(R.string.greeter_recorder_info_ready);
            m_tvTime.setText(formatTime(0));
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

        // An empty results array, as for an interrupted request, is ignored and leaves the screen
        // open.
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
        // Asks again instead of recording; the user must tap Record again after granting.
        if (!hasRecordingPermission()) {
            checkRecordingPermission();
            return;
        }

        // Playback is stopped first because the file it reads is deleted next.
        stopPlaying();
        new File(m_recordFilePath).delete();
        // Play and Save stay disabled until a new take is accepted in onRecordingStopped.
        m_hasRecording = false;
        m_recordedTime = 0;

        m_recorder = AudioRecorder.build(this, m_recordFilePath);
        m_recorder.start(new AudioRecorder.OnStartListener() {
            @Override
            public void onStarted() {
                // State changes only once the recorder confirms the start, not when the button is
                // tapped.
                m_isRecording = true;
                m_recordStartTime = SystemClock.elapsedRealtime();
                m_pbRecord.setProgress(0);
                // Reset because playback may have changed the maximum to the take's duration.
                m_pbRecord.setMax(MAX_RECORD_TIME_MS);
                updateUi();

                // Removing before posting keeps a single tick loop running.
                m_handler.removeCallbacks(m_ticker);
                m_handler.post(m_ticker);
            }

            @Override
            public void onException(Exception e) {
                Log.e(LOG_TAG, "GreeterRecorder start failed: " + e.toString());
                m_recorder = null;
                // Removes any partial file left by the failed start.
                new File(m_recordFilePath).delete();
                Toast.makeText(GreeterRecorderActivity3.this, getString(R.string.greeter_recorder_record_fail_msg), Toast.LENGTH_SHORT).show();
                updateUi();
            }
        });
    }

    /**
     * Ends the take; the recorder reports back once the file is written.
     */
    private void stopRecording() {
        if (!m_isRecording) {
            return;
        }
        // Cleared before the pause call, so a second stop from the button, the ticker or onPause
        // returns early.
        m_isRecording = false;
        m_handler.removeCallbacks(m_ticker);

        // Length is measured when the stop is requested, not when the recorder's callback arrives.
        final int elapsed = (int) (SystemClock.elapsedRealtime() - m_recordStartTime);
        m_recorder.pause(new AudioRecorder.OnPauseListener() {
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
        // The listener does not use the field, so it is cleared without waiting for the callback.
        m_recorder = null;
        updateUi();
    }

    private void onRecordingStopped(int elapsed, boolean stopped) {
        File recordFile = new File(m_recordFilePath);
        // A take counts only if the stop succeeded, it lasted at least 1,000 ms and the file is
        // non-empty; for example, 800 ms is rejected and deleted.
        if (stopped && elapsed >= MIN_RECORD_TIME_MS && recordFile.exists() && recordFile.length() > 0) {
            m_hasRecording = true;
            // Capped because a late tick can let elapsed pass 30,000 slightly.
            m_recordedTime = Math.min(elapsed, MAX_RECORD_TIME_MS);
        } else {
            m_hasRecording = false;
            m_recordedTime = 0;
            recordFile.delete();
            // The same toast is shown for a take that was too short and for a failed stop.
            Toast.makeText(this, getString(R.string.greeter_recorder_too_short_msg), Toast.LENGTH_SHORT).show();
        }

        m_pbRecord.setProgress(m_recordedTime);
        updateUi();
    }

    /*
     * Playback
     */

    private void startPlaying() {
        if (!m_hasRecording) {
            return;
        }

        // Drops any earlier player before a new one is built.
        releasePlayer();
        m_player = new MediaPlayer();
        try {
            m_player.setDataSource(m_recordFilePath);
            m_player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    stopPlaying();
                }
            });
            m_player.prepare();
            // The measured length replaces the timer estimate taken while recording.
            m_recordedTime = m_player.getDuration();
            // The max of 1 keeps the bar's maximum positive when the reported duration is 0.
            m_pbRecord.setMax(Math.max(m_recordedTime, 1));
            m_pbRecord.setProgress(0);
            m_player.start();
        } catch (IOException | RuntimeException e) {
            Log.e(LOG_TAG, "GreeterRecorder playback failed: " + e.toString());
            releasePlayer();
            updateUi();
            return;
        }

        // Set only after start succeeded, so a failure leaves the screen idle.
        m_isPlaying = true;
        updateUi();

        m_handler.removeCallbacks(m_ticker);
        m_handler.post(m_ticker);
    }

    private void stopPlaying() {
        if (!m_isPlaying) {
            return;
        }
        m_isPlaying = false;
        m_handler.removeCallbacks(m_ticker);
        releasePlayer();

        // Returns to the recording scale and shows the take's length, e.g. 12,000 of 30,000 for a
        // 12-second take.
        m_pbRecord.setMax(MAX_RECORD_TIME_MS);
        m_pbRecord.setProgress(m_recordedTime);
        updateUi();
    }

    private void releasePlayer() {
        if (m_player != null) {
            try {
                // stop can throw IllegalStateException when the player never reached a started or
                // prepared state.
                m_player.stop();
            } catch (IllegalStateException e) {
                // not started yet
            }
            m_player.release();
            m_player = null;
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
        // Guards against a second tap while an upload is running.
        if (!m_hasRecording || m_isUploading) {
            return;
        }

        final String uploadUrl = ListenApp.instance().getUgcUploadUrl();
        // With no URL or number nothing is sent and the flags are left unchanged.
        if (TextUtils.isEmpty(uploadUrl) || TextUtils.isEmpty(m_msisdn)) {
            Toast.makeText(this, getString(R.string.greeter_recorder_upload_fail_msg), Toast.LENGTH_SHORT).show();
            return;
        }

        // Setting m_isUploading disables Record, Play and Save until onUploadFinished.
        stopPlaying();
        m_isUploading = true;
        updateUi();

        final DialogProgress dialogProgress = DialogProgress.createAndShowDialogWithMessage(this, R.string.common_indicator_please_wait_msg);
        // Copied to finals so the worker thread does not read the activity's fields.
        final String msisdn = m_msisdn;
        final String filePath = m_recordFilePath;

        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean success;
                try {
                    // Multipart form fields: msisdn as a text value and file as the local path of
                    // the recording.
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
                // Posted back to the main thread because onUploadFinished changes views and flags.
                m_handler.post(new Runnable() {
                    @Override
                    public void run() {
                        onUploadFinished(dialogProgress, uploaded);
                    }
                });
            }
        }).start();
    }

    private void onUploadFinished(DialogProgress dialogProgress, boolean uploaded) {
        // Cleared first so updateUi re-enables the buttons after a failure.
        m_isUploading = false;
        try {
            dialogProgress.hide();
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (isFinishing() || isDestroyed()) {
            // The screen went away during the upload; onDestroy left the file for the upload.
            File recordFile = new File(m_recordFilePath);
            recordFile.delete();
            // The folder is deleted after the file because delete removes only an empty directory.
            recordFile.getParentFile().delete();
            return;
        }

        if (uploaded) {
            Toast.makeText(this, getString(R.string.greeter_recorder_upload_success_msg), Toast.LENGTH_SHORT).show();
            Intent data = new Intent();
            data.putExtra(INTENT_ITEM_MSISDN, m_msisdn);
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
        // A null token removes every pending post on this handler, the ticker included.
        m_handler.removeCallbacksAndMessages(null);
        releasePlayer();

        // The upload thread holds its own copy of the path, so the file is only removed when no
        // upload is running.
        if (!m_isUploading && m_recordFilePath != null) {
            File recordFile = new File(m_recordFilePath);
            recordFile.delete();
            recordFile.getParentFile().delete();
        }

        super.onDestroy();
    }

    private static String formatTime(int millis) {
        // Example: 75,400 ms gives 75 seconds, shown as "1:15"; negative values show as "0:00".
        int seconds = Math.max(millis, 0) / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
