package com.valsaro.metrorbt.ui.main.status_manual;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.valsaro.metrorbt.ListenApp;
import com.valsaro.metrorbt.R;
import com.valsaro.metrorbt.domain.components.api.ToneType;
import com.valsaro.metrorbt.domain.components.status_manager.IStatusManager;
import com.valsaro.metrorbt.domain.model.rbt.IRbt;
import com.valsaro.metrorbt.domain.model.rbt.RbtType;
import com.valsaro.metrorbt.domain.model.status.IStatus;
import com.valsaro.metrorbt.domain.model.status.IStatusList;
import com.valsaro.metrorbt.foundation.layout.IndicatorView;
import com.valsaro.metrorbt.ui.common.GAUtils;
import com.valsaro.metrorbt.ui.common.SimpleMediaPlayerUiController;

import java.util.ArrayList;
import java.util.List;

/**
 * Status tones grouped by kind for an ExpandableListView: status tones first, then the user's own
 * recordings (UGC), then music. Only kinds that have at least one tone get a group, so the group
 * count is 0 to 3.
 *
 * Built with a null list, it shows the favourite statuses of the status manager, recordings
 * included; otherwise it shows the given list (a store category, for example).
 *
 * Tapping a tone marks it as the selected one and tells the ToneListListener; the listener
 * usually calls notifyDataSetChanged so the highlight moves. Each row also has its own preview
 * button.
 */
public class SetExpandableToneListAdapter extends BaseExpandableListAdapter {

    /**
     * Told when a tone row is tapped. The adapter has already taken rbt as the selected tone.
     */
    public interface ToneListListener {
        void onClick(int groupPosition, int childPosition, IRbt rbt);
    }

    /**
     * Preview positions are unique per row: group * POSITION_STRIDE + child.
     */
    private static final int POSITION_STRIDE = 10000;

    private static final int GROUP_STATUS = 0;
    private static final int GROUP_UGC = 1;
    private static final int GROUP_MUSIC = 2;

    private final Activity mActivity;
    private final LayoutInflater mInflater;

    /**
     * Groups in display order; each holds its kind and its statuses.
     */
    private final List<ToneGroup> mGroups = new ArrayList<ToneGroup>();

    private String mSelectedRbtId;
    private ToneListListener mToneListListener;
    private final SimpleMediaPlayerUiController mSimpleMediaPlayerUiController;

    private static class ToneGroup {
        final int kind;
        final List<IStatus> statuses = new ArrayList<IStatus>();

        ToneGroup(int kind) {
            this.kind = kind;
        }
    }

    public SetExpandableToneListAdapter(Activity activity, IStatusList statusList) {
        mActivity = activity;
        mInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        IStatusList list = statusList;
        if (list == null) {
            IStatusManager statusManager = ListenApp.instance().statusManager();
            if (statusManager != null) {
                list = statusManager.getFavoriteStatusWithUgcList();
            }
        }
        buildGroups(list);

        // Any change in player state redraws the rows, so play buttons and indicators follow it.
        mSimpleMediaPlayerUiController = new SimpleMediaPlayerUiController(new SimpleMediaPlayerUiController.OnDataChanged() {
            @Override
            public void onDataChanged() {
                notifyDataSetChanged();
            }
        });
    }

    private void buildGroups(IStatusList list) {
        ToneGroup statusGroup = new ToneGroup(GROUP_STATUS);
        ToneGroup ugcGroup = new ToneGroup(GROUP_UGC);
        ToneGroup musicGroup = new ToneGroup(GROUP_MUSIC);

        if (list != null) {
            for (int i = 0; i < list.getStatusCount(); i++) {
                IStatus status = list.getStatus(i);
                // Statuses without a tone cannot be played or chosen.
                if (status == null || status.getRbt() == null || status.getRbt().isEmpty()) {
                    continue;
                }
                switch (kindOf(status)) {
                    case GROUP_UGC:
                        ugcGroup.statuses.add(status);
                        break;
                    case GROUP_MUSIC:
                        musicGroup.statuses.add(status);
                        break;
                    default:
                        statusGroup.statuses.add(status);
                        break;
                }
            }
        }

        if (!statusGroup.statuses.isEmpty()) {
            mGroups.add(statusGroup);
        }
        if (!ugcGroup.statuses.isEmpty()) {
            mGroups.add(ugcGroup);
        }
        if (!musicGroup.statuses.isEmpty()) {
            mGroups.add(musicGroup);
        }
    }

