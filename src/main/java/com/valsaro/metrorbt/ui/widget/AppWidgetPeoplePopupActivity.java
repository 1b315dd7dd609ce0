/*
 * Shows a popup for one slot picked from a home-screen widget, with the assigned person's photo,
 * name and number, the IRbt assigned to that slot, and call, SMS and detail buttons. onCreate
 * builds the window and wires the buttons first, then starts ListenApp behind a progress dialog.
 * Only on success does handleIntent resolve the slot and fill the views; on failure SplashActivity
 * opens instead. mPeople, set by handleIntent, is the shared state the buttons read through
 * getPhoneNumber. Each step catches and prints its own exceptions, so a failure leaves the popup
 * open with whatever was already drawn.
 */
package com.valsaro.metrorbt.ui.widget;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.valsaro.metrorbt.ListenApp;
import com.valsaro.metrorbt.R;
import com.valsaro.metrorbt.domain.components.starter.IStarterCallback;
import com.valsaro.metrorbt.domain.model.people.IPeople;
import com.valsaro.metrorbt.domain.model.rbt.IRbt;
import com.valsaro.metrorbt.domain.model.rbt.IRbtList;
import com.valsaro.metrorbt.domain.model.slot.ISlot;
import com.valsaro.metrorbt.foundation.activity.BaseActivity;
import com.valsaro.metrorbt.ui.common.DialogProgress;
import com.valsaro.metrorbt.ui.common.GAUtils;
import com.valsaro.metrorbt.ui.intro.SplashActivity;
import com.valsaro.metrorbt.ui.main.people.PeopleDetailActivity;

public class AppWidgetPeoplePopupActivity extends BaseActivity {

