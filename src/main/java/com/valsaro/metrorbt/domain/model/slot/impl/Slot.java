/*
 * Mutable ISlot that holds one assigned person together with that person's tone choices and
 * settings. A slot is empty exactly when no person is assigned. On an empty slot, assignRbt, the
 * three list assigners and setSpecialOccasion return false and change nothing, so a person must be
 * assigned first. People, tones, lists and avatars are stored as clone() results, and a null list
 * argument is replaced by a new empty RbtList. getAssignedRbtForDisplay combines the shuffle flags
 * and the list contents into the single tone that is shown, and clone rebuilds a new Slot through
 * the same public methods.
 */
package com.valsaro.metrorbt.domain.model.slot.impl;

import android.widget.ImageView;

import com.valsaro.metrorbt.ListenApp;
import com.valsaro.metrorbt.domain.components.api.StatusType;
import com.valsaro.metrorbt.domain.components.image_cache.IImageSource;
import com.valsaro.metrorbt.domain.components.list.IPlayTo;
import com.valsaro.metrorbt.domain.model.avatar.IAvatar;
import com.valsaro.metrorbt.domain.model.people.IPeople;
import com.valsaro.metrorbt.domain.model.rbt.IRbt;
import com.valsaro.metrorbt.domain.model.rbt.IRbtList;
import com.valsaro.metrorbt.domain.model.rbt.impl.Rbt;
import com.valsaro.metrorbt.domain.model.rbt.impl.RbtList;
import com.valsaro.metrorbt.domain.model.slot.ISlot;
import com.valsaro.metrorbt.domain.model.slot.ISpecialOccasion;

import java.util.Date;

public class Slot implements ISlot {
    /**
     * Null means the slot is empty; isEmpty, getType, getTitle and getPhoneNumberOrGroupId all
     * depend on it.
     */
    private IPeople mAssignedPeople;
    private IRbt mAssignedRbt;
    /**
     * The general, status and Ugc lists start as new empty RbtLists here and in makeEmpty, and the
     * assigners replace a null argument with a new empty list.
     */
    private IRbtList mAssignedRbtList;
    private IRbtList mAssignedStatusRbtList;
    private IRbtList mAssignedUgcRbtList;
    private ISpecialOccasion mSpecialOccasion;
    private IAvatar mAvatar;
    private Date mLetThemPickDate;
    private Date mLetThemPickRequestDate;
    private boolean mIsLetThemPickOn;
    private boolean mIsLetThemKnowOn;
    /**
     * The general status-play flag serves Manual and any StatusType without its own field; Drive,
     * Location, Calendar and Recurring each have a separate flag.
     */
    private boolean mIsStatusPlayEnabled;
    private boolean mIsDriveStatusPlayEnabled;
    private boolean mIsLocationStatusPlayEnabled;
    private boolean mIsCalendarStatusPlayEnabled;
    private boolean mIsRecurringStatusPlayEnabled;
    private boolean mIsAutoHolidayEnabled;
    /**
     * When any of these three shuffle flags is set, getAssignedRbtForDisplay shows the all-shuffle
     * tone.
     */
    private boolean mIsShuffleActivated;
    private boolean mIsShuffleStatusToneActivated;
    private boolean mIsShuffleUgcToneActivated;

    /**
     * The Drive, Location, Calendar and Recurring flags and the three shuffle flags are not set
     * here; they start false as Java boolean defaults.
     */
    public Slot(){
        super();

        mAssignedPeople = null;
        mAssignedRbt = null;
        mAssignedRbtList = new RbtList();
        mAssignedStatusRbtList = new RbtList();
        mAssignedUgcRbtList = new RbtList();
        mSpecialOccasion = null;
        mAvatar = null;
        mLetThemPickDate = null;
        mLetThemPickRequestDate = null;
        mIsLetThemPickOn = false;
        mIsLetThemKnowOn = false;
        mIsStatusPlayEnabled = false;
        mIsAutoHolidayEnabled = false;
    }

    @Override
    public IPlayTo.TYPE getType() {
        IPlayTo.TYPE type;

        // A person named exactly "OTHERS" marks the catch-all slot; any other name, or no person
        // at all, gives PEOPLE.
        if(this.mAssignedPeople != null && this.mAssignedPeople.getName().equals("OTHERS")){
            type = IPlayTo.TYPE.OTHERS;
        }else{
            type = IPlayTo.TYPE.PEOPLE;
        }

        return type;
    }

    @Override
    public boolean isEmpty() {
        return this.mAssignedPeople == null;
    }

