/*
 * Wraps the platform TextToSpeech engine for playback, voice and language choice, and synthesis to
 * a file. The engine starts asynchronously in the constructor, and only its init callback sets US
 * English and builds the language list, so language lookups must wait for it. setLanguage picks a
 * locale by display title, then rebuilds the sorted voice list and its "Voice Option N" title map,
 * which the voice-title lookups need. speak splits text into sentences and chains them, queuing
 * each one from the previous utterance's onDone; stop and synthesizeToFile replace the engine's
 * progress listener, which ends that chain.
 */
package com.valsaro.metrorbt.ui.tts;

import android.app.Activity;
import android.content.Context;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.speech.tts.Voice;

import com.valsaro.metrorbt.ui.common.UiUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public class AndroidTtsController {
    TextToSpeech mTts;
    Context mContext;
    ArrayList<Locale> mLanguages;
    ArrayList<Voice> mVoices;
    UtteranceProgressListener mListener;
    /**
     * Maps each voice name of the current locale to its "Voice Option N" title; stays null until
     * initVoiceList runs.
     */
    HashMap<String, String> mVoiceNameAndTitle;

    public AndroidTtsController(Context c, UtteranceProgressListener listener) {
        mContext = c;
        mListener = listener;
        // The init callback runs later, so mLanguages is null until it has fired.
        mTts = new TextToSpeech(mContext, new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                Locale locale = Locale.US;
                mTts.setLanguage(locale);
                initLanguageList();
            }
        }, "com.google.android.tts");
    }
    public String getCurrentLanguageTitle() throws Exception {
        try {
            // Returns an empty string when the current voice's locale is not in the language list,
            // and null when any step throws, for instance before the init callback has filled
            // mLanguages.
            Locale nowLocale = mTts.getVoice().getLocale();
            
            String ret = "";
            for (Locale l : mLanguages) {
                if (l.equals(nowLocale)) {
                    ret = TtsUtil.getLocaleTitle(nowLocale);
                }
            }

            return ret;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public String getCurrentVoiceTitle() throws Exception {
        try {
            // Returns null instead of throwing when the title map has not been built yet, because
            // the resulting exception is caught.
            return getVoiceTitle(mTts.getVoice().getName());
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public String getCurrentVoiceName() {
        return mTts.getVoice().getName();
    }

    public ArrayList<Locale> getLanguageList() {
        return mLanguages;
    }
    public ArrayList<Voice> getVoiceList() { return mVoices; }

    //region <Play TTS>

    public void speak(String ttsMsg) {
        // Passing null as the language code makes splitSentence use Spanish sentence rules.
        ArrayList<String> sentences = TtsUtil.splitSentence(ttsMsg, null);
        speakSentences(sentences, 0);
    }

    public void stop() {
        ArrayList<String> msgs = new ArrayList<>();
        msgs.add(" ");
        // The listener is removed first so that the utterance below does not reach the sentence
        // chain's onDone and start it speaking again.
        mTts.setOnUtteranceProgressListener(null);
        // Speaking a single space with QUEUE_FLUSH discards whatever is queued or playing; the
        // space is also its utterance id.
        mTts.speak(msgs.get(0), TextToSpeech.QUEUE_FLUSH, null, msgs.get(0));
    }

    public void setListener(UtteranceProgressListener listener) {
        mListener = listener;
    }

    //endregion

    //region <Settings TTS>

    public void setRate(float rate) {
        mTts.setSpeechRate(rate);
    }

    public void setPitch(float pitch) {
        mTts.setPitch(pitch);
    }

    public void setVoice(String voiceName) {
        Set<Voice> voices = mTts.getVoices();
        for (Voice v : voices) {
            // Names are compared ignoring case; with no match the voice stays unchanged, and with
            // several matches the last one iterated wins.
            if (v.getName().equalsIgnoreCase(voiceName)) {
                mTts.setVoice(v);
            }
        }
    }

    public void setLanguage(String languageTitle) {
        Locale locale = Locale.US;
        for (Locale l : mLanguages) {
            String currLanguageTitle = TtsUtil.getLocaleTitle(l);
            // Titles come from TtsUtil.getLocaleTitle, so "spanish (united states)" selects es-ES;
            // a title that matches nothing falls back to Locale.US.
            if (currLanguageTitle.equalsIgnoreCase(languageTitle)) {
                locale = l;
            }
        }
        mTts.setLanguage(locale);
        // The voice list and title map are rebuilt only here, so they always follow the language
        // chosen last.
        initVoiceList(locale);
    }

    //endregion

    //region <About Available Languages>

    public void initLanguageList() {
        ArrayList<Locale> list = new ArrayList<>();
        list.add(Locale.US);
        list.add(new Locale("es", "ES"));

        mLanguages = list;
    }

    //endregion

    //region <About Available Voices>

    public void initVoiceList(Locale locale) {
        Set<Voice> voices = mTts.getVoices();

        ArrayList<Voice> list = new ArrayList<Voice>();
        mVoiceNameAndTitle = new HashMap<>();

        for (Voice v : voices) {
            // Objects.equals on Locale requires language, country and variant all to match, so an
            // en_GB voice is left out for Locale.US.
            if (Objects.equals(v.getLocale(), locale)) {
                list.add(v);
                UiUtils.log("kkm", v.getName());
            }
        }

        mVoices = list;
        // Sorting before numbering makes the titles follow name order: voices named b, a, c become
        // a → Voice Option 1, b → 2, c → 3.
        Collections.sort(mVoices, new VoiceNameComparator());

        //region <Set Voice Title (Voice Option 1, 2, 3, 4, ...)>
        int optionNumber = 1;
        for (Voice v : mVoices) {
            mVoiceNameAndTitle.put(v.getName(), "Voice Option " + optionNumber);
            optionNumber++;
        }
        //endregion
    }

    public class VoiceNameComparator implements Comparator<Voice> {
        @Override
        public int compare(Voice a, Voice b) {
            return a.getName().compareTo(b.getName());
        }
    }

    public HashMap<String, String> getVoiceNameAndTitle(){
        return mVoiceNameAndTitle;
    }

    public String getVoiceTitle(String name) {
        return mVoiceNameAndTitle.get(name);
    }

    public String getVocieName(String title) {
        // Reverse lookup from title to voice name, ignoring case; returns null when no title
        // matches and needs initVoiceList to have run first.
        for (Map.Entry<String, String> e : mVoiceNameAndTitle.entrySet()) {
            if (e.getValue().equalsIgnoreCase(title)) {
                return e.getKey();
            }
        }
        return null;
    }

    //endregion

    private void speakSentences(ArrayList<String> sentences, int i) {
        // Each call installs a fresh listener that captures this index. Because the utterance
        // below uses QUEUE_FLUSH, the next sentence can only start from onDone, or it would cut
        // off the current one.
        mTts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
            @Override
            public void onStart(String s) {
                if (mListener == null) return;
                mListener.onStart(s);
            }

            @Override
            public void onDone(String s) {
                if (mListener != null) mListener.onDone(s);
                // Stops after the last sentence: with 3 sentences, onDone for index 2 sees 3 <= 3
                // and returns.
                if (sentences.size() <= i + 1) return;
                speakSentences(sentences, i + 1);
            }

            @Override
            public void onError(String s) {
                if (mListener == null) return;
                mListener.onError(s);
            }
        });
        // Needs a non-empty list, since get(i) runs unguarded; the sentence text also serves as
        // the utterance id handed to the listeners.
        mTts.speak(sentences.get(i), TextToSpeech.QUEUE_FLUSH, null, sentences.get(i));
    }

    public void synthesizeToFile(Activity activity, String message, final UtteranceProgressListener listener) {
        String path = UiUtils.getFilePath(activity) + "/Listen/Tts/";
        // The file name is fixed, so each call overwrites the previous tts.aac in that folder.
        File destFile = new File(path+"tts.aac");
        // Replacing the engine listener ends any running speak chain, and progress for utterance
        // id "test" goes to the given listener, not mListener.
        mTts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
            @Override
            public void onStart(String utteranceId) {
                if (listener != null) {
                    listener.onStart(utteranceId);
                }
            }

            @Override
            public void onDone(String utteranceId) {
                UiUtils.log("KMTEST", "TTS TO FILE DONE!!!");
                if (listener != null) {
                    listener.onDone(utteranceId);
                }
            }

            @Override
            public void onError(String utteranceId) {
                if (listener != null) {
                    listener.onError(utteranceId);
                }
            }
        });
        mTts.synthesizeToFile(message, null, destFile, "test");
    }
}
