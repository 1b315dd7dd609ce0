/*
 * Reads widget data from the app's data cache, reached through ListenApp.instance(). A missing
 * cache, a missing slot list, a missing slot or any thrown exception all become null, or 0 for the
 * count, so widget drawing code handles absence and failure the same way. The slot getters return
 * slot.clone() instead of the cached instance. The two ordered getters map a widget position to a
 * slot index using an order list that the slot list keeps for each widget size.
 */
package com.valsaro.metrorbt.ui.widget;

import com.valsaro.metrorbt.ListenApp;
import com.valsaro.metrorbt.domain.components.data_cache.IDataCache;
import com.valsaro.metrorbt.domain.components.starter.IStarterCallback;
import com.valsaro.metrorbt.domain.model.slot.ISlot;
import com.valsaro.metrorbt.domain.model.slot.ISlotList;
import com.valsaro.metrorbt.domain.model.status.IActiveStatus;

import java.util.List;

public abstract class WidgetUtil {

    /**
     * Starts the app only if it is not yet initialized. The callback ignores its result, so the
     * caller is never told whether or when startup succeeds.
     */
    public static void initializeListenIfNotInitialized() {
        if(ListenApp.instance().isInitialized()) {
            return;
        }

        ListenApp.instance().start(new IStarterCallback() {
            @Override
            public void onComplete(boolean success) {

            }
        });
    }

    /**
     * Returns null both when the cache is absent and when reading it throws. Widgets draw a null
     * result as "no active status".
     */
    public static IActiveStatus getActiveStatus() {
        try {
            IDataCache dataCache = ListenApp.instance().dataCache();

            if(dataCache == null) {
                return null;
            }

            IActiveStatus active = dataCache.getActiveStatus();

            return active;

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Looks up a slot by its raw index, with no widget ordering applied.
     */
    public static ISlot getSlot(int index) {
        try {
            IDataCache dataCache = ListenApp.instance().dataCache();
            if (dataCache == null) {
                return null;
            }

            ISlotList slots = dataCache.getSlots();
            if (slots == null) {
                return null;
            }

            ISlot slot = slots.getSlot(index);
            if (slot == null) {
                return null;
            }

            ISlot orderedSlot = slot.clone();
            return orderedSlot;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Applies the custom order only if the list exists, covers this position and more than three
     * slots are assigned. Example: order [4, 0, 2] with 5 assigned slots maps position 0 to slot
     * 4. With 3 assigned slots, or at position 3 of that list, the position itself is used as the
     * index.
     */
    public static ISlot getSlotOrderedFor4by2(int indexInWidget) {
        try {
            IDataCache dataCache = ListenApp.instance().dataCache();
            if (dataCache == null) {
                return null;
            }

            ISlotList slots = dataCache.getSlots();
            if (slots == null) {
                return null;
            }

            // The custom order only applies when there are more assigned slots than the widget can show
            List<Integer> orderForwidget4by2 = slots.getOrderForwidget4by2();
            int index = (orderForwidget4by2 != null && orderForwidget4by2.size() > 0 &&
                    orderForwidget4by2.size() > indexInWidget &&
                    slots.getAssignedSlotCount() > Widget_4x2.WIDGET_PEOPLE_SLOT_VIEW_COUNT) ? orderForwidget4by2.get(indexInWidget) : indexInWidget;

            ISlot slot = slots.getSlot(index);
            if (slot == null) {
                return null;
            }

            ISlot orderedSlot = slot.clone();
            return orderedSlot;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Same mapping for the larger widget, with a threshold of 6 assigned slots. Example: order [5,
     * 1, ...] with 7 assigned maps position 0 to slot 5. With exactly 6 assigned, position 0 stays
     * slot 0.
     */
    public static ISlot getSlotOrderedFor4by3(int indexInWidget) {
        try {
            IDataCache dataCache = ListenApp.instance().dataCache();
            if (dataCache == null) {
                return null;
            }

            ISlotList slots = dataCache.getSlots();
            if (slots == null) {
                return null;
            }

            // The custom order only applies when there are more assigned slots than the widget can show
            List<Integer> orderForwidget4by3 = slots.getOrderForwidget4by3();
            int index = (orderForwidget4by3 != null && orderForwidget4by3.size() > 0 &&
                    orderForwidget4by3.size() > indexInWidget &&
                    slots.getAssignedSlotCount() > 6) ? orderForwidget4by3.get(indexInWidget) : indexInWidget;

            ISlot slot = slots.getSlot(index);
            if (slot == null) {
                return null;
            }

            ISlot orderedSlot = slot.clone();
            return orderedSlot;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Returns the assigned slot count, not the list's capacity. On failure it returns 0, which
     * hides the 4x2 widget's edit button.
     */
    public static int getSlotListCount() {
        try {
            IDataCache dataCache = ListenApp.instance().dataCache();
            if (dataCache == null) {
                return 0;
            }
            ISlotList slots = dataCache.getSlots();
            if (slots == null) {
                return 0;
            }
            return slots.getAssignedSlotCount();
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }
}
