/*
 * Names the two payload kinds that requestPayload accepts.
 */
package com.valsaro.metrorbt.domain.components.api;

/**
 * Payload type
 */
public enum PayloadType {
    GOOGLE_IAS,
    GOOGLE_IAP
}
