/*
 * Builds the recurring-status settings screen: it shows who hears the status, opens the who-hears
 * editor, and lets the user pick a default time zone that is saved on the server. onCreateView
 * inflates the layout and calls initView, and onResume reads the same views again through the
 * stored view field to refresh the caller labels after the editor closes. The time-zone spinner
 * and its listener share mSelectedTimeZoneIdIdx, the index the server last accepted. That index
 * decides whether a selection needs a request and where to roll back when the server rejects one.
 */
package com.valsaro.metrorbt.ui.sub;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.valsaro.metrorbt.ListenApp;
import com.valsaro.metrorbt.R;
import com.valsaro.metrorbt.domain.components.api.StatusType;
import com.valsaro.metrorbt.domain.components.authentication.AuthenticationError;
import com.valsaro.metrorbt.domain.components.authentication.IAuthenticationCallback;
import com.valsaro.metrorbt.domain.components.authentication.impl.AuthenticationErrorState;
import com.valsaro.metrorbt.ui.common.GAUtils;
import com.valsaro.metrorbt.ui.common.UiUtils;
import com.valsaro.metrorbt.ui.main.status_manual.StatusWhoHearsActivity;

public class StatusSettingRecurringFragment extends Fragment {

    /**
     * Index into the region's time-zone id array for the zone the server last accepted. It is -1
     * when the account's default zone is not in the list, and it changes only after a successful
     * update.
     */
    private int mSelectedTimeZoneIdIdx = -1;

    /**
     * Root view inflated in onCreateView. onResume looks up its labels through this field, so it
     * relies on onCreateView having run first.
     */
    private View view;

    public static StatusSettingRecurringFragment newInstance() {
        return new StatusSettingRecurringFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        GAUtils.sendEventToGA(getActivity(), "General", "SSR", "Access", null, null);


        view = inflater.inflate(R.layout.fragment_layout_status_setting, container, false);
        view.setDrawingCacheEnabled(false);
        initView(view);

        return view;
    }

