/*
 * Holds one id-keyed, named group of people and the ringback tone settings applied to it: a single
 * assigned IRbt, three IRbt lists (regular, status and UGC), a shuffle flag per list, an
 * auto-holiday flag and one play flag per StatusType. The assign methods store clone() results of
 * what they receive, and the getters return clone() results of stored tones and lists rather than
 * the fields themselves; peopleList, by contrast, is returned as is. getAssignedRbtForDisplay
 * combines the shuffle flags and the three lists to pick the single tone shown for the group.
 * assignRbt also rewrites the main shuffle flag, so a setShuffleActivated call must come after it
 * to keep a different value, as clone does.
 */
package com.valsaro.metrorbt.domain.model.group.impl;

import android.text.TextUtils;
import android.widget.ImageView;

import com.valsaro.metrorbt.ListenApp;
import com.valsaro.metrorbt.domain.components.api.StatusType;
import com.valsaro.metrorbt.domain.components.list.IPlayTo;
import com.valsaro.metrorbt.domain.model.group.IGroup;
import com.valsaro.metrorbt.domain.model.people.IPeople;
import com.valsaro.metrorbt.domain.model.people.IPeopleList;
import com.valsaro.metrorbt.domain.model.people.impl.PeopleList;
import com.valsaro.metrorbt.domain.model.rbt.IRbt;
import com.valsaro.metrorbt.domain.model.rbt.IRbtList;
import com.valsaro.metrorbt.domain.model.rbt.impl.Rbt;
import com.valsaro.metrorbt.domain.model.rbt.impl.RbtList;
import com.valsaro.metrorbt.ui.common.UiUtils;

public class Group implements IGroup {
	/**
	 * Members of the group; putPeople keeps out empty and repeated phone numbers, but
	 * getPeopleList hands out this same object, so callers can add to it directly.
	 */
	private IPeopleList peopleList = new PeopleList();
	/**
	 * Single tone set by assignRbt; drawImage draws its album art and clone carries it over.
	 */
	private IRbt assignedRbt = Rbt.createEmpty();
	/**
	 * Regular, status and UGC tone lists; the assign methods replace them wholesale and
	 * getAssignedRbtForDisplay counts across all three.
	 */
	private IRbtList assignedRbtList = new RbtList();
	private IRbtList assignedStatusRbtList = new RbtList();
	private IRbtList assignedUgcRbtList = new RbtList();
	private String groupName = "";
	private String id = "";
	/**
	 * One shuffle flag per list; if any of them is true, getAssignedRbtForDisplay returns the
	 * all-shuffle tone.
	 */
	private boolean shuffleActivated = false ;
	private boolean shuffleStatusToneActivated = false;
	private boolean shuffleUgcToneActivated = false;
	private boolean autoHolidayEnabled = false;
	/**
	 * Per-StatusType play flags, false until set; statusPlayEnabled also answers for Manual and
	 * for any StatusType the switch does not name.
	 */
	private boolean statusPlayEnabled;
	private boolean driveStatusPlayEnabled;
	private boolean locationStatusPlayEnabled;
	private boolean calendarStatusPlayEnabled;
	private boolean recurringStatusPlayEnabled;

	@Override
	public TYPE getType() {
		return IPlayTo.TYPE.GROUP;
	}
	
	@Override
	public void setId(String id) {
		this.id = id;
	}
	
	@Override
	public String getId() {
		return id;
	}
	
	@Override
	public void putPeople(IPeople people) {
		// Null people and people without a phone number are ignored, and an exact phone number
		// match against an existing member keeps the first one, so adding the same contact twice
		// does nothing.
		if (people == null) return;
		if (TextUtils.isEmpty(people.getPhoneNumber())) return;
		
		IPeople existedPeople = peopleList.findPeopleByPhoneNumber(people.getPhoneNumber());
		if (existedPeople != null) return;
		
		peopleList.addPeople(people);
	}
	
	@Override
	public IPeopleList getPeopleList() {
		return peopleList;
	}

	@Override
	public IPeople getPeopleWithPhoneNumber(String phoneNumber) {
		for (IPeople people :  getPeopleList()) {
			// This is a substring match, not equality: looking up 5551234 returns the first member
			// in list order whose stored number contains it, such as +15551234.
			if (people.getPhoneNumber().contains(phoneNumber)) return people;
		}
		
		return null;
	}

	@Override
	public void assignRbt(IRbt rbt) {

		// Null or id-less tones are ignored and leave both assignedRbt and shuffleActivated
		// unchanged.
		if (rbt == null) return;
		if (TextUtils.isEmpty(rbt.getId())) return;
		
		assignedRbt = rbt.clone();
		
		// The main shuffle flag follows the tone just assigned, overwriting any earlier
		// setShuffleActivated value.
		if(rbt.isShuffleRbt())
		{
			shuffleActivated = true;
		}
		else
		{
			shuffleActivated = false;
		}

		UiUtils.log("dana","assignRbt = assignRbt = " + shuffleActivated );

	}
	
