/*
 * Schedules recurring statuses: the user picks a tone from the store, sets weekdays and a time
 * range, registers the event with the status manager, and can later list, edit, delete or stop
 * events. Every screen change goes through updateViewLayout, which switches five panels of one
 * inflated layout by VIEW_MODE and, in list mode, rebuilds the row adapter from the manager's
 * current list. onResume and onActiveStatusChanged choose the mode the same way (a running
 * recurring status, then a non-empty list, then the info panel), and onPause undoes the observer
 * registration made in onResume. The chosen tone is kept in mSelectedStatus, which the creation
 * form and the per-row change popup share and resetInputValues clears. Manager callbacks map the
 * returned error to a dialog or a screen.
 */
package com.valsaro.metrorbt.ui.main.status_recurring;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.valsaro.metrorbt.ListenApp;
import com.valsaro.metrorbt.ListenAppConfig;
import com.valsaro.metrorbt.R;
import com.valsaro.metrorbt.domain.components.api.StatusType;
import com.valsaro.metrorbt.domain.components.api.ToneType;
import com.valsaro.metrorbt.domain.components.status_manager.IActiveStatusObserver;
import com.valsaro.metrorbt.domain.components.status_manager.IStatusManager;
import com.valsaro.metrorbt.domain.components.status_manager.IStatusManagerCallback;
import com.valsaro.metrorbt.domain.components.status_manager.StatusManagerError;
import com.valsaro.metrorbt.domain.components.status_manager.StatusManagerRequest;
import com.valsaro.metrorbt.domain.components.store.IStore;
import com.valsaro.metrorbt.domain.components.store.IStoreResultCallback;
import com.valsaro.metrorbt.domain.components.store.StatusCategory;
import com.valsaro.metrorbt.domain.components.store.StoreError;
import com.valsaro.metrorbt.domain.components.store.StoreRequest;
import com.valsaro.metrorbt.domain.model.rbt.IRbt;
import com.valsaro.metrorbt.domain.model.rbt.RbtType;
import com.valsaro.metrorbt.domain.model.status.IActiveStatus;
import com.valsaro.metrorbt.domain.model.status.IRecurringStatus;
import com.valsaro.metrorbt.domain.model.status.IRecurringStatusList;
import com.valsaro.metrorbt.domain.model.status.IStatus;
import com.valsaro.metrorbt.domain.model.status.IStatusList;
import com.valsaro.metrorbt.domain.model.status.RingerMode;
import com.valsaro.metrorbt.domain.model.status.impl.RecurringStatus;
import com.valsaro.metrorbt.domain.model.status.impl.Status;
import com.valsaro.metrorbt.foundation.dialog.RNAlertDialog;
import com.valsaro.metrorbt.foundation.layout.IndicatorView;
import com.valsaro.metrorbt.services.status.ListenStatusService;
import com.valsaro.metrorbt.services.status.StatusConstants;
import com.valsaro.metrorbt.ui.common.DialogGenericError;
import com.valsaro.metrorbt.ui.common.DialogProgress;
import com.valsaro.metrorbt.ui.common.DialogTokenExpire;
import com.valsaro.metrorbt.ui.common.GAUtils;
import com.valsaro.metrorbt.ui.common.NotificationOnGoing;
import com.valsaro.metrorbt.ui.common.SimpleMediaPayer;
import com.valsaro.metrorbt.ui.common.SimpleMediaPlayerUiController;
import com.valsaro.metrorbt.ui.common.UiUtils;
import com.valsaro.metrorbt.ui.intro.ExceptionCasesActivity;
import com.valsaro.metrorbt.ui.main.status_manual.SetExpandableToneListAdapter;
import com.valsaro.metrorbt.ui.sub.StatusSettingFragmentActivity;

/*
 * 일정 예약상태 화면
 */
public class FragmentRecurring extends Fragment implements IActiveStatusObserver {
    /**
     * Root of the layout inflated in onCreateView. updateViewLayout dereferences it without a
     * check, so it must not run before onCreateView; the fragment lifecycle calls onResume after
     * onCreateView, which satisfies this.
     */
    private View mRootView;

    /**
     * Running recurring status, or null when none is running. It is refreshed from the manager in
     * onResume and onActiveStatusChanged, and updateViewLayout draws it in STATUS_WORKING mode.
     */
    private IActiveStatus mActiveStatus;

    /**
     * Written when a tone is tapped in either picker popup and when a row is clicked in
     * StatusListAdapter. The Done button reads it to build a new event, and the change-status
     * popup reads it to swap a row's tone. resetInputValues and the cancel buttons set it back to
     * null, so a choice left over from one flow does not carry into another.
     */
    private IStatus mSelectedStatus; // 선택된 상태메시지

    /**
     * Screen states. INFO shows the introduction panel. RECURRING_EVENT shows the creation form
     * together with its settings block. RECURRING_EVENT_ADD shows the form without the settings
     * block. STATUS_WORKING shows the now-playing panel for mActiveStatus.
     */
    private enum VIEW_MODE {
        INFO,
        RECURRING_EVENT,
        RECURRING_EVENT_ADD,
        STATUS_WORKING_LIST, STATUS_WORKING   // 일정 예약 등록된 목록 보여주기
    }

    /**
     * Observer callback from the status manager. It re-reads the running recurring status and the
     * registered list, then picks a mode by the same rule as onResume. For example, with nothing
     * running and 2 registered events it shows STATUS_WORKING_LIST; with nothing running and 0
     * events it shows INFO.
     */
    @Override
    public void onActiveStatusChanged() {
        // With no manager there is nothing to read, so the current layout is left as it is instead
        // of being reset.
        if (ListenApp.instance().statusManager() == null)
            return;

        // 여기는 등록된 일정상태만 보여줌
        IStatusManager statusManager = ListenApp.instance().statusManager();
        mActiveStatus = statusManager.getActiveStatus(StatusType.Recurring);

        IRecurringStatusList statusList = statusManager.getRecurringStatusList();

        if (mActiveStatus != null)
            updateViewLayout(VIEW_MODE.STATUS_WORKING);
        else if (statusList != null && statusList.getStatusCount() > 0)
            updateViewLayout(VIEW_MODE.STATUS_WORKING_LIST);
        else
            updateViewLayout(VIEW_MODE.INFO);
    }

    /**
     * Shows the info panel and skips observer registration when the manager is missing; onPause
     * tolerates this because it checks the manager again before unregistering.
     */
    @Override
    public void onResume() {
        super.onResume();

        IStatusManager statusManager = ListenApp.instance().statusManager();
        if (statusManager == null) {
            updateViewLayout(VIEW_MODE.INFO);
            return;
        }

        // Read before registering, so the first layout reflects the state at resume time even if
        // no change notification follows.
        mActiveStatus = statusManager.getActiveStatus(StatusType.Recurring);
        statusManager.registerActiveStatusObserver(this);

        // 여기는 등록된 일정상태만 보여줌
        IRecurringStatusList statusList = statusManager.getRecurringStatusList();

        if (mActiveStatus != null)
            updateViewLayout(VIEW_MODE.STATUS_WORKING);
        else if (statusList != null && statusList.getStatusCount() > 0)
            updateViewLayout(VIEW_MODE.STATUS_WORKING_LIST);
        else
            updateViewLayout(VIEW_MODE.INFO);
    }

