/*
 * Keeps the in-memory state of Rbt slots, the holiday list and the slot that applies to everyone
 * not held in a slot, and offers it through two layers. Methods that take a callback build a
 * command with this manager, the API client and the access token read at that moment, then execute
 * it. The boolean methods change the state directly. The manager starts closed; open loads
 * everything from a cache, and while closed most mutators return false. A successful mutation
 * writes the changed part back to the cache and, for slots and the default Rbt, notifies the
 * matching observers.
 */
package com.valsaro.metrorbt.domain.components.slot_manager.impl;

import com.valsaro.metrorbt.ListenApp;
import com.valsaro.metrorbt.domain.components.api.IListenApi;
import com.valsaro.metrorbt.domain.components.api.StatusType;
import com.valsaro.metrorbt.domain.components.authentication.IAccount;
import com.valsaro.metrorbt.domain.components.group_manager.IGroupManager;
import com.valsaro.metrorbt.domain.components.list.IPlayTo;
import com.valsaro.metrorbt.domain.components.list.PlayToList;
import com.valsaro.metrorbt.domain.components.slot_manager.IDefaultRbtObserver;
import com.valsaro.metrorbt.domain.components.slot_manager.ISlotCache;
import com.valsaro.metrorbt.domain.components.slot_manager.ISlotListObserver;
import com.valsaro.metrorbt.domain.components.slot_manager.ISlotManager;
import com.valsaro.metrorbt.domain.components.slot_manager.ISlotManagerCallback;
import com.valsaro.metrorbt.domain.components.slot_manager.ISlotManagerController;
import com.valsaro.metrorbt.domain.components.slot_manager.ISlotManagerResultCallback;
import com.valsaro.metrorbt.domain.model.group.IGroup;
import com.valsaro.metrorbt.domain.model.holiday.IHolidayList;
import com.valsaro.metrorbt.domain.model.holiday.impl.HolidayList;
import com.valsaro.metrorbt.domain.model.rbt.IRbt;
import com.valsaro.metrorbt.domain.model.rbt.IRbtList;
import com.valsaro.metrorbt.domain.model.rbt.impl.Rbt;
import com.valsaro.metrorbt.domain.model.rbt.impl.RbtList;
import com.valsaro.metrorbt.domain.model.slot.ISlot;
import com.valsaro.metrorbt.domain.model.slot.ISlotList;
import com.valsaro.metrorbt.domain.model.slot.impl.Slot;
import com.valsaro.metrorbt.domain.model.slot.impl.SlotList;
import com.valsaro.metrorbt.foundation.preference.IStringPreference;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Implements both the command-issuing interface and the controller interface on one object, so the
 * commands it creates receive this same instance as their first argument.
 */
public class SlotManager implements ISlotManager, ISlotManagerController
{
    /**
     * OPEN is reached only through open with a non-null cache, and CLOSED only through the
     * constructor or close.
     */
    private enum SlotManagerState{CLOSED, OPEN}

    private List<ISlotListObserver> mSlotListObservers;
    private List<IDefaultRbtObserver> mDefaultRbtObservers;

    private SlotManagerState mState;

    /**
     * Holds the default tone settings: changeDefaultRbt and changeDefaultRbtList change it, and
     * those changes go to default-Rbt observers rather than slot-list observers.
     */
    private ISlot mSlotForOthers;

    private ISlotList  mSlots;
    private IHolidayList mHolidays;
    /**
     * Set by open and not cleared by close. Every cacheCurrent* helper and
     * getMaxSlotCountInAccount read it, so calling them before the first open would dereference
     * null.
     */
    private ISlotCache mCache;

    private IListenApi mListenApi;
    /**
     * Read again each time a command is built, so every command carries the token stored at the
     * moment of the call.
     */
    private IStringPreference mAccessTokenPreference;

    public static SlotManager create(IListenApi listenApi, IStringPreference accessTokenPreference){
        return new SlotManager(listenApi, accessTokenPreference);
    }

