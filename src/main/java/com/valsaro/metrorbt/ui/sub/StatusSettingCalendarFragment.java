/*
 * Shows the calendar status settings inside the shared status setting layout. Only the calendar
 * title section is made visible. It adds a calendar account list sized to fit all its rows. When a
 * status manager exists, it also fills the "who hears" caller summary and opens
 * StatusWhoHearsActivity from its button. onResume repeats the summary refresh from the stored
 * root view, so choices made in that activity appear when the user returns.
 */
package com.valsaro.metrorbt.ui.sub;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.valsaro.metrorbt.ListenApp;
import com.valsaro.metrorbt.R;
import com.valsaro.metrorbt.domain.components.api.StatusType;
import com.valsaro.metrorbt.ui.common.GAUtils;
import com.valsaro.metrorbt.ui.common.UiUtils;
import com.valsaro.metrorbt.ui.main.status_calendar.FragmentStatusCalendar;
import com.valsaro.metrorbt.ui.main.status_manual.StatusWhoHearsActivity;

/**
 * The status setting main view fragment.
 *
 */
public class StatusSettingCalendarFragment extends Fragment
{
    /**
     * Root view kept from onCreateView, because onResume looks up the summary widgets through it.
     */
    private View view;

    /**
     * Takes no arguments; the fragment reads everything it shows from app-wide state.
     */
    public static StatusSettingCalendarFragment newInstance()
    {
        StatusSettingCalendarFragment fragment = new StatusSettingCalendarFragment();
        return fragment;
    }

    public StatusSettingCalendarFragment()
    {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        GAUtils.sendEventToGA(getActivity(), "General", "SSC", "Access", null, null);

        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.fragment_layout_status_setting, container, false);

        // Drawing cache is turned off for the inflated root.
        view.setDrawingCacheEnabled(false);

        initView(view);

        return view;
    }

    private void initView(View view)
    {
        // The layout is shared by several status types, so the sections for the other types are
        // hidden.
        ViewGroup llCalendarTitle = (ViewGroup) view.findViewById(R.id.llCalendarTitle);
        ViewGroup llRecurringTitle = (ViewGroup) view.findViewById(R.id.llRecurringTitle);
        ViewGroup llLocationTitle = (ViewGroup) view.findViewById(R.id.llLocationTitle);
        ViewGroup llTimeZone = (ViewGroup) view.findViewById(R.id.llTimeZone);

        llCalendarTitle.setVisibility(View.VISIBLE);
        llRecurringTitle.setVisibility(View.GONE);
        llLocationTitle.setVisibility(View.GONE);
        llTimeZone.setVisibility(View.GONE);

        // Checked accounts adapter
        final FragmentStatusCalendar.AccountAdapter adapter = new FragmentStatusCalendar.AccountAdapter(getActivity(), R.layout.layout_calendar_status_account_list_item_small);
        // The ListView is created in code and added into the llCalendarAccounts container below.
        ListView listView = new ListView(getActivity());
        listView.setDivider(getActivity().getResources().getDrawable(R.drawable.line_gray));
        listView.setVerticalScrollBarEnabled(false);
        listView.setHorizontalScrollBarEnabled(false);

        listView.setAdapter(adapter);

        // Set height: 27dp per item plus 1dp per divider
        AbsListView.LayoutParams lp = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, UiUtils.dipsToPixels(getActivity(),
                                                                                                                               (27 * adapter.getCount()) +
                                                                                                                                       Math.max(0, adapter.getCount() - 1)));
        // The height is fixed from the item count when the view is created. For 3 accounts that is
        // 27×3 + 2 = 83dp, and for 0 accounts it is 0dp. Later changes to the adapter do not
        // resize the list.
        listView.setLayoutParams(lp);

        final ViewGroup llCalendarAccounts = (ViewGroup) view.findViewById(R.id.llCalendarAccounts);
        llCalendarAccounts.addView(listView);

        // Without a status manager, the caller summary and the button listener are skipped.
        // onResume still refreshes the summary.
        if(ListenApp.instance().statusManager() == null) {
            return;
        }

        TextView tvCallersName = (TextView)view.findViewById(R.id.tvCallersName);
        TextView tvWhoHearsStatus = (TextView)view.findViewById(R.id.tvWhoHearsStatus);
        ImageView ivIconCaller = (ImageView) view.findViewById(R.id.ivIconCaller);

        Button btnWhoHears = (Button)view.findViewById(R.id.btnWhoHears);
        btnWhoHears.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Opens the who-hears screen for the calendar status type with request code 100.
                StatusWhoHearsActivity.show(getActivity(), 100, StatusType.Calendar);
            }
        });

        // When all slots are enabled, the regular callers text and icon are shown with "everyone
        // hears". Otherwise the specific callers icon is shown with the text built by UiUtils.
        if( UiUtils.isAllSlotsStatusEnabled(StatusType.Calendar) ){
            tvCallersName.setText(R.string.status_settings_people_regular_callers);
            ivIconCaller.setBackgroundResource(R.drawable.icon_caller_regular_teal_01);
            tvWhoHearsStatus.setText(R.string.status_settings_people_everyone_hear);
        }else{
            tvCallersName.setText(R.string.status_settings_people_specific_callers);
            ivIconCaller.setBackgroundResource(R.drawable.icon_caller_specific_teal_01);
            tvWhoHearsStatus.setText(UiUtils.getWhoHearsStatusStr(getActivity(), StatusType.Calendar));
        }

        UiUtils.drawStatusSetting2(view, StatusType.Calendar, getActivity());
    }

    /**
     * Repeats the summary refresh from initView on every resume, even when initView stopped early
     * for a missing status manager.
     */
    @Override
    public void onResume() {
        super.onResume();

        TextView tvCallersName = (TextView)view.findViewById(R.id.tvCallersName);
        TextView tvWhoHearsStatus = (TextView)view.findViewById(R.id.tvWhoHearsStatus);
        ImageView ivIconCaller = (ImageView) view.findViewById(R.id.ivIconCaller);

        if( UiUtils.isAllSlotsStatusEnabled(StatusType.Calendar) ){
            tvCallersName.setText(R.string.status_settings_people_regular_callers);
            ivIconCaller.setBackgroundResource(R.drawable.icon_caller_regular_teal_01);
            tvWhoHearsStatus.setText(R.string.status_settings_people_everyone_hear);
        }else{
            tvCallersName.setText(R.string.status_settings_people_specific_callers);
            ivIconCaller.setBackgroundResource(R.drawable.icon_caller_specific_teal_01);
            tvWhoHearsStatus.setText(UiUtils.getWhoHearsStatusStr(getActivity(), StatusType.Calendar));
        }

        UiUtils.drawStatusSetting2(view, StatusType.Calendar, getActivity());

    }
}
