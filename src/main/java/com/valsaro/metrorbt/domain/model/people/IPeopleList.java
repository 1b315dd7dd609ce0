/*
 * Ordered, iterable collection of people with indexed access, appending single entries or whole
 * lists, removal by index, all at once or by phone number, lookup by number, and copying.
 */
package com.valsaro.metrorbt.domain.model.people;

public interface IPeopleList extends Iterable<IPeople> {

    public int getPeopleCount();

    public IPeople getPeople(int index);

    public boolean addPeople(IPeople people);

    public boolean addPeopleList(IPeopleList people);

    public boolean removePeople(int index);

    public boolean removeAllPeople();

    public void removePeopleByPhoneNumber(String phoneNumber);

    public IPeople findPeopleByPhoneNumber(String phoneNumber);

    public IPeopleList clone();
}
