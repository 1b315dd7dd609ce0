/*
 * Lets the user choose which callers hear the auto holiday tone, shown as a checkbox list built on
 * a new PlayToList. Row clicks and the check-all and uncheck-all buttons flip the auto holiday
 * flag of list entries in place and set mIsChanged, while the adapter only reads those flags to
 * draw rows. Leaving through back or the title bar button runs saveAndFinish. It refuses to save
 * when every entry is off and otherwise sends the whole list to the slot manager's
 * updateHolidayPlayTo. AutoHolidayActivity rereads the slots in its onResume, so its summary shows
 * a saved change.
 */
package com.valsaro.metrorbt.ui.sub;

import android.content.Context;
import android.os.Bundle;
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

import com.valsaro.metrorbt.ListenApp;
import com.valsaro.metrorbt.R;
import com.valsaro.metrorbt.domain.components.list.IPlayTo;
import com.valsaro.metrorbt.domain.components.list.PlayToList;
import com.valsaro.metrorbt.domain.components.slot_manager.ISlotManager;
import com.valsaro.metrorbt.domain.components.slot_manager.ISlotManagerCallback;
import com.valsaro.metrorbt.domain.components.slot_manager.SlotManagerError;
import com.valsaro.metrorbt.domain.components.slot_manager.SlotManagerRequest;
import com.valsaro.metrorbt.foundation.activity.BaseActivity;
import com.valsaro.metrorbt.ui.common.DialogGenericError;
import com.valsaro.metrorbt.ui.common.DialogProgress;
import com.valsaro.metrorbt.ui.common.DialogTokenExpire;
import com.valsaro.metrorbt.ui.common.GAUtils;
import com.valsaro.metrorbt.ui.intro.ExceptionCasesActivity;

public class AutoHolidayWhoHearsActivity extends BaseActivity {

    /**
     * Entries whose auto holiday flags this screen edits in place and later passes to
     * updateHolidayPlayTo.
     */
    private PlayToList mPlayToList;
    private PlayToListAdapter mPlayToListAdapter;
    /**
     * Set by any toggle and never cleared, so switching an entry off and back on still counts as a
     * change and leads to a save.
     */
    private boolean mIsChanged = false;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        finishIfListenAppNotInitialized();


        //
        // set view
        //
        initContentView();

        initTitleBar();

        // Must run before initCheckAndUncheckBtn, because the button refresh reads the adapter
        // created here.
        initSlotListView();

        initCheckAndUncheckBtn();

