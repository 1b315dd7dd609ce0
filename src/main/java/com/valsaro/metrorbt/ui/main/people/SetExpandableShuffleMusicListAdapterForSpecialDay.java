package com.valsaro.metrorbt.ui.main.people;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.valsaro.metrorbt.ListenApp;
import com.valsaro.metrorbt.R;
import com.valsaro.metrorbt.domain.components.store.IStore;
import com.valsaro.metrorbt.domain.model.rbt.IPurchasedRbt;
import com.valsaro.metrorbt.domain.model.rbt.IPurchasedRbtList;
import com.valsaro.metrorbt.domain.model.rbt.IRbt;
import com.valsaro.metrorbt.domain.model.rbt.IRbtList;
import com.valsaro.metrorbt.domain.model.rbt.RbtType;
import com.valsaro.metrorbt.domain.model.rbt.impl.RbtList;
import com.valsaro.metrorbt.foundation.layout.IndicatorView;
import com.valsaro.metrorbt.ui.common.SimpleMediaPayer;
import com.valsaro.metrorbt.ui.common.SimpleMediaPlayerUiController;
import com.valsaro.metrorbt.ui.sub.PopupJukeboxList;

import java.util.ArrayList;
import java.util.List;

/**
 * Single-choice tone list for a person's special day, grouped like the every-day list: music
 * (purchased music and jukebox tones, then the ring ring ring tone), status tones and the user's
 * own recordings. There is no shuffle on a special day, so exactly one tone (or none) is chosen.
 *
 * The initial choice is the first tone whose id is in the given list. A tap chooses the tone and
 * passes it to the onClickListener at once.
 */
public class SetExpandableShuffleMusicListAdapterForSpecialDay extends BaseExpandableListAdapter {

    /**
     * Told of every new choice.
     */
    public interface onClickListener {
        void onClick(IRbt rbt);
    }

    private static final int POSITION_STRIDE = 10000;

    private final Activity mActivity;
    private final LayoutInflater mInflater;
    private final onClickListener mOnClickListener;
    private final List<ToneGroup> mGroups = new ArrayList<ToneGroup>();
    private final SimpleMediaPlayerUiController mSimpleMediaPlayerUiController;

    private IRbt mSelectedRbt;

    private static class ToneGroup {
        final int kind;
        final List<IRbt> tones = new ArrayList<IRbt>();

        ToneGroup(int kind) {
            this.kind = kind;
        }
    }

    public SetExpandableShuffleMusicListAdapterForSpecialDay(Activity activity, List<String> rbtIds, onClickListener listener) {
        mActivity = activity;
        mInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mOnClickListener = listener;

        IStore store = ListenApp.instance().store();

        ToneGroup music = new ToneGroup(SetExpandableShuffleMusicListAdapter.GROUP_MUSIC);
        ToneGroup status = new ToneGroup(SetExpandableShuffleMusicListAdapter.GROUP_STATUS);
        ToneGroup ugc = new ToneGroup(SetExpandableShuffleMusicListAdapter.GROUP_UGC);
        if (store != null) {
            addTones(music, store.getMergedPurchasedMusicAndJukeboxRbts());
            addTones(status, store.getPurchasedStatusWithoutUgcRbts());
            addTones(ugc, store.getUgcRbts());
        }
        IRbt ringRingRing = ListenApp.instance().getRingRingRing();
        if (ringRingRing != null) {
            music.tones.add(ringRingRing.clone());
        }

        mGroups.add(music);
        if (!status.tones.isEmpty()) {
            mGroups.add(status);
        }
        if (!ugc.tones.isEmpty()) {
            mGroups.add(ugc);
        }

        mSelectedRbt = findFirst(rbtIds);

        mSimpleMediaPlayerUiController = new SimpleMediaPlayerUiController(new SimpleMediaPlayerUiController.OnDataChanged() {
            @Override
            public void onDataChanged() {
                notifyDataSetChanged();
            }
        });
    }

    private static void addTones(ToneGroup group, IPurchasedRbtList purchasedRbtList) {
        if (purchasedRbtList == null) {
            return;
        }
        for (IPurchasedRbt purchasedRbt : purchasedRbtList) {
            if (purchasedRbt == null || purchasedRbt.getRbt() == null || purchasedRbt.getRbt().isEmpty()) {
                continue;
            }
            group.tones.add(purchasedRbt.getRbt().clone());
        }
    }

    /**
     * Empty ids (an empty placeholder tone) match nothing. Ids match without regard to case.
     */
    private IRbt findFirst(List<String> ids) {
        if (ids == null) {
            return null;
        }
        for (String id : ids) {
            if (TextUtils.isEmpty(id)) {
                continue;
            }
            for (ToneGroup group : mGroups) {
                for (IRbt rbt : group.tones) {
                    if (rbt.getId() != null && rbt.getId().equalsIgnoreCase(id)) {
                        return rbt;
                    }
                }
            }
        }
        return null;
    }

    private boolean isSelected(IRbt rbt) {
        return mSelectedRbt != null && mSelectedRbt.equals(rbt);
    }

