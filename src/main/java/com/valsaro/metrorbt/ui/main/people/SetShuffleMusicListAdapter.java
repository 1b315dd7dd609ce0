/*
 * Shows a merged list of ringback tones as rows the user can check, optionally followed by a
 * free-banner row and a let-them-know checkbox row. The constructor decides which tones start
 * enabled, using the slot's shuffle flag and a list of tone ids, and then places the extra rows
 * after the tone rows. Row clicks flip a tone's enable flag and call helpers that disable
 * conflicting tones, so shuffle, ring-ring-ring and ordinary picks exclude one another. mIsChanged
 * records user edits, and getSelectedRbtList gathers the enabled tones for the caller. Preview
 * playback state lives in a SimpleMediaPlayerUiController keyed by row position, which refreshes
 * the list through its callback.
 */
package com.valsaro.metrorbt.ui.main.people;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.valsaro.metrorbt.R;
import com.valsaro.metrorbt.domain.components.list.MergedRbtList;
import com.valsaro.metrorbt.domain.model.rbt.IRbt;
import com.valsaro.metrorbt.domain.model.rbt.IRbtList;
import com.valsaro.metrorbt.domain.model.rbt.RbtType;
import com.valsaro.metrorbt.domain.model.rbt.impl.RbtList;
import com.valsaro.metrorbt.domain.model.slot.ISlot;
import com.valsaro.metrorbt.foundation.layout.IndicatorView;
import com.valsaro.metrorbt.ui.common.DialogMessage;
import com.valsaro.metrorbt.ui.common.GAUtils;
import com.valsaro.metrorbt.ui.common.SimpleMediaPayer;
import com.valsaro.metrorbt.ui.common.SimpleMediaPlayerUiController;
import com.valsaro.metrorbt.ui.common.UiUtils;
import com.valsaro.metrorbt.ui.sub.PopupJukeboxList;

import java.util.ArrayList;
import java.util.Date;

public class SetShuffleMusicListAdapter extends BaseAdapter {
    /**
     * Row position of the let-them-know row, or -1 when that row is hidden; getView compares
     * positions against it.
     */
    private int                         mIndexLetThemKnow   = -1;
    /**
     * Row position of the free-banner row, or -1 when hidden.
     */
    private int                         mIndexBanner        = -1;
    /**
     * Mode flags that pick which rendering table getView uses; the click handler clears one
     * whenever it sets the other.
     */
    private boolean                     mIsShuffleActivated = false;
    private boolean                     mIsRingRingRingActivated = false;
    private boolean                     mIsShowLetThemKnow;
    private boolean                     mIsShowBanner;
    private ISlot                       mSlot;
    /**
     * Holds the jukebox tone whose popup choice the user confirmed; it is only written in this
     * class.
     */
    private IRbt                        mAssignedRbt;
    /**
     * Reused by every getSelectedRbtList call, so a list returned earlier is emptied and refilled
     * by the next call.
     */
    private IRbtList                    mAssignedRbtList;
    /**
     * Set only by user actions (touch, row click, selectRbt, updateLetThemPickRequestDate), not by
     * binding rows.
     */
    private boolean                     mIsChanged; // 변경되었는지 여부 확인
    private LayoutInflater              mInflater;
    private Activity                    mActivity;
    private MergedRbtList               mMergedRbtList;
    private SimpleMediaPlayerUiController mSimpleMediaPlayerUiController;

