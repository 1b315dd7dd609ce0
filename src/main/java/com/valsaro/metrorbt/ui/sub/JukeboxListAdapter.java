/*
 * Feeds a ListView with the ringback tones in an IRbtList. Each row shows the title, artist and
 * album art, plus a play toggle and an indicator. Play state for all rows lives in one
 * SimpleMediaPlayerUiController keyed by list position. When the controller reports a change, the
 * adapter calls notifyDataSetChanged, which makes the ListView call getView again so each row
 * reads its current play and indicator state.
 */
package com.valsaro.metrorbt.ui.sub;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.valsaro.metrorbt.R;
import com.valsaro.metrorbt.domain.model.rbt.IRbt;
import com.valsaro.metrorbt.domain.model.rbt.IRbtList;
import com.valsaro.metrorbt.domain.model.rbt.impl.RbtList;
import com.valsaro.metrorbt.foundation.layout.IndicatorView;
import com.valsaro.metrorbt.ui.common.SimpleMediaPlayerUiController;

public class JukeboxListAdapter extends BaseAdapter {
    final int mLayout = R.layout.layout_jukebox_list_item;

    Context mContext;
    LayoutInflater mInflater;
    IRbtList mJukeboxList;

    /**
     * A null list becomes an empty RbtList, so getCount returns 0.
     */
    public JukeboxListAdapter(Context context, IRbtList jukeboxList) {
        mContext = context;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mJukeboxList = jukeboxList;

        if (mJukeboxList == null) {
            mJukeboxList = new RbtList();
        }

        // A single controller is shared by every row. Its callback refreshes the whole list, not
        // one row.
        mSimpleMediaPlayerUiController = new SimpleMediaPlayerUiController(new SimpleMediaPlayerUiController.OnDataChanged() {
            @Override
            public void onDataChanged() {
                JukeboxListAdapter.this.notifyDataSetChanged();
            }
        });
    }

    @Override
    public int getCount() {
        return mJukeboxList.getCount();
    }

    @Override
    public Object getItem(int position) {
        return mJukeboxList.getRbt(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // A fresh row is inflated on each call instead of reusing convertView, so listeners from
        // earlier bindings do not carry over.
        View view = mInflater.inflate(mLayout, parent, false);

        IRbt rbt = mJukeboxList.getRbt(position);
        if (rbt != null) {
            TextView tvTitle = (TextView)view.findViewById(R.id.tvTitle);
            tvTitle.setText(rbt.getTitle());

            TextView tvArtist = (TextView)view.findViewById(R.id.tvArtist);
            tvArtist.setText(rbt.getArtist());

            ImageView ivThumbnail = (ImageView)view.findViewById(R.id.ivThumbnail);
            ivThumbnail.setDrawingCacheEnabled(false);
            rbt.drawAlbumImage(ivThumbnail, false);

            final ToggleButton btnAudioPlay = (ToggleButton)view.findViewById(R.id.btnAudioPlay);
            final IndicatorView ivIndicator = (IndicatorView)view.findViewById(R.id.ivIndicator);
            // The row's audio URL and id are registered under its position before the play and
            // indicator states are read for that position. Since the controller is keyed by
            // position, reordering the list moves playback state to other tones.
            mSimpleMediaPlayerUiController.setAudioUrl(position, rbt.getAudioUrl(), rbt.getId());
            btnAudioPlay.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    mSimpleMediaPlayerUiController.setPlayButtonEnabled(position, isChecked);
                }
            });

            // The change listener is already attached, so if this call changes the toggle's state,
            // it reports the same value straight back to setPlayButtonEnabled.
            btnAudioPlay.setChecked(mSimpleMediaPlayerUiController.isPlayButtonEnabled(position));
            ivIndicator.setEnabled(mSimpleMediaPlayerUiController.isIndicatorEnabled(position));
            btnAudioPlay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // On click the controller receives the position and the button itself.
                    mSimpleMediaPlayerUiController.setOnPlayButtonClickListener(position, btnAudioPlay);
                }
            });
        }

        return view;
    }

    SimpleMediaPlayerUiController mSimpleMediaPlayerUiController;
}
