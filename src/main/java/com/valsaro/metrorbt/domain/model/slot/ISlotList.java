/*
 * Ordered, iterable collection of ISlot items. It supports lookup and removal by phone number,
 * moving a slot between indexes, and a separate stored order for each of two widget layouts.
 */
package com.valsaro.metrorbt.domain.model.slot;

import com.valsaro.metrorbt.domain.model.people.IPeopleList;
import com.valsaro.metrorbt.domain.model.rbt.IRbt;

import java.util.List;

public interface ISlotList extends Iterable<ISlot> {
    /**
     * As an interface field this is implicitly public and static; its value is -1.
     */
    final int NOT_FOUND = -1;

    int getSlotCount();
    ISlot getSlot(int index);
    int getAssignedSlotCount();
    ISlot findSlotByPhoneNumber(String phoneNumber);
    int findSlotIndexByPhoneNumber(String phoneNumber);
    boolean replaceSlot(int index, ISlot slot);
    boolean removeSlot(int index);
    boolean removeSlotByPhoneNumber(String phoneNumber);
    boolean checkRbtIsInUse(IRbt rbt);
    ISlot addEmptySlot();
    void removeAllSlot();
    boolean addSlot(ISlot slot);
    boolean changeOrder(int fromIndex, int toIndex);

    IPeopleList getRbtAssignedPeoples();
    ISlotList clone();
    List<Integer> getOrderForwidget4by2();
    List<Integer> getOrderForwidget4by3();

    void setOrderForWidget4by2(List<Integer> orderList);
    void setOrderForWidget4by3(List<Integer> orderList);
}