        GAUtils.sendEventToGA(this, "General", "AutoHoliday", "WhoHears", null, null);
    }


    //
    // slots
    //
    private void initSlotListView() {

        // With no slot manager the list and adapter stay null and no entries are shown.
        if (ListenApp.instance().slotManager() == null) {
            return;
        }

        // A fresh PlayToList is created on each onCreate and is the only list this screen reads
        // and edits.
        mPlayToList = new PlayToList();

        mPlayToListAdapter = new PlayToListAdapter(this, mPlayToList);
        ListView listView = (ListView) findViewById(R.id.lvPlayToList);
        listView.setAdapter(mPlayToListAdapter);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                IPlayTo playTo = mPlayToList.get(position);

                changeIsPlayTo(playTo);

                // Re-picks which of the check-all and uncheck-all buttons is visible, since this
                // toggle may have made every entry enabled or broken that state.
                refreshCheckAndUncheckBtn();
                mIsChanged = true;
            }
        });


    }

    /**
     * Shows uncheck-all when every entry is enabled and check-all otherwise, so one of the two is
     * visible; does nothing while the adapter is null.
     */
    private void refreshCheckAndUncheckBtn() {
        final Button btnUnCheckAll = (Button) findViewById(R.id.btnUnCheckAll);
        final Button btnCheckAll = (Button) findViewById(R.id.btnCheckAll);

        if (mPlayToListAdapter == null) {
            return;
        }

        if (mPlayToListAdapter.isAllEnabled()) {
            btnUnCheckAll.setVisibility(View.VISIBLE);
            btnCheckAll.setVisibility(View.GONE);
        } else {
            btnUnCheckAll.setVisibility(View.GONE);
            btnCheckAll.setVisibility(View.VISIBLE);
        }
    }

    private void initCheckAndUncheckBtn() {


        final Button btnUnCheckAll = (Button) findViewById(R.id.btnUnCheckAll);
        final Button btnCheckAll = (Button) findViewById(R.id.btnCheckAll);


        btnUnCheckAll.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Clears every entry and swaps the buttons directly, since the result is known to
                // be all disabled.
                mPlayToListAdapter.disableAllSlots();

                btnUnCheckAll.setVisibility(View.GONE);
                btnCheckAll.setVisibility(View.VISIBLE);

                mIsChanged = true;
            }
        });

        btnCheckAll.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mPlayToListAdapter.enableAllSlots();

                btnUnCheckAll.setVisibility(View.VISIBLE);
                btnCheckAll.setVisibility(View.GONE);

                mIsChanged = true;
            }
        });


        // Sets the initial button from the list's starting flags.
        refreshCheckAndUncheckBtn();
    }

    private void changeIsPlayTo(IPlayTo playTo) {

        // Flips the entry's flag and redraws the list so its check box image follows.
        playTo.setAutoHolidayEnabled(!playTo.isAutoHolidayEnabled());

        mPlayToListAdapter.notifyDataSetChanged();
    }

    private void initContentView() {

        ViewGroup rootView = (ViewGroup) getLayoutInflater().inflate(R.layout.layout_default_view, null);

        //
        // set layout title bar
        //
        getLayoutInflater().inflate(R.layout.layout_title_bar_default, rootView);

        //
        // set layout main
        //
        getLayoutInflater().inflate(R.layout.activity_status_play_to, rootView);

        setContentView(rootView);
    }

    /**
     * 타이틀 바를 생성한다.<br>
     */
    private void initTitleBar() {

        TextView tvTitle = (TextView) findViewById(R.id.tv_title_bar_title);
        tvTitle.setText(R.string.auto_holiday_people_who_will_hears_title);
        Button btnBack = (Button) findViewById(R.id.btn_title_bar_back);
        btnBack.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                saveAndFinish();
            }
        });

    }

    @Override
    public void onBackPressed() {

        saveAndFinish();
    }

    private void saveAndFinish() {

        // Without a change the screen closes with RESULT_CANCELED and the slot manager is not
        // called.
        if (mIsChanged) {

            // At least one entry must stay enabled. With all entries off a toast is shown and the
            // screen stays open, so back does nothing until a caller is chosen.
            if (mPlayToListAdapter.isAllDisabled()) {
                Toast.makeText(this, R.string.toast_error_msg_please_select_callers, Toast.LENGTH_SHORT).show();
                return;
            }

            //
            // please wait dialog
            //
            final DialogProgress dialog = DialogProgress.createAndShowDialogWithMessage(this,
                    R.string.common_indicator_please_wait_msg);

            //
            // controller execute
            //
            ISlotManager slotManager = ListenApp.instance().slotManager();
            // Success shows a toast and finishes, and an invalid token or subscription status
            // hands off to its own dialog or screen without finishing here. Any other error
            // finishes through the generic error dialog's callback.
            slotManager.updateHolidayPlayTo(mPlayToList, new ISlotManagerCallback() {

                @Override
                public void onComplete(SlotManagerRequest request, SlotManagerError error) {

                    //
                    // close please wait dialog
                    //
                    dialog.hide();

                    if (error == SlotManagerError.NONE) {
                        Toast.makeText(AutoHolidayWhoHearsActivity.this,
                                R.string.toast_msg_auto_holiday_play_to_saved, Toast.LENGTH_SHORT).show();

                        sendEventToGA_AUTO_HOLIDAY_WHO_HEARS_SAVE();

                        finish();

                    } else if (error == SlotManagerError.INVALID_TOKEN) {

                        DialogTokenExpire.show(AutoHolidayWhoHearsActivity.this);

                    } else if (error == SlotManagerError.INVALID_SUBSCRIPTION_STATUS) {

                        ExceptionCasesActivity.suspendedCustomerException(AutoHolidayWhoHearsActivity.this);

                    } else {

                        DialogGenericError.show(AutoHolidayWhoHearsActivity.this, error.toString(), new Runnable() {

                            @Override
                            public void run() {
                                finish();
                            }
                        });

                    }
                }
            });
        } else {
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    private void sendEventToGA_AUTO_HOLIDAY_WHO_HEARS_SAVE() {
    }

    /**
     * Draws each PlayToList entry as a row with title, picture and a check box image taken from
     * its auto holiday flag. enableAllSlots and disableAllSlots edit the shared list in place, so
     * the activity's mPlayToList holds the change.
     */
    class PlayToListAdapter extends BaseAdapter {

        Context context;
        LayoutInflater inflater;
        PlayToList playToList;


        public PlayToListAdapter(Context context, PlayToList playToList) {
            this.context = context;
            inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            this.playToList = playToList;
        }

        @Override
        public int getCount() {
            return playToList.size();
        }

        @Override
        public Object getItem(int position) {
            return playToList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View itemView = convertView;
            if (itemView == null)
                itemView = inflater.inflate(R.layout.layout_status_play_to_item, parent, false);

            // A null entry leaves the row view untouched.
            IPlayTo playTo = this.playToList.get(position);
            if (playTo == null) {
                return itemView;
            }

            //
            // widget reference
            //
            TextView tvTitle = (TextView) itemView.findViewById(R.id.tvTitle);
            ImageView ivIsPlayTo = (ImageView) itemView.findViewById(R.id.ivIsPlayTo);

            // update UI
            tvTitle.setText(playTo.getTitle());

            String onOffStatus = "";
            // The check box image and the On/Off text both come from the flag and are set on every
            // bind.
            if (playTo.isAutoHolidayEnabled()) {
                ivIsPlayTo.setImageResource(R.drawable.check_box_selected);
                onOffStatus = "On";
            } else {
                ivIsPlayTo.setImageResource(R.drawable.check_box_normal);
                onOffStatus = "Off";
            }

            ImageView ivFriendsImage = (ImageView) itemView.findViewById(R.id.ivFriendsImage);
            playTo.drawImage(ivFriendsImage);

            // The row's content description is the title, three spaces, then On or Off, so a title
            // Mom gives "Mom   On".
            itemView.setContentDescription(playTo.getTitle() + "   " + onOffStatus);

            return itemView;
        }

        public void enableAllSlots() {
            for (IPlayTo playTo : playToList) {
                playTo.setAutoHolidayEnabled(true);
            }
            notifyDataSetChanged();
        }

        public void disableAllSlots() {
            for (IPlayTo playTo : playToList) {
                playTo.setAutoHolidayEnabled(false);
            }
            notifyDataSetChanged();
        }

        /**
         * Delegates to PlayToList: isAllEnabled picks the visible check button, and isAllDisabled
         * blocks saving in saveAndFinish.
         */
        public boolean isAllEnabled() {
            return playToList.isAllAutoHolidayEnabled();
        }

        public boolean isAllDisabled() {
            return playToList.isAllAutoHolidayDisabled();
        }
    }
}
