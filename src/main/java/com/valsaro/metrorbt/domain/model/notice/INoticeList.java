/*
 * Ordered, iterable collection of notices with indexed reads, appending, clearing all entries and
 * copying.
 */
package com.valsaro.metrorbt.domain.model.notice;

public interface INoticeList extends Iterable<INotice> {

    public int getNoticeCount();

    public INotice getNotice(int index);

    public boolean addNotice(INotice notice);

    public void removeAllNotice();

    public INoticeList clone();
}