    /**
     * Set only in handleIntent. It stays null until startup succeeds and a slot is found, so
     * buttons tapped earlier act on an empty number.
     */
    private IPeople mPeople;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        try
        {
            super.onCreate(savedInstanceState);

            initContentView();

            // Initialize Call/SMS Button Click Listeners
            // ------------------------------------------
            initCallSmsBtnEvent();

            // Initialize People Detail Button Click Listener
            // ------------------------------------------------
            initShowPeopleDetailBtnEvent();

            final DialogProgress dialog = DialogProgress.createAndShowDialogWithMessage
                (this, R.string.common_indicator_please_wait_msg);

            // Called on every creation, whether or not the app is already initialized. The
            // callback hides the dialog before branching on the result.
            ListenApp.instance().start(new IStarterCallback()
            {
                @Override
                public void onComplete(boolean succeed)
                {
                    try
                    {
                        dialog.hide();

                        if (!succeed)
                        {
                            Intent myIntent = new Intent(AppWidgetPeoplePopupActivity.this, SplashActivity.class);
                            AppWidgetPeoplePopupActivity.this.startActivity(myIntent);
                            AppWidgetPeoplePopupActivity.this.finish();
                        }
                        else {
                            handleIntent();
                        }
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            });
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    private void initContentView()
    {
        try
        {
            requestWindowFeature(Window.FEATURE_NO_TITLE);

            // The default container is inflated without a parent. The popup layout is then
            // inflated into it, which attaches it as a child, so setContentView shows both.
            ViewGroup containerLayout =
                (ViewGroup) getLayoutInflater().inflate(R.layout.layout_default_view, null);
            getLayoutInflater().inflate(R.layout.layout_widget_people_popup, containerLayout);
            setContentView(containerLayout);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {

        super.onResume();
    }

    private String getPhoneNumber() {
        // No person (no slot) or a null number gives "", so the tel: and smsto: URIs never carry the text "null".
        return (mPeople == null || mPeople.getPhoneNumber() == null) ? "" : mPeople.getPhoneNumber();
    }

    private void handleIntent() {

        try {
            Intent intent = getIntent();
            // Missing extras give slot 0 of the 4x2 ordering.
            int slotIndex = intent.getIntExtra("com.realnetworks.listen.ui.widget.EXTRA_ITEM", 0);

            boolean isFor4x3 = intent.getBooleanExtra("com.realnetworks.listen.ui.widget.EXTRA_ITEM_2", false);

            ISlot slot = null;
            // The index is read against the order stored for the matching widget size, so the same
            // index can point at different slots in each widget.
            if (isFor4x3) {
                slot = WidgetUtil.getSlotOrderedFor4by3(slotIndex);
            }
            else {
                slot = WidgetUtil.getSlotOrderedFor4by2(slotIndex);
            }

            // When there is no slot at this index, the views keep their layout defaults and
            // mPeople stays null.
            if (slot == null) {
                return;
            }

            mPeople = slot.getAssignedPeople();
            IRbt rbt = slot.getAssignedRbt();
            IRbtList rbts = slot.getAssignedRbtList();

            ImageView ivPhoto = (ImageView) findViewById(R.id.ivPhoto);
            ivPhoto.setDrawingCacheEnabled(false);

            slot.drawImage(ivPhoto);

            TextView tvName = (TextView) findViewById(R.id.tvName);
            tvName.setText(mPeople.getName());

            TextView tvPhoneNumber = (TextView) findViewById(R.id.tvPhoneNumber);
            tvPhoneNumber.setText(getPhoneNumber());

            TextView tvTitle = (TextView) findViewById(R.id.tvTitle);
            TextView tvArtist = (TextView) findViewById(R.id.tvArtist);
            ImageView ivAlbumArt = (ImageView) findViewById(R.id.ivAlbumArt);

            // Several IRbts in the list take precedence over a single one. In that case the title
            // reads Shuffle, the artist is hidden and the album art comes from the app's shuffle
            // object. For example, a count of 2 shows Shuffle, while a count of 1 falls through to
            // rbt.
            if (rbts != null && rbts.getCount() > 1) {

                tvTitle.setText("Shuffle");
                tvArtist.setVisibility(View.GONE);

                ivAlbumArt.setDrawingCacheEnabled(false);

                ListenApp.instance().getShuffle().drawAlbumImage(ivAlbumArt, false);
            }
            else if (rbt != null) {

                // The app's getRingRingRing entry, and a title equal to Shuffle All in any letter
                // case, show only the title with no artist line.
                if (rbt.isEqual(ListenApp.instance().getRingRingRing())) {
                    tvTitle.setText(rbt.getTitle());
                    tvArtist.setVisibility(View.GONE);
                }
                else if (rbt.getTitle().equalsIgnoreCase("Shuffle All")) {
                    tvTitle.setText(rbt.getTitle());
                    tvArtist.setVisibility(View.GONE);
                }
                else {
                    // Only this branch fills the artist line, formatting the artist into the
                    // widget_by_artist string.
                    tvTitle.setVisibility(View.VISIBLE);
                    tvTitle.setText(rbt.getTitle());

                    tvArtist.setText(String.format(getString(R.string.widget_by_artist), rbt.getArtist()));
                }

                ivAlbumArt.setDrawingCacheEnabled(false);

                rbt.drawAlbumImage(ivAlbumArt, false);
            }

        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initCallSmsBtnEvent()
    {
        try
        {
            Button btn_call = (Button) findViewById(R.id.btnCall);
            btn_call.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v)
                {
                    // ------------
                    // Send GA Log
                    // ------------
                    GAUtils.sendEventToGA(
                        AppWidgetPeoplePopupActivity.this,
                        "Widget", "Widget", "PeopleCall", null, null);

                    // ACTION_CALL places the call directly instead of opening the dialer. With no
                    // person the URI is just tel:.
                    Intent intent=new Intent("android.intent.action.CALL");
                    intent.setData(Uri.parse("tel:" + getPhoneNumber()));
                    startActivity(intent);
                }
            });

            Button btn_message = (Button) findViewById(R.id.btnSms);
            btn_message.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // ------------
                    // Send GA Log
                    // ------------
                    GAUtils.sendEventToGA(
                        AppWidgetPeoplePopupActivity.this, "Widget",
                        "Widget", "PeopleMessage", null, null);

                    // An empty body opens the composer with no text.
                    sendSMS(getPhoneNumber(), "");
                }
            });
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Initialize People Detail Button Click Listener
     */
    private void initShowPeopleDetailBtnEvent()
    {
        try
        {
            Button peopleDetailBtn = (Button) findViewById(R.id.btnPeopleDetail);
            peopleDetailBtn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // ------------
                    // Send GA Log
                    // ------------
                    GAUtils.sendEventToGA(
                        AppWidgetPeoplePopupActivity.this, "Widget",
                        "Widget", "PeopleDetail", null, null);

                    // The detail screen is chosen by phone number, so with no person it receives
                    // an empty string.
                    PeopleDetailActivity.showDetail(
                        AppWidgetPeoplePopupActivity.this, getPhoneNumber());
                }
            });
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    private void sendSMS(String phoneNumber, String message) {

        try
        {
            // The smsto: URI carries the number as the recipient, while sms_body and compose_mode
            // are passed along as extras.
            String URI =  "smsto:" + phoneNumber;
            Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(URI));
            intent.putExtra("sms_body", message);
            intent.putExtra("compose_mode", true);
            startActivity(intent);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
}
