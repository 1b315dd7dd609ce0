/*
 * Reopens the slot, status and store managers on the data cache after a successful update, and
 * closes them once caching completes. connect registers a single connector with the updater.
 * ConnectorInitializerWithUpdater observes the same updater and schedules the next run, while this
 * connector only refreshes the managers. A failed update and the begin event change nothing.
 */
package com.valsaro.metrorbt.domain.connectors.updater;

import com.valsaro.metrorbt.domain.components.data_cache.IDataCache;
import com.valsaro.metrorbt.domain.components.slot_manager.ISlotManagerController;
import com.valsaro.metrorbt.domain.components.status_manager.IStatusManagerController;
import com.valsaro.metrorbt.domain.components.store.IStoreController;
import com.valsaro.metrorbt.domain.components.updater.IUpdateObserver;
import com.valsaro.metrorbt.domain.components.updater.IUpdater;

public class ConnectorUpdaterWithManagers implements IUpdateObserver {

    private ISlotManagerController mSlotManagerController;
    private IStatusManagerController mStatusManagerController;
    private IStoreController mStoreController;
    private IDataCache mDataCache;

    private ConnectorUpdaterWithManagers(
            ISlotManagerController slotManagerController,
            IStatusManagerController statusManagerController,
            IStoreController storeController,
            IDataCache dataCache) {

        mSlotManagerController = slotManagerController;
        mStatusManagerController = statusManagerController;
        mStoreController = storeController;
        mDataCache = dataCache;
    }

    public static ConnectorUpdaterWithManagers connect(
            IUpdater updater,
            ISlotManagerController slotManagerController,
            IStatusManagerController statusManagerController,
            IStoreController storeController,
            IDataCache dataCache) {

        // Any null argument returns null before an observer is registered, so the held references
        // are never null once connected.
        if (updater==null || dataCache==null || statusManagerController==null || slotManagerController==null || storeController==null)
            return null;

        ConnectorUpdaterWithManagers managers = new ConnectorUpdaterWithManagers(
                slotManagerController,
                statusManagerController,
                storeController,
                dataCache
        );

        updater.registerObserver(managers);

        return managers;
    }

    @Override
    public void onBeginUpdate() {
        // nothing to do
    }

    @Override
    public void onEndUpdate(boolean success) {
        // Returning here on failure means the managers are not reopened from the cache after a
        // failed update.
        if (success == false) return;

        mSlotManagerController.open(mDataCache);
        mStatusManagerController.open(mDataCache);
        mStoreController.open(mDataCache);
    }

    @Override
    public void onCachingComplete() {
        // This runs whether or not the last update succeeded, and closes all three in the same
        // slot, status, store order used when opening.
        mSlotManagerController.close();
        mStatusManagerController.close();
        mStoreController.close();
    }
}
