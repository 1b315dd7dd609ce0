/*
 * Mirrors status purchases and deletions into the status manager. The connector observes product
 * purchases and purchased-RBT deletions from the store. A purchase of type Status becomes a new
 * Status added to the manager, and deleting a purchased RBT of type Status removes the status that
 * has the purchase's id.
 */
package com.valsaro.metrorbt.domain.connectors.store;

import com.valsaro.metrorbt.domain.components.api.ToneType;
import com.valsaro.metrorbt.domain.components.status_manager.IStatusManagerController;
import com.valsaro.metrorbt.domain.components.store.IStore;
import com.valsaro.metrorbt.domain.components.store.IStorePurchasedRbtDeleteObserver;
import com.valsaro.metrorbt.domain.components.store.IStoreRbtProductPurchaseObserver;
import com.valsaro.metrorbt.domain.components.store.ProductType;
import com.valsaro.metrorbt.domain.model.rbt.IPurchasedRbt;
import com.valsaro.metrorbt.domain.model.rbt.IRbtProduct;
import com.valsaro.metrorbt.domain.model.rbt.RbtType;
import com.valsaro.metrorbt.domain.model.status.impl.Status;

public class ConnectorStoreWithStatusManager implements IStoreRbtProductPurchaseObserver, IStorePurchasedRbtDeleteObserver {

    private IStatusManagerController mStatusManagerController;

    private ConnectorStoreWithStatusManager(IStatusManagerController controller){
        mStatusManagerController = controller;
    }

    /**
     * Either null argument makes it return null with nothing registered.
     */
    public static ConnectorStoreWithStatusManager connect(IStore store, IStatusManagerController statusManagerController){
        if (store == null || statusManagerController == null)
            return null;

        ConnectorStoreWithStatusManager connector = new ConnectorStoreWithStatusManager(statusManagerController);

        store.registerRbtProductPurchaseObserver(connector);
        store.registerPurchasedRbtDeleteObserver(connector);

        return connector;
    }

    @Override
    public void onPurchaseRbtProduct(ProductType type, IRbtProduct rbtProduct) {
        // Purchases of every other product type are ignored.
        if (type != ProductType.Status)
            return;

        // The status wraps the product's RBT with tone type STATUS and the fixed arguments 30 and
        // true.
        Status status = Status.create(rbtProduct.getRbt(), ToneType.STATUS, 30, true);
        mStatusManagerController.addStatus(status);
    }

    @Override
    public void onDeletePurchasedRbt(IPurchasedRbt rbt) {
        // Deletions of RBTs of any other type are ignored.
        if (rbt.getRbt().getType() != RbtType.Status)
            return;

        // Removal looks up the status by the purchase's id, not by the RBT's id.
        mStatusManagerController.removeStatusById(rbt.getId());
    }
}
