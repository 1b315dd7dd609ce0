package com.valsaro.metrorbt.ui.sub;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.valsaro.metrorbt.ListenApp;
import com.valsaro.metrorbt.R;
import com.valsaro.metrorbt.domain.components.store.IStore;
import com.valsaro.metrorbt.domain.components.store.IStorePurchasedRbtListObserver;
import com.valsaro.metrorbt.domain.model.rbt.IPurchasedRbtList;
import com.valsaro.metrorbt.ui.common.ListenViewPager;
import com.valsaro.metrorbt.ui.common.SimpleMediaPayer;

/**
 * Music page of My Library. It lists the purchased music tones together with the purchased
 * jukeboxes (MyLibraryListAdapter shows a jukebox row with its info icon instead of a preview
 * button). Preview, renew and delete are handled by the adapter rows. The page observes the
 * store's purchased lists, so a delete or a renewal redraws it with the store's new list.
 */
public class MyLibraryMusicFragment extends Fragment implements IStorePurchasedRbtListObserver {
    private ViewGroup mRootView;
    private ListenViewPager mListenViewPager;
    private ListView mListView;
    private TextView mTvEmpty;
    private MyLibraryListAdapter mAdapter;

    public MyLibraryMusicFragment() {
    }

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
        mRootView = (ViewGroup) inflater.inflate(R.layout.fragment_my_library_music, container, false);

        mListView = (ListView) mRootView.findViewById(R.id.lvMyLibraryMusic);
        mListView.setDrawingCacheEnabled(false);
        mTvEmpty = (TextView) mRootView.findViewById(R.id.tvMyLibraryMusicEmpty);
        mTvEmpty.setText(R.string.my_library_music_empty_msg);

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
            IStore store = ListenApp.instance().store();
            IPurchasedRbtList purchasedRbts = (store == null) ? null : store.getMergedPurchasedMusicAndJukeboxRbts();

            if (mAdapter != null) {
                SimpleMediaPayer.stop();
            }

            // The adapter replaces a null list with an empty one.
            mAdapter = new MyLibraryListAdapter(getActivity(), purchasedRbts);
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
