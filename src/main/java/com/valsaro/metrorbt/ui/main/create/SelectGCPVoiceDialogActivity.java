/*
 * Dialog-styled activity that lists the voices offered by the app's shared GCP TTS controller and
 * returns the voice ID the user picks. The caller passes the current voice ID and a language name.
 * The ID preselects an adapter row and the name builds the title. OK returns the adapter's
 * selection with RESULT_OK under the same key that carried the input ID; Cancel or back closes
 * with no result set. onDestroy asks the adapter to close its TTS use before the activity is torn
 * down.
 */
package com.valsaro.metrorbt.ui.main.create;

import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.valsaro.metrorbt.ListenApp;
import com.valsaro.metrorbt.R;
import com.valsaro.metrorbt.foundation.activity.BaseActivity;
import com.valsaro.metrorbt.ui.main.create.adapter.RecyclerSelectGCPVoiceListAdapter;
import com.valsaro.metrorbt.ui.tts.GCPTtsController;

public class SelectGCPVoiceDialogActivity extends BaseActivity {

    /**
     * Extra key shared by the incoming preselected voice ID and the outgoing result.
     */
    static final String PARAM_SELECTED_ITEM_ID = "paramSelectedItemId";
    /**
     * Extra key for the language name shown in the title; it is not sent back in the result.
     */
    static final String PARAM_SELECTED_LANGUAGE_NAME = "paramSelectedLanguageName";

    private RecyclerView mRvList;
    private RecyclerSelectGCPVoiceListAdapter mRvListAdapter;
    /**
     * Controller taken from the application singleton and shared with the adapter, which reads the
     * voice list from it.
     */
    private GCPTtsController mGCPTtsController;

    private String mSelectedItemId;
    private String mSelectedLanguageName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_greeting_dialog);

        parseIntent();
        initView();
    }

    //region Life Cycle

    private void parseIntent() {
        Intent intent = getIntent();
        mSelectedItemId = intent.getStringExtra(PARAM_SELECTED_ITEM_ID);
        mSelectedLanguageName = intent.getStringExtra(PARAM_SELECTED_LANGUAGE_NAME);
    }

    //endregion

    //region Life Cycle

    private void initView() {
        setWindowWidth(95);

        final TextView tvTitle = findViewById(R.id.tvTitle);
        // Plain string concatenation: a missing extra gives the title "null voices", and the
        // suffix is not localized.
        tvTitle.setText(mSelectedLanguageName + " voices");

        mRvList = findViewById(R.id.rvGroupList);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        mRvList.setLayoutManager(linearLayoutManager);

        mGCPTtsController = ListenApp.instance().getGCPTtsController();
        // Row clicks are ignored here because the adapter keeps the selection itself; OK reads it
        // through getSelectedItemId.
        mRvListAdapter = new RecyclerSelectGCPVoiceListAdapter(this, mGCPTtsController, new RecyclerSelectGCPVoiceListAdapter.ItemClickListener() {
            @Override
            public void onClickListItem(int position) {
            }
        });
        mRvListAdapter.setSelectedItemId(mSelectedItemId);
        mRvList.setAdapter(mRvListAdapter);

        Button btnCancel = findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        Button btnOk = findViewById(R.id.btnOk);
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                // setResult runs before onBackPressed so the chosen ID is attached when the
                // activity finishes.
                intent.putExtra(PARAM_SELECTED_ITEM_ID, mRvListAdapter.getSelectedItemId());
                setResult(RESULT_OK, intent);
                onBackPressed();
            }
        });
    }

    @Override
    protected void onDestroy() {
        // closeTts runs before super.onDestroy, while the adapter and its controller are still
        // reachable; mRvListAdapter is set in onCreate, so this assumes onCreate finished.
        mRvListAdapter.closeTts();
        super.onDestroy();
    }

    /**
     * Adjust popup window width depend on the ratio(%).
     * @param ratio (Ex. "80%" is 80.)
     */
    private void setWindowWidth(int ratio) {
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);

        int width = dm.widthPixels;

        WindowManager.LayoutParams params = getWindow().getAttributes();
        // Width is truncated to whole pixels, for example 720 * 95 / 100 = 684.
        params.width = (width * ratio) / 100;
        getWindow().setAttributes(params);
    }

    //endregion
}
