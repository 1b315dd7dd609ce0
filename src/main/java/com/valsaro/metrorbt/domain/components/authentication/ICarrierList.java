package com.valsaro.metrorbt.domain.components.authentication;

/**
 * Iterable carrier collection with positional access and an add that reports success.
 */
public interface ICarrierList extends Iterable<ICarrier>
{
    public int getCarrierCount();
    public ICarrier getCarrier(int pos);
    public boolean addCarrier(ICarrier newCarrier);
}
