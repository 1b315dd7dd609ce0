package com.valsaro.metrorbt.foundation.audioRecorder;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Records the microphone into one AMR-NB file that can be paused and resumed.
 *
 * Each start() records a new take into a temporary file next to the target. pause() stops that
 * take and appends it to the target file (AMR files join by dropping the "#!AMR\n" header of the
 * appended take), so after every pause the target is a complete, playable file holding every
 * take so far, and its path is reported to the listener. To begin again from nothing, delete the
 * target file (or build a new recorder after deleting it) before the next start().
 *
 * The recorder work runs in call order on one background thread; the listeners are called on the
 * main thread.
 */
public class AudioRecorder {

    public interface OnStartListener {
        void onStarted();

        void onException(Exception e);
    }

    public interface OnPauseListener {
        void onPaused(String file);

        void onException(Exception e);
    }

    private static final byte[] AMR_NB_HEADER = {'#', '!', 'A', 'M', 'R', '\n'};
    private static final int SAMPLING_RATE = 8000;

    private final Context mContext;
    private final String mPath;
    private final String mTakePath;

    /**
     * One worker thread shared by every recorder, so the work of a recorder runs in call order
     * and screens that build a new recorder for each take do not leave threads behind.
     */
    private static final ExecutorService gExecutor = Executors.newSingleThreadExecutor();

    private final ExecutorService mExecutor;
    private final Handler mMainHandler;

    /**
     * Changed only on the executor thread.
     */
    private volatile MediaRecorder mMediaRecorder;

    private AudioRecorder(Context context, String path) {
        mContext = context;
        mPath = path;
        mTakePath = path + ".take";
        mExecutor = gExecutor;
        mMainHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * @param context used for the RECORD_AUDIO permission check
     * @param path    the file the recording is written to
     */
    public static AudioRecorder build(Context context, String path) {
        return new AudioRecorder(context, path);
    }

    /**
     * Starts a new take. Fails (onException) when a take is already running, when the permission
     * is missing or when the recorder cannot start.
     */
    public void start(final OnStartListener listener) {
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                if (mMediaRecorder != null) {
                    postStartException(listener, new IllegalStateException("already recording"));
                    return;
                }
                try {
                    startRecorder();
                    postStarted(listener);
                } catch (Exception e) {
                    releaseRecorder();
                    new File(mTakePath).delete();
                    postStartException(listener, e);
                }
            }
        });
    }

    /**
     * Ends the running take and adds it to the file; the listener, if any, then gets the file
     * path. Fails (onException) when no take is running.
     */
    public void pause(final OnPauseListener listener) {
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    stopRecorder();
                    appendTake();
                    postPaused(listener, mPath);
                } catch (Exception e) {
                    postPauseException(listener, e);
                } finally {
                    new File(mTakePath).delete();
                }
            }
        });
    }

    //============================================================================================
    // recorder work (executor thread)
    //============================================================================================

    private void startRecorder() throws IOException {
        if (mMediaRecorder != null) {
            throw new IllegalStateException("already recording");
        }

        if (mContext != null && mContext.checkCallingOrSelfPermission(Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            throw new SecurityException("RECORD_AUDIO permission is not granted");
        }

        File target = new File(mPath);
        File folder = target.getParentFile();
        if (folder != null && !folder.exists()) {
            folder.mkdirs();
        }
        new File(mTakePath).delete();

        MediaRecorder recorder = new MediaRecorder();
        mMediaRecorder = recorder;

        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
        recorder.setAudioSamplingRate(SAMPLING_RATE);
        recorder.setOutputFile(mTakePath);
        recorder.prepare();
        recorder.start();
    }

    private void stopRecorder() {
        MediaRecorder recorder = mMediaRecorder;
        if (recorder == null) {
            throw new IllegalStateException("not recording");
        }

        try {
            // stop() throws when nothing was recorded yet (a take only a moment long); the take
            // file is then unusable and the error goes to the listener.
            recorder.stop();
        } finally {
            releaseRecorder();
        }
    }

    private void releaseRecorder() {
        if (mMediaRecorder != null) {
            try {
                mMediaRecorder.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
            mMediaRecorder = null;
        }
    }

    /**
     * Moves the take into the target when the target is missing or empty, and otherwise appends
     * the take's frames (without its header) to the target.
     */
    private void appendTake() throws IOException {
        File take = new File(mTakePath);
        File target = new File(mPath);

        if (!take.exists()) {
            throw new IOException("recorded take is missing: " + mTakePath);
        }

        if (!target.exists() || target.length() == 0) {
            target.delete();
            if (!take.renameTo(target)) {
                copy(take, target, false, 0);
            }
            return;
        }

        int skip = startsWithAmrHeader(take) ? AMR_NB_HEADER.length : 0;
        copy(take, target, true, skip);
    }

    private static boolean startsWithAmrHeader(File file) throws IOException {
        byte[] head = new byte[AMR_NB_HEADER.length];
        InputStream in = new FileInputStream(file);
        try {
            int read = 0;
            while (read < head.length) {
                int n = in.read(head, read, head.length - read);
                if (n < 0) {
                    return false;
                }
                read += n;
            }
            return Arrays.equals(head, AMR_NB_HEADER);
        } finally {
            in.close();
        }
    }

    private static void copy(File from, File to, boolean append, long skip) throws IOException {
        InputStream in = new FileInputStream(from);
        try {
            OutputStream out = new FileOutputStream(to, append);
            try {
                long skipped = 0;
                while (skipped < skip) {
                    long n = in.skip(skip - skipped);
                    if (n <= 0) {
                        break;
                    }
                    skipped += n;
                }

                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                }
                out.flush();
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }

    //============================================================================================
    // listener calls (main thread)
    //============================================================================================

    private void postStarted(final OnStartListener listener) {
        if (listener == null) {
            return;
        }
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onStarted();
            }
        });
    }

    private void postStartException(final OnStartListener listener, final Exception e) {
        if (listener == null) {
            e.printStackTrace();
            return;
        }
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onException(e);
            }
        });
    }

    private void postPaused(final OnPauseListener listener, final String file) {
        if (listener == null) {
            return;
        }
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onPaused(file);
            }
        });
    }

    private void postPauseException(final OnPauseListener listener, final Exception e) {
        if (listener == null) {
            e.printStackTrace();
            return;
        }
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onException(e);
            }
        });
    }
}
