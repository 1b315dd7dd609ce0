/*
 * Recommends people from call history alone. Call records accumulated over a fixed period are
 * sorted by incoming call count, highest first, and each number is resolved to a contact through
 * the injected finder. Contacts are taken in that order, skipping unresolved and excluded numbers,
 * until the requested count is reached. There is no starred, provider or random fallback, so the
 * result can be shorter than requested.
 */
package com.valsaro.metrorbt.domain.components.people_manager.impl;

import com.valsaro.metrorbt.domain.components.people_manager.IPeopleRecommender;
import com.valsaro.metrorbt.domain.model.people.IContact;
import com.valsaro.metrorbt.domain.model.people.IPeopleList;
import com.valsaro.metrorbt.domain.model.people.impl.People;
import com.valsaro.metrorbt.domain.model.people.impl.PeopleList;
import com.valsaro.metrorbt.foundation.phonenumber.PhoneUtil;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class PeopleRecommenderByHighIncomingCallCount implements IPeopleRecommender {
    private ICallHistoryAccumulator mAccumulator;
    private IContactFinder mContactFinder;
    private int mPeriodFromNowInDays;

    private PeopleRecommenderByHighIncomingCallCount(ICallHistoryAccumulator callHistoryAccumulator,
                                                     IContactFinder contactFinder,
                                                     int periodFromNowInDays) {
        mAccumulator = callHistoryAccumulator;
        mContactFinder = contactFinder;
        mPeriodFromNowInDays = periodFromNowInDays;
    }

    public static PeopleRecommenderByHighIncomingCallCount create(ICallHistoryAccumulator callHistoryAccumulator,
                                                                  IContactFinder contactFinder,
                                                                  int periodFromNowInDays) {
        // Returns null rather than throwing. An instance exists only when both dependencies are
        // non-null and the period is negative, so callers must null-check.
        if (callHistoryAccumulator == null || contactFinder == null || periodFromNowInDays >= 0) {
            return null;
        }

        return new PeopleRecommenderByHighIncomingCallCount(callHistoryAccumulator, contactFinder, periodFromNowInDays);
    }

    @Override
    public IPeopleList recommend(int numberOfRecommendation) {
        return recommend(numberOfRecommendation, null);
    }

    @Override
    public IPeopleList recommend(int numberOfRecommendation, List<String> excludedNumbers) {
        List<CallHistory> callHistories = getAccumulatedCallHistories();
        // Sorting happens in place, descending by incoming count, so higher-count callers are
        // resolved first.
        sortCallHistoryByIncomingCallCountInDescendingOrder(callHistories);

        return findPeoplesFromCallHistories(callHistories, numberOfRecommendation, excludedNumbers);
    }

    private List<CallHistory> getAccumulatedCallHistories() {
        return mAccumulator.getAccumulatedCallHistoriesWithin(mPeriodFromNowInDays);
    }

    private void sortCallHistoryByIncomingCallCountInDescendingOrder(List<CallHistory> toBeSorted) {
        Collections.sort(toBeSorted, new Comparator<CallHistory>() {
            @Override
            public int compare(CallHistory left, CallHistory right) {
                // Right minus left puts larger counts first: counts 2 and 6 give 6 - 2 = 4 > 0,
                // ordering 6 before 2.
                return right.getIncomingCallCount() - left.getIncomingCallCount();
            }
        });
    }

    private IPeopleList findPeoplesFromCallHistories(List<CallHistory> callHistories, int numberOfRecommendation, List<String> excludedNumbers) {
        PeopleList copy = new PeopleList();

        // A zero or negative count yields an empty list without looking at history.
        if (numberOfRecommendation <= 0)
            return copy;

        int size = callHistories.size();

        for (int i = 0; i < size; i++) {
            CallHistory callHistory = callHistories.get(i);

            // search in db
            IContact contact = mContactFinder.findContactByPhoneNumber(callHistory.getPhoneNumber());
            if (contact == null)
                continue;

            // Exclusion is checked against the resolved contact's number, not against the
            // call-history number.
            if(excludedNumbers != null && isPhoneNumberExistInList(excludedNumbers, contact.getPhoneNumber())) {
                continue;
            }

            // add to the copy list
            People people = People.createFromContact(contact);
            // No digit-length or verifyPhoneNumber filtering is applied here, and no photo source
            // is passed when building the person.
            copy.addPeople(people);

            // if we collect all of the numbers then return
            if(copy.getPeopleCount() >= numberOfRecommendation) {
                break;
            }
        }

        return copy;
    }

    /**
     * Returns true when any listed number matches under PhoneUtil.is00RemovedDigitEqual; null
     * inputs mean no match.
     */
    private boolean isPhoneNumberExistInList(List<String> contactNumbers, String phoneNumber) {
        if (contactNumbers == null || phoneNumber == null)
            return false;

        for (String number : contactNumbers) {
            if (PhoneUtil.is00RemovedDigitEqual(phoneNumber, number))
                return true;
        }

        return false;
    }
}
