/*
 * Shows the currently active manual status in a transparent popup and lets the user stop it or
 * activate it again with a new duration. onCreate sets up the window first. If the app core is not
 * running yet, it starts the core behind a progress dialog and sends the user to the splash screen
 * when start fails or no status is active; otherwise it goes straight to initialize. initialize
 * takes a snapshot of the active status, registers an observer that closes the popup once the
 * status is cleared, and wires the widgets; onDestroy cancels the countdown and unregisters that
 * observer. The stop and reset buttons call the status manager asynchronously, and each result
 * code either closes the popup or shows a token-expiry dialog, a suspended-customer screen or a
 * generic error dialog.
 */
package com.valsaro.metrorbt.ui.main.status_manual;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.valsaro.metrorbt.ListenApp;
import com.valsaro.metrorbt.R;
import com.valsaro.metrorbt.domain.components.api.StatusType;
import com.valsaro.metrorbt.domain.components.starter.IStarterCallback;
import com.valsaro.metrorbt.domain.components.status_manager.IActiveStatusObserver;
import com.valsaro.metrorbt.domain.components.status_manager.IStatusManagerCallback;
import com.valsaro.metrorbt.domain.components.status_manager.StatusManagerError;
import com.valsaro.metrorbt.domain.components.status_manager.StatusManagerRequest;
import com.valsaro.metrorbt.domain.model.status.IActiveStatus;
import com.valsaro.metrorbt.domain.model.status.IStatus;
import com.valsaro.metrorbt.domain.model.status.RingerMode;
import com.valsaro.metrorbt.foundation.activity.BaseActivity;
import com.valsaro.metrorbt.ui.common.DialogGenericError;
import com.valsaro.metrorbt.ui.common.DialogProgress;
import com.valsaro.metrorbt.ui.common.DialogTokenExpire;
import com.valsaro.metrorbt.ui.common.GAUtils;
import com.valsaro.metrorbt.ui.common.NotificationOnGoing;
import com.valsaro.metrorbt.ui.common.UiUtils;
import com.valsaro.metrorbt.ui.intro.ExceptionCasesActivity;
import com.valsaro.metrorbt.ui.intro.SplashActivity;

import java.util.Date;

/**
 * Show status information
 */
public class StatusPopupActivity extends BaseActivity {

    /**
     * Created in initObserver and kept so that onDestroy can unregister the same instance; it
     * stays null if initialize finished early.
     */
    private IActiveStatusObserver mStatusObserver;
    /**
     * Snapshot of the active status taken once in initialize; widgets, the countdown and the reset
     * button read this instead of asking the manager again.
     */
    private IActiveStatus mActiveStatus;
    
    /**
     * Index into the durationLevel string array, set only by moveToSeekPosition; it stays 0 if the
     * seek bar is never released, so a reset without touching the bar uses the first level.
     */
    private int mStatusDurationLevel = 0;
    /**
     * Created only when the status has a non-zero duration, which is why onDestroy checks it for
     * null.
     */
    private CountDownTimer mCountDownTimer;
    
    /**
     * The manager is checked first so getActiveStatus is never called on a null manager.
     */
    private boolean isStatusOn() {
        return ((ListenApp.instance().statusManager() != null) && (ListenApp.instance().statusManager().getActiveStatus() != null));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // The layout is inflated before the initialization branch, so it exists even while the app
        // core is still starting behind the progress dialog.
        initContentView();
        
        // When the core is not yet initialized, initialize runs only from the start callback, and
        // only if start succeeded and a status is still active.
        if (!ListenApp.instance().isInitialized()) {
            final DialogProgress dialog = DialogProgress.createAndShowDialogWithMessage(
                    this, R.string.common_indicator_please_wait_msg);
            ListenApp.instance().start(new IStarterCallback() {
                @Override
                public void onComplete(boolean success) {
                    // The progress dialog is hidden before either branch, so it never stays up
                    // after the redirect to the splash screen.
                    dialog.hide();
                    if (success && isStatusOn()) {
                        ListenApp.updateAppWidget(StatusPopupActivity.this);
                        initialize();
                    } else {
                        // On failure or with no active status, the ongoing notification is
                        // cancelled, the splash screen is opened and this popup is finished.
                        NotificationOnGoing.cancel();
                        Intent itMain = new Intent(StatusPopupActivity.this, SplashActivity.class);
                        StatusPopupActivity.this.startActivity(itMain);
                        StatusPopupActivity.this.finish();
                    }
                }
            });
        } else {
            initialize();
        }
    }
    
