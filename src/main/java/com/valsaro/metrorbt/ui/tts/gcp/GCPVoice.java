package com.valsaro.metrorbt.ui.tts.gcp;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/**
 * One voice of the voices list, filled by Gson. The field names must stay equal to the JSON keys
 * of the voices reply ("languageCodes", "name", "ssmlGender", "naturalSampleRateHertz"), because
 * both the reply and the preference cache are read by name.
 */
public class GCPVoice implements VoiceParameter {

    private List<String> languageCodes;
    private String name;
    private String ssmlGender;
    private int naturalSampleRateHertz;

    public GCPVoice() {
    }

    public List<String> getLanguageCodes() {
        return languageCodes;
    }

    public String getName() {
        return name;
    }

    /**
     * A missing gender gives NONE.
     */
    public ESSMLlVoiceGender getESSMLlGender() {
        if (ssmlGender == null) {
            return ESSMLlVoiceGender.NONE;
        }
        return ESSMLlVoiceGender.convert(ssmlGender);
    }

    /**
     * Builds the "voice" section: the first language code, the voice name, and the gender when it
     * is a known one. The language code is left out when the voice has none.
     */
    @Override
    public JSONObject toJSONObject() {
        JSONObject jsonObj = new JSONObject();
        try {
            if (languageCodes != null && !languageCodes.isEmpty()) {
                jsonObj.put("languageCode", languageCodes.get(0));
            }
            jsonObj.put("name", this.name);

            ESSMLlVoiceGender gender = getESSMLlGender();
            if (gender != ESSMLlVoiceGender.NONE) {
                jsonObj.put("ssmlGender", gender.toString());
            }
            return jsonObj;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public String getJSONHeader() {
        return "voice";
    }
}