    @Override
    public boolean assignPeople(IPeople people) {
        if(people == null){
            return false;
        }

        // Clearing first means a new person never inherits the previous person's tone, lists or
        // special occasion; makeEmpty notes what is kept.
        this.makeEmpty();

        IPeople newPeople = people.clone();
        this.mAssignedPeople = newPeople;

        return true;
    }

    @Override
    public boolean replacePeople(IPeople people) {
        // Unlike assignPeople, this stores the given object without cloning it and keeps every
        // setting; passing null empties the slot. It returns true in all cases.
        this.mAssignedPeople = people;

        if(mAssignedPeople == null)
            this.makeEmpty();

        return true;
    }

    @Override
    public IPeople getAssignedPeople() {
        return this.mAssignedPeople;
    }

    @Override
    public boolean assignRbt(IRbt rbt) {
        if(this.isEmpty()){
            return false;
        }

        // Null is allowed and clears the single tone; any other value is stored as its clone.
        IRbt newRbt = (rbt == null) ? rbt : rbt.clone();
        this.mAssignedRbt = newRbt;

        return true;
    }

    @Override
    public IRbt getAssignedRbt() {
        return this.mAssignedRbt;
    }

    @Override
    public boolean assignRbtList(IRbtList rbtList) {
        if(this.isEmpty()){
            return false;
        }

        // Null becomes a new empty list rather than null, so getAssignedRbtForDisplay can count it
        // without special handling.
        IRbtList newRbtList = (rbtList == null) ? new RbtList() : rbtList.clone();
        this.mAssignedRbtList = newRbtList;

        return true;
    }

    @Override
    public IRbtList getAssignedRbtList() {
        return this.mAssignedRbtList;
    }

    @Override
    public boolean assignStatusRbtList(IRbtList statusRbtList) {
        if(this.isEmpty()){
            return false;
        }

        IRbtList newRbtList = (statusRbtList == null) ? new RbtList() : statusRbtList.clone();
        this.mAssignedStatusRbtList = newRbtList;

        return true;
    }

    @Override
    public IRbtList getAssignedStatusRbtList() {
        return this.mAssignedStatusRbtList;
    }

    @Override
    public boolean assignUgcRbtList(IRbtList ugcRbtList) {
        if(this.isEmpty()){
            return false;
        }

        IRbtList newRbtList = (ugcRbtList == null) ? new RbtList() : ugcRbtList.clone();
        this.mAssignedUgcRbtList = newRbtList;

        return true;
    }

    @Override
    public IRbtList getAssignedUgcRbtList() {
        return this.mAssignedUgcRbtList;
    }

    @Override
    public ISpecialOccasion getSpecialOccasion() {
        return this.mSpecialOccasion;
    }

    @Override
    public boolean setSpecialOccasion(int month, int day, IRbt rbt, boolean enabled) {
        if(this.isEmpty()){
            return false;
        }

        // Replaces any existing occasion. If create returns null, the previous occasion is lost,
        // the field becomes null and the method returns false.
        this.mSpecialOccasion = SpecialOccasion.create(month, day, rbt, enabled);
        return this.mSpecialOccasion != null;
    }

    @Override
    public void disableSpecialOccasion() {
        if(mSpecialOccasion == null)
            return;

        mSpecialOccasion = null;
    }

    @Override
    public boolean isLetThemPickOn() {
        return this.mIsLetThemPickOn;
    }

    @Override
    public void setLetThemPick(boolean on) {
        this.mIsLetThemPickOn = on;
    }

    @Override
    public void setLetThemPickDate(Date date) {
        this.mLetThemPickDate = date;
    }

    @Override
    public Date getLetThemPickDate() {
        return this.mLetThemPickDate;
    }

    @Override
    public void setLetThemPickRequestDate(Date date) {
        this.mLetThemPickRequestDate = date;
    }

    @Override
    public Date getLetThemPickRequestDate() {
        return this.mLetThemPickRequestDate;
    }

    @Override
    public boolean isLetThemKnowOn() {
        return this.mIsLetThemKnowOn;
    }

    @Override
    public void setLetThemKnow(boolean on) {
        this.mIsLetThemKnowOn = on;
    }

    @Override
    public boolean isStatusPlayEnabled() {
        return this.mIsStatusPlayEnabled;
    }

