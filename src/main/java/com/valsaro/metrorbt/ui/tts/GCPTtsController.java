/*
 * Drives cloud text-to-speech through GCPTTS, with voice and language state held by a VoiceList
 * and speaking rate and pitch held by an AudioConfig. synthesize sends the whole text as one
 * request and hands back the first result string. prepareSpeak splits text into sentences and
 * caches the sentences and their base64 MP3 results in two parallel lists. It then plays them
 * through one MediaPlayer, sentence by sentence from the completion callback, optionally looping.
 * The cache is reused while the trimmed text matches, ignoring case; settings changes and
 * synthesize clear it, and previewStop cancels the Handler's delayed starts.
 */
package com.valsaro.metrorbt.ui.tts;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.speech.tts.UtteranceProgressListener;

import com.valsaro.metrorbt.ui.tts.gcp.AudioConfig;
import com.valsaro.metrorbt.ui.tts.gcp.GCPTTS;
import com.valsaro.metrorbt.ui.tts.gcp.GCPVoice;
import com.valsaro.metrorbt.ui.tts.gcp.VoiceList;

import java.util.ArrayList;
import java.util.List;

public class GCPTtsController {
    private Context mContext;
    private UtteranceProgressListener mListener;

    private GCPTTS mTts;
    private AudioConfig mAudioConfig;
    private VoiceList mVoiceList;

    private ArrayList<String> mTtsSentences;
    private ArrayList<String> mTtsResult;
    /**
     * Trimmed text of the last preview request, used to decide whether the cached results still
     * belong to the incoming text.
     */
    private String mTtsMsgOnPrev;

    private MediaPlayer mMediaPlayer;
    /**
     * A Handler created with no looper argument posts to the looper of the thread that builds it,
     * so the delayed preview starts run there.
     */
    private Handler mHandler = new Handler();

    /**
     * Index into both mTtsSentences and mTtsResult for the sentence being played.
     */
    private int mPreviewSentenceIndex;
    private ISynthesizeListener mSynthesizeListener;
    private IPreviewListener mPreviewListener;


    public GCPTtsController(Context context, UtteranceProgressListener listener) {
        mHandler = new Handler();
        mContext = context;
        mListener = listener;

        mAudioConfig = new AudioConfig();
        mVoiceList = new VoiceList();
        mVoiceList.start();

        mTts = new GCPTTS(mContext);

        mTtsSentences = new ArrayList<>();
        mTtsResult = new ArrayList<>();

        mMediaPlayer = new MediaPlayer();
        mPreviewSentenceIndex = 0;
    }

    public void synthesize(String text, ISynthesizeListener listener) {
        mSynthesizeListener = listener;
        if (mSynthesizeListener != null) {
            mSynthesizeListener.onStartSynthesize();
        }
        // Clearing the preview cache here means the next prepareSpeak requests audio again, even
        // for the same text.
        clearTtsResult();

        mTts.setAudioConfig(mAudioConfig);
        mTts.setGCPVoice(mVoiceList.getCurrentGCPVoice());
        ArrayList<String> input = new ArrayList<>();
        input.add(text);
        mTts.startWithSentences(input, new GCPTTS.ITtsListener() {
            @Override
            public void onSuccess(ArrayList<String> inputList, ArrayList<String> resultList) {
                if (mSynthesizeListener != null) {
                    mSynthesizeListener.onCompleteSynthesize(resultList.get(0));
                }
            }

            @Override
            public void onFailure(String input, Exception e) {
                if (mSynthesizeListener != null) {
                    mSynthesizeListener.onFailure(e);
                }
            }
        });
    }