    private void select(IRbt rbt) {
        if (rbt == null || TextUtils.isEmpty(rbt.getId())) {
            return;
        }
        mSelectedRbt = rbt;
        if (mOnClickListener != null) {
            mOnClickListener.onClick(rbt);
        }
        notifyDataSetChanged();
    }

    /**
     * The chosen tone as a list of one, or an empty list when nothing is chosen. Returns a new
     * list on each call.
     */
    public IRbtList getSelectedRbtList() {
        IRbtList list = new RbtList();
        if (mSelectedRbt != null) {
            list.addRbt(mSelectedRbt);
        }
        return list;
    }

    //region Groups

    @Override
    public int getGroupCount() {
        return mGroups.size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return mGroups.get(groupPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return mGroups.get(groupPosition).kind;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return mGroups.get(groupPosition).tones.size();
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return mGroups.get(groupPosition).tones.get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return (long) groupPosition * POSITION_STRIDE + childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = mInflater.inflate(R.layout.layout_expandable_tone_list_group, parent, false);
        }

        TextView tvGroupTitle = (TextView) view.findViewById(R.id.tvGroupTitle);
        tvGroupTitle.setText(SetExpandableShuffleMusicListAdapter.groupTitleOf(mGroups.get(groupPosition).kind));

        ImageView ivGroupIndicator = (ImageView) view.findViewById(R.id.ivGroupIndicator);
        ivGroupIndicator.setSelected(isExpanded);
        return view;
    }

    //endregion

    //region Rows

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        View view = mInflater.inflate(R.layout.layout_people_detail_music_list_item, parent, false);

        ImageView ivThumbnail = (ImageView) view.findViewById(R.id.ivThumbnail);
        ivThumbnail.setDrawingCacheEnabled(false);
        TextView tvTitle = (TextView) view.findViewById(R.id.tvTitle);
        TextView tvArtist = (TextView) view.findViewById(R.id.tvArtist);
        final ToggleButton btnAudioPlay = (ToggleButton) view.findViewById(R.id.btnAudioPlay);
        ImageView ivJukebox = (ImageView) view.findViewById(R.id.ivJukebox);
        ImageView ivCheckbox = (ImageView) view.findViewById(R.id.ivCheckbox);
        IndicatorView ivIndicator = (IndicatorView) view.findViewById(R.id.ivIndicator);
        RelativeLayout rlItem = (RelativeLayout) view.findViewById(R.id.rlItem);
        LinearLayout llFreeBanner = (LinearLayout) view.findViewById(R.id.llFreeBanner);
        LinearLayout llLetThemKnow = (LinearLayout) view.findViewById(R.id.llLetThemKnow);

        rlItem.setVisibility(View.VISIBLE);
        llFreeBanner.setVisibility(View.GONE);
        llLetThemKnow.setVisibility(View.GONE);

        final IRbt rbt = mGroups.get(groupPosition).tones.get(childPosition);
        ivCheckbox.setSelected(isSelected(rbt));

        if (rbt.isRingRingRingRbt()) {
            ivThumbnail.setImageResource(R.drawable.icon_ring_ring);
            tvTitle.setText(mActivity.getString(R.string.music_for_list_ring_ring_ring_title));
            tvArtist.setVisibility(View.GONE);
        } else {
            ivThumbnail.setBackgroundColor(Color.WHITE);
            tvTitle.setText(rbt.getTitle());
            if (rbt.getType() == RbtType.Ugc) {
                ivThumbnail.setImageResource(R.drawable.icon_status_rec);
                tvArtist.setVisibility(View.GONE);
            } else {
                rbt.drawAlbumImage(ivThumbnail, false);
                if (TextUtils.isEmpty(rbt.getArtist())) {
                    tvArtist.setVisibility(View.GONE);
                } else {
                    tvArtist.setVisibility(View.VISIBLE);
                    tvArtist.setText(rbt.getArtist());
                }
            }
        }

        final int position = groupPosition * POSITION_STRIDE + childPosition;
        if (rbt.getType() == RbtType.Jukebox) {
            btnAudioPlay.setVisibility(View.GONE);
            ivIndicator.setVisibility(View.GONE);
            ivJukebox.setVisibility(View.VISIBLE);
            ivJukebox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Any preview stops before the jukebox's track list opens. OK chooses the
                    // jukebox.
                    SimpleMediaPayer.stop();
                    PopupJukeboxList.show(mActivity, rbt, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            select(rbt);
                            dialog.dismiss();
                        }
                    }, null);
                }
            });
        } else {
            ivJukebox.setVisibility(View.GONE);
            btnAudioPlay.setVisibility(View.VISIBLE);
            mSimpleMediaPlayerUiController.setAudioUrl(position, rbt.getAudioUrl(), rbt.getId());
            btnAudioPlay.setChecked(mSimpleMediaPlayerUiController.isPlayButtonEnabled(position));
            ivIndicator.setEnabled(mSimpleMediaPlayerUiController.isIndicatorEnabled(position));
            btnAudioPlay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mSimpleMediaPlayerUiController.setOnPlayButtonClickListener(position, btnAudioPlay);
                }
            });
        }

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                select(rbt);
            }
        });
        return view;
    }

    //endregion
}
