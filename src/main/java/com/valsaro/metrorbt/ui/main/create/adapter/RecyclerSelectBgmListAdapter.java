/*
 * Shows background-music choices in a list where one row can be selected and each track can be
 * previewed. The constructor puts a "no_music" entry at index 0 of the caller's list, so every
 * position and the item count include it. Clicking a row stores its id and item and redraws all
 * rows, so the checked selection button follows mSelectedItemId, compared case-insensitively.
 * Preview playback state is kept per position in SimpleMediaPlayerUiController, and its
 * data-changed callback redraws the whole list.
 */
package com.valsaro.metrorbt.ui.main.create.adapter;

import android.app.Activity;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.valsaro.metrorbt.R;
import com.valsaro.metrorbt.domain.model.studioBackgroundMusic.IStudioBackgroundMusic;
import com.valsaro.metrorbt.domain.model.studioBackgroundMusic.impl.StudioBackgroundMusic;
import com.valsaro.metrorbt.ui.common.ColorPallet;
import com.valsaro.metrorbt.ui.common.SimpleMediaPlayerUiController;
import com.valsaro.metrorbt.ui.common.UiUtils;

import java.util.List;

/**
 * The adapter for the Recycler View which selects background music.
 */

public class RecyclerSelectBgmListAdapter extends RecyclerView.Adapter {
    private Activity mActivity;
    private LayoutInflater mLayoutInflater;
    private ItemClickListener mItemClickListener;
    private List<IStudioBackgroundMusic> mStudioBackgroundMusicList;
    private String mSelectedItemId;
    private IStudioBackgroundMusic mSelectedItem;
    private ColorPallet mColorPallet;

    private SimpleMediaPlayerUiController mSimpleMediaPlayerUiController;

