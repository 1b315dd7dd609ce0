/*
 * Declares holiday reads and writes: the holiday list goes through IIndexedStorage and one holiday
 * through IStructuredStorage. ISerializer inherits these, so its implementation supplies them.
 */
package com.valsaro.metrorbt.domain.components.serializer;

import com.valsaro.metrorbt.domain.model.holiday.IHoliday;
import com.valsaro.metrorbt.domain.model.holiday.IHolidayList;
import com.valsaro.metrorbt.foundation.persistent.IIndexedStorage;
import com.valsaro.metrorbt.foundation.persistent.IStructuredStorage;

public interface IHolidaySerializer {

    // MARK: - Reads

    IHolidayList readHolidayList(IIndexedStorage indexedStorage);

    IHoliday readHoliday(IStructuredStorage structuredStorage);

    // MARK: - Writes

    boolean writeHolidayList(IHolidayList holidayList, IIndexedStorage indexedStorage);

    boolean writeHoliday(IHoliday holidayMessage, IStructuredStorage structuredStorage);

}
