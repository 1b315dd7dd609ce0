/*
 * Ordered list of people that stores what each added entry's clone returns, for entries added
 * through addPeople, addPeopleList or clone. Lookup and removal by number use
 * PhoneUtil.is00RemovedDigitEqual and skip entries with no number. getPeople and
 * findPeopleByPhoneNumber return the stored objects themselves.
 */
package com.valsaro.metrorbt.domain.model.people.impl;

import com.valsaro.metrorbt.domain.model.people.IPeople;
import com.valsaro.metrorbt.domain.model.people.IPeopleList;
import com.valsaro.metrorbt.foundation.phonenumber.PhoneUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class PeopleList implements IPeopleList {

    private List<IPeople> mPeoples;

    public PeopleList() {
        mPeoples = new ArrayList<IPeople>();
    }

    @Override
    public boolean addPeople(IPeople people) {

        if (people == null) {
            return false;
        }

        IPeople newPeople = people.clone();
        mPeoples.add(newPeople);

        return true;
    }

    @Override
    public boolean addPeopleList(IPeopleList people) {

        if (people == null) {
            return false;
        }

        // addPeople skips null entries from the source without stopping the loop, and the result
        // is true even when nothing was added.
        for (IPeople eaPeople : people) {
            addPeople(eaPeople);
        }

        return true;
    }

    @Override
    public boolean removePeople(int index) {

        if (index < 0 || index >= mPeoples.size()) {
            return false;
        }

        mPeoples.remove(index);
        return true;
    }

    @Override
    public boolean removeAllPeople() {
        mPeoples.clear();
        return true;
    }

    @Override
    public void removePeopleByPhoneNumber(String phoneNumber) {
        // The index advances only when nothing is removed, because removal shifts later entries
        // down. For [A, B, B] with B's number, index 0 keeps A and moves to 1; then both B entries
        // are removed at index 1, and the loop ends with [A].
        for (int index = 0; index < mPeoples.size(); ) {

            IPeople eaPeople = mPeoples.get(index);

            if (eaPeople.getPhoneNumber() != null
                    && PhoneUtil.is00RemovedDigitEqual(phoneNumber, eaPeople.getPhoneNumber())) {
                mPeoples.remove(index);
            } else {
                ++index;
            }
        }
    }

    @Override
    public IPeople findPeopleByPhoneNumber(String phoneNumber) {
        // Returns the first match in insertion order, or null when none matches.
        for (int index = 0; index < mPeoples.size(); index++) {
            IPeople eaPeople = mPeoples.get(index);

            if (eaPeople.getPhoneNumber() != null) {
                if (PhoneUtil.is00RemovedDigitEqual(phoneNumber, eaPeople.getPhoneNumber())) {
                    return eaPeople;
                }
            }
        }

        return null;
    }

    @Override
    public IPeopleList clone() {

        PeopleList peopleList = new PeopleList();

        for (IPeople people : mPeoples) {
            peopleList.addPeople(people);
        }

        return peopleList;
    }

    @Override
    public int getPeopleCount() {
        return mPeoples.size();
    }

    @Override
    public IPeople getPeople(int index) {

        if (index < 0 || index >= mPeoples.size()) {
            return null;
        }

        return mPeoples.get(index);
    }

    @Override
    public Iterator<IPeople> iterator() {
        return mPeoples.iterator();
    }
}
