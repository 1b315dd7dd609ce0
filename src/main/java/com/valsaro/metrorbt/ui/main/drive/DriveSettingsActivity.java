/*
 * Drives the drive-mode settings screen: two toggle images (automatic drive detection and the
 * caller reply tone) plus a summary of who hears the drive status. onCreate builds the layout and
 * the summary, then initTitleBar wires the back button and calls initButtons, which seeds both
 * toggles from the DriveManager singleton. Tapping a toggle changes only its selected state.
 * DriveManager is written only when the user leaves through the hardware back key or the title-bar
 * back button: updates are started or stopped when the detection flag changes, both flags are
 * stored, and the ringer mode is reapplied. onResume redraws the summary after the who-hears
 * screen returns.
 */
package com.valsaro.metrorbt.ui.main.drive;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.valsaro.metrorbt.ListenApp;
import com.valsaro.metrorbt.R;
import com.valsaro.metrorbt.domain.components.api.StatusType;
import com.valsaro.metrorbt.domain.components.status_manager.StatusManagerError;
import com.valsaro.metrorbt.domain.model.status.IActiveStatus;
import com.valsaro.metrorbt.services.status.DriveManager;
import com.valsaro.metrorbt.services.status.ListenStatusService;
import com.valsaro.metrorbt.ui.common.GAUtils;
import com.valsaro.metrorbt.ui.common.UiUtils;
import com.valsaro.metrorbt.ui.main.status_manual.StatusWhoHearsActivity;

public class DriveSettingsActivity extends Activity {
	
	public static void showDriveSettingActivity(Context context) {
		Intent intent = new Intent(context, DriveSettingsActivity.class);
		// FLAG_ACTIVITY_NEW_TASK is needed when the given context is not an Activity, such as a
		// service or the application context.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        initContentView();
        initTitleBar();
        
        // The analytics event is sent on every onCreate, so a recreated activity, for example
        // after rotation, counts again.
        GAUtils.sendEventToGA(this, "General", "DriveSetting", "Access", null, null);
    }
	
