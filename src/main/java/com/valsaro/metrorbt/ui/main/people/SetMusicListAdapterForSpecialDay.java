/*
 * Backs a list where the user picks a ringback tone for a slot's special occasion: one row per
 * purchased tone, plus a final row for the app's ring-ring-ring tone. The current choice is kept
 * in mAssignedRbt, and each row's checkbox is drawn by comparing that tone with the row's tone.
 * Tapping a row stores its tone, sets the changed flag, writes the tone into the slot's special
 * occasion when one exists, and refreshes the list. Preview playback state is held per row
 * position by a SimpleMediaPlayerUiController, whose data-changed callback also refreshes the
 * list.
 */
package com.valsaro.metrorbt.ui.main.people;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.valsaro.metrorbt.ListenApp;
import com.valsaro.metrorbt.R;
import com.valsaro.metrorbt.domain.model.rbt.IPurchasedRbt;
import com.valsaro.metrorbt.domain.model.rbt.IPurchasedRbtList;
import com.valsaro.metrorbt.domain.model.rbt.IRbt;
import com.valsaro.metrorbt.domain.model.rbt.RbtType;
import com.valsaro.metrorbt.domain.model.slot.ISlot;
import com.valsaro.metrorbt.domain.model.slot.ISpecialOccasion;
import com.valsaro.metrorbt.foundation.layout.IndicatorView;
import com.valsaro.metrorbt.ui.common.SimpleMediaPayer;
import com.valsaro.metrorbt.ui.common.SimpleMediaPlayerUiController;
import com.valsaro.metrorbt.ui.sub.PopupJukeboxList;

public class SetMusicListAdapterForSpecialDay extends BaseAdapter {

    private Activity mActivity;

    private ISlot mSlot;
    private IPurchasedRbtList mPurchasedRbtList;
    private IRbt mAssignedRbt;

    /**
     * Position of the trailing ring-ring-ring row, fixed at construction; with 3 purchased tones,
     * rows 0 to 2 are purchased and row 3 is this row.
     */
    private int mIndexRingRingRing = -1;
    /**
     * Set only when a row tap assigns a tone with a non-empty id; callers read it through
     * isChanged.
     */
    private boolean mIsChanged;

    private SimpleMediaPlayerUiController mSimpleMediaPlayerUiController;

    public SetMusicListAdapterForSpecialDay(Activity activity, IPurchasedRbtList purchasedRbtList, IRbt assignedRbt, ISlot slot) {
        mActivity = activity;
        mPurchasedRbtList = purchasedRbtList;
        mAssignedRbt = assignedRbt;
        mSlot = slot;

        mIndexRingRingRing = mPurchasedRbtList.getPurchasedRbtCount();    //index position after the last item

        // Playback state changes redraw every row so play toggles and indicators stay in step with
        // the player.
        mSimpleMediaPlayerUiController = new SimpleMediaPlayerUiController(new SimpleMediaPlayerUiController.OnDataChanged() {
            @Override
            public void onDataChanged() {
                SetMusicListAdapterForSpecialDay.this.notifyDataSetChanged();
            }
        });
    }

    public IRbt getSelectedRbt() {
        return mAssignedRbt;
    }

    /**
     * Linear search with isEqual over the purchased tones only, so the ring-ring-ring tone, no
     * assignment or no list all give -1; with tones A, B, C and B assigned, the result is 1.
     */
    public int getSelectedRbtIdx() {
        if (mAssignedRbt == null) {
            return -1;
        }

        if (mPurchasedRbtList == null) {
            return -1;
        }

        for (int i = 0; i < mPurchasedRbtList.getPurchasedRbtCount(); i++) {
            IPurchasedRbt item = mPurchasedRbtList.getPurchasedRbt(i);
            if (item.getRbt().isEqual(mAssignedRbt)) {
                return i;
            }
        }

        return -1;
    }

    public boolean isChanged() {
        return mIsChanged;
    }

    @Override
    public int getCount() {
        // One extra row for the trailing ring-ring-ring entry; without a list only that row is
        // counted.
        if (mPurchasedRbtList != null) {
            return mPurchasedRbtList.getPurchasedRbtCount() + 1;
        }

        return 1;
    }

