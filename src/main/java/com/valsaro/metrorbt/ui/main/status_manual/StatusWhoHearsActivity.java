/*
 * Lets the user choose which entries of a play-to list will hear one status type, then saves that
 * choice through the slot manager. The status type comes from an intent extra, falls back to
 * Manual, and also picks the analytics prefix. Row taps and the check-all and uncheck-all buttons
 * change per-entry flags on the one PlayToList that the adapter shows, and set mIsChanged.
 * Pressing back runs saveAndFinish, which calls updateStatusPlayTo only after a change. If the
 * save succeeds while nobody hears the status and a status is active, it deactivates that status
 * before finishing with RESULT_OK.
 */
package com.valsaro.metrorbt.ui.main.status_manual;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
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
import com.valsaro.metrorbt.domain.components.api.StatusType;
import com.valsaro.metrorbt.domain.components.list.IPlayTo;
import com.valsaro.metrorbt.domain.components.list.PlayToList;
import com.valsaro.metrorbt.domain.components.slot_manager.ISlotManagerCallback;
import com.valsaro.metrorbt.domain.components.slot_manager.SlotManagerError;
import com.valsaro.metrorbt.domain.components.slot_manager.SlotManagerRequest;
import com.valsaro.metrorbt.domain.components.status_manager.IStatusManager;
import com.valsaro.metrorbt.domain.components.status_manager.IStatusManagerCallback;
import com.valsaro.metrorbt.domain.components.status_manager.StatusManagerError;
import com.valsaro.metrorbt.domain.components.status_manager.StatusManagerRequest;
import com.valsaro.metrorbt.domain.model.slot.ISlot;
import com.valsaro.metrorbt.domain.model.status.IActiveStatus;
import com.valsaro.metrorbt.foundation.activity.BaseActivity;
import com.valsaro.metrorbt.ui.common.DialogGenericError;
import com.valsaro.metrorbt.ui.common.DialogMyToneNotFoundError;
import com.valsaro.metrorbt.ui.common.DialogProgress;
import com.valsaro.metrorbt.ui.common.DialogTokenExpire;
import com.valsaro.metrorbt.ui.common.GAUtils;
import com.valsaro.metrorbt.ui.intro.ExceptionCasesActivity;

import java.io.Serializable;

public class StatusWhoHearsActivity extends BaseActivity {

    /**
     * Status type whose play flag every toggle, button and save on this screen reads or writes;
     * onCreate makes sure it is not null.
     */
    private StatusType mStatusType;
    /**
     * Shared with the adapter and passed to updateStatusPlayTo, so the flags toggled in the list
     * are the ones that get saved; stays null when the slot manager is missing.
     */
    private PlayToList mPlayToList;
    private PlayToListAdapter mPlayToListAdapter;
    /**
     * Set by any row tap or check/uncheck button, even if a second tap restores the first state;
     * while false, saveAndFinish finishes with RESULT_CANCELED and makes no update call.
     */
    private boolean mIsChanged;
    private static final String EXTRA_STATUS_TYPE_KEY = "extra_status_type_key";

    /**
     * Analytics label picked from the status type in onCreate and sent with both the WhoHears and
     * WhoHearsSave events.
     */
    private String mGaPrefixString;

    /**
     * Overload that always edits the Manual status; the caller gets RESULT_OK or RESULT_CANCELED
     * back under requestCode.
     */
    public static void show(Activity activity, int requestCode) {
        Intent i = new Intent(activity, StatusWhoHearsActivity.class);
        i.putExtra(EXTRA_STATUS_TYPE_KEY, StatusType.Manual);
        activity.startActivityForResult(i, requestCode);
    }

