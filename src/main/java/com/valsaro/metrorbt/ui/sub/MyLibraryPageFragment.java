package com.valsaro.metrorbt.ui.sub;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.valsaro.metrorbt.ListenApp;
import com.valsaro.metrorbt.domain.components.store.IStore;
import com.valsaro.metrorbt.domain.components.store.IStorePurchasedRbtListObserver;
import com.valsaro.metrorbt.ui.common.ListenViewPager;
import com.valsaro.metrorbt.ui.common.SimpleMediaPayer;

/**
 * A page of My Library: a list of the store's purchased tones of one kind, or a message when it
 * is empty. Preview, renew and delete are handled by the adapter rows. The page observes the
 * store's purchased lists, so a delete, a renewal or a new upload redraws it with the store's new
 * list.
 */
abstract class MyLibraryPageFragment extends Fragment implements IStorePurchasedRbtListObserver {
    private ViewGroup mRootView;
    private ListenViewPager mListenViewPager;
    private ListView mListView;
    private TextView mTvEmpty;
    private BaseAdapter mAdapter;

    /** The page's layout, its list, the view shown instead of an empty list, and that view's text. */
    protected abstract int layoutId();

    protected abstract int listId();

    protected abstract int emptyViewId();

    protected abstract int emptyMessageId();

    /** An adapter over a fresh copy of the page's list from the store (which may be null). */
    protected abstract BaseAdapter createAdapter(Activity activity, IStore store);

    public void setListenViewPager(ListenViewPager listenViewPager) {
        mListenViewPager = listenViewPager;
    }

    /**
     * Leaving the page stops any preview it started, so the sound does not follow the user to
     * another tab. The tab buttons of MyLibraryActivity already do this; a swipe does not.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (!isVisibleToUser && mRootView != null) {
            SimpleMediaPayer.stop();
        }
    }

    /*
     * Fragment Life Cycle
     */

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = (ViewGroup) inflater.inflate(layoutId(), container, false);

        mListView = (ListView) mRootView.findViewById(listId());
        mListView.setDrawingCacheEnabled(false);
        mTvEmpty = (TextView) mRootView.findViewById(emptyViewId());
        mTvEmpty.setText(emptyMessageId());

        refreshList();

        IStore store = ListenApp.instance().store();
        // Removed again in onDestroyView, so a destroyed view is never redrawn.
        if (store != null) {
            store.registerPurchasedRbtListObserver(this);
        }

        return mRootView;
    }

    @Override
    public void onPause() {
        super.onPause();
        SimpleMediaPayer.stop();
    }

    @Override
    public void onDestroyView() {
        IStore store = ListenApp.instance().store();
        if (store != null) {
            store.unregisterPurchasedRbtListObserver(this);
        }

        mListView = null;
        mTvEmpty = null;
        mAdapter = null;
        mRootView = null;

        super.onDestroyView();
    }

    /*
     * IStorePurchasedRbtListObserver
     */

    @Override
    public void onPurchasedRbtListChanged() {
        // The store may notify from a worker thread; the list is rebuilt on the UI thread.
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                refreshList();
            }
        });
    }

    /**
     * The store hands out copies of its lists, so a new adapter is built over a fresh copy each
     * time. Rows are re-registered with a new player controller, so a preview that was playing is
     * stopped first.
     */
    private void refreshList() {
        if (mRootView == null || getActivity() == null) {
            return;
        }

        try {
            if (mAdapter != null) {
                SimpleMediaPayer.stop();
            }

            // The adapter replaces a null list with an empty one.
            mAdapter = createAdapter(getActivity(), ListenApp.instance().store());
            mListView.setAdapter(mAdapter);

            updateEmptyView();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void updateEmptyView() {
        if (mAdapter == null || mAdapter.getCount() <= 0) {
            mListView.setVisibility(View.GONE);
            mTvEmpty.setVisibility(View.VISIBLE);
        } else {
            mListView.setVisibility(View.VISIBLE);
            mTvEmpty.setVisibility(View.GONE);
        }
    }
}