    private void initView(final View view) {


        ViewGroup llCalendarTitle = (ViewGroup) view.findViewById(R.id.llCalendarTitle);
        ViewGroup llRecurringTitle = (ViewGroup) view.findViewById(R.id.llRecurringTitle);

        ViewGroup llLocationTitle = (ViewGroup) view.findViewById(R.id.llLocationTitle);
        ViewGroup llTimeZone = (ViewGroup) view.findViewById(R.id.llTimeZone);

        // The calendar and location headers are hidden in every region. The recurring header and
        // the time-zone row are hidden only for Korea.
        llCalendarTitle.setVisibility(View.GONE);
        llLocationTitle.setVisibility(View.GONE);

        if (UiUtils.isRegionKorea()) {
            llRecurringTitle.setVisibility(View.GONE);
            llTimeZone.setVisibility(View.GONE);
        } else {
            llRecurringTitle.setVisibility(View.VISIBLE);
            llTimeZone.setVisibility(View.VISIBLE);
        }


        final TextView nameTv = (TextView) view.findViewById(R.id.tvCallersName);
        final TextView whoHearsTv = (TextView) view.findViewById(R.id.tvWhoHearsStatus);
        ImageView nameIconIv = (ImageView) view.findViewById(R.id.ivIconCaller);

        Button whoHearsBtn = (Button) view.findViewById(R.id.btnWhoHears);
        whoHearsBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the who-hears editor for the Recurring status with request code 100.
                // onResume redraws the caller labels when the user returns.
                StatusWhoHearsActivity.show(getActivity(), 100, StatusType.Recurring);
            }
        });

        // When every slot is enabled the screen shows the regular-callers icon and the "everyone
        // hears" text. Otherwise it shows the specific-callers icon and a summary built by
        // UiUtils. onResume repeats this block.
        if (UiUtils.isAllSlotsStatusEnabled(StatusType.Recurring)) {
            nameTv.setText(R.string.status_settings_people_regular_callers);
            nameIconIv.setBackgroundResource(R.drawable.icon_caller_regular_teal_01);
            whoHearsTv.setText(R.string.status_settings_people_everyone_hear);
        } else {
            nameTv.setText(R.string.status_settings_people_specific_callers);
            nameIconIv.setBackgroundResource(R.drawable.icon_caller_specific_teal_01);
            whoHearsTv.setText(UiUtils.getWhoHearsStatusStr(StatusSettingRecurringFragment.this.getActivity(), StatusType.Recurring));
        }

        final String[] timeZoneIds;
        final String[] timeZoneName;
        // Each region has two parallel arrays, ids and display names. The spinner shows the names,
        // but a selected position is used to index the ids, so both arrays must have the same
        // length and order.
        if (UiUtils.isRegionDE()) {
            timeZoneIds = getResources().getStringArray(R.array.timezone_de_ids_listen);
            timeZoneName = getResources().getStringArray(R.array.timezone_de_names_listen);
        } else if (UiUtils.isRegionKorea()) {
            timeZoneIds = getResources().getStringArray(R.array.timezone_kr_ids_listen);
            timeZoneName = getResources().getStringArray(R.array.timezone_kr_names_listen);
        } else if (UiUtils.isRegionUK()) {
            timeZoneIds = getResources().getStringArray(R.array.timezone_uk_ids_listen);
            timeZoneName = getResources().getStringArray(R.array.timezone_uk_names_listen);
        } else {
            timeZoneIds = getResources().getStringArray(R.array.timezone_us_ids_listen);
            timeZoneName = getResources().getStringArray(R.array.timezone_us_names_listen);
        }

        // equalsIgnoreCase is called on this value, so the account must return a non-null default
        // zone id.
        String timezoneId = ListenApp.instance().getAccount().getDefaultTimezoneId();
        int currentSelected = -1;
        // The loop does not break, so if the id appears more than once the last matching index
        // wins. With no match, currentSelected stays -1.
        for (int i = 0; i < timeZoneIds.length; i++) {
            if (timezoneId.equalsIgnoreCase(timeZoneIds[i])) {
                currentSelected = i;
            }
        }

        final Spinner spnTimeZone = (Spinner) view.findViewById(R.id.spnTimeZone);
        ArrayAdapter<String> aaTimeZones = new ArrayAdapter<String>(getActivity(), R.layout.layout_spinner_item_time_zone);
        for (int i = 0; i < timeZoneName.length; i++) {
            aaTimeZones.add(timeZoneName[i]);
        }
        spnTimeZone.setAdapter(aaTimeZones);
        spnTimeZone.setSelection(currentSelected);
        mSelectedTimeZoneIdIdx = currentSelected;
        // With no match the spinner shows its first entry, and that initial report is not a user
        // choice, so it is skipped.
        final boolean[] skipFallbackSelection = {currentSelected < 0};

        spnTimeZone.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, final int position, long id) {
                if (skipFallbackSelection[0]) {
                    skipFallbackSelection[0] = false;
                    return;
                }
                // Setting up the spinner, and rolling it back after a failure, both report the
                // already-confirmed index, so neither sends a request. Example: the confirmed
                // index is 2 and the user picks 5, so a request for id 5 is sent. On success the
                // confirmed index becomes 5. On failure setSelection(2) fires this listener with
                // 2, which matches and sends nothing.
                if (mSelectedTimeZoneIdIdx != position) {
                    final String timeZoneId = timeZoneIds[position];

                    // update to server
                    ListenApp.instance().authentication().updateDefaultTimeZoneId(timeZoneId, new IAuthenticationCallback() {
                        @Override
                        public void onComplete(AuthenticationError error) {
                            if (error == AuthenticationError.NONE) {
                                //success
                                mSelectedTimeZoneIdIdx = position;

                                GAUtils.sendEventToGA(getActivity(), "General", "SSR", "ChangeTimeZone", timeZoneIds[position], null);

                            } else {
                                // On any error other than NONE, the spinner is moved back to the
                                // last confirmed zone.
                                Toast.makeText(getActivity(), "Invalid Time Zone because Listen server dosen't support this zone.", Toast.LENGTH_SHORT).show();
                                spnTimeZone.setSelection(mSelectedTimeZoneIdIdx);
                            }


                        }

                        @Override
                        public void onComplete(AuthenticationErrorState error) {
                        }
                    });
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // UiUtils draws the rest of the Recurring status settings into the view. onResume calls it
        // again so changes made elsewhere appear.
        UiUtils.drawStatusSetting2(view, StatusType.Recurring, getActivity());
    }

    @Override
    public void onResume() {
        super.onResume();

        final TextView nameTv = (TextView) this.view.findViewById(R.id.tvCallersName);
        final TextView whoHearsTv = (TextView) this.view.findViewById(R.id.tvWhoHearsStatus);
        ImageView nameIconIv = (ImageView) this.view.findViewById(R.id.ivIconCaller);

        if (UiUtils.isAllSlotsStatusEnabled(StatusType.Recurring)) {
            nameTv.setText(R.string.status_settings_people_regular_callers);
            nameIconIv.setBackgroundResource(R.drawable.icon_caller_regular_teal_01);
            whoHearsTv.setText(R.string.status_settings_people_everyone_hear);
        } else {
            nameTv.setText(R.string.status_settings_people_specific_callers);
            nameIconIv.setBackgroundResource(R.drawable.icon_caller_specific_teal_01);
            whoHearsTv.setText(UiUtils.getWhoHearsStatusStr(StatusSettingRecurringFragment.this.getActivity(), StatusType.Recurring));
        }

        UiUtils.drawStatusSetting2(view, StatusType.Recurring, getActivity());
    }
}