    public static void show(Activity activity, int requestCode, StatusType type) {
        Intent i = new Intent(activity, StatusWhoHearsActivity.class);
        i.putExtra(EXTRA_STATUS_TYPE_KEY, type);
        activity.startActivityForResult(i, requestCode);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finishIfListenAppNotInitialized();
        final Intent intent = getIntent();
        if(intent != null) {
            Serializable s = intent.getSerializableExtra(EXTRA_STATUS_TYPE_KEY);
            if(s instanceof StatusType) {
                mStatusType = (StatusType)s;
            }
        }
        if(mStatusType == null) mStatusType = StatusType.Manual;
        // For example, Calendar gives "SSC" and Drive gives "DriveSetting"; any other enum value
        // takes the default "SSM".
        switch (mStatusType) {
            case Manual: mGaPrefixString = "SSM";
                break;
            case Calendar: mGaPrefixString = "SSC";
                break;
            case Recurring: mGaPrefixString = "SSR";
                break;
            case Location: mGaPrefixString = "SSL";
                break;
            case Drive: mGaPrefixString = "DriveSetting";
                break;
            default: mGaPrefixString = "SSM";
                break;
        }
        // Order matters: the content view must exist before the findViewById calls, and the list
        // adapter must be created before initCheckAndUncheckBtn calls refreshCheckAndUncheckBtn.
        initContentView();
        initTitleBar();
        initSlotListView();
        initCheckAndUncheckBtn();
        GAUtils.sendEventToGA(this, "General", mGaPrefixString, "WhoHears", null, null);
    }

    private void changeIsPlayTo(IPlayTo playTo) {
        // Flips the flag only for the current status type; the data-set notice redraws the row
        // checkbox from the new value.
        playTo.setStatusPlayEnabled(mStatusType, !playTo.isStatusPlayEnabled(mStatusType));
        mPlayToListAdapter.notifyDataSetChanged();
    }

    private void initContentView() {
        // The title bar and the screen body are both inflated into the same root, in that order,
        // before it becomes the content view.
        ViewGroup defaultView = (ViewGroup) this.getLayoutInflater().inflate(R.layout.layout_default_view, null);
        this.getLayoutInflater().inflate(R.layout.layout_title_bar_default, defaultView);
        this.getLayoutInflater().inflate(R.layout.activity_status_play_to, defaultView);
        this.setContentView(defaultView);
    }

