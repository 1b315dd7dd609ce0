/*
 * Builds a list of people to suggest. It draws first on contacts that recent call history ranks by
 * incoming call count, then on starred contacts read from the device contacts provider, then on
 * the remaining call-history contacts, and finally on randomly picked provider contacts until the
 * requested count is met. Call histories come from the injected accumulator for a fixed period,
 * are sorted, and then each number is resolved to a contact through the injected finder. In every
 * source, excluded numbers, numbers that PhoneUtil.verifyPhoneNumber accepts, and numbers with
 * fewer than 7 or more than 15 digits are dropped. Provider reads need the stored Context, and
 * they settle on one number per contact.
 */
package com.valsaro.metrorbt.domain.components.people_manager.impl;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.valsaro.metrorbt.domain.components.image_cache.IImageSource;
import com.valsaro.metrorbt.domain.components.image_cache.image_sources.contact.ImageSourceFromContact;
import com.valsaro.metrorbt.domain.components.people_manager.IPeopleRecommender;
import com.valsaro.metrorbt.domain.model.people.IContact;
import com.valsaro.metrorbt.domain.model.people.IPeople;
import com.valsaro.metrorbt.domain.model.people.IPeopleList;
import com.valsaro.metrorbt.domain.model.people.impl.Contact;
import com.valsaro.metrorbt.domain.model.people.impl.People;
import com.valsaro.metrorbt.domain.model.people.impl.PeopleList;
import com.valsaro.metrorbt.foundation.phonenumber.PhoneUtil;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class PeopleRecommenderByFavouriteContactsAndHighIncomingCallCount implements IPeopleRecommender {
    private Context mContext;
    private ICallHistoryAccumulator mAccumulator;
    private IContactFinder mContactFinder;
    /**
     * Passed unchanged to the accumulator as the look-back window; create only accepts negative
     * values here.
     */
    private int mPeriodFromNowInDays;

    private PeopleRecommenderByFavouriteContactsAndHighIncomingCallCount(Context ctx, ICallHistoryAccumulator callHistoryAccumulator, IContactFinder contactFinder, int periodFromNowInDays) {
        mContext = ctx;
        mAccumulator = callHistoryAccumulator;
        mContactFinder = contactFinder;
        mPeriodFromNowInDays = periodFromNowInDays;
    }

    /**
     * Returns null instead of throwing. An instance is built only when context, accumulator and
     * finder are non-null and periodFromNowInDays is negative, so callers must null-check the
     * result.
     */
    public static PeopleRecommenderByFavouriteContactsAndHighIncomingCallCount create(Context context, ICallHistoryAccumulator callHistoryAccumulator, IContactFinder contactFinder, int periodFromNowInDays) {
        if (context == null || callHistoryAccumulator == null || contactFinder == null || periodFromNowInDays >= 0) {
            return null;
        }

        return new PeopleRecommenderByFavouriteContactsAndHighIncomingCallCount(context, callHistoryAccumulator, contactFinder, periodFromNowInDays);
    }

    @Override
    public IPeopleList recommend(int numberOfRecommendation) {
        // Delegates with a null exclusion list, which every exclusion check below treats as
        // excluding nothing.
        return recommend(numberOfRecommendation, null);
    }

    @Override
    public IPeopleList recommend(int numberOfRecommendation, List<String> excludedNumbers) {
        List<CallHistory> callHistories = getAccumulatedCallHistories();
        // The returned list is sorted in place before lookup, so the callers with the most
        // incoming calls are considered first.
        sortCallHistoryByIncomingCallCountInDescendingOrder(callHistories);

        return findPeoplesFromFavouriteAndCallHistories(callHistories, numberOfRecommendation, excludedNumbers);
    }
    private List<CallHistory> getAccumulatedCallHistories() {
        return mAccumulator.getAccumulatedCallHistoriesWithin(mPeriodFromNowInDays);
    }

    private void sortCallHistoryByIncomingCallCountInDescendingOrder(List<CallHistory> toBeSorted) {
        Collections.sort(toBeSorted, new Comparator<CallHistory>() {
                @Override
                public int compare(CallHistory left, CallHistory right) {
                    // Subtracting left from right gives descending order: counts 3 and 8 give 8 -
                    // 3 = 5 > 0, so the entry with 8 sorts first.
                    return right.getIncomingCallCount() - left.getIncomingCallCount();
                }
            });
    }

    /**
     * Merges up to four sources into starredPeopleList, which is the list returned. In order,
     * these are starred call-history contacts, starred provider contacts, non-starred call-history
     * contacts in call-count order, and random contacts. Each later stage runs only while the
     * result is still short of numberOfRecommendation.
     */
    private IPeopleList findPeoplesFromFavouriteAndCallHistories(List<CallHistory> callHistories, int numberOfRecommendation, List<String> excludedNumbers) {
        IPeopleList copy = new PeopleList();
        PeopleList starredPeopleList = new PeopleList();
        PeopleList nonStarredPeopleList = new PeopleList();
        PeopleList favoriteContact = getFavouriteContacts(numberOfRecommendation);
        // A zero or negative count returns an empty list without consulting call history.
        if (numberOfRecommendation <= 0)
            return copy;

        int size = callHistories.size();

        for (CallHistory callHistory : callHistories) {

            // search in db
            IContact contact = mContactFinder.findContactByPhoneNumber(callHistory.getPhoneNumber());
            // Numbers the finder cannot resolve to a contact are skipped.
            if (contact == null)
                continue;

            if (excludedNumbers != null && isPhoneNumberExistInList(excludedNumbers, contact.getPhoneNumber()))
                continue;

            // Numbers for which PhoneUtil.verifyPhoneNumber returns true are dropped here, as they
            // are in every other source.
            if (PhoneUtil.verifyPhoneNumber(contact.getPhoneNumber())) {
                continue;
            }

            // Only digits are counted: "+1 (555) 123-4567" strips to 15551234567, which has 11
            // digits and passes the 7 to 15 range.
            String digits=contact.getPhoneNumber().replaceAll("[^0-9]","");
            if(digits.length()<7||digits.length()>15)
            {
                continue;
            }

            // add to the copy list
            IImageSource photoSource = null;
            if (contact.hasPhoto()) {
                photoSource = contact.getPhotoSource();
            }

            People people = People.createFromContact(contact, photoSource);

            // Starred contacts go straight into the result list; non-starred ones are held back as
            // a later fallback.
            if (contact.isStarred()) {
                starredPeopleList.addPeople(people);
            } else {
                nonStarredPeopleList.addPeople(people);
            }
            // Collection stops as soon as either list reaches the requested count. With a count of
            // 3 and three non-starred callers ranked ahead of any starred one, no starred caller
            // further down is examined.
            if ((starredPeopleList.getPeopleCount()>= numberOfRecommendation) || (nonStarredPeopleList.getPeopleCount()>= numberOfRecommendation))
            {
                break;
            }
        }

        // Favourites fill the gap only when call history gave fewer starred people than requested.
        if (starredPeopleList.getPeopleCount() < numberOfRecommendation) {
            //add contacts from favorite
            size = favoriteContact.getPeopleCount();
            for (int i = 0; starredPeopleList.getPeopleCount() < numberOfRecommendation && i<size; i++) {
                // add to the copy list
                IPeople people = favoriteContact.getPeople(i);
                // isPhoneNumberExistInList tolerates a null exclusion list, so no separate null
                // check is needed here.
                if (people == null || isPhoneNumberExistInList(excludedNumbers, people.getPhoneNumber())) {
                    continue;
                }

                // A favourite already added from call history is skipped, matched by phone number
                // through the list's own lookup.
                if(null != starredPeopleList.findPeopleByPhoneNumber(people.getPhoneNumber())) {
                    continue;
                }

                starredPeopleList.addPeople(people);
            }

        }

        if (starredPeopleList.getPeopleCount() < numberOfRecommendation) {
            // Example: with 5 requested and 2 already present, remain is 3, so at most the first 3
            // held-back callers are appended.
            int remain = numberOfRecommendation - starredPeopleList.getPeopleCount();

            size = nonStarredPeopleList.getPeopleCount();
            for (int i = 0; i < remain && i<size; i++) {
                // add to the copy list
                IPeople people = nonStarredPeopleList.getPeople(i);
                if (people == null) {
                    continue;
                }

                starredPeopleList.addPeople(people);
            }
        }

        // Any shortfall is filled with random provider contacts; the current result is passed in
        // so that numbers already chosen are not repeated.
        if (starredPeopleList.getPeopleCount() < numberOfRecommendation) {
            //create a random list with remaining item
            int needMorePeopleNumber = numberOfRecommendation - starredPeopleList.getPeopleCount();
            starredPeopleList.addPeopleList(getRandomContacts(needMorePeopleNumber, starredPeopleList, excludedNumbers));
        }
        // The result can still hold fewer people than requested when every source runs out.
        return starredPeopleList;
    }

    /**
     * Linear scan that compares with PhoneUtil.is00RemovedDigitEqual; a null list or a null number
     * counts as not excluded.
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

    /**
     * Reads starred contacts that have a phone number, sorted by display name, and resolves one
     * number per contact. Rows whose number fails the same filters as call history are skipped
     * without counting toward the limit.
     */
    private PeopleList getFavouriteContacts(final int numberOfContacts) {
        Cursor cursor = null;
        PeopleList strAll = new PeopleList();
        try {
            final String SELECTION = "starred = ? AND has_phone_number = ?";
            final String[] SELECTION_ARGS = new String[] { "1", "1"};
            final String ORDER = "display_name ASC";
            final String[] PROJECTION =  new String[] { ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.PHOTO_ID };
            cursor = mContext.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, PROJECTION,
                    SELECTION, SELECTION_ARGS, ORDER);
            int rowNumber = 0;

            // An empty cursor never enters the loop, and an empty list is returned.
            if (cursor.moveToFirst()) {
                do {
                    // rowNumber counts only accepted people, because the skip paths below continue
                    // to moveToNext before it is incremented.
                    if(rowNumber > numberOfContacts)
                    {
                        break;
                    }
                    int contactId = cursor.getInt(0);
                    String displayName = cursor.getString(1);
                    // A null PHOTO_ID means the contact has no photo, so no image source is
                    // created.
                    boolean hasPhoto = (false == cursor.isNull(2));
                    String phoneNumber = getPhoneNumberFromContentResolver(contactId);

                    if (PhoneUtil.verifyPhoneNumber(phoneNumber)) {
                        continue;
                    }

                    String digits=phoneNumber.replaceAll("[^0-9]","");
                    if(digits.length()<7||digits.length()>15)
                    {
                        continue;
                    }

                    IImageSource photoSource = (hasPhoto ? ImageSourceFromContact.create(contactId) : null);

                    People people = People.createFromContact(Contact.create(contactId, displayName, phoneNumber, photoSource), photoSource);
                    strAll.addPeople(people);
                    rowNumber = rowNumber + 1;

                } while (cursor.moveToNext());
            }
        } catch (Exception ex) {
            // exception while querying contacts database
            ex.printStackTrace();
        } finally {
            // The cursor is closed on every path, including after an exception, and whatever was
            // collected before a failure is still returned.
            if(cursor != null) {
                cursor.close();
            }
        }

        return strAll;
    }

    /**
     * Picks up to numberOfContacts provider contacts with a phone number, in random order. It
     * skips excluded numbers, numbers that fail the same checks as elsewhere, and numbers already
     * in startedPeopleList or already picked.
     */
    private PeopleList getRandomContacts(final int numberOfContacts, PeopleList startedPeopleList, List<String> excludedNumbers) {
        Cursor cursor = null;
        PeopleList randomPeopleList = new PeopleList();
        try {
            final String SELECTION = "has_phone_number = ?";
            final String[] SELECTION_ARGS = new String[] { "1"};
            final String ORDER = "display_name ASC";
            final String[] PROJECTION =  new String[] { ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.PHOTO_ID };
            cursor = mContext.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, PROJECTION,
                    SELECTION, SELECTION_ARGS, ORDER);

            // Exceptions raised here, including from a failed query, are caught below and yield
            // the people gathered so far.
            int contactCount = cursor.getCount();
            SecureRandom secureRandom = new SecureRandom();
            // Holds every row index drawn so far, so each row is examined at most once. The loop
            // ends once all contactCount rows are seen or enough people are found, and a provider
            // with no rows skips it entirely.
            List<Integer> indexList = new ArrayList<>();
            // visit each row at most once, in random order
            while (indexList.size() < contactCount) {
                // Indexes are drawn with replacement, so later draws increasingly hit rows already
                // in indexList and simply draw again.
                int rowNumber = secureRandom.nextInt(contactCount);
                if(!indexList.contains(rowNumber)) {
                    indexList.add(rowNumber);

                    if (cursor.moveToPosition(rowNumber)) {
                        int contactId = cursor.getInt(0);
                        String phoneNumber = getPhoneNumberFromContentResolver(contactId);

                        // don't allow the phone number in the exclude list
                        if(isPhoneNumberExistInList(excludedNumbers, phoneNumber)) {
                            // This continue bypasses the count check below, which does no harm
                            // because nothing was added on these paths.
                            continue;
                        }

                        if (PhoneUtil.verifyPhoneNumber(phoneNumber)) {
                            continue;
                        }

                        String digits=phoneNumber.replaceAll("[^0-9]","");
                        if(digits.length()<7||digits.length()>15)
                        {
                            continue;
                        }

                        // Duplicates are detected by phone number against both the caller's list
                        // and this method's own picks.
                        IPeople startedPeople = startedPeopleList.findPeopleByPhoneNumber(phoneNumber);
                        IPeople randomPeople = randomPeopleList.findPeopleByPhoneNumber(phoneNumber);
                        if(startedPeople != null || randomPeople != null) {
                            continue;
                        }

                        String displayName = cursor.getString(1);
                        boolean hasPhoto = (false == cursor.isNull(2));

                        IImageSource photoSource = (hasPhoto ? ImageSourceFromContact.create(contactId) : null);

                        People people = People.createFromContact(Contact.create(contactId, displayName, phoneNumber, photoSource), photoSource);
                        randomPeopleList.addPeople(people);
                    }
                }

                if(randomPeopleList.getPeopleCount() >= numberOfContacts) {
                    break;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if(cursor != null) {
                cursor.close();
            }
        }

        return randomPeopleList;
    }

    /**
     * Returns one number for the contact, or an empty string when it has no phone rows or the
     * query fails. An empty result has no digits, so it cannot pass the callers' 7-digit check.
     */
    private String getPhoneNumberFromContentResolver(int contactId)
    {
        String prefferedNumber = "";
        Cursor phonesCursor = null;
        try {
            final String[] PROJECTION =
                    new String[] {ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.NUMBER };
            // contactId is an int, so concatenating it into the selection yields a plain numeric
            // comparison.
            final String SELECTION = ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " =  " + contactId;
            final String SORT_ORDER = ContactsContract.CommonDataKinds.Phone.NUMBER + " ASC";

            phonesCursor = mContext.getContentResolver()
                    .query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                            PROJECTION, SELECTION, null, SORT_ORDER);

            // Rows are walked in ascending number order, and the first number is kept as a
            // fallback.
            if (phonesCursor.moveToFirst()) {
                String firstNumber = phonesCursor.getString(1);
                while (true) {
                    int type = phonesCursor.getInt(0);
                    String number = phonesCursor.getString(1);

                    // A number that PhoneUtil.verifyPhoneNumber accepts is taken unchanged and
                    // ends the search.
                    if (PhoneUtil.verifyPhoneNumber(number)) {
                        prefferedNumber = number;
                    } else {
                        number = PhoneUtil.get00RemovedPhoneNumber(number);

                        // A mobile number ends the search. Any other type moves on to the next
                        // row, and when none remains, control falls through with nothing chosen.
                        if (type == ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE) {
                            prefferedNumber = number;
                        } else if (phonesCursor.moveToNext()) {
                            continue;
                        }
                    }

                    // Example: a contact with only home and work numbers arrives here with an
                    // empty choice, so the first number in sort order is used after
                    // get00RemovedPhoneNumber.
                    if (TextUtils.isEmpty(prefferedNumber)) {
                        prefferedNumber = PhoneUtil.get00RemovedPhoneNumber(firstNumber);
                    }

                    break;
                }

            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        finally {
            if (phonesCursor != null) {
                phonesCursor.close();
            }
        }

        return prefferedNumber;
    }
}
