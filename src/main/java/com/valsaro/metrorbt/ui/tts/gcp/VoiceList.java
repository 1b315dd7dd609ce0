/*
 * Keeps the list of synthesis voices for English (US) and Spanish (Spain), with one current
 * language and one current voice. start loads the cached list from preferences and then fetches
 * the voices endpoint on a background thread. On success the filtered list replaces the cache. On
 * success or failure, the current language's voices, titles and default voice are rebuilt from
 * whatever list is held. Titles are positional labels, so the name and title lookups are
 * regenerated whenever the language changes.
 */
package com.valsaro.metrorbt.ui.tts.gcp;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.valsaro.metrorbt.ListenAppConfig;
import com.valsaro.metrorbt.ui.common.UiUtils;
import com.valsaro.metrorbt.ui.tts.TtsUtil;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class VoiceList {

    private static final String TAG = VoiceList.class.getName();
    private String mErrorMessage = null;

    private ArrayList<Locale> mLanguages;
    private Locale mCurrentLanguage;
    private ArrayList<GCPVoice> mCurrentLanguageVoices;

    private ArrayList<GCPVoice> mGCPVoices;
    private GCPVoice mCurrentGCPVoice;

    /**
     * Maps each voice name of the current language to its display title such as "Voice Option 1".
     * The lookups by name and by title use it.
     */
    private HashMap<String, String> mVoiceNameAndTitle;

    private void initLanguages() {
        ArrayList<Locale> languages = new ArrayList<>();
        languages.add(new Locale("en", "US"));
        languages.add(new Locale("es", "ES"));

        this.mLanguages = languages;
        // en-US is the starting language until setLanguage picks another.
        mCurrentLanguage = this.mLanguages.get(0);
    }

    public void start() {
        initLanguages();

        // The cached list goes in first, so that a failed fetch still leaves voices to pick from.
        // The current-language fields stay null until the background thread rebuilds them.
        mGCPVoices = this.loadVoiceListFromLocalStorage();
        new Thread(new Runnable() {
            @Override
            public void run() {
                String httpsUrl = ListenAppConfig.Preference.TTS_SERVER_ADDR.getValue(ListenAppConfig.Preference.GOOGLE_TTS_ADDR) + "/v1beta1/voices";
                OkHttpClient okHttpClient = new OkHttpClient();
                Request request = new Request.Builder()
                        .url(httpsUrl)
                        .addHeader("X-Goog-Api-Key", "YOUR_API_KEY")
                        .build();
                try {
                    Response response = okHttpClient.newCall(request).execute();
                    // On a non-success status the body is closed, the list is rebuilt from the
                    // cache, and the status code becomes the error message through the catch
                    // below.
                    if (!response.isSuccessful()) {
                        response.body().close();
                        initCurrentLanguageVoiceList(mCurrentLanguage);
                        throw new IOException(String.valueOf(response.code()));
                    }
                    onSuccess(response.body().string());
                } catch (IOException e) {
                    initCurrentLanguageVoiceList(mCurrentLanguage);
                    e.printStackTrace();
                    onError(e.getMessage());
                }

            }
        }).start();
    }

    private void onSuccess(String response) {

        JsonElement jsonElement = new JsonParser().parse(response);
        if(jsonElement == null) return;
        JsonObject object = jsonElement.getAsJsonObject();
        // A parse with no voices array returns here, leaving the cache and the current selection
        // unchanged.
        if (object == null || object.get("voices").getAsJsonArray() == null) return;

        JsonArray array = object.get("voices").getAsJsonArray();
        Gson gson = new Gson();
        Type type = new TypeToken<ArrayList<GCPVoice>>() {
        }.getType();
        List<GCPVoice> voiceList = gson.fromJson(array.toString(), type);
        ArrayList<GCPVoice> gcpVoices = new ArrayList<>();

        for (GCPVoice gcpVoice : voiceList) {
            // Only the first language code of each voice decides whether it is kept, and the
            // comparison ignores case.
            String languageCode = gcpVoice.getLanguageCodes().get(0);
            if (languageCode.equalsIgnoreCase("en-US")
                    || languageCode.equalsIgnoreCase("es-ES")) {
                gcpVoices.add(gcpVoice);
            }
        }

        mGCPVoices = gcpVoices;
        saveVoiceListToLocalStorage(mGCPVoices);
        initCurrentLanguageVoiceList(mCurrentLanguage);
    }

    private void onError(String errorString) {
        this.mErrorMessage = errorString;
    }

    public ArrayList<Locale> getLanguageList() {
        return mLanguages;
    }

    public ArrayList<GCPVoice> getCurrentLanguageVoiceList() {
        return mCurrentLanguageVoices;
    }

    public void setLanguage(String languageTitle) {
        // If no title matches, Locale.US is used. If several match, the last one in mLanguages
        // wins.
        Locale locale = Locale.US;
        for (Locale language : mLanguages) {
            if (TtsUtil.getLocaleTitle(language).equalsIgnoreCase(languageTitle)) {
                locale = language;
            }
        }
        mCurrentLanguage = locale;
        initCurrentLanguageVoiceList(locale);
    }

    public String getCurrentLanguageTitle() {
        return TtsUtil.getLocaleTitle(mCurrentLanguage);
    }

    public GCPVoice getCurrentGCPVoice() {
        return this.mCurrentGCPVoice;
    }

    public String getCurrentVoiceTitle() {
        // A current voice is required; when the current language has none, mCurrentGCPVoice is
        // null and this call throws.
        return mVoiceNameAndTitle.get(this.mCurrentGCPVoice.getName());
    }

    public String getCurrentVoiceName() {
        return this.mCurrentGCPVoice.getName();
    }

    /**
     * Reverse lookup that ignores case, returning null when no title of the current language
     * matches.
     */
    public String getVoiceName(String title) {
        for (Map.Entry<String, String> entry : mVoiceNameAndTitle.entrySet()) {
            if (entry.getValue().equalsIgnoreCase(title)) {
                return entry.getKey();
            }
        }
        return null;
    }

    public String getVoiceTitle(String name) {
        return mVoiceNameAndTitle.get(name);
    }

    /**
     * Searches every held voice, not just the current language. The last case-insensitive match
     * wins, and no match leaves the current voice unchanged.
     */
    public void setVoice(String voiceName) {
        for (GCPVoice voice : mGCPVoices) {
            if (voice.getName().equalsIgnoreCase(voiceName)) {
                mCurrentGCPVoice = voice;
            }
        }
    }

    private void initCurrentLanguageVoiceList(Locale locale) {
        ArrayList<GCPVoice> currentLanguageVoices = new ArrayList<>();
        HashMap<String, String> voiceNameAndTitle = new HashMap<>();

        for (GCPVoice voice : mGCPVoices) {
            // Builds a code like "en-US" from the locale, to compare with each voice's first
            // language code while ignoring case.
            String currentLanguage = locale.getLanguage() + "-" + locale.getCountry();
            if (voice.getLanguageCodes().get(0).equalsIgnoreCase(currentLanguage)) {
                currentLanguageVoices.add(voice);
            }
        }
        Collections.sort(currentLanguageVoices, new VoiceNameComparator());
        // Titles number the voices after the sort by name, so with voices named B and A, A gets
        // "Voice Option 1" and B gets "Voice Option 2". The numbers change if the set of voices
        // changes.
        int index = 1;
        for (GCPVoice voice : currentLanguageVoices) {
            voiceNameAndTitle.put(voice.getName(), String.format("Voice Option%s", " " + index));
            index++;
        }
        // Both are published only once built, so the screen never reads them half filled.
        this.mCurrentLanguageVoices = currentLanguageVoices;
        mVoiceNameAndTitle = voiceNameAndTitle;
        // No cached or downloaded voices for this language yet
        mCurrentGCPVoice = mCurrentLanguageVoices.isEmpty() ? null : mCurrentLanguageVoices.get(0);
    }

    public class VoiceNameComparator implements Comparator<GCPVoice> {
        @Override
        public int compare(GCPVoice gcpVoice, GCPVoice otherVoice) {
            // Uses plain String ordering, which is case-sensitive.
            return gcpVoice.getName().compareTo(otherVoice.getName());
        }
    }

    private void saveVoiceListToLocalStorage(ArrayList<GCPVoice> voiceList){
        Gson gson = UiUtils.getGson();
        // Stores the filtered list as a JSON string in the cache preference, overwriting the
        // previous list.
        ListenAppConfig.Preference.TTS_GCP_VOICE_CACHE.setValue(gson.toJson(voiceList));
    }

    private ArrayList<GCPVoice> loadVoiceListFromLocalStorage(){
        Gson gson = UiUtils.getGson();
        ArrayList<GCPVoice> voiceList = new ArrayList<>();
        // An empty or missing preference yields an empty list, so the first rebuild leaves no
        // current voice.
        String json = ListenAppConfig.Preference.TTS_GCP_VOICE_CACHE.getValue("");

        if (!TextUtils.isEmpty(json)) {
            voiceList = gson.fromJson(json, new TypeToken<ArrayList<GCPVoice>>() {}.getType());
        }

        return voiceList;
    }

    /**
     * Holds the HTTP status code or the IOException message from the last failed fetch. It stays
     * null if no fetch has failed.
     */
    public String getErrorMessage(){
        return this.mErrorMessage;
    }
}
