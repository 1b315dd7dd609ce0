/*
 * Contract for a people store: add a person as an object or from name, number and type, then read
 * them back by count, by position or as a whole list.
 */
package com.valsaro.metrorbt.domain.components.people_manager;

import com.valsaro.metrorbt.domain.model.people.IPeople;
import com.valsaro.metrorbt.domain.model.people.IPeopleList;

public interface IPeopleManager {

    public boolean addPeople(IPeople people);
    public IPeople addPeople(String name, String phoneNumber, int type);
    public int getPeopleCount();
    public IPeople getPeople(int position);
    public IPeopleList getAllPeople();

}
