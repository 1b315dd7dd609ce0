/*
 * Runs the location-status screen, a fragment that switches among five view modes through
 * updateViewLayout: intro info, the new-event form with or without its settings panel, the list of
 * saved location statuses, and the now-playing panel. A new entry is built from an address held in
 * ListenAppConfig preferences (LOCATION_ADDRESS with its latitude and longitude) and a tone picked
 * from a store popup into mSelectedStatus, then passed to the status manager's
 * createLocationStatus. Saved entries are edited, deleted or stopped through status-manager calls,
 * and their callbacks rebuild the list. The fragment hears active-status changes only between
 * onResume and onPause, and a static isEditing flag stops onResume from replacing a form that is
 * being filled.
 */
package com.valsaro.metrorbt.ui.main.status_location;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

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
import com.valsaro.metrorbt.domain.model.status.ILocationStatus;
import com.valsaro.metrorbt.domain.model.status.ILocationStatusList;
import com.valsaro.metrorbt.domain.model.status.IStatus;
import com.valsaro.metrorbt.domain.model.status.IStatusList;
import com.valsaro.metrorbt.domain.model.status.RingerMode;
import com.valsaro.metrorbt.domain.model.status.impl.LocationStatus;
import com.valsaro.metrorbt.domain.model.status.impl.Status;
import com.valsaro.metrorbt.foundation.dialog.RNAlertDialog;
import com.valsaro.metrorbt.foundation.layout.IndicatorView;
import com.valsaro.metrorbt.services.status.ListenStatusService;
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

/**
 * Registered with the status manager as an active-status observer in onResume, so
 * onActiveStatusChanged can switch between the now-playing and list modes while the screen is
 * visible.
 */
public class FragmentLocation extends Fragment implements IActiveStatusObserver
{
    private View mRootView;
    /**
     * Latest active status of type Location, refreshed in onResume and onActiveStatusChanged. Null
     * means nothing is playing, which selects list or info mode instead of STATUS_WORKING. The
     * stop button reads it without a check.
     */
    private IActiveStatus mActiveStatus;
    /**
     * Selection shared by several flows. The tone popups set it to a new Status that wraps the
     * tapped tone, and row taps in the list adapters set it to that row's status. It is read by
     * the Done button, by the popups' Select buttons and by the adapters' row highlighting.
     * resetInputValue and the popups' Cancel buttons clear it.
     */
    private IStatus mSelectedStatus = null;
    /**
     * Static, so a single value is shared by the class and outlives a recreated fragment. It is
     * true only while LOCATION_EVENT or LOCATION_EVENT_ADD is shown. onResume returns early while
     * it is set, so coming back from the map screen keeps the form.
     */
    private static boolean isEditing = false;
    /**
     * Off/On pair for the tone picker row. The Off group invites a choice and the On group shows
     * the chosen tone; the code toggles both views of the pair together.
     */
    private ViewGroup mLlSelectStatusBtnOff;
    private ViewGroup mLlSelectStatusBtnOn;
    /**
     * Same Off/On pairing for the chosen address. onResume switches to On when an address
     * preference is present and no existing entry is being edited.
     */
    private ViewGroup mLlSelectLocationBtnOff;
    private ViewGroup mLlSelectLocationBtnOn;

    public FragmentLocation()
    {
    }

    /**
     * Called by the status manager while this fragment is registered. It does not check isEditing,
     * so an active-status change replaces whichever mode is showing with now-playing or the list.
     */
    @Override
    public void onActiveStatusChanged()
    {
        // Without a status manager there is nothing to read, and the current mode stays.
        if (ListenApp.instance().statusManager() == null) return;

        mActiveStatus =
            ListenApp.instance().statusManager().getActiveStatus(StatusType.Location);

        if (mActiveStatus != null)
        {
            updateViewLayout(VIEW_MODE.STATUS_WORKING);
        }
        else
        {
            updateViewLayout(VIEW_MODE.STATUS_WORKING_LIST);
        }
    }