	private void initContentView() {
		// The container is inflated with no parent. The title bar and settings layouts are then
		// attached to it; inflate(int, ViewGroup) returns the root it attached to, so screenLayout
		// is the container itself rather than the settings layout.
		ViewGroup containerLayout = (ViewGroup) getLayoutInflater().inflate(R.layout.layout_default_view, null);
		getLayoutInflater().inflate(R.layout.layout_title_bar_default, containerLayout);
		View screenLayout = getLayoutInflater().inflate(R.layout.activity_drive_settings, containerLayout);
    	setContentView(containerLayout);
        
    	// These lookups only work after setContentView, because findViewById searches the content
    	// view.
    	final TextView tvCallersName = (TextView) findViewById(R.id.tvCallersName);
        final TextView tvWhoHearsStatus = (TextView) findViewById(R.id.tvWhoHearsStatus);
        final ImageView ivIconCaller = (ImageView) findViewById(R.id.ivIconCaller);
         
        Button btnWhoHears = (Button) findViewById(R.id.btnWhoHears);
        btnWhoHears.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				// Opens the who-hears picker for the drive status with request code 100; the
				// summary below is refreshed in onResume when the picker closes.
				StatusWhoHearsActivity.show(DriveSettingsActivity.this, 100, StatusType.Drive);
			}
		});
        
        // When every slot is enabled the row reads as regular callers with the everyone-hears
        // text; otherwise it shows the specific-callers icon and a summary string built by
        // UiUtils. onResume repeats this same branch.
        if (UiUtils.isAllSlotsStatusEnabled(StatusType.Drive)) {
            tvCallersName.setText(R.string.status_settings_people_regular_callers);
            ivIconCaller.setBackgroundResource(R.drawable.icon_caller_regular_teal_01);
            tvWhoHearsStatus.setText(R.string.status_settings_people_everyone_hear);
        } else {
        	tvCallersName.setText(R.string.status_settings_people_specific_callers);
        	ivIconCaller.setBackgroundResource(R.drawable.icon_caller_specific_teal_01);
        	tvWhoHearsStatus.setText(UiUtils.getWhoHearsStatusStr(DriveSettingsActivity.this, StatusType.Drive));	
        }
        
        // hide the auto reply RBT option for the Korea region
        if (UiUtils.isRegionKorea()) {
        	ViewGroup autoRespView = (ViewGroup) findViewById(R.id.llAutoDriveReplyRbt);
    		autoRespView.setVisibility(View.GONE);
    	} else  {
    		// Visibility is set explicitly in both branches, so the layout's default does not
    		// decide whether the row shows.
    		ViewGroup autoRespView = (ViewGroup) findViewById(R.id.llAutoDriveReplyRbt);
    		autoRespView.setVisibility(View.VISIBLE);
    	}
        
        // Receives the whole container, since screenLayout is the root returned by the attaching
        // inflate.
        UiUtils.drawStatusSetting2(screenLayout, StatusType.Drive, this);
	}
	
	@Override
	public void onBackPressed() {
		// The default Activity back handling finishes the screen, but its views stay reachable
		// until it is destroyed, so the toggle states below can still be read.
		super.onBackPressed();
		
		final DriveManager driveManager = DriveManager.getInstance();

		ImageView btnDriveOn = (ImageView) findViewById(R.id.btnDriveMode);
		final ImageView btnDriveRbt = (ImageView) findViewById(R.id.btnDriveRbt);
		
		// Updates start or stop only when the toggle differs from the stored flag. Example: stored
		// on and toggle off calls onStopUpdates; stored on and toggle on calls neither.
		if (driveManager.getDriveModeOn()) {
			if (!btnDriveOn.isSelected()) {
				driveManager.onStopUpdates(DriveSettingsActivity.this);
			}
		} else {
			if (btnDriveOn.isSelected()) {
				driveManager.onStartUpdates(DriveSettingsActivity.this);
			}
		}
		
		// The flags are stored only after the comparison above, because that comparison must read
		// the old stored value.
		driveManager.setDriveModeOn(btnDriveOn.isSelected());
		driveManager.setRbtOn(btnDriveRbt.isSelected());
		
		// The listen service is started whenever detection is selected, even if the setting did
		// not change.
		if (btnDriveOn.isSelected()) {
			ListenStatusService.startListenStatusService(getApplicationContext());
		}
		
		UiUtils.setRingerModeOnDevice();
	}
	
	private void initTitleBar() {
		TextView tvTitle = (TextView) findViewById(R.id.tv_title_bar_title);
		tvTitle.setText(R.string.main_side_menu_title_drive_setting);
		
		initButtons();
		
		final ImageView btnDriveOn = (ImageView) findViewById(R.id.btnDriveMode);
		final ImageView btnDriveRbt = (ImageView) findViewById(R.id.btnDriveRbt);
		
		Button btnBack = (Button) findViewById(R.id.btn_title_bar_back);
		btnBack.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				// Applies the same start/stop comparison and stores both flags. The onBackPressed
				// call below then finishes the screen and repeats the comparison, the store, the
				// service start and the ringer update.
				final DriveManager driveManager = DriveManager.getInstance();
				if (driveManager.getDriveModeOn()) {
					if (!btnDriveOn.isSelected()) {
						driveManager.onStopUpdates(DriveSettingsActivity.this);
					}
				} else {
					if (btnDriveOn.isSelected()) {
						driveManager.onStartUpdates(DriveSettingsActivity.this);
					}
				}
				
				driveManager.setDriveModeOn(btnDriveOn.isSelected());
				driveManager.setRbtOn(btnDriveRbt.isSelected());
				
				onBackPressed(); 
			}
		});
	}
	
	private void initButtons() {
		final ImageView btnDriveOn = (ImageView) findViewById(R.id.btnDriveMode);
		// Only the on case is set, so when drive mode is off the toggle keeps the selected state
		// from the layout.
		if (DriveManager.getInstance().getDriveModeOn()) {
			btnDriveOn.setSelected(true);
		}
		
		btnDriveOn.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				// The event name reflects the new state: a selected toggle is about to turn off,
				// so it logs AutoDetectionOff.
				if (btnDriveOn.isSelected()) {
					GAUtils.sendEventToGA(DriveSettingsActivity.this, "General", "DriveSetting", 
							"AutoDetectionOff", null, null);
				} else {
					GAUtils.sendEventToGA(DriveSettingsActivity.this, "General", "DriveSetting", 
							"AutoDetectionOn", null, null);
				}
				
				// Flips the selection and updates the accessibility label, for example the
				// detection label followed by " On".
				boolean isOn = !btnDriveOn.isSelected();
				String desc = (isOn) ? "On" : "Off";
				btnDriveOn.setSelected(isOn);
				btnDriveOn.setContentDescription(getResources().getString(R.string.drive_setting_automatic_detection) + " " + desc);
			}
		});
		
		final ImageView btnDriveRbt = (ImageView) findViewById(R.id.btnDriveRbt);
		if (DriveManager.getInstance().getRbtOn()) {
			btnDriveRbt.setSelected(true);
		}
		
		btnDriveRbt.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				// If the drive status is currently active, any tap on this toggle, on or off,
				// first asks DriveManager to deactivate its ringback tone. Drive mode is reset
				// only when that asynchronous call reports NONE; other results are ignored.
				IActiveStatus statusActive = ListenApp.instance().statusManager().getActiveStatus();
				if (statusActive != null && statusActive.getStatusType().equals(StatusType.Drive)) {
					DriveManager.getInstance().deActivateStatusRbt(new DriveManager.onListener() {
						
						public void onResult(StatusManagerError error) {
							if (error == StatusManagerError.NONE) {
								DriveManager.getInstance().resetDriveMode();
							}							
						}
					});
				}
				
				if (btnDriveRbt.isSelected()) {
					GAUtils.sendEventToGA(DriveSettingsActivity.this, "General", "DriveSetting", 
							"TellMyCallersOff", null, null);
				} else {
					GAUtils.sendEventToGA(DriveSettingsActivity.this, "General", "DriveSetting", 
							"TellMyCallersOn", null, null);
				}
				
				boolean isOn = !btnDriveRbt.isSelected();
				String desc = (isOn) ? "On" : "Off";
				btnDriveRbt.setSelected(isOn);
				btnDriveRbt.setContentDescription(getResources().getString(R.string.drive_setting_drive_mode_on_caller_reply) + " " + desc);
			}
		});
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// onResume also runs right after onCreate, so on first launch the summary is drawn twice.
		final TextView tvCallersName = (TextView) findViewById(R.id.tvCallersName);
        final TextView tvWhoHearsStatus = (TextView) findViewById(R.id.tvWhoHearsStatus);
        final ImageView ivIconCaller = (ImageView) findViewById(R.id.ivIconCaller);
		
		if (UiUtils.isAllSlotsStatusEnabled(StatusType.Drive)) {
        	tvCallersName.setText(R.string.status_settings_people_regular_callers);
        	ivIconCaller.setBackgroundResource(R.drawable.icon_caller_regular_teal_01);
        	tvWhoHearsStatus.setText(R.string.status_settings_people_everyone_hear);
        } else {
        	tvCallersName.setText(R.string.status_settings_people_specific_callers);
        	ivIconCaller.setBackgroundResource(R.drawable.icon_caller_specific_teal_01);
        	tvWhoHearsStatus.setText(UiUtils.getWhoHearsStatusStr(DriveSettingsActivity.this, StatusType.Drive));
        }
	}
}
