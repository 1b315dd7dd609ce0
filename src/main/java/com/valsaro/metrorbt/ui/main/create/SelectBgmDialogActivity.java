/*
 * Dialog-styled activity that lists the studio background music held in the app-wide store and
 * returns the ID the user picks. onCreate reads the intent before building the views, so the
 * preselected ID passed in is ready when the adapter is created. OK puts the adapter's current
 * selection into a RESULT_OK intent under the same key that carried the input, then closes. Cancel
 * and the back key close without setting a result. Every close through onBackPressed stops
 * SimpleMediaPayer.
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
import com.valsaro.metrorbt.domain.model.studioBackgroundMusic.IStudioBackgroundMusic;
import com.valsaro.metrorbt.foundation.activity.BaseActivity;
import com.valsaro.metrorbt.ui.common.SimpleMediaPayer;
import com.valsaro.metrorbt.ui.main.create.adapter.RecyclerSelectBgmListAdapter;

import java.util.ArrayList;

public class SelectBgmDialogActivity extends BaseActivity {

    /**
     * Extra key used both for the preselected ID the caller passes in and for the chosen ID in the
     * result intent.
     */
    static final String PARAM_SELECTED_ITEM_ID = "paramSelectedItemId";

    private RecyclerView mRvList;
    private RecyclerSelectBgmListAdapter mRvListAdapter;
    /**
     * Null when the caller did not supply the extra; it is handed to the adapter as is.
     */
    private String mSelectedItemId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_greeting_dialog);

        parseIntent();
        initView();
    }

    @Override
    public void onBackPressed() {
        // The activity is finished first, then shared playback is stopped, so a preview started
        // from the list does not keep playing after the dialog closes.
        super.onBackPressed();
        SimpleMediaPayer.stop();
    }

    //region Life Cycle

    private void parseIntent() {
        Intent intent = getIntent();
        mSelectedItemId = intent.getStringExtra(PARAM_SELECTED_ITEM_ID);
    }

    //endregion

    //region Life Cycle

    private void initView() {
        // 95 means 95% of the screen width; see setWindowWidth.
        setWindowWidth(95);

        TextView tvTitle = findViewById(R.id.tvTitle);
        tvTitle.setText(getString(R.string.select_bgm_popup_title));

        mRvList = findViewById(R.id.rvGroupList);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        mRvList.setLayoutManager(linearLayoutManager);

        // The list comes straight from the store's background-music collection; the adapter works
        // on that same ArrayList reference.
        ArrayList<IStudioBackgroundMusic> list = ListenApp.instance().store().getStudioBackgroundMusicList().getArray();
        // The item-click callback is empty; the selection is tracked inside the adapter and read
        // only when OK is tapped.
        mRvListAdapter = new RecyclerSelectBgmListAdapter(this, list, new RecyclerSelectBgmListAdapter.ItemClickListener() {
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
                // The result is set before onBackPressed so that it is in place when the activity
                // finishes.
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
        // Integer math truncates: a 1080-pixel display gives 1080 * 95 = 102600, and / 100 = 1026
        // pixels. Multiplying before dividing keeps precision that dividing first would lose.
        params.width = (width * ratio) / 100;
        getWindow().setAttributes(params);
    }

    //endregion
}
