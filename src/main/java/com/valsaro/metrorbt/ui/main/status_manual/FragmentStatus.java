/*
 * Drives the manual status screen: the user picks a ringback tone from an expandable favourites
 * list and a duration on a stepped seek bar, then the status manager from ListenApp activates,
 * re-times or stops that status and reports back through asynchronous callbacks. onResume
 * registers this fragment as observer of both the active status and the favourites list, reloads
 * the list and redraws the ringer icons and the now-playing panel; onPause undoes both
 * registrations and stops preview audio. mSelectedStatus, mStatusDurationLevel and mCountDownTimer
 * are shared by the click handlers, the observers and the layout refresh, so the tone and step
 * chosen in one path are what the start and reset paths send. A pending UGC preference can also
 * start the selected status when the list loads.
 */
package com.valsaro.metrorbt.ui.main.status_manual;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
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
import com.valsaro.metrorbt.domain.components.status_manager.IStatusListObserver;
import com.valsaro.metrorbt.domain.components.status_manager.IStatusManager;
import com.valsaro.metrorbt.domain.components.status_manager.IStatusManagerCallback;
import com.valsaro.metrorbt.domain.components.status_manager.StatusManagerError;
import com.valsaro.metrorbt.domain.components.status_manager.StatusManagerRequest;
import com.valsaro.metrorbt.domain.model.rbt.IRbt;
import com.valsaro.metrorbt.domain.model.slot.ISlot;
import com.valsaro.metrorbt.domain.model.status.IActiveStatus;
import com.valsaro.metrorbt.domain.model.status.IStatus;
import com.valsaro.metrorbt.domain.model.status.IStatusList;
import com.valsaro.metrorbt.domain.model.status.RingerMode;
import com.valsaro.metrorbt.domain.model.status.impl.Status;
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

import java.util.Date;

/**
 * 수동설정 상태처리부분
 *
 */

public class FragmentStatus extends Fragment implements IStatusListObserver, IActiveStatusObserver {

    private final String LOG_TAG = "FragmentStatus";
    private Boolean mHasRecRbt = false;
    /**
     * Only one countdown exists at a time: the one place that creates a timer cancels the previous
     * one first, and onStop cancels it so ticks stop writing into the view while the fragment is
     * stopped; onResume rebuilds it through refreshStatusWorkingLayout.
     */
    private CountDownTimer mCountDownTimer;
    private View mRootView;
    /**
     * Index into the durationLevel string array, set by moveToSeekPosition from either seek bar
     * and put back to 0 after a start or a successful stop; the last index means the status stays
     * on with no end time.
     */
    private int mStatusDurationLevel;
    /**
     * Loaded from resources just before each use in setStatusOn and the reset handler, so it is
     * null until the first of those runs.
     */
    private String[] mDurationLevel;
    /**
     * Replaced by a new adapter on each loadFavoriteStatusList call; the cancel button clears the
     * highlighted tone through it, so the list must have loaded before that button is pressed.
     */
    private SetExpandableToneListAdapter mToneListAdapter;
    /**
     * The status the start button will activate. It is taken from the active manual status on
     * setup, replaced by a fresh Status on each tone tap, and set to null by cancel or by a
     * successful setStatusOff; setStatusOnWithDuration writes the chosen duration into this same
     * object.
     */
    private IStatus mSelectedStatus;

    public FragmentStatus() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself; mRootView is kept because every other method looks up its widgets from
        // it.
        mRootView = inflater.inflate(R.layout.fragment_layout_status_2, container, false);
        mRootView.setDrawingCacheEnabled(false);

