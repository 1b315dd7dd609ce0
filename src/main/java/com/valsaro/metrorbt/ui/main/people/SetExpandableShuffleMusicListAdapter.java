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
import android.widget.CheckBox;
import android.widget.CompoundButton;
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
import com.valsaro.metrorbt.domain.model.rbt.impl.Rbt;
import com.valsaro.metrorbt.domain.model.rbt.impl.RbtList;
import com.valsaro.metrorbt.domain.model.slot.ISlot;
import com.valsaro.metrorbt.foundation.layout.IndicatorView;
import com.valsaro.metrorbt.ui.common.DialogMessage;
import com.valsaro.metrorbt.ui.common.SimpleMediaPayer;
import com.valsaro.metrorbt.ui.common.SimpleMediaPlayerUiController;
import com.valsaro.metrorbt.ui.common.UiUtils;
import com.valsaro.metrorbt.ui.sub.PopupJukeboxList;

import java.util.ArrayList;
import java.util.List;

/**
 * The tones a caller (a person, a group or everyone else) hears, in three groups for an
 * ExpandableListView: music (purchased music and jukebox tones, then the ring ring ring tone),
 * status tones and the user's own recordings (UGC). A group without tones is left out, except
 * music, which always has the ring ring ring row.
 *
 * Every group with tones starts with a "shuffle" row. The three shuffle switches and the single
 * tones exclude each other, because a slot with any shuffle on is sent without tone lists:
 * - turning a shuffle on clears every single tone (any number of groups can shuffle together);
 * - checking a single tone turns every shuffle off;
 * - the ring ring ring tone is the plain ring and stands alone: checking it clears everything
 *   else, and checking anything else clears it.
 *
 * For a person (showLetThemKnow) a last row holds the slot's "let them know" check box, as the
 * first commit's SetShuffleMusicListAdapter draws it. SetExpandableShuffleMusicListAdapterForSpecialDay
 * draws the same groups and rows without shuffle rows and with a single choice.
 */
public class SetExpandableShuffleMusicListAdapter extends BaseExpandableListAdapter {

    /**
     * Preview positions are unique per row: group * POSITION_STRIDE + child.
     */
    private static final int POSITION_STRIDE = 10000;

    static final int GROUP_MUSIC = 0;
    static final int GROUP_STATUS = 1;
    static final int GROUP_UGC = 2;
    /**
     * The let-them-know row: a group of its own, without tones or children.
     */
    private static final int GROUP_LET_THEM_KNOW = 3;

    private final Activity mActivity;
    private final LayoutInflater mInflater;
    private final List<ToneGroup> mGroups = new ArrayList<ToneGroup>();
    private final SimpleMediaPlayerUiController mSimpleMediaPlayerUiController;
    private ISlot mSlot;

    private static class ToneGroup {
        final int kind;
        /**
         * False on a special day's list, which has no shuffle rows.
         */
        final boolean withShuffleRow;
        /**
         * Clones of the purchased tones, so the enabled flags here never reach the store's data.
         */
        final List<IRbt> tones = new ArrayList<IRbt>();
        boolean shuffle;

        ToneGroup(int kind, boolean withShuffleRow) {
            this.kind = kind;
            this.withShuffleRow = withShuffleRow;
        }

        /**
         * The ring ring ring tone is not shuffled, so it does not count.
         */
        boolean hasShuffleRow() {
            if (!withShuffleRow) {
                return false;
            }
            for (IRbt rbt : tones) {
                if (!rbt.isRingRingRingRbt()) {
                    return true;
                }
            }
            return false;
        }

        int childCount() {
            return tones.size() + (hasShuffleRow() ? 1 : 0);
        }

        /**
         * Null for the shuffle row.
         */
        IRbt toneAt(int childPosition) {
            int index = hasShuffleRow() ? childPosition - 1 : childPosition;
            if (index < 0 || index >= tones.size()) {
                return null;
            }
            return tones.get(index);
        }
    }