    public RecyclerSelectBgmListAdapter(Activity activity, List<IStudioBackgroundMusic> items, ItemClickListener listener) {
        mActivity = activity;
        mItemClickListener = listener;
        mLayoutInflater = LayoutInflater.from(mActivity);
        mStudioBackgroundMusicList = items;

        // Adds to the passed list itself, so the caller's list also gains this entry, and building
        // a second adapter on the same list would add a second one.
        mStudioBackgroundMusicList.add(0, StudioBackgroundMusic.create(
                "no_music", activity.getString(R.string.select_bgm_no_music_item_title), null, null, null, null, null));

        // Nothing is selected at first, so getSelectedItem returns null until a row is clicked or
        // setSelectedItemId finds a match.
        mSelectedItemId = null;
        mSelectedItem = null;
        mColorPallet = new ColorPallet();

        // Redraws every row whenever the player controller reports a change, so each play toggle
        // is re-read from the controller's current state.
        mSimpleMediaPlayerUiController = new SimpleMediaPlayerUiController(new SimpleMediaPlayerUiController.OnDataChanged() {
            @Override
            public void onDataChanged() {
                notifyDataSetChanged();
            }
        });
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // With a null parent, the layout params on the item layout's root are not resolved against
        // the RecyclerView.
        View view = mLayoutInflater.inflate(R.layout.layout_select_bgm_list_item, null);
        return new BgmListItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position) {
        final IStudioBackgroundMusic item = mStudioBackgroundMusicList.get(position);
        final BgmListItemViewHolder viewHolder = (BgmListItemViewHolder) holder;

        viewHolder.tvTitle.setText(item.getTitle());

        // A null or empty artist hides the line instead of leaving a blank gap.
        if (TextUtils.isEmpty(item.getArtist())) {
            viewHolder.tvArtist.setVisibility(View.GONE);
        } else {
            viewHolder.tvArtist.setVisibility(View.VISIBLE);
            viewHolder.tvArtist.setText(item.getArtist());
        }

        // equalsIgnoreCase returns false for a null argument, so no row is checked before a
        // selection exists; item.getId() itself must not be null.
        if (item.getId().equalsIgnoreCase(mSelectedItemId)) {
            viewHolder.btnSelection.setChecked(true);
        } else {
            viewHolder.btnSelection.setChecked(false);
        }

        // Set again on every bind because holders are recycled; the listener captures the item
        // bound at this moment, not the holder's first item.
        viewHolder.rlItemSelectable.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mSelectedItemId = item.getId();
                mSelectedItem = item;
                notifyDataSetChanged();
            }
        });

        viewHolder.tvInitial.setText(UiUtils.makeOneAlphabetInitial(item.getTitle()));

        // The "no_music" row has no preview: its play button is hidden, it gets a plain gray
        // background, and it is never registered with the media-player controller.
        if (item.getId().equalsIgnoreCase("no_music")) {     // [EXCEPTION] no-music
            viewHolder.btnPlay.setVisibility(View.GONE);

            // background color
            viewHolder.ivProfile.setImageDrawable(null);
            viewHolder.ivProfile.setBackgroundResource(R.color.darkGray);
        } else {
            viewHolder.btnPlay.setVisibility(View.VISIBLE);

            if (TextUtils.isEmpty(item.getImageUrl())) {    // no image
                // The color comes from the item id, so a track keeps the same color each time it
                // is bound; Color.parseColor throws IllegalArgumentException if the returned
                // string is not a valid color.
                String color = mColorPallet.getColorValueForMyToneId(item.getId());
                viewHolder.ivProfile.setImageDrawable(null);
                viewHolder.ivProfile.setBackgroundColor(Color.parseColor(color));
            } else {
                item.drawAlbumImage(viewHolder.ivProfile, false);
            }

            // Registers this position's preview URL on every bind, then reads back whether this
            // position's toggle should show as playing.
            mSimpleMediaPlayerUiController.setAudioUrl(position, item.getPreviewUrl(), item.getId());
            viewHolder.btnPlay.setChecked(mSimpleMediaPlayerUiController.isPlayButtonEnabled(position));
            viewHolder.btnPlay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The controller starts or stops playback for this position and updates the
                    // passed toggle.
                    mSimpleMediaPlayerUiController.setOnPlayButtonClickListener(position, viewHolder.btnPlay);
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return mStudioBackgroundMusicList.size();
    }

    public String getSelectedItemId() {
        return mSelectedItemId;
    }

    public IStudioBackgroundMusic getSelectedItem() {
        return mSelectedItem;
    }

    /**
     * Takes the first case-insensitive id match, so setSelectedItemId("NO_MUSIC") selects the
     * inserted entry; if nothing matches, the id changes but mSelectedItem keeps its earlier
     * value.
     */
    public void setSelectedItemId(String id) {
        mSelectedItemId = id;
        for (IStudioBackgroundMusic item : mStudioBackgroundMusicList) {
            if (item.getId().equalsIgnoreCase(mSelectedItemId)) {
                mSelectedItem = item;
                break;
            }
        }

        notifyDataSetChanged();
    }

    public interface ItemClickListener {
        void onClickListItem(int position);
    }

    /**
     * Caches the row's child views so binding does not look them up again.
     */
    static class BgmListItemViewHolder extends RecyclerView.ViewHolder {
        ViewGroup rlItemSelectable;
        ImageView ivProfile;
        TextView tvInitial;
        TextView tvTitle;
        TextView tvArtist;
        ToggleButton btnPlay;
        ToggleButton btnSelection;

        public BgmListItemViewHolder(@NonNull View itemView) {
            super(itemView);

            rlItemSelectable = (ViewGroup) itemView.findViewById(R.id.rlItemSelectable);
            ivProfile = (ImageView) itemView.findViewById(R.id.ivProfile);
            tvInitial = (TextView) itemView.findViewById(R.id.tvInitial);
            tvTitle = (TextView) itemView.findViewById(R.id.tvTitle);
            tvArtist = (TextView) itemView.findViewById(R.id.tvArtist);
            btnPlay = (ToggleButton) itemView.findViewById(R.id.btnPlay);
            btnSelection = (ToggleButton) itemView.findViewById(R.id.btnSelection);
        }
    }
}
