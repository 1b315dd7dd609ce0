/*
 * The whole people list pairs with IIndexedStorage, while one IPeople record pairs with
 * IStructuredStorage. ISerializer inherits both directions, so the single implementation behind it
 * must handle people data along with every other domain.
 */
package com.valsaro.metrorbt.domain.components.serializer;

import com.valsaro.metrorbt.domain.model.people.IPeople;
import com.valsaro.metrorbt.domain.model.people.IPeopleList;
import com.valsaro.metrorbt.foundation.persistent.IIndexedStorage;
import com.valsaro.metrorbt.foundation.persistent.IStructuredStorage;

/**
 * Interface for people data serialization and deserialization
 */
public interface IPeopleSerializer {

    // MARK: - Reads

    IPeopleList readPeopleList(IIndexedStorage indexedStorage);

    IPeople readPeople(IStructuredStorage structuredStorage);

    // MARK: - Writes

    boolean writePeopleList(IPeopleList peopleList, IIndexedStorage indexedStorage);

    boolean writePeople(IPeople people, IStructuredStorage structuredStorage);

}