    private void initialize() {
        // Both the direct path and the start callback arrive here, so the check is repeated.
        if (isStatusOn() == false) {
            finish();
            return; //showing up activity in this case is meaningless
        }
        
        mActiveStatus = ListenApp.instance().statusManager().getActiveStatus();
        
        initObserver();
        initWidget();
    }
    
    private void initContentView() {
        // Must run before setContentView in initContentView; Android rejects feature requests
        // after content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);        
 
        // Set the window transparent
        Window window = getWindow();
        if (window != null) {
            // A transparent window background leaves only the popup layout drawn over the screen
            // behind it.
            Drawable d = new ColorDrawable(Color.TRANSPARENT);
            window.setBackgroundDrawable(d);
        }
        // inflating content view
        setContentView(R.layout.dialog_layout_status_popup);
    }
    
    private void initObserver() {
        mStatusObserver = new IActiveStatusObserver() {
            public void onActiveStatusChanged() {
                // Only a cleared status closes the popup; if one status is replaced by another,
                // the popup stays open and keeps its old snapshot.
                if (ListenApp.instance().statusManager().getActiveStatus() == null) {
                    finish();
                }
            }
        };
        ListenApp.instance().statusManager().registerActiveStatusObserver(mStatusObserver);
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling stops further ticks from writing to the text view of a destroyed activity.
        if(mCountDownTimer != null) {
            mCountDownTimer.cancel();
        }
        
        // The observer is null when initialize returned early, so there is nothing to unregister
        // in that case.
        if (mStatusObserver != null && ListenApp.instance().statusManager() != null) {
            ListenApp.instance().statusManager().unregisterActiveStatusObserver(mStatusObserver);
        }
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // ACTION_OUTSIDE events are consumed by returning true; every other touch returns false.
        if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
            return true;
        }
        return false;
    }
    
    private void initWidget() {
        if (mActiveStatus == null) {
            finish();
            return;
        }
        
        // This button only reveals the duration selection layout; the actual activation happens in
        // the btnStatusReset handler.
        Button openButton = (Button) findViewById(R.id.btnResetTime);
        openButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showStatusResetSelectLayout();
            }
        });
        
        Button stopButton = (Button) findViewById(R.id.btnStop);
        stopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	GAUtils.sendEventToGA(StatusPopupActivity.this,"Widget","Widget","StatusStop", null, null);
                final DialogProgress dialogProgress = DialogProgress.createAndShowDialogWithMessage(
                        StatusPopupActivity.this, R.string.common_indicator_please_wait_msg);
                
                ListenApp.instance().statusManager().deactivateStatus(
                        new IStatusManagerCallback() {
                            public void onComplete(StatusManagerRequest aRequest,
                                    StatusManagerError aResultCode) {

                                // The callback acts only for DEACTIVATE_STATUS; for any other
                                // request type it does nothing, not even hiding the progress
                                // dialog.
                                if (aRequest == StatusManagerRequest.DEACTIVATE_STATUS) {
                                    dialogProgress.hide();
                                    if (aResultCode == StatusManagerError.NONE) {
                                        // On success the result intent names the main activity,
                                        // the ongoing notification is cancelled and the popup
                                        // closes through onBackPressed before the toast is shown.
                                        Intent intent = new Intent(StatusPopupActivity.this, UiUtils.getMainActivityClass());
                                        setResult(RESULT_OK, intent);
                                        NotificationOnGoing.cancel();
                                        onBackPressed();
                                        Toast.makeText(StatusPopupActivity.this, R.string.status_popup_stop_toast,
                                                Toast.LENGTH_SHORT).show();
                                    } else if (aResultCode == StatusManagerError.INVALID_TOKEN) {
                                        DialogTokenExpire.show(StatusPopupActivity.this);
                                    } else if (aResultCode == StatusManagerError.INVALID_SUBSCRIPTION_STATUS) {
                                        ExceptionCasesActivity.suspendedCustomerException(StatusPopupActivity.this);
                                    } else {
                                        // Any other error code is shown by its enum name, and
                                        // dismissing that dialog also closes the popup.
                                        DialogGenericError
                                                .show(StatusPopupActivity.this, aResultCode.toString(), new Runnable() {
                                                    public void run() {
                                                        onBackPressed();
                                                    }
                                                });
                                    }
                                }
                            }
                        });
            }
        });
        
        Button closeButton = (Button) findViewById(R.id.btnClose);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing returns the same RESULT_OK as a successful stop but leaves the status
                // unchanged.
                Intent intent = new Intent(StatusPopupActivity.this, UiUtils.getMainActivityClass());
                setResult(RESULT_OK, intent);
                onBackPressed();
            }
        });
        
        ImageView ivStatusRinger = (ImageView)findViewById(R.id.ivStatusRinger);
        // The icon follows the ringer mode stored for the Manual status type; any mode other than
        // the three handled keeps the layout's default image.
        RingerMode currentRingerMode = ListenApp.instance().statusManager().getRingerMode(StatusType.Manual);
        switch(currentRingerMode){
        case Silent: 
            ivStatusRinger.setImageResource(R.drawable.btn_status_mute_normal); 
            break;
        case Vibrate:
            ivStatusRinger.setImageResource(R.drawable.btn_status_vibration_normal); 
            break;
        case Sound: 
            ivStatusRinger.setImageResource(R.drawable.btn_status_ring_normal); 
            break;
        default: 
            break;
        }
        
        IStatus status = mActiveStatus.getStatus();
        
        // With no status, the text, countdown, reset buttons and seek bar are not wired up, and
        // the selection layout keeps its inflated visibility because hideStatusResetSelectLayout
        // is never reached.
        if(status == null){
            return;
        }
        
        ImageView ivStatusBlur = (ImageView)findViewById(R.id.ivStatusBlur);
        
        status.drawImage((ImageView)findViewById(R.id.ivStatus), false);
        // The same image is drawn a second time with true into the blur view.
        status.drawImage(ivStatusBlur, true);
        
        TextView tvStatusTitle = (TextView)findViewById(R.id.tvStatusTitle);
        tvStatusTitle.setText(status.getTitle());
        TextView tvStatusArtist = (TextView)findViewById(R.id.tvStatusArtist);
        tvStatusArtist.setText(status.getRbt().getArtist());
        final TextView tvStatusMsg = (TextView)findViewById(R.id.tvStatusMsg);
        
        int durationInMin = mActiveStatus.getStatus().getDurationInMin();
        // A duration of 0 means the status has no end time, so the stop text is shown and no timer
        // is created.
        if(durationInMin == 0) {
            tvStatusMsg.setText(R.string.status_popup_stop);
        } else {
            Date now = new Date();
            long actTime = mActiveStatus.getActivatedTime().getTime();
            // Remaining ms = activation time + duration × 60000 − now. Example: a 90-minute status
            // activated 10 minutes ago gives 5,400,000 − 600,000 = 4,800,000 ms. If the time has
            // already passed, left is zero or negative and the timer finishes at once.
            long left = (actTime + durationInMin * 60 * 1000) - now.getTime();
            
            mCountDownTimer = new CountDownTimer(left, 1000) {
                // Both callbacks recompute the text from the wall clock in getStatusMsg, not from
                // millisUntilFinished, so the text tracks the real remaining time.
                public void onTick(long millisUntilFinished) {
                    tvStatusMsg.setText(getStatusMsg());
                }
                public void onFinish() {
                    tvStatusMsg.setText(getStatusMsg());
                }
            };
            mCountDownTimer.start();
        }
        
        Button btnStatusResetCancel = (Button)findViewById(R.id.btnStatusResetCancel);
        btnStatusResetCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideStatusResetSelectLayout();
            }
        });
        
        Button btnStatusReset = (Button)findViewById(R.id.btnStatusReset);
        btnStatusReset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                IStatus status = mActiveStatus.getStatus();
                // The selected level picks one durationLevel entry; the last entry means no
                // duration, and every other entry is parsed as a float and multiplied by 60, so an
                // entry of 1.5 would give 90 minutes.
                String[] durationArr = StatusPopupActivity.this.getResources().getStringArray(R.array.durationLevel);
                String duration = durationArr[mStatusDurationLevel];
                int durationMin = 0;
                if(durationArr.length - 1 == mStatusDurationLevel) {
                    durationMin = 0;
                } else {
                    durationMin = (int)(Float.parseFloat(duration) * 60);
                }

                // The new duration is set on the status before it is sent to activateStatus.
                status.setDuration(durationMin);
                
                GAUtils.sendEventToGA(StatusPopupActivity.this,"Widget","Widget","StatusResetDuration", null, (long)durationMin);
                
                final DialogProgress dialogProgress = DialogProgress.createAndShowDialogWithMessage(
                        StatusPopupActivity.this, R.string.common_indicator_please_wait_msg);
                
                // The same status is activated again with its new duration. Result codes are
                // handled as in stop, except that success neither cancels the notification nor
                // shows a toast, and only ACTIVATE_STATUS results are handled.
                ListenApp.instance().statusManager().activateStatus(status,
                        new IStatusManagerCallback() {
                            public void onComplete(StatusManagerRequest aRequest,
                                    StatusManagerError aResultCode) {
                                
                                if (aRequest == StatusManagerRequest.ACTIVATE_STATUS) {
                                    dialogProgress.hide();
                                    if (aResultCode == StatusManagerError.NONE) {
                                        Intent intent = new Intent(StatusPopupActivity.this, UiUtils.getMainActivityClass());
                                        setResult(RESULT_OK, intent);
                                        onBackPressed();
                                    } else if (aResultCode == StatusManagerError.INVALID_TOKEN) {
                                        DialogTokenExpire.show(StatusPopupActivity.this);
                                    } else if (aResultCode == StatusManagerError.INVALID_SUBSCRIPTION_STATUS) {
                                        ExceptionCasesActivity.suspendedCustomerException(StatusPopupActivity.this);
                                    } else {
                                        DialogGenericError
                                                .show(StatusPopupActivity.this, aResultCode.toString(), new Runnable() {
                                                    public void run() {
                                                        onBackPressed();
                                                    }
                                                });
                                    }
                                }
                            }
                        });
            }
        });
        
        SeekBar durationSeekBar = (SeekBar) findViewById(R.id.sbDurationSelector);
        durationSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Snapping happens only when the finger lifts; progress changes during the drag
                // are ignored.
                moveToSeekPosition(seekBar);
            }
            
            public void onStartTrackingTouch(SeekBar seekBar) {
            }
            
            public void onProgressChanged(SeekBar seekBar, int progress,

                    boolean fromUser) {

            }
        });
        
        // The selection layout starts hidden; the reset-time button shows it and the cancel button
        // hides it again.
        hideStatusResetSelectLayout();
    }
    
    private String getStatusMsg() {
        // Returns the stop text when there is no snapshot or status, matching the text shown for a
        // status with no end.
        if(mActiveStatus == null || mActiveStatus.getStatus() == null) {
            return getString(R.string.status_popup_stop);
        }
        
        Date now = new Date();
        long actTime = mActiveStatus.getActivatedTime().getTime();
        // Uses the same formula as the timer setup; when less than 100 ms remains the status is
        // treated as ended, so the final tick shows the stop text instead of a zero countdown.
        long left = (actTime + mActiveStatus.getStatus().getDurationInMin() * 60 * 1000) - now.getTime();
        if(left < 100) {
            return getString(R.string.status_popup_stop);
        }
        
        // Otherwise the remaining time comes from getRemainingTime, formatted with hours, minutes
        // and seconds each followed by its letter, and placed into the status_popup_remains
        // string.
        return String.format(getString(R.string.status_popup_remains), mActiveStatus.getRemainingTime().format("H'h':mm'm':ss's'"));
    }
    private void moveToSeekPosition(SeekBar seekBar) {
        
        // Snaps the raw progress to one of six levels and moves the thumb to that level's position
        // from status_duration_bar_position_widget. Each inner test is always true inside its
        // outer branch, so the bands are 0–17 → 0, 18–35 → 1, 36–53 → 2, 54–71 → 3, 72–89 → 4 and
        // 90 or more → 5. For example, progress 40 fails < 36, passes < 54 and < 63, and gives
        // level 2.
        int progress = seekBar.getProgress();
        int[] durationLevelSeekBarPositionWidget = StatusPopupActivity.this.getResources().getIntArray(R.array.status_duration_bar_position_widget);
        if(progress < 18) {
            if(progress < 27){
                mStatusDurationLevel = 0;
                seekBar.setProgress(durationLevelSeekBarPositionWidget[0]);
            }else{
                mStatusDurationLevel = 1;
                seekBar.setProgress(durationLevelSeekBarPositionWidget[1]);
            }
        } else if(progress < 36) {
            if(progress < 45){
                mStatusDurationLevel = 1;
                seekBar.setProgress(durationLevelSeekBarPositionWidget[1]);
            }else{
                mStatusDurationLevel = 2;
                seekBar.setProgress(durationLevelSeekBarPositionWidget[2]);
            }
        } else if(progress < 54) {
            if(progress < 63){
                mStatusDurationLevel = 2;
                seekBar.setProgress(durationLevelSeekBarPositionWidget[2]);
            }else{
                mStatusDurationLevel = 3;
                seekBar.setProgress(durationLevelSeekBarPositionWidget[3]);
            }
        } else if(progress < 72) {
            if(progress < 81){
                mStatusDurationLevel = 3;
                seekBar.setProgress(durationLevelSeekBarPositionWidget[3]);
            }else{
                mStatusDurationLevel = 4;
                seekBar.setProgress(durationLevelSeekBarPositionWidget[4]);
            }
        } else if(progress < 90) {
            mStatusDurationLevel = 4;
            seekBar.setProgress(durationLevelSeekBarPositionWidget[4]);
        } else {
            //no duration
            mStatusDurationLevel = 5;
            // Level 5 is the highest index set here; the reset handler maps the last durationLevel
            // entry to a duration of 0.
            seekBar.setProgress(durationLevelSeekBarPositionWidget[5]);
        }
    }
    
    private void showStatusResetSelectLayout() {
        // The view is looked up on every call; show and hide only toggle between VISIBLE and GONE,
        // so a hidden layout takes no space.
        ViewGroup llStatusResetSelect = (ViewGroup)findViewById(R.id.llStatusResetSelect);
        llStatusResetSelect.setVisibility(View.VISIBLE);
    }
    private void hideStatusResetSelectLayout() {
        ViewGroup llStatusResetSelect = (ViewGroup)findViewById(R.id.llStatusResetSelect);
        llStatusResetSelect.setVisibility(View.GONE);
    }
}
