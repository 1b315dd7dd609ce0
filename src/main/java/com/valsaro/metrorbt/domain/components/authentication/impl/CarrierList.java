/*
 * Ordered, growable list of carriers backed by an ArrayList. addCarrier refuses null, so lookups
 * and iteration never yield a null element. Lookups outside the valid range return null instead of
 * throwing.
 */
package com.valsaro.metrorbt.domain.components.authentication.impl;

import com.valsaro.metrorbt.domain.components.authentication.ICarrier;
import com.valsaro.metrorbt.domain.components.authentication.ICarrierList;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class CarrierList implements ICarrierList {

    private List<ICarrier> mCarriers = null;

    public CarrierList() {
        this.mCarriers = new ArrayList<>();
    }

    @Override
    public boolean addCarrier(ICarrier carrier) {
        if (carrier == null) {
            return false;
        }

        mCarriers.add(carrier);
        return true;
    }

    @Override
    public int getCarrierCount() {
        return mCarriers.size();
    }

    /**
     * With 2 carriers, index 0 and index 1 return them, while -1 and 2 both return null.
     */
    @Override
    public ICarrier getCarrier(int index) {
        if (index < 0) {
            return null;
        }

        if (index >= mCarriers.size()) {
            return null;
        }

        return mCarriers.get(index);
    }

    @Override
    public Iterator<ICarrier> iterator() {
        return mCarriers.iterator();
    }

}
