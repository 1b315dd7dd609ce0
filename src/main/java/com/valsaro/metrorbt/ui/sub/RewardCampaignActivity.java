/*
 * Shows a reward campaign screen driven by stored push preferences. The alert tone id and credit
 * count choose the title and the credit line, and the stored push message fills the info text.
 * When a tone id is present, it is looked up in the store and the result fills the album art,
 * title and artist asynchronously. All widgets are refreshed on every resume, not only at
 * creation. The OK button shows a toast and, one second later, finishes the app instance and then
 * this activity.
 */
package com.valsaro.metrorbt.ui.sub;

import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.valsaro.metrorbt.ListenApp;
import com.valsaro.metrorbt.ListenAppConfig;
import com.valsaro.metrorbt.R;
import com.valsaro.metrorbt.domain.components.store.IStore;
import com.valsaro.metrorbt.domain.components.store.IStoreResultCallback;
import com.valsaro.metrorbt.domain.components.store.StoreError;
import com.valsaro.metrorbt.domain.components.store.StoreRequest;
import com.valsaro.metrorbt.domain.model.rbt.IRbt;
import com.valsaro.metrorbt.domain.model.rbt.IRbtProduct;
import com.valsaro.metrorbt.foundation.activity.BaseActivity;
import com.valsaro.metrorbt.ui.common.GAUtils;
import com.valsaro.metrorbt.ui.common.UiUtils;

public class RewardCampaignActivity extends BaseActivity {

    private static final String LOG_TAG = "RewardCampaignActivity";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        finishIfListenAppNotInitialized();
        initContentView();

        GAUtils.sendEventToGA(this, "Push", "RewardCampaign", "Access", "", null);
    }

    private void initContentView() {
        // Inflates the shared default layout with no parent, then inflates the campaign layout
        // into it as an attached child, so the default wrapper becomes the content root.
        ViewGroup contentView = (ViewGroup) getLayoutInflater().inflate(R.layout.layout_default_view, null);
        getLayoutInflater().inflate(R.layout.activity_reward_campaign, contentView);

        setContentView(contentView);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs on each resume, so preference values that changed while paused are shown again and
        // the store lookup is repeated.
        initWidget();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Init widget on activity
     */
    private void initWidget() {

        String sToneId = ListenAppConfig.Preference.PUSH_USER_ALERT_TONE_ID.getValue();
        int nCredit = ListenAppConfig.Preference.PUSH_USER_ALERT_CREDIT.getValue();
        String sCreditInfo;

        // Four cases come from whether a tone id exists and whether credit is positive; zero or
        // negative credit counts as none. Neither gives empty text, and a tone alone gives the
        // free-song string. Credits alone, e.g. 50, give the bonus string formatted with 50, and
        // both join the two strings with " + ".
        if (TextUtils.isEmpty(sToneId) && nCredit <= 0) {
            sCreditInfo = "";
        } else if (!TextUtils.isEmpty(sToneId) && nCredit <= 0) {
            sCreditInfo = getString(R.string.reward_campaign_activity_free_song_above);
        } else if (TextUtils.isEmpty(sToneId) && nCredit > 0) {
            sCreditInfo = String.format(getString(R.string.reward_campaign_activity_bonus_credits), nCredit);
        } else {
            sCreditInfo = getString(R.string.reward_campaign_activity_free_song_above)
                    + " + "
                    + String.format(getString(R.string.reward_campaign_activity_bonus_credits), nCredit);
        }

        TextView tvCampaignTitle = (TextView) findViewById(R.id.ivCampaignTitle);
        // The credit-specific title is used only for credits without a tone; every other
        // combination, including tone plus credits, uses the default title.
        if (nCredit > 0 && TextUtils.isEmpty(sToneId)) {
            tvCampaignTitle.setText(R.string.reward_campaign_activity_title_wCredit);
        } else {
            tvCampaignTitle.setText(R.string.reward_campaign_activity_title);
        }

        final TextView tvCreditInfo = (TextView) findViewById(R.id.tvCreditInfo);
        tvCreditInfo.setText(sCreditInfo);

        String sPushMsg = ListenAppConfig.Preference.PUSH_USER_MSG.getValue();
        // An empty stored message leaves the text the layout already holds.
        if (!TextUtils.isEmpty(sPushMsg)) {
            TextView tvInfo = (TextView) findViewById(R.id.tvInfo);
            tvInfo.setText(sPushMsg);
        }

        searchRbtProductAndDisplay(sToneId);

        final Button btnOk = (Button) findViewById(R.id.btnOk);
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Toast.makeText(RewardCampaignActivity.this, R.string.reward_campaign_activity_toast_msg, Toast.LENGTH_SHORT).show();

                // Finish the app and this activity after a short delay
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        // Runs 1000 ms after the click on the thread that created the Handler; the
                        // app-wide finish comes before this activity's own finish.
                        ListenApp.instance().finish();
                        finish();
                    }
                }, 1000);
            }
        });
    }

    private void searchRbtProductAndDisplay(String sToneId) {
        UiUtils.log(LOG_TAG, "searchRbtProductAndDisplay() toneId = " + sToneId);

        // With no tone id there is nothing to look up, and the album, title and artist views keep
        // their layout contents.
        if (TextUtils.isEmpty(sToneId)) {
            return;
        }

        IStore store = ListenApp.instance().store();
        if (store == null) {
            return;
        }

        store.product("MUSIC", sToneId, new IStoreResultCallback<IRbtProduct>() {
            @Override
            public void onComplete(StoreRequest request, StoreError error, IRbtProduct rbtProduct) {

                UiUtils.log(LOG_TAG, "searchRbtProductAndDisplay() error = " + error);

                // Views are filled only for a successful result whose product carries an Rbt; any
                // error is logged and otherwise leaves the screen unchanged.
                if (error == StoreError.NONE && rbtProduct != null) {

                    if (rbtProduct.getRbt() != null) {
                        IRbt rbt = rbtProduct.getRbt();
                        ImageView ivAlbum = (ImageView) findViewById(R.id.ivCampaignAlbum);

                        rbt.drawAlbumImage(ivAlbum, false);

                        TextView tvRbtTitle = (TextView) findViewById(R.id.tvRbtTitle);
                        tvRbtTitle.setText(rbt.getTitle());

                        TextView tvRbtArtist = (TextView) findViewById(R.id.tvRbtArtist);
                        tvRbtArtist.setText(rbt.getArtist());
                    }
                }
            }
        });
    }
}
