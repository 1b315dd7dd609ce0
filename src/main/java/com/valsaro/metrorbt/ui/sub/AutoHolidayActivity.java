/*
 * Shows the auto holiday settings screen. It lists holidays, each with an on/off switch, and for
 * holidays that carry ring back tone info it adds a thumbnail and an audio preview. It also shows
 * a summary of who hears the holiday tone. onCreate reads the holiday list from the app's slot
 * manager twice, once as a baseline and once as the working list that the adapter displays and the
 * click handlers edit. Leaving by back or by the title bar button runs saveAndFinish, which calls
 * updateHolidays only when isChanged finds a difference between the two lists. The who-hears
 * summary is rebuilt from the slot manager's slots in every onResume.
 */
package com.valsaro.metrorbt.ui.sub;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.valsaro.metrorbt.ListenApp;
import com.valsaro.metrorbt.R;
import com.valsaro.metrorbt.domain.components.slot_manager.ISlotManager;
import com.valsaro.metrorbt.domain.components.slot_manager.ISlotManagerCallback;
import com.valsaro.metrorbt.domain.components.slot_manager.SlotManagerError;
import com.valsaro.metrorbt.domain.components.slot_manager.SlotManagerRequest;
import com.valsaro.metrorbt.domain.model.holiday.IHoliday;
import com.valsaro.metrorbt.domain.model.holiday.IHolidayList;
import com.valsaro.metrorbt.domain.model.holiday.impl.HolidayList;
import com.valsaro.metrorbt.domain.model.rbt.IRbt;
import com.valsaro.metrorbt.domain.model.rbt.RbtType;
import com.valsaro.metrorbt.domain.model.slot.ISlot;
import com.valsaro.metrorbt.domain.model.slot.ISlotList;
import com.valsaro.metrorbt.foundation.activity.BaseActivity;
import com.valsaro.metrorbt.foundation.layout.IndicatorView;
import com.valsaro.metrorbt.ui.common.DialogGenericError;
import com.valsaro.metrorbt.ui.common.DialogProgress;
import com.valsaro.metrorbt.ui.common.DialogTokenExpire;
import com.valsaro.metrorbt.ui.common.GAUtils;
import com.valsaro.metrorbt.ui.common.SimpleMediaPayer;
import com.valsaro.metrorbt.ui.common.SimpleMediaPlayerUiController;
import com.valsaro.metrorbt.ui.common.UiUtils;
import com.valsaro.metrorbt.ui.intro.ExceptionCasesActivity;

public class AutoHolidayActivity extends BaseActivity {

    /**
     * Working list: the row click and the on/off image click both change the enabled flags of its
     * holidays, and saveAndFinish passes it to updateHolidays.
     */
    private IHolidayList mHolidayList;
    /**
     * Baseline read in onCreate, which isChanged compares index by index with mHolidayList to
     * decide whether anything must be saved.
     */
    private IHolidayList mPrevHolidayList;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        finishIfListenAppNotInitialized();


        //
        // set view
        //
        initContentView();

        initTitleBar();

        //
        // slot manager from slot manager component
        //
        ISlotManager slotManager = ListenApp.instance().slotManager();
        // Without a slot manager setup stops here, so the list gets no adapter, the who-hears
        // button gets no listener, no analytics event is sent and the sub-title visibility is left
        // as inflated.
        if (slotManager == null) {
            return;
        }

        //
        // backup for check modified
        //
        mPrevHolidayList = slotManager.getHolidays();

        //
        // backup/modified to use
        //
        mHolidayList = slotManager.getHolidays();
        // A null holiday list ends setup early in the same way.
        if (mHolidayList == null) {
            return;
        }

        AutoHolidayListAdapter adapter = new AutoHolidayListAdapter(this, mHolidayList);
        ListView lv = (ListView) findViewById(R.id.lvAutoHoliday);
        lv.setAdapter(adapter);