    public SetExpandableShuffleMusicListAdapter(Activity activity,
                                                List<String> musicRbtIds, boolean shuffleMusic,
                                                List<String> statusRbtIds, boolean shuffleStatus,
                                                List<String> ugcRbtIds, boolean shuffleUgc) {
        this(activity, true);
        setShuffle(GROUP_MUSIC, shuffleMusic);
        setShuffle(GROUP_STATUS, shuffleStatus);
        setShuffle(GROUP_UGC, shuffleUgc);

        // With a shuffle on the slot carries no single tones, so the id lists are only applied
        // without one.
        if (!isAnyShuffle()) {
            enableTones(findGroup(GROUP_MUSIC), musicRbtIds);
            enableTones(findGroup(GROUP_STATUS), statusRbtIds);
            enableTones(findGroup(GROUP_UGC), ugcRbtIds);

            // The ring ring ring tone stands alone.
            if (isRingRingRingSelected() && countSelectedTones() > 1) {
                setRingRingRing(false);
            }
        }
    }

    /**
     * The groups of tones, with or without their shuffle rows; nothing chosen yet.
     */
    SetExpandableShuffleMusicListAdapter(Activity activity, boolean withShuffleRows) {
        mActivity = activity;
        mInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        IStore store = ListenApp.instance().store();

        ToneGroup music = new ToneGroup(GROUP_MUSIC, withShuffleRows);
        ToneGroup status = new ToneGroup(GROUP_STATUS, withShuffleRows);
        ToneGroup ugc = new ToneGroup(GROUP_UGC, withShuffleRows);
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

        mSimpleMediaPlayerUiController = new SimpleMediaPlayerUiController(new SimpleMediaPlayerUiController.OnDataChanged() {
            @Override
            public void onDataChanged() {
                notifyDataSetChanged();
            }
        });
    }

    private void setShuffle(int kind, boolean shuffle) {
        ToneGroup group = findGroup(kind);
        if (group != null) {
            group.shuffle = shuffle && group.hasShuffleRow();
        }
    }

    /**
     * Adds the last row with the person's "let them know" check box; checking it sets the slot's
     * let-them-know flag, so saving the slot also texts the person about the tone.
     */
    public void showLetThemKnow(ISlot slot) {
        mSlot = slot;
        mGroups.add(new ToneGroup(GROUP_LET_THEM_KNOW, false));
        notifyDataSetChanged();
    }

    private static void addTones(ToneGroup group, IPurchasedRbtList purchasedRbtList) {
        if (purchasedRbtList == null) {
            return;
        }
        for (IPurchasedRbt purchasedRbt : purchasedRbtList) {
            if (purchasedRbt == null || purchasedRbt.getRbt() == null || purchasedRbt.getRbt().isEmpty()) {
                continue;
            }
            IRbt rbt = purchasedRbt.getRbt().clone();
            rbt.setEnable(false);
            group.tones.add(rbt);
        }
    }

    /**
     * Ids match without regard to case, as elsewhere in the app.
     */
    private static void enableTones(ToneGroup group, List<String> ids) {
        if (group == null || ids == null) {
            return;
        }
        for (IRbt rbt : group.tones) {
            for (String id : ids) {
                if (id != null && rbt.getId() != null && rbt.getId().equalsIgnoreCase(id)) {
                    rbt.setEnable(true);
                    break;
                }
            }
        }
    }

    private ToneGroup findGroup(int kind) {
        for (ToneGroup group : mGroups) {
            if (group.kind == kind) {
                return group;
            }
        }
        return null;
    }

    //region Selection

    private boolean isAnyShuffle() {
        for (ToneGroup group : mGroups) {
            if (group.shuffle) {
                return true;
            }
        }
        return false;
    }

    private boolean isRingRingRingSelected() {
        ToneGroup music = findGroup(GROUP_MUSIC);
        if (music == null) {
            return false;
        }
        for (IRbt rbt : music.tones) {
            if (rbt.isRingRingRingRbt() && rbt.isEnable()) {
                return true;
            }
        }
        return false;
    }

    private void setRingRingRing(boolean enable) {
        ToneGroup music = findGroup(GROUP_MUSIC);
        if (music == null) {
            return;
        }
        for (IRbt rbt : music.tones) {
            if (rbt.isRingRingRingRbt()) {
                rbt.setEnable(enable);
            }
        }
    }

    private int countSelectedTones() {
        int count = 0;
        for (ToneGroup group : mGroups) {
            for (IRbt rbt : group.tones) {
                if (rbt.isEnable()) {
                    count++;
                }
            }
        }
        return count;
    }

    private void clearSingleTones() {
        for (ToneGroup group : mGroups) {
            for (IRbt rbt : group.tones) {
                rbt.setEnable(false);
            }
        }
    }

    private void clearShuffles() {
        for (ToneGroup group : mGroups) {
            group.shuffle = false;
        }
    }

