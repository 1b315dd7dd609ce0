/*
 * Declares notice reads and writes, with the notice list in IIndexedStorage and one notice in
 * IStructuredStorage. ISerializer extends this interface, so one implementation covers notices as
 * well.
 */
package com.valsaro.metrorbt.domain.components.serializer;

import com.valsaro.metrorbt.domain.model.notice.INotice;
import com.valsaro.metrorbt.domain.model.notice.INoticeList;
import com.valsaro.metrorbt.foundation.persistent.IIndexedStorage;
import com.valsaro.metrorbt.foundation.persistent.IStructuredStorage;

public interface INoticeSerializer {

    // MARK: - Reads

    INoticeList readNoticeList(IIndexedStorage indexedStorage);

    INotice readNotice(IStructuredStorage structuredStorage);

    // MARK: - Writes

    boolean writeNoticeList(INoticeList noticeList, IIndexedStorage indexedStorage);

    boolean writeNotice(INotice notice, IStructuredStorage structuredStorage);

}
