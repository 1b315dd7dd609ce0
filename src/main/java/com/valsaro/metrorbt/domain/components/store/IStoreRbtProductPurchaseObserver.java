/*
 * Notified with the product type and the RBT product after a purchase.
 */
package com.valsaro.metrorbt.domain.components.store;

import com.valsaro.metrorbt.domain.model.rbt.IRbtProduct;

public interface IStoreRbtProductPurchaseObserver {
    public void onPurchaseRbtProduct(ProductType productType, IRbtProduct rbtProduct);
}