    @Override
    public Object getItem(int position) {
        // Rows are not exposed as items; the selection is read through getSelectedRbt and
        // getSelectedRbtIdx instead.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public boolean isEnabled(int position) {
        return true;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View v = convertView;

        // Without these inputs the recycled view is returned unchanged, which may be null.
        if (mPurchasedRbtList == null || mSlot == null || mActivity == null) {
            return v;
        }

        LayoutInflater vi = mActivity.getLayoutInflater();
        // A new row is inflated on every call rather than reusing convertView, so every visibility
        // and listener below starts from the layout defaults.
        v = vi.inflate(R.layout.layout_people_detail_music_list_item, null);

        ImageView ivThumbnail = (ImageView) v.findViewById(R.id.ivThumbnail);
        ivThumbnail.setDrawingCacheEnabled(false);
        TextView tvTitle = (TextView) v.findViewById(R.id.tvTitle);
        TextView tvArtist = (TextView) v.findViewById(R.id.tvArtist);
        final ToggleButton btnAudioPlay = (ToggleButton) v.findViewById(R.id.btnAudioPlay);
        ImageView ivJukebox = (ImageView) v.findViewById(R.id.ivJukebox);
        ImageView ivCheckbox = (ImageView) v.findViewById(R.id.ivCheckbox);
        RelativeLayout rlItem = (RelativeLayout) v.findViewById(R.id.rlItem);
        LinearLayout llFreeBanner = (LinearLayout) v.findViewById(R.id.llFreeBanner);
        LinearLayout llLetThemKnow = (LinearLayout) v.findViewById(R.id.llLetThemKnow);

        rlItem.setVisibility(View.VISIBLE);
        llFreeBanner.setVisibility(View.GONE);
        llLetThemKnow.setVisibility(View.GONE);

        ivCheckbox.setSelected(false);

        // Rows below the purchased count show a purchased tone; the single row at the count shows
        // the ring-ring-ring tone.
        if (position < mPurchasedRbtList.getPurchasedRbtCount()) {
            final IPurchasedRbt purchasedRbtItem = mPurchasedRbtList.getPurchasedRbt(position);

            if (mAssignedRbt != null) {

                if (mAssignedRbt.isEqual(purchasedRbtItem.getRbt())) {
                    ivCheckbox.setSelected(true);
                } else {
                    ivCheckbox.setSelected(false);
                }
            } else {
                ivCheckbox.setSelected(false);
            }

            // Jukebox tones get a jukebox icon that opens a popup in place of the preview button.
            if (purchasedRbtItem.getRbt().getType() == RbtType.Jukebox) {
                btnAudioPlay.setVisibility(View.GONE);
                ivJukebox.setVisibility(View.VISIBLE);
            } else {
                btnAudioPlay.setVisibility(View.VISIBLE);
                ivJukebox.setVisibility(View.GONE);
            }

            ivThumbnail.setBackgroundColor(Color.WHITE);

            IRbt rbt = purchasedRbtItem.getRbt();

            if (rbt != null) {
                rbt.drawAlbumImage(ivThumbnail, false);
                tvTitle.setText(rbt.getTitle());
                tvArtist.setText(rbt.getArtist());
            }
        } else {
            // The trailing row is checked when the assigned tone equals the app-wide
            // ring-ring-ring tone.
            IRbt ringRbt = ListenApp.instance().getRingRingRing();

            if (mAssignedRbt != null) {

                if (mAssignedRbt.isEqual(ringRbt)) {
                    ivCheckbox.setSelected(true);
                } else {
                    ivCheckbox.setSelected(false);
                }
            } else {
                ivCheckbox.setSelected(false);
            }

            ivThumbnail.setImageResource(R.drawable.icon_ring_ring);
            tvTitle.setText(mActivity.getString(R.string.music_for_list_ring_ring_ring_title));
            btnAudioPlay.setVisibility(View.VISIBLE);
            ivJukebox.setVisibility(View.GONE);
            // This row has a fixed title and no artist line.
            tvArtist.setVisibility(View.GONE);
        }

        final IndicatorView ivIndicator = (IndicatorView) v.findViewById(R.id.ivIndicator);

        // For the trailing row the position equals the purchased count, and the else branch
        // handles a null result there by registering the ring-ring-ring audio instead.
        final IPurchasedRbt rbt = mPurchasedRbtList.getPurchasedRbt(position);
        if (rbt != null) {
            // Audio is registered under the row position so the controller can report play and
            // indicator state for each row.
            mSimpleMediaPlayerUiController.setAudioUrl(position, rbt.getRbt().getAudioUrl(), rbt.getRbt().getId());

        } else {
            IRbt ringRbt = ListenApp.instance().getRingRingRing();

            mSimpleMediaPlayerUiController.setAudioUrl(position, ringRbt.getAudioUrl(), ringRbt.getId());
        }

        // The row is freshly inflated, so the toggle and indicator are restored from the
        // controller's state for this position.
        btnAudioPlay.setChecked(mSimpleMediaPlayerUiController.isPlayButtonEnabled(position));
        ivIndicator.setEnabled(mSimpleMediaPlayerUiController.isIndicatorEnabled(position));

        btnAudioPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mSimpleMediaPlayerUiController.setOnPlayButtonClickListener(position, btnAudioPlay);
            }
        });

        // The position is stored in the tag and parsed back in the listener to find the purchased
        // tone.
        ivJukebox.setTag(position);
        ivJukebox.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                if (mPurchasedRbtList == null) {
                    return;
                }

                int index = Integer.parseInt(view.getTag().toString());
                final IPurchasedRbt item = mPurchasedRbtList.getPurchasedRbt(index);

                // Any running preview is stopped before the jukebox popup is shown.
                SimpleMediaPayer.stop();

                PopupJukeboxList.show(mActivity, item.getRbt(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Choosing an entry in the popup assigns the row's jukebox tone and
                        // redraws the checkboxes; unlike a row tap, this path leaves mIsChanged
                        // and the special occasion as they are.
                        mAssignedRbt = item.getRbt();

                        notifyDataSetChanged();
                        dialog.dismiss();
                    }
                }, null);
            }
        });

        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                IRbt rbt = null;

                // The trailing row maps to the ring-ring-ring tone; any other position maps to its
                // purchased tone.
                if (position == mIndexRingRingRing) {
                    rbt = ListenApp.instance().getRingRingRing();
                } else {
                    final IPurchasedRbt item = mPurchasedRbtList.getPurchasedRbt(position);

                    if (item != null) {
                        rbt = item.getRbt();
                    }
                }

                // A tone without an id is ignored, so a tap on it leaves the selection and the
                // changed flag as they were.
                if (rbt != null && !TextUtils.isEmpty(rbt.getId())) {
                    mIsChanged = true;
                    mAssignedRbt = rbt;

                    // The choice is written straight into the slot's special occasion, if the slot
                    // has one, as well as being kept in the adapter.
                    ISpecialOccasion specialOccasion = mSlot.getSpecialOccasion();

                    if (specialOccasion != null) {
                        specialOccasion.setRbt(mAssignedRbt);
                    }

                    // The redraw moves the checkmark to the tapped row.
                    notifyDataSetChanged();
                }
            }
        });

        return v;
    }
}
