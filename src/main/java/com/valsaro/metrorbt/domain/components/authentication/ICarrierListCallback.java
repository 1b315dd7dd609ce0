package com.valsaro.metrorbt.domain.components.authentication;

/**
 * Delivers the result of IAuthenticationController.getCarrierList.
 */
public interface ICarrierListCallback
{
    public void onComplete(ICarrierList carrierList);
}
