/*
 * Keeps IRbtProduct items in an ArrayList in insertion order, storing the result of each item's
 * clone() rather than the given object. clone builds a new list by re-adding every item, so each
 * item is cloned again.
 */
package com.valsaro.metrorbt.domain.model.rbt.impl;

import com.valsaro.metrorbt.domain.model.rbt.IRbtProduct;
import com.valsaro.metrorbt.domain.model.rbt.IRbtProductList;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class RbtProductList implements IRbtProductList {
    private List<IRbtProduct> mRbtProducts;

    public RbtProductList(){
        this.mRbtProducts = new ArrayList<>();
    }

    @Override
    public int getRbtProductCount() {
        return this.mRbtProducts.size();
    }

    @Override
    public IRbtProduct getRbtProduct(int index) {
        // An out-of-range index returns null instead of throwing; for example index 2 on a
        // two-item list gives null.
        if(index < 0 || index >= this.mRbtProducts.size())
            return null;
        return this.mRbtProducts.get(index);
    }

    @Override
    public boolean addRbtProduct(IRbtProduct rbtProduct) {
        // Null is refused with false and the list is left unchanged.
        if(rbtProduct == null){
            return false;
        }
        IRbtProduct newRbtProduct = rbtProduct.clone();
        this.mRbtProducts.add(newRbtProduct);
        return true;
    }

    @Override
    public void removeAllRbtProduct() {
        this.mRbtProducts.clear();
    }

    @Override
    public IRbtProductList clone() {
        RbtProductList rbtProductList = new RbtProductList();
        for(IRbtProduct rbtProduct : this.mRbtProducts){
            rbtProductList.addRbtProduct(rbtProduct);
        }
        return rbtProductList;
    }

    @Override
    public Iterator<IRbtProduct> iterator() {
        // This is the backing list's own iterator, so removing through it changes this list
        // directly.
        return this.mRbtProducts.iterator();
    }
}
