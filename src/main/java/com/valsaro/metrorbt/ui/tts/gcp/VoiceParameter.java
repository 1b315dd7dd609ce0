/*
 * Common contract for the parts of a speech request: a JSON body and its key.
 */
package com.valsaro.metrorbt.ui.tts.gcp;

import org.json.JSONObject;

public interface VoiceParameter {
    public JSONObject toJSONObject();
    public String getJSONHeader();
}
