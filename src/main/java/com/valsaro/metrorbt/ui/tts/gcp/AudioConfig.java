/*
 * Holds the audio settings of a speech request and renders them under the audioConfig key. Only
 * speaking rate and pitch can be changed; the defaults are MP3 encoding, rate 1.0, pitch 0.0, no
 * gain and 24000 Hz.
 */
package com.valsaro.metrorbt.ui.tts.gcp;

import org.json.JSONException;
import org.json.JSONObject;

public class AudioConfig implements VoiceParameter {

    /**
     * There is no setter, so every request asks for MP3, which matches the data:audio/mp3 URI that
     * GCPTTS builds from the returned audio.
     */
    private EAudioEncoding mEAudioEncoding = EAudioEncoding.MP3;
    private float mSpeakingRate;
    private float mPitch;
    private int mVolumeGainDb;
    private int mSampleRateHertz;

    public AudioConfig() {
        mSpeakingRate = 1.0f;
        mPitch = 0.0f;
        mVolumeGainDb = 0;
        mSampleRateHertz = 24000;
    }

    public float getSpeakingRate() {
        return mSpeakingRate;
    }

    public void setSpeakingRate(float speakingRate) {
        this.mSpeakingRate = speakingRate;
    }

    public float getPitch() {
        return mPitch;
    }

    public void setPitch(float pitch) {
        this.mPitch = pitch;
    }

    @Override
    public JSONObject toJSONObject() {
        JSONObject jsonObj = new JSONObject();
        try {
            jsonObj.put("audioEncoding",this.mEAudioEncoding.toString());
            jsonObj.put("speakingRate",String.valueOf(this.mSpeakingRate));
            jsonObj.put("pitch", String.valueOf(this.mPitch));
            jsonObj.put("sampleRateHertz",String.valueOf(this.mSampleRateHertz));
            return jsonObj;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Deprecated
    @Override
    public String toString() {
        String d = "'audioConfig':{'audioEncoding':'"+ this.mEAudioEncoding.toString() + "',";
        d = d + "'speakingRate':'"+ String.valueOf(this.mSpeakingRate) + "',";
        d = d + "'pitch':'"+ String.valueOf(this.mPitch)  + "'";
        d = d + ((this.mVolumeGainDb == 0) ? "" :  ",'volumeGainDb':'" + String.valueOf(this.mVolumeGainDb)  + "'");
        d = d + ((this.mSampleRateHertz != 0) ? ",'sampleRateHertz':'" + String.valueOf(this.mSampleRateHertz)  + "'" : "");
        d = d + "}";
        return d;
    }

    @Override
    public String getJSONHeader() {
        return "audioConfig";
    }
}