    @Override
    public boolean isStatusPlayEnabled(StatusType type) {

        // The type must not be null, because a switch on a null enum throws NullPointerException.
        // Manual and any unlisted type read the general flag.
        switch (type){
            case Drive:
                return this.mIsDriveStatusPlayEnabled;
            case Location:
                return this.mIsLocationStatusPlayEnabled;
            case Calendar:
                return this.mIsCalendarStatusPlayEnabled;
            case Recurring:
                return this.mIsRecurringStatusPlayEnabled;
            case Manual:
            default:
                return this.mIsStatusPlayEnabled;
        }
    }

    @Override
    public void setStatusPlayEnabled(boolean on) {
        this.mIsStatusPlayEnabled = on;
    }

    @Override
    public void setStatusPlayEnabled(StatusType type, boolean on) {
        // Uses the same mapping as the getter, so setStatusPlayEnabled(Manual, on) has the same
        // effect as setStatusPlayEnabled(on).
        switch (type){
            case Drive:
                mIsDriveStatusPlayEnabled = on;
                break;

            case Location:
                mIsLocationStatusPlayEnabled = on;
                break;

            case Calendar:
                mIsCalendarStatusPlayEnabled = on;
                break;

            case Recurring:
                mIsRecurringStatusPlayEnabled = on;
                break;

            default:
                this.mIsStatusPlayEnabled = on;
                break;
        }
    }

    @Override
    public String getPhoneNumberOrGroupId() {
        // An empty slot yields "" rather than null, and getTitle follows the same rule.
        if(this.mAssignedPeople == null){
            return "";
        }
        return this.mAssignedPeople.getPhoneNumber();
    }



    @Override
    public boolean isAutoHolidayEnabled() {
        return mIsAutoHolidayEnabled;
    }

    @Override
    public void setAutoHolidayEnabled(boolean enabled) {
        this.mIsAutoHolidayEnabled = enabled;
    }

    @Override
    public boolean setAvatar(IAvatar avatar) {
        // Null clears the avatar; the method returns true in every case.
        mAvatar = (avatar == null) ? null : avatar.clone();
        return true;
    }

    @Override
    public IAvatar getAvatar() {
        return this.mAvatar;
    }

    @Override
    public void drawImage(ImageView iv) {
        // A custom avatar takes priority over the person's own image; an empty slot with no avatar
        // draws nothing and leaves iv unchanged.
        if(mAvatar != null){
            mAvatar.drawImage(iv);
        }else if (mAssignedPeople != null){
            mAssignedPeople.drawImage(iv);
        }
    }

    @Override
    public String getTitle() {
        if(mAssignedPeople == null)
            return "";

        return mAssignedPeople.getName();
    }

    @Override
    public IImageSource getImageSource() {
        // Uses the same priority as drawImage and returns null when there is neither an avatar nor
        // a person.
        IImageSource imageSource = null;
        if (mAvatar != null) {
            imageSource = mAvatar.getImageSource();
        } else if (mAssignedPeople != null) {
            imageSource = mAssignedPeople.getImageSource();
        }
        return imageSource;
    }

    /**
     * Resets the slot to empty, but leaves the avatar, both let-them-pick dates, the Drive,
     * Location, Calendar and Recurring flags, and the status and Ugc shuffle flags as they were.
     */
    @Override
    public void makeEmpty() {
        this.mAssignedPeople = null;
        this.mAssignedRbt = null;

        // Fresh lists replace the old ones instead of clearing them, so lists handed out earlier
        // by the getters keep their contents.
        this.mAssignedRbtList = new RbtList();
        this.mAssignedStatusRbtList = new RbtList();
        this.mAssignedUgcRbtList = new RbtList();
        this.mSpecialOccasion = null;
        this.mIsLetThemPickOn = false;
        this.mIsLetThemKnowOn = false;
        this.mIsStatusPlayEnabled = false;
        this.mIsAutoHolidayEnabled = false;

        this.mIsShuffleActivated = false;
    }

    @Override
    public boolean isShuffleActivated() {
        return this.mIsShuffleActivated;
    }

    @Override
    public boolean isShuffleStatusToneActivated() {return mIsShuffleStatusToneActivated;}

    @Override
    public boolean isShuffleUgcToneActivated() {return mIsShuffleUgcToneActivated;}

    @Override
    public void setShuffleActivated(boolean aPlay) {
        mIsShuffleActivated = aPlay;
    }

    @Override
    public void setShuffleStatusToneActivated(boolean aPlay) {mIsShuffleStatusToneActivated = aPlay;}

    @Override
    public void setShuffleUgcToneActivated(boolean aPlay) {mIsShuffleUgcToneActivated = aPlay;}

