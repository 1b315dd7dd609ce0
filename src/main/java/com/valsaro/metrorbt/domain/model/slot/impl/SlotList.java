/*
 * Keeps an ordered list of slots, each possibly holding an assigned person and RBT lists, and
 * answers lookups over it by index, phone number or RBT. Slots passed in from outside are stored
 * as clones, while empty slots are created and kept in place. Removing a slot also rewrites the
 * two widget order lists held in the app's data cache so their entries follow the shifted indices.
 * The order setters and getters read and write that same cache directly. Reordering, clearing and
 * replacing leave the cached widget orders untouched.
 */
package com.valsaro.metrorbt.domain.model.slot.impl;

import android.text.TextUtils;

import com.valsaro.metrorbt.ListenApp;
import com.valsaro.metrorbt.domain.components.data_cache.IDataCache;
import com.valsaro.metrorbt.domain.model.people.IPeople;
import com.valsaro.metrorbt.domain.model.people.IPeopleList;
import com.valsaro.metrorbt.domain.model.people.impl.PeopleList;
import com.valsaro.metrorbt.domain.model.rbt.IRbt;
import com.valsaro.metrorbt.domain.model.rbt.IRbtList;
import com.valsaro.metrorbt.domain.model.slot.ISlot;
import com.valsaro.metrorbt.domain.model.slot.ISlotList;
import com.valsaro.metrorbt.foundation.phonenumber.PhoneUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class SlotList implements ISlotList {

    /**
     * Backing list. A slot's position here is the index used by every index-based method and the
     * value that removal shifts inside the cached widget orders.
     */
    private List<ISlot> mSlots = new ArrayList<>();

    @Override
    public int getSlotCount() {
        return mSlots.size();
    }

    @Override
    public ISlot getSlot(int index) {
        // An out-of-range index returns null instead of throwing.
        if (index < 0 || index >= mSlots.size())
            return null;
        return mSlots.get(index);
    }

    @Override
    public ISlot addEmptySlot() {
        // The new Slot is stored as-is and returned, so the caller fills in the very instance kept
        // in the list.
        Slot slot = new Slot();
        mSlots.add(slot);
        return slot;
    }

    @Override
    public boolean addSlot(ISlot slot) {
        if (slot == null)
            return false;

        // Stores whatever slot.clone() returns rather than the argument itself.
        ISlot clone = slot.clone();
        mSlots.add(clone);
        return true;
    }

    @Override
    public boolean replaceSlot(int index, ISlot slot) {
        if (index < 0 || index >= mSlots.size())
            return false;

        // A null replacement empties the existing slot in place through makeEmpty, so the position
        // and the count stay. A non-null replacement is cloned into that position.
        if (slot == null) {
            ISlot oldSlot = mSlots.get(index);
            oldSlot.makeEmpty();
        } else {
            ISlot clone = slot.clone();
            mSlots.set(index, clone);
        }

        return true;
    }

    @Override
    public boolean removeSlotByPhoneNumber(String phoneNumber) {
        if (TextUtils.isEmpty(phoneNumber))
            return false;

        // Only the first slot whose number matches is removed, even if later slots carry the same
        // number.
        int index = findSlotIndexByPhoneNumber(phoneNumber);
        if (index == -1)
            return false;
        mSlots.remove(index);

        // Must run after the removal, because the reorder reads mSlots.size() and needs the count
        // that is left.
        reNewOrderAfterRemoving(index);

        return true;
    }

    @Override
    public boolean removeSlot(int index) {
        if (index < 0 || index >= mSlots.size())
            return false;

        mSlots.remove(index);

        reNewOrderAfterRemoving(index);

        return true;
    }

    // Shifts the stored widget orders so they stay consistent after a slot was removed
    private void reNewOrderAfterRemoving(int removeIndex) {
        if (removeIndex < 0) {
            return;
        }

        IDataCache cache = ListenApp.instance().dataCache();
        if (cache == null) {
            return;
        }

        List<Integer> order_4by3 = cache.getWidgetOrderFor4by3();

        if (order_4by3 != null) {
            List<Integer> new_list = new ArrayList<Integer>();

            // Each cached order is rebuilt only while more than 6 slots remain (more than 3 for
            // 4by2); otherwise an empty list is stored over it. Example: order [2,0,1,3,4,5,6,7],
            // removing index 1 with 7 slots left. Then 2 becomes 1, 0 stays, 1 is dropped at
            // position 2, and 3..7 become 2..6, giving [1,0,2,3,4,5,6]. The smallest absent value,
            // 7, is then inserted at position 2, giving [1,0,7,2,3,4,5,6].
            boolean needToReorder_4by3 = (mSlots.size() > 6 ? true : false);
            if (needToReorder_4by3 == true) {
                int removed_item = -1;

                for (int item : order_4by3) {
                    if (item == removeIndex) {
                        // Records where the removed entry would sit in the new list, so the filler
                        // value goes back into that same spot.
                        removed_item = new_list.size();
                        continue;
                    }

                    if (item > removeIndex) {
                        item--;
                    }

                    new_list.add(item);
                }

                // If removeIndex never appeared in the order, removed_item stays -1 and the larger
                // entries are only shifted down.
                if (removed_item >= 0) {
                    int i = 0;
                    // Counts up to the smallest non-negative value not yet in new_list.
                    for (; new_list.contains(i); i++)
                        ;

                    new_list.add(removed_item, i);
                }
            }

            cache.putWidgetOrderFor4by3(new_list);
        }

        List<Integer> order_4by2 = cache.getWidgetOrderFor4by2();

        if (order_4by2 != null) {
            List<Integer> new_list = new ArrayList<Integer>();

            // Same rebuild as for 4by3, but the threshold is more than 3 remaining slots.
            boolean needToReorder_4by2 = (mSlots.size() > 3 ? true : false);
            if (needToReorder_4by2 == true) {
                int removed_item = -1;

                for (int item : order_4by2) {
                    if (item == removeIndex) {
                        removed_item = new_list.size();
                        continue;
                    }

                    if (item > removeIndex) {
                        item--;
                    }

                    new_list.add(item);
                }

                if (removed_item >= 0) {
                    int i = 0;
                    for (; new_list.contains(i); i++)
                        ;

                    new_list.add(removed_item, i);
                }
            }

            cache.putWidgetOrderFor4by2(new_list);
        }
    }

    @Override
    public void removeAllSlot() {
        // Clears the slots only; the cached widget orders keep their old entries.
        mSlots.clear();
    }

    @Override
    public boolean changeOrder(int fromPosition, int toPosition) {
        if (fromPosition < 0 || fromPosition >= mSlots.size()
                || toPosition < 0 || toPosition >= mSlots.size()) {
            return false;
        }
        // Equal positions count as no change and return false.
        if (fromPosition == toPosition)
            return false;

        // The slot is removed and then inserted, so toPosition counts in the shortened list. For
        // example, moving 0 to 2 in [A,B,C] gives [B,C,A].
        ISlot slot = mSlots.get(fromPosition);
        mSlots.remove(fromPosition);
        mSlots.add(toPosition, slot);

        return true;
    }

    @Override
    public ISlotList clone() {
        ISlotList ret = new SlotList();
        for (ISlot slot : mSlots) {
            ret.addSlot(slot); // addSlot already calls clone
        }
        return ret;
    }

    @Override
    public ISlot findSlotByPhoneNumber(String phoneNumber) {
        int index = findSlotIndexByPhoneNumber(phoneNumber);
        if (index == -1)
            return null;
        else
            return mSlots.get(index);
    }

    @Override
    public int findSlotIndexByPhoneNumber(String phoneNumber) {
        if (phoneNumber == null)
            return -1;
        // The query and each stored number both go through PhoneUtil.get00RemovedPhoneNumber
        // before the equals comparison. The first matching index wins, and -1 means no match.
        String number = PhoneUtil.get00RemovedPhoneNumber(phoneNumber);

        for (int i = 0; i < mSlots.size(); i++) {
            ISlot slot = mSlots.get(i);
            // Empty slots, and slots without a person or a number, never match.
            if (slot.isEmpty())
                continue;

            IPeople people = slot.getAssignedPeople();
            if (people == null || people.getPhoneNumber() == null)
                continue;

            String peoplePhoneNumber = PhoneUtil.get00RemovedPhoneNumber(people.getPhoneNumber());
            if (peoplePhoneNumber == null)
                continue;

            if (peoplePhoneNumber.equals(number)) {
                return i;
            }
        }

        return -1;
    }

    @Override
    public boolean checkRbtIsInUse(IRbt rbt) {
        if (rbt == null)
            return false;

        boolean result = false;

        for (int i = 0; i < mSlots.size(); i++) {
            ISlot slot = mSlots.get(i);
            if (slot.isEmpty())
                continue;

            IRbtList rbtList = slot.getAssignedRbtList();
            IRbtList statusRbtList = slot.getAssignedStatusRbtList();
            IRbtList ugcRbtList = slot.getAssignedUgcRbtList();
            // A slot matches if any of its three RBT lists holds an entry that isEqual to rbt.
            // Each break leaves only the inner loop, so scanning goes on over the remaining lists
            // and slots, and the result stays true once set.
            if (rbtList == null && statusRbtList == null && ugcRbtList == null)
                continue;

            // find rbt
            if (rbtList != null) {
                for (IRbt ir : rbtList) {
                    if (ir.isEqual(rbt)) {
                        result = true;
                        break;
                    }
                }
            }

            // find status rbt
            if (statusRbtList != null) {
                for (IRbt ir : statusRbtList) {
                    if (ir.isEqual(rbt)) {
                        result = true;
                        break;
                    }
                }
            }

            // find ugc rbt
            if (ugcRbtList != null) {
                for (IRbt ir : ugcRbtList) {
                    if (ir.isEqual(rbt)) {
                        result = true;
                        break;
                    }
                }
            }
        }

        return result;
    }

    @Override
    public int getAssignedSlotCount() {
        int ret = 0;
        for (ISlot slot : mSlots) {
            if (!slot.isEmpty())
                ret++;
        }
        return ret;
    }

    @Override
    public IPeopleList getRbtAssignedPeoples() {
        PeopleList peopleList = new PeopleList();
        for (ISlot slot : mSlots) {
            if (slot.isEmpty())
                continue;
            // Only slots with an assigned RBT contribute, and each such slot adds its assigned
            // person once.
            if (slot.getAssignedRbt() == null)
                continue;
            peopleList.addPeople(slot.getAssignedPeople());
        }
        return peopleList;
    }

    @Override
    public void setOrderForWidget4by2(List<Integer> list) {
        // A null list is ignored, so it cannot clear the stored order. Any exception from the
        // cache is printed and swallowed.
        if (list == null)
            return;

        try {
            IDataCache cache = ListenApp.instance().dataCache();
            if (cache == null)
                return;

            cache.putWidgetOrderFor4by2(list);
            return;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public List<Integer> getOrderForwidget4by2() {
        // Returns null when the app has no data cache; otherwise it returns whatever the cache
        // holds for this layout.
        IDataCache cache = ListenApp.instance().dataCache();
        if (cache == null)
            return null;

        return cache.getWidgetOrderFor4by2();
    }

    @Override
    public void setOrderForWidget4by3(List<Integer> list) {
        if (list == null)
            return;

        try {
            IDataCache cache = ListenApp.instance().dataCache();
            if (cache == null)
                return;

            cache.putWidgetOrderFor4by3(list);
            return;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public List<Integer> getOrderForwidget4by3() {
        IDataCache cache = ListenApp.instance().dataCache();
        if (cache == null)
            return null;

        return cache.getWidgetOrderFor4by3();
    }

    @Override
    public Iterator<ISlot> iterator() {
        // Iterates the live backing list, so a removal through this iterator skips the
        // widget-order update that removeSlot performs.
        return mSlots.iterator();
    }

}
