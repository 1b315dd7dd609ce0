package com.valsaro.metrorbt.ui.sub;

import android.app.Activity;
import android.widget.BaseAdapter;

import com.valsaro.metrorbt.R;
import com.valsaro.metrorbt.domain.components.store.IStore;

/**
 * Status page of My Library. It lists the purchased status tones; recordings (Ugc) are left out
 * here because they have their own page.
 */
public class MyLibraryStatusFragment extends MyLibraryPageFragment {

    public MyLibraryStatusFragment() {
    }

    @Override
    protected int layoutId() {
        return R.layout.fragment_my_library_status;
    }

    @Override
    protected int listId() {
        return R.id.lvMyLibraryStatus;
    }

    @Override
    protected int emptyViewId() {
        return R.id.tvMyLibraryStatusEmpty;
    }

    @Override
    protected int emptyMessageId() {
        return R.string.my_library_status_empty_msg;
    }

    @Override
    protected BaseAdapter createAdapter(Activity activity, IStore store) {
        return new MyLibraryListAdapter(activity, (store == null) ? null : store.getPurchasedStatusWithoutUgcRbts());
    }
}