    @Override
    public IRbt getAssignedRbtForDisplay() {
        // Any shuffle flag takes precedence over what the lists contain.
        if(isShuffleActivated() || isShuffleStatusToneActivated() || isShuffleUgcToneActivated()) {
            return Rbt.createAllShuffle();
        }

        // Counts tones across all three lists. targetRbt ends as the first item of the last
        // non-empty list, checked in the order general, status, Ugc. For example, one general tone
        // and empty other lists gives a count of 1 and returns a clone of that tone; one general
        // tone plus one Ugc tone gives a count of 2 and returns the shuffle tone.
        int nCount = 0;
        IRbt targetRbt = null;
        if(getAssignedRbtList() != null && getAssignedRbtList().getCount() >= 1) {
            nCount += getAssignedRbtList().getCount();
            targetRbt = getAssignedRbtList().getRbt(0);
        }

        if(getAssignedStatusRbtList() != null && getAssignedStatusRbtList().getCount() >= 1) {
            nCount += getAssignedStatusRbtList().getCount();
            targetRbt = getAssignedStatusRbtList().getRbt(0);
        }

        if(getAssignedUgcRbtList() != null && getAssignedUgcRbtList().getCount() >= 1) {
            nCount += getAssignedUgcRbtList().getCount();
            targetRbt = getAssignedUgcRbtList().getRbt(0);
        }

        // More than one tone across all lists is shown as shuffle
        if(nCount > 1) {
            return Rbt.createShuffle();
        }

        // A lone tone that is itself a shuffle tone is not shown directly and falls through to the
        // default.
        if(targetRbt != null && !targetRbt.isShuffleRbt()) {
            return targetRbt.clone();
        }

        // When no list holds a usable tone, this returns a clone of the application-wide default
        // tone; the single mAssignedRbt is not consulted anywhere in this method.
        return ListenApp.instance().getRingRingRing().clone();
    }

    @Override
    public ISlot clone(){
        // Order matters here: assignPeople must run before the tone, list and special-occasion
        // calls, because those return false on an empty slot. When the source slot is empty, the
        // copy keeps only the avatar, dates and flags.
        Slot slot = new Slot();

        if(this.mAssignedPeople != null) {
            slot.assignPeople(this.mAssignedPeople);
        }

        if(this.mAssignedRbt != null) {
            slot.assignRbt(this.mAssignedRbt);
        }

        if(this.mAssignedRbtList != null) {
            slot.assignRbtList(this.mAssignedRbtList);
        }

        if(this.mAssignedStatusRbtList != null) {
            slot.assignStatusRbtList(this.mAssignedStatusRbtList);
        }

        if(this.mAssignedUgcRbtList != null) {
            slot.assignUgcRbtList(this.mAssignedUgcRbtList);
        }

        ISpecialOccasion specialOccasion = this.getSpecialOccasion();
        if(specialOccasion != null) {
            // The occasion is rebuilt from its month, day, tone and flag through
            // SpecialOccasion.create, not shared with the original.
            slot.setSpecialOccasion(specialOccasion.getMonth(), specialOccasion.getDay(), specialOccasion.getRbt(), specialOccasion.isEnabled());
        }

        if(this.mAvatar != null) {
            slot.setAvatar(this.mAvatar);
        }

        slot.setLetThemKnow(this.mIsLetThemKnowOn);
        slot.setLetThemPick(this.mIsLetThemPickOn);
        slot.setLetThemPickDate(this.mLetThemPickDate);
        slot.setLetThemPickRequestDate(this.mLetThemPickRequestDate);

        // Manual maps to the general flag, so these five calls copy all five status-play flags.
        slot.setStatusPlayEnabled(StatusType.Manual, this.mIsStatusPlayEnabled);
        slot.setStatusPlayEnabled(StatusType.Drive, this.mIsDriveStatusPlayEnabled);
        slot.setStatusPlayEnabled(StatusType.Location, this.mIsLocationStatusPlayEnabled);
        slot.setStatusPlayEnabled(StatusType.Calendar, this.mIsCalendarStatusPlayEnabled);
        slot.setStatusPlayEnabled(StatusType.Recurring, this.mIsRecurringStatusPlayEnabled);

        slot.setAutoHolidayEnabled(this.mIsAutoHolidayEnabled);

        slot.setShuffleActivated(this.mIsShuffleActivated);
        slot.setShuffleStatusToneActivated(this.mIsShuffleStatusToneActivated);
        slot.setShuffleUgcToneActivated(this.mIsShuffleUgcToneActivated);

        return slot;
    }
}
