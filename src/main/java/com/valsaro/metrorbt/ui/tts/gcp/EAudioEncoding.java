package com.valsaro.metrorbt.ui.tts.gcp;

/**
 * Audio encodings of the synthesize endpoint. The constant names are sent as they are, so they
 * must match the API's spelling.
 */
public enum EAudioEncoding {
    AUDIO_ENCODING_UNSPECIFIED,
    LINEAR16,
    MP3,
    OGG_OPUS,
    MULAW,
    ALAW
}
