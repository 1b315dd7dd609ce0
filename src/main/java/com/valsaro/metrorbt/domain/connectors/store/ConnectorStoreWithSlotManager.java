/*
 * Keeps the slot manager in step with the store. The connector is registered for billing-plan
 * upgrades and purchased-RBT deletions; it sets the slot count from an upgraded plan and removes a
 * deleted purchase's RBT from its slot.
 */
package com.valsaro.metrorbt.domain.connectors.store;

import com.valsaro.metrorbt.domain.components.slot_manager.ISlotManagerController;
import com.valsaro.metrorbt.domain.components.store.IStore;
import com.valsaro.metrorbt.domain.components.store.IStoreBillingPlanObserver;
import com.valsaro.metrorbt.domain.components.store.IStorePurchasedRbtDeleteObserver;
import com.valsaro.metrorbt.domain.model.billing.IBillingPlan;
import com.valsaro.metrorbt.domain.model.rbt.IPurchasedRbt;

public class ConnectorStoreWithSlotManager implements IStoreBillingPlanObserver, IStorePurchasedRbtDeleteObserver {

    private ISlotManagerController mSlotManagerController;

    private ConnectorStoreWithSlotManager(ISlotManagerController slotManagerController) {
        mSlotManagerController = slotManagerController;
    }

    /**
     * Returns null and registers nothing if either argument is null; otherwise the same instance
     * is registered for both store events.
     */
    public static ConnectorStoreWithSlotManager connect(IStore store, ISlotManagerController slotManagerController) {
        if (store == null || slotManagerController == null)
            return null;

        ConnectorStoreWithSlotManager connector = new ConnectorStoreWithSlotManager(slotManagerController);

        store.registerBillingPlanObserver(connector);
        store.registerPurchasedRbtDeleteObserver(connector);

        return connector;
    }

    @Override
    public void onUpgradeBillingPlan(IBillingPlan billingPlan) {

        // A null plan is ignored rather than passed on, which leaves the slot count unchanged.
        if (billingPlan == null)
            return;

        mSlotManagerController.setSlotCount(billingPlan.getSlotCount());
    }

    @Override
    public void onDeletePurchasedRbt(IPurchasedRbt purchasedRbt) {

        // A null purchase is ignored, so no slot is touched.
        if (purchasedRbt == null)
            return;

        // The slot manager is given the inner RBT, not the purchase record.
        mSlotManagerController.removeRbtFromSlot(purchasedRbt.getRbt());
    }
}