    private void initTitleBar() {
        TextView title = (TextView)this.findViewById(R.id.tv_title_bar_title);
        title.setText(R.string.status_settings_people_who_title);
        Button back = (Button)this.findViewById(R.id.btn_title_bar_back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Routing through onBackPressed means the title-bar back button also saves.
                onBackPressed();
            }
        });
    }

    private void initSlotListView() {
        // Returning here leaves mPlayToList and the adapter null; refreshCheckAndUncheckBtn checks
        // for that.
        if(ListenApp.instance().slotManager() == null) return;
        mPlayToList = new PlayToList();
        mPlayToListAdapter = new PlayToListAdapter(this, mPlayToList);
        ListView listView = (ListView)this.findViewById(R.id.lvPlayToList);
        listView.setAdapter(mPlayToListAdapter);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The click position indexes mPlayToList directly, the same list the adapter
                // draws, so row i and entry i match.
                IPlayTo playTo = mPlayToList.get(i);
                changeIsPlayTo(playTo);
                // Refreshing after each toggle swaps the buttons when needed, e.g. enabling the
                // last unchecked row hides Check All and shows Uncheck All.
                refreshCheckAndUncheckBtn();
                mIsChanged = true;
            }
        });
    }

    private void initCheckAndUncheckBtn() {
        final Button btnUnCheckAll = (Button)findViewById(R.id.btnUnCheckAll);
        final Button btnCheckAll = (Button)findViewById(R.id.btnCheckAll);
        btnUnCheckAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clearing every flag means only Check All makes sense next, so the two buttons
                // trade visibility.
                mPlayToListAdapter.disableAllSlots(mStatusType);
                btnUnCheckAll.setVisibility(View.GONE);
                btnCheckAll.setVisibility(View.VISIBLE);
                mIsChanged = true;
            }
        });
        btnCheckAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mPlayToListAdapter.enableAllSlots(mStatusType);
                btnUnCheckAll.setVisibility(View.VISIBLE);
                btnCheckAll.setVisibility(View.GONE);
                mIsChanged = true;
            }
        });
        // Sets the starting button state from the flags as loaded.
        refreshCheckAndUncheckBtn();
    }

    private void refreshCheckAndUncheckBtn() {
        if(mPlayToListAdapter == null) return;
        Button btnUnCheckAll = (Button)findViewById(R.id.btnUnCheckAll);
        Button btnCheckAll = (Button)findViewById(R.id.btnCheckAll);
        // Only a fully enabled list shows Uncheck All; a partly enabled or fully disabled list
        // shows Check All.
        if (mPlayToListAdapter.isAllSlotsEnabled(mStatusType)) {
            btnUnCheckAll.setVisibility(View.VISIBLE);
            btnCheckAll.setVisibility(View.GONE);
        }
        else {
            btnUnCheckAll.setVisibility(View.GONE);
            btnCheckAll.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onBackPressed() {
        saveAndFinish();
    }

    /**
     * Saves who hears the status, if anything was changed, by starting an
     * async update and handling its response, which could be:
     * - success or error.
     */
    private void saveAndFinish() {
        if(mIsChanged) {

            // With every entry disabled, the toast is shown and the activity stays open, so a
            // changed list can't be left until at least one entry is enabled again.
            if(mPlayToListAdapter.isAllSlotsDisabled(mStatusType)) {
                Toast.makeText(this, R.string.toast_error_msg_please_select_callers, Toast.LENGTH_SHORT).show();
                return;
            }

            final DialogProgress dialog = DialogProgress.createAndShowDialogWithMessage(this, R.string.common_indicator_please_wait_msg);
            // The update is asynchronous; the callback hides the progress dialog first in every
            // branch, then decides whether to finish.
            ListenApp.instance().slotManager().updateStatusPlayTo(mPlayToList, mStatusType, new ISlotManagerCallback() {
                @Override
                public void onComplete(SlotManagerRequest request, SlotManagerError error) {
                    dialog.hide();
                    if (error == SlotManagerError.NONE) {
                        Toast.makeText(StatusWhoHearsActivity.this, R.string.toast_msg_status_play_to_saved, Toast.LENGTH_SHORT).show();
                        // In this branch turnOffActiveStatus does the finishing, so the
                        // WhoHearsSave analytics event is sent only when no deactivation is
                        // needed.
                        if (nobodyHearsStatus() && isActivatedStatusExisted()) {
                            turnOffActiveStatus();
                        }
                        else {
                            sendEventToGA_STATUS_SETTING_WHO_HEARS_SAVE();
                            setResult(RESULT_OK);
                            finish();
                        }
                    } else if (error == SlotManagerError.INVALID_TOKEN) {
                        // The token, tone and subscription branches don't call finish, so the
                        // activity stays open under their dialog or screen.
                        DialogTokenExpire.show(StatusWhoHearsActivity.this);
                    } else if (error == SlotManagerError.MYTONE_NOT_FOUND) {
                        DialogMyToneNotFoundError.show(StatusWhoHearsActivity.this, null);
                    } else if (error == SlotManagerError.INVALID_SUBSCRIPTION_STATUS) {
                        ExceptionCasesActivity.suspendedCustomerException(StatusWhoHearsActivity.this);
                    } else {
                        // For any other error the activity finishes with RESULT_CANCELED, but only
                        // after the dialog runs its Runnable.
                        DialogGenericError.show(StatusWhoHearsActivity.this, error.toString(), new Runnable() {
                            @Override
                            public void run() {
                                setResult(RESULT_CANCELED);
                                finish();
                            }
                        });
                    }
                }
            });
        } else {
            // No change means nothing to save, so the caller gets RESULT_CANCELED.
            this.setResult(RESULT_CANCELED);
            finish();
        }
    }

    private void sendEventToGA_STATUS_SETTING_WHO_HEARS_SAVE() {
        // Counts the slot manager's slots whose isStatusPlayEnabled() is true after the save and
        // sends that number as the event value, e.g. 3 enabled slots send 3.
        long count = 0;
        for (ISlot slot : ListenApp.instance().slotManager().getSlots()) {
            if(slot.isStatusPlayEnabled()) {
                count++;
            }
        }
        GAUtils.sendEventToGA(this, "General", mGaPrefixString, "WhoHearsSave", null, count);
    }

    private boolean nobodyHearsStatus() {
        // Answered by the slot manager for the current status type, not by this screen's list.
        return ListenApp.instance().slotManager().isNobodyHearsStatus(mStatusType);
    }

    private boolean isActivatedStatusExisted() {
        IStatusManager statusManager = ListenApp.instance().statusManager();
        // Counts as no active status when the status manager is missing, when it has no active
        // status, or when the active status holds no status object.
        if(statusManager == null) return false;
        IActiveStatus activeStatus = statusManager.getActiveStatus();
        if(activeStatus == null || activeStatus.getStatus() == null) return false;
        return true;
    }

    private void showMessageThatNobodyHearsStatusSoStatusTurnedOff() {
        Toast.makeText(this, getString(R.string.status_who_hears_nobody_hears_toast_msg), Toast.LENGTH_SHORT).show();
    }

    private void turnOffActiveStatus() {
        final DialogProgress dialog = DialogProgress.createAndShowDialogWithMessage(this, R.string.common_indicator_please_wait_msg);
        // Runs only after a successful save; on success the user is told the status was turned off
        // and the caller gets RESULT_OK.
        ListenApp.instance().statusManager().deactivateStatus(new IStatusManagerCallback() {
            @Override
            public void onComplete(StatusManagerRequest request, StatusManagerError error) {
                dialog.hide();
                if (error == StatusManagerError.NONE) {
                    showMessageThatNobodyHearsStatusSoStatusTurnedOff();
                    setResult(RESULT_OK);
                    finish();
                } else if (error == StatusManagerError.INVALID_TOKEN) {
                    DialogTokenExpire.show(StatusWhoHearsActivity.this);
                } else if (error == StatusManagerError.INVALID_SUBSCRIPTION_STATUS) {
                    ExceptionCasesActivity.suspendedCustomerException(StatusWhoHearsActivity.this);
                } else {
                    // Even on a generic deactivation error the result is RESULT_OK, because the
                    // play-to save before it succeeded.
                    DialogGenericError.show(StatusWhoHearsActivity.this, error.toString(), new Runnable() {
                        @Override
                        public void run() {
                            setResult(RESULT_OK);
                            finish();
                        }
                    });
                }
            }
        });
    }

    /**
     * Inner class, so getView reads mStatusType from the activity; it shares the activity's
     * PlayToList instead of copying it.
     */
    private class PlayToListAdapter extends BaseAdapter {
        private LayoutInflater inflater;
        private PlayToList playToList;

        public PlayToListAdapter(Context context, PlayToList list) {
            inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            playToList = list;
        }

        @Override
        public int getCount() {
            return playToList.size();
        }

        @Override
        public Object getItem(int i) {
            return playToList.get(i);
        }

        @Override
        public long getItemId(int i) {
            // Row position doubles as the item id.
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            // A recycled row view is reused and only inflated when none is given.
            if(view == null) {
                view = inflater.inflate(R.layout.layout_status_play_to_item, viewGroup, false);
            }
            IPlayTo playTo = playToList.get(i);
            // A null entry returns the view unchanged, so a recycled view keeps whatever the
            // previous row put in it.
            if(playTo == null) {
                return view;
            }
            TextView title = (TextView)view.findViewById(R.id.tvTitle);
            title.setText(playTo.getTitle());
            ImageView ivIsPlayTo = (ImageView) view.findViewById(R.id.ivIsPlayTo);

            String state;
            if(playTo.isStatusPlayEnabled(mStatusType)) {
                ivIsPlayTo.setImageResource(R.drawable.check_box_selected);
                state = "On";
            } else {
                ivIsPlayTo.setImageResource(R.drawable.check_box_normal);
                state = "Off";
            }
            ImageView friendsImage = (ImageView)view.findViewById(R.id.ivFriendsImage);
            playTo.drawImage(friendsImage);

            // Content description carries the on/off state for accessibility.
            String description = playTo.getTitle() + "   " + state;
            // For example, an entry titled "Family" that is enabled reads as "Family   On".
            view.setContentDescription(description);
            return view;
        }

        /**
         * Sets every entry's flag for the given type, then one notice redraws the whole list.
         */
        public void enableAllSlots(StatusType statusType) {
            for (IPlayTo playTo : playToList) {
                playTo.setStatusPlayEnabled(statusType, true);
            }
            notifyDataSetChanged();
        }

        public void disableAllSlots(StatusType statusType) {
            for (IPlayTo playTo : playToList) {
                playTo.setStatusPlayEnabled(statusType, false);
            }
            notifyDataSetChanged();
        }

        /**
         * Both checks delegate to PlayToList for the given status type; saveAndFinish uses the
         * disabled check to block saving.
         */
        public boolean isAllSlotsEnabled(StatusType statusType) {
            return playToList.isAllStatusPlayEnabled(statusType);
        }

        public boolean isAllSlotsDisabled(StatusType statusType) {
            return playToList.isAllStatusPlayDisabled(statusType);
        }
    }
}
