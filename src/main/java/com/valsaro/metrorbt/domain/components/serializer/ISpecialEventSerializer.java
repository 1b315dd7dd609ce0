/*
 * Reads and writes a single SpecialEvent, a concrete class, in structured storage. It has no list
 * form, and ISerializer inherits both calls.
 */
package com.valsaro.metrorbt.domain.components.serializer;

import com.valsaro.metrorbt.domain.model.event.SpecialEvent;
import com.valsaro.metrorbt.foundation.persistent.IStructuredStorage;

public interface ISpecialEventSerializer {

    // MARK: - Reads

    SpecialEvent readSpecialEvent(IStructuredStorage structuredStorage);

    // MARK: - Writes

    boolean writeSpecialEvent(SpecialEvent event, IStructuredStorage structuredStorage);

}
