package com.valsaro.metrorbt.ui.tts.gcp;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The body of a synthesize request. Each parameter becomes one section under its own header, so
 * an Input, a GCPVoice and an AudioConfig give {"input":{..},"voice":{..},"audioConfig":{..}}.
 */
public class VoiceMessage {

    private final List<VoiceParameter> mParameters;

    private VoiceMessage(List<VoiceParameter> parameters) {
        this.mParameters = parameters;
    }

    public JSONObject toJSONObject() {
        JSONObject jsonObj = new JSONObject();
        for (VoiceParameter parameter : mParameters) {
            // A section that fails to build is left out rather than sent as null.
            JSONObject section = parameter.toJSONObject();
            if (section == null) {
                continue;
            }
            try {
                jsonObj.put(parameter.getJSONHeader(), section);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return jsonObj;
    }

    /**
     * Returns the JSON text that is posted as the request body.
     */
    @Override
    public String toString() {
        return toJSONObject().toString();
    }

    public static class Builder {
        private final List<VoiceParameter> mParameters = new ArrayList<>();

        /**
         * A null parameter is ignored. Adding a second parameter with the same header replaces the
         * earlier section in the built message.
         */
        public Builder addParameter(VoiceParameter parameter) {
            if (parameter != null) {
                mParameters.add(parameter);
            }
            return this;
        }

        public VoiceMessage build() {
            return new VoiceMessage(new ArrayList<>(mParameters));
        }
    }
}