    public void prepareSpeak(String text, final boolean isRepeat, IPreviewListener listener) {
        mPreviewListener = listener;
        if (mPreviewListener != null) {
            mPreviewListener.onStartPreviewPrepare();
        }

        // Input Tts Message is Changed
        if (!text.trim().equalsIgnoreCase(mTtsMsgOnPrev)) {
            clearTtsResult();
        }

        // No Tts Result on Device
        if (mTtsSentences == null || mTtsSentences.size() == 0 || mTtsResult == null || mTtsResult.size() == 0) {
            // This is recorded before the request finishes, so a later call with matching text
            // after a failure still finds empty lists and retries.
            mTtsMsgOnPrev = text.trim();

            mTts.setAudioConfig(mAudioConfig);
            mTts.setGCPVoice(mVoiceList.getCurrentGCPVoice());
            // Sentences are split with the rules for the current voice's first language code.
            ArrayList<String> sentences = TtsUtil.splitSentence(text, (String) mVoiceList.getCurrentGCPVoice().getLanguageCodes().get(0));
            mTts.startWithSentences(sentences, new GCPTTS.ITtsListener() {
                @Override
                public void onSuccess(ArrayList<String> sentences, ArrayList<String> result) {
                    if (mPreviewListener != null) {
                        mPreviewListener.onEndPreviewPrepare();
                    }
                    // The result lists replace the cached ones; previewTtsSentence plays
                    // result.get(k) as the audio for sentences.get(k).
                    mTtsSentences = sentences;
                    mTtsResult = result;
                    previewTtsResult(isRepeat);
                }

                @Override
                public void onFailure(String input, Exception e) {
                    if (mPreviewListener != null) {
                        mPreviewListener.onFailure(e);
                    }
                }
            });
        } else {
            // Got Tts Result on Device
            if (mPreviewListener != null) {
                mPreviewListener.onEndPreviewPrepare();
            }

            // On the cached path this waits 1 s and previewTtsResult waits another 1 s, so replay
            // begins about 2 s after the call.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    previewTtsResult(isRepeat);
                }
            }, 1000);

        }
    }

    public void setLanguage(String languageTitle) {
        // Each setter clears the cache because cached audio was made with the old language, voice,
        // rate or pitch; the change applies to the next request.
        clearTtsResult();
        mVoiceList.setLanguage(languageTitle);
    }

    public void setRate(float rate) {
        clearTtsResult();
        mAudioConfig.setSpeakingRate(rate);
    }

    public void setPitch(float pitch) {
        clearTtsResult();
        mAudioConfig.setPitch(pitch);
    }

    public void setVoice(String voiceName) {
        clearTtsResult();
        mVoiceList.setVoice(voiceName);
    }

    public boolean isSpeaking() {
        // Reflects only the MediaPlayer, so it is false during the 1 s delays and while the next
        // sentence is being prepared.
        return mMediaPlayer.isPlaying();
    }

    public String getCurrentLanguageTitle() {
        return mVoiceList.getCurrentLanguageTitle();
    }

    public String getCurrentVoiceTitle() {
        return mVoiceList.getCurrentVoiceTitle();
    }

    public String getCurrentVoiceName() {
        return mVoiceList.getCurrentVoiceName();
    }

    public List<GCPVoice> getCurrentLanguageVoiceList() {
        return mVoiceList.getCurrentLanguageVoiceList();
    }

    public String getVoiceName(String voiceTitle) {
        return mVoiceList.getVoiceName(voiceTitle);
    }

    public String getVoiceTitle(String voiceName) {
        return mVoiceList.getVoiceTitle(voiceName);
    }

    //region <TtsPreview>

    public interface IPreviewListener {
        void onStartPreviewPrepare();
        void onEndPreviewPrepare();
        /**
         * Both callbacks report the sentence and its index in the cached list: this one fires
         * before playback starts, the next one after it ends.
         */
        void onPlayPreviewSentence(String sentence, int sentenceIndex);
        void onCompletePreviewSentence(String sentence, int sentenceIndex);
        void onFailure(Exception e);
    }

    public void clearTtsResult() {
        // Clears the lists in place, so the list objects stored by onSuccess are emptied too.
        mTtsSentences.clear();
        mTtsResult.clear();
    }

    public void previewTtsResult(final boolean isRepeat) {
        mPreviewSentenceIndex = 0;

        mMediaPlayer.reset();
        // Chains the sentences: each completion reports the finished sentence, advances the index
        // and plays the next; exceptions in this step are swallowed.
        mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                try {
                    if (mPreviewListener != null) {
                        mPreviewListener.onCompletePreviewSentence(mTtsSentences.get(mPreviewSentenceIndex), mPreviewSentenceIndex);
                    }
                    mPreviewSentenceIndex++;

                    // reset returns the player to the idle state, where setDataSource can be
                    // called again for the next sentence.
                    mMediaPlayer.reset();
                    previewTtsSentence(isRepeat);
                } catch (Exception e) {
                }
            }
        });

        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                previewTtsSentence(isRepeat);
            }
        }, 1000);
    }

    public void previewTtsSentence(boolean isRepeat) {
        try {
            // End Playing
            if (mTtsSentences.size() < mPreviewSentenceIndex + 1) {
                if (isRepeat) {
                    mPreviewSentenceIndex = 0;
                } else {
                    return;
                }
            }

            // Continue Playing
            if (mPreviewListener != null) {
                mPreviewListener.onPlayPreviewSentence(mTtsSentences.get(mPreviewSentenceIndex), mPreviewSentenceIndex);
            }

            // Each cached result is base64 MP3 data, played through a data URI without writing a
            // file.
            String ttsUri = "data:audio/mp3;base64," + mTtsResult.get(mPreviewSentenceIndex);
            mMediaPlayer.setDataSource(ttsUri);
            // prepare is synchronous, so decoding finishes on the calling thread before start.
            mMediaPlayer.prepare();
            mMediaPlayer.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void previewStop() {
        // Passing null removes every pending post, including both 1 s delayed starts.
        mHandler.removeCallbacksAndMessages(null);
        // Detaching the completion listener first keeps a completion from chaining another
        // sentence.
        mMediaPlayer.setOnCompletionListener(null);
        mMediaPlayer.stop();
        mMediaPlayer.reset();
        mPreviewSentenceIndex = 0;
    }

    //endregion

    //region <Synthesis to File>

    public interface ISynthesizeListener {
        void onStartSynthesize();
        /**
         * Receives resultList.get(0) from synthesize, the same base64 string form that the preview
         * plays.
         */
        void onCompleteSynthesize(String bytesToBase64);
        void onFailure(Exception e);
    }

    //endregion
}