    /**
     * Rebuilds the screen each time it becomes visible, because the map screen is a separate
     * activity and its results come back only through preferences. The steps run in this order:
     * fill the address row, register the observer, apply a pending map edit, and only then, unless
     * a form is being edited, choose the mode.
     */
    @Override
    public void onResume()
    {
        super.onResume();

        UiUtils.log(FragmentLocation.class.getSimpleName(), "onResume()");

        // Edit number 1000 is the default and means no saved entry is being edited, so a stored
        // address belongs to the new-event form and goes into the location On row. Example:
        // address stored and edit number 1000, so the On row shows the address. With edit number 2
        // this block is skipped, and the address is applied to row 2 further down.
        if (!TextUtils.isEmpty(ListenAppConfig.Preference.LOCATION_ADDRESS.getValue())
            && ListenAppConfig.Preference.LOCATION_ADDRESS_EDIT_NUMBER.getValue(1000) == 1000)
        {
            String address = ListenAppConfig.Preference.LOCATION_ADDRESS.getValue();
            // Looked up through the activity's whole view hierarchy rather than through mRootView.
            TextView mAddress = (TextView) getActivity().findViewById(R.id.tvLocationAddress);

            mLlSelectLocationBtnOff.setVisibility(View.GONE);
            mLlSelectLocationBtnOn.setVisibility(View.VISIBLE);

            mAddress.setText(address);
        }

        IStatusManager mStatusManager = ListenApp.instance().statusManager();
        if (mStatusManager == null)
        {
            // Without a status manager only the intro mode can be shown. Returning here also skips
            // observer registration, and onPause's own null check tolerates that.
            updateViewLayout(VIEW_MODE.INFO);
            return;
        }

        mActiveStatus = mStatusManager.getActiveStatus(StatusType.Location);
        // Paired with the unregister call in onPause, so callbacks arrive only while the fragment
        // is resumed.
        mStatusManager.registerActiveStatusObserver(this);

        ILocationStatusList list = mStatusManager.getLocationStatusList();

        // An edit number below 999 means an existing location status was edited on the map
        if (ListenAppConfig.Preference.LOCATION_ADDRESS_EDIT_NUMBER.getValue(1000) < 999)
        {
            // Writes the stored address into the list entry at that index and resets the edit
            // number to 1000, so each return from the map applies an edit only once.
            showLocationMapChangeStatus(list);
        }

        // Keeps the form while a new event is being entered. Switching modes here would hide the
        // form, and INFO would also clear the chosen address and tone through resetInputValue.
        if (isEditing) return;


        // If a status is active, show now-playing. Otherwise show the list when saved entries
        // exist, or intro info when there are none.
        if (mActiveStatus != null)
        {
            updateViewLayout(VIEW_MODE.STATUS_WORKING);
        }
        else
        {
            if (list != null && list.getStatusCount() > 0)
            {
                updateViewLayout(VIEW_MODE.STATUS_WORKING_LIST);
            }
            else
            {
                updateViewLayout(VIEW_MODE.INFO);
            }
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // Guarded because the manager can be null, in which case onResume never registered this
        // observer.
        if (ListenApp.instance().statusManager() != null) ListenApp.instance().statusManager().unregisterActiveStatusObserver(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflated without attaching, because the fragment's returned view is added by the host.
        // mRootView must be set before initContentView and before every later updateViewLayout,
        // since both look up views by id inside it.
        mRootView = inflater.inflate(R.layout.fragment_layout_location, container, false);
        mRootView.setDrawingCacheEnabled(false);
        initContentView(mRootView, inflater);

        GAUtils.sendEventToGA(getActivity(), "Status",  "Location", "Access", null, null);

        return mRootView;
    }

    /**
     * True only when both fine and coarse location are granted. It is static and checks against
     * the application's context, so it needs no fragment instance.
     */
    public static boolean permissionForLocationCheck()
    {
        int permissionFinedLocation = ContextCompat.checkSelfPermission(ListenApp.instance().context(), Manifest.permission.ACCESS_FINE_LOCATION);
        int permissionCoarseLocation = ContextCompat.checkSelfPermission(ListenApp.instance().context(), Manifest.permission.ACCESS_COARSE_LOCATION);
        return (permissionFinedLocation == PackageManager.PERMISSION_GRANTED) && (permissionCoarseLocation == PackageManager.PERMISSION_GRANTED);
    }

    public void getPermissionsForLocation()
    {
        String[] permissionsList = new String[]{
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
        // Asks for both location permissions through the host activity. The answer goes to that
        // activity's permission-result callback with this request code, not to this fragment.
        ActivityCompat.requestPermissions(getActivity(), permissionsList, 1125);
    }

    /**
     * Binds click handlers and sets the starting visibility for views that stay in place across
     * mode changes. The mode itself is applied later by updateViewLayout, starting from onResume.
     */
    private void initContentView(View view, final LayoutInflater inflater)
    {
        // default GUI Setting
        Button btnAllow = (Button) view.findViewById(R.id.btnSetLocationStatusNow);
        btnAllow.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                GAUtils.sendEventToGA(getActivity(), "Status",  "Location", "Activate_Btn_Clicked", null, null);
                // The form opens only when both permissions are already granted. Otherwise this
                // tap only starts the permission request.
                if (!permissionForLocationCheck())
                {
                    getPermissionsForLocation();
                }
                else
                {
                    updateViewLayout(VIEW_MODE.LOCATION_EVENT);
                }
            }
        });

        mLlSelectStatusBtnOff = (ViewGroup) view.findViewById(R.id.llSelectStatusBtnOff);
        mLlSelectStatusBtnOn = (ViewGroup) view.findViewById(R.id.llSelectStatusBtnOn);
        // Starts with no tone chosen. showStatusListPopup switches to the On group after a valid
        // pick.
        mLlSelectStatusBtnOff.setVisibility(View.VISIBLE);
        mLlSelectStatusBtnOn.setVisibility(View.GONE);

        // Both states open the same popup, so a tone can be picked again after a choice.
        mLlSelectStatusBtnOff.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View view) {
                showStatusListPopup(mLlSelectStatusBtnOff, mLlSelectStatusBtnOn);
            }
        });

        mLlSelectStatusBtnOn.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                showStatusListPopup(mLlSelectStatusBtnOff, mLlSelectStatusBtnOn);
            }
        });

        mLlSelectLocationBtnOn = (ViewGroup) view.findViewById(R.id.llSelectLocationBtnOn);
        mLlSelectLocationBtnOff = (ViewGroup) view.findViewById(R.id.llSelectLocationBtnOff);
        // Starts with no address. onResume switches to the On group once the address preference is
        // filled.
        mLlSelectLocationBtnOff.setVisibility(View.VISIBLE);
        mLlSelectLocationBtnOn.setVisibility(View.GONE);

        mLlSelectLocationBtnOff.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Opens the map to choose an address. Unlike the address row in
                // ActivatedStatusListAdapter, this handler does not touch the edit number, so
                // onResume treats the result as the new-event address when that number is 1000.
                Intent mLocationMapAcitivityIntent= new Intent(getActivity(), LocationMapActivity.class);
                startActivity(mLocationMapAcitivityIntent);
            }
        });

        mLlSelectLocationBtnOn.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent mLocationMapAcitivityIntent= new Intent(getActivity(), LocationMapActivity.class);
                startActivity(mLocationMapAcitivityIntent);
            }
        });

        // setting
        ViewGroup llSetting = (ViewGroup) view.findViewById(R.id.llSettingLocation);

        // The settings panel is built once and added to llSettingLocation. LOCATION_EVENT shows it
        // and LOCATION_EVENT_ADD hides it.
        View settingView = inflater.inflate(R.layout.layout_status_location_setting, null);
        UiUtils.drawStatusSetting(settingView, StatusType.Location, getActivity());
        llSetting.addView(settingView);

        Button btnCancel = (Button) view.findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Cancel returns to the list when saved entries exist. Otherwise it goes to intro
                // info, which also clears the form through resetInputValue.
                IStatusManager mStatusManager = ListenApp.instance().statusManager();
                if (mStatusManager != null
                    && mStatusManager.getLocationStatusList() != null
                    && mStatusManager.getLocationStatusList().getStatusCount() > 0)
                {
                    updateViewLayout(VIEW_MODE.STATUS_WORKING_LIST);
                }
                else
                {
                    updateViewLayout(VIEW_MODE.INFO);
                }
            }
        });

        Button btnDone = (Button) view.findViewById(R.id.btnDone);
        btnDone.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Done reads the address and coordinates from preferences.
                String mAddress = ListenAppConfig.Preference.LOCATION_ADDRESS.getValue();
                String mLatitude = ListenAppConfig.Preference.LOCATION_ADDRESS_LATITUDE.getValue();
                String mLongitude = ListenAppConfig.Preference.LOCATION_ADDRESS_LONGITUDE.getValue();

                ILocationStatus.Location mLocation = null;
                // A Location is built only when LOCATION_ADDRESS has a stored value. Tapping Done
                // before an address is chosen leaves mLocation null and shows the notice dialog.
                String mLocationStatus = ListenAppConfig.Preference.LOCATION_ADDRESS.getValue(null);
                if (mLocationStatus != null)
                {
                    mLocation = ILocationStatus.Location.newLocation(mLongitude, mLatitude, mAddress);
                }

                IStatusManager mStatusManager = ListenApp.instance().statusManager();
                // Every part must be present: the manager, its saved list, the location, and a
                // selected tone with a non-empty id. If any part is missing, a single notice
                // dialog is shown and no request is sent.
                if (mStatusManager == null
                    || mStatusManager.getLocationStatusList() == null
                    || mLocation == null
                    || mSelectedStatus == null
                    || mSelectedStatus.getRbt() == null
                    || TextUtils.isEmpty(mSelectedStatus.getRbt().getId()))
                {
                    RNAlertDialog.Builder b = new RNAlertDialog.Builder(getActivity());
                    b.setTitle(R.string.recurring_please_set_time_title);
                    b.setMessage(R.string.status_location_popup_notice_message);
                    b.setPositiveButton(R.string.common_btn_ok_title, null);
                    b.show();
                }
                else
                {
                    // The new entry starts with deactivated false and a fresh id from
                    // LocationStatus.getNewLocationId(). Its tone comes from mSelectedStatus.
                    // ToneType.STATUS is passed here, and the tone type mapped in
                    // showStatusListPopup stays only inside mSelectedStatus.
                    mStatusManager.createLocationStatus(
                        LocationStatus.create(
                            mLocation,
                            ToneType.STATUS,
                            mSelectedStatus.getRbt(),
                            LocationStatus.getNewLocationId(), false),
                        new IStatusManagerCallback()
                        {
                            @Override
                            public void onComplete(StatusManagerRequest request, StatusManagerError error)
                            {
                                if(error == StatusManagerError.NONE)
                                {
                                    // On success the list is shown and ListenStatusService is
                                    // started. The three address preferences are cleared, so the
                                    // next new event starts empty and onResume no longer shows
                                    // this address.
                                    updateViewLayout(VIEW_MODE.STATUS_WORKING_LIST);
                                    ListenStatusService.startListenStatusService(getActivity());
                                    ListenAppConfig.Preference.LOCATION_ADDRESS.remove();
                                    ListenAppConfig.Preference.LOCATION_ADDRESS_LATITUDE.remove();
                                    ListenAppConfig.Preference.LOCATION_ADDRESS_LONGITUDE.remove();
                                    GAUtils.sendEventToGA(getActivity(), "Status",  "Location", "Create", null, null);
                                }
                                else if (error == StatusManagerError.ALREADY_REGISTERED)
                                {
                                    RNAlertDialog.Builder b = new RNAlertDialog.Builder(getActivity());
                                    b.setTitle(R.string.recurring_error_registered_title);
                                    b.setMessage(R.string.location_error_registered_msg);
                                    b.setPositiveButton(R.string.common_btn_ok_title, null);
                                    b.show();
                                }
                                else
                                {
                                    Toast.makeText(getActivity(), R.string.toast_msg_can_not_be_created, Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                }
            }
        });

        Button btnAddNewLocationEvent = (Button) view.findViewById(R.id.btnAddNewLocationEvent);
        btnAddNewLocationEvent.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Add mode reuses the event form without the settings panel. Entering it sets
                // isEditing and resets the inputs.
                updateViewLayout(VIEW_MODE.LOCATION_EVENT_ADD);
            }
        });

        view.findViewById(R.id.llStatusRecurringTitleBar)
            .setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    StatusSettingFragmentActivity.showStatusSettingActivity(getActivity(), 3);
                }
            });

        // The now-playing panel is part of mRootView, which onCreateView set before calling this
        // method.
        View mNowPlayingLayout = mRootView.findViewById(R.id.nowPlayingStatus);

        ImageView ivStatusSettingIcon = (ImageView) mNowPlayingLayout
            .findViewById(R.id.ivStatusSettingIcon);

        ivStatusSettingIcon.setOnClickListener(new OnClickListener()
        {

            @Override
            public void onClick(View v)
            {

            }
        });

        Button btnStatusStopNow = (Button) mNowPlayingLayout
            .findViewById(R.id.btnStatusStopNow);

        btnStatusStopNow.setOnClickListener(new OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                // Stop first halts any preview playback. When the active status is a
                // LocationStatus, it is marked deactivated and saved through updateLocationStatus,
                // and then the manager is asked to deactivate the running status. This needs
                // mActiveStatus to be non-null; STATUS_WORKING is only selected when it is.
                SimpleMediaPayer.stop();

                IStatus status = mActiveStatus.getStatus();

                if (status instanceof LocationStatus)
                {
                    LocationStatus locationStatus = (LocationStatus) status;
                    locationStatus.setDeactivated(true);

                    ListenApp.instance().statusManager().updateLocationStatus(locationStatus,
                        new IStatusManagerCallback()
                        {

                            @Override
                            public void onComplete(
                                StatusManagerRequest request,
                                StatusManagerError error)
                            {

                            }
                        });
                }

                // The progress dialog stays up until the deactivate callback reports back.
                final DialogProgress dialogProgress =
                    DialogProgress.createAndShowDialogWithMessage(getActivity(), R.string.common_indicator_please_wait_msg);

                ListenApp.instance().statusManager()
                    .deactivateStatus(new IStatusManagerCallback()
                    {

                        @Override
                        public void onComplete(
                            StatusManagerRequest request,
                            StatusManagerError error)
                        {

                            // Only the DEACTIVATE_STATUS result is acted on. Callbacks for other
                            // request types are ignored here.
                            if (request == StatusManagerRequest.DEACTIVATE_STATUS)
                            {
                                dialogProgress.hide();
                                // Success cancels the ongoing notification, confirms with a toast
                                // and returns to the list. Token and subscription errors go to
                                // their own screens, and any other error shows its name in a
                                // generic dialog.
                                if (error == StatusManagerError.NONE)
                                {
                                    NotificationOnGoing.cancel();
                                    Toast.makeText(
                                        getActivity(),
                                        R.string.status_popup_stop_toast,
                                        Toast.LENGTH_SHORT).show();

                                    updateViewLayout(VIEW_MODE.STATUS_WORKING_LIST);

                                    GAUtils.sendEventToGA(getActivity(), "Status",  "Location", "Stop", null, null);
                                }
                                else if (error == StatusManagerError.INVALID_TOKEN)
                                {
                                    DialogTokenExpire.show(getActivity());
                                }
                                else if (error == StatusManagerError.INVALID_SUBSCRIPTION_STATUS)
                                {
                                    ExceptionCasesActivity.suspendedCustomerException(getActivity());
                                }
                                else
                                {
                                    DialogGenericError.show(getActivity(), error.toString());
                                }
                            }

                        }
                    });
            }
        });

    }

    /**
     * Fetches the Location status category from the store and shows it as a fully expanded tone
     * list inside a dialog. Tapping a tone only records it in mSelectedStatus. Select then checks
     * the pick and fills the On row with thumbnail, title, artist and a preview player; Cancel
     * clears the choice and shows the Off row again. The two row groups are passed in so the
     * dialog callbacks toggle the views the buttons belong to.
     */
    private void showStatusListPopup(final ViewGroup llSelectStatusBtnOff, final ViewGroup llSelectStatusBtnOn)
    {
        IStore mStore = ListenApp.instance().store();
        // Without a store there is no popup and no progress dialog.
        if (mStore == null)
        {
            return;
        }

        final DialogProgress dialogProgress =
            DialogProgress.createAndShowDialogWithMessage(getActivity(), R.string.common_indicator_please_wait_msg);

        mStore.getStatusCategoryList(
            StatusCategory.StatusLocation,
            new IStoreResultCallback<IStatusList>()
            {
                @Override
                public void onComplete(
                    StoreRequest request,
                    StoreError error,
                    IStatusList result)
                {
                    // Progress is hidden for every outcome. On an error nothing else is shown.
                    dialogProgress.hide();

                    if (error == StoreError.NONE)
                    {
                        final SetExpandableToneListAdapter sideStatusListAdapter =
                            new SetExpandableToneListAdapter(getActivity(), result);
                        View mView = getActivity().getLayoutInflater().inflate(
                            R.layout.layout_status_list_view, null);

                        ExpandableListView mListView = (ExpandableListView) mView.findViewById(R.id.lvStatus);

                        mListView.setAdapter(sideStatusListAdapter);

                        // Expands every group so all tones are visible without extra taps.
                        for (int i = 0; i < sideStatusListAdapter.getGroupCount(); i++)
                            mListView.expandGroup(i);

                        sideStatusListAdapter.setToneListListener(new SetExpandableToneListAdapter.ToneListListener()
                        {

                            @Override
                            public void onClick(int GroupPosition, int childPosition, IRbt rbt)
                            {

                                sideStatusListAdapter.notifyDataSetChanged();
                                // The tone type follows the tone's RbtType: Music gives MUSIC, Ugc
                                // gives UGC, and Status or any other type keeps the initial
                                // STATUS.
                                ToneType tonetype = ToneType.STATUS;

                                if (rbt.getType() == RbtType.Music)
                                {
                                    tonetype = ToneType.MUSIC;
                                }
                                else if (rbt.getType() == RbtType.Status)
                                {
                                    tonetype = ToneType.STATUS;
                                }
                                else if (rbt.getType() == RbtType.Ugc)
                                {
                                    tonetype = ToneType.UGC;
                                }

                                IStatus mSide = Status.create(rbt, tonetype, 30, true);

                                // Each tap replaces the selection, so the last tone tapped before
                                // Select is the one used.
                                mSelectedStatus = mSide;

                            }
                        });

                        RNAlertDialog.Builder b = new RNAlertDialog.Builder(getActivity());

                        b.setTitle(R.string.please_status_popup_title);
                        b.setView(mView,
                            UiUtils.dipsToPixels(getActivity(), 0),
                            UiUtils.dipsToPixels(getActivity(), 0),
                            UiUtils.dipsToPixels(getActivity(), 0),
                            UiUtils.dipsToPixels(getActivity(), 10));

                        b.setPositiveButton(R.string.common_btn_select_title, new DialogInterface.OnClickListener()
                        {

                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // A valid choice needs a tone with a non-empty id. Otherwise the
                                // Off row is shown again, even if a previous tone was on display.
                                if (mSelectedStatus != null
                                    && mSelectedStatus.getRbt() != null
                                    && !TextUtils.isEmpty(mSelectedStatus.getRbt().getId()))
                                {
                                    llSelectStatusBtnOff.setVisibility(View.GONE);
                                    llSelectStatusBtnOn.setVisibility(View.VISIBLE);

                                    final IRbt mRbt = mSelectedStatus.getRbt();

                                    ImageView ivThumbnail = (ImageView) llSelectStatusBtnOn.findViewById(R.id.ivThumbnail);
                                    TextView tvTitle = (TextView) llSelectStatusBtnOn.findViewById(R.id.tvTitle);
                                    TextView tvArtist = (TextView) llSelectStatusBtnOn.findViewById(R.id.tvArtist);

                                    // Ugc tones get a fixed recording icon and no artist line.
                                    // Other types draw their album image and show the artist.
                                    if (mRbt.getType() == RbtType.Ugc)
                                    {
                                        ivThumbnail.setImageResource(R.drawable.icon_status_rec);
                                        tvArtist.setVisibility(View.GONE);
                                    }
                                    else
                                    {
                                        mRbt.drawAlbumImage(ivThumbnail, false);
                                        tvArtist.setVisibility(View.VISIBLE);
                                        tvArtist.setText(mRbt.getArtist());
                                    }

                                    tvTitle.setText(mRbt.getTitle());


                                    // A new preview controller is made on each Select. The play
                                    // button plays this tone's audio url and shows progress on
                                    // ivIndicator.
                                    final SimpleMediaPlayerUiController mSimpleMediaPlayerUiController = new SimpleMediaPlayerUiController();
                                    final ToggleButton btnAudioPlay = (ToggleButton) llSelectStatusBtnOn.findViewById(R.id.btnAudioPlay);
                                    final IndicatorView ivIndicator = (IndicatorView) llSelectStatusBtnOn.findViewById(R.id.ivIndicator);
                                    btnAudioPlay.setOnClickListener(new OnClickListener()
                                    {
                                        @Override
                                        public void onClick(View view)
                                        {
                                            mSimpleMediaPlayerUiController.setOnPlayButtonClickListener(mRbt.getAudioUrl(), mRbt.getId(), btnAudioPlay, ivIndicator);
                                        }
                                    });



                                }
                                else
                                {
                                    llSelectStatusBtnOff.setVisibility(View.VISIBLE);
                                    llSelectStatusBtnOn.setVisibility(View.GONE);
                                }


                            }
                        });
                        b.setNegativeButton(R.string.common_btn_cancel_title, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // Cancel discards the pick and goes back to the Off row, so Done
                                // shows its notice until a tone is chosen again.
                                mSelectedStatus = null;
                                llSelectStatusBtnOff.setVisibility(View.VISIBLE);
                                llSelectStatusBtnOn.setVisibility(View.GONE);
                            }
                        });
                        b.show();

                    }
                }
            });

    }

    /**
     * Clears the form: drops the tone, clears a stored address, and puts both picker rows back to
     * Off. It does nothing until the root view exists. The latitude, longitude and edit-number
     * preferences are left unchanged.
     */
    private void resetInputValue()
    {
        if (mRootView == null) return;

        mSelectedStatus = null;

        // Writes only when an address is stored, checked against an empty default.
        if (!TextUtils.isEmpty(ListenAppConfig.Preference.LOCATION_ADDRESS.getValue("")))
        {
            ListenAppConfig.Preference.LOCATION_ADDRESS.setValue(null);
        }

        mLlSelectStatusBtnOn.setVisibility(View.GONE);
        mLlSelectLocationBtnOn.setVisibility(View.GONE);

        mLlSelectStatusBtnOff.setVisibility(View.VISIBLE);
        mLlSelectLocationBtnOff.setVisibility(View.VISIBLE);
    }

    /**
     * Sets the screen mode. It first sets the visibility of the four sections (now-playing, info,
     * event form, list) and, for the two form modes, the settings panel. It then applies per-mode
     * state: isEditing, a form reset, a list rebuild or drawing the now-playing panel.
     * STATUS_WORKING_LIST calls back into this method with INFO when the rebuilt list turns out
     * empty.
     */
    private void updateViewLayout(VIEW_MODE viewMode)
    {
        // A null mode falls back to INFO, the same result as the default branch.
        if (viewMode == null) viewMode = VIEW_MODE.INFO;

        View mNowPlayingLayout = mRootView.findViewById(R.id.nowPlayingStatus);

        ViewGroup svLocationInfo = (ViewGroup) mRootView.findViewById(R.id.rlStatusLocationInfo);
        ViewGroup svLocationEvent = (ViewGroup) mRootView.findViewById(R.id.svLocationEvent);
        ViewGroup llSetting = (ViewGroup) mRootView.findViewById(R.id.llSettingLocation);
        ViewGroup rlStatusLocationList = (ViewGroup) mRootView.findViewById(R.id.rlStatusLocationList);

        switch (viewMode)
        {
            case STATUS_WORKING_LIST:
                mNowPlayingLayout.setVisibility(View.GONE);
                svLocationInfo.setVisibility(View.GONE);
                svLocationEvent.setVisibility(View.GONE);
                rlStatusLocationList.setVisibility(View.VISIBLE);
                break;
            case LOCATION_EVENT:
                mNowPlayingLayout.setVisibility(View.GONE);
                svLocationInfo.setVisibility(View.GONE);
                svLocationEvent.setVisibility(View.VISIBLE);
                llSetting.setVisibility(View.VISIBLE);
                rlStatusLocationList.setVisibility(View.GONE);
                break;
            case LOCATION_EVENT_ADD:
                mNowPlayingLayout.setVisibility(View.GONE);
                svLocationInfo.setVisibility(View.GONE);
                svLocationEvent.setVisibility(View.VISIBLE);
                llSetting.setVisibility(View.GONE);
                rlStatusLocationList.setVisibility(View.GONE);
                break;
            case STATUS_WORKING:
                mNowPlayingLayout.setVisibility(View.VISIBLE);
                svLocationInfo.setVisibility(View.GONE);
                svLocationEvent.setVisibility(View.GONE);
                rlStatusLocationList.setVisibility(View.GONE);
                break;
            case INFO:
            default:
                mNowPlayingLayout.setVisibility(View.GONE);
                svLocationInfo.setVisibility(View.VISIBLE);
                svLocationEvent.setVisibility(View.GONE);
                rlStatusLocationList.setVisibility(View.GONE);
                break;

        }

        // The two form modes set isEditing so onResume won't override them. INFO, LOCATION_EVENT
        // and LOCATION_EVENT_ADD all start from a cleared form.
        if (viewMode == VIEW_MODE.INFO)
        {
            isEditing = false;
            resetInputValue();
        }
        else if (viewMode == VIEW_MODE.LOCATION_EVENT)
        {
            isEditing = true;
            resetInputValue();
        }
        else if (viewMode == VIEW_MODE.LOCATION_EVENT_ADD)
        {
            isEditing = true;
            resetInputValue();
        }
        else if (viewMode == VIEW_MODE.STATUS_WORKING_LIST)
        {
            isEditing = false;

            IStatusManager mStatusManager = ListenApp.instance().statusManager();

            ImageView mRingModeImageView = (ImageView) rlStatusLocationList.findViewById(R.id.ivRingerMode);
            // A null ringer mode falls back to the app's default before an icon is chosen.
            // Vibrate, Silent and Sound each map to their own icon.
            RingerMode mRingmode = mStatusManager.getRingerMode(StatusType.Location);

            if (mRingmode == null)
            {
                mRingmode = ListenAppConfig.Setting.DEFAULT_RINGER_MODE;
            }

            switch (mRingmode)
            {
                case Vibrate:
                    mRingModeImageView.setImageResource(R.drawable.icon_calendar_vibration);
                    break;
                case Silent:
                    mRingModeImageView.setImageResource(R.drawable.icon_calendar_mute);
                    break;
                case Sound:
                    mRingModeImageView.setImageResource(R.drawable.icon_calendar_ring);
                    break;
            }

            ImageView mSmsReplyImageView = (ImageView) rlStatusLocationList.findViewById(R.id.ivSms);
            // The SMS and call icons reflect the two auto-reply flags for Location statuses.
            if (mStatusManager.isEnabledAutoSmsReply(StatusType.Location))
            {
                mSmsReplyImageView.setVisibility(View.VISIBLE);
            }
            else
            {
                mSmsReplyImageView.setVisibility(View.GONE);
            }

            ImageView mCalsrImageView = (ImageView) rlStatusLocationList.findViewById(R.id.ivCall);
            if (mStatusManager.isEnabledAutoSmsResponse(StatusType.Location))
            {
                mCalsrImageView.setVisibility(View.VISIBLE);
            }
            else
            {
                mCalsrImageView.setVisibility(View.GONE);
            }

            ILocationStatusList mStatusList = ListenApp.instance().statusManager().getLocationStatusList();

            // Without a list, the header icons are updated but the list and the add button keep
            // their previous state.
            if (mStatusList == null) return;

            // A new adapter is built on each call, so the list shows the manager's current entries
            // after a create, update or delete.
            ActivatedStatusListAdapter mAdapter = new ActivatedStatusListAdapter(getActivity(),
                mStatusList);

            ListView sideListView = (ListView) rlStatusLocationList.findViewById(R.id.llLocationStatusList);
            // The list is later given an exact height in pixels, converted from dp. Example: 3
            // entries give 145*3 + 8*2 = 451 dp.
            sideListView.setAdapter(mAdapter);

            Button btnAddNewLocationEvent = (Button) mRootView.findViewById(R.id.btnAddNewLocationEvent);

            // Zero rows fall through to INFO, which also resets the form. Five or more rows hide
            // the add button, and one to four rows show it.
            if (sideListView.getCount() == 0)
            {
                updateViewLayout(VIEW_MODE.INFO);
            }
            else if (sideListView.getCount() >= 5)
            {
                btnAddNewLocationEvent.setVisibility(View.GONE);
            }
            else
            {
                btnAddNewLocationEvent.setVisibility(View.VISIBLE);
            }

            // Fit the list height to its items: 145dp per item plus 8dp between items
            sideListView.getLayoutParams().height = UiUtils.dipsToPixels(getActivity(),
                (145 * mStatusList.getStatusCount()) + 8 * (mStatusList.getStatusCount() - 1));
        }
        else if (viewMode == VIEW_MODE.STATUS_WORKING)
        {
            isEditing = false;
            // Draws the active status into the now-playing panel. Both callers check that
            // mActiveStatus is non-null before choosing this mode.
            UiUtils.drawStatusWorkingView(getActivity(), mNowPlayingLayout, mActiveStatus);
        }
    }

    /**
     * Adapter for the saved location statuses in list mode. Each row shows the tone image, title,
     * artist (hidden for Ugc), address and a preview button. It also wires taps for the selection
     * highlight, delete, tone change and address change, and it reads and writes the fragment's
     * mSelectedStatus.
     */
    private class ActivatedStatusListAdapter extends BaseAdapter
    {
        private Context mCtx;
        private LayoutInflater mInflater;
        private int mLayout = R.layout.layout_status_location_list_item;
        private ILocationStatusList mLocationStatusList;
        private SimpleMediaPlayerUiController mSimpleMediaPlayerUiController;

        public ActivatedStatusListAdapter(Context ctx, ILocationStatusList lStatusList)
        {

            this.mCtx = ctx;
            this.mInflater = (LayoutInflater) ctx
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            this.mLocationStatusList = lStatusList;
            // One preview controller serves all rows of this adapter. It calls back to
            // notifyDataSetChanged so the play and indicator states redraw.
            mSimpleMediaPlayerUiController = new SimpleMediaPlayerUiController(
                new SimpleMediaPlayerUiController.OnDataChanged()
                {
                    @Override
                    public void onDataChanged()
                    {
                        notifyDataSetChanged();
                    }
                });
        }

        @Override
        public int getCount()
        {
            return mLocationStatusList.getStatusCount();
        }

        @Override
        public Object getItem(int position)
        {
            return mLocationStatusList.getStatus(position);
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, final ViewGroup parent)
        {

            View view = null;

            // Rows are recycled, so every binding below, listeners included, is redone for the
            // current position.
            if (convertView == null)
            {
                view = mInflater.inflate(mLayout, parent, false);
            }
            else
            {
                view = convertView;
            }

            final ILocationStatus status = mLocationStatusList.getStatus(position);

            // The selected row gets an opaque tint and every other row opaque white. Both branches
            // set a colour, so a recycled row never keeps an old highlight.
            if (mSelectedStatus != null && status.isEqual(mSelectedStatus))
            {
                view.setBackgroundColor(Color.argb(255, 211, 239, 237));
            }
            else
            {
                view.setBackgroundColor(Color.argb(255, 255, 255, 255));
            }

            ImageView ivStatusAlbum = (ImageView) view.findViewById(R.id.ivThumbnail);
            ivStatusAlbum.setDrawingCacheEnabled(false);
            status.drawImage(ivStatusAlbum, false);

            TextView tvStatusTtile = (TextView) view.findViewById(R.id.tvTitle);
            tvStatusTtile.setText(status.getRbt().getTitle());

            TextView tvArtist = (TextView) view.findViewById(R.id.tvArtist);

            if (status.getRbt().getType() == RbtType.Ugc)
            {
                tvArtist.setVisibility(View.GONE);
            }
            else
            {
                tvArtist.setText(status.getRbt().getArtist());
                tvArtist.setVisibility(View.VISIBLE);

            }

            final ToggleButton btnAudioPlay = (ToggleButton) view.findViewById(R.id.btnAudioPlay);
            final IndicatorView ivIndicator = (IndicatorView) view.findViewById(R.id.ivIndicator);
            // Registers this row's audio url and tone id under its position before the play and
            // indicator states are read back for that same position.
            mSimpleMediaPlayerUiController.setAudioUrl(
                position,
                status.getRbt().getAudioUrl(),
                status.getRbt().getId());
            btnAudioPlay.setChecked(mSimpleMediaPlayerUiController.isPlayButtonEnabled(position));
            ivIndicator.setEnabled(mSimpleMediaPlayerUiController.isIndicatorEnabled(position));

            btnAudioPlay.setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    GAUtils.sendEventToGA(mCtx,
                            "Status",
                            "Status",
                            "PreListen",
                            null,
                            null);
                    mSimpleMediaPlayerUiController.setOnPlayButtonClickListener(
                        position,
                        btnAudioPlay);
                }
            });

            // The position is kept in the view's tag and parsed back on click. A click selects
            // that row and redraws the list to move the highlight.
            view.setTag(position);

            view.setOnClickListener(new OnClickListener()
            {

                @Override
                public void onClick(View v)
                {
                    int nPosition = Integer.parseInt(v.getTag().toString());

                    mSelectedStatus = mLocationStatusList.getStatus(nPosition);

                    notifyDataSetChanged();
                }
            });

            ImageView ivDeleteCalendar = (ImageView) view.findViewById(R.id.ivDeleteCalendar);
            ivDeleteCalendar.setOnClickListener(new OnClickListener()
            {

                @Override
                public void onClick(View v)
                {
                    IStatusManager mStatusManager = ListenApp.instance().statusManager();
                    if (mStatusManager == null)
                    {
                        return;
                    }
                    // Deletion goes through a confirmation dialog first.
                    listDeletePopup(mStatusManager, status);
                }
            });

            view.findViewById(R.id.llLocationStatusTitle).setOnClickListener(new OnClickListener()
            {

                @Override
                public void onClick(View v)
                {
                    // Tapping the title opens the tone dialog that replaces this entry's tone.
                    showPopupChangeStatus(status);

                }
            });

            view.findViewById(R.id.rlLocationStatusAddress).setOnClickListener(new OnClickListener()
            {

                @Override
                public void onClick(View v)
                {
                    // Stores this row's position as the edit number before opening the map. On
                    // return, onResume sees a value below 999 and applies the new address to this
                    // entry. Example: tapping the third row stores 2, and
                    // showLocationMapChangeStatus then updates list.getStatus(2).
                    ListenAppConfig.Preference.LOCATION_ADDRESS_EDIT_NUMBER.setValue(position);
                    Intent mLocationMapAcitivityIntent= new Intent(getActivity(), LocationMapActivity.class);
                    startActivity(mLocationMapAcitivityIntent);
                }
            });

            TextView tvAddress = (TextView) view.findViewById(R.id.tvAddress);
            // Shows the text held in the entry's Location, the address it was saved with.
            tvAddress.setText(status.getLocation().location);

            return view;
        }
    }

    /**
     * Same row binding as ActivatedStatusListAdapter, but over a plain IStatusList and without
     * address, delete or edit handlers. The artist line is hidden when the artist is null, not by
     * tone type.
     */
    private class StatusListAdapter extends BaseAdapter
    {
        private Context mCtx;
        private LayoutInflater mInflater;
        private int mLayout = R.layout.layout_side_status_list_item;
        private IStatusList mSideStatusItems;
        private SimpleMediaPlayerUiController mSimpleMediaPlayerUiController;

        public StatusListAdapter(Context ctx, IStatusList sideStatusItems)
        {
            mCtx = ctx;
            mInflater = (LayoutInflater) ctx
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            this.mSideStatusItems = sideStatusItems;
            mSimpleMediaPlayerUiController = new SimpleMediaPlayerUiController(new SimpleMediaPlayerUiController.OnDataChanged()
            {
                @Override
                public void onDataChanged()
                {
                    notifyDataSetChanged();
                }
            });
        }

        @Override
        public int getCount()
        {
            return mSideStatusItems.getStatusCount();
        }

        @Override
        public Object getItem(int position)
        {
            return mSideStatusItems.getStatus(position);
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent)
        {

            View view = null;

            if (convertView == null)
            {
                view = mInflater.inflate(mLayout, parent, false);
            }
            else
            {
                view = convertView;
            }

            IStatus status = mSideStatusItems.getStatus(position);

            if (mSelectedStatus != null && status.isEqual(mSelectedStatus))
            {
                view.setBackgroundColor(Color.argb(255, 211, 239, 237));
            }
            else
            {
                view.setBackgroundColor(Color.argb(255, 255, 255, 255));
            }

            ImageView ivStatusAlbum = (ImageView) view.findViewById(R.id.ivThumbnail);
            ivStatusAlbum.setDrawingCacheEnabled(false);
            status.drawImage(ivStatusAlbum, false);

            TextView tvStatusTtile = (TextView) view.findViewById(R.id.tvTitle);
            tvStatusTtile.setText(status.getRbt().getTitle());

            TextView tvArtist = (TextView) view.findViewById(R.id.tvArtist);

            // The text is also cleared when the line is hidden, so a recycled row shows no
            // previous artist.
            if (status.getRbt().getArtist() != null)
            {
                tvArtist.setText(status.getRbt().getArtist());
                tvArtist.setVisibility(View.VISIBLE);
            }
            else
            {
                tvArtist.setText("");
                tvArtist.setVisibility(View.GONE);
            }

            final ToggleButton btnAudioPlay = (ToggleButton) view.findViewById(R.id.btnAudioPlay);
            final IndicatorView ivIndicator = (IndicatorView) view.findViewById(R.id.ivIndicator);
            mSimpleMediaPlayerUiController.setAudioUrl(
                position,
                status.getRbt().getAudioUrl(),
                status.getRbt().getId());
            btnAudioPlay.setChecked(mSimpleMediaPlayerUiController.isPlayButtonEnabled(position));
            ivIndicator.setEnabled(mSimpleMediaPlayerUiController.isIndicatorEnabled(position));

            btnAudioPlay.setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    GAUtils.sendEventToGA(mCtx,
                            "Status",
                            "Status",
                            "PreListen",
                            null,
                            null);
                    mSimpleMediaPlayerUiController.setOnPlayButtonClickListener(
                        position,
                        btnAudioPlay);
                }
            });

            // Same tag-based selection as the location list: the clicked position's status becomes
            // mSelectedStatus, and the rows redraw.
            view.setTag(position);

            view.setOnClickListener(new OnClickListener()
            {

                @Override
                public void onClick(View v)
                {
                    int nPosition = Integer.parseInt(v.getTag().toString());

                    mSelectedStatus = mSideStatusItems.getStatus(nPosition);

                    notifyDataSetChanged();
                }
            });

            return view;
        }
    }

    /**
     * Asks for confirmation before deleting. On success the list is rebuilt, which switches to
     * INFO if no entries remain. Failures and Cancel change nothing on screen.
     */
    private void listDeletePopup(final IStatusManager statusManager, final ILocationStatus status)
    {

        RNAlertDialog.Builder b = new RNAlertDialog.Builder(getActivity());
        b.setTitle(R.string.delete_location_status_popup_title);
        b.setMessage(R.string.delete_location_status_popup_message);
        b.setPositiveButton(R.string.common_popup_btn_yes,
            new DialogInterface.OnClickListener()
            {

                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    statusManager.deleteLocationStatus(status, new IStatusManagerCallback()
                    {

                        @Override
                        public void onComplete(StatusManagerRequest request, StatusManagerError error)
                        {
                            if (error == StatusManagerError.NONE)
                            {
                                updateViewLayout(VIEW_MODE.STATUS_WORKING_LIST);
                                GAUtils.sendEventToGA(getActivity(), "Status",  "Location", "Remove", null, null);
                            }
                        }
                    });
                }
            });
        b.setNegativeButton(R.string.common_btn_cancel_title,
            new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {

                }
            });
        b.show();

    }

    /**
     * Applies an address chosen on the map to a saved entry whose list index is held in the
     * edit-number preference. The address, latitude and longitude preferences are read, then
     * cleared, and the edit number is reset to 1000 before the update is sent, so a later onResume
     * cannot apply the same edit twice. The entry is reactivated and saved, and the result either
     * rebuilds the list or reports the error.
     */
    private void showLocationMapChangeStatus(final ILocationStatusList list)
    {

        final IStatusManager mStatusManager = ListenApp.instance().statusManager();
        if (mStatusManager == null)
        {
            return;
        }


        // The index comes from the preference. onResume calls this method only when that value is
        // below 999.
        ILocationStatus status = list.getStatus(ListenAppConfig.Preference.LOCATION_ADDRESS_EDIT_NUMBER.getValue(1000));

        String mAddress = ListenAppConfig.Preference.LOCATION_ADDRESS.getValue();
        String mLatitude = ListenAppConfig.Preference.LOCATION_ADDRESS_LATITUDE.getValue();
        String mLongitude = ListenAppConfig.Preference.LOCATION_ADDRESS_LONGITUDE.getValue();

        ILocationStatus.Location location = ILocationStatus.Location.newLocation(mLongitude, mLatitude, mAddress);

        ListenAppConfig.Preference.LOCATION_ADDRESS.remove();
        ListenAppConfig.Preference.LOCATION_ADDRESS_LATITUDE.remove();
        ListenAppConfig.Preference.LOCATION_ADDRESS_LONGITUDE.remove();
        ListenAppConfig.Preference.LOCATION_ADDRESS_EDIT_NUMBER.setValue(1000);

        status.setLocation(location);
        // An edited entry is saved as active again.
        status.setDeactivated(false);

        mStatusManager.updateLocationStatus(status,
            new IStatusManagerCallback()
            {

                @Override
                public void onComplete(StatusManagerRequest request, StatusManagerError error)
                {
                    if (error == StatusManagerError.NONE)
                    {
                        updateViewLayout(VIEW_MODE.STATUS_WORKING_LIST);
                        GAUtils.sendEventToGA(getActivity(), "Status",  "Location", "UpdateStatusLocation", null, null);
                    }
                    else if (error == StatusManagerError.ALREADY_REGISTERED)
                    {
                        RNAlertDialog.Builder b = new RNAlertDialog.Builder(getActivity());
                        b.setTitle(R.string.recurring_error_registered_title);
                        b.setMessage(R.string.location_error_registered_msg);
                        b.setPositiveButton(R.string.common_btn_ok_title, null);
                        b.show();
                    }
                    else
                    {
                        Toast.makeText(getActivity(), R.string.toast_msg_can_not_be_created, Toast.LENGTH_SHORT).show();
                    }
                }
            });
    }

    /**
     * Same store-backed tone dialog as showStatusListPopup, but Select writes the chosen tone
     * straight into the given saved entry, reactivates it and saves it through
     * updateLocationStatus. Every tone is wrapped with ToneType.STATUS here, and mSelectedStatus
     * is cleared on Cancel or on an invalid pick.
     */
    private void showPopupChangeStatus(final ILocationStatus locationStatus)
    {
        IStore mStore = ListenApp.instance().store();
        if (mStore == null)
        {
            return;
        }

        final DialogProgress dialogProgress =
            DialogProgress.createAndShowDialogWithMessage(getActivity(), R.string.common_indicator_please_wait_msg);

        mStore.getStatusCategoryList(
            StatusCategory.StatusLocation,
            new IStoreResultCallback<IStatusList>()
            {
                @Override
                public void onComplete(
                    StoreRequest request,
                    StoreError error,
                    IStatusList result)
                {

                    // Progress is hidden for every outcome. A store error shows nothing further.
                    dialogProgress.hide();

                    if (error == StoreError.NONE)
                    {
                        final SetExpandableToneListAdapter sideStatusListAdapter =
                            new SetExpandableToneListAdapter(getActivity(), result);
                        View mView = getActivity().getLayoutInflater().inflate(
                            R.layout.layout_status_list_view, null);

                        ExpandableListView mListView = (ExpandableListView) mView.findViewById(R.id.lvStatus);

                        mListView.setAdapter(sideStatusListAdapter);

                        for (int i = 0; i < sideStatusListAdapter.getGroupCount(); i++)
                            mListView.expandGroup(i);

                        sideStatusListAdapter.setToneListListener(new SetExpandableToneListAdapter.ToneListListener()
                        {

                            @Override
                            public void onClick(int GroupPosition, int childPosition, IRbt rbt)
                            {

                                sideStatusListAdapter.notifyDataSetChanged();

                                IStatus mSide = Status.create(rbt, ToneType.STATUS, 30, true);

                                mSelectedStatus = mSide;

                            }
                        });

                        RNAlertDialog.Builder b = new RNAlertDialog.Builder(getActivity());

                        b.setTitle(R.string.please_status_popup_title);
                        b.setView(mView,
                            UiUtils.dipsToPixels(getActivity(), 0),
                            UiUtils.dipsToPixels(getActivity(), 0),
                            UiUtils.dipsToPixels(getActivity(), 0),
                            UiUtils.dipsToPixels(getActivity(), 10));

                        b.setPositiveButton(R.string.common_btn_select_title, new DialogInterface.OnClickListener()
                        {

                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // A tone with a non-empty id is required. Otherwise the selection
                                // is dropped and no update is sent.
                                if (mSelectedStatus != null
                                    && mSelectedStatus.getRbt() != null
                                    && !TextUtils.isEmpty(mSelectedStatus.getRbt().getId()))
                                {

                                    final IStatusManager mStatusManager = ListenApp.instance().statusManager();
                                    if (mStatusManager == null)
                                    {
                                        return;
                                    }
                                    locationStatus.setRbt(mSelectedStatus.getRbt());
                                    locationStatus.setDeactivated(false);

                                    mStatusManager.updateLocationStatus(locationStatus,
                                        new IStatusManagerCallback()
                                        {

                                            @Override
                                            public void onComplete(StatusManagerRequest request, StatusManagerError error)
                                            {
                                                // Success rebuilds the list so the row shows the new
                                                // tone. ALREADY_REGISTERED gets a dialog, and other
                                                // errors get a toast.
                                                if (error == StatusManagerError.NONE)
                                                {
                                                    updateViewLayout(VIEW_MODE.STATUS_WORKING_LIST);
                                                    GAUtils.sendEventToGA(getActivity(), "Status",  "Location", "UpdateStatusRbt", null, null);
                                                }
                                                else if (error == StatusManagerError.ALREADY_REGISTERED)
                                                {
                                                    RNAlertDialog.Builder b = new RNAlertDialog.Builder(getActivity());
                                                    b.setTitle(R.string.recurring_error_registered_title);
                                                    b.setMessage(R.string.location_error_registered_msg);
                                                    b.setPositiveButton(R.string.common_btn_ok_title, null);
                                                    b.show();
                                                }
                                                else
                                                {
                                                    Toast.makeText(getActivity(), R.string.toast_msg_can_not_be_created, Toast.LENGTH_SHORT).show();
                                                }
                                            }
                                        });
                                }
                                else
                                {
                                    mSelectedStatus = null;
                                }
                            }
                        });

                        b.setNegativeButton(R.string.common_btn_cancel_title, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                mSelectedStatus = null;
                            }
                        });
                        b.show();
                    }
                }
            });

    }

    /**
     * INFO is the intro screen and the fallback. LOCATION_EVENT and LOCATION_EVENT_ADD both show
     * the new-event form, with and without the settings panel. STATUS_WORKING_LIST shows the saved
     * entries and STATUS_WORKING shows the playing status.
     */
    private enum VIEW_MODE
    {
        INFO, LOCATION_EVENT, LOCATION_EVENT_ADD, STATUS_WORKING_LIST, STATUS_WORKING,
    }
}
