/*
 * Declares slot reads and writes, with the slot list in IIndexedStorage and one slot in
 * IStructuredStorage, plus widget order lists. ISerializer inherits all of these.
 */
package com.valsaro.metrorbt.domain.components.serializer;

import com.valsaro.metrorbt.domain.model.slot.ISlot;
import com.valsaro.metrorbt.domain.model.slot.ISlotList;
import com.valsaro.metrorbt.foundation.persistent.IIndexedStorage;
import com.valsaro.metrorbt.foundation.persistent.IStructuredStorage;

import java.util.List;

public interface ISlotSerializer {

    // MARK: - Reads

    ISlotList readSlotList(IIndexedStorage indexedStorage);

    ISlot readSlot(IStructuredStorage structuredStorage);

    /**
     * Widget orders are lists of integers kept in indexed storage, with a separate read and write
     * pair for each of the 4by2 and 4by3 layouts.
     */
    List<Integer> readWidgetOrderFor4by2(IIndexedStorage indexedStorage);

    List<Integer> readWidgetOrderFor4by3(IIndexedStorage indexedStorage);

    // MARK: - Writes

    boolean writeSlotList(ISlotList slotList, IIndexedStorage indexedStorage);

    boolean writeSlot(ISlot slot, IStructuredStorage structuredStorage);

    boolean writeWidgetOrderFor4by2(List<Integer> widgetOrder, IIndexedStorage indexedStorage);

    boolean writeWidgetOrderFor4by3(List<Integer> widgetOrder, IIndexedStorage indexedStorage);

}
