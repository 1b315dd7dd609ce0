/*
 * Contract for finding one contact by phone number, by number plus display name, or by contact id
 * plus number; ContactFinder returns null when none is found.
 */
package com.valsaro.metrorbt.domain.components.people_manager.impl;

import com.valsaro.metrorbt.domain.model.people.IContact;

public interface IContactFinder {

    public IContact findContactByPhoneNumber(String phoneNumber);

    public IContact findContactByPhoneNumberAndPhoneName(String phoneNumber, String displayName);

    public IContact findContactByIdAndPhoneNumber(int id, String phoneNumber);
}
