package com.valsaro.metrorbt.ui.sub;

import android.app.Activity;
import android.widget.BaseAdapter;

import com.valsaro.metrorbt.R;
import com.valsaro.metrorbt.domain.components.store.IStore;

/**
 * Music page of My Library. It lists the purchased music tones together with the purchased
 * jukeboxes (MyLibraryListAdapter shows a jukebox row with its info icon instead of a preview
 * button).
 */
public class MyLibraryMusicFragment extends MyLibraryPageFragment {

    public MyLibraryMusicFragment() {
    }

    @Override
    protected int layoutId() {
        return R.layout.fragment_my_library_music;
    }

    @Override
    protected int listId() {
        return R.id.lvMyLibraryMusic;
    }

    @Override
    protected int emptyViewId() {
        return R.id.tvMyLibraryMusicEmpty;
    }

    @Override
    protected int emptyMessageId() {
        return R.string.my_library_music_empty_msg;
    }

    @Override
    protected BaseAdapter createAdapter(Activity activity, IStore store) {
        return new MyLibraryListAdapter(activity, (store == null) ? null : store.getMergedPurchasedMusicAndJukeboxRbts());
    }
}
