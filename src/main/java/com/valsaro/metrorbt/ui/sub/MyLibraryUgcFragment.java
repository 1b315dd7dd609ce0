package com.valsaro.metrorbt.ui.sub;

import android.app.Activity;
import android.widget.BaseAdapter;

import com.valsaro.metrorbt.R;
import com.valsaro.metrorbt.domain.components.store.IStore;

/**
 * Recordings page of My Library (the "My Recordings" target of the create screen). It lists the
 * user's own recorded tones; recordings do not expire, so they offer no renewal.
 */
public class MyLibraryUgcFragment extends MyLibraryPageFragment {

    public MyLibraryUgcFragment() {
    }

    @Override
    protected int layoutId() {
        return R.layout.fragment_my_library_ugc;
    }

    @Override
    protected int listId() {
        return R.id.lvMyLibraryUgc;
    }

    @Override
    protected int emptyViewId() {
        return R.id.tvMyLibraryUgcEmpty;
    }

    @Override
    protected int emptyMessageId() {
        return R.string.my_library_ugc_empty_msg;
    }

    @Override
    protected BaseAdapter createAdapter(Activity activity, IStore store) {
        return new MyLibraryUgcListAdapter(activity, (store == null) ? null : store.getUgcRbts());
    }
}