    private void onShuffleRowClicked(ToneGroup group) {
        group.shuffle = !group.shuffle;
        if (group.shuffle) {
            clearSingleTones();
        }
        notifyDataSetChanged();
    }

    /**
     * Whether a tone row shows as checked.
     */
    boolean isChecked(IRbt rbt) {
        return rbt.isEnable();
    }

    /**
     * A tap on a tone row (or OK in a jukebox's track list).
     */
    void onToneRowClicked(IRbt rbt) {
        boolean enable = !rbt.isEnable();
        clearShuffles();
        if (rbt.isRingRingRingRbt()) {
            if (enable) {
                clearSingleTones();
            }
        } else if (enable) {
            setRingRingRing(false);
        }
        rbt.setEnable(enable);
        notifyDataSetChanged();
    }

    /**
     * Everything chosen, across the groups. While any shuffle is on, the list starts with the
     * all-shuffle tone, so "something is chosen" checks see the shuffle. Returns a new list on
     * each call.
     */
    public IRbtList getSelectedRbtList() {
        IRbtList list = new RbtList();
        if (isAnyShuffle()) {
            list.addRbt(Rbt.createAllShuffle());
        }
        for (ToneGroup group : mGroups) {
            addSelected(group, list);
        }
        return list;
    }

    /**
     * The checked music and jukebox tones (and the ring ring ring tone when it is checked). Empty
     * while a shuffle is on.
     */
    public IRbtList getSelectedMusicRbtList() {
        return getSelectedRbtList(GROUP_MUSIC);
    }

    public IRbtList getSelectedStatusRbtList() {
        return getSelectedRbtList(GROUP_STATUS);
    }

    public IRbtList getSelectedUgcRbtList() {
        return getSelectedRbtList(GROUP_UGC);
    }

    private IRbtList getSelectedRbtList(int kind) {
        IRbtList list = new RbtList();
        ToneGroup group = findGroup(kind);
        if (group != null) {
            addSelected(group, list);
        }
        return list;
    }

    private static void addSelected(ToneGroup group, IRbtList list) {
        for (IRbt rbt : group.tones) {
            if (rbt.isEnable()) {
                list.addRbt(rbt);
            }
        }
    }

    public boolean isSelectedShuffleMusic() {
        return isShuffle(GROUP_MUSIC);
    }

    public boolean isSelectedShuffleStatus() {
        return isShuffle(GROUP_STATUS);
    }

    public boolean isSelectedShuffleUgc() {
        return isShuffle(GROUP_UGC);
    }

    private boolean isShuffle(int kind) {
        ToneGroup group = findGroup(kind);
        return group != null && group.shuffle;
    }

    //endregion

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
        return mGroups.get(groupPosition).childCount();
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return mGroups.get(groupPosition).toneAt(childPosition);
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
    public int getGroupTypeCount() {
        return 2;
    }

    @Override
    public int getGroupType(int groupPosition) {
        return mGroups.get(groupPosition).kind == GROUP_LET_THEM_KNOW ? 1 : 0;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        if (mGroups.get(groupPosition).kind == GROUP_LET_THEM_KNOW) {
            return getLetThemKnowView(parent);
        }
        View view = convertView;
        if (view == null) {
            view = mInflater.inflate(R.layout.layout_expandable_tone_list_group, parent, false);
        }

        TextView tvGroupTitle = (TextView) view.findViewById(R.id.tvGroupTitle);
        tvGroupTitle.setText(groupTitleOf(mGroups.get(groupPosition).kind));

        ImageView ivGroupIndicator = (ImageView) view.findViewById(R.id.ivGroupIndicator);
        ivGroupIndicator.setSelected(isExpanded);
        return view;
    }

    static int groupTitleOf(int kind) {
        switch (kind) {
            case GROUP_STATUS:
                return R.string.tone_list_group_status;
            case GROUP_UGC:
                return R.string.tone_list_group_my_recordings;
            default:
                return R.string.tone_list_group_music;
        }
    }

