/*
 * Ordered holder for contacts that, unlike the other lists, stores the caller's own instances
 * without cloning and silently drops null adds.
 */
package com.valsaro.metrorbt.domain.model.people.impl;

import com.valsaro.metrorbt.domain.model.people.IContact;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ContactList implements Iterable<IContact> {
    private List<IContact> mContacts = new ArrayList<IContact>();

    public void add(IContact contact) {
        if (contact == null) {
            return;
        }
        mContacts.add(contact);
    }

    public IContact get(int index) {
        if (index < 0) {
            return null;
        }
        // Only negative indexes are caught here; any other index goes straight to the backing
        // list.
        return mContacts.get(index);
    }

    public void remove(int index) {

        // Out-of-range indexes on either side are ignored without error.
        if (index < 0) {
            return;
        }

        if (index >= mContacts.size()) {
            return;
        }

        mContacts.remove(index);
    }

    public void remove(IContact contact) {

        if (contact == null) {
            return;
        }

        // Relies on List.remove(Object), which matches with equals; Contact does not override
        // equals, so only the identical instance is removed, not one that isEqual would accept.
        mContacts.remove(contact);
    }

    public int size() {
        if (mContacts == null) {
            return 0;
        }

        return mContacts.size();
    }

    @Override
    public Iterator<IContact> iterator() {
        if (mContacts != null) {
            return mContacts.iterator();
        }
        return null;
    }

}
