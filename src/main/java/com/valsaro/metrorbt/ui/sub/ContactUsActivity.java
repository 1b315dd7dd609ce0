/*
 * Shows the contact-us screen inside the shared default frame, with a title bar whose back button
 * closes it with a slide animation and whose delete button is relabelled as a send button.
 */
package com.valsaro.metrorbt.ui.sub;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.valsaro.metrorbt.R;
import com.valsaro.metrorbt.foundation.activity.BaseActivity;

public class ContactUsActivity extends BaseActivity {

    private ViewGroup mRootView;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        finishIfListenAppNotInitialized();

        //
        // set view
        //
        initContentView();

        initTitleBar();

        initWidget();

        // Slides this screen in from the right while the previous one stays still; onBackPressed
        // plays the reverse.
        overridePendingTransition(R.anim.translation_from_right_to_left, R.anim.translation_none);
    }

    private void initContentView() {

        mRootView = (ViewGroup) getLayoutInflater().inflate(R.layout.layout_default_view, null);

        //
        // set layout title bar
        //
        getLayoutInflater().inflate(R.layout.layout_title_bar_default, mRootView);

        //
        // set layout main
        //
        getLayoutInflater().inflate(R.layout.activity_contact_us, mRootView);

        setContentView(mRootView);
    }

    private void initTitleBar() {

        TextView tvTitle = (TextView) findViewById(R.id.tv_title_bar_title);
        tvTitle.setText(getString(R.string.contact_us_title));
        Button btnBack = (Button) findViewById(R.id.btn_title_bar_back);
        btnBack.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // The title bar's delete button is reused here: it is made visible and given the send
        // label.
        Button btnDelete = (Button) findViewById(R.id.btn_title_bar_delete);
        btnDelete.setVisibility(View.VISIBLE);
        btnDelete.setText(getString(R.string.common_btn_send_title));
        btnDelete.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
            }
        });
    }

    @Override
    public void onBackPressed() {
        // The exit animation is set after super.onBackPressed finishes the activity, so it applies
        // to this closing transition.
        super.onBackPressed();

        overridePendingTransition(R.anim.translation_none, R.anim.translation_from_left_to_right);
    }


    private void initWidget() {
    }

}
