/*
 * Synthesizes speech for one text or a list of sentences by posting one request per sentence to
 * the text:synthesize endpoint and collecting the base64 MP3 from each response. The requests form
 * a chain: start(String) builds the message and sends it on a new thread, and the OkHttp callback
 * decodes the audio, measures it with a shared MediaPlayer and starts the next sentence. The whole
 * chain shares the sentence list, the index, the accumulated duration and the results, so only one
 * chain should run at a time. setGCPVoice and setAudioConfig must be called before starting. The
 * listener receives either all the collected audio or the first failure, which ends the chain.
 */
package com.valsaro.metrorbt.ui.tts.gcp;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.Log;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.squareup.okhttp.Call;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;
import com.valsaro.metrorbt.ListenAppConfig;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

public class GCPTTS {
    private static final String TAG = GCPTTS.class.getName();

    private GCPVoice mGCPVoice;
    private AudioConfig mAudioConfig;

    private VoiceMessage mVoiceMessage;
    private Context mContext;

    private ITtsListener mTtsListener;

    private MediaPlayer mMediaPlayer;
    private int mVoiceLength = -1;

    /**
     * Base64 audio strings in sentence order, so entry i belongs to sentence i for each sentence
     * synthesized so far.
     */
    private ArrayList<String> mTtsResult;

    private ArrayList<String> mSentences;

    /**
     * Index into mSentences of the sentence whose request is currently in flight.
     */
    private int mSentenceIndex = 0;
    /**
     * Running total in milliseconds of the durations reported by MediaPlayer, used to stop the
     * chain early.
     */
    private int mAccDuration = 0;

    public GCPTTS(Context context) {
        this.mContext = context;
        mTtsResult = new ArrayList<>();
        mMediaPlayer = new MediaPlayer();
    }

    public void setGCPVoice(GCPVoice voice) {
        this.mGCPVoice = voice;
    }

    public void setAudioConfig(AudioConfig audioConfig) {
        this.mAudioConfig = audioConfig;
    }

    /**
     * A null listener keeps the one from an earlier call. The text is sent as one sentence, so the
     * whole string goes in a single request.
     */
    public void start(String text, ITtsListener listener) {

        if (listener != null) {
            this.mTtsListener = listener;
        }

        mSentences = new ArrayList<>();
        mSentences.add(text);

        mSentenceIndex = 0;
        mAccDuration = 0;

        mTtsResult = new ArrayList<>();

        if (mSentences != null && mSentences.size() > 0) {
            start(mSentences.get(mSentenceIndex));
        }
    }

    /**
     * The caller's list itself is stored and later passed back to onSuccess. A null or empty list
     * starts nothing and reports nothing.
     */
    public void startWithSentences(ArrayList<String> sentences, ITtsListener listener) {

        if (listener != null) {
            this.mTtsListener = listener;
        }

        mSentences = sentences;

        mSentenceIndex = 0;
        mAccDuration = 0;

        mTtsResult = new ArrayList<>();

        if (mSentences != null && mSentences.size() > 0) {
            start(mSentences.get(mSentenceIndex));
        }
    }

    public void start(String text) {
        String copy = text;
        // Blank text is replaced by SSML holding only a 300 ms pause, so an empty sentence still
        // yields a short audio clip and the chain keeps going.
        if(copy.trim().length()==0)
             copy = "<speak><break time=\"300ms\"/></speak>";

        if (mGCPVoice == null || mAudioConfig == null) {
            // This failure is reported synchronously on the caller's thread, before any network
            // work.
            this.ttsFail(copy, new NullPointerException("GcpVoice or AudioConfig does not setting"));

        } else {
            Input input = new Input(copy,true);
            VoiceMessage.Builder voiceMessageBuilder = new VoiceMessage.Builder();
            voiceMessageBuilder.addParameter(input);
            voiceMessageBuilder.addParameter(mGCPVoice);
            voiceMessageBuilder.addParameter(mAudioConfig);

            // runnableSend reads this field when it runs, so it sends the most recently built
            // message.
            mVoiceMessage = voiceMessageBuilder.build();
            new Thread(runnableSend).start();
        }
    }

