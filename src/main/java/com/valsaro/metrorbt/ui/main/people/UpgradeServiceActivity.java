/*
 * Lets the user pick a gold or silver membership, then shows a confirmation on the same screen
 * instead of opening another one. mViewMode holds the current screen state; each change to it is
 * followed by updateView, which sets the title, which layouts show and the tier label. The back
 * button returns from confirmation to the choices and otherwise acts as normal back. Continue
 * closes the screen with RESULT_OK.
 */
package com.valsaro.metrorbt.ui.main.people;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valsaro.metrorbt.R;
import com.valsaro.metrorbt.foundation.activity.BaseActivity;

public class UpgradeServiceActivity extends BaseActivity {
    /**
     * Each new instance starts in the membership-choice state.
     */
    private static VIEW_MODE    DEFAULT_VIEW_MODE   = VIEW_MODE.UPGRADE_SERVICE;
    private VIEW_MODE           mViewMode           = DEFAULT_VIEW_MODE;

    private enum VIEW_MODE {
        UPGRADE_SERVICE,
        CONFIRMATION_GOLD,
        CONFIRMATION_SILVER
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Content must be inflated before the init methods after it, because they look up views
        // with findViewById.
        finishIfListenAppNotInitialized();
        initContentView();
        initTitleBar();
        initMembershipInfoView();
        initConfirmationView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // updateView runs here and not in onCreate, so the first drawing of the current mode
        // happens on resume.
        updateView();
    }

    private void initContentView() {
        // Inflating with layoutDefault as root attaches the title bar and the page body as its
        // children.
        ViewGroup layoutDefault = (ViewGroup) getLayoutInflater().inflate(R.layout.layout_default_view, null);
        getLayoutInflater().inflate(R.layout.layout_title_bar_default, layoutDefault);
        getLayoutInflater().inflate(R.layout.activity_people_detail_upgrade, layoutDefault);
        setContentView(layoutDefault);
    }

    private void initTitleBar() {
        Button btnBack = (Button)findViewById(R.id.btn_title_bar_back);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // From either confirmation state, back returns to the choices instead of leaving
                // the activity.
                switch (mViewMode) {
                    case UPGRADE_SERVICE:
                        onBackPressed();
                        break;
                    case CONFIRMATION_GOLD:
                    case CONFIRMATION_SILVER:
                        mViewMode = VIEW_MODE.UPGRADE_SERVICE;
                        updateView();
                        break;
                    default:
                        break;
                }
            }
        });
    }

    private void initMembershipInfoView() {
        RelativeLayout goldMembershipLayout = (RelativeLayout)findViewById(R.id.layout_gold_membership);
        goldMembershipLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                moveToMembershipAuth(VIEW_MODE.CONFIRMATION_GOLD);
            }
        });

        RelativeLayout silverMembershipLayout = (RelativeLayout)findViewById(R.id.layout_silver_membership);
        silverMembershipLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                moveToMembershipAuth(VIEW_MODE.CONFIRMATION_SILVER);
            }
        });
    }

    /**
     * Changing the mode and then calling updateView is the only way the shown state changes.
     */
    private void moveToMembershipAuth(VIEW_MODE viewModeConfirmation) {
        mViewMode = viewModeConfirmation;
        updateView();
    }

    private void initConfirmationView() {
        Button btnContinue = (Button)findViewById(R.id.btn_contiune);
        btnContinue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleConfirm();
            }
        });
    }

    /**
     * The result has no data intent, so the caller gets RESULT_OK with no sign of which tier was
     * chosen.
     */
    private void handleConfirm() {
        setResult(Activity.RESULT_OK);
        finish();
    }

    /**
     * Looks up views again on each call and applies three separate switches: the title, the
     * visibility of the choice and confirmation layouts, and the tier label.
     */
    private void updateView() {
        TextView tvTitleBarTitle = (TextView)findViewById(R.id.tv_title_bar_title);
        ViewGroup goldMembershipLayout = (ViewGroup) findViewById(R.id.layout_gold_membership);
        ViewGroup silverMembershipLayout = (ViewGroup) findViewById(R.id.layout_silver_membership);
        ViewGroup confirmationLayout = (ViewGroup) findViewById(R.id.layout_confirmation);
        TextView tvGoldMembership = (TextView)findViewById(R.id.tv_gold_membership);

        switch (mViewMode) {
            case UPGRADE_SERVICE:
                tvTitleBarTitle.setText(R.string.upgrade_service);
                break;
            case CONFIRMATION_GOLD:
            case CONFIRMATION_SILVER:
            default:
                tvTitleBarTitle.setText(R.string.confirmation);
                break;
        }

        switch (mViewMode) {
            case CONFIRMATION_GOLD:
            case CONFIRMATION_SILVER:
                goldMembershipLayout.setVisibility(View.GONE);
                silverMembershipLayout.setVisibility(View.GONE);
                confirmationLayout.setVisibility(View.VISIBLE);
                break;
            default:
                goldMembershipLayout.setVisibility(View.VISIBLE);
                silverMembershipLayout.setVisibility(View.VISIBLE);
                confirmationLayout.setVisibility(View.GONE);
                break;
        }

        // One text view shows either tier's name; in the choice state its text is left as it was.
        switch (mViewMode) {
            case CONFIRMATION_GOLD:
                tvGoldMembership.setText(R.string.gold_membership);
                break;
            case CONFIRMATION_SILVER:
                tvGoldMembership.setText(R.string.silver_membership);
                break;
            default:
                break;
        }
    }
}
