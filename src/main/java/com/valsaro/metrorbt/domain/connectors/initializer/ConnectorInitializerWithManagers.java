/*
 * Opens the slot, status and store managers once initialization finishes. connect builds a
 * connector that holds the three controllers and the data cache, and registers it with the
 * initializer. When onEndInitialization fires, each controller is opened on the same cache, and
 * then the app-wide group manager restores its data. The beginning event is ignored.
 */
package com.valsaro.metrorbt.domain.connectors.initializer;

import com.valsaro.metrorbt.ListenApp;
import com.valsaro.metrorbt.domain.components.data_cache.IDataCache;
import com.valsaro.metrorbt.domain.components.initializer.IInitializationObserver;
import com.valsaro.metrorbt.domain.components.initializer.IInitializer;
import com.valsaro.metrorbt.domain.components.slot_manager.ISlotManagerController;
import com.valsaro.metrorbt.domain.components.status_manager.IStatusManagerController;
import com.valsaro.metrorbt.domain.components.store.IStoreController;

public class ConnectorInitializerWithManagers implements IInitializationObserver {

    private ISlotManagerController mSlotManagerController;
    private IStatusManagerController mStatusManagerController;
    private IStoreController mStoreController;
    private IDataCache mDataCache;

    /**
     * The constructor is private so that instances are made only through connect, which also
     * registers them as observers.
     */
    private ConnectorInitializerWithManagers(
            ISlotManagerController slotManagerController,
            IStatusManagerController statusManagerController,
            IStoreController storeController,
            IDataCache dataCache) {

        mSlotManagerController = slotManagerController;
        mStatusManagerController = statusManagerController;
        mStoreController = storeController;
        mDataCache = dataCache;
    }

    public static ConnectorInitializerWithManagers connect(
            IInitializer initializer,
            ISlotManagerController slotManagerController,
            IStatusManagerController statusManagerController,
            IStoreController storeController,
            IDataCache dataCache) {

        // Any null argument yields null with no observer registered, so none of the references the
        // connector holds later can be null.
        if (initializer==null || dataCache==null || statusManagerController==null || slotManagerController==null || storeController==null)
            return null;

        ConnectorInitializerWithManagers managers = new ConnectorInitializerWithManagers(
                slotManagerController,
                statusManagerController,
                storeController,
                dataCache
        );

        initializer.registerObserver(managers);

        return managers;
    }

    @Override
    public void onBeginInitialization() {
        // nothing to do
    }

    @Override
    public void onEndInitialization() {
        // The three controllers open the shared cache in turn, and restoreData runs only after all
        // three have opened it. restoreData reaches the group manager through the ListenApp
        // singleton rather than through a field.
        mSlotManagerController.open(mDataCache);
        mStatusManagerController.open(mDataCache);
        mStoreController.open(mDataCache);
        ListenApp.instance().groupManager().restoreData();
    }

}