    private Runnable runnableSend = new Runnable() {
        @Override
        public void run() {
            Log.d(TAG, "Message: " + mVoiceMessage.toString());
            OkHttpClient okHttpClient = new OkHttpClient();

            // Connect waits up to 10 s, and reads and writes up to 15 s. Exceeding any of them
            // arrives through onFailure.
            okHttpClient.setConnectTimeout(10L, TimeUnit.SECONDS);
            okHttpClient.setReadTimeout(15L, TimeUnit.SECONDS);
            okHttpClient.setWriteTimeout(15l, TimeUnit.SECONDS);

            MediaType mediaType = MediaType.parse("application/json; charset=utf-8");
            RequestBody body = RequestBody.create(mediaType, mVoiceMessage.toString());
            final Request request = new Request.Builder()
                    .url(ListenAppConfig.Preference.TTS_SERVER_ADDR.getValue(ListenAppConfig.Preference.GOOGLE_TTS_ADDR) + "/v1beta1/text:synthesize")
                    .addHeader("X-Goog-Api-Key", "YOUR_API_KEY")
                    .addHeader("Content-Type", "application/json; charset=utf-8")
                    .post(body)
                    .build();

            Call call = okHttpClient.newCall(request);
            // enqueue runs the callback on OkHttp's own thread, so the next sentence's start, and
            // the listener calls, happen there.
            call.enqueue(new Callback() {
                @Override
                public void onFailure(Request request, IOException e) {
                    ttsFail(mVoiceMessage.toString(), e);
                    Log.e(TAG, "onFailure error : " + e.getMessage());
                }

                @Override
                public void onResponse(Response response) throws IOException {
                    String responseStr = null;
                    if (response != null) {
                        Log.i(TAG, "onResponse code = " + response.code());
                        if (response.code() == 200) {
                            if (response.body() != null) {
                                responseStr = response.body().string();
                            } else {
                                ttsFail("res body is null", new NullPointerException("get response fail"));
                            }

                            JsonParser parser = new JsonParser();
                            JsonObject object = parser.parse(responseStr).getAsJsonObject();
                            if (object != null) {
                                // get returns a JSON string element whose toString keeps its
                                // quotes, so the quotes are stripped to leave the bare base64
                                // text.
                                String audioContent = object.get("audioContent").toString().replace("\"", "");
                                ttsSuccessWithAudioString(audioContent);
                                return;
                            }
                        } else if (response.body() != null) {
                            // A non-200 body is closed and the method falls through to the failure
                            // below.
                            response.body().close();
                        }
                    }
                    // Reached for a null response, for a status other than 200, or for a 200 body
                    // that did not parse to an object.
                    ttsFail("onResponse fail", new NullPointerException("get response fail"));
                }
            });
        }
    };

    private void ttsSuccessWithAudioString(String audioString) {
        try {
            // The base64 audio is wrapped in a data URI so MediaPlayer can load it without a file.
            // prepare() runs synchronously so getDuration gives the clip length in milliseconds.
            String path = "data:audio/mp3;base64," + audioString;
            mMediaPlayer.setDataSource(path);
            mMediaPlayer.prepare();
            int duration = mMediaPlayer.getDuration();

            mAccDuration += duration;
            mTtsResult.add(audioString);

            // The player is reset to the idle state, because setDataSource for the next sentence
            // is accepted only there.
            mMediaPlayer.reset();


            Log.d(TAG, "TTS duration : " + duration + ", " + mAccDuration);

            // With sentences of 12 s, 10 s, 9 s and 5 s, the total reaches 12000, then 22000, then
            // 31000. At 31000 it exceeds 30000, so success is reported with three clips and the
            // fourth sentence is never requested.
            if (mAccDuration > 30000)
                ttsSuccess(mSentences,mTtsResult);
            else {
                if (mSentences.size()> (mSentenceIndex + 1)) {
                    mSentenceIndex++;
                    start(mSentences.get(mSentenceIndex));
                } else {
                    ttsSuccess(mSentences,mTtsResult);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            if (mMediaPlayer != null) {
                mMediaPlayer.reset();
            }
            ttsFail(" ", e);
        }
    }

    /**
     * After this call the player is null, so a result that arrives later goes to the catch block
     * and is reported as a failure.
     */
    public void exit() {
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
        }
        mMediaPlayer = null;
    }


    public interface ITtsListener {
        void onSuccess(ArrayList<String> sentence, ArrayList<String> ttsResult);

        void onFailure(String text, Exception exception);
    }

    /**
     * The listener is called directly on the current thread. It must have been set by an earlier
     * start call with a non-null listener.
     */
    private void ttsSuccess(ArrayList<String> sentence, ArrayList<String> ttsResult) {
        mTtsListener.onSuccess(sentence,ttsResult);
    }

    private void ttsFail(String text, Exception exception) {
        mTtsListener.onFailure(text, exception);
    }
}