    /**
     * The tone's own type decides; the status tone type is used when the tone's type says
     * nothing more specific.
     */
    private static int kindOf(IStatus status) {
        RbtType type = status.getRbt().getType();
        if (type == RbtType.Ugc || status.getToneType() == ToneType.UGC) {
            return GROUP_UGC;
        }
        if (type == RbtType.Music || type == RbtType.Jukebox) {
            return GROUP_MUSIC;
        }
        return GROUP_STATUS;
    }

    //region Selection

    /**
     * Marks the tone with this id as selected; null clears the selection. Call
     * notifyDataSetChanged (or invalidate the list) to redraw.
     */
    public void setSelectedRbtId(String rbtId) {
        mSelectedRbtId = rbtId;
    }

    public void setToneListListener(ToneListListener listener) {
        mToneListListener = listener;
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
        return mGroups.get(groupPosition).statuses.size();
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return mGroups.get(groupPosition).statuses.get(childPosition);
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
        switch (mGroups.get(groupPosition).kind) {
            case GROUP_UGC:
                tvGroupTitle.setText(R.string.tone_list_group_my_recordings);
                break;
            case GROUP_MUSIC:
                tvGroupTitle.setText(R.string.tone_list_group_music);
                break;
            default:
                tvGroupTitle.setText(R.string.tone_list_group_status);
                break;
        }

        ImageView ivGroupIndicator = (ImageView) view.findViewById(R.id.ivGroupIndicator);
        ivGroupIndicator.setSelected(isExpanded);
        return view;
    }

    //endregion

    //region Tone rows

    @Override
    public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = mInflater.inflate(R.layout.layout_side_status_list_item, parent, false);
        }

        final IStatus status = mGroups.get(groupPosition).statuses.get(childPosition);
        final IRbt rbt = status.getRbt();

        // Both colours are set every time because rows are recycled.
        if (!TextUtils.isEmpty(mSelectedRbtId) && mSelectedRbtId.equalsIgnoreCase(rbt.getId())) {
            view.setBackgroundColor(Color.argb(255, 211, 239, 237));
        } else {
            view.setBackgroundColor(Color.argb(255, 255, 255, 255));
        }

        ImageView ivThumbnail = (ImageView) view.findViewById(R.id.ivThumbnail);
        ivThumbnail.setDrawingCacheEnabled(false);
        if (rbt.getType() == RbtType.Ugc) {
            ivThumbnail.setImageResource(R.drawable.icon_status_rec);
        } else {
            status.drawImage(ivThumbnail, false);
        }

        TextView tvTitle = (TextView) view.findViewById(R.id.tvTitle);
        tvTitle.setText(rbt.getTitle());

        TextView tvArtist = (TextView) view.findViewById(R.id.tvArtist);
        if (rbt.getType() == RbtType.Ugc || TextUtils.isEmpty(rbt.getArtist())) {
            tvArtist.setVisibility(View.GONE);
        } else {
            tvArtist.setVisibility(View.VISIBLE);
            tvArtist.setText(rbt.getArtist());
        }

        final int position = groupPosition * POSITION_STRIDE + childPosition;
        final ToggleButton btnAudioPlay = (ToggleButton) view.findViewById(R.id.btnAudioPlay);
        final IndicatorView ivIndicator = (IndicatorView) view.findViewById(R.id.ivIndicator);
        mSimpleMediaPlayerUiController.setAudioUrl(position, rbt.getAudioUrl(), rbt.getId());
        btnAudioPlay.setChecked(mSimpleMediaPlayerUiController.isPlayButtonEnabled(position));
        ivIndicator.setEnabled(mSimpleMediaPlayerUiController.isIndicatorEnabled(position));
        btnAudioPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GAUtils.sendEventToGA(mActivity, "Status", "Status", "PreListen", null, null);
                mSimpleMediaPlayerUiController.setOnPlayButtonClickListener(position, btnAudioPlay);
            }
        });

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mSelectedRbtId = rbt.getId();
                if (mToneListListener != null) {
                    mToneListListener.onClick(groupPosition, childPosition, rbt);
                } else {
                    notifyDataSetChanged();
                }
            }
        });
        return view;
    }

    //endregion
}