    /**
     * Re-checking an option that is already on does nothing, so drawing the row neither rewrites
     * the slot nor shows the notice again.
     */
    private View getLetThemKnowView(ViewGroup parent) {
        View view = mInflater.inflate(R.layout.layout_people_shuffle_music_list_item, parent, false);
        view.findViewById(R.id.rlItem).setVisibility(View.GONE);
        view.findViewById(R.id.llFreeBanner).setVisibility(View.GONE);
        view.findViewById(R.id.llLetThemKnow).setVisibility(View.VISIBLE);

        CheckBox cbLetThemKnow = (CheckBox) view.findViewById(R.id.cbLetThemKnow);
        cbLetThemKnow.setChecked(mSlot.isLetThemKnowOn());
        cbLetThemKnow.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (mSlot.isLetThemKnowOn() == isChecked) {
                    return;
                }
                mSlot.setLetThemKnow(isChecked);
                if (isChecked && !UiUtils.isRegionKorea()) {
                    DialogMessage.show(mActivity, R.string.person_notification, R.string.person_notification_message, R.string.common_btn_ok_title, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                }
            }
        });
        return view;
    }

    //endregion

    //region Rows

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        // A fresh row each time, as the other tone lists of this screen do, so no visibility or
        // listener carries over.
        View view = mInflater.inflate(R.layout.layout_people_shuffle_music_list_item, parent, false);

        ImageView ivThumbnail = (ImageView) view.findViewById(R.id.ivThumbnail);
        ivThumbnail.setDrawingCacheEnabled(false);
        TextView tvTitle = (TextView) view.findViewById(R.id.tvTitle);
        TextView tvArtist = (TextView) view.findViewById(R.id.tvArtist);
        final ToggleButton btnAudioPlay = (ToggleButton) view.findViewById(R.id.btnAudioPlay);
        ImageView ivJukebox = (ImageView) view.findViewById(R.id.ivJukebox);
        ImageView ivCheckbox = (ImageView) view.findViewById(R.id.ivCheckbox);
        ImageView ivBtnToggle = (ImageView) view.findViewById(R.id.ivBtnToggle);
        IndicatorView ivIndicator = (IndicatorView) view.findViewById(R.id.ivIndicator);
        RelativeLayout rlItem = (RelativeLayout) view.findViewById(R.id.rlItem);
        LinearLayout llFreeBanner = (LinearLayout) view.findViewById(R.id.llFreeBanner);
        LinearLayout llLetThemKnow = (LinearLayout) view.findViewById(R.id.llLetThemKnow);

        rlItem.setVisibility(View.VISIBLE);
        llFreeBanner.setVisibility(View.GONE);
        llLetThemKnow.setVisibility(View.GONE);

        final ToneGroup group = mGroups.get(groupPosition);
        final IRbt rbt = group.toneAt(childPosition);

        if (rbt == null) {
            // The group's shuffle row
            view.setBackgroundColor(Color.WHITE);
            ivThumbnail.setImageResource(R.drawable.thumbnail_shuffle);
            tvTitle.setText(mActivity.getString(R.string.music_for_list_shuffle_group, mActivity.getString(groupTitleOf(group.kind))));
            tvArtist.setVisibility(View.GONE);
            btnAudioPlay.setVisibility(View.GONE);
            ivIndicator.setVisibility(View.GONE);
            ivJukebox.setVisibility(View.GONE);
            ivCheckbox.setVisibility(View.GONE);
            ivBtnToggle.setVisibility(View.VISIBLE);
            ivBtnToggle.setSelected(group.shuffle);

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onShuffleRowClicked(group);
                }
            });
            return view;
        }

        ivBtnToggle.setVisibility(View.GONE);
        ivCheckbox.setVisibility(View.VISIBLE);
        ivCheckbox.setSelected(isChecked(rbt));
        // While a shuffle plays, the single tones are shown as not in use.
        ivCheckbox.setEnabled(!isAnyShuffle());

        final int position = groupPosition * POSITION_STRIDE + childPosition;

        if (rbt.isRingRingRingRbt()) {
            ivThumbnail.setImageResource(R.drawable.icon_ring_ring);
            tvTitle.setText(mActivity.getString(R.string.music_for_list_ring_ring_ring_title));
            tvArtist.setVisibility(View.GONE);
        } else {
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

        if (rbt.getType() == RbtType.Jukebox) {
            // Jukebox tones show their track list instead of a preview. OK in the list checks the
            // jukebox.
            btnAudioPlay.setVisibility(View.GONE);
            ivIndicator.setVisibility(View.GONE);
            ivJukebox.setVisibility(View.VISIBLE);
            ivJukebox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SimpleMediaPayer.stop();
                    PopupJukeboxList.show(mActivity, rbt, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (!isChecked(rbt)) {
                                onToneRowClicked(rbt);
                            }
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
                onToneRowClicked(rbt);
            }
        });
        return view;
    }

    //endregion
}
