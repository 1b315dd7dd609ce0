package com.valsaro.metrorbt.ui.tts.gcp;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The "input" section of a synthesize request. SSML text goes under the "ssml" key and plain text
 * under "text"; the API takes exactly one of the two.
 */
public class Input implements VoiceParameter {

    private String mText;
    private boolean mIsSsml;

    public Input(String text, boolean isSsml) {
        this.mText = text;
        this.mIsSsml = isSsml;
    }

    @Override
    public JSONObject toJSONObject() {
        // On JSONException the trace is printed and null is returned, as in AudioConfig.
        JSONObject jsonObj = new JSONObject();
        try {
            jsonObj.put(mIsSsml ? "ssml" : "text", this.mText);
            return jsonObj;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public String getJSONHeader() {
        return "input";
    }
}
