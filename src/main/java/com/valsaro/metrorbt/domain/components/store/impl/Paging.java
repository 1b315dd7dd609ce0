package com.valsaro.metrorbt.domain.components.store.impl;

import com.valsaro.metrorbt.foundation.command.ICommand;

/**
 * The paging the Paged* lists share. Each page starts at the number of items already held, a page
 * for any other offset is stale and dropped, and paging stops after a short or failed page.
 */
class Paging {
    interface Adder<E> {
        boolean add(E item);
    }

    final int mPageSize;
    boolean mHasMore = true;

    Paging(int pageSize) {
        mPageSize = pageSize;
    }

    /** Runs the page's command; without one (an argument was missing) the callback runs at once. */
    static void load(ICommand command, Runnable callback) {
        if (command != null) {
            command.execute();
        } else if (callback != null) {
            callback.run();
        }
    }

    /** count is the number of items held; a null page is a failed one. */
    <E> void handleNextPage(int offset, int count, Iterable<E> nextPage, Adder<E> adder) {
        if (offset != count) return;

        if (nextPage == null) {
            mHasMore = false;
            return;
        }

        int pageCount = 0;
        for (E item : nextPage) {
            adder.add(item);
            pageCount++;
        }
        mHasMore = mPageSize > 0 && pageCount >= mPageSize;
    }
}
