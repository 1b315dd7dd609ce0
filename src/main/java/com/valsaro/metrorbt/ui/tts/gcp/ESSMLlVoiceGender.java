/*
 * Lists the voice gender values and maps a name string to one of them, falling back to NONE.
 */
package com.valsaro.metrorbt.ui.tts.gcp;

public enum ESSMLlVoiceGender {
    SSML_VOICE_GENDER_UNSPECIFIED,
    MALE,
    FEMALE,
    NEUTRAL,
    NONE;

    /**
     * Matching is exact and case-sensitive, so "male" gives NONE. A null argument throws
     * NullPointerException.
     */
    public static ESSMLlVoiceGender convert(String string) {
        if(string.compareTo(SSML_VOICE_GENDER_UNSPECIFIED.toString()) == 0)
            return SSML_VOICE_GENDER_UNSPECIFIED;
        else if(string.compareTo(MALE.toString()) == 0)
            return MALE;
        else if(string.compareTo(FEMALE.toString()) == 0)
            return FEMALE;
        else if(string.compareTo(NEUTRAL.toString()) == 0)
            return NEUTRAL;
        else
            return NONE;
    }
}