	@Override
	public IRbt getAssignedRbt() {
		return assignedRbt.clone();
	}
	
	@Override
	public IRbt getAssignedRbtForDisplay() {

		IRbt result = null;

		// Any active shuffle flag wins, whatever the lists hold.
		if(isShuffleActivated()||isShuffleStatusToneActivated()||isShuffleUgcToneActivated())
		{
			result = Rbt.createAllShuffle();
		}
		else
		{
			// Sum of items across the three lists; result ends up as the first item of the last
			// non-empty list, in the order regular, status, UGC. Example: if regular has 1 item
			// and UGC has 1, the count is 2 and a shuffle tone is returned; if only the status
			// list holds 1 item, a clone of that item is returned.
			int assignedRbtCount = 0;

			// set count, result for assignedRbtList
			if(getAssignedRbtList() != null && getAssignedRbtList().getCount() >= 1)
			{
				assignedRbtCount += getAssignedRbtList().getCount();
				result = getAssignedRbtList().getRbt(0);
			}

			// set count, result for statusRbtList
			if(getAssignedStatusRbtList() != null && getAssignedStatusRbtList().getCount() >= 1)
			{
				assignedRbtCount += getAssignedStatusRbtList().getCount();
				result = getAssignedStatusRbtList().getRbt(0);
			}

			// set count, result for ugcRbtList
			if(getAssignedUgcRbtList() != null && getAssignedUgcRbtList().getCount() >= 1)
			{
				assignedRbtCount += getAssignedUgcRbtList().getCount();
				result = getAssignedUgcRbtList().getRbt(0);
			}


			// More than one tone across the lists is shown as shuffle, so a shuffle placeholder
			// stands in for any single tone.
			if(assignedRbtCount > 1)
			{
				result = Rbt.createShuffle();
			}
			else
			{
				// Zero tones, or a lone tone that is itself a shuffle entry, fall back to the
				// app-wide getRingRingRing tone, returned as clone() rather than the shared
				// reference.
				if(result == null || result.isShuffleRbt())
				{
					result = ListenApp.instance().getRingRingRing().clone();
				}
				else
				{
					result = result.clone();
				}
			}
		}

		return result;
	}


	@Override
	public void assignRbtList(IRbtList assignedRbtList) {
		// Null resets the field to a new RbtList instead of storing null, so the getCount and
		// clone calls made on this field have an object; the status and UGC variants below follow
		// the same rule.
		if (assignedRbtList == null)
        {
            this.assignedRbtList = new RbtList();
        }
        else
        {
            this.assignedRbtList = assignedRbtList.clone();
        }
	}

    @Override
    public void assignStatusRbtList(IRbtList statusRbtList) {
        if(statusRbtList == null){
            this.assignedStatusRbtList = new RbtList();
        }else {
            this.assignedStatusRbtList = statusRbtList.clone();
        }
    }

    @Override
    public void assignUgcRbtList(IRbtList ugcRbtList) {
        if(ugcRbtList == null){
            this.assignedUgcRbtList = new RbtList();
        }else {
            this.assignedUgcRbtList = ugcRbtList.clone();
        }
	}

	@Override
	public IRbtList getAssignedRbtList() {
		// Hands out clone() of the field, not the field; assignRbtList is the way to store a new
		// list.
		return assignedRbtList.clone();
	}

    @Override
    public IRbtList getAssignedStatusRbtList() {
        return assignedStatusRbtList.clone();
    }

    @Override
    public IRbtList getAssignedUgcRbtList() {
        return assignedUgcRbtList.clone();
    }

	@Override
	public void setShuffleActivated(boolean status) {
		shuffleActivated = status;
	}

	@Override
	public void setShuffleStatusToneActivated(boolean status){
		shuffleStatusToneActivated = status;
	}

	@Override
	public void setShuffleUgcToneActivated(boolean status){
		shuffleUgcToneActivated = status;
	}

	@Override
	public boolean isShuffleActivated() {
		return shuffleActivated;
	}

	@Override
	public boolean isShuffleStatusToneActivated() {
		return shuffleStatusToneActivated;
	}

	@Override
	public boolean isShuffleUgcToneActivated() {
		return shuffleUgcToneActivated;
	}
	
