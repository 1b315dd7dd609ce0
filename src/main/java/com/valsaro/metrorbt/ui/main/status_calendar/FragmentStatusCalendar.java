/*
 * Runs the calendar status page as a fragment that shows one of four modes, chosen by
 * decideViewMode from the status manager's active calendar status and the settings held by the
 * StatusCalendarController singleton. The setting form gathers allowed accounts through an
 * AccountAdapter that does not save on check, and a tone picked in a store-loaded popup. Done
 * saves both to the controller and sends a local broadcast that starts the event checker. The
 * event list mode queries calendar instances asynchronously through EventQueryHandler, drops
 * all-day and finished events, and blocks single occurrences by instance id. onResume registers
 * with the controller, the calendar provider and the status manager, and onPause removes those
 * registrations and cancels any pending query.
 */
package com.valsaro.metrorbt.ui.main.status_calendar;

import android.Manifest;
import android.content.AsyncQueryHandler;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.core.content.ContextCompat;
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
import com.valsaro.metrorbt.domain.model.status.IStatus;
import com.valsaro.metrorbt.domain.model.status.IStatusList;
import com.valsaro.metrorbt.domain.model.status.RingerMode;
import com.valsaro.metrorbt.domain.model.status.impl.CalendarStatus;
import com.valsaro.metrorbt.domain.model.status.impl.Status;
import com.valsaro.metrorbt.foundation.dialog.RNAlertDialog;
import com.valsaro.metrorbt.foundation.layout.IndicatorView;
import com.valsaro.metrorbt.services.status.CalendarEventChecker;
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

import java.util.ArrayList;
import java.util.Formatter;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

/*
 * 캘린더 상태 화면
 *
 * The calendar status page. The user allows one or more of the device's calendar accounts and
 * picks a status tone; while that is set, every timed event of the allowed calendars plays the
 * tone for callers during the event (CalendarEventChecker does the scheduling). This page lists
 * the coming events with the chosen tone, and each event can be left out on its own.
 */
