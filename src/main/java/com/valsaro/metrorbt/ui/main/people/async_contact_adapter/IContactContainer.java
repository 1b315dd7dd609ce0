/*
 * Takes a batch of contacts keyed by list position and reports whether it was accepted.
 */
package com.valsaro.metrorbt.ui.main.people.async_contact_adapter;

import com.valsaro.metrorbt.domain.model.people.IContact;

import java.util.Map;

public interface IContactContainer {

    boolean copyFrom(Map<Integer, IContact> map);
}
