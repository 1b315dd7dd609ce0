/*
 * Location page: it reuses the shared status-setting layout, shows only the location title
 * section, fills the "who hears" caller row and leaves the rest of the drawing to
 * UiUtils.drawStatusSetting2 for StatusType.Location. onCreateView inflates and fills the page
 * once. onResume repeats the caller row and the drawing, so changes made in the who-hears screen
 * appear when the user returns. The view field, set in onCreateView, is what onResume reads.
 */
package com.valsaro.metrorbt.ui.sub;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.valsaro.metrorbt.R;
import com.valsaro.metrorbt.domain.components.api.StatusType;
import com.valsaro.metrorbt.ui.common.GAUtils;
import com.valsaro.metrorbt.ui.common.UiUtils;
import com.valsaro.metrorbt.ui.main.status_manual.StatusWhoHearsActivity;

public class StatusSettingLocationFragment extends Fragment {

	private View view;
	
	public static StatusSettingLocationFragment newInstance() {
		return new StatusSettingLocationFragment();
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Sends an analytics event each time the page's view is created.
		GAUtils.sendEventToGA(getActivity(), "General", "SSL", "Access", null, null);
		view = inflater.inflate(R.layout.fragment_layout_status_setting, container, false);
		view.setDrawingCacheEnabled(false);
		initView(view);

		return view;
	}

	/**
	 * The shared layout contains sections for every schedule type; hiding calendar, recurring and
	 * time zone leaves only the location title.
	 */
	private void initView(View view) {
		ViewGroup vgCalendarTitle = (ViewGroup) view.findViewById(R.id.llCalendarTitle);
		ViewGroup vgReOccurringTitle = (ViewGroup) view.findViewById(R.id.llRecurringTitle);
		ViewGroup vgLocationTitle = (ViewGroup) view.findViewById(R.id.llLocationTitle);
		ViewGroup vgTimeZone = (ViewGroup) view.findViewById(R.id.llTimeZone);
		vgCalendarTitle.setVisibility(View.GONE);
		vgReOccurringTitle.setVisibility(View.GONE);
		vgLocationTitle.setVisibility(View.VISIBLE);
		vgTimeZone.setVisibility(View.GONE);
		TextView tvCallersName = (TextView) view.findViewById(R.id.tvCallersName);
		TextView tvWhoHears = (TextView) view.findViewById(R.id.tvWhoHearsStatus);

		ImageView ivIconCaller = (ImageView) view.findViewById(R.id.ivIconCaller);

		Button btnWhoHears = (Button) view.findViewById(R.id.btnWhoHears);
		btnWhoHears.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Reuses the manual page's request code. The activity passes results on only to
				// the manual page, so this page picks up changes through onResume instead.
				StatusWhoHearsActivity.show(getActivity(), StatusSettingManualFragment.REQ_CODE_WHO_HEARS, StatusType.Location);
			}
		});

		// When every slot is enabled for location, the row reads as regular callers whom everyone
		// hears. Otherwise it shows the specific-caller icon and the summary text from UiUtils.
		if(UiUtils.isAllSlotsStatusEnabled(StatusType.Location)) {
			tvCallersName.setText(R.string.status_settings_people_regular_callers);
			ivIconCaller.setBackgroundResource(R.drawable.icon_caller_regular_teal_01);
			tvWhoHears.setText(R.string.status_settings_people_everyone_hear);
		}
		else {
			tvCallersName.setText(R.string.status_settings_people_specific_callers);
			ivIconCaller.setBackgroundResource(R.drawable.icon_caller_specific_teal_01);
			tvWhoHears.setText(UiUtils.getWhoHearsStatusStr(getActivity(), StatusType.Location));
		}

		UiUtils.drawStatusSetting2(view, StatusType.Location, getActivity());

	}

	@Override
	public void onResume() {
		super.onResume();
		// Relies on view from onCreateView, which always runs before onResume while the view
		// exists. The caller row is rebuilt here as it is in initView.
		TextView tvCallersName = (TextView) view.findViewById(R.id.tvCallersName);
		TextView tvWhoHears = (TextView) view.findViewById(R.id.tvWhoHearsStatus);

		ImageView ivIconCaller = (ImageView) view.findViewById(R.id.ivIconCaller);
		if(UiUtils.isAllSlotsStatusEnabled(StatusType.Location)) {
			tvCallersName.setText(R.string.status_settings_people_regular_callers);
			ivIconCaller.setBackgroundResource(R.drawable.icon_caller_regular_teal_01);
			tvWhoHears.setText(R.string.status_settings_people_everyone_hear);
		}
		else {
			tvCallersName.setText(R.string.status_settings_people_specific_callers);
			ivIconCaller.setBackgroundResource(R.drawable.icon_caller_specific_teal_01);
			tvWhoHears.setText(UiUtils.getWhoHearsStatusStr(getActivity(), StatusType.Location));
		}

		UiUtils.drawStatusSetting2(view, StatusType.Location, getActivity());

	}
}