public class FragmentStatusCalendar extends Fragment implements IActiveStatusObserver,
        StatusCalendarObservable.StatusCalendarObserver {

    private static final String TAG = FragmentStatusCalendar.class.getSimpleName();

    /**
     * Calendar and account permissions are asked with this code. MainActivity passes results on to
     * its fragments, and onResume re-reads the state either way.
     */
    private static final int REQUEST_CODE_CALENDAR_PERMISSION = 1127;

    /**
     * Identifies the one kind of asynchronous query this page starts, so that cancelOperation can
     * drop a pending query before a new one starts and when the page pauses. onQueryComplete does
     * not check the token because no other query uses the handler.
     */
    private static final int TOKEN_QUERY_EVENTS = 1;

    /**
     * Events of today and the next 6 days are listed.
     */
    private static final int EVENT_LIST_DAYS = 7;

    /**
     * Set in onCreateView. Methods that reach into the views return early while it is null, and
     * the query callback does the same.
     */
    private View mRootView;

    /**
     * The tone picked in the popup of the setting form. It becomes the calendar status only when
     * Done is pressed.
     */
    private IStatus mSelectedStatus;

    /**
     * decideViewMode writes this on every call. updateViewLayout draws it in STATUS_WORKING mode,
     * and stopActiveCalendarStatus reads the event to block from it, so both rely on
     * decideViewMode having run first.
     */
    private IActiveStatus mActiveStatus;

    private AccountAdapter mAccountAdapter;
    private EventListAdapter mEventListAdapter;
    private EventQueryHandler mQueryHandler;
    /**
     * Zone id read through Utils.getTimeZone. It fixes which Julian day counts as today in
     * loadEvents and the zone in which event times are formatted in the list rows.
     */
    private String mTimeZone;

    /**
     * Built without a looper argument, so it is bound to the thread that creates the fragment; the
     * calendar observer's onChange is posted through it.
     */
    private final Handler mHandler = new Handler();

    /**
     * Re-reads the events when the calendar provider reports a change while the page is shown.
     */
    private ContentObserver mCalendarObserver;

    /**
     * INFO shows the intro. SETTING shows the form with the account list and the tone selector.
     * EVENT_LIST shows the chosen tone with the coming events, STATUS_WORKING the calendar status
     * that is playing now.
     */
    private enum VIEW_MODE {
        INFO,
        SETTING,
        EVENT_LIST,
        STATUS_WORKING
    }

    /**
     * Stays INFO until onResume runs decideViewMode for the first time.
     */
    private VIEW_MODE mViewMode = VIEW_MODE.INFO;

    /**
     * When the time zone reading changes, the event times are shown again in the new zone.
     */
    private final Runnable mTimeZoneUpdater = new Runnable() {
        @Override
        public void run() {
            // The zone callback can arrive after the fragment has left its activity, and
            // getActivity would then return null.
            if (!isAdded()) {
                return;
            }
            // Passes itself again as the callback, so a later zone change also reaches this
            // runnable.
            mTimeZone = Utils.getTimeZone(getActivity(), this);
            // The event list is the only mode that shows times, so only that mode queries again.
            if (mViewMode == VIEW_MODE.EVENT_LIST) {
                loadEvents();
            }
        }
    };

    public FragmentStatusCalendar() {
        // Required empty public constructor
    }

    //region Life cycle

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_layout_status_calendar, container, false);
        mRootView.setDrawingCacheEnabled(false);

        // Read before initContentView and before the first loadEvents, because building the event
        // query and formatting each row both need a zone.
        mTimeZone = Utils.getTimeZone(getActivity(), mTimeZoneUpdater);
        // Bound to the activity's content resolver. Results come back through onQueryComplete.
        mQueryHandler = new EventQueryHandler(getActivity());

        // Creates both adapters here, so they exist before onResume draws any mode.
        initContentView(mRootView);

        GAUtils.sendEventToGA(getActivity(), "Status", "Calendar", "Access", null, null);
        return mRootView;
    }

    /**
     * Registers the observers and picks the view mode each time the page comes to the front.
     * onPause removes the registrations.
     */
    @Override
    public void onResume() {
        super.onResume();

        // The observers are registered before the view mode is decided. A change that arrives
        // after this point then redraws the page through notifyDataSetChanged or
        // onActiveStatusChanged.
        StatusCalendarController.getInstance().registerObserver(this);
        // Registration is skipped while the calendar permission is missing, and each resume tries
        // again.
        registerCalendarObserver();

        IStatusManager statusManager = ListenApp.instance().statusManager();
        if (statusManager != null) {
            statusManager.registerActiveStatusObserver(this);
        }

        // The mode is decided afresh on every resume, so changes made on other screens or in
        // system settings while the page was hidden show up here.
        updateViewLayout(decideViewMode());
    }

    @Override
    public void onPause() {
        super.onPause();

        // Each registration made in onResume is removed here, so a paused page gets no callbacks.
        StatusCalendarController.getInstance().unregisterObserver(this);
        unregisterCalendarObserver();

        if (ListenApp.instance().statusManager() != null) {
            ListenApp.instance().statusManager().unregisterActiveStatusObserver(this);
        }

        if (mQueryHandler != null) {
            // Drops a query still in flight, so its cursor does not come back to a page that is no
            // longer in front.
            mQueryHandler.cancelOperation(TOKEN_QUERY_EVENTS);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Results for other request codes, or results that arrive after the fragment is detached,
        // are ignored.
        if (requestCode != REQUEST_CODE_CALENDAR_PERMISSION || !isAdded()) {
            return;
        }

        // Both permissions must be granted. The form then opens directly, as if the activate
        // button had been pressed again.
        if (hasCalendarPermission()) {
            updateViewLayout(VIEW_MODE.SETTING);
        } else {
            // On denial the page stays in its current mode, and only the toast reports it.
            Toast.makeText(getActivity(), R.string.permission_denied_msg, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Called by StatusCalendarController when its accounts or block list change, for example from
     * the account list in the status settings.
     */
    @Override
    public void notifyDataSetChanged() {
        // Called from the controller, possibly after the views are gone, so it guards first.
        if (!isAdded() || mRootView == null) {
            return;
        }
        // In the setting form only the account list is read again. That drops the user's unsaved
        // account checks, but the tone picked in the form is kept.
        if (mViewMode == VIEW_MODE.SETTING) {
            if (mAccountAdapter != null) {
                mAccountAdapter.reload();
            }
        } else {
            // In any other mode, the new account or block data can move the page between INFO and
            // EVENT_LIST.
            updateViewLayout(decideViewMode());
        }
    }

    @Override
    public void onActiveStatusChanged() {
        if (!isAdded() || mRootView == null) {
            return;
        }
        // The setting form is left alone so the user's input is not thrown away.
        if (mViewMode == VIEW_MODE.SETTING) {
            return;
        }
        // Moves between STATUS_WORKING and the mode the saved setting calls for whenever the
        // status manager reports a start or an end.
        updateViewLayout(decideViewMode());
    }

    //endregion

    //region View

    private void initContentView(View contentView) {
        View llStatusCalendarTitleBar = contentView.findViewById(R.id.llStatusCalendarTitleBar);
        llStatusCalendarTitleBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Calendar is the second page of the status settings.
                StatusSettingFragmentActivity.showStatusSettingActivity(getActivity(), 1);
            }
        });

        Button btnSetCalendarStatusNow = (Button) contentView.findViewById(R.id.btnSetCalendarStatusNow);
        btnSetCalendarStatusNow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The click is logged before any check, so refused attempts are counted too.
                GAUtils.sendEventToGA(getActivity(), "Status", "Calendar", "Activate_Btn_Clicked", null, null);
                // When the subscription check shows its popup, nothing else happens.
                if (UiUtils.checkSubscriptionPendingOrWaitingUnsubscriptionAndShowPopup(getActivity())) {
                    return;
                }
                // Without permission the request goes out and this click ends.
                // onRequestPermissionsResult opens the form once both permissions are granted.
                if (!hasCalendarPermission()) {
                    requestCalendarPermission();
                    return;
                }
                updateViewLayout(VIEW_MODE.SETTING);
            }
        });

        // Account list of the setting form
        mAccountAdapter = new AccountAdapter(getActivity(), R.layout.layout_calendar_status_account_list_item);
        // Here the choice is saved by Done together with the tone, not on every tap.
        mAccountAdapter.setSaveOnCheck(false);
        ListView lvCalendarAccounts = (ListView) contentView.findViewById(R.id.lvCalendarAccounts);
        lvCalendarAccounts.setAdapter(mAccountAdapter);

        // Tone selector of the setting form. "Off" is shown until a tone with an id is picked.
        final ViewGroup llSelectStatusBtnOff = (ViewGroup) contentView.findViewById(R.id.llSelectStatusBtnOff);
        final ViewGroup llSelectStatusBtnOn = (ViewGroup) contentView.findViewById(R.id.llSelectStatusBtnOn);
        llSelectStatusBtnOff.setVisibility(View.VISIBLE);
        llSelectStatusBtnOn.setVisibility(View.GONE);

        // Both selector states share one listener. A pick only updates mSelectedStatus and the
        // selector views; nothing is stored until Done.
        View.OnClickListener selectStatusListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showStatusListPopup(new OnStatusSelectedListener() {
                    @Override
                    public void onStatusSelected(IStatus status) {
                        mSelectedStatus = status;
                        drawSelectedStatus(llSelectStatusBtnOff, llSelectStatusBtnOn, status);
                    }
                });
            }
        };
        llSelectStatusBtnOff.setOnClickListener(selectStatusListener);
        llSelectStatusBtnOn.setOnClickListener(selectStatusListener);

        Button btnCancel = (Button) contentView.findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Stops any tone preview that is still playing before the page leaves the form.
                SimpleMediaPayer.stop();
                // Drops the unsaved pick. decideViewMode then returns to EVENT_LIST or INFO
                // according to what is saved, never to SETTING.
                mSelectedStatus = null;
                updateViewLayout(decideViewMode());
            }
        });

        Button btnDone = (Button) contentView.findViewById(R.id.btnDone);
        btnDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SimpleMediaPayer.stop();
                // Validation and storing happen in saveCalendarStatusSetting. When validation
                // fails, the form stays open with its input.
                saveCalendarStatusSetting();
            }
        });

        // Event list mode
        ListView lvCalendarEventList = (ListView) contentView.findViewById(R.id.lvCalendarEventList);
        // Event rows are filled later by loadEvents through setEvents.
        mEventListAdapter = new EventListAdapter(getActivity());
        lvCalendarEventList.setAdapter(mEventListAdapter);

        Button btnChangeStatus = (Button) contentView.findViewById(R.id.btnChangeStatus);
        btnChangeStatus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SimpleMediaPayer.stop();
                showStatusListPopup(new OnStatusSelectedListener() {
                    @Override
                    public void onStatusSelected(IStatus status) {
                        // The popup's pick takes effect at once; in this mode there is no Done
                        // step.
                        changeCalendarStatusTone(status);
                    }
                });
            }
        });

        Button btnEditCalendarAccounts = (Button) contentView.findViewById(R.id.btnEditCalendarAccounts);
        btnEditCalendarAccounts.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SimpleMediaPayer.stop();
                // Entering SETTING refills the form from the saved setting through
                // resetSettingForm.
                updateViewLayout(VIEW_MODE.SETTING);
            }
        });

        Button btnTurnOffCalendarStatus = (Button) contentView.findViewById(R.id.btnTurnOffCalendarStatus);
        btnTurnOffCalendarStatus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SimpleMediaPayer.stop();
                // The setting is cleared only after the user confirms in the popup.
                showTurnOffPopup();
            }
        });

        // Now playing
        View viewNowPlayingStatus = contentView.findViewById(R.id.nowPlayingStatus);
        Button btnStatusStopNow = (Button) viewNowPlayingStatus.findViewById(R.id.btnStatusStopNow);
        btnStatusStopNow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SimpleMediaPayer.stop();
                // Passing true also blocks this occurrence, so the checker does not start the same
                // event again while it is still running.
                stopActiveCalendarStatus(true);
            }
        });
    }

    /**
     * An active calendar status comes first, then a complete setting (allowed accounts and a
     * chosen tone), then the intro.
     */
    private VIEW_MODE decideViewMode() {
        // Without a status manager, neither an active status nor the saved setting can be checked,
        // so the intro is shown.
        IStatusManager statusManager = ListenApp.instance().statusManager();
        if (statusManager == null) {
            return VIEW_MODE.INFO;
        }

        // An active calendar status wins over the saved setting. For example, a running status
        // with an empty account list still gives STATUS_WORKING.
        mActiveStatus = statusManager.getActiveStatus(StatusType.Calendar);
        if (mActiveStatus != null) {
            return VIEW_MODE.STATUS_WORKING;
        }

        if (isCalendarStatusSet()) {
            return VIEW_MODE.EVENT_LIST;
        }
        // SETTING is never returned. The form opens only through the activate, edit-accounts and
        // permission-result paths.
        return VIEW_MODE.INFO;
    }

    private boolean isCalendarStatusSet() {
        StatusCalendarController controller = StatusCalendarController.getInstance();
        // All three must hold. For example, when the setting is enabled and a tone is saved but
        // the account list is empty, the result is false and the page shows INFO.
        return controller.isEnabledStatusCalendar(getActivity())
                && controller.getSelectedStatus() != null
                && !controller.getAllowedAccounts().isEmpty();
    }

    private void updateViewLayout(VIEW_MODE mode) {
        if (mRootView == null) {
            return;
        }
        // A null mode falls back to the intro, so mViewMode is never null.
        if (mode == null) {
            mode = VIEW_MODE.INFO;
        }
        mViewMode = mode;

        View viewNowPlayingStatus = mRootView.findViewById(R.id.nowPlayingStatus);
        ViewGroup rlStatusCalendarInfo = (ViewGroup) mRootView.findViewById(R.id.rlStatusCalendarInfo);
        ViewGroup svCalendarSetting = (ViewGroup) mRootView.findViewById(R.id.svCalendarSetting);
        ViewGroup rlStatusCalendarList = (ViewGroup) mRootView.findViewById(R.id.rlStatusCalendarList);

        // Exactly one of the four containers is visible after these four lines.
        viewNowPlayingStatus.setVisibility(mode == VIEW_MODE.STATUS_WORKING ? View.VISIBLE : View.GONE);
        rlStatusCalendarInfo.setVisibility(mode == VIEW_MODE.INFO ? View.VISIBLE : View.GONE);
        svCalendarSetting.setVisibility(mode == VIEW_MODE.SETTING ? View.VISIBLE : View.GONE);
        rlStatusCalendarList.setVisibility(mode == VIEW_MODE.EVENT_LIST ? View.VISIBLE : View.GONE);

        switch (mode) {
            case SETTING:
                // Entering the form always reloads it from saved data, so any earlier unsaved
                // input is replaced.
                resetSettingForm();
                break;
            case EVENT_LIST:
                drawEventListHeader();
                // The header is drawn from saved data at once, while the rows arrive later from
                // the asynchronous query.
                loadEvents();
                break;
            case STATUS_WORKING:
                UiUtils.drawStatusWorkingView(getActivity(), viewNowPlayingStatus, mActiveStatus);
                break;
            default:
                drawInfo();
                break;
        }
    }

    private void drawInfo() {
        TextView tvCalendarPermission = (TextView) mRootView.findViewById(R.id.tvCalendarPermission);
        // The permission notice on the intro shows only while READ_CALENDAR or GET_ACCOUNTS is
        // missing.
        tvCalendarPermission.setVisibility(hasCalendarPermission() ? View.GONE : View.VISIBLE);
    }

    /**
     * Fills the form from the current setting, so editing starts from what is saved: the allowed
     * accounts are checked and the saved tone is shown.
     */
    private void resetSettingForm() {
        // Reloads the accounts, so an account added or removed on the device since the last visit
        // is reflected in the form.
        mAccountAdapter.reload();

        TextView tvNoAccount = (TextView) mRootView.findViewById(R.id.tvNoAccount);
        // The no-account message appears when the device has no accounts to offer, or when reading
        // them failed.
        tvNoAccount.setVisibility(mAccountAdapter.getCount() == 0 ? View.VISIBLE : View.GONE);

        ViewGroup llSelectStatusBtnOff = (ViewGroup) mRootView.findViewById(R.id.llSelectStatusBtnOff);
        ViewGroup llSelectStatusBtnOn = (ViewGroup) mRootView.findViewById(R.id.llSelectStatusBtnOn);

        // Takes the saved tone as the form's starting pick. Cancel later sets it back to null.
        mSelectedStatus = StatusCalendarController.getInstance().getSelectedStatus();
        drawSelectedStatus(llSelectStatusBtnOff, llSelectStatusBtnOn, mSelectedStatus);
    }

    /**
     * Shows the tone of status in the "on" selector, or the "off" selector when there is none.
     */
    private void drawSelectedStatus(ViewGroup llSelectStatusBtnOff, ViewGroup llSelectStatusBtnOn, IStatus status) {
        // A status whose tone has an empty id counts as no tone, the same test that Done and the
        // popup apply.
        if (status == null || status.getRbt() == null || TextUtils.isEmpty(status.getRbt().getId())) {
            llSelectStatusBtnOff.setVisibility(View.VISIBLE);
            llSelectStatusBtnOn.setVisibility(View.GONE);
            return;
        }

        llSelectStatusBtnOff.setVisibility(View.GONE);
        llSelectStatusBtnOn.setVisibility(View.VISIBLE);

        ImageView ivThumbnail = (ImageView) llSelectStatusBtnOn.findViewById(R.id.ivThumbnail);
        TextView tvTitle = (TextView) llSelectStatusBtnOn.findViewById(R.id.tvTitle);
        TextView tvArtist = (TextView) llSelectStatusBtnOn.findViewById(R.id.tvArtist);
        ToggleButton btnAudioPlay = (ToggleButton) llSelectStatusBtnOn.findViewById(R.id.btnAudioPlay);
        IndicatorView ivIndicator = (IndicatorView) llSelectStatusBtnOn.findViewById(R.id.ivIndicator);

        drawTone(status.getRbt(), ivThumbnail, tvTitle, tvArtist, btnAudioPlay, ivIndicator);
    }

    /**
     * UGC tones show the recording icon with no artist line; other tones show their album art
     * and artist. The play button previews the tone.
     */
    private void drawTone(final IRbt rbt, ImageView ivThumbnail, TextView tvTitle, TextView tvArtist,
                          final ToggleButton btnAudioPlay, final IndicatorView ivIndicator) {
        // Album art and the recording icon are loaded into ivThumbnail.
        ivThumbnail.setDrawingCacheEnabled(false);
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
        tvTitle.setText(rbt.getTitle());

        // Resets the play state because drawTone is called again on the same views whenever the
        // tone changes.
        btnAudioPlay.setChecked(false);
        ivIndicator.setEnabled(false);
        // Each draw gets its own player controller, and only this button's click listener holds
        // it.
        final SimpleMediaPlayerUiController controller = new SimpleMediaPlayerUiController();
        btnAudioPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GAUtils.sendEventToGA(getActivity(), "Status", "Calendar", "PreListen", null, null);
                // Passes the tone's audio URL and id together with the views, so the controller
                // can switch the toggle and the indicator.
                controller.setOnPlayButtonClickListener(rbt.getAudioUrl(), rbt.getId(), btnAudioPlay, ivIndicator);
            }
        });
    }

    /**
     * The tone, the ringer and SMS icons and the event count of the event list mode.
     */
    private void drawEventListHeader() {
        IStatusManager statusManager = ListenApp.instance().statusManager();
        IStatus selectedStatus = StatusCalendarController.getInstance().getSelectedStatus();

        ViewGroup llSelectedStatus = (ViewGroup) mRootView.findViewById(R.id.llSelectedStatus);
        // The header hides the tone block when no saved tone or no tone object exists.
        if (selectedStatus != null && selectedStatus.getRbt() != null) {
            llSelectedStatus.setVisibility(View.VISIBLE);
            drawTone(selectedStatus.getRbt(),
                    (ImageView) llSelectedStatus.findViewById(R.id.ivSelectedStatusThumbnail),
                    (TextView) llSelectedStatus.findViewById(R.id.tvSelectedStatusTitle),
                    (TextView) llSelectedStatus.findViewById(R.id.tvSelectedStatusArtist),
                    (ToggleButton) llSelectedStatus.findViewById(R.id.btnSelectedStatusPlay),
                    (IndicatorView) llSelectedStatus.findViewById(R.id.ivSelectedStatusIndicator));
        } else {
            llSelectedStatus.setVisibility(View.GONE);
        }

        TextView tvCalendarAccounts = (TextView) mRootView.findViewById(R.id.tvCalendarAccounts);
        // Shows the allowed accounts as one comma-separated line, for example two accounts as
        // "first, second".
        tvCalendarAccounts.setText(TextUtils.join(", ", StatusCalendarController.getInstance().getAllowedAccounts()));

        // Without a status manager, the ringer, SMS and call icons keep whatever they showed
        // before.
        if (statusManager == null) {
            return;
        }

        ImageView ivRingerMode = (ImageView) mRootView.findViewById(R.id.ivRingerMode);
        RingerMode ringerMode = statusManager.getRingerMode(StatusType.Calendar);
        // A calendar status with no stored ringer mode shows the app's default mode.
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
            // For any other mode value the ringer icon is left as it was.
            default:
                break;
        }

        ImageView ivSms = (ImageView) mRootView.findViewById(R.id.ivSms);
        ivSms.setVisibility(statusManager.isEnabledAutoSmsReply(StatusType.Calendar) ? View.VISIBLE : View.GONE);

        ImageView ivCall = (ImageView) mRootView.findViewById(R.id.ivCall);
        ivCall.setVisibility(statusManager.isEnabledAutoSmsResponse(StatusType.Calendar) ? View.VISIBLE : View.GONE);
    }

    //endregion

    //region Setting

    /**
     * Done on the setting form. Needs at least one allowed account and a tone; then the tone is
     * stored as the calendar status, the checker is started and the event list is shown.
     */
    private void saveCalendarStatusSetting() {
        final List<String> checkedAccounts = mAccountAdapter.getCheckedAccounts();

        // The combined message is shown only when both the accounts and the tone are missing. When
        // one part is present, one of the two specific messages below names the missing part.
        if (checkedAccounts.isEmpty() && (mSelectedStatus == null || mSelectedStatus.getRbt() == null)) {
            showMessagePopup(R.string.calendar_please_set_title, R.string.calendar_please_set_msg);
            return;
        }
        // For example, a tone is picked but no account is checked, so the message asks for an
        // account.
        if (checkedAccounts.isEmpty()) {
            showMessagePopup(R.string.calendar_please_set_title, R.string.calendar_please_set_account_msg);
            return;
        }
        // Accounts are checked here, so a missing tone, or a tone whose id is empty, gets the tone
        // message.
        if (mSelectedStatus == null || mSelectedStatus.getRbt() == null || TextUtils.isEmpty(mSelectedStatus.getRbt().getId())) {
            showMessagePopup(R.string.calendar_please_set_title, R.string.calendar_please_set_status_msg);
            return;
        }
        // Only a warning: the setting is still saved when nobody is set to hear the calendar
        // status.
        if (!isPeopleAssignedToHearCalendarStatus()) {
            Toast.makeText(getActivity(), R.string.status_msg_nobody_will_hear, Toast.LENGTH_SHORT).show();
        }

        StatusCalendarController controller = StatusCalendarController.getInstance();
        // The accounts are stored before enableStatusCalendar is called.
        controller.updateAllowedAccounts(checkedAccounts);
        // Uses the application context because the setting outlives this fragment.
        if (!controller.enableStatusCalendar(ListenApp.instance().context(), mSelectedStatus)) {
            DialogGenericError.show(getActivity());
            return;
        }

        startCalendarEventChecker();
        GAUtils.sendEventToGA(getActivity(), "Status", "Calendar", "Create", null, null);

        // The pick is now saved, so the form's copy is cleared.
        mSelectedStatus = null;
        // mViewMode is still SETTING at this point, so this fragment's own notifyDataSetChanged
        // only reloads the account list. The next line switches the view.
        controller.notifyDataSetChanged();
        updateViewLayout(decideViewMode());
    }

    /**
     * A new tone for the running calendar setting. Events already scheduled by the checker pick
     * it up at activation, because the checker reads the stored tone then.
     */
    private void changeCalendarStatusTone(IStatus status) {
        // Ignores a status without a tone id, as the popup already filters these out.
        if (status == null || status.getRbt() == null || TextUtils.isEmpty(status.getRbt().getId())) {
            return;
        }
        if (!StatusCalendarController.getInstance().enableStatusCalendar(ListenApp.instance().context(), status)) {
            DialogGenericError.show(getActivity());
            return;
        }
        // The checker is started again so it works from the newly stored tone.
        startCalendarEventChecker();
        GAUtils.sendEventToGA(getActivity(), "Status", "Calendar", "UpdateStatusRbt", null, null);
        // Only the header is redrawn. The event rows and the view mode stay as they are.
        drawEventListHeader();
    }

    private void showTurnOffPopup() {
        RNAlertDialog.Builder builder = new RNAlertDialog.Builder(getActivity());
        builder.setTitle(R.string.calendar_turn_off_popup_title);
        builder.setMessage(R.string.calendar_turn_off_popup_msg);
        builder.setPositiveButton(R.string.common_popup_btn_yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                turnOffCalendarStatus();
            }
        });
        builder.setNegativeButton(R.string.common_btn_cancel_title, null);
        builder.show();
    }

    /**
     * Clearing the allowed accounts is what switches the calendar status off: the controller turns
     * STATUS_CALENDAR_ON off when no account is allowed (and on again when one is).
     */
    private void turnOffCalendarStatus() {
        // Passes a new empty list; per the method's comment, clearing the accounts is what
        // disables the setting.
        StatusCalendarController.getInstance().updateAllowedAccounts(new LinkedList<String>());
        // Tells the checker to stop before the status lists are reset.
        stopCalendarEventChecker();

        IStatusManager statusManager = ListenApp.instance().statusManager();
        if (statusManager != null) {
            // The status manager's calendar status list is also reset when the setting is turned
            // off.
            statusManager.resetCalendarStatusList();
        }

        GAUtils.sendEventToGA(getActivity(), "Status", "Calendar", "Remove", null, null);
        // The page is in EVENT_LIST here, so this fragment's notifyDataSetChanged already redraws
        // it; the next line redraws it once more.
        StatusCalendarController.getInstance().notifyDataSetChanged();
        updateViewLayout(decideViewMode());
    }

    private void startCalendarEventChecker() {
        // The status service is started first, and then the local broadcast below carries the
        // CALENDAR_EVENT_CHECKER category and the START command.
        ListenStatusService.startListenStatusService(ListenApp.instance().context());

        Intent intent = new Intent("com.realnetworks.listen.services.status.ACTION_COMMAND");
        intent.putExtra("extra_category", StatusConstants.CATEGORY.CALENDAR_EVENT_CHECKER);
        intent.putExtra("extra_command", StatusConstants.COMMAND.START);
        // LocalBroadcastManager delivers only to receivers registered in this process through the
        // same manager.
        LocalBroadcastManager.getInstance(ListenApp.instance().context()).sendBroadcast(intent);
    }

    private void stopCalendarEventChecker() {
        // Unlike start, stop does not start the service first; it only sends the STOP command.
        Intent intent = new Intent("com.realnetworks.listen.services.status.ACTION_COMMAND");
        intent.putExtra("extra_category", StatusConstants.CATEGORY.CALENDAR_EVENT_CHECKER);
        intent.putExtra("extra_command", StatusConstants.COMMAND.STOP);
        LocalBroadcastManager.getInstance(ListenApp.instance().context()).sendBroadcast(intent);
    }

    /**
     * Ends the calendar status that plays now. The event itself stays in the calendar; with
     * blockEvent it is also put on the block list so the checker does not start it again.
     */
    private void stopActiveCalendarStatus(final boolean blockEvent) {
        final IStatusManager statusManager = ListenApp.instance().statusManager();
        if (statusManager == null) {
            return;
        }

        // Blocks only when asked to, and only when the active status is a CalendarStatus. Its
        // getEventId value goes onto the block list before the deactivation is requested.
        if (blockEvent && mActiveStatus != null && mActiveStatus.getStatus() instanceof CalendarStatus) {
            StatusCalendarController.getInstance().addEventInstanceIdToBlock(
                    ((CalendarStatus) mActiveStatus.getStatus()).getEventId());
        }

        // A progress dialog stays up until the status manager answers.
        final DialogProgress dialogProgress = DialogProgress.createAndShowDialogWithMessage(
                getActivity(), R.string.common_indicator_please_wait_msg);

        statusManager.deactivateStatus(new IStatusManagerCallback() {
            @Override
            public void onComplete(StatusManagerRequest request, StatusManagerError error) {
                // The same callback type serves other requests, so only the deactivation result is
                // handled here.
                if (request != StatusManagerRequest.DEACTIVATE_STATUS) {
                    return;
                }
                // The progress dialog is hidden before the isAdded check, so it also closes when
                // the page is already gone.
                dialogProgress.hide();
                if (!isAdded()) {
                    return;
                }

                // On success the ongoing notification is removed and the mode is decided again,
                // which normally leaves STATUS_WORKING.
                if (error == StatusManagerError.NONE) {
                    NotificationOnGoing.cancel();
                    Toast.makeText(getActivity(), R.string.status_popup_stop_toast, Toast.LENGTH_SHORT).show();
                    GAUtils.sendEventToGA(getActivity(), "Status", "Calendar", "Stop", null, null);
                    updateViewLayout(decideViewMode());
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

    private boolean isPeopleAssignedToHearCalendarStatus() {
        try {
            // True when every slot hears the calendar status, or when the text naming who hears it
            // is not empty.
            return UiUtils.isAllSlotsStatusEnabled(StatusType.Calendar)
                    || !TextUtils.isEmpty(UiUtils.getWhoHearsStatusStr(getActivity(), StatusType.Calendar));
        } catch (Exception e) {
            // When the check fails, nobody is warned, because the result counts as "someone
            // hears".
            return true;
        }
    }

    private void showMessagePopup(int titleId, int messageId) {
        RNAlertDialog.Builder builder = new RNAlertDialog.Builder(getActivity());
        builder.setTitle(titleId);
        builder.setMessage(messageId);
        builder.setPositiveButton(R.string.common_btn_ok_title, null);
        builder.show();
    }

    private interface OnStatusSelectedListener {
        void onStatusSelected(IStatus status);
    }

    /**
     * Loads the StatusCalendar tones and shows them as an expandable list in a dialog, as the
     * recurring and location pages do. Select hands the picked tone to the listener; a store
     * error only closes the progress dialog.
     */
    private void showStatusListPopup(final OnStatusSelectedListener listener) {
        IStore store = ListenApp.instance().store();
        if (store == null) {
            // Without a store there is nothing to list, so the popup does not open.
            return;
        }

        final DialogProgress dialogProgress = DialogProgress.createAndShowDialogWithMessage(
                getActivity(), R.string.common_indicator_please_wait_msg);

        store.getStatusCategoryList(StatusCategory.StatusCalendar, new IStoreResultCallback<IStatusList>() {
            @Override
            public void onComplete(StoreRequest request, StoreError error, IStatusList data) {
                // The progress dialog closes on every result, including errors and results that
                // arrive after detach.
                dialogProgress.hide();
                if (!isAdded() || error != StoreError.NONE || data == null) {
                    return;
                }

                // A one-element array lets the anonymous row listener and the Select button share
                // the latest pick.
                final IStatus[] picked = new IStatus[1];
                final SetExpandableToneListAdapter adapter = new SetExpandableToneListAdapter(getActivity(), data);
                IStatus current = StatusCalendarController.getInstance().getSelectedStatus();
                // While the form is open, the popup marks the form's unsaved pick; otherwise it
                // marks the saved tone.
                if (mViewMode == VIEW_MODE.SETTING) {
                    current = mSelectedStatus;
                }
                if (current != null && current.getRbt() != null) {
                    adapter.setSelectedRbtId(current.getRbt().getId());
                }

                View contentView = getActivity().getLayoutInflater().inflate(R.layout.layout_status_list_view, null);
                ExpandableListView listView = (ExpandableListView) contentView.findViewById(R.id.lvStatus);
                listView.setAdapter(adapter);
                // Every group is expanded, so all tones are visible without extra taps.
                for (int i = 0; i < adapter.getGroupCount(); i++) {
                    listView.expandGroup(i);
                }

                adapter.setToneListListener(new SetExpandableToneListAdapter.ToneListListener() {
                    @Override
                    public void onClick(int group, int child, IRbt rbt) {
                        // Redraws the rows so the new check mark shows.
                        adapter.notifyDataSetChanged();
                        // Music tones map to MUSIC, user recordings to UGC, and any other type to
                        // STATUS.
                        ToneType toneType = ToneType.STATUS;
                        if (rbt.getType() == RbtType.Music) {
                            toneType = ToneType.MUSIC;
                        } else if (rbt.getType() == RbtType.Ugc) {
                            toneType = ToneType.UGC;
                        }
                        picked[0] = Status.create(rbt, toneType, 30, true);
                    }
                });

                RNAlertDialog.Builder builder = new RNAlertDialog.Builder(getActivity());
                builder.setTitle(R.string.please_status_popup_title);
                // The list gets no padding except 10 dp at the bottom.
                builder.setView(contentView,
                        UiUtils.dipsToPixels(getActivity(), 0), UiUtils.dipsToPixels(getActivity(), 0),
                        UiUtils.dipsToPixels(getActivity(), 0), UiUtils.dipsToPixels(getActivity(), 10));
                builder.setPositiveButton(R.string.common_btn_select_title, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The preview stops on both buttons, so no tone keeps playing after the
                        // dialog closes.
                        SimpleMediaPayer.stop();
                        // An empty pick keeps whatever was chosen before.
                        if (picked[0] != null && picked[0].getRbt() != null
                                && !TextUtils.isEmpty(picked[0].getRbt().getId())) {
                            listener.onStatusSelected(picked[0]);
                        }
                    }
                });
                builder.setNegativeButton(R.string.common_btn_cancel_title, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        SimpleMediaPayer.stop();
                    }
                });
                builder.show();
            }
        });
    }

    //endregion

    //region Permission

    private boolean hasCalendarPermission() {
        // Falls back to the application context when the fragment is detached, because permission
        // state does not depend on the activity.
        Context context = getActivity() != null ? getActivity() : ListenApp.instance().context();
        // Both READ_CALENDAR and GET_ACCOUNTS must be granted; missing either one gives false.
        return ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CALENDAR) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(context, Manifest.permission.GET_ACCOUNTS) == PackageManager.PERMISSION_GRANTED;
    }

    private void requestCalendarPermission() {
        // Both permissions are asked for in one request, and the result comes back to this
        // fragment.
        requestPermissions(new String[]{Manifest.permission.READ_CALENDAR, Manifest.permission.GET_ACCOUNTS},
                REQUEST_CODE_CALENDAR_PERMISSION);
    }

    //endregion

    //region Events

    private void registerCalendarObserver() {
        // Registers at most once, and only when calendar access is allowed.
        if (mCalendarObserver != null || !hasCalendarPermission()) {
            return;
        }
        mCalendarObserver = new ContentObserver(mHandler) {
            @Override
            public void onChange(boolean selfChange) {
                // Changes that arrive in other modes are ignored, and the list is read again when
                // EVENT_LIST is entered.
                if (mViewMode == VIEW_MODE.EVENT_LIST) {
                    loadEvents();
                }
            }
        };
        try {
            // Passing true also reports changes to URIs below the events URI, such as single
            // events.
            getActivity().getContentResolver().registerContentObserver(CalendarContract.Events.CONTENT_URI, true, mCalendarObserver);
        } catch (Exception e) {
            e.printStackTrace();
            // Leaves the field null after a failure, so the next onResume tries again.
            mCalendarObserver = null;
        }
    }

    private void unregisterCalendarObserver() {
        if (mCalendarObserver == null) {
            return;
        }
        try {
            getActivity().getContentResolver().unregisterContentObserver(mCalendarObserver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Cleared even when unregistering fails, so a later register starts a new observer.
        mCalendarObserver = null;
    }

    /**
     * Queries the timed events of the allowed accounts from today for EVENT_LIST_DAYS days, with
     * the same projection, selection and order the event checker uses.
     */
    private void loadEvents() {
        if (mQueryHandler == null || !hasCalendarPermission()) {
            // Without a handler or permission, the list is emptied and the no-event message is
            // shown instead of a query.
            mEventListAdapter.setEvents(new ArrayList<CalendarController.EventInfo>());
            updateEventListLayout();
            return;
        }

        Time now = new Time(mTimeZone);
        now.setToNow();
        // Takes the Julian day of the current moment in mTimeZone; gmtoff is that zone's offset in
        // seconds, so the day changes at local midnight.
        int today = Time.getJulianDay(now.toMillis(false), now.gmtoff);

        StatusCalendarController.QuerySpec querySpec = new StatusCalendarController.QuerySpec(0);
        querySpec.start = today;
        // The span is inclusive. For today at Julian day J, the query runs from J to J+6, which is
        // 7 days.
        querySpec.end = today + EVENT_LIST_DAYS - 1;
        querySpec.changeStartFromToday(mTimeZone);


        StatusCalendarController controller = StatusCalendarController.getInstance();
        // A query still pending from an earlier call is cancelled, so only the newest result fills
        // the list.
        mQueryHandler.cancelOperation(TOKEN_QUERY_EVENTS);
        try {
            // The query URI, projection, selection and sort order come from the checker and the
            // controller, so the rows match the events the checker would act on.
            mQueryHandler.startQuery(TOKEN_QUERY_EVENTS, null, CalendarEventChecker.buildQueryUri(querySpec.start, querySpec.end, null), StatusCalendarController.PROJECTION,
                    controller.getSelection(), controller.getSelectionArg(), StatusCalendarController.AGENDA_SORT_ORDER);
        } catch (Exception e) {
            e.printStackTrace();
            mEventListAdapter.setEvents(new ArrayList<CalendarController.EventInfo>());
            updateEventListLayout();
        }
    }

    private void onEventsLoaded(Cursor cursor) {
        List<CalendarController.EventInfo> events = new ArrayList<CalendarController.EventInfo>();
        // One timestamp is used for all rows, so each event is judged against the same moment.
        long now = System.currentTimeMillis();

        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    // Each row is read the same way the checker reads it.
                    CalendarController.EventInfo eventInfo = CalendarEventChecker.readEventInfo(cursor);

                    // All-day events never get a status, and finished ones are of no interest.
                    if (eventInfo.allDay || eventInfo.end <= now) {
                        continue;
                    }
                    events.add(eventInfo);
                }
            } catch (Exception e) {
                // A bad row stops the loop, but rows read before it are still shown.
                e.printStackTrace();
            } finally {
                // The cursor is closed in every case, and the loop never closes it itself.
                cursor.close();
            }
        }

        mEventListAdapter.setEvents(events);
        updateEventListLayout();
    }

    private void updateEventListLayout() {
        if (mRootView == null) {
            return;
        }
        TextView tvNoEventMessage = (TextView) mRootView.findViewById(R.id.tvNoEventMessage);
        ListView lvCalendarEventList = (ListView) mRootView.findViewById(R.id.lvCalendarEventList);
        // An empty list hides the ListView and shows the no-event text in its place.
        if (mEventListAdapter.getCount() == 0) {
            tvNoEventMessage.setVisibility(View.VISIBLE);
            lvCalendarEventList.setVisibility(View.GONE);
        } else {
            tvNoEventMessage.setVisibility(View.GONE);
            lvCalendarEventList.setVisibility(View.VISIBLE);
            // The list sits in a scrolling page, so it is sized to show every row: 72 dp per row
            // plus a 1 dp divider between rows.
            int count = mEventListAdapter.getCount();
            // For example, 3 rows give 3 × 72 + 2 = 218 dp, and 1 row gives 72 dp.
            lvCalendarEventList.getLayoutParams().height = UiUtils.dipsToPixels(getActivity(), count * 72 + (count - 1));
            lvCalendarEventList.requestLayout();
        }
    }

    private class EventQueryHandler extends AsyncQueryHandler {
        EventQueryHandler(Context context) {
            super(context.getContentResolver());
        }

        @Override
        protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
            // A result that arrives after the page is gone is discarded, but its cursor is still
            // closed.
            if (!isAdded() || mRootView == null) {
                if (cursor != null) {
                    cursor.close();
                }
                return;
            }
            onEventsLoaded(cursor);
        }
    }

    /**
     * Rows of coming events. The check box of a row tells whether the status plays during that
     * event; unchecking puts the event on the controller's block list.
     */
    private class EventListAdapter extends BaseAdapter {
        private final LayoutInflater mInflater;
        private List<CalendarController.EventInfo> mEvents = new ArrayList<CalendarController.EventInfo>();

        EventListAdapter(Context context) {
            mInflater = LayoutInflater.from(context);
        }

        void setEvents(List<CalendarController.EventInfo> events) {
            // A null list becomes an empty one, so getCount never fails.
            mEvents = events != null ? events : new ArrayList<CalendarController.EventInfo>();
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return mEvents.size();
        }

        @Override
        public Object getItem(int position) {
            return mEvents.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Row ids are the occurrence ids, the same key the block list uses.
            return mEvents.get(position).instanceId;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            // Recycled rows are reused, so every field below is set on each call.
            if (view == null) {
                view = mInflater.inflate(R.layout.layout_status_calendar_event_list_item, parent, false);
            }

            final CalendarController.EventInfo event = mEvents.get(position);
            final Context context = view.getContext();

            TextView tvEventTitle = (TextView) view.findViewById(R.id.tvEventTitle);
            if (TextUtils.isEmpty(event.title)) {
                // An event without a title shows a fixed "no title" text.
                tvEventTitle.setText(R.string.calendar_event_no_title);
            } else {
                tvEventTitle.setText(event.title);
            }

            TextView tvEventTime = (TextView) view.findViewById(R.id.tvEventTime);
            StringBuilder sb = new StringBuilder(50);
            Formatter formatter = new Formatter(sb, Locale.getDefault());
            // The range shows date, weekday and time with abbreviated names, formatted in
            // mTimeZone so the rows match the zone used for the query.
            int flags = DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_WEEKDAY
                    | DateUtils.FORMAT_ABBREV_ALL;
            tvEventTime.setText(DateUtils.formatDateRange(context, formatter, event.begin, event.end, flags, mTimeZone).toString());

            TextView tvEventNow = (TextView) view.findViewById(R.id.tvEventNow);
            // The "now" label shows only while the event has started and not yet ended.
            tvEventNow.setVisibility(event.isOngoingAt(System.currentTimeMillis()) ? View.VISIBLE : View.GONE);

            final CheckBox cbEventStatus = (CheckBox) view.findViewById(R.id.cbEventStatus);
            // The listener is removed first so setting the recycled box does not count as a tap.
            cbEventStatus.setOnCheckedChangeListener(null);
            // A row is checked unless its instance id is on the controller's block list.
            cbEventStatus.setChecked(!StatusCalendarController.getInstance().isBlockedInstanceId(event.instanceId));
            cbEventStatus.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    onEventStatusChecked(event, isChecked);
                }
            });

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A tap anywhere on the row toggles the box, which runs the listener set above
                    // just like a tap on the box itself.
                    cbEventStatus.toggle();
                }
            });
            return view;
        }
    }

    private void onEventStatusChecked(CalendarController.EventInfo event, boolean isChecked) {
        StatusCalendarController controller = StatusCalendarController.getInstance();
        if (isChecked) {
            // Takes the occurrence off the block list, so the checker may start its status again.
            controller.removeEventInstanceIdNotToBlock(event.instanceId);
            GAUtils.sendEventToGA(getActivity(), "Status", "Calendar", "EventOn", null, null);
            // An event already under way starts its status right away instead of at the next
            // hourly check.
            if (event.isOngoingAt(System.currentTimeMillis())) {
                startCalendarEventChecker();
            }
        } else {
            // Blocking does not stop a status that is already playing; the stop button on the
            // now-playing view does that.
            controller.addEventInstanceIdToBlock(event.instanceId);
            GAUtils.sendEventToGA(getActivity(), "Status", "Calendar", "EventOff", null, null);
        }
    }

    //endregion

    /**
     * The device's e-mail accounts whose calendars may start the calendar status, each with a
     * check box. By default checking or unchecking an account saves the allowed list at once
     * through StatusCalendarController and tells its observers; with setSaveOnCheck(false) the
     * choice is only kept in getCheckedAccounts until the owner saves it. The row layout is given
     * by the caller; it must hold a TextView tvAccountName and a CheckBox cbAccount.
     */
    public static class AccountAdapter extends BaseAdapter {
        private final Context mContext;
        private final LayoutInflater mInflater;
        private final int mLayoutRes;
        /**
         * Replaced on each read. The order is the one getAccounts returned, and positions index
         * into this list.
         */
        private List<String> mAccounts = new ArrayList<String>();
        /**
         * Always a subset of mAccounts after each read, and it holds no duplicates.
         */
        private final List<String> mCheckedAccounts = new ArrayList<String>();
        /**
         * Saving on check is the default; the calendar page turns it off.
         */
        private boolean mSaveOnCheck = true;

        public AccountAdapter(Context context, int layoutRes) {
            mContext = context;
            mInflater = LayoutInflater.from(context);
            mLayoutRes = layoutRes;
            // Accounts are read in the constructor, so the count is valid before the adapter is
            // attached to a list.
            readAccounts();
        }

        public void setSaveOnCheck(boolean saveOnCheck) {
            mSaveOnCheck = saveOnCheck;
        }

        /**
         * Reads the device accounts and the allowed list again, then redraws. Unsaved checks are
         * dropped.
         */
        public void reload() {
            readAccounts();
            notifyDataSetChanged();
        }

        private void readAccounts() {
            StatusCalendarController controller = StatusCalendarController.getInstance();
            List<String> accounts = null;
            try {
                accounts = controller.getAccounts(mContext);
            } catch (Exception e) {
                // Without the accounts permission the list stays empty.
                e.printStackTrace();
            }
            // A null or failed read gives an empty list, so getCount returns 0.
            mAccounts = accounts != null ? accounts : new ArrayList<String>();

            mCheckedAccounts.clear();
            // Only allowed accounts still on the device are checked. For example, allowed [a, b]
            // with device accounts [a, c] gives checked [a].
            for (String allowed : controller.getAllowedAccounts()) {
                if (mAccounts.contains(allowed)) {
                    mCheckedAccounts.add(allowed);
                }
            }
        }

        public List<String> getCheckedAccounts() {
            // Returns a copy, so the caller can keep or change it without touching the adapter's
            // state.
            return new ArrayList<String>(mCheckedAccounts);
        }

        public boolean isChecked(int position) {
            return mCheckedAccounts.contains(mAccounts.get(position));
        }

        /**
         * Saves the new allowed list when saving on check. Accounts allowed earlier that are no
         * longer on the device are dropped from it.
         */
        public void setChecked(int position, boolean checked) {
            String account = mAccounts.get(position);
            // Checking an account that is already checked adds nothing, so the list stays free of
            // duplicates.
            if (checked && !mCheckedAccounts.contains(account)) {
                mCheckedAccounts.add(account);
            } else if (!checked) {
                mCheckedAccounts.remove(account);
            }

            // Without saving on check, only the rows are redrawn and the controller is not
            // touched.
            if (!mSaveOnCheck) {
                notifyDataSetChanged();
                return;
            }

            StatusCalendarController controller = StatusCalendarController.getInstance();
            // The controller gets a copy, so later checks here do not change the saved list.
            controller.updateAllowedAccounts(new ArrayList<String>(mCheckedAccounts));
            // Tells the controller's observers, which include the calendar page when it is in
            // front.
            controller.notifyDataSetChanged();
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return mAccounts.size();
        }

        @Override
        public Object getItem(int position) {
            return mAccounts.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids are positions, so they change when the account list changes.
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                view = mInflater.inflate(mLayoutRes, parent, false);
            }

            TextView tvAccountName = (TextView) view.findViewById(R.id.tvAccountName);
            tvAccountName.setText(mAccounts.get(position));

            final CheckBox cbAccount = (CheckBox) view.findViewById(R.id.cbAccount);
            // The listener is removed before the recycled box is set, so the change is not taken
            // for a user tap and saved.
            cbAccount.setOnCheckedChangeListener(null);
            cbAccount.setChecked(isChecked(position));
            cbAccount.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    setChecked(position, isChecked);
                }
            });

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A tap on the row toggles the box, which goes through setChecked and its
                    // saving rule.
                    cbAccount.toggle();
                }
            });
            return view;
        }
    }
}
