/*
 * Declares reads and writes for the carrier list, for single carriers and for the account. The
 * list form works on IIndexedStorage, while single records use IStructuredStorage. ISerializer
 * inherits all of these calls.
 */
package com.valsaro.metrorbt.domain.components.serializer;

import com.valsaro.metrorbt.domain.components.authentication.IAccount;
import com.valsaro.metrorbt.domain.components.authentication.ICarrier;
import com.valsaro.metrorbt.domain.components.authentication.ICarrierList;
import com.valsaro.metrorbt.foundation.persistent.IIndexedStorage;
import com.valsaro.metrorbt.foundation.persistent.IStructuredStorage;

public interface IAccountSerializer {

    // MARK: - Reads

    ICarrierList readCarrierList(IIndexedStorage indexedStorage);

    ICarrier readCarrier(IStructuredStorage structuredStorage);

    /**
     * The account is kept in structured storage like a single carrier and has no list form.
     */
    IAccount readAccount(IStructuredStorage structuredStorage);

    // MARK: - Writes

    boolean writeCarrierList(ICarrierList carrierList, IIndexedStorage indexedStorage);

    boolean writeCarrier(ICarrier carrier, IStructuredStorage structuredStorage);

    boolean writeAccount(IAccount account, IStructuredStorage structuredStorage);

}
