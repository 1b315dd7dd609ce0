package com.valsaro.metrorbt.stubserver;

import java.util.Map;

/** The stand-in server's recordings, and the length of audio as its text-to-speech stand-in reads it. */
public final class ServerControlCreate {
    private ServerControlCreate() {
    }

    public static Map<String, byte[]> recordingsOf(StubServer server, String msisdn) {
        return server.recordingsOf(msisdn);
    }

    /** WAV, AMR-NB or MP3 data's length in ms, -1 for other data. */
    public static long audioMillis(byte[] data) {
        return TextToSpeech.lengthMillis(data);
    }
}
