/*
 * A notice list that can also load further pages on demand.
 */
package com.valsaro.metrorbt.domain.components.store;

import com.valsaro.metrorbt.domain.model.notice.INoticeList;

public interface IPagedNoticeList extends INoticeList, IPagedList {

}