    /**
     * New managers are closed and hold an empty slot, an empty slot list and an empty holiday list
     * until open replaces them from the cache.
     */
    private SlotManager(IListenApi listenApi, IStringPreference accessTokenPreference){
        mListenApi = listenApi;
        mAccessTokenPreference = accessTokenPreference;
        mState = SlotManagerState.CLOSED;
        mSlotForOthers = new Slot();
        mSlots = new SlotList();
        mHolidays = new HolidayList();
        mSlotListObservers = new ArrayList<>();
        mDefaultRbtObservers = new ArrayList<>();
    }

    /**
     * Iterates over a snapshot so an observer may register or unregister during its callback
     * without a ConcurrentModificationException. Each call is wrapped so that one throwing
     * observer does not stop the rest from being told.
     */
    private void notifySlotListIsChanged(){
        List<ISlotListObserver> observers = new ArrayList<>();
        observers.addAll(mSlotListObservers);
        for(ISlotListObserver observer : observers){
            try
            {
                observer.onSlotListChanged();
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Same snapshot-and-catch pattern as the slot-list notification, applied to default-Rbt
     * observers.
     */
    private void notifyDefaultRbtIsChanged(){
        List<IDefaultRbtObserver> observers = new ArrayList<>();
        observers.addAll(mDefaultRbtObservers);
        for(IDefaultRbtObserver observer : observers){
            try
            {
                observer.onDefaultRbtChanged();
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    public boolean isClosed(){
        return mState == SlotManagerState.CLOSED;
    }

    public boolean isOpen(){
        return mState == SlotManagerState.OPEN;
    }

    @Override
    public ISlotList getSlots()
    {
        // Callers get a clone, so editing the returned list does not change the managed slots;
        // changes must come back through updateSlot or updateSlotOrder.
        return mSlots.clone();
    }

    @Override
    public ISlotList getPeopleAssignedSlots() {
        ISlotList slots = new SlotList();
        for(ISlot slot : mSlots){
            if(slot.isEmpty())
                continue;
            slots.addSlot(slot);
        }
        return slots;
    }

    @Override
    public IHolidayList getHolidays()
    {
        return mHolidays.clone();
    }

    @Override
    public ISlot getSlotForOthers()
    {
        return mSlotForOthers.clone();
    }

    @Override
    public boolean checkRbtIsInUse(IRbt rbt) {
        if(rbt == null)
            return false;
        try
        {
            if(mSlotForOthers != null){
                if(mSlotForOthers.getAssignedRbtList() != null){
                    for(IRbt assignedRbt : mSlotForOthers.getAssignedRbtList()){
                        if(assignedRbt.isEqual(rbt))
                            return true;
                    }
                }
                if(mSlotForOthers.getAssignedStatusRbtList() != null){
                    for(IRbt statusRbt : mSlotForOthers.getAssignedStatusRbtList()){
                        if(statusRbt.isEqual(rbt))
                            return true;
                    }
                }
                if(mSlotForOthers.getAssignedUgcRbtList() != null){
                    for(IRbt ugcRbt : mSlotForOthers.getAssignedUgcRbtList()){
                        if(ugcRbt.isEqual(rbt))
                            return true;
                    }
                }
            }
            return mSlots.checkRbtIsInUse(rbt);
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
            return false;
        }
    }

    @Override
    public void copySlotToLastEmptySlot(ISlot slot, ISlotManagerCallback callback) {
        CommandCopySlotToLastEmptySlot.create(this, slot, mListenApi,
                mAccessTokenPreference.getValue(), callback).execute();
    }

    @Override
    public void makeSlotEmpty(ISlot slot, ISlotManagerCallback callback) {
        CommandMakeSlotEmpty.create(this, slot, mListenApi,
                mAccessTokenPreference.getValue(), callback).execute();
    }

    @Override
    public void updateSlot(int slotIndex, ISlot slot, ISlotManagerCallback callback) {
        CommandUpdateSlot.create(this, slotIndex, slot,
                mListenApi, mAccessTokenPreference.getValue(), callback).execute();
    }

    @Override
    public void updateSlotOrder(ISlotList slots, ISlotManagerCallback callback) {
        CommandUpdateSlotOrder.create(this, slots,
                mListenApi, mAccessTokenPreference.getValue(), callback).execute();
    }

    @Override
    public void changeDefaultRbt(IRbt rbt, ISlotManagerCallback callback) {
        CommandChangeDefaultRbt.create(this, rbt,
                mListenApi, mAccessTokenPreference.getValue(), callback).execute();
    }

    @Override
    public void changeDefaultRbtList(IRbtList rbtList, boolean isShuffleActivated, IRbtList statusRbtList, boolean isStatusShuffleActivated, IRbtList ugcRbtList, boolean isUgcShuffleActivated, ISlotManagerCallback callback) {
        CommandChangeDefaultRbtList.create(this, rbtList, isShuffleActivated, statusRbtList, isStatusShuffleActivated, ugcRbtList, isUgcShuffleActivated,
                mListenApi, mAccessTokenPreference.getValue(), callback).execute();

    }

    @Override
    public void updateHolidays(IHolidayList holidays, ISlotManagerCallback callback) {
        CommandUpdateAutoHoliday.create(this, holidays,
                mListenApi, mAccessTokenPreference.getValue(), callback).execute();
    }

    @Override
    public void updateStatusPlayTo(PlayToList list, StatusType type, ISlotManagerCallback callback) {
        CommandUpdateStatusPlayTo.create(this, list, type,
                mListenApi, mAccessTokenPreference.getValue(), callback).execute();
    }

    @Override
    public void updateHolidayPlayTo(PlayToList list, ISlotManagerCallback callback) {
        CommandUpdateAutoHolidayPlayTo.create(this, list,
                mListenApi, mAccessTokenPreference.getValue(), callback).execute();
    }

    @Override
    public void inviteFriend(String phoneNumber, ISlotManagerCallback callback)
    {
        CommandInviteFriend.create(phoneNumber, mListenApi,
                mAccessTokenPreference.getValue(), callback).execute();
    }

    @Override
    public void requestLetThemPick(String message, ISlotManagerResultCallback<String> callback)
    {
        CommandRequestLetThemPick.create(message, mListenApi,
                mAccessTokenPreference.getValue(), callback).execute();
    }

    @Override
    public boolean updateLetThemPickStatus(String phoneNumberOfPickDoer, IRbt pickedRbt, Date pickDate)
    {
        if(pickedRbt == null)
            return false;

        try
        {
            ISlot slot = mSlots.findSlotByPhoneNumber(phoneNumberOfPickDoer);
            if(slot == null)
                return false;
            slot.setShuffleActivated(false);
            IRbtList rbtList = new RbtList();
            rbtList.addRbt(pickedRbt);
            slot.assignRbtList(rbtList);
            slot.assignRbt(Rbt.createEmpty());
            slot.setLetThemPickDate(pickDate);
            slot.setLetThemPick(true);
            cacheCurrentSlots();
            notifySlotListIsChanged();
            return true;
        }
        catch(Exception e)
        {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public boolean isEveryoneHearsStatus(StatusType type) {
        if(mSlotForOthers.isStatusPlayEnabled(type) == false)
            return false;
        for(ISlot slot : mSlots){
            if(slot.isEmpty())
                continue;
            if(slot.isStatusPlayEnabled(type) == false)
                return false;
        }
        return true;
    }

    @Override
    public boolean isNobodyHearsStatus(StatusType type) {
        if(mSlotForOthers.isStatusPlayEnabled(type))
            return false;
        for(ISlot slot : mSlots){
            if(slot.isEmpty())
                continue;
            if(slot.isStatusPlayEnabled(type))
                return false;
        }
        return true;
    }

    @Override
    public boolean registerSlotListObserver(ISlotListObserver observer)
    {
        if(observer == null)
            return false;
        if(mSlotListObservers.contains(observer))
            return false;

        mSlotListObservers.add(observer);
        return true;
    }

    @Override
    public boolean unregisterSlotListObserver(ISlotListObserver observer)
    {
        if(observer == null)
            return false;
        if(mSlotListObservers.contains(observer) == false)
            return false;

        mSlotListObservers.remove(observer);
        return true;
    }

    @Override
    public boolean registerDefaultRbtObserver(IDefaultRbtObserver observer)
    {
        if(observer == null)
            return false;
        if(mDefaultRbtObservers.contains(observer))
            return false;

        mDefaultRbtObservers.add(observer);
        return true;
    }

    @Override
    public boolean unregisterDefaultRbtObserver(IDefaultRbtObserver observer)
    {
        if(observer == null)
            return false;
        if(mDefaultRbtObservers.contains(observer) == false)
            return false;

        mDefaultRbtObservers.remove(observer);
        return true;
    }

    @Override
    public void open(ISlotCache cache)
    {
        if(isOpen())
            return;

        if(cache == null)
            return;

        saveCache(cache);
        copySlotsFromCache();
        copyHolidaysFromCache();
        copySlotForOthersFromCache();
        setState(SlotManagerState.OPEN);
        notifySlotListIsChanged();
        notifyDefaultRbtIsChanged();
    }

    private void saveCache(ISlotCache cache)
    {
        mCache = cache;
    }

    private void copySlotForOthersFromCache()
    {
        ISlot slotForOthers = mCache.getSlotForOthers();
        if(slotForOthers == null)
            return;

        mSlotForOthers = slotForOthers.clone();
    }

    private void copySlotsFromCache()
    {
        ISlotList slots = mCache.getSlots();
        if(slots == null)
            return;

        mSlots = slots.clone();
    }

    private void copyHolidaysFromCache()
    {
        IHolidayList holidays = mCache.getHolidays();
        if(holidays == null)
            return;

        mHolidays = holidays.clone();
    }

    private void setState(SlotManagerState state)
    {
        mState = state;
    }

    @Override
    public void close()
    {
        if(isClosed())
            return;

        // The slot for others is reset to an empty slot while closed. Holidays are kept.
        mSlotForOthers = new Slot();
        // The slot list is emptied in place, while the slot for others is replaced with a new
        // object. The cache keeps its stored data for the next open.
        mSlots.removeAllSlot();
        setState(SlotManagerState.CLOSED);
        notifySlotListIsChanged();
        notifyDefaultRbtIsChanged();
    }

    @Override
    public boolean copySlotToLastEmptySlot(ISlot slot)
    {
        if(isClosed())
            return false;

        if(replaceLastEmptySlotWith(slot) == false)
            return false;

        cacheCurrentSlots();
        notifySlotListIsChanged();
        return true;
    }

    @Override
    public boolean makeSlotEmpty(ISlot slot)
    {
        if(isClosed())
            return false;

        if(slot == null || slot.isEmpty())
            return false;

        SlotImageChangeRule.resetSlotImage(ListenApp.instance().context(), slot);
        String phoneNumber = slot.getAssignedPeople().getPhoneNumber();
        if(mSlots.removeSlotByPhoneNumber(phoneNumber) == false)
            return false;

        // Keeps the slot count up to the account limit. With a maximum of 5 and 5 slots, removal
        // leaves 4, 4 < 5, so one empty slot is appended to restore 5. When no account is cached
        // the limit is 0, so no empty slot is added.
        if(isCurrentSlotCountReachedMaxSlotCount() == false){
            mSlots.addEmptySlot();
        }
        // Clears the caller's slot object as well, after it has already been removed from the
        // list.
        slot.makeEmpty();
        cacheCurrentSlots();
        notifySlotListIsChanged();
        return true;
    }

    /**
     * Uses >=, so a list that is already above the account limit also counts as full.
     */
    private boolean isCurrentSlotCountReachedMaxSlotCount() {
        return mSlots.getSlotCount() >= getMaxSlotCountInAccount();
    }

    private int getMaxSlotCountInAccount()
    {
        IAccount account = mCache.getAccount();
        if(account == null)
            return 0;

        return account.getMaxSlotCount();
    }

    @Override
    public boolean updateSlot(int slotIndex, ISlot slot)
    {
        if(isClosed())
            return false;

        if(slot == null)
            return false;

        if(slotIndex < 0 || slotIndex >= mSlots.getSlotCount())
            return false;

        if(slot.isEmpty()){
            mSlots.removeSlot(slotIndex);
            mSlots.addEmptySlot();
        }else{
            if(mSlots.replaceSlot(slotIndex, slot) == false)
                return false;
        }
        cacheCurrentSlots();
        notifySlotListIsChanged();
        return true;
    }

    @Override
    public boolean updateSlotOrder(ISlotList slots)
    {
        if(isClosed())
            return false;

        if(slots == null)
            return false;

        if(slots.getSlotCount() != mSlots.getSlotCount())
            return false;

        if(slots.getAssignedSlotCount() != mSlots.getAssignedSlotCount())
            return false;

        mSlots = slots.clone();
        cacheCurrentSlots();
        notifySlotListIsChanged();
        return true;
    }

    @Override
    public boolean changeDefaultRbt(IRbt rbt)
    {
        if(isClosed())
            return false;

        if(rbt.isShuffleRbt()){
            mSlotForOthers.assignRbt(Rbt.createEmpty());
            mSlotForOthers.setShuffleActivated(true);
        }else{
            mSlotForOthers.assignRbt(rbt);
            mSlotForOthers.setShuffleActivated(false);
        }
        cacheCurrentSlotForOthers();
        notifyDefaultRbtIsChanged();
        return true;
    }

    @Override
    public boolean changeDefaultRbtList(IRbtList rbtList, boolean isShuffleActivated, IRbtList statusRbtList, boolean isStatusShuffleActivated, IRbtList ugcRbtList, boolean isUgcShuffleActivated)
    {
        if(isClosed())
            return false;

        mSlotForOthers.assignRbtList(rbtList);
        mSlotForOthers.setShuffleActivated(isShuffleActivated);
        mSlotForOthers.assignStatusRbtList(statusRbtList);
        mSlotForOthers.setShuffleStatusToneActivated(isStatusShuffleActivated);
        mSlotForOthers.assignUgcRbtList(ugcRbtList);
        mSlotForOthers.setShuffleUgcToneActivated(isUgcShuffleActivated);
        cacheCurrentSlotForOthers();
        notifyDefaultRbtIsChanged();
        return true;
    }

    @Override
    public boolean setSlotCount(int slotCount)
    {
        if(isClosed())
            return false;

        if(slotCount < 0)
            return false;

        int diff = slotCount - mSlots.getSlotCount();
        if(diff > 0){
            for(int nth = 0; nth < diff; nth++){
                mSlots.addEmptySlot();
            }
        }else{
            for(int nth = 0; nth < Math.abs(diff); nth++){
                int lastPosition = mSlots.getSlotCount() - 1;
                mSlots.removeSlot(lastPosition);
            }
        }
        cacheCurrentSlots();
        notifySlotListIsChanged();
        return true;
    }

    @Override
    public boolean updateHolidayList(IHolidayList holidays)
    {
        if(isClosed())
            return false;

        if(holidays == null)
            return false;

        if(holidays.getHolidayCount() != mHolidays.getHolidayCount())
            return false;

        mHolidays = holidays.clone();
        cacheCurrentHolidays();
        return true;
    }

    @Override
    public boolean updateStatusPlayTo(PlayToList list, StatusType type)
    {
        if(isClosed())
            return false;
        if(list == null)
            return false;
        IGroupManager groupManager = ListenApp.instance().groupManager();
        for(IPlayTo playTo : list){
            switch(playTo.getType()){
                case PEOPLE:
                    ISlot slot = mSlots.findSlotByPhoneNumber(playTo.getPhoneNumberOrGroupId());
                    if(slot == null)
                        continue;
                    slot.setStatusPlayEnabled(type, playTo.isStatusPlayEnabled(type));
                    break;
                case OTHERS:
                    mSlotForOthers.setStatusPlayEnabled(type, playTo.isStatusPlayEnabled(type));
                    break;
                case GROUP:
                    if(groupManager == null)
                        continue;
                    if(playTo instanceof IGroup)
                        groupManager.updateGroup((IGroup)playTo);
                    break;
            }
        }
        cacheCurrentSlots();
        cacheCurrentSlotForOthers();
        notifySlotListIsChanged();
        return true;
    }

    @Override
    public boolean updateHolidayPlayTo(PlayToList list)
    {
        if(isClosed())
            return false;

        if(list == null)
            return false;

        IGroupManager groupManager = ListenApp.instance().groupManager();
        for(IPlayTo playTo : list){
            switch(playTo.getType()){
                case PEOPLE:
                    ISlot slot = mSlots.findSlotByPhoneNumber(playTo.getPhoneNumberOrGroupId());
                    if(slot == null)
                        continue;
                    slot.setAutoHolidayEnabled(playTo.isAutoHolidayEnabled());
                    break;
                case OTHERS:
                    mSlotForOthers.setAutoHolidayEnabled(playTo.isAutoHolidayEnabled());
                    break;
                case GROUP:
                    if(groupManager == null)
                        continue;
                    if(playTo instanceof IGroup)
                        groupManager.updateGroup((IGroup)playTo);
                    break;
            }
        }
        cacheCurrentSlots();
        cacheCurrentSlotForOthers();
        notifySlotListIsChanged();
        return true;
    }

    @Override
    public boolean removeRbtFromSlot(IRbt rbtToRemove)
    {
        if(isClosed())
            return false;

        if(rbtToRemove == null)
            return false;

        // Both constants are true, so each comparison against them below is a plain boolean test.
        final boolean  isRbtEqualToRingRingRing    = true;
        final boolean  isDefaultRbtChanged        = true;

        IRbt ringRingRing = mCache.getRingRingRing();
        IRbt assignedRbt = mSlotForOthers.getAssignedRbt();
        boolean isModifiedDefaultRbtList = false;
        if(assignedRbt != null && assignedRbt.isEqual(rbtToRemove) == isRbtEqualToRingRingRing){
            mSlotForOthers.assignRbt(ringRingRing);
            isModifiedDefaultRbtList = isDefaultRbtChanged;
        }

        boolean isModifiedSlotList = false;
        for(ISlot slot : mSlots){
            assignedRbt = slot.getAssignedRbt();
            if(assignedRbt == null)
                continue;
            if(assignedRbt.isEqual(rbtToRemove) != isRbtEqualToRingRingRing)
                continue;
            slot.assignRbt(ringRingRing);
            isModifiedSlotList = true;
        }

        cacheCurrentSlots();
        cacheCurrentSlotForOthers();
        if(isModifiedSlotList == isDefaultRbtChanged)
            notifySlotListIsChanged();
        if(isModifiedDefaultRbtList == isDefaultRbtChanged)
            notifyDefaultRbtIsChanged();
        return true;
    }

    private void cacheCurrentSlots()
    {
        mCache.putSlots(mSlots);
    }

    private void cacheCurrentSlotForOthers()
    {
        mCache.putSlotForOthers(mSlotForOthers);
    }

    private void cacheCurrentHolidays()
    {
        mCache.putHolidays(mHolidays);
    }

    /**
     * Scans from index 0 and stops at the first empty slot, so the lowest-index empty slot is the
     * one replaced. The replaceSlot result is not checked, and true is returned once an empty slot
     * is found.
     */
    private boolean replaceLastEmptySlotWith(ISlot slot)
    {
        for(int slotPosition = 0; slotPosition < mSlots.getSlotCount(); slotPosition++){
            if(mSlots.getSlot(slotPosition).isEmpty() == false)
                continue;

            mSlots.replaceSlot(slotPosition, slot);
            return true;
        }
        return false;
    }

}
