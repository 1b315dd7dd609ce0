/*
 * Read-only description of a carrier, with region, country code and greeting preview data; clone
 * returns a separate ICarrier.
 */
package com.valsaro.metrorbt.domain.components.authentication;

public interface ICarrier
{
    String getId();
    String getName();
    String getRegion();
    String getCC2();
    boolean isInService();
    boolean isIntroGreetingServiceReady();
    String getIntroGreetingPreviewUrl();
    ICarrier clone();
}