        // An analytics access event is sent each time the view is created, including when it is
        // rebuilt.
        GAUtils.sendEventToGA(getActivity(), "Status", "Manual", "Access", null, null);
        return mRootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The init calls depend on mRootView from onCreateView; they wire listeners once per view,
        // while onResume redraws the parts that can change.
        initContentView();
        initStatusLayout();
        initResetLayout();
        initRingerModeLayout();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Cancelling loses nothing: refreshStatusWorkingLayout recomputes the time left from the
        // activation time when the fragment resumes.
        if (mCountDownTimer != null) {
            mCountDownTimer.cancel();
        }
    }

    @Override
    public void onResume() {
        UiUtils.log(LOG_TAG, "onResume()");
        super.onResume();
        // Observer registration is skipped when there is no status manager; the two refresh calls
        // below read the manager directly.
        if (ListenApp.instance().statusManager() != null) {
            ListenApp.instance().statusManager().registerActiveStatusObserver(this);


        }
        // Registering the list observer before loading means later list changes reach
        // onStatusListChanged, which reloads again; each resume therefore builds a new adapter.
        makeMonitorChangeOfFavoriteStatusList();
        loadFavoriteStatusList();

        refreshRingerModeLayout();
        refreshStatusWorkingLayout();
    }

    @Override
    public void onPause() {
        // Mirrors onResume: both observers are removed so callbacks do not reach the fragment
        // while paused, and any preview audio started from the list or the now-playing button is
        // stopped.
        if (ListenApp.instance().statusManager() != null) {

            ListenApp.instance().statusManager().unregisterActiveStatusObserver(this);
        }
        stopMonitoringChangeOfFavoriteStatusList();

        SimpleMediaPayer.stop();

        super.onPause();
    }

    @Override
    public void onActiveStatusChanged() {
        UiUtils.log(LOG_TAG, "onActiveStatusChanged()");
        // Without a manager the panel is left as it is; otherwise the now-playing panel, artwork
        // and countdown are rebuilt from the manager's current manual status.
        if (ListenApp.instance().statusManager() == null) {
            return;
        }

        refreshStatusWorkingLayout();
    }

    private void initContentView() {

        // These two panels are swapped: rlPlayYourStatus shows while no status runs and
        // nowPlayingStatus while one does; the stop callback below flips them on success.
        final View rlPlayYourStatus = mRootView.findViewById(R.id.rlPlayYourStatus);
        final View nowPlayingStatus = mRootView.findViewById(R.id.nowPlayingStatus);


        final View llStatusSelect = mRootView.findViewById(R.id.llStatusSelect);
        // The duration selector starts hidden and only slides in after a tone is tapped while no
        // status is active.
        llStatusSelect.setVisibility(View.GONE);

        ViewGroup llStatusMoreBtn = (ViewGroup) mRootView.findViewById(R.id.llStatusMoreBtn);
        llStatusMoreBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stores a preference flag, then brings the main activity forward with
                // FLAG_ACTIVITY_CLEAR_TOP, which removes activities above it in the task instead
                // of stacking another copy.
                ListenAppConfig.Preference.ON_RESUME_MAIN_ACTIVITY_MOVE_TO_STORE_FOR_STATUS.setValue(true);
                Intent intent = new Intent(getActivity(), UiUtils.getMainActivityClass());

                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                getActivity().startActivity(intent);
            }
        });
        llStatusMoreBtn.setVisibility(View.VISIBLE);

        SeekBar sbDurationSelector = (SeekBar) mRootView.findViewById(R.id.sbDurationSelector);
        sbDurationSelector.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Only the release of the thumb is handled, so dragging moves freely and the bar
                // snaps to a step and sets mStatusDurationLevel when the finger lifts.
                moveToSeekPosition(seekBar);
            }
        });

        Button btnStatusResetTime = (Button) mRootView.findViewById(R.id.btnStatusResetTime);
        btnStatusResetTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Preview audio is stopped before the reset selector slides in.
                SimpleMediaPayer.stop();
                showStatusResetSelectorAnimation();
            }
        });

        Button btnStatusStopNow = (Button) mRootView.findViewById(R.id.btnStatusStopNow);
        btnStatusStopNow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SimpleMediaPayer.stop();
                // The progress dialog is held in a final local so the callback can hide it when
                // the request returns.
                final DialogProgress dialogProgress = DialogProgress.createAndShowDialogWithMessage(getActivity(), R.string.common_indicator_please_wait_msg);

                ListenApp.instance().statusManager().deactivateStatus(new IStatusManagerCallback() {

                    /**
                     * 콜백함수
                     */
                    @Override
                    public void onComplete(StatusManagerRequest request, StatusManagerError error) {
                        // Only a DEACTIVATE_STATUS completion is handled; for any other request
                        // kind reported here the dialog stays up.
                        if (request == StatusManagerRequest.DEACTIVATE_STATUS) {
                            dialogProgress.hide();
                            if (error == StatusManagerError.NONE) {
                                NotificationOnGoing.cancel();
                                Toast.makeText(getActivity(), R.string.status_popup_stop_toast, Toast.LENGTH_SHORT).show();
                                // On success the duration step, the countdown and the panel swap
                                // are reset locally, without waiting for the active status
                                // observer.
                                mStatusDurationLevel = 0;
                                if (mCountDownTimer != null) {
                                    mCountDownTimer.cancel();
                                }
                                nowPlayingStatus.setVisibility(View.GONE);
                                rlPlayYourStatus.setVisibility(View.VISIBLE);
                                GAUtils.sendEventToGA(getActivity(), "Status", "Manual", "Stop", null, null);
                            } else if (error == StatusManagerError.INVALID_TOKEN) {
                                // Error handling here and in the activate callbacks below follows
                                // one order: an expired token shows the token dialog, a suspended
                                // subscription opens the exception screen, and any other error is
                                // shown by its enum name.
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
     * 상태설정 시간선택 레이아웃 숨기기
     */
    private void hideStatusResetSelectorAnimation() {
        final View llStatusResetSelect = mRootView.findViewById(R.id.llStatusResetSelect);


        // Slides the reset panel down by its own height over 500 ms and marks it GONE only when
        // the slide ends, so it stays drawn while it moves out.
        TranslateAnimation translateAnimation = new TranslateAnimation(0, 0, 0, llStatusResetSelect.getHeight());
        translateAnimation.setInterpolator(new DecelerateInterpolator());
        translateAnimation.setDuration(500);
        translateAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                llStatusResetSelect.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        llStatusResetSelect.startAnimation(translateAnimation);
    }


    private void showStatusResetSelectorAnimation() {
        final View llStatusResetSelect = mRootView.findViewById(R.id.llStatusResetSelect);
        final View llDefaultRbt = mRootView.findViewById(R.id.llDefaultRbtBtn);

        // The reverse slide starts one panel height below and ends in place; the default-tone
        // button is hidden only once the slide has finished.
        TranslateAnimation translateAnimation = new TranslateAnimation(0, 0, llStatusResetSelect.getHeight(), 0);
        translateAnimation.setInterpolator(new DecelerateInterpolator());
        translateAnimation.setDuration(500);
        translateAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                llStatusResetSelect.setVisibility(View.VISIBLE);
                llDefaultRbt.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        llStatusResetSelect.startAnimation(translateAnimation);
    }

    private void hideStatusSelectorAnimation() {
        final View llStatusSelect = mRootView.findViewById(R.id.llStatusSelect);

        // Same slide-out as the reset panel but linear and 100 ms; clearAnimation before GONE
        // drops the finished animation so a later show starts from a clean state.
        TranslateAnimation translateAnimation = new TranslateAnimation(0, 0, 0, llStatusSelect.getHeight());
        translateAnimation.setInterpolator(new LinearInterpolator());
        translateAnimation.setDuration(100);
        translateAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                llStatusSelect.clearAnimation();
                llStatusSelect.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        llStatusSelect.startAnimation(translateAnimation);
    }

    private void hideStatusSelectorWithoutAnimation() {
        // Immediate counterpart of hideStatusSelectorAnimation, with no slide.
        mRootView.findViewById(R.id.llStatusSelect).setVisibility(View.GONE);
    }

    private void showStatusSelectorAnimation() {
        final ExpandableListView lvSideStatus = (ExpandableListView) mRootView.findViewById(R.id.lvSideStatus);
        final ScrollView scrollView = (ScrollView) mRootView.findViewById(R.id.scrollView);

        final View llStatusSelect = mRootView.findViewById(R.id.llStatusSelect);
        // If the selector is already showing, a tap on another tone only redraws the rows for the
        // new highlight and scrolls to the bottom instead of replaying the slide.
        if (llStatusSelect.getVisibility() == View.VISIBLE) {
            lvSideStatus.invalidateViews();
            scrollView.fullScroll(ScrollView.FOCUS_DOWN);

            return;
        }

        // Made visible before the slide starts so it is laid out and drawn during the 100 ms move;
        // the scroll to the bottom waits for the end so the panel is at its final position.
        llStatusSelect.setVisibility(View.VISIBLE);
        TranslateAnimation translateAnimation = new TranslateAnimation(0, 0, llStatusSelect.getHeight(), 0);
        translateAnimation.setInterpolator(new LinearInterpolator());
        translateAnimation.setDuration(100);
        translateAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                llStatusSelect.clearAnimation();
                scrollView.fullScroll(ScrollView.FOCUS_DOWN);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        llStatusSelect.startAnimation(translateAnimation);
        // Rows are redrawn at once so the tapped tone is highlighted while the panel slides in.
        lvSideStatus.invalidateViews();
    }

    private void hideTutorialAnimation() {
        final View llStatusTutorial = mRootView.findViewById(R.id.llStatusTutorial);
        // Fades the tutorial over 700 ms; it is made GONE by moveTopListAnimation, whose 500 ms
        // slide ends first, and clearAnimation afterwards drops the finished fade.
        AlphaAnimation alphaAnimation = new AlphaAnimation(1, 0);
        alphaAnimation.setDuration(700);
        alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                llStatusTutorial.clearAnimation();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        llStatusTutorial.startAnimation(alphaAnimation);
    }

    private void moveTopListAnimation() {
        final View llStatusTutorial = mRootView.findViewById(R.id.llStatusTutorial);
        final View llPlayStatusAndStatusList = mRootView.findViewById(R.id.llPlayStatusAndStatusList);

        // Moves the list panel up by the tutorial's height, a negative Y delta; at the end the
        // animation is cleared at the same moment the tutorial becomes GONE, so the panel lands
        // where the new layout puts it without a jump.
        TranslateAnimation translateAnimation = new TranslateAnimation(0, 0, 0, -llStatusTutorial.getHeight());
        translateAnimation.setInterpolator(new LinearInterpolator());
        translateAnimation.setDuration(500);
        translateAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                llPlayStatusAndStatusList.clearAnimation();
                llStatusTutorial.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        llPlayStatusAndStatusList.startAnimation(translateAnimation);
    }

    private void initRingerModeLayout() {
        final ImageView ivStatusSettingIcon = (ImageView) mRootView.findViewById(R.id.ivStatusSettingIcon);

        ivStatusSettingIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
    }


    private void refreshRingerModeLayout() {


        final ImageView ivStatusSettingIcon = (ImageView) mRootView.findViewById(R.id.ivStatusSettingIcon);
        IStatusManager statusManager = ListenApp.instance().statusManager();


        // Reads the ringer mode stored for StatusType.Manual; the switch has no default, so any
        // other value keeps the icon already shown.
        RingerMode ringerMode = statusManager.getRingerMode(StatusType.Manual);

        switch (ringerMode) {
            case Silent:
                ivStatusSettingIcon.setImageResource(R.drawable.btn_status_mute_normal);
                break;
            case Vibrate:
                ivStatusSettingIcon.setImageResource(R.drawable.btn_status_vibration_normal);
                break;
            case Sound:
                ivStatusSettingIcon.setImageResource(R.drawable.btn_status_ring_normal);
                break;
        }


        // 설정부분에서 자동메시지 관련 data 복귀.
        ImageView ivAutoReply = (ImageView) mRootView.findViewById(R.id.ivStatusSettingAutoReply);
        // Each indicator is visible only while its feature is enabled for StatusType.Manual; both
        // checks run on every resume.
        if (statusManager.isEnabledAutoSmsReply(StatusType.Manual)) {
            ivAutoReply.setVisibility(View.VISIBLE);
        } else {
            ivAutoReply.setVisibility(View.GONE);
        }

        ImageView ivAutoResponse = (ImageView) mRootView.findViewById(R.id.ivStatusSettingAutoResponse);
        if (statusManager.isEnabledAutoSmsResponse(StatusType.Manual)) {
            ivAutoResponse.setVisibility(View.VISIBLE);
        } else {
            ivAutoResponse.setVisibility(View.GONE);
        }
    }


    private void refreshStatusWorkingLayout() {

        UiUtils.log(LOG_TAG, "refreshStatusWorkingLayout()");

        TextView tvTutorialMsgTop = (TextView) mRootView.findViewById(R.id.tvTutorialMsgTop);
        TextView tvTutorialMsgTopSkt = (TextView) mRootView.findViewById(R.id.tvTutorialMsgTopSkt);
        TextView tvTutorialMsgBottom = (TextView) mRootView.findViewById((R.id.tvTutorialMsgBottom));

        // The tutorial texts are put back to the same visibility on every refresh, whatever the
        // status state.
        tvTutorialMsgTop.setVisibility(View.VISIBLE);
        tvTutorialMsgTopSkt.setVisibility(View.GONE);
        tvTutorialMsgBottom.setVisibility(View.VISIBLE);

        IActiveStatus activeStatus = ListenApp.instance().statusManager().getActiveStatus(StatusType.Manual);

        final View rlPlayYourStatus = mRootView.findViewById(R.id.rlPlayYourStatus);
        final View nowPlayingStatus = mRootView.findViewById(R.id.nowPlayingStatus);

        // Picks the visible panel only from whether the manager reports a manual status at all.
        if (activeStatus == null) {
            UiUtils.log(LOG_TAG, "activeStatus is null");

            rlPlayYourStatus.setVisibility(View.VISIBLE);

            nowPlayingStatus.setVisibility(View.GONE);
        } else {
            UiUtils.log(LOG_TAG, "activeStatus is NOT null");

            rlPlayYourStatus.setVisibility(View.GONE);

            nowPlayingStatus.setVisibility(View.VISIBLE);
        }

        // A null active status, or one without a status, ends the method after the panel swap,
        // leaving the artwork and titles from the previous refresh.
        if (activeStatus == null || activeStatus.getStatus() == null) {

            return;
        }
        final IStatus status = activeStatus.getStatus();

        final ImageView ivRbt = (ImageView) mRootView.findViewById(R.id.ivRbt);
        ivRbt.setDrawingCacheEnabled(false);
        status.drawImage(ivRbt, false);


        final ImageView ivRbtBackground = (ImageView) mRootView.findViewById(R.id.ivRbtBackground);
        ivRbtBackground.setDrawingCacheEnabled(false);
        status.drawImage(ivRbtBackground, true);


        final ToggleButton btnAudioPlay = (ToggleButton) mRootView.findViewById(R.id.btnAudioPlay);
        final IndicatorView indicator = (IndicatorView) mRootView.findViewById(R.id.ivIndicator);
        // The now-playing panel has a single preview, so a fresh controller is made on each
        // refresh with position 0 as its only slot; setAudioUrl must come before the state queries
        // so the toggle and indicator reflect this tone.
        final int position =0;
        final SimpleMediaPlayerUiController simpleMediaPlayerUiController = new SimpleMediaPlayerUiController();



        simpleMediaPlayerUiController.setAudioUrl(position, status.getRbt().getAudioUrl(), status.getRbt().getId());
        btnAudioPlay.setChecked(simpleMediaPlayerUiController.isPlayButtonEnabled(position));
        indicator.setEnabled(simpleMediaPlayerUiController.isIndicatorEnabled(position));

        btnAudioPlay.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The click is handed to the controller with the toggle so it can start or stop
                // the preview for slot 0.
                simpleMediaPlayerUiController.setOnPlayButtonClickListener(position, btnAudioPlay);

            }
        });

        TextView tvTitle = (TextView) mRootView.findViewById(R.id.tvStatusRbtTitle);
        tvTitle.setText(status.getTitle());

        final TextView tvStatusRbtArtist = (TextView) mRootView.findViewById(R.id.tvStatusRbtArtist);
        tvStatusRbtArtist.setText(status.getRbt().getArtist());
        tvStatusRbtArtist.setVisibility(View.VISIBLE);

        final TextView tvStatusRbtInfo = (TextView) mRootView.findViewById(R.id.tvStatusRbtInfo);
        final int durationInMin = status.getDurationInMin();
        // A duration of 0 minutes means the status stays on until stopped: no countdown runs and a
        // fixed keep-on message is shown.
        if (durationInMin == 0) {
            if (mCountDownTimer != null) {
                mCountDownTimer.cancel();
            }
            tvStatusRbtInfo.setText(mRootView.getResources().getString(R.string.appwidget_status_remains_keep_on_msg));
        } else {

            Date now = new Date();
            // Time left is the activation time plus the duration in milliseconds minus now.
            // Example: a 30-minute status activated 10 minutes ago gives 30 × 60 000 − 600 000 = 1
            // 200 000 ms, so the timer runs for the remaining 20 minutes.
            long leftTimeMS = activeStatus.getActivatedTime().getTime() + durationInMin * 60 * 1000 - now.getTime();
            if (mCountDownTimer != null) {
                mCountDownTimer.cancel();
            }
            mCountDownTimer = new CountDownTimer(leftTimeMS, 1000) {
                public void onTick(long millisUntilFinished) {
                    // Each one-second tick shows the remaining time reported by activeStatus, not
                    // millisUntilFinished, formatted as hours, minutes and seconds.
                    tvStatusRbtInfo.setText(activeStatus.getRemainingTime().format("H'h':mm'm':ss's'"));
                }

                public void onFinish() {
                    // On expiry the text changes to the stop message and the idle panel returns;
                    // the status manager is not called from here.
                    tvStatusRbtInfo.setText(R.string.status_popup_stop);

                    nowPlayingStatus.setVisibility(View.GONE);
                    rlPlayYourStatus.setVisibility(View.VISIBLE);

                }
            }.start();
        }
    }

    private void initResetLayout() {
        // The reset panel changes the duration of the status already running; it shares
        // mStatusDurationLevel with the start selector, so whichever bar was released last decides
        // the duration.
        final View llDefaultRbtBtn = mRootView.findViewById(R.id.llDefaultRbtBtn);
        final View llStatusResetSelect = mRootView.findViewById(R.id.llStatusResetSelect);

        Button btnStatusResetCancel = (Button) mRootView.findViewById(R.id.btnStatusResetCancel);

        Button btnStatusReset = (Button) mRootView.findViewById(R.id.btnStatusReset);

        SeekBar sbDuration = (SeekBar) mRootView.findViewById(R.id.sbDurationResetSelector);
        sbDuration.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                moveToSeekPosition(seekBar);
            }
        });

        btnStatusResetCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel shows the default-tone button straight away and slides the reset panel
                // out.
                llDefaultRbtBtn.setVisibility(View.VISIBLE);
                hideStatusResetSelectorAnimation();
            }
        });

        btnStatusReset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    SimpleMediaPayer.stop();
                    // The running manual status is taken from the manager and its duration
                    // overwritten; if there is no active manual status the call chain throws, the
                    // outer catch prints the trace and nothing is sent.
                    IStatus newStatus = ListenApp.instance().statusManager().getActiveStatus(StatusType.Manual).getStatus();
                    mDurationLevel = getResources().getStringArray(R.array.durationLevel);
                    String durationLevelString = mDurationLevel[mStatusDurationLevel];
                    final int duration;
                    // Example: at a step whose entry is 1.5, the duration is (int)(1.5 × 60) = 90
                    // minutes; the cast drops any fraction of a minute.
                    if (mDurationLevel.length - 1 == mStatusDurationLevel) {
                        // ---- 계속 켬 상태인 경우.
                        duration = 0;
                    } else {
                        // Hours to minutes.
                        duration = (int) (Float.parseFloat(durationLevelString) * 60.0f);
                    }
                    newStatus.setDuration(duration);

                    final DialogProgress dialog = DialogProgress.createAndShowDialogWithMessage(getActivity(), R.string.common_indicator_please_wait_msg);
                    // Uses the activateStatus overload without a StatusType, unlike the start
                    // path; the callback checks for ACTIVATE_STATUS before hiding the dialog.
                    ListenApp.instance().statusManager().activateStatus(newStatus, new IStatusManagerCallback() {
                        @Override
                        public void onComplete(StatusManagerRequest request, StatusManagerError error) {
                            try {
                                if (request == StatusManagerRequest.ACTIVATE_STATUS) {
                                    dialog.hide();
                                    if (error == StatusManagerError.NONE) {
                                        String message = String.format(getString(R.string.on_going_toast_message), newStatus.getTitle());
                                        Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
                                        // On success the reset panel is hidden and the
                                        // default-tone button restored in one step, without the
                                        // slide animation.
                                        llStatusResetSelect.setVisibility(View.GONE);
                                        llDefaultRbtBtn.setVisibility(View.VISIBLE);
                                        GAUtils.sendEventToGA(getActivity(), "Status", "Manual", "ResetDuration", null, ((long) duration));
                                    } else if (error == StatusManagerError.INVALID_TOKEN) {
                                        DialogTokenExpire.show(getActivity());
                                    } else if (error == StatusManagerError.INVALID_SUBSCRIPTION_STATUS) {
                                        ExceptionCasesActivity.suspendedCustomerException(getActivity());
                                    } else {
                                        DialogGenericError.show(getActivity(), error.toString());
                                    }
                                }
                            } catch (Exception e) {
                                // Exceptions in the callback, for example from getString once the
                                // fragment is detached, are only printed.
                                e.printStackTrace();
                            }
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Snaps the released bar to one of six steps and records the step index. Progress below 18
     * gives level 0, 18–35 level 1, 36–53 level 2, 54–71 level 3, 72–89 level 4 and 90 or more
     * level 5; the bar then jumps to that step's entry in status_duration_bar_position, which
     * needs at least six entries. Example: releasing at 40 picks level 2 and the third stored
     * position.
     */
    private void moveToSeekPosition(SeekBar seekBar) {
        int progress = seekBar.getProgress();
        int[] statusDurationLevelPositions = getResources().getIntArray(R.array.status_duration_bar_position);
        // -------- Seekbar 에 의해서 선택시간수치값이 정확히 맞아맟도록 설정한다.
        if (progress < 18) {
            if (progress < 27) {
                mStatusDurationLevel = 0;
                seekBar.setProgress(statusDurationLevelPositions[0]);
            } else {
                mStatusDurationLevel = 1;
                seekBar.setProgress(statusDurationLevelPositions[1]);
            }
        } else if (progress < 36) {
            if (progress < 45) {
                mStatusDurationLevel = 1;
                seekBar.setProgress(statusDurationLevelPositions[1]);
            } else {
                mStatusDurationLevel = 2;
                seekBar.setProgress(statusDurationLevelPositions[2]);
            }
        } else if (progress < 54) {
            if (progress < 63) {
                mStatusDurationLevel = 2;
                seekBar.setProgress(statusDurationLevelPositions[2]);
            } else {
                mStatusDurationLevel = 3;
                seekBar.setProgress(statusDurationLevelPositions[3]);
            }
        } else if (progress < 72) {
            if (progress < 81) {
                mStatusDurationLevel = 3;
                seekBar.setProgress(statusDurationLevelPositions[3]);
            } else {
                mStatusDurationLevel = 4;
                seekBar.setProgress(statusDurationLevelPositions[4]);
            }
        } else if (progress < 90) {
            mStatusDurationLevel = 4;
            seekBar.setProgress(statusDurationLevelPositions[4]);
        } else {
            mStatusDurationLevel = 5;
            seekBar.setProgress(statusDurationLevelPositions[5]);
        }

    }

    private void initStatusLayout() {

        // Without a status manager nothing below runs, so the start and cancel buttons and the
        // tutorial image get no listeners.
        if (ListenApp.instance().statusManager() == null) {
            return;
        }

        IActiveStatus activeStatus = ListenApp.instance().statusManager().getActiveStatus(StatusType.Manual);
        // Preselects the running manual status so pressing start reuses it; the status itself is
        // then read through the getActiveStatus overload that takes no type.
        if (activeStatus != null &&
                activeStatus.getStatusType() == StatusType.Manual) {
            mSelectedStatus = ListenApp.instance().statusManager().getActiveStatus().getStatus();
        } else {
            mSelectedStatus = null;
        }

        final View llPlayStatusAndStatusList = mRootView.findViewById(R.id.llPlayStatusAndStatusList);
        final ExpandableListView lvSideStatus = (ExpandableListView) mRootView.findViewById(R.id.lvSideStatus);
        final View llStatusTutorial = mRootView.findViewById(R.id.llStatusTutorial);
        final View llStatusSelect = mRootView.findViewById(R.id.llStatusSelect);
        final SeekBar sbDuration = (SeekBar) mRootView.findViewById(R.id.sbDurationSelector);
        final SeekBar sbDurationReset = (SeekBar) mRootView.findViewById(R.id.sbDurationResetSelector);
        final ImageView ivStatusTutorial = (ImageView) mRootView.findViewById(R.id.ivStatusTutorial);

        // 설명표시인지 아닌지의 상태판단.
        if (ListenAppConfig.Preference.STATUS_TUTORIAL_SHOW.getValue()) {
            // The preference becomes true once the tutorial image is tapped, after which the
            // tutorial stays hidden.
            llStatusTutorial.setVisibility(View.GONE);
        } else {
            llStatusTutorial.setVisibility(View.VISIBLE);
        }

        ivStatusTutorial.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag is saved first, then the fade and the upward slide of the list run
                // together.
                ListenAppConfig.Preference.STATUS_TUTORIAL_SHOW.setValue(true);
                hideTutorialAnimation();
                moveTopListAnimation();
            }
        });

        Button btnStatusStart = (Button) mRootView.findViewById(R.id.btnStatusStart);
        btnStatusStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks run in this order: a tone must be selected, the subscription must not be
                // pending or awaiting cancellation (the helper shows its own popup), and at least
                // one contact or the others slot must have manual playback enabled.
                if (mSelectedStatus == null) {
                    Toast.makeText(getActivity(), R.string.status_msg_please_select_status, Toast.LENGTH_SHORT).show();
                } else {
                    if (UiUtils.checkSubscriptionPendingOrWaitingUnsubscriptionAndShowPopup(getActivity())) {
                        return;
                    }
                    if (!isPeopleAssignToPlayTo()) {
                        Toast.makeText(getActivity(), R.string.status_msg_nobody_will_hear, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // setStatusOn reads mStatusDurationLevel, so the level is reset and both bars
                    // rewound only after it is called; the activation itself completes later in
                    // its callback.
                    setStatusOn();
                    llPlayStatusAndStatusList.setPadding(0, 0, 0, 0);
                    llStatusSelect.setVisibility(View.GONE);
                    llStatusTutorial.setVisibility(View.GONE);
                    sbDuration.setProgress(0);
                    sbDurationReset.setProgress(0);
                    mStatusDurationLevel = 0;
                }
            }
        });

        Button btnStatusCancel = (Button) mRootView.findViewById(R.id.btnStatusCancel);
        btnStatusCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears the selection both here and in the adapter's highlight before redrawing,
                // so no row stays marked.
                mSelectedStatus = null;
                mToneListAdapter.setSelectedRbtId(null);
                lvSideStatus.invalidateViews();
                llPlayStatusAndStatusList.setPadding(0, 0, 0, 0);
                hideStatusSelectorAnimation();
            }
        });
    }

    private void updateListViewLayout(ExpandableListView listView, ViewGroup containerOfListView) {
        try {
            // Gives the list's container a computed height: getCount() minus 3 rows at 66 dp each
            // plus a fixed 113.1 dp, converted to pixels, plus one divider per counted row.
            // Example: 8 items give 5 rows, (int)(5 × 66 + 113.1) = 443 dp, plus 5 dividers; any
            // exception is only printed.
            int groupCount = listView.getCount() - 3;
            int listViewHeight = UiUtils.dipsToPixels(this.getActivity(), (int) (groupCount * 66f + 113.1f)) + listView.getDividerHeight() * groupCount;
            containerOfListView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, listViewHeight));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void loadFavoriteStatusList() {
        // Returns without touching the list when there is no manager or no favourites list.
        IStatusManager statusManager = ListenApp.instance().statusManager();
        if (statusManager == null) {

            return;
        }
        if (statusManager.getFavoriteStatusList() == null) {

            return;
        }

        final ViewGroup llPlayStatusAndStatusList = (ViewGroup) mRootView.findViewById(R.id.llPlayStatusAndStatusList);
        // A new adapter is built on each call, from the resume path and from onStatusListChanged;
        // all groups are then expanded so every tone row is shown at once.
        mToneListAdapter = new SetExpandableToneListAdapter(getActivity(), null);
        final ExpandableListView lvSideStatus = (ExpandableListView) mRootView.findViewById(R.id.lvSideStatus);
        lvSideStatus.setAdapter(mToneListAdapter);
        for (int i = 0; i < mToneListAdapter.getGroupCount(); i++) {
            lvSideStatus.expandGroup(i);
        }
        mToneListAdapter.setToneListListener(new SetExpandableToneListAdapter.ToneListListener() {
            @Override
            public void onClick(int groupPosition, int childPosition, IRbt rbt) {
                // Tapping a tone makes a fresh STATUS-type Status from it and makes that the
                // selection; setStatusOnWithDuration overwrites its duration before activation.
                mToneListAdapter.notifyDataSetChanged();

                View llStatusTutorial = mRootView.findViewById(R.id.llStatusTutorial);
                IActiveStatus activeStatus = ListenApp.instance().statusManager().getActiveStatus(StatusType.Manual);
                IStatus status = Status.create(rbt, ToneType.STATUS, 30, true);
                mSelectedStatus = status;

                // With no manual status running, the tutorial is dropped and the duration selector
                // slides in; while a status runs the selector is hidden instead, leaving only the
                // reset panel to change it.
                if (activeStatus == null) {
                    if (llStatusTutorial.getVisibility() == View.VISIBLE) {
                        llStatusTutorial.setVisibility(View.GONE);
                    }
                    showStatusSelectorAnimation();
                } else {
                    hideStatusSelectorAnimation();
                }
            }
        });

        // Sized after the adapter is set and the groups expanded, because the height comes from
        // the list's item count.
        updateListViewLayout(lvSideStatus, llPlayStatusAndStatusList);

        // Turn the status on if a pending UGC request asks for it.
        boolean isEnabledUgc = ListenAppConfig.Preference.STATUS_UGC_PLEASE_STATUS_ON.getValue();
        // The stored value goes to setStatusOnWithDuration in minutes, the same unit setStatusOn
        // passes, and the analytics event is labelled Ugc.
        int uploadedDuration = ListenAppConfig.Preference.STATUS_UGC_STATUS_ON_DURATION.getValue();
        if (isEnabledUgc) {
            // The flag is cleared before activating so the request runs once; with no status
            // selected there is nothing to turn on and the request is dropped.
            // loadFavoriteStatusList runs again on every resume and every list change.
            ListenAppConfig.Preference.STATUS_UGC_PLEASE_STATUS_ON.setValue(false);
            if (mSelectedStatus != null) {
                setStatusOnWithDuration(uploadedDuration, true);
            }
        }
    }

    /**
     * True only when external storage read, external storage write and audio recording are all
     * granted to the application context; it needs no fragment instance.
     */
    public static boolean permissionForUgcCheck() {
        return (ContextCompat.
                checkSelfPermission(ListenApp.instance().context(),
                        Manifest.permission.READ_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) &&
                (ContextCompat.
                        checkSelfPermission(ListenApp.instance().context(),
                                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        == PackageManager.PERMISSION_GRANTED) &&
                ContextCompat.checkSelfPermission(ListenApp.instance().context(), Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Asks the hosting activity for the same three permissions; the answer arrives in that
     * activity's onRequestPermissionsResult with request code 1125, which a handler must match.
     */
    public void getPermissionsForUgc() {

        ActivityCompat.requestPermissions(FragmentStatus.this.getActivity(),
                new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO},
                1125);
    }

    /**
     * Both monitoring helpers return silently when there is no manager; they are paired across
     * onResume and onPause.
     */
    private void makeMonitorChangeOfFavoriteStatusList() {
        if (ListenApp.instance().statusManager() == null) {

            return;
        }
        ListenApp.instance().statusManager().registerStatusListObserver(this);
    }

    private void stopMonitoringChangeOfFavoriteStatusList() {
        if (ListenApp.instance().statusManager() == null) {

            return;
        }
        ListenApp.instance().statusManager().unregisterStatusListObserver(this);
    }

    @Override
    public void onStatusListChanged() {
        // loadFavoriteStatusList rebuilds the adapter and may also run a pending UGC start; any
        // exception from that is printed rather than passed back to the manager.
        try {
            loadFavoriteStatusList();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private boolean isPeopleAssignToPlayTo() {
        // Counts slots that hold a contact and have manual playback enabled, then the slot for
        // others; one is enough. Example: two filled slots with playback off and the others slot
        // on give a count of 1 and return true.
        int countOfEnabledContacts = 0;
        for (ISlot slot : ListenApp.instance().slotManager().getSlots()) {
            if (slot.isEmpty()) {
                continue;
            }
            if (slot.isStatusPlayEnabled(StatusType.Manual)) {
                countOfEnabledContacts++;
            }
        }
        if (ListenApp.instance().slotManager().getSlotForOthers().isStatusPlayEnabled(StatusType.Manual)) {
            countOfEnabledContacts++;
        }

        if (countOfEnabledContacts == 0) {
            return false;
        }
        return true;
    }

    private void setStatusOn() {
        SimpleMediaPayer.stop();
        // Resolves the chosen step into minutes and starts the status; the level is used directly
        // as an index, so durationLevel needs an entry for each of the six seek-bar steps.
        mDurationLevel = getResources().getStringArray(R.array.durationLevel);
        String durationLevelString = mDurationLevel[mStatusDurationLevel];
        int duration;
        if (mDurationLevel.length - 1 == mStatusDurationLevel) {
            // ---- 계속 켬 상태인 경우.
            duration = 0;
        } else {
            // Hours to minutes.
            duration = (int) (Float.parseFloat(durationLevelString) * 60.0f);
        }
        setStatusOnWithDuration(duration, false);
    }

    /**
     * Shared by the start button and the pending UGC request: it logs the start, writes the
     * minutes into mSelectedStatus, shows a progress dialog and asks the manager to activate it as
     * a Manual status.
     */
    private void setStatusOnWithDuration(int duration, boolean needGaForUgc) {
        SimpleMediaPayer.stop();
        final View rlPlayYourStatus = mRootView.findViewById(R.id.rlPlayYourStatus);
        final View nowPlayingStatus = mRootView.findViewById(R.id.nowPlayingStatus);
        if (needGaForUgc) {
            GAUtils.sendEventToGA(getActivity(), "Status", "Manual", "Start", "Ugc", ((long) duration));
        } else {
            GAUtils.sendEventToGA(getActivity(), "Status", "Manual", "Start", null, ((long) duration));
        }
        // mSelectedStatus must be non-null here; both callers check it first.
        mSelectedStatus.setDuration(duration);
        final DialogProgress dialog = DialogProgress.createAndShowDialogWithMessage(getActivity(), R.string.common_indicator_please_wait_msg);
        ListenApp.instance().statusManager().activateStatus(mSelectedStatus, StatusType.Manual, new IStatusManagerCallback() {

            @Override
            public void onComplete(StatusManagerRequest request, StatusManagerError error) {
                // The dialog is hidden for any completion, before the request type is checked.
                dialog.hide();
                if (request == StatusManagerRequest.ACTIVATE_STATUS) {
                    if (error == StatusManagerError.NONE) {
                        // mSelectedStatus is read when the callback runs, so the toast names
                        // whatever is selected at that moment.
                        String message = String.format(getString(R.string.on_going_toast_message), mSelectedStatus.getTitle());
                        Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();

                        rlPlayYourStatus.setVisibility(View.GONE);
                        nowPlayingStatus.setVisibility(View.VISIBLE);


                        // On success the panels swap and ListenStatusService is started with the
                        // activity as context.
                        ListenStatusService.startListenStatusService(getActivity());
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

    private void setStatusOff() {
        ListenApp.instance().statusManager().deactivateStatus(new IStatusManagerCallback() {

            @Override
            public void onComplete(StatusManagerRequest request, StatusManagerError error) {
                if (request == StatusManagerRequest.DEACTIVATE_STATUS) {
                    if (error == StatusManagerError.NONE) {
                        // On success the selection is cleared and the ongoing notification
                        // removed; the panels and countdown are left as they are.
                        mSelectedStatus = null;
                        NotificationOnGoing.cancel();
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

    private boolean isSupportUgc() {
        return true;
    }

    /**
     * A flat list adapter over an IStatusList that draws each status with artwork, title, artist
     * and a preview toggle, highlighting the row equal to mSelectedStatus. It reads and writes the
     * fragment's mSelectedStatus and mRootView, so it is tied to this fragment instance.
     */
    private class StatusListAdapter extends BaseAdapter {
        LayoutInflater mInflater;
        Context mCtx;
        int mLayout = R.layout.layout_side_status_list_item;
        IStatusList mSideStatusItems;
        SimpleMediaPlayerUiController mSimpleMediaPlayerUiController;

        public StatusListAdapter(Context context, IStatusList sideStatusItems) {
            mCtx = context;
            mInflater = (LayoutInflater) mCtx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            mSideStatusItems = sideStatusItems;

            // The controller calls back when playback state changes, and the adapter then redraws
            // so each row's toggle and indicator match.
            mSimpleMediaPlayerUiController = new SimpleMediaPlayerUiController(new SimpleMediaPlayerUiController.OnDataChanged() {
                @Override
                public void onDataChanged() {
                    StatusListAdapter.this.notifyDataSetChanged();
                }
            });
        }


        @Override
        public int getCount() {
            return mSideStatusItems.getStatusCount();
        }

        @Override
        public Object getItem(int position) {
            return mSideStatusItems.getStatus(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids are positions, so they shift when the list changes.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;

            // A recycled row is reused as is, so every field below is set on each call to replace
            // the previous item's content.
            if (view == null) {
                final LayoutInflater inflater = mInflater;
                view = inflater.inflate(mLayout, parent, false);
            }

            mSideStatusItems.isContainUgc();

            isSupportUgc();

            IStatus item = mSideStatusItems.getStatus(position);
            // Rows are highlighted by isEqual against the current selection; with no selection
            // every row gets the plain white background.
            if (mSelectedStatus == null || item.isEqual(mSelectedStatus) == false) {
                //-- 배경색지정
                view.setBackgroundColor(Color.argb(255, 255, 255, 255));
            } else {
                //-- 배경색지정
                view.setBackgroundColor(Color.argb(255, 211, 239, 237));
            }

            ImageView ivThumbnail = (ImageView) view.findViewById(R.id.ivThumbnail);
            ivThumbnail.setDrawingCacheEnabled(false);
            item.drawImage(ivThumbnail, false);

            TextView tvTitle = (TextView) view.findViewById(R.id.tvTitle);
            tvTitle.setTextColor(FragmentStatus.this.getResources().getColor(R.color.recording_status_list_item_rec_title_color));
            tvTitle.setText(item.getRbt().getTitle());

            TextView tvArtist = (TextView) view.findViewById(R.id.tvArtist);
            // A missing artist hides the line and clears its text so a recycled row does not keep
            // the old artist.
            if (item.getRbt().getArtist() != null) {
                tvArtist.setText(item.getRbt().getArtist());
                tvArtist.setVisibility(View.VISIBLE);
            } else {
                tvArtist.setText("");
                tvArtist.setVisibility(View.GONE);
            }

            final ToggleButton btnAudioPlay = (ToggleButton) view.findViewById(R.id.btnAudioPlay);
            final IndicatorView indicator = (IndicatorView) view.findViewById(R.id.ivIndicator);

            // Preview state is keyed by list position: setAudioUrl registers this row's tone at
            // its position before the toggle and indicator are read back.
            mSimpleMediaPlayerUiController.setAudioUrl(position, item.getRbt().getAudioUrl(), item.getRbt().getId());
            btnAudioPlay.setChecked(mSimpleMediaPlayerUiController.isPlayButtonEnabled(position));
            indicator.setEnabled(mSimpleMediaPlayerUiController.isIndicatorEnabled(position));

            btnAudioPlay.setOnClickListener(new android.view.View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    GAUtils.sendEventToGA(mCtx, "Status", "Status", "PreListen", null, null);
                    mSimpleMediaPlayerUiController.setOnPlayButtonClickListener(position, btnAudioPlay);
                }
            });

            // The click handler reads the row position back from this tag; it is stored as an
            // Integer and recovered through toString and parseInt.
            view.setTag(position);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    View llStatusTutorial = mRootView.findViewById(R.id.llStatusTutorial);
                    IActiveStatus activeStatus = ListenApp.instance().statusManager().getActiveStatus(StatusType.Manual);
                    int position = Integer.parseInt(v.getTag().toString());
                    // Tapping a row only changes the selection and the tutorial or selector
                    // visibility; the highlight changes when the rows are next redrawn.
                    mSelectedStatus = mSideStatusItems.getStatus(position);

                    if (activeStatus == null) {
                        if (llStatusTutorial.getVisibility() == View.VISIBLE) {
                            llStatusTutorial.setVisibility(View.GONE);
                        }
                    } else {
                        hideStatusSelectorAnimation();
                    }
                }
            });
            return view;
        }
    }
}