        //
        // On / Off Click Event Handlerr
        //
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Toggles the same holiday object the adapter shows, so isChanged sees the edit.
                // The row image is updated straight away.
                IHoliday holiday = mHolidayList.getHoliday(position);
                holiday.setEnabled(!holiday.isEnabled());
                adapter.notifyDataSetChanged();
            }
        });

        //
        // Who Hears Click Event Handlerr
        //
        Button btnWhoHears = (Button) findViewById(R.id.btnWhoHears);
        // Opens the screen that chooses which callers hear the holiday tone; when it closes,
        // onResume here rebuilds the summary.
        btnWhoHears.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(AutoHolidayActivity.this, AutoHolidayWhoHearsActivity.class);
                startActivity(intent);
            }
        });

        // Sends one analytics event each time the screen is created.
        GAUtils.sendEventToGA(this, "General", "AutoHoliday", "Access", null, null);

        ViewGroup llSubTitle = (ViewGroup) findViewById(R.id.llSubTitle);
        // The sub-title block is hidden when the region check reports Korea and shown otherwise.
        if (UiUtils.isRegionKorea()) {
            llSubTitle.setVisibility(View.GONE);
        } else {
            llSubTitle.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onResume() {

        // Runs on every resume, the first included, before super.onResume, so the who-hears
        // widgets reflect the slots as they are after returning from AutoHolidayWhoHearsActivity.
        refreshViewWhoHears();

        super.onResume();
    }

    /**
     * Inflates the shared default frame, adds the title bar and then this screen's content into
     * it, and sets it as the content view; every findViewById in initTitleBar and onCreate relies
     * on this having run first.
     */
    private void initContentView() {

        ViewGroup rootView = (ViewGroup) getLayoutInflater().inflate(R.layout.layout_default_view, null);

        //
        // set layout title bar
        //
        getLayoutInflater().inflate(R.layout.layout_title_bar_default, rootView);

        //
        // set layout main
        //
        getLayoutInflater().inflate(R.layout.activity_auto_holiday, rootView);

        setContentView(rootView);
    }

    /**
     * 타이틀 바를 생성한다.<br>
     */
    private void initTitleBar() {

        TextView tvTitle = (TextView) findViewById(R.id.tv_title_bar_title);
        tvTitle.setText(getString(R.string.auto_holiday_title));
        Button btnBack = (Button) findViewById(R.id.btn_title_bar_back);
        btnBack.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Routes the title bar back button through onBackPressed so both ways out save the
                // same way.
                onBackPressed();
            }
        });
    }

    @Override
    public void onBackPressed() {

        // The activity closes only through saveAndFinish, which may keep it open while the save is
        // pending or an error is shown.
        saveAndFinish();
    }


    private void saveAndFinish() {

        // With no difference from the baseline, the else branch finishes at once without calling
        // the slot manager.
        if (isChanged()) {

            //
            // please wait dialog
            //
            final DialogProgress dialog = DialogProgress.createAndShowDialogWithMessage(this,
                    R.string.common_indicator_please_wait_msg);

            //
            // controller execute
            //
            ISlotManager slotManager = ListenApp.instance().slotManager();
            slotManager.updateHolidays(mHolidayList, new ISlotManagerCallback() {

                @Override
                public void onComplete(SlotManagerRequest request, SlotManagerError error) {

                    //
                    // close please wait dialog
                    //
                    dialog.hide();

                    // The progress dialog is hidden before the outcome is handled. NONE shows a
                    // toast and finishes. INVALID_TOKEN and INVALID_SUBSCRIPTION_STATUS hand off
                    // to the token dialog or the suspended customer handling without finishing
                    // here.
                    if (error == SlotManagerError.NONE) {
                        Toast.makeText(AutoHolidayActivity.this,
                                R.string.toast_msg_auto_holiday_setting_saved, Toast.LENGTH_SHORT).show();

                        finish();

                    } else if (error == SlotManagerError.INVALID_TOKEN) {

                        DialogTokenExpire.show(AutoHolidayActivity.this);

                    } else if (error == SlotManagerError.INVALID_SUBSCRIPTION_STATUS) {

                        ExceptionCasesActivity.suspendedCustomerException(AutoHolidayActivity.this);

                    } else {

                        // Any other error code is shown as text in a generic error dialog, whose
                        // callback finishes the screen.
                        DialogGenericError.show(AutoHolidayActivity.this, error.toString(), new Runnable() {

                            @Override
                            public void run() {
                                finish();
                            }
                        });

                    }
                }
            });
        } else {
            finish();
        }
    }

    /**
     * Returns true as soon as the counts differ or the first index with different enabled flags is
     * found. For example, baseline [on, off] against working [on, on] returns true at index 1.
     * Names and periods are not compared. Any exception, such as a null list or holiday, is logged
     * and treated as no change, so the screen then finishes without saving.
     */
    private boolean isChanged() {

        try {
            if (mPrevHolidayList.getHolidayCount() != mHolidayList.getHolidayCount()) {
                return true;
            }

            int count = mPrevHolidayList.getHolidayCount();
            for (int i = 0; i < count; i++) {
                IHoliday prevHoliday = mPrevHolidayList.getHoliday(i);
                IHoliday holiday = mHolidayList.getHoliday(i);

                if (prevHoliday.isEnabled() != holiday.isEnabled()) {
                    return true;
                }
            }

        }catch (Exception e){
            e.printStackTrace();
        }

        return false;
    }

    @Override
    protected void onStop() {

        // Stops the shared preview player whenever the screen leaves view, before the superclass
        // handles onStop.
        SimpleMediaPayer.stop();
        super.onStop();
    }


    /*
     * Auto Holiday Who Hears View(Who Will Hears) Status
     */
    private void refreshViewWhoHears() {

        // widget
        TextView tvTitle = (TextView) findViewById(R.id.tvCallersName);
        TextView tvStatus = (TextView) findViewById(R.id.tvWhoHearsStatus);
        ImageView ivIcon = (ImageView) findViewById(R.id.ivIconCaller);

        // Status 입력
        if (isAllSlotsAutoHolidayEnabled()) {
            // Everyone case: every non-empty slot and the others slot have auto holiday on, so the
            // regular-callers title and icon are shown with a fixed everyone-hears text.
            tvTitle.setText(R.string.status_settings_people_regular_callers);
            ivIcon.setBackgroundResource(R.drawable.icon_caller_regular);
            tvStatus.setText(R.string.status_settings_people_everyone_hear);

        } else {
            // Otherwise the specific-callers title and icon are used, and the status text comes
            // from getWhoHearsStatusStr.
            tvTitle.setText(R.string.status_settings_people_specific_callers);
            ivIcon.setBackgroundResource(R.drawable.icon_caller_specific);
            tvStatus.setText(getWhoHearsStatusStr());
        }

    }


    /**
     * True only when every non-empty slot and also the slot for others have auto holiday enabled.
     * Empty slots are skipped, so with no assigned slots the result depends on the others slot
     * alone. Returns false when there is no slot manager.
     */
    public boolean isAllSlotsAutoHolidayEnabled() {
        ISlotManager slotManager = ListenApp.instance().slotManager();
        if (slotManager == null) {
            return false;
        }

        ISlotList aList = slotManager.getSlots();
        for (ISlot slot : aList) {
            if (slot.isEmpty()) {
                continue;
            }

            if (slot.isAutoHolidayEnabled() == false) {
                return false;
            }
        }

        ISlot otherSlot = slotManager.getSlotForOthers();
        if (otherSlot.isAutoHolidayEnabled() == false) {
            return false;
        }

        return true;
    }


    /**
     * Builds the who-hears text. count is the number of non-empty slots with auto holiday on,
     * title is the name of the first such slot, and the others slot's state is added at the end.
     * Returns an empty string without a slot manager.
     */
    private String getWhoHearsStatusStr() {
        ISlotManager slotManager = ListenApp.instance().slotManager();
        if (slotManager == null) {
            return "";
        }

        String title = "";
        String status = "";

        int count = 0;
        boolean isSuccessGetAssinedFriend = false;

        ISlotList nAllslot = slotManager.getSlots();
        for (ISlot slot : nAllslot) {

            // Not Exist 면
            if (slot.isEmpty()) {
                continue;
            }

            // 설정이 OFF 인 경우
            if (slot.isAutoHolidayEnabled() == false) {
                continue;
            }

            // 최초 1회만
            if (isSuccessGetAssinedFriend == false) {
                isSuccessGetAssinedFriend = true;

                title = slot.getAssignedPeople().getName();
                // A name of 10 or more characters is cut to its first 10 plus "...", so a
                // 12-character name becomes 13 characters; a name of exactly 10 characters also
                // gains the ellipsis.
                if (title.length() >= 10) {
                    title = title.substring(0, 10);
                    title += "...";
                }

            }

            // Counts every enabled non-empty slot, including the first one whose name became the
            // title.
            count++;
        }

        ISlot othersSlot = ListenApp.instance().slotManager().getSlotForOthers();
        boolean isOtherAutoHolidayStatus = othersSlot.isAutoHolidayEnabled();

        // No caller slot is enabled, so the text names only others or nobody, depending on the
        // others slot.
        if (count == 0) {
            if (isOtherAutoHolidayStatus) {
                status = getString(R.string.others);
            } else {
                status = getString(R.string.nobody);
            }
        } else {

            // The everyone text needs count to equal the list's assigned slot count and the others
            // slot to be on; otherwise a named message is built.
            if (count == nAllslot.getAssignedSlotCount() && isOtherAutoHolidayStatus) {
                status = getString(R.string.auto_holiday_people_everyone_hear);

            } else {
                // One enabled slot passes only its name. More slots pass the name and the number
                // of the rest, so three enabled slots give the first name and 2.
                if (count == 1) {
                    status = String.format(getString(R.string.status_settings_people_who_will_hear_msg_1), title);
                } else {
                    status = String.format(getString(R.string.status_settings_people_who_will_hear_msg), title, count - 1);
                }

                // When the others slot is also on, a spacer string and the others string are
                // appended to either message.
                if (isOtherAutoHolidayStatus) {
                    status += getString(R.string.status_settings_people_who_will_hear_space);
                    status += getString(R.string.status_settings_people_who_will_hear_others);
                }
            }
        }

        return status;
    }


    /**
     * <pre>
     * 기능 : 자동 공휴일 설정 화면의 휴일 리스트를 표시하는 리스트 뷰 어댑터<br>
     * 역할
     *    - 휴일 정보를 리스트 뷰에 맞게 표시<br>
     *    - 재생버튼, 설정 상태 버튼이 눌렸을 때의 이벤트 Listener 처리<br>
     * </pre>
     */
    private class AutoHolidayListAdapter extends BaseAdapter {

        private Context mCtx;
        private LayoutInflater mInflater;
        private IHolidayList mAutoHolidayList;
        /**
         * Holds preview audio URLs and play state per row position; its data-changed callback
         * redraws the whole list so play buttons and indicators follow playback.
         */
        private SimpleMediaPlayerUiController mSimpleMediaPlayerUiController;


        public AutoHolidayListAdapter(Context ctx, IHolidayList autoHolidayList) {
            mCtx = ctx;
            mInflater = (LayoutInflater) mCtx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            mAutoHolidayList = autoHolidayList;

            // A null list is replaced by an empty HolidayList so getCount returns 0 instead of
            // failing.
            if (mAutoHolidayList == null) {
                mAutoHolidayList = new HolidayList();
            }

            mSimpleMediaPlayerUiController = new SimpleMediaPlayerUiController(
                    new SimpleMediaPlayerUiController.OnDataChanged() {

                        @Override
                        public void onDataChanged() {
                            notifyDataSetChanged();
                        }
                    });

        }


        @Override
        public int getCount() {
            return mAutoHolidayList.getHolidayCount();
        }

        @Override
        public Object getItem(int position) {
            return mAutoHolidayList.getHoliday(position);
        }

        @Override
        public long getItemId(int position) {
            // Row positions double as item ids.
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            View itemView = convertView;
            // Reuses the recycled row view the ListView offers and inflates the item layout only
            // when there is none.
            if (itemView == null)
                itemView = mInflater.inflate(R.layout.layout_auto_holiday_list_item, parent, false);

            final IHoliday holiday = mAutoHolidayList.getHoliday(position);
            // A null holiday leaves the row view untouched.
            if (holiday == null) {
                return itemView;
            }

            //
            // widget reference
            //
            TextView tvName = (TextView) itemView.findViewById(R.id.tvName);
            TextView tvPeriod = (TextView) itemView.findViewById(R.id.tvPeriod);
            final ImageView ivOnOff = (ImageView) itemView.findViewById(R.id.ivOnOff);

            // update UI
            tvName.setText(String.valueOf(holiday.getName()));
            tvPeriod.setText(String.valueOf(holiday.getPeriod()));
            // The image's selected state gives its on/off look and is set from the holiday on
            // every bind.
            ivOnOff.setSelected(holiday.isEnabled());

            // At bind time the content description is just the name; the click handler below adds
            // On or Off after a toggle.
            ivOnOff.setContentDescription(String.valueOf(holiday.getName()));

            // event callback - handle only input keys
            ivOnOff.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Toggles the same holiday object held in the activity's working list, so
                    // isChanged sees this edit just as it sees a row click.
                    holiday.setEnabled(!holiday.isEnabled());
                    ivOnOff.setSelected(holiday.isEnabled());

                    String strOnOff = holiday.isEnabled() ? "On" : "Off";
                    ivOnOff.setContentDescription(holiday.getName() + " " + strOnOff);
                }
            });

            //
            // thumbnail and audio preview only for holidays with RBT info
            //
            IRbt rbt = holiday.getRbt();
            // The thumbnail, play button and indicator are set up only when the holiday has an RBT
            // with a non-empty id.
            if (rbt != null && !TextUtils.isEmpty(rbt.getId())) {
                ImageView ivThumbnail = (ImageView) itemView.findViewById(R.id.ivThumbnail);
                ivThumbnail.setDrawingCacheEnabled(false);

                // update UI
                rbt.drawAlbumImage(ivThumbnail, false);

                //
                // Indicator item setting
                //
                final ToggleButton btnAudioPlay = (ToggleButton) itemView.findViewById(R.id.btnAudioPlay);
                ImageView ivJukebox = (ImageView) itemView.findViewById(R.id.ivJukebox);
                IndicatorView ivIndicator = (IndicatorView) itemView.findViewById(R.id.ivIndicator);

                // Jukebox tones show a jukebox icon in place of the play button.
                if (rbt.getType() == RbtType.Jukebox) {
                    btnAudioPlay.setVisibility(View.GONE);
                    ivJukebox.setVisibility(View.VISIBLE);

                } else {
                    btnAudioPlay.setVisibility(View.VISIBLE);
                    ivJukebox.setVisibility(View.GONE);
                }

                // Only rows with an audio URL register the URL and RBT id with the controller
                // under their position, take their play and indicator state from it and get a play
                // click listener.
                if (!TextUtils.isEmpty(rbt.getAudioUrl())) {

                    // data setup
                    mSimpleMediaPlayerUiController.setAudioUrl(position, rbt.getAudioUrl(), rbt.getId());

                    // update UI
                    btnAudioPlay.setChecked(mSimpleMediaPlayerUiController.isPlayButtonEnabled(position));
                    ivIndicator.setEnabled(mSimpleMediaPlayerUiController.isIndicatorEnabled(position));

                    // event callback - handle only input keys
                    btnAudioPlay.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            // Passes the row position and its toggle button to the controller,
                            // which handles the play click.
                            mSimpleMediaPlayerUiController.setOnPlayButtonClickListener(position, btnAudioPlay);
                        }
                    });

                }
            }

            return itemView;
        }
    }


}
