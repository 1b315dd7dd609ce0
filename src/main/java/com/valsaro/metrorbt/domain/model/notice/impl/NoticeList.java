/*
 * Keeps notices in an ArrayList in insertion order, storing what each notice's clone returns
 * instead of the caller's object. Copying the whole list goes through addNotice, so every entry is
 * cloned again.
 */
package com.valsaro.metrorbt.domain.model.notice.impl;

import com.valsaro.metrorbt.domain.model.notice.INotice;
import com.valsaro.metrorbt.domain.model.notice.INoticeList;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class NoticeList implements INoticeList {

    private List<INotice> mNotices;

    public NoticeList() {
        mNotices = new ArrayList<INotice>();
    }

    @Override
    public int getNoticeCount() {
        return mNotices.size();
    }

    @Override
    public INotice getNotice(int index) {

        // Out-of-range indexes, including any index on an empty list, give null instead of an
        // exception.
        if (index < 0 || index >= mNotices.size()) {
            return null;
        }

        return mNotices.get(index);
    }

    @Override
    public boolean addNotice(INotice notice) {

        if (notice == null) {
            return false;
        }

        INotice newNotice = notice.clone();
        mNotices.add(newNotice);

        return true;
    }

    @Override
    public void removeAllNotice() {
        mNotices.clear();
    }

    @Override
    public INoticeList clone() {

        NoticeList newNoticeList = new NoticeList();
        for (INotice notice : mNotices) {
            newNoticeList.addNotice(notice);
        }
        return newNoticeList;
    }

    @Override
    public Iterator<INotice> iterator() {
        // Hands out the backing list's own iterator, so removing through it changes this list.
        return mNotices.iterator();
    }
}