    /**
     * Removes this fragment from the manager's observers, pairing with the registration in
     * onResume.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (ListenApp.instance().statusManager() != null) {
            ListenApp.instance().statusManager().unregisterActiveStatusObserver(this);
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is inflated without being attached to the container; the fragment framework
        // adds the returned view itself.
        mRootView = inflater.inflate(R.layout.fragment_layout_recurring, container, false);
        mRootView.setDrawingCacheEnabled(false);

        // Listeners are wired once here. Which panel is visible is decided later by onResume
        // through updateViewLayout.
        initContentView(mRootView, inflater);

        // Records one analytics event each time the view is created.
        GAUtils.sendEventToGA(getActivity(), "Status", "Recurring", "Access", null, null);
        return mRootView;
    }

    /**
     * Wires every button of the inflated layout. Each handler re-reads the manager or store at
     * click time instead of caching it, so a manager that was missing at creation can still be
     * used later.
     */
    private void initContentView(View contentView, final LayoutInflater inflater) {
        Button btnSetRecurringStatusNow = (Button) contentView.findViewById(R.id.btnSetRecurringStatusNow);
        btnSetRecurringStatusNow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Entering RECURRING_EVENT also runs resetInputValues, so the form always opens
                // empty.
                GAUtils.sendEventToGA(getActivity(), "Status", "Recurring", "Activate_Btn_Clicked", null, null);
                updateViewLayout(VIEW_MODE.RECURRING_EVENT);
            }
        });

        // Two alternative tone panels. The off panel is a placeholder shown while no tone is
        // chosen; the on panel shows the chosen tone with a preview button. Only one of them is
        // visible at a time, and showStatusListPopup and resetInputValues switch between them.
        final ViewGroup llSelectStatusBtnOff = (ViewGroup) contentView.findViewById(R.id.llSelectStatusBtnOff);
        final ViewGroup llSelectStatusBtnOn = (ViewGroup) contentView.findViewById(R.id.llSelectStatusBtnOn);

        llSelectStatusBtnOff.setVisibility(View.VISIBLE);
        llSelectStatusBtnOn.setVisibility(View.GONE);

        // Both panels open the same picker, so an already chosen tone can be replaced by tapping
        // the on panel.
        llSelectStatusBtnOff.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showStatusListPopup(llSelectStatusBtnOff, llSelectStatusBtnOn);
            }
        });

        llSelectStatusBtnOn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showStatusListPopup(llSelectStatusBtnOff, llSelectStatusBtnOn);
            }
        });

        //설정뷰
        ViewGroup llSettingRecurring = (ViewGroup) contentView.findViewById(R.id.llSettingRecurring);
        // The settings block is inflated with no parent and then added to llSettingRecurring.
        // UiUtils fills it for the Recurring status type; RECURRING_EVENT_ADD later hides this
        // container.
        View statusSettingView = inflater.inflate(R.layout.layout_status_recurring_setting, null);
        UiUtils.drawStatusSetting(statusSettingView, StatusType.Recurring, getActivity());
        llSettingRecurring.addView(statusSettingView);

        Button btnCancel = (Button) contentView.findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cancel goes back to the list when at least one event is registered, and to the
                // info panel otherwise. For example, cancelling the first-ever event returns to
                // INFO.
                IStatusManager statusManager = ListenApp.instance().statusManager();
                if (statusManager != null
                        && statusManager.getRecurringStatusList() != null
                        && statusManager.getRecurringStatusList().getStatusCount() > 0) {
                    updateViewLayout(VIEW_MODE.STATUS_WORKING_LIST);
                } else {
                    updateViewLayout(VIEW_MODE.INFO);
                }
            }
        });

        Button btnDone = (Button) contentView.findViewById(R.id.btnDone);
        btnDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Validates the form in a fixed order, and the first matching branch wins.
                IStatusManager statusManager = ListenApp.instance().statusManager();
                RecurringDateTimeLayout v = (RecurringDateTimeLayout) mRootView.findViewById(R.id.recurringDateTimeLayout);

                // First branch: there is no manager, or neither a tone nor a valid time is set.
                // Example: opening the form and pressing Done at once shows the generic "please
                // set time" message.
                if (statusManager == null || (mSelectedStatus == null && !v.getDateTime().isValid())) {
                    RNAlertDialog.Builder builder = new RNAlertDialog.Builder(getActivity());
                    builder.setTitle(R.string.recurring_please_set_time_title);
                    builder.setMessage(R.string.recurring_please_set_time_msg);
                    builder.setPositiveButton(R.string.common_btn_ok_title, null);
                    builder.show();

                } else if (statusManager != null
                        && (v == null
                        || v.getDateTime() == null
                        || !v.getDateTime().isValid())) {

                    RNAlertDialog.Builder builder = new RNAlertDialog.Builder(getActivity());
                    builder.setTitle(R.string.recurring_please_set_time_title);
                    builder.setMessage(R.string.recurring_please_no_set_time_msg);
                    builder.setPositiveButton(R.string.common_btn_ok_title, null);
                    builder.show();

                } else if (statusManager != null && mSelectedStatus == null) {

                    RNAlertDialog.Builder builder = new RNAlertDialog.Builder(getActivity());
                    builder.setTitle(R.string.recurring_please_set_time_title);
                    builder.setMessage(R.string.recurring_please_no_set_status_msg);
                    builder.setPositiveButton(R.string.common_btn_ok_title, null);
                    builder.show();
                } else if (statusManager != null && mSelectedStatus != null) {

                    // The weekdays and the four-digit start and end values come from the form's
                    // RecurringDateTime; the tone comes from mSelectedStatus. ToneType.STATUS and
                    // an empty string are passed whatever type the chosen tone has.
                    RecurringDateTime dateTime = v.getDateTime();

                    // Create recurring status item
                    RecurringStatus recurringStatus = RecurringStatus.create(
                            mSelectedStatus.getRbt(),
                            "",
                            ToneType.STATUS,
                            dateTime.getDaysOfWeek(),
                            dateTime.getStarDate4Digit(),
                            dateTime.getEndDate4Digit());

                    UiUtils.log("RECURRING", "recurringStatus = " + recurringStatus);

                    // Show progress dialog
                    final DialogProgress dialogProgress = DialogProgress.createAndShowDialogWithMessage(
                            getActivity(), R.string.common_indicator_please_wait_msg);

                    // Set status now!!!
                    statusManager.createRecurringStatus(recurringStatus, new IStatusManagerCallback() {
                        @Override
                        public void onComplete(StatusManagerRequest request, StatusManagerError error) {
                            // The progress dialog is hidden before branching, so it closes on
                            // every outcome.
                            dialogProgress.hide();

                            if (error == StatusManagerError.NONE) {
                                // The list view is rebuilt from the manager, so the new event
                                // appears only if the manager has already added it to its
                                // recurring list.
                                updateViewLayout(VIEW_MODE.STATUS_WORKING_LIST);

                                // 일정상태 감지기 동작시키기
                                ListenStatusService.startListenStatusService(ListenApp.instance().context());

                                GAUtils.sendEventToGA(getActivity(), "Status", "Recurring", "Create", null, null);

                                // After starting the status service, a local broadcast asks it to
                                // run the recurring-event checker so the new schedule is watched.
                                activateRecurringEventChecker();

                            } else if (error == StatusManagerError.ALREADY_REGISTERED) {
                                // The manager reported a conflicting registration; the form stays
                                // open so the user can adjust it.
                                RNAlertDialog.Builder builder = new RNAlertDialog.Builder(getActivity());
                                builder.setTitle(R.string.recurring_error_registered_title);
                                builder.setMessage(R.string.recurring_error_registered_msg);
                                builder.setPositiveButton(R.string.common_btn_ok_title, null);
                                builder.show();

                            } else if (error == StatusManagerError.INVALID_TOKEN) {
                                // The same error mapping appears in every manager callback of this
                                // fragment: an invalid token opens the token-expired dialog, and
                                // an invalid subscription opens the suspended-customer screen.
                                DialogTokenExpire.show(getActivity());
                            } else if (error == StatusManagerError.INVALID_SUBSCRIPTION_STATUS) {
                                ExceptionCasesActivity.suspendedCustomerException(getActivity());
                            } else {
                                // Any other error shows a generic dialog carrying the error's
                                // name.
                                DialogGenericError.show(getActivity(), error.toString());
                            }
                        }
                    });
                }
            }
        });

        Button btnAddNewRecurringEvent = (Button) contentView.findViewById(R.id.btnAddNewRecurringEvent);
        btnAddNewRecurringEvent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The add mode shows the form without the settings block and clears any previous
                // input through resetInputValues.
                updateViewLayout(VIEW_MODE.RECURRING_EVENT_ADD);
            }
        });

        View llStatusRecurringTitleBar = contentView.findViewById(R.id.llStatusRecurringTitleBar);
        llStatusRecurringTitleBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // button_status_setting
                StatusSettingFragmentActivity.showStatusSettingActivity(getActivity(), 2);
            }
        });

        // The now-playing panel is shown only in STATUS_WORKING mode; its contents are drawn by
        // UiUtils.drawStatusWorkingView.
        View viewNowPlayingStatus = mRootView.findViewById(R.id.nowPlayingStatus);

        ImageView ivStatusSettingIcon = (ImageView) viewNowPlayingStatus.findViewById(R.id.ivStatusSettingIcon);
        ivStatusSettingIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });

        Button btnStatusStopNow = (Button) viewNowPlayingStatus.findViewById(R.id.btnStatusStopNow);
        btnStatusStopNow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Audio 중지
                SimpleMediaPayer.stop();

                final IStatusManager statusManager = ListenApp.instance().statusManager();
                if (statusManager == null) {
                    return;
                }

                // Show progress dialog
                final DialogProgress dialogProgress = DialogProgress.createAndShowDialogWithMessage(
                        getActivity(), R.string.common_indicator_please_wait_msg);

                // 현재 상태 해제
                statusManager.deactivateStatus(new IStatusManagerCallback() {
                    @Override
                    public void onComplete(StatusManagerRequest request, StatusManagerError error) {
                        // The callback acts only when the request is DEACTIVATE_STATUS; for any
                        // other request type it does nothing, including hiding the dialog.
                        if (request == StatusManagerRequest.DEACTIVATE_STATUS) {
                            // Hide progress dialog
                            dialogProgress.hide();

                            if (error == StatusManagerError.NONE) {
                                // On success the ongoing notification is removed, a toast confirms
                                // the stop, and the screen falls back to the registered list.
                                NotificationOnGoing.cancel();

                                Toast.makeText(getActivity(), R.string.status_popup_stop_toast, Toast.LENGTH_SHORT).show();

                                updateViewLayout(VIEW_MODE.STATUS_WORKING_LIST);

                                GAUtils.sendEventToGA(getActivity(), "Status", "Recurring", "Stop", null, null);

                            } else if (error == StatusManagerError.INVALID_TOKEN) {
                                DialogTokenExpire.show(getActivity());
                            } else if (error == StatusManagerError.INVALID_SUBSCRIPTION_STATUS) {
                                ExceptionCasesActivity.suspendedCustomerException(getActivity());
                            } else {
                                DialogGenericError.show(getActivity(), error.toString());
                            }
                        }
                    }
                });
            }
        });
    }

    /**
     * Sends a START command for the recurring-event checker category through
     * LocalBroadcastManager. Only receivers registered with the local manager in this process
     * receive it.
     */
    private void activateRecurringEventChecker() {
        Intent intent = new Intent("com.realnetworks.listen.services.status.ACTION_COMMAND");
        intent.putExtra("extra_category", StatusConstants.CATEGORY.RECURRING_EVENT_CHECKER);
        intent.putExtra("extra_command", StatusConstants.COMMAND.START);
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
    }

    /**
     * Loads the recurring status categories from the store asynchronously and shows them in a
     * picker dialog. On Select, the off/on panels and the preview controls are updated for the
     * tapped tone.
     */
    private void showStatusListPopup(final ViewGroup llSelectStatusBtnOff, final ViewGroup llSelectStatusBtnOn) {
        // Without a store the popup is not shown, and the panels keep their current state.
        IStore store = ListenApp.instance().store();
        if (store == null)
            return;

        // Show progress dialog
        final DialogProgress dialogProgress = DialogProgress.createAndShowDialogWithMessage(getActivity(), R.string.common_indicator_please_wait_msg);

        store.getStatusCategoryList(StatusCategory.StatusRecurring, new IStoreResultCallback<IStatusList>() {
            @Override
            public void onComplete(StoreRequest request, StoreError error, final IStatusList data) {
                // Hidden before the error check, so a failed load only closes the progress dialog;
                // no error message is shown.
                dialogProgress.hide();

                if (error == StoreError.NONE) {
                    final SetExpandableToneListAdapter sideStatusListAdapter = new SetExpandableToneListAdapter(getActivity(), data);
                    View contentView = getActivity().getLayoutInflater().inflate(R.layout.layout_status_list_view, null);
                    ExpandableListView listView = (ExpandableListView) contentView.findViewById(R.id.lvStatus);
                    listView.setAdapter(sideStatusListAdapter);
                    // Every group is expanded up front so all tones are visible without further
                    // taps. With 3 categories, groups 0, 1 and 2 are expanded.
                    for (int i = 0; i < sideStatusListAdapter.getGroupCount(); i++)
                        listView.expandGroup(i);

                    sideStatusListAdapter.setToneListListener(new SetExpandableToneListAdapter.ToneListListener() {
                        @Override
                        public void onClick(int group, int pos, IRbt rbt) {
                            // Redrawn so the adapter can mark the newly tapped tone.
                            sideStatusListAdapter.notifyDataSetChanged();
                            // The tone type follows the tapped tone's RbtType: Music becomes
                            // MUSIC, Ugc becomes UGC, and Status or any other type stays STATUS.
                            ToneType tpye = ToneType.STATUS;
                            if (rbt.getType() == RbtType.Music) {
                                tpye = ToneType.MUSIC;
                            } else if (rbt.getType() == RbtType.Status) {
                                tpye = ToneType.STATUS;
                            } else if (rbt.getType() == RbtType.Ugc) {
                                tpye = ToneType.UGC;
                            }
                            // The choice is stored as soon as a tone is tapped, before the Select
                            // button is pressed; this is why the Cancel button has to clear it
                            // again.
                            mSelectedStatus = Status.create(rbt, tpye, 30, true);
                        }
                    });

                    RNAlertDialog.Builder builder = new RNAlertDialog.Builder(getActivity());
                    builder.setTitle(R.string.please_status_popup_title);
                    builder.setView(contentView,
                            UiUtils.dipsToPixels(getActivity(), 0), UiUtils.dipsToPixels(getActivity(), 0),
                            UiUtils.dipsToPixels(getActivity(), 0), UiUtils.dipsToPixels(getActivity(), 10));
                    builder.setPositiveButton(R.string.common_btn_select_title, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // 일정상태 감지기 동작시키기
                            ListenStatusService.startListenStatusService(ListenApp.instance().context());

                            // A selection counts only when it has a tone with a non-empty id.
                            // Otherwise the placeholder panel stays visible, even though the
                            // service was already started above.
                            if (mSelectedStatus == null || mSelectedStatus.getRbt() == null || TextUtils.isEmpty(mSelectedStatus.getRbt().getId())) {
                                llSelectStatusBtnOff.setVisibility(View.VISIBLE);
                                llSelectStatusBtnOn.setVisibility(View.GONE);
                            } else {
                                // A valid tone switches to the on panel and fills it with that
                                // tone's image, title and artist.
                                llSelectStatusBtnOff.setVisibility(View.GONE);
                                llSelectStatusBtnOn.setVisibility(View.VISIBLE);

                                final IRbt rbt = mSelectedStatus.getRbt();

                                final ImageView ivThumbnail = (ImageView) llSelectStatusBtnOn.findViewById(R.id.ivThumbnail);
                                TextView tvTitle = (TextView) llSelectStatusBtnOn.findViewById(R.id.tvTitle);
                                final TextView tvArtist = (TextView) llSelectStatusBtnOn.findViewById(R.id.tvArtist);
                                // User-recorded tones show a fixed recording icon and no artist
                                // line; other tones load their album image and artist.
                                if (rbt.getType() == RbtType.Ugc) {
                                    ivThumbnail.setImageResource(R.drawable.icon_status_rec);
                                    tvArtist.setVisibility(View.GONE);
                                } else {
                                    rbt.drawAlbumImage(ivThumbnail, false);
                                    tvArtist.setVisibility(View.VISIBLE);
                                    tvArtist.setText(rbt.getArtist());
                                }
                                tvTitle.setText(rbt.getTitle());

                                // A fresh controller is created on every Select, and the play
                                // button's listener is replaced with one bound to this tone's
                                // audio URL and id.
                                final SimpleMediaPlayerUiController mSimpleMediaPlayerUiController = new SimpleMediaPlayerUiController();

                                final ToggleButton btnAudioPlay = (ToggleButton) llSelectStatusBtnOn.findViewById(R.id.btnAudioPlay);
                                final IndicatorView ivIndicator = (IndicatorView) llSelectStatusBtnOn.findViewById(R.id.ivIndicator);
                                btnAudioPlay.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        mSimpleMediaPlayerUiController.setOnPlayButtonClickListener(rbt.getAudioUrl(), rbt.getId(), btnAudioPlay, ivIndicator);
                                    }
                                });
                            }
                        }
                    });
                    // Cancel drops the tapped choice and shows the placeholder again, so the Done
                    // button sees no tone.
                    builder.setNegativeButton(R.string.common_btn_cancel_title, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            mSelectedStatus = null;

                            llSelectStatusBtnOff.setVisibility(View.VISIBLE);
                            llSelectStatusBtnOn.setVisibility(View.GONE);
                        }
                    });
                    builder.show();
                }
            }
        });
    }

    /**
     * Sets panel visibility for the mode, then does mode-specific work: the two form modes reset
     * their input, list mode rebuilds the list, and STATUS_WORKING draws the running status.
     */
    private void updateViewLayout(VIEW_MODE mode) {
        // A null mode is treated as INFO.
        if (mode == null)
            mode = VIEW_MODE.INFO;

        View viewNowPlayingStatus = mRootView.findViewById(R.id.nowPlayingStatus);
        ViewGroup rlStatusRecurringInfo = (ViewGroup) mRootView.findViewById(R.id.rlStatusRecurringInfo);
        ViewGroup svRecurringEvent = (ViewGroup) mRootView.findViewById(R.id.svRecurringEvent);
        ViewGroup llSettingRecurring = (ViewGroup) mRootView.findViewById(R.id.llSettingRecurring);
        ViewGroup rlStatusRecurringList = (ViewGroup) mRootView.findViewById(R.id.rlStatusRecurringList);

        // The settings block's visibility is changed only by the two form modes; the other modes
        // hide its enclosing form panel instead.
        switch (mode) {
            case STATUS_WORKING_LIST:
                viewNowPlayingStatus.setVisibility(View.GONE);
                rlStatusRecurringInfo.setVisibility(View.GONE);
                svRecurringEvent.setVisibility(View.GONE);
                rlStatusRecurringList.setVisibility(View.VISIBLE);
                break;

            case RECURRING_EVENT:
                viewNowPlayingStatus.setVisibility(View.GONE);
                rlStatusRecurringInfo.setVisibility(View.GONE);
                svRecurringEvent.setVisibility(View.VISIBLE);
                llSettingRecurring.setVisibility(View.VISIBLE);
                rlStatusRecurringList.setVisibility(View.GONE);
                break;

            case RECURRING_EVENT_ADD:
                viewNowPlayingStatus.setVisibility(View.GONE);
                rlStatusRecurringInfo.setVisibility(View.GONE);
                svRecurringEvent.setVisibility(View.VISIBLE);
                llSettingRecurring.setVisibility(View.GONE);
                rlStatusRecurringList.setVisibility(View.GONE);
                break;

            case STATUS_WORKING:
                viewNowPlayingStatus.setVisibility(View.VISIBLE);
                rlStatusRecurringInfo.setVisibility(View.GONE);
                svRecurringEvent.setVisibility(View.GONE);
                rlStatusRecurringList.setVisibility(View.GONE);
                break;

            default:
                viewNowPlayingStatus.setVisibility(View.GONE);
                rlStatusRecurringInfo.setVisibility(View.VISIBLE);
                svRecurringEvent.setVisibility(View.GONE);
                rlStatusRecurringList.setVisibility(View.GONE);
                break;
        }

        // Both form modes start from empty input, which also clears mSelectedStatus.
        if (mode == VIEW_MODE.RECURRING_EVENT) {
            resetInputValues();
        } else if (mode == VIEW_MODE.RECURRING_EVENT_ADD) {
            resetInputValues();
        } else if (mode == VIEW_MODE.STATUS_WORKING_LIST) {

            // 등록된 일정을 보여줌
            IStatusManager statusManager = ListenApp.instance().statusManager();

            ImageView ivRingerMode = (ImageView) rlStatusRecurringList.findViewById(R.id.ivRingerMode);
            // A missing ringer mode falls back to the app default. The switch below sets an icon
            // for Vibrate, Silent and Sound; any other value leaves the icon as it was.
            RingerMode ringerMode = statusManager.getRingerMode(StatusType.Recurring);
            if (ringerMode == null) {
                ringerMode = ListenAppConfig.Setting.DEFAULT_RINGER_MODE;
            }
            switch (ringerMode) {
                case Vibrate:
                    ivRingerMode.setImageResource(R.drawable.icon_calendar_vibration);
                    break;
                case Silent:
                    ivRingerMode.setImageResource(R.drawable.icon_calendar_mute);
                    break;
                case Sound:
                    ivRingerMode.setImageResource(R.drawable.icon_calendar_ring);
                    break;
            }

            ImageView ivSms = (ImageView) rlStatusRecurringList.findViewById(R.id.ivSms);
            // The two icons are shown or hidden by the manager's Recurring flags
            // isEnabledAutoSmsReply and isEnabledAutoSmsResponse.
            if (statusManager.isEnabledAutoSmsReply(StatusType.Recurring)) {
                ivSms.setVisibility(View.VISIBLE);
            } else {
                ivSms.setVisibility(View.GONE);
            }

            ImageView ivCall = (ImageView) rlStatusRecurringList.findViewById(R.id.ivCall);
            if (statusManager.isEnabledAutoSmsResponse(StatusType.Recurring)) {
                ivCall.setVisibility(View.VISIBLE);
            } else {
                ivCall.setVisibility(View.GONE);
            }

            IRecurringStatusList statusList = statusManager.getRecurringStatusList();
            // A null list leaves the list panel visible with its previous adapter and height.
            if (statusList == null) {
                return;
            }

            // A new adapter is built on every refresh, so edits and deletions made through the
            // manager appear after the next call in this mode.
            ActivatedStatusListAdapter todayRecurringStatusAdapter = new ActivatedStatusListAdapter(getActivity(), statusList);

            ListView todayRecurringStatus = (ListView) rlStatusRecurringList.findViewById(R.id.llRecurringStatusList);
            todayRecurringStatus.setAdapter(todayRecurringStatusAdapter);

            Button btnAddNewRecurringEvent = (Button) mRootView.findViewById(R.id.btnAddNewRecurringEvent);

            // The ListView's count equals the number of registered events. An empty list recurses
            // into INFO, which happens for example after the last event is deleted.
            if (todayRecurringStatus.getCount() == 0) {
                updateViewLayout(VIEW_MODE.INFO);
            } else if (todayRecurringStatus.getCount() >= 5) {
                // No more events can be added once 5 are registered
                btnAddNewRecurringEvent.setVisibility(View.GONE);
            } else {
                btnAddNewRecurringEvent.setVisibility(View.VISIBLE);
            }

            // The list is sized to show every row without scrolling: 145 dp per event plus an 8 dp
            // gap between rows. For 3 events that is 3*145 + 2*8 = 451 dp, converted to pixels.
            int appendHeight = UiUtils.dipsToPixels(getActivity(),
                    statusList.getStatusCount() * 145
                            + (statusList.getStatusCount() - 1) * 8);
            todayRecurringStatus.getLayoutParams().height = appendHeight;
        } else if (mode == VIEW_MODE.STATUS_WORKING) {
            // mActiveStatus was set by onResume or onActiveStatusChanged just before this mode was
            // chosen.
            UiUtils.drawStatusWorkingView(getActivity(), viewNowPlayingStatus, mActiveStatus);
        }
    }

    /**
     * Clears the creation form: drops the chosen tone, resets the date and time layout, rewires
     * its two time pickers, and shows the placeholder tone panel. It runs on every entry into
     * either form mode.
     */
    private void resetInputValues() {
        UiUtils.log("RECURRING", "resetInputValues()");

        // Guards against running before the view has been inflated.
        if (mRootView==null){
            return;
        }

        mSelectedStatus = null;

        final ViewGroup llSelectStatusBtnOff = (ViewGroup) mRootView.findViewById(R.id.llSelectStatusBtnOff);
        final ViewGroup llSelectStatusBtnOn = (ViewGroup) mRootView.findViewById(R.id.llSelectStatusBtnOn);

        final RecurringDateTimeLayout v = (RecurringDateTimeLayout) mRootView.findViewById(R.id.recurringDateTimeLayout);

        // Information view
        v.resetView();

        // DateTime
        final RecurringDateTime recurringDateTime = v.getDateTime();
        // The first listener edits the start time and the second the end time. Both pickers open
        // at the values held by the RecurringDateTime fetched just above.
        v.setTimeClickListeners(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        UiUtils.showRecurringTimePopup(getActivity(),
                                recurringDateTime.getStartHour(), recurringDateTime.getStartMin(),
                                new UiUtils.OnSetListener() {
                                    @Override
                                    public void setTime(int hour, int min) {
                                        // The layout is looked up again through mRootView instead
                                        // of being captured from the enclosing method.
                                        RecurringDateTimeLayout v = (RecurringDateTimeLayout) mRootView.findViewById(R.id.recurringDateTimeLayout);
                                        v.setStartTime(hour, min);

                                        // An end time still at 0:00 is treated as not yet set and
                                        // is given the new start time. Example: choosing a start
                                        // of 9:30 while the end is 0:00 sets the end to 9:30 as
                                        // well.
                                        if (recurringDateTime.getEndHour() == 0 && recurringDateTime.getEndMin() == 0) {
                                            v.setEndTime(hour, min, false);
                                        }
                                    }
                                });
                    }
                },
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        UiUtils.showRecurringTimePopup(getActivity(),
                                recurringDateTime.getEndHour(), recurringDateTime.getEndMin(),
                                new UiUtils.OnSetListener() {
                                    @Override
                                    public void setTime(int hour, int min) {
                                        RecurringDateTimeLayout v = (RecurringDateTimeLayout) mRootView.findViewById(R.id.recurringDateTimeLayout);
                                        v.setEndTime(hour, min);
                                    }
                                });
                    }
                });

        // Activate button visibility
        llSelectStatusBtnOff.setVisibility(View.VISIBLE);
        // Shows the placeholder tone panel to match the null selection set above.
        llSelectStatusBtnOn.setVisibility(View.GONE);
    }


    /**
     * Asks for confirmation, then deletes the event through the manager. On success the list is
     * rebuilt, which falls back to INFO when the deleted event was the last one.
     */
    private void listDeletePopup(final IStatusManager statusManager, final IRecurringStatus recurringStatus) {
        RNAlertDialog.Builder builder = new RNAlertDialog.Builder(getActivity());
        builder.setTitle(R.string.delete_recurring_status_popup_title);
        builder.setMessage(R.string.delete_recurring_status_popup_message);
        builder.setPositiveButton(R.string.common_popup_btn_yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

                // Show progress dialog
                final DialogProgress dialogProgress = DialogProgress.createAndShowDialogWithMessage(getActivity(), R.string.common_indicator_please_wait_msg);

                // Delete list
                statusManager.deleteRecurringStatus(recurringStatus, new IStatusManagerCallback() {

                    // The progress dialog is hidden first, so it closes whatever the outcome.
                    @Override
                    public void onComplete(StatusManagerRequest request,
                                           StatusManagerError error) {
                        // Hide progress dialog
                        dialogProgress.hide();

                        if (error == StatusManagerError.NONE) {
                            updateViewLayout(VIEW_MODE.STATUS_WORKING_LIST);

                            GAUtils.sendEventToGA(getActivity(), "Status", "Recurring", "Remove", null, null);

                        } else if (error == StatusManagerError.INVALID_TOKEN) {
                            DialogTokenExpire.show(getActivity());
                        } else if (error == StatusManagerError.INVALID_SUBSCRIPTION_STATUS) {
                            ExceptionCasesActivity.suspendedCustomerException(getActivity());
                        } else {
                            DialogGenericError.show(getActivity(), error.toString());
                        }
                    }
                });
            }
        });
        // Cancel only closes the dialog; nothing is changed.
        builder.setNegativeButton(R.string.common_btn_cancel_title, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
            }
        });
        builder.show();
    }

    /**
     * Row adapter for the registered events. Each row shows the tone, the selected weekdays and
     * the time, with preview, delete, change-tone and change-time actions.
     */
    private class ActivatedStatusListAdapter extends BaseAdapter {
        private Context mCtx;
        private LayoutInflater mInflater;
        private int mLayout = R.layout.layout_status_recurring_list_item;
        private IRecurringStatusList recurringStatuses;
        /**
         * Tracks preview playback per row position so that recycled rows show the right play and
         * indicator state.
         */
        private SimpleMediaPlayerUiController mSimpleMediaPlayerUiController;

        //Constructor to initialize values
        public ActivatedStatusListAdapter(Context context, IRecurringStatusList statuses) {
            // Copy values
            mCtx = context;

            // Cache the LayoutInflate to avoid asking for a new one each time.
            mInflater = (LayoutInflater) mCtx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            recurringStatuses = statuses;
            // When the controller reports a change, the list is redrawn so the toggles and
            // indicators match the playback state.
            mSimpleMediaPlayerUiController = new SimpleMediaPlayerUiController(new SimpleMediaPlayerUiController.OnDataChanged() {
                @Override
                public void onDataChanged() {
                    notifyDataSetChanged();
                }
            });
        }

        // Returns number of items currently available in Data item list.
        @Override
        public int getCount() {
            // Reads the live count from the list given at construction; no copy is made.
            return recurringStatuses.getStatusCount();
        }

        @Override
        public Object getItem(int arg0) {
            // Get item by position
            return recurringStatuses.getStatus(arg0);
        }

        @Override
        public long getItemId(int position) {
            // Positions double as ids because rows have no stable identifier.
            return position;
        }

        @Override
        public View getView(final int position, View view, ViewGroup parent) {
            // Recycled row views are reused, so every field and listener below is rebound for the
            // current position.
            if (view == null) {
                view = mInflater.inflate(mLayout, parent, false);
            }

            final IRecurringStatus status = recurringStatuses.getStatus(position);

            // Thumbnail
            ImageView ivThumbnail = (ImageView) view.findViewById(R.id.ivThumbnail);
            ivThumbnail.setDrawingCacheEnabled(false);
            status.drawImage(ivThumbnail, false);

            // Title
            TextView tvTitle = (TextView) view.findViewById(R.id.tvTitle);
            tvTitle.setText(status.getRbt().getTitle());

            TextView tvArtist = (TextView) view.findViewById(R.id.tvArtist);
            // A null artist hides the artist line.
            if (status.getRbt().getArtist() != null) {
                tvArtist.setText(status.getRbt().getArtist());
                tvArtist.setVisibility(View.VISIBLE);
            } else {
                tvArtist.setVisibility(View.GONE);
            }

            // Audio play button
            final ToggleButton btnAudioPlay = (ToggleButton) view.findViewById(R.id.btnAudioPlay);
            final IndicatorView ivIndicator = (IndicatorView) view.findViewById(R.id.ivIndicator);
            // Registers this row's audio before its state is queried; the toggle and indicator
            // state below come from the controller, keyed by position.
            mSimpleMediaPlayerUiController.setAudioUrl(position, status.getRbt().getAudioUrl(), status.getRbt().getId());
            btnAudioPlay.setChecked(mSimpleMediaPlayerUiController.isPlayButtonEnabled(position));
            ivIndicator.setEnabled(mSimpleMediaPlayerUiController.isIndicatorEnabled(position));

            btnAudioPlay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    GAUtils.sendEventToGA(mCtx, "Status", "Status", "PreListen", null, null);
                    // The controller starts or stops preview for this position and then reports
                    // back through onDataChanged.
                    mSimpleMediaPlayerUiController.setOnPlayButtonClickListener(position, btnAudioPlay);
                }
            });

            // Keep the position on the row view
            view.setTag(position);

            // Delete recurring list
            ImageView ivDeleteCalendar = (ImageView) view.findViewById(R.id.ivDeleteCalendar);
            // Handlers are reassigned on each bind so a recycled row acts on the status at its
            // current position, not on the one it showed before.
            ivDeleteCalendar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    IStatusManager statusManager = ListenApp.instance().statusManager();
                    if (statusManager == null) {
                        return;
                    }
                    // The manager is re-read at click time and passed on to the confirmation
                    // popup.
                    listDeletePopup(statusManager, status);
                }
            });

            // Status recurring title
            View llRecurringStatusTitle = view.findViewById(R.id.llRecurringStatusTitle);
            llRecurringStatusTitle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showPopupChangeStatus(status);
                }
            });

            // Status recurring time
            View rlStatusRecurringTime = view.findViewById(R.id.rlDate);
            rlStatusRecurringTime.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The change-time popup is given status.clone() rather than the row's own
                    // object.
                    showPopupChangeTime(status.clone());
                }
            });

            final RecurringDateTime dateTime = status.getDateTime();

            // Draw week day
            View v = view.findViewById(R.id.tvWeekDaySun);
            // Each weekday label is marked selected when its day is set in the schedule's days
            // map, so a Mon-Wed-Fri schedule highlights exactly those three labels.
            if (dateTime.days.get(RecurringDateTime.DAY.SUN)) v.setSelected(true);
            else v.setSelected(false);
            v = view.findViewById(R.id.tvWeekDayMon);
            if (dateTime.days.get(RecurringDateTime.DAY.MON)) v.setSelected(true);
            else v.setSelected(false);
            v = view.findViewById(R.id.tvWeekDayTue);
            if (dateTime.days.get(RecurringDateTime.DAY.TUE)) v.setSelected(true);
            else v.setSelected(false);
            v = view.findViewById(R.id.tvWeekDayWed);
            if (dateTime.days.get(RecurringDateTime.DAY.WED)) v.setSelected(true);
            else v.setSelected(false);
            v = view.findViewById(R.id.tvWeekDayThu);
            if (dateTime.days.get(RecurringDateTime.DAY.THU)) v.setSelected(true);
            else v.setSelected(false);
            v = view.findViewById(R.id.tvWeekDayFri);
            if (dateTime.days.get(RecurringDateTime.DAY.FRI)) v.setSelected(true);
            else v.setSelected(false);
            v = view.findViewById(R.id.tvWeekDaySat);
            if (dateTime.days.get(RecurringDateTime.DAY.SAT)) v.setSelected(true);
            else v.setSelected(false);

            // Draw time
            TextView tvTime = (TextView) view.findViewById(R.id.tvTime);
            // All-day schedules show a fixed label instead of a start and end time.
            if (dateTime.isAllDay) {
                tvTime.setText(R.string.recurring_btn_all_day);
            } else {
                tvTime.setText(dateTime.getStartAndEndDate());
            }

            return view;
        }
    }

    /**
     * Plain list adapter for statuses from an IStatusList, with the same preview support as above.
     * Clicking a row selects it into mSelectedStatus and highlights it.
     */
    private class StatusListAdapter extends BaseAdapter {

        private Context mCtx;
        private LayoutInflater mInflater;
        private int mLayout = R.layout.layout_side_status_list_item;
        private IStatusList mStatusList;
        private SimpleMediaPlayerUiController mSimpleMediaPlayerUiController;

        //Constructor to initialize values
        public StatusListAdapter(Context context, IStatusList statusList) {
            // Copy values
            mCtx = context;

            // Cache the LayoutInflate to avoid asking for a new one each time.
            mInflater = (LayoutInflater) mCtx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            mStatusList = statusList;
            mSimpleMediaPlayerUiController = new SimpleMediaPlayerUiController(new SimpleMediaPlayerUiController.OnDataChanged() {
                @Override
                public void onDataChanged() {
                    notifyDataSetChanged();
                }
            });
        }

        // Returns number of items currently available in Data item list.
        @Override
        public int getCount() {
            return mStatusList.getStatusCount();
        }

        @Override
        public Object getItem(int arg0) {
            // Get item by position
            return mStatusList.getStatus(arg0);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View view, ViewGroup parent) {
            if (view == null) {
                view = mInflater.inflate(mLayout, parent, false);
            }

            // Get data item
            final IStatus status = mStatusList.getStatus(position);

            // The row matching the current selection, compared with isEqual, gets a highlight
            // background; every other row is reset to plain white, so recycled rows do not keep an
            // old highlight.
            if (mSelectedStatus != null && status.isEqual(mSelectedStatus)) {
                view.setBackgroundColor(Color.argb(0xFF, 0xD3, 0xEF, 0xED));
            } else {
                view.setBackgroundColor(Color.argb(0xFF, 0xFF, 0xFF, 0xFF));
            }

            // Thumbnail
            ImageView ivThumbnail = (ImageView) view.findViewById(R.id.ivThumbnail);
            ivThumbnail.setDrawingCacheEnabled(false);
            status.drawImage(ivThumbnail, false);

            // Title
            TextView tvTitle = (TextView) view.findViewById(R.id.tvTitle);
            tvTitle.setText(status.getRbt().getTitle());

            TextView tvArtist = (TextView) view.findViewById(R.id.tvArtist);
            if (status.getRbt().getArtist() != null) {
                tvArtist.setText(status.getRbt().getArtist());
                tvArtist.setVisibility(View.VISIBLE);
            } else {
                // The text is cleared as well as hidden, so a recycled row does not keep the
                // previous artist.
                tvArtist.setText("");
                tvArtist.setVisibility(View.GONE);
            }

            // Audio play button
            final ToggleButton btnAudioPlay = (ToggleButton) view.findViewById(R.id.btnAudioPlay);
            final IndicatorView ivIndicator = (IndicatorView) view.findViewById(R.id.ivIndicator);
            mSimpleMediaPlayerUiController.setAudioUrl(position, status.getRbt().getAudioUrl(), status.getRbt().getId());
            btnAudioPlay.setChecked(mSimpleMediaPlayerUiController.isPlayButtonEnabled(position));
            ivIndicator.setEnabled(mSimpleMediaPlayerUiController.isIndicatorEnabled(position));

            btnAudioPlay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    GAUtils.sendEventToGA(mCtx, "Status", "Status", "PreListen", null, null);
                    mSimpleMediaPlayerUiController.setOnPlayButtonClickListener(position, btnAudioPlay);
                }
            });

            // Keep the position on the row so the click handler can find the status
            view.setTag(position);

            // The click handler reads the position back from the row's tag. The tag holds an
            // Integer, so parsing its string form recovers that position.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int pos = Integer.parseInt(view.getTag().toString());
                    IStatus status = mStatusList.getStatus(pos);

                    // Storing the selection here feeds both the highlight above and the Done
                    // button of the creation form.
                    mSelectedStatus = status;

                    // Redraws all rows so the old highlight is cleared and the new one drawn.
                    StatusListAdapter.this.notifyDataSetChanged();
                }
            });
            return view;
        }
    }

    ///////////////////////////////////////////////////////////////////////
    // Pick a new status for a registered recurring event
    ///////////////////////////////////////////////////////////////////////
    private void showPopupChangeStatus(final IRecurringStatus recurringStatus) {
        // Without a store no popup opens, and the row keeps its tone.
        IStore store = ListenApp.instance().store();
        if (store == null) {
            return;
        }

        // Show progress dialog
        final DialogProgress dialogProgress = DialogProgress.createAndShowDialogWithMessage(getActivity(), R.string.common_indicator_please_wait_msg);

        // Uses the same category fetch and picker layout as showStatusListPopup, but the result
        // updates an existing event instead of the creation form.
        store.getStatusCategoryList(StatusCategory.StatusRecurring, new IStoreResultCallback<IStatusList>() {
            @Override
            public void onComplete(StoreRequest request, StoreError error, final IStatusList data) {
                // A failed load only closes the progress dialog.
                dialogProgress.hide();

                if (error == StoreError.NONE) {
                    final SetExpandableToneListAdapter sideStatusListAdapter = new SetExpandableToneListAdapter(getActivity(), data);
                    View contentView = getActivity().getLayoutInflater().inflate(R.layout.layout_status_list_view, null);
                    ExpandableListView listView = (ExpandableListView) contentView.findViewById(R.id.lvStatus);
                    listView.setAdapter(sideStatusListAdapter);
                    for (int i = 0; i < sideStatusListAdapter.getGroupCount(); i++)
                        listView.expandGroup(i);

                    sideStatusListAdapter.setToneListListener(new SetExpandableToneListAdapter.ToneListListener() {
                        @Override
                        public void onClick(int group, int pos, IRbt rbt) {
                            sideStatusListAdapter.notifyDataSetChanged();
                            // Unlike the creation picker, every tapped tone is wrapped here with
                            // ToneType.STATUS, whatever its RbtType.
                            IStatus status = Status.create(rbt, ToneType.STATUS, 30, true);
                            mSelectedStatus = status;
                        }
                    });

                    RNAlertDialog.Builder builder = new RNAlertDialog.Builder(getActivity());
                    builder.setTitle(R.string.please_status_popup_title);
                    builder.setView(contentView,
                            UiUtils.dipsToPixels(getActivity(), 0), UiUtils.dipsToPixels(getActivity(), 0),
                            UiUtils.dipsToPixels(getActivity(), 0), UiUtils.dipsToPixels(getActivity(), 10));
                    builder.setPositiveButton(R.string.common_btn_select_title, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // An incomplete selection (no tone, or a tone with an empty id) is
                            // discarded and nothing is sent to the manager.
                            if (mSelectedStatus == null || mSelectedStatus.getRbt() == null || TextUtils.isEmpty(mSelectedStatus.getRbt().getId())) {
                                mSelectedStatus = null;
                            } else {
                                IStatusManager statusManager = ListenApp.instance().statusManager();
                                if (statusManager == null) {
                                    return;
                                }

                                // The tone is swapped onto the event before the update is sent,
                                // and the previous one is kept so it can be restored.
                                final IRbt previousRbt = recurringStatus.getRbt();
                                recurringStatus.setRbt(mSelectedStatus.getRbt());
                                statusManager.updateRecurringStatus(recurringStatus, new IStatusManagerCallback() {
                                    @Override
                                    public void onComplete(StatusManagerRequest request, StatusManagerError error) {
                                        // On any failure the event object gets its previous tone
                                        // back, so it does not keep a tone the manager rejected.
                                        if (error != StatusManagerError.NONE) {
                                            recurringStatus.setRbt(previousRbt);
                                        }
                                        // On success the list is rebuilt, the status service is
                                        // started, and the recurring-event checker is asked to
                                        // start, as after creation.
                                        if (error == StatusManagerError.NONE) {
                                            updateViewLayout(VIEW_MODE.STATUS_WORKING_LIST);

                                            // 일정상태 감지기 동작시키기
                                            ListenStatusService.startListenStatusService(ListenApp.instance().context());

                                            GAUtils.sendEventToGA(getActivity(), "Status", "Recurring", "UpdateStatusRbt", null, null);

                                            // mSelectedStatus keeps the chosen tone after this
                                            // update; the next entry into a form mode clears it
                                            // through resetInputValues.
                                            activateRecurringEventChecker();

                                        } else if (error == StatusManagerError.ALREADY_REGISTERED) {
                                            RNAlertDialog.Builder builder = new RNAlertDialog.Builder(getActivity());
                                            builder.setTitle(R.string.recurring_error_registered_title);
                                            builder.setMessage(R.string.recurring_error_registered_msg);
                                            builder.setPositiveButton(R.string.common_btn_ok_title, null);
                                            builder.show();

                                        } else if (error == StatusManagerError.INVALID_TOKEN) {
                                            DialogTokenExpire.show(getActivity());
                                        } else if (error == StatusManagerError.INVALID_SUBSCRIPTION_STATUS) {
                                            ExceptionCasesActivity.suspendedCustomerException(getActivity());
                                        } else {
                                            DialogGenericError.show(getActivity(), error.toString());
                                        }
                                    }
                                });
                            }
                        }
                    });
                    // Cancel discards the tapped tone without touching the event.
                    builder.setNegativeButton(R.string.common_btn_cancel_title, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            mSelectedStatus = null;
                        }
                    });
                    builder.show();
                }
            }
        });
    }

    ///////////////////////////////////////////////////////////////////////
    // Change the days and time of a registered recurring event
    ///////////////////////////////////////////////////////////////////////
    private void showPopupChangeTime(final IRecurringStatus recurringStatus) {
        // Nothing is shown when there is no manager; the Done handler below checks the manager
        // again when it is pressed.
        if (ListenApp.instance().statusManager() == null) {
            return;
        }

        // Setting Start Time, End Time, Days

        final RecurringDateTimeLayout recurringDateTimeLayout = new RecurringDateTimeLayout(getActivity(), R.layout.layout_recurring_time_setting_popup);
        recurringDateTimeLayout.setDateTime(recurringStatus.getDateTime());

        recurringDateTimeLayout.setTimeClickListeners(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // These pickers open at the start and end stored on the event passed in,
                        // not at values already edited in this popup.
                        UiUtils.showRecurringTimePopup(getActivity(),
                                recurringStatus.getStartHour(), recurringStatus.getStartMin(),
                                new UiUtils.OnSetListener() {
                                    @Override
                                    public void setTime(int hour, int min) {
                                        // Only the popup's layout is changed here; the event
                                        // itself receives the new date and time after a successful
                                        // update.
                                        recurringDateTimeLayout.setStartTime(hour, min);
                                    }
                                });
                    }
                },
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        UiUtils.showRecurringTimePopup(getActivity(),
                                recurringStatus.getEndHour(), recurringStatus.getEndMin(),
                                new UiUtils.OnSetListener() {
                                    @Override
                                    public void setTime(int hour, int min) {
                                        recurringDateTimeLayout.setEndTime(hour, min);
                                    }
                                });
                    }
                });

        RNAlertDialog.Builder builder = new RNAlertDialog.Builder(getActivity());

        builder.setTitle(R.string.please_time_popup_title);
        // The layout is given 16 dp padding on the left, right and bottom sides and none at the
        // top.
        builder.setView(recurringDateTimeLayout, UiUtils.dipsToPixels(getActivity(), 16), UiUtils.dipsToPixels(getActivity(), 0),
                UiUtils.dipsToPixels(getActivity(), 16), UiUtils.dipsToPixels(getActivity(), 16));
        builder.setPositiveButton(R.string.common_btn_done_title,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        IStatusManager statusManager = ListenApp.instance().statusManager();
                        if (statusManager == null) {
                            return;
                        }

                        // Show progress dialog
                        final DialogProgress dialogProgress = DialogProgress.createAndShowDialogWithMessage(getActivity(), R.string.common_indicator_please_wait_msg);
                        // The event passed in is the one sent to the manager; the progress dialog
                        // is hidden as soon as the callback arrives.
                        statusManager.updateRecurringStatus(recurringStatus, new IStatusManagerCallback() {
                            @Override
                            public void onComplete(StatusManagerRequest request, StatusManagerError error) {
                                // Hide progress dialog
                                dialogProgress.hide();

                                if (error == StatusManagerError.NONE) {
                                    // On success the layout's date and time are written onto the
                                    // event and the list is rebuilt from the manager.
                                    recurringStatus.setDateTime(recurringDateTimeLayout.getDateTime());
                                    updateViewLayout(VIEW_MODE.STATUS_WORKING_LIST);

                                    // 일정상태 감지기 동작시키기
                                    ListenStatusService.startListenStatusService(ListenApp.instance().context());

                                    // The analytics event is sent only on success, after the list
                                    // has been redrawn.
                                    GAUtils.sendEventToGA(getActivity(), "Status", "Recurring", "UpdateStatusTime", null, null);

                                    // Restarts the checker so it picks up the new days and times,
                                    // as creation does.
                                    activateRecurringEventChecker();

                                } else if (error == StatusManagerError.ALREADY_REGISTERED) {
                                    // The manager reported a conflicting schedule; the event's
                                    // date and time are left unchanged.
                                    RNAlertDialog.Builder builder = new RNAlertDialog.Builder(getActivity());
                                    builder.setTitle(R.string.recurring_error_registered_title);
                                    builder.setMessage(R.string.recurring_error_registered_msg);
                                    builder.setPositiveButton(R.string.common_btn_ok_title, null);
                                    builder.show();

                                } else if (error == StatusManagerError.INVALID_TOKEN) {
                                    DialogTokenExpire.show(getActivity());
                                } else if (error == StatusManagerError.INVALID_SUBSCRIPTION_STATUS) {
                                    ExceptionCasesActivity.suspendedCustomerException(getActivity());
                                } else {
                                    DialogGenericError.show(getActivity(), error.toString());
                                }
                            }
                        });
                    }
                });
        builder.setNegativeButton(R.string.common_btn_cancel_title, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Cancel also clears mSelectedStatus, although this popup never sets it.
                mSelectedStatus = null;
            }
        });
        builder.show();
    }
}
