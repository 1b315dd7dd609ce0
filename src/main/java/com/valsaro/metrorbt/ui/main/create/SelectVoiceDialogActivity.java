/*
 * Dialog-styled activity that lists the voices from the app's shared Android TTS controller for
 * one language and returns the chosen voice ID. The caller supplies the current voice ID, which
 * preselects a row, and a language name, which becomes the title. OK returns the adapter's
 * selection with RESULT_OK under the same key that carried the input; Cancel and back close
 * without a result. onDestroy has the adapter close its TTS use before the activity is destroyed.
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
import com.valsaro.metrorbt.ui.main.create.adapter.RecyclerSelectVoiceListAdapter;
import com.valsaro.metrorbt.ui.tts.AndroidTtsController;

public class SelectVoiceDialogActivity extends BaseActivity {

    /**
     * Extra key used for the incoming preselected voice ID and for the chosen voice ID in the
     * result.
     */
    static final String PARAM_SELECTED_ITEM_ID = "paramSelectedItemId";
    /**
     * Language name extra that only feeds the title.
     */
    static final String PARAM_SELECTED_LANGUAGE_NAME = "paramSelectedLanguageName";

    private RecyclerView mRvList;
    private RecyclerSelectVoiceListAdapter mRvListAdapter;
    /**
     * Shared controller from the application singleton, handed whole to the adapter so it can read
     * voices from it.
     */
    private AndroidTtsController mAndroidTtsController;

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
        // A missing language extra yields the title "null voices".
        tvTitle.setText(mSelectedLanguageName + " voices");

        mRvList = findViewById(R.id.rvGroupList);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        mRvList.setLayoutManager(linearLayoutManager);

        mAndroidTtsController = ListenApp.instance().getTtsController();
        // The click callback is empty; selection state lives in the adapter and is read when OK is
        // tapped.
        mRvListAdapter = new RecyclerSelectVoiceListAdapter(this, mAndroidTtsController, new RecyclerSelectVoiceListAdapter.ItemClickListener() {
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
                // Falls back to the preselected ID if the user tapped OK without choosing another
                // row.
                intent.putExtra(PARAM_SELECTED_ITEM_ID, mRvListAdapter.getSelectedItemId());
                setResult(RESULT_OK, intent);
                onBackPressed();
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Runs before super.onDestroy so the adapter can release its TTS use while the activity is
        // still valid.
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
        // Integer division truncates, for example 1081 * 95 / 100 = 1026 pixels.
        params.width = (width * ratio) / 100;
        getWindow().setAttributes(params);
    }

    //endregion
}