    /**
     * list holds tone ids to mark enabled and may be null; slot may be null, which skips the
     * slot-based enabling and all slot writes.
     */
    public SetShuffleMusicListAdapter(Activity activity,
            ArrayList<String> list, ISlot slot, boolean showLetThemKnow, boolean showBanner) {
        mActivity = activity;
        mInflater = (LayoutInflater) mActivity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mMergedRbtList = new MergedRbtList();

        // Starts with every tone disabled so that only the slot flag and the id list can enable
        // one.
        for (IRbt rbt : mMergedRbtList) {
            rbt.setEnable(false);
        }

        mSlot = slot;
        if (mSlot != null && mSlot.isShuffleActivated()) {
            for (IRbt rbt : mMergedRbtList) {
                if (rbt.isShuffleRbt()) {
                    rbt.setEnable(true);
                }
            }
        }

        // The id compare ignores case. The order follows the merged list, not the id list: with
        // merged order [shuffle S, tone A] and both ids given, i=0 enables S and disables A, then
        // i=1 enables A again. In the reverse order, A is disabled again by S.
        if (list != null) {
            for (int i = 0; i < mMergedRbtList.size(); i++) { // set values
                for (int j = 0; j < list.size(); j++) {
                    if (mMergedRbtList.get(i).getId()
                            .equalsIgnoreCase(list.get(j).toString())) {
                        mMergedRbtList.get(i).setEnable(true);
                        if ( mMergedRbtList.get(i).isShuffleRbt() ) {
                            mIsShuffleActivated = true;
                            selectedShuffleRbt(true);
                        } else if( mMergedRbtList.get(i).isRingRingRingRbt() ) {
                            mIsRingRingRingActivated = true;
                            selectedRingRingRingRbt(true);
                        }
                    }
                }
            }
        }

        UiUtils.log("jery", "SetShuffleMusicListAdapter mIsShuffleActivated = "+mIsShuffleActivated );
        UiUtils.log("jery", "SetShuffleMusicListAdapter mIsRingRingRingActivated = "+mIsRingRingRingActivated );

        mIsShowLetThemKnow = showLetThemKnow;
        mIsShowBanner = showBanner;


        // Extra rows come after the tone rows: with 5 tones and both shown, the banner is 5 and
        // let-them-know is 6. With the banner hidden, let-them-know is 5. These match getCount.
        int index = mMergedRbtList.size();
        if(mIsShowBanner) {
            mIndexBanner = index;
            ++index ;
        }


        if(mIsShowLetThemKnow) {
            mIndexLetThemKnow = index;
        }

        // The controller calls back when playback state changes, and the refresh rebinds the play
        // buttons and indicators.
        mSimpleMediaPlayerUiController = new SimpleMediaPlayerUiController(new SimpleMediaPlayerUiController.OnDataChanged() {
            @Override
            public void onDataChanged() {
                notifyDataSetChanged();
            }
        });
    }

    /**
     * Collects every tone whose enable flag is set, in merged-list order, into the shared
     * mAssignedRbtList.
     */
    public IRbtList getSelectedRbtList() {

        if ( mAssignedRbtList != null ) {
            mAssignedRbtList.removeAllRbt();
        } else {
            mAssignedRbtList = new RbtList();
        }

        for ( IRbt rbt : mMergedRbtList ) {
            if ( rbt.isEnable() ) {
                mAssignedRbtList.addRbt(rbt);
            }
        }
        return mAssignedRbtList;
    }

    public boolean isChanged() {
        return mIsChanged;
    }

    @Override
    public int getCount() {
        // Tone rows plus one row for each extra row shown, matching the indices set in the
        // constructor.
        int size = mMergedRbtList.size();
        if(mIsShowLetThemKnow) {
            size++;
        }

        if(mIsShowBanner) {
            size++;
        }

        return size;
    }

    @Override
    public Object getItem(int position) {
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
    public View getView(final int position, View v, ViewGroup parent) {
        // A new row is inflated on every call and convertView is ignored, so all row state must
        // come from the fields and tones each time.
        final View view = mInflater.inflate(R.layout.layout_people_shuffle_music_list_item, null);
        view.setTag(SetShuffleMusicListAdapter.class);
        ImageView ivImage = (ImageView) view.findViewById(R.id.ivThumbnail);
        ivImage.setDrawingCacheEnabled(false);
        TextView tvTitle = (TextView) view.findViewById(R.id.tvTitle);
        TextView tvArtist = (TextView) view.findViewById(R.id.tvArtist);
        final ToggleButton btnAudioPlay = (ToggleButton) view.findViewById(R.id.btnAudioPlay);
        ImageView ivJukebox = (ImageView) view.findViewById(R.id.ivJukebox);
        ImageView vCheckbox = (ImageView) view.findViewById(R.id.ivCheckbox);
        ImageView vBtnToggle = (ImageView) view.findViewById(R.id.ivBtnToggle);
        RelativeLayout rlItem = (RelativeLayout) view.findViewById(R.id.rlItem);
        LinearLayout llFreeBanner = (LinearLayout) view.findViewById(R.id.llFreeBanner);
        LinearLayout llLetThemKnow = (LinearLayout)view.findViewById(R.id.llLetThemKnow);

        // Resets the visibility and selection defaults before the branches below override them for
        // the kind of row.
        rlItem.setVisibility(View.VISIBLE);
        llFreeBanner.setVisibility(View.GONE);
        llLetThemKnow.setVisibility(View.GONE);
        vCheckbox.setSelected(false);
        vBtnToggle.setSelected(false);

        if(position == mIndexLetThemKnow) {
            rlItem.setVisibility(View.GONE);
            llFreeBanner.setVisibility(View.GONE);
            llLetThemKnow.setVisibility(View.VISIBLE);

            CheckBox cbLetThemKnow = (CheckBox)view.findViewById(R.id.cbLetThemKnow);
            // Only a real touch marks the adapter changed; the setChecked calls below do not.
            // Returning false lets the checkbox still handle the touch.
            cbLetThemKnow.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    mIsChanged = true;
                    return false;
                }
            });
            cbLetThemKnow.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // The listener is set before the setChecked below, so binding a row whose slot
                    // already has the option on fires it with true. This guard stops that from
                    // saving again or reopening the dialog.
                    if(mActivity == null || mSlot == null) {
                        return ;
                    }

