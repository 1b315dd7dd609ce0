/*
 * Lists the tone kinds that getMyToneList takes as a list.
 */
package com.valsaro.metrorbt.domain.components.api;

/**
 * Tone type
 */
public enum ToneType {
    STATUS,
    UGC,
    MUSIC
}
