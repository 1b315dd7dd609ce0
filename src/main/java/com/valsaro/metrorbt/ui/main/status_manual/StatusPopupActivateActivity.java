/*
 * Shows a transparent, title-less popup where the user picks one status from the
 * favourite-plus-UGC list, snaps a duration slider to one of six levels, and activates that status
 * through the app's status manager. onCreate first makes sure the app is started. initialize then
 * registers an active-status observer and wires the widgets. List taps, slider releases and the
 * start button work together through the shared fields mSelectedStatus and mStatusDurationLevel. A
 * successful activation returns RESULT_OK and closes the popup, while the two navigation buttons
 * open the splash screen with a preference flag set; the inner adapter renders rows and previews
 * their audio.
 */
package com.valsaro.metrorbt.ui.main.status_manual;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.valsaro.metrorbt.ListenApp;
import com.valsaro.metrorbt.ListenAppConfig;
import com.valsaro.metrorbt.R;
import com.valsaro.metrorbt.domain.components.starter.IStarterCallback;
import com.valsaro.metrorbt.domain.components.status_manager.IActiveStatusObserver;
import com.valsaro.metrorbt.domain.components.status_manager.IStatusManager;
import com.valsaro.metrorbt.domain.components.status_manager.IStatusManagerCallback;
import com.valsaro.metrorbt.domain.components.status_manager.StatusManagerError;
import com.valsaro.metrorbt.domain.components.status_manager.StatusManagerRequest;
import com.valsaro.metrorbt.domain.model.status.IStatus;
import com.valsaro.metrorbt.domain.model.status.IStatusList;
import com.valsaro.metrorbt.foundation.activity.BaseActivity;
import com.valsaro.metrorbt.foundation.layout.IndicatorView;
import com.valsaro.metrorbt.ui.common.DialogGenericError;
import com.valsaro.metrorbt.ui.common.DialogProgress;
import com.valsaro.metrorbt.ui.common.DialogTokenExpire;
import com.valsaro.metrorbt.ui.common.GAUtils;
import com.valsaro.metrorbt.ui.common.NotificationOnGoing;
import com.valsaro.metrorbt.ui.common.SimpleMediaPayer;
import com.valsaro.metrorbt.ui.common.SimpleMediaPlayerUiController;
import com.valsaro.metrorbt.ui.common.UiUtils;
import com.valsaro.metrorbt.ui.intro.ExceptionCasesActivity;
import com.valsaro.metrorbt.ui.intro.SplashActivity;

public class StatusPopupActivateActivity extends BaseActivity {

    /**
     * Stays null until a list row is tapped; the start button ignores clicks while it is null, and
     * the adapter compares each row against it to pick the highlight colour.
     */
    private IStatus mSelectedStatus = null;
    /**
     * Index into both R.array.durationLevel and R.array.status_duration_bar_position_widget, set
     * only by moveToSeekPosition; it is 0 until the slider is first released, so starting without
     * touching the slider uses level 0.
     */
    private int mStatusDurationLevel;
    /**
     * Kept so onDestroy can unregister exactly the observer that initObserver registered.
     */
    private IActiveStatusObserver mStatusObserver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initContentView();