                    if(mSlot.isLetThemKnowOn() == true && isChecked == true) {
                        return ;
                    }

                    // Writes the choice straight into the slot object; nothing else here is needed
                    // to store it.
                    mSlot.setLetThemKnow(isChecked);

                    if(isChecked == true && UiUtils.isRegionKorea() == false){
                        // Region Kr 일수 경우 해당 문구 사용 안함
                        DialogMessage.show(mActivity, R.string.person_notification, R.string.person_notification_message, R.string.common_btn_ok_title, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {}
                        });
                    }
                }
            });

            ISlot slot = mSlot;

            // The checkbox shows the slot's current flag each time the row is bound.
            if(slot != null && slot.isLetThemKnowOn() == true){
                cbLetThemKnow.setChecked(true);
            } else {
                cbLetThemKnow.setChecked(false);
            }



        } else if(position == mIndexBanner) {
            rlItem.setVisibility(View.GONE);
            llFreeBanner.setVisibility(View.VISIBLE);
            llLetThemKnow.setVisibility(View.GONE);

            llFreeBanner.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Leaves this screen: it opens the store and finishes the hosting activity.
                    saveAndMoveToStore(mActivity);
                }
            });

        } else {

            // Here position is below the tone count, because the two extra positions were handled
            // above. An empty tone returns a row with only the defaults set.
            final IRbt rbt = mMergedRbtList.get(position);
            if (rbt.isEmpty()) {
                return view;
            }

            // View Setting
            if ( mIsShuffleActivated ) {
                // Shuffle mode: the shuffle toggle mirrors its flag, and ordinary tones always
                // show unchecked. A disabled ring-ring-ring row is shown checked but greyed.
                if ( rbt.isEnable() ) {
                    if ( rbt.isShuffleRbt() ) {
                        vBtnToggle.setSelected(true);
                    } else {
                        vCheckbox.setSelected(false);
                        vCheckbox.setEnabled(true);
                    }
                } else {
                    if ( rbt.isShuffleRbt() ) {
                        vBtnToggle.setSelected(false);
                    } else if( rbt.isRingRingRingRbt() ) {
                        vCheckbox.setSelected(true);
                        vCheckbox.setEnabled(false);
                    } else {
                        vCheckbox.setSelected(false);
                        vCheckbox.setEnabled(true);
                    }
                }
            } else if ( mIsRingRingRingActivated ) {
                // Ring-ring-ring mode: every non-shuffle row shows checked, and rows whose flag is
                // off are greyed out rather than unchecked.
                if ( rbt.isEnable() ) {
                    if ( rbt.isShuffleRbt() ) {
                        vBtnToggle.setSelected(true);
                    } else {
                        vCheckbox.setSelected(true);
                        vCheckbox.setEnabled(true);
                    }
                } else {
                    if ( rbt.isShuffleRbt() ) {
                        vBtnToggle.setSelected(false);
                    } else {
                        vCheckbox.setSelected(true);
                        vCheckbox.setEnabled(false);
                    }
                }
            } else {

                // Normal mode: each checkbox or toggle simply mirrors the tone's enable flag.
                if ( rbt.isEnable() ) {
                    if ( rbt.isShuffleRbt() ) {
                        vBtnToggle.setSelected(true);
                    } else {
                        vCheckbox.setSelected(true);
                        vCheckbox.setEnabled(true);
                    }
                } else {
                    if ( rbt.isShuffleRbt() ) {
                        vBtnToggle.setSelected(false);
                    } else {
                        vCheckbox.setSelected(false);
                        vCheckbox.setEnabled(true);
                    }
                }

            }

            // 사운드 재생 버튼 및 타이틀과 아티스트란 세팅
            view.setTag(Integer.valueOf(position));
            // The new state is computed as !rbt.isEnable() before setEnable flips it. Example:
            // with shuffle off, a shuffle-row click sets shuffle mode, disables every other tone,
            // then enables the shuffle row. Turning it off re-enables all ordinary tones. An
            // ordinary row responds only outside shuffle mode and disables ring-ring-ring tones.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    UiUtils.log("jery", "onClick mIsShuffleActivated = "+mIsShuffleActivated );
                    UiUtils.log("jery", "onClick mIsRingRingRingActivated = "+mIsRingRingRingActivated );
                    if ( rbt.isShuffleRbt() ) {
                        mIsRingRingRingActivated = false;
                        mIsShuffleActivated = !rbt.isEnable();
                        selectedShuffleRbt(!rbt.isEnable());

                        mIsChanged = true;
                        mMergedRbtList.get(position).setEnable(!rbt.isEnable());
                    } else if ( rbt.isRingRingRingRbt() ) {
                        mIsShuffleActivated = false;
                        mIsRingRingRingActivated = !rbt.isEnable();
                        selectedRingRingRingRbt(!rbt.isEnable());

                        mIsChanged = true;
                        mMergedRbtList.get(position).setEnable(!rbt.isEnable());
                    } else if ( !mIsShuffleActivated ) {
                        mIsChanged = true;
                        mMergedRbtList.get(position).setEnable(!rbt.isEnable());
                        mIsRingRingRingActivated = false;
                        selectedNormalRbt(true);
                    }
                    // After the flip, a shuffle row copies its new state into the slot's shuffle
                    // flag; a click on any other row sets that flag to false.
                    if ( mSlot != null ) {
                        if ( rbt.isShuffleRbt() ) {
                            mSlot.setShuffleActivated(rbt.isEnable());
                        } else {
                            mSlot.setShuffleActivated(false);
                        }
                    }
                    notifyDataSetChanged();
                }
            });


            IndicatorView ivIndicator = (IndicatorView) view.findViewById(R.id.ivIndicator);
            if (rbt.isRingRingRingRbt()) {
                ivImage.setImageResource(R.drawable.icon_ring_ring);
                tvTitle.setText(mActivity.getString(R.string.music_for_list_ring_ring_ring_title));
                ivIndicator.setVisibility(View.GONE);
                btnAudioPlay.setVisibility(View.VISIBLE);
                ivJukebox.setVisibility(View.GONE);
                tvArtist.setVisibility(View.GONE);

                // Registers this row's audio with the controller under its position, so the play
                // state read on the next lines follows the same key.
                mSimpleMediaPlayerUiController.setAudioUrl(position, rbt.getAudioUrl(), rbt.getId());
                btnAudioPlay.setChecked(mSimpleMediaPlayerUiController.isPlayButtonEnabled(position));
                ivIndicator.setEnabled(mSimpleMediaPlayerUiController.isIndicatorEnabled(position));

                btnAudioPlay.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Play and stop handling is passed to the controller, which then triggers
                        // notifyDataSetChanged through its callback.
                        mSimpleMediaPlayerUiController.setOnPlayButtonClickListener(position, btnAudioPlay);
                    }
                });
            } else if (rbt.isShuffleRbt()) {
                // The shuffle row has no preview or artist, and shows a toggle instead of the
                // checkbox.
                view.setBackgroundColor(Color.WHITE);
                ivImage.setImageResource(R.drawable.thumbnail_shuffle);
                tvTitle.setText(mActivity.getString(R.string.music_for_list_shuffle_all));
                ivIndicator.setVisibility(View.GONE);
                btnAudioPlay.setVisibility(View.GONE);
                ivJukebox.setVisibility(View.GONE);
                tvArtist.setVisibility(View.GONE);
                vCheckbox.setVisibility(View.GONE);
                vBtnToggle.setVisibility(View.VISIBLE);
            } else {
                tvTitle.setVisibility(View.VISIBLE);
                tvTitle.setText(rbt.getTitle());
                tvArtist.setVisibility(View.VISIBLE);
                tvArtist.setText(rbt.getArtist());
                rbt.drawAlbumImage(ivImage,false);

                // Jukebox tones open a track-picker popup instead of a preview button; any running
                // preview is stopped first.
                if (rbt.getType() == RbtType.Jukebox) {
                    btnAudioPlay.setVisibility(View.GONE);
                    ivJukebox.setVisibility(View.VISIBLE);
                    ivJukebox.setTag(Integer.valueOf(position));
                    ivJukebox.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            SimpleMediaPayer.stop();

                            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Runs only when the popup reports a click; it stores the tone
                                    // and redraws before closing the dialog.
                                    mAssignedRbt = rbt;
                                    notifyDataSetChanged();
                                    dialog.dismiss();
                                }
                            };

                            PopupJukeboxList.show(mActivity, rbt, listener, null);
                        }
                    });
                } else {
                    btnAudioPlay.setVisibility(View.VISIBLE);
                    ivJukebox.setVisibility(View.GONE);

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
            }



        }

        return view;
    }


    /**
     * With flag true, disables every ring-ring-ring tone; with false it does nothing.
     */
    private void selectedNormalRbt(boolean flag) {
        for ( IRbt rbt: mMergedRbtList ){
            if ( flag && rbt.isRingRingRingRbt()) {
                rbt.setEnable(false);
            }
        }
    }



    /**
     * With flag true, disables every tone that is not ring-ring-ring; with false it does nothing,
     * so leaving this mode re-enables no tones.
     */
    private void selectedRingRingRingRbt(boolean flag) {
        UiUtils.log("jery", "selectedShuffleRbt = "+flag );
        for ( IRbt rbt: mMergedRbtList ){
            if ( flag && !rbt.isRingRingRingRbt()) {
                rbt.setEnable(false);
            }
        }
    }

    /**
     * With true, disables every non-shuffle tone. With false, re-enables every tone that is
     * neither shuffle nor ring-ring-ring, so after leaving shuffle all ordinary tones come back
     * checked.
     */
    private void selectedShuffleRbt(boolean flag) {
        UiUtils.log("jery", "selectedShuffleRbt = "+flag );
        for ( IRbt rbt: mMergedRbtList ){
            if ( flag ) {
                if ( !rbt.isShuffleRbt() ) {
                    rbt.setEnable(false);
                }
            } else {
                if ( !rbt.isShuffleRbt() && !rbt.isRingRingRingRbt()) {
                    rbt.setEnable(true);
                }
            }
        }
    }

    private void saveAndMoveToStore(Context context){
        if(mActivity == null || context == null){
            return ;
        }

        // Exact class comparison: any other host, subclasses included, sends no event, but it
        // still moves to the store.
        if(mActivity.getClass() == MusicForDefaultActivity.class) {
            GAUtils.sendEventToGA(mActivity, "People", "Default", "GetMoreMusic", null, null);
        } else if(mActivity.getClass() == PeopleDetailActivity.class) {
            GAUtils.sendEventToGA(mActivity, "People", "Person", "GetMoreMusic", null, null);
        }

        UiUtils.moveToStoreFragment(mActivity);
        mActivity.finish();
    }

    /**
     * Makes the found tone the only enabled one and leaves both special modes. It returns false,
     * changing nothing, when the lookup result reports empty.
     */
    public boolean selectRbt(RbtType type, String id) {
        IRbt rbt = mMergedRbtList.findRbtByTypeAndId(type, id);
        if (rbt.isEmpty()) {
            return false;
        }
        mIsShuffleActivated = false;
        mIsRingRingRingActivated = false;
        mIsChanged = true;
        for (IRbt r : mMergedRbtList) {
            if (r.equals(rbt)) {
                r.setEnable(true);
            } else {
                r.setEnable(false);
            }
        }
        UiUtils.log("jery", "onClick 2 mIsShuffleActivated = "+mIsShuffleActivated );
        UiUtils.log("jery", "onClick 2 mIsRingRingRingActivated = "+mIsRingRingRingActivated );
        notifyDataSetChanged();
        return true;
    }

    /**
     * Marks the adapter changed and stamps the slot with a let-them-pick request at the current
     * time; with a null slot only the flag and the refresh happen.
     */
    public void updateLetThemPickRequestDate(){
        mIsChanged = true;

        if(mSlot != null){
            mSlot.setLetThemPick(true);
            mSlot.setLetThemPickRequestDate(new Date());
        }

        notifyDataSetChanged();
    }
}
