/*
 * Contract for a group of people that extends IPlayTo, so a group can be used wherever IPlayTo is
 * expected. It holds a people list that can be searched by phone number, plus an id and a group
 * name. It also holds one assigned RBT and three assigned RBT lists, for UGC, status and general
 * tones. There are status-play switches for several sources, and shuffle switches for each list
 * kind.
 */
package com.valsaro.metrorbt.domain.model.group;

import com.valsaro.metrorbt.domain.components.list.IPlayTo;
import com.valsaro.metrorbt.domain.model.people.IPeople;
import com.valsaro.metrorbt.domain.model.people.IPeopleList;
import com.valsaro.metrorbt.domain.model.rbt.IRbt;
import com.valsaro.metrorbt.domain.model.rbt.IRbtList;

public interface IGroup extends IPlayTo {

	public IPeopleList getPeopleList();

	public void putPeople(IPeople people);

	/**
	 * Looks up a member of this group by phone number instead of by position.
	 */
	public IPeople getPeopleWithPhoneNumber(String phoneNumber);

	public String getId();

	public void setId(String id);

	public String getGroupName();

	public void setGroupName(String groupName);

	public void assignRbt(IRbt rbt);

	public IRbt getAssignedRbt();

	public IRbt getAssignedRbtForDisplay();

	public void assignUgcRbtList(IRbtList rbtList);

	public IRbtList getAssignedUgcRbtList();

	public void assignStatusRbtList(IRbtList rbtList);

	public IRbtList getAssignedStatusRbtList();

	public void assignRbtList(IRbtList rbtList);

	public IRbtList getAssignedRbtList();

	/**
	 * General status-play switch; the calendar, location, drive and recurring switches below are
	 * separate flags with their own setters.
	 */
	public boolean isStatusPlayEnabled();

	public void setStatusPlayEnabled(boolean statusPlayEnabled);

	public boolean isCalendarStatusPlayEnabled();

	public void setCalendarStatusPlayEnabled(boolean calendarStatusPlayEnabled);

	public boolean isLocationStatusPlayEnabled();

	public void setLocationStatusPlayEnabled(boolean locationStatusPlayEnabled);

	public boolean isDriveStatusPlayEnabled();

	public void setDriveStatusPlayEnabled(boolean driveStatusPlayEnabled);

	public boolean isRecurringStatusPlayEnabled();

	public void setRecurringStatusPlayEnabled(boolean recurringStatusPlayEnabled);

	public boolean isShuffleActivated();

	public void setShuffleActivated(boolean shuffleActivated);

	public boolean isShuffleUgcToneActivated();

	public void setShuffleUgcToneActivated(boolean shuffleUgcToneActivated);

	public boolean isShuffleStatusToneActivated();

	public void setShuffleStatusToneActivated(boolean shuffleStatusToneActivated);

	/**
	 * Compares two groups through its own method, because Object.equals is not redeclared here.
	 */
	public boolean isEqual(IGroup group);

	/**
	 * Declared to return IGroup instead of Object, so callers get a typed copy without a cast.
	 */
	public IGroup clone();

}