	@Override
	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}
	
	@Override
	public String getGroupName() {
		return groupName;
	}
	
	@Override
	public boolean isEqual(IGroup otherGroup) {
		// Groups match only by case-insensitive id; a null group or an empty id on either side
		// returns false, so a group with a blank id is not equal even to itself.
		if (otherGroup == null) return false;
		
		if (TextUtils.isEmpty(otherGroup.getId())) return false;
		if (TextUtils.isEmpty(id)) return false;
		
		return id.equalsIgnoreCase(otherGroup.getId());
	}
	
	@Override
	public String getPhoneNumberOrGroupId() {
		// For a group this answers with the id.
		return id;
	}

	@Override
	public boolean isAutoHolidayEnabled() {
		return autoHolidayEnabled ;
	}

	@Override
	public void setAutoHolidayEnabled(boolean autoHolidayEnabled) {
		this.autoHolidayEnabled = autoHolidayEnabled;		
	}

	@Override
	public boolean isStatusPlayEnabled(StatusType statusType) {
		// A null statusType throws NullPointerException at the switch; a StatusType not listed
		// falls to default and reads the Manual flag.
		switch(statusType){
			case Manual:
				return statusPlayEnabled;
			case Drive:
				return driveStatusPlayEnabled;
			case Location:
				return locationStatusPlayEnabled;
			case Calendar:
				return calendarStatusPlayEnabled;
			case Recurring:
				return recurringStatusPlayEnabled;
			default:
				return statusPlayEnabled;
		}
	}

	@Override
	public void setStatusPlayEnabled(StatusType statusType, boolean enable) {
		// Unlike the getter, there is no default branch, so a StatusType not listed here changes
		// nothing.
		switch(statusType){
			case Manual:
				this.statusPlayEnabled = enable;
				break;
			case Drive:
				this.driveStatusPlayEnabled = enable;
				break;
			case Location:
				this.locationStatusPlayEnabled = enable;
				break;
			case Calendar:
				this.calendarStatusPlayEnabled = enable;
				break;
			case Recurring:
				this.recurringStatusPlayEnabled = enable;
				break;
		}
	}

    @Override
    public void drawImage(ImageView imageView) {
		// Draws from assignedRbt only, not from the lists or from the choice made by
		// getAssignedRbtForDisplay.
		assignedRbt.drawAlbumImage(imageView, false);
    }
	
	@Override
	public IGroup clone() {
		// Rebuilds through public methods, so the copy passes their checks: people with empty or
		// repeated phone numbers are dropped, and an assignedRbt with an empty id is not assigned,
		// which leaves the new group's default tone.
		IGroup result = new Group();
		result.setId(this.id);
		result.setGroupName(this.groupName);
		for (IPeople people : this.peopleList) {
			result.putPeople(people.clone());
		}
		result.assignRbt(this.assignedRbt.clone());
		result.assignRbtList(this.assignedRbtList.clone());
		result.assignStatusRbtList(this.assignedStatusRbtList.clone());
		result.assignUgcRbtList(this.assignedUgcRbtList.clone());		
		result.setAutoHolidayEnabled(autoHolidayEnabled);
		// Must follow assignRbt, which set shuffleActivated from the tone; this restores the
		// source's own value when the two differ, for example after setShuffleActivated(true) on a
		// group whose tone is not a shuffle entry.
		result.setShuffleActivated(shuffleActivated);	
		result.setShuffleStatusToneActivated(shuffleStatusToneActivated);		
		result.setShuffleUgcToneActivated(shuffleUgcToneActivated);
		result.setCalendarStatusPlayEnabled(calendarStatusPlayEnabled);
		result.setDriveStatusPlayEnabled(driveStatusPlayEnabled);
		result.setLocationStatusPlayEnabled(locationStatusPlayEnabled);
		result.setRecurringStatusPlayEnabled(recurringStatusPlayEnabled);
		// The single-argument overload sets the Manual flag, the same field as
		// setStatusPlayEnabled(StatusType.Manual, value).
		result.setStatusPlayEnabled(statusPlayEnabled);
		return result;
	}

	@Override
	public String getTitle() {
		return groupName;
	}

    @Override
    public String toString() {
        // The people list and tone are rendered through their own toString; the id and flags are
        // left out.
        return "Group name = " + groupName + " peopleList = " + peopleList + " assignedRbt = " + assignedRbt;
    }

	@Override
	public boolean isStatusPlayEnabled() {
		return statusPlayEnabled;
	}

	@Override
	public void setStatusPlayEnabled(boolean statusPlayEnabled) {
		this.statusPlayEnabled = statusPlayEnabled;
	}

	@Override
	public boolean isDriveStatusPlayEnabled() {
		return driveStatusPlayEnabled;
	}

	@Override
	public void setDriveStatusPlayEnabled(boolean driveStatusPlayEnabled) {
		this.driveStatusPlayEnabled = driveStatusPlayEnabled;
	}

	@Override
	public boolean isLocationStatusPlayEnabled() {
		return locationStatusPlayEnabled;
	}

	@Override
	public void setLocationStatusPlayEnabled(boolean locationStatusPlayEnabled) {
		this.locationStatusPlayEnabled = locationStatusPlayEnabled;
	}

	@Override
	public boolean isCalendarStatusPlayEnabled() {
		return calendarStatusPlayEnabled;
	}

	@Override
	public void setCalendarStatusPlayEnabled(boolean calendarStatusPlayEnabled) {
		this.calendarStatusPlayEnabled = calendarStatusPlayEnabled;
	}

	@Override
	public boolean isRecurringStatusPlayEnabled() {
		return recurringStatusPlayEnabled;
	}

	@Override
	public void setRecurringStatusPlayEnabled(boolean recurringStatusPlayEnabled) {
		this.recurringStatusPlayEnabled = recurringStatusPlayEnabled;
	}
}
