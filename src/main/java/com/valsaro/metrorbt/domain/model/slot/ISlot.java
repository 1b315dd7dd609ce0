/*
 * Contract for one slot that ties a person (IPeople) to tones: a single IRbt, three IRbtLists
 * (general, status and Ugc), a special occasion set by month and day, an avatar, and flags for
 * let-them-pick, let-them-know, status play and shuffle. It extends IPlayTo, so a slot can be
 * shown and targeted wherever an IPlayTo is expected. isStatusPlayEnabled(StatusType),
 * setStatusPlayEnabled(StatusType, boolean) and drawImage override IPlayTo.
 */
package com.valsaro.metrorbt.domain.model.slot;

import android.widget.ImageView;

import com.valsaro.metrorbt.domain.components.api.StatusType;
import com.valsaro.metrorbt.domain.components.image_cache.IImageSource;
import com.valsaro.metrorbt.domain.components.list.IPlayTo;
import com.valsaro.metrorbt.domain.model.avatar.IAvatar;
import com.valsaro.metrorbt.domain.model.people.IPeople;
import com.valsaro.metrorbt.domain.model.rbt.IRbt;
import com.valsaro.metrorbt.domain.model.rbt.IRbtList;

import java.util.Date;

public interface ISlot extends IPlayTo {
    boolean isEmpty();
    /**
     * In Slot, assigning a person first clears the slot's tones and most of its settings, while
     * replacePeople keeps them.
     */
    boolean assignPeople(IPeople people);
    boolean replacePeople(IPeople people);
    IPeople getAssignedPeople();
    boolean assignRbt(IRbt rbt);
    IRbt getAssignedRbt();
    boolean assignStatusRbtList(IRbtList rbtList);
    IRbtList getAssignedStatusRbtList();
    boolean assignUgcRbtList(IRbtList rbtList);
    IRbtList getAssignedUgcRbtList();
    boolean assignRbtList(IRbtList rbtList);
    IRbtList getAssignedRbtList();
    ISpecialOccasion getSpecialOccasion();
    /**
     * Returns false when the slot is empty or the occasion cannot be created.
     */
    boolean setSpecialOccasion(int month, int day, IRbt rbt, boolean enabled);
    void disableSpecialOccasion();
    boolean isLetThemPickOn();
    void setLetThemPick(boolean on);
    void setLetThemPickDate(Date date);
    Date getLetThemPickDate();
    void setLetThemPickRequestDate(Date date);
    Date getLetThemPickRequestDate();
    boolean isLetThemKnowOn();
    void setLetThemKnow(boolean on);
    boolean isStatusPlayEnabled();
    @Override
    boolean isStatusPlayEnabled(StatusType type);
    /**
     * Gives the tone to show, which can differ from the tone stored; Slot applies the shuffle and
     * fallback rules.
     */
    IRbt getAssignedRbtForDisplay();
    void setStatusPlayEnabled(boolean on);
    @Override
    void setStatusPlayEnabled(StatusType type, boolean on);
    boolean setAvatar(IAvatar avatar);
    IAvatar getAvatar();
    void makeEmpty();
    ISlot clone();

    @Override
    void drawImage(ImageView iv);

    IImageSource getImageSource();

    boolean isShuffleActivated();
    boolean isShuffleStatusToneActivated();
    boolean isShuffleUgcToneActivated();
    void setShuffleActivated(boolean aPlay);
    void setShuffleStatusToneActivated(boolean aPlay);
    void setShuffleUgcToneActivated(boolean aPlay);
}