        // The status manager and lists used by initialize are only read after the app reports
        // itself initialized, so a cold start waits behind a progress dialog.
        if (!ListenApp.instance().isInitialized()) {
            final DialogProgress dialog = DialogProgress.createAndShowDialogWithMessage(this,
                    R.string.common_indicator_please_wait_msg);
            ListenApp.instance().start(new IStarterCallback() {
                @Override
                public void onComplete(boolean hasKill) {
                    dialog.hide();
                    // When hasKill is false the popup gives up: the ongoing notification is
                    // cancelled, the splash screen is launched and this activity finishes without
                    // wiring any widgets.
                    if (!hasKill) {
                        NotificationOnGoing.cancel();
                        final Intent intent = new Intent(StatusPopupActivateActivity.this,
                                SplashActivity.class);
                        startActivity(intent);
                        StatusPopupActivateActivity.this.finish();
                    } else {
                        // Otherwise the home-screen widget is refreshed before the normal observer
                        // and widget setup runs.
                        ListenApp.updateAppWidget(StatusPopupActivateActivity.this);
                        initialize();
                    }
                }
            });
        } else {
            initialize();
        }

    }

    /**
     * (non-Javadoc)
     * 
     * @see android.app.Activity#onDestroy()
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // mStatusObserver is null when initialize never ran, for example after the splash
        // redirect, so this guard avoids unregistering something that was never registered.
        if (mStatusObserver != null && ListenApp.instance().statusManager() != null) {
            ListenApp.instance().statusManager().unregisterActiveStatusObserver(mStatusObserver);
        }
    }

    /**
     * (non-Javadoc)
     * 
     * @see android.app.Activity#onStop()
     */
    @Override
    protected void onStop() {
        // Stops any audio preview started from a list row so playback does not continue after the
        // popup leaves the screen.
        SimpleMediaPayer.stop();
        super.onStop();
    }

    /**
     * helper
     */
    private void initialize() {
        // The observer is registered before the widgets are wired, so the popup can close itself
        // even while the user is still choosing.
        initObserver();
        initWidget();
    }

    private void initContentView() {
        // Must be called before setContentView; the transparent background lets only the dialog
        // layout show over whatever is behind.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        final Window window = getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        setContentView(R.layout.dialog_layout_status_popup_activity);
    }

    private void initObserver() {
        /**
         * Closes this popup once no status is active any more
         */
        mStatusObserver = new IActiveStatusObserver() {
            @Override
            public void onActiveStatusChanged() {
                // Only a transition to no active status closes the popup; a change to another
                // active status leaves it open.
                if (ListenApp.instance().statusManager().getActiveStatus() == null) {
                    StatusPopupActivateActivity.this.finish();
                }
            }
        };
        ListenApp.instance().statusManager().registerActiveStatusObserver(mStatusObserver);
    }

    /**
     * Consumes touches outside of the popup window
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning true for ACTION_OUTSIDE swallows taps outside the popup window; every other
        // event is reported as unhandled.
        if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
            return true;
        }
        return false;
    }

    /**
     * Initiate the UI and logic for components
     */
    private void initWidget() {
        final IStatusManager statusManager = ListenApp.instance().statusManager();
        // Either early return leaves every button and the slider without listeners, so the popup
        // shows but cannot act.
        if (statusManager == null) {
            return;
        }

        final IStatusList statusList = statusManager.getFavoriteStatusWithUgcList();
        if (statusList == null) {
            return;
        }

        final SideStatusListAdapter adapter = new SideStatusListAdapter(this, statusList);
        // Row that holds the duration slider and buttons; it is made visible only after a row has
        // been selected.
        final ViewGroup llDurationResetSeek = (ViewGroup) findViewById(R.id.llDurationResetSeek);

        final ListView lvSideStatus = (ListView) findViewById(R.id.lvSideStatus);
        lvSideStatus.setAdapter(adapter);
        lvSideStatus.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                mSelectedStatus = (IStatus) parent.getItemAtPosition(position);
                // Redraws the visible rows so getView re-evaluates the highlight against the new
                // mSelectedStatus.
                lvSideStatus.invalidateViews();
                llDurationResetSeek.setVisibility(View.VISIBLE);
            }
        });

        final SeekBar sbDurationSelector = (SeekBar) findViewById(R.id.sbDurationSelector);
        sbDurationSelector.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The level is chosen only when the finger is released, not on every progress
                // change; the snapping setProgress call does not trigger this callback again.
                moveToSeekPosition(seekBar);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }
        });

        final Button btnStatusStart = (Button) findViewById(R.id.btnStatusStart);
        btnStatusStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mSelectedStatus == null) {
                    return;
                }

                final String[] durationLevel = getResources().getStringArray(
                        R.array.durationLevel);
                // Reads the label for the current level; the durationLevel array must have more
                // entries than the highest level moveToSeekPosition can set, which is 5.
                final String maxLevel = durationLevel[mStatusDurationLevel];

                int intValue;
                // The last index of the array means no limit, encoded as duration 0.
                if (durationLevel.length - 1 == mStatusDurationLevel) {
                    // last level: no time limit
                    intValue = 0;
                } else {
                    String strValue = maxLevel;
                    // Other levels are parsed as a number and multiplied by 60, e.g. an entry of
                    // "1.5" gives 90.0 and then 90 after the int cast, which truncates any
                    // fraction.
                    final float fltValue = Float.parseFloat(strValue) * 60.0f;
                    intValue = (int) fltValue;
                }

                // The duration is written onto the selected status object itself before
                // activation, so the same object carries it into activateStatus.
                mSelectedStatus.setDuration(intValue);

                GAUtils.sendEventToGA(StatusPopupActivateActivity.this, "Widget", "Widget",
                        "StatusResetDuration", null, Long.valueOf(intValue));

                final DialogProgress dialogProgress = DialogProgress
                        .createAndShowDialogWithMessage(StatusPopupActivateActivity.this,
                                R.string.common_indicator_please_wait_msg);

                // Activation is asynchronous; the progress dialog shown above stays up until the
                // callback hides it.
                ListenApp.instance().statusManager()
                        .activateStatus(mSelectedStatus, new IStatusManagerCallback() {
                            @Override
                            public void onComplete(StatusManagerRequest request, StatusManagerError error) {
                                // Callbacks for any other request type are ignored and leave the
                                // progress dialog showing.
                                if (request == StatusManagerRequest.ACTIVATE_STATUS) {
                                    dialogProgress.hide();

                                    if (error == StatusManagerError.NONE) {
                                        final Intent intent = new Intent(
                                                StatusPopupActivateActivity.this,
                                                UiUtils.getMainActivityClass());

                                        // The result intent names the main activity class;
                                        // onBackPressed then closes the popup with that result.
                                        setResult(Activity.RESULT_OK, intent);
                                        onBackPressed();
                                    } else if (error == StatusManagerError.INVALID_TOKEN) {
                                        DialogTokenExpire.show(StatusPopupActivateActivity.this);
                                    } else if (error == StatusManagerError.INVALID_SUBSCRIPTION_STATUS) {
                                        ExceptionCasesActivity.suspendedCustomerException(StatusPopupActivateActivity.this);
                                    } else {
                                        // Any other error is shown by its toString name, and
                                        // dismissing the generic error dialog also closes the
                                        // popup.
                                        final String errCode = error.toString();
                                        DialogGenericError.show(StatusPopupActivateActivity.this,
                                                errCode, new Runnable() {
                                                    @Override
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

        final Button btnStatusResetCancel = (Button) findViewById(R.id.btnStatusResetCancel);
        btnStatusResetCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        final Button btnGoToStatus = (Button) findViewById(R.id.btnGoToStatus);
        btnGoToStatus.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // going status menu
                ListenAppConfig.Preference.STATUS_WIDGET_GO_TO_STATUS.setValue(true);
                // The flag is set before the splash screen starts so the splash flow can read it;
                // this popup itself is not finished here.
                final Intent intent = new Intent(StatusPopupActivateActivity.this,
                        SplashActivity.class);
                startActivity(intent);
                GAUtils.sendEventToGA(StatusPopupActivateActivity.this, "Widget", "Widget",
                        "TryStatus", null, null);
            }
        });

        final Button btnGoToDrive = (Button) findViewById(R.id.btnGoToDrive);
        btnGoToDrive.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // going drive menu
                ListenAppConfig.Preference.STATUS_WIDGET_GO_TO_DRIVE.setValue(true);
                // Same pattern as the status button, but with the drive flag and a different
                // analytics label.
                final Intent intent = new Intent(StatusPopupActivateActivity.this,
                        SplashActivity.class);
                startActivity(intent);
                GAUtils.sendEventToGA(StatusPopupActivateActivity.this, "Widget", "Widget",
                        "TryDrive", null, null);
            }
        });

    }

    private void moveToSeekPosition(SeekBar s) {
        final int pos = s.getProgress();
        // Holds the slider progress value that each level snaps to, indexed by level.
        final int[] position = this.getResources().getIntArray(R.array.status_duration_bar_position_widget);

        // Effective mapping of raw progress to level: below 18 gives 0, 18 to 35 gives 1, 36 to 53
        // gives 2, 54 to 71 gives 3, 72 to 89 gives 4, and 90 or more gives 5. For example a
        // release at 40 passes pos < 36 as false, then pos < 54 and pos < 63 as true, so the level
        // is 2 and the thumb jumps to position[2].
        if (pos < 18) {
            if (pos < 27) {
                mStatusDurationLevel = 0;
                s.setProgress(position[mStatusDurationLevel]);
            } else {
                mStatusDurationLevel = 1;
                s.setProgress(position[mStatusDurationLevel]);
            }
        } else if (pos < 36) {
            if (pos < 45) {
                mStatusDurationLevel = 1;
                s.setProgress(position[mStatusDurationLevel]);
            } else {
                mStatusDurationLevel = 2;
                s.setProgress(position[mStatusDurationLevel]);
            }
        } else if (pos < 54) {
            if (pos < 63) {
                mStatusDurationLevel = 2;
                s.setProgress(position[mStatusDurationLevel]);
            } else {
                mStatusDurationLevel = 3;
                s.setProgress(position[mStatusDurationLevel]);
            }
        } else if (pos < 72) {
            if (pos < 81) {
                mStatusDurationLevel = 3;
                s.setProgress(position[mStatusDurationLevel]);
            } else {
                mStatusDurationLevel = 4;
                s.setProgress(position[mStatusDurationLevel]);
            }
        } else if (pos < 90) {
            mStatusDurationLevel = 4;
            s.setProgress(position[mStatusDurationLevel]);
        } else {
            // Progress of 90 or more selects the top level, which is the one the start button
            // treats as having no limit when it is the last entry of durationLevel.
            mStatusDurationLevel = 5;
            s.setProgress(position[mStatusDurationLevel]);
        }
    }

    /**
     * Adapter for Status list
     */
    class SideStatusListAdapter extends BaseAdapter {

        Context mCtx;
        LayoutInflater mInflater;
        IStatusList mSideStatusItems;
        /**
         * Row layout inflated for every new row view.
         */
        int mLayout = R.layout.layout_side_status_list_item;

        SimpleMediaPlayerUiController mSimpleMediaPlayerUiController;

        public SideStatusListAdapter(Context c, IStatusList statusList) {
            mCtx = c;
            mInflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            mSideStatusItems = statusList;

            // The media controller keeps per-position playback state; when it reports a change,
            // the whole list is redrawn so every toggle and indicator reflects the current state.
            mSimpleMediaPlayerUiController = new SimpleMediaPlayerUiController(
                    new SimpleMediaPlayerUiController.OnDataChanged() {
                        @Override
                        public void onDataChanged() {
                            notifyDataSetChanged();
                        }
                    });
        }

        public int getCount() {
            return mSideStatusItems.getStatusCount();
        }

        public Object getItem(int position) {
            return mSideStatusItems.getStatus(position);
        }

        public long getItemId(int position) {
            // Row ids are just positions, so they are stable only while the list contents do not
            // change.
            return position;
        }

        public View getView(final int position, View convertView, ViewGroup parent) {
            View view = convertView;
            // Recycled row views are reused, so every property set below must be set in both
            // branches to clear values left by a previous row.
            if (view == null) {
                view = mInflater.inflate(mLayout, parent, false);
            }

            final IStatus status = mSideStatusItems.getStatus(position);

            // Matching uses isEqual rather than identity, so the highlight follows an equal status
            // object, not only the same instance.
            if (mSelectedStatus != null && status.isEqual(mSelectedStatus)) {
                final int alpha = 255;
                final int highLightColor = 211;
                final int highLightColor2 = 239;
                final int highLightColor3 = 237;
                view.setBackgroundColor(Color.argb(alpha, highLightColor, highLightColor2,
                        highLightColor3));
            } else {
                // Non-selected rows are reset to opaque white, overwriting any highlight left on a
                // recycled view.
                final int alpha = 255;
                final int nomalColor = 255;
                view.setBackgroundColor(Color.argb(alpha, nomalColor, nomalColor, nomalColor));
            }

            final ImageView ivThumbnail = (ImageView) view.findViewById(R.id.ivThumbnail);
            ivThumbnail.setDrawingCacheEnabled(false);
            status.drawImage(ivThumbnail, false);

            final TextView tvTitle = (TextView) view.findViewById(R.id.tvTitle);
            tvTitle.setText(status.getRbt().getTitle());

            final TextView tvArtist = (TextView) view.findViewById(R.id.tvArtist);
            // The artist line is hidden rather than left empty when the artist text is null or
            // empty.
            if (TextUtils.isEmpty(status.getRbt().getArtist()) == false) {
                tvArtist.setVisibility(View.VISIBLE);
                tvArtist.setText(status.getRbt().getArtist());
            } else {
                tvArtist.setVisibility(View.GONE);
            }

            final ToggleButton btnAudioPlay = (ToggleButton) view.findViewById(R.id.btnAudioPlay);
            final IndicatorView ivIndicator = (IndicatorView) view.findViewById(R.id.ivIndicator);

            // The audio URL and id are registered under the row position on every bind, so the
            // controller's state is keyed by position, not by view.
            mSimpleMediaPlayerUiController.setAudioUrl(position, status.getRbt().getAudioUrl(),
                    status.getRbt().getId());
            // The toggle and indicator are set from controller state on each bind, so a recycled
            // view does not show another row's playback state.
            btnAudioPlay.setChecked(mSimpleMediaPlayerUiController.isPlayButtonEnabled(position));
            ivIndicator.setEnabled(mSimpleMediaPlayerUiController.isIndicatorEnabled(position));

            btnAudioPlay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    GAUtils.sendEventToGA(mCtx, "Status", "Status", "PreListen", null,
                            null);

                    // The click sends a preview analytics event and then hands the position and
                    // its toggle button to the controller, which starts or stops the preview and
                    // later calls back to refresh the list.
                    mSimpleMediaPlayerUiController.setOnPlayButtonClickListener(position,
                            btnAudioPlay);
                }
            });

            return view;
        }

    }
}
