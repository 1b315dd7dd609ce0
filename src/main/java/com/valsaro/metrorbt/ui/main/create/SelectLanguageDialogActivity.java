/*
 * Dialog-styled activity that lists the languages reported by the app's shared Android TTS
 * controller and returns the chosen language ID. The incoming ID is read in onCreate before
 * initView, so the adapter can mark it as selected when it is built. OK sends the adapter's
 * current selection back with RESULT_OK under the same extra key. Cancel and back close without a
 * result. Unlike the voice dialogs, this one does not close anything in onDestroy.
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
import com.valsaro.metrorbt.ui.main.create.adapter.RecyclerSelectLanguageListAdapter;
import com.valsaro.metrorbt.ui.tts.AndroidTtsController;

public class SelectLanguageDialogActivity extends BaseActivity {

    /**
     * Extra key for both the preselected language ID coming in and the chosen ID going out.
     */
    static final String PARAM_SELECTED_ITEM_ID = "paramSelectedItemId";

    private RecyclerView mRvList;
    private RecyclerSelectLanguageListAdapter mRvListAdapter;
    private AndroidTtsController mAndroidTtsController;

    /**
     * Null if the caller omitted the extra; passed to the adapter unchanged.
     */
    private String mSelectedItemId;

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
    }

    //endregion

    //region Life Cycle

    private void initView() {
        // Dialog width is set to 95% of the display width.
        setWindowWidth(95);

        final TextView tvTitle = findViewById(R.id.tvTitle);
        tvTitle.setText(getString(R.string.select_language_popup_title));

        mRvList = findViewById(R.id.rvGroupList);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        mRvList.setLayoutManager(linearLayoutManager);

        mAndroidTtsController = ListenApp.instance().getTtsController();
        // The language list is fetched once, when the view is built; later changes in the
        // controller are not reflected while the dialog stays open.
        mRvListAdapter = new RecyclerSelectLanguageListAdapter(this, mAndroidTtsController.getLanguageList(), new RecyclerSelectLanguageListAdapter.ItemClickListener() {
            @Override
            public void onClickListItem(int position) {
            }
        });
        // The preselection must be set before setAdapter so the first bind already shows the
        // selected row.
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
                // Sends whatever the adapter holds as selected, which is the incoming ID if the
                // user picked nothing.
                intent.putExtra(PARAM_SELECTED_ITEM_ID, mRvListAdapter.getSelectedItemId());
                setResult(RESULT_OK, intent);
                onBackPressed();
            }
        });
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
        // Example: 1440 * 95 = 136800, and / 100 = 1368 pixels.
        params.width = (width * ratio) / 100;
        getWindow().setAttributes(params);
    }

    //endregion
}
