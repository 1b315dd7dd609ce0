/*
 * Screen for viewing and changing the app's default server address. The view is built from three
 * layouts stacked into one root; the screen shows the current address and an edit field prefilled
 * with it. Below is a list of every known address, and tapping a row copies that address into the
 * field. The trimmed field text is applied through changeDefaultServerAddress when Done is pressed
 * and also whenever the screen is left with back or the title-bar button. The edit field is the
 * one piece of state shared by the adapter rows, the Done button and the back handler.
 */
package com.valsaro.metrorbt.ui.intro;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.valsaro.metrorbt.ListenApp;
import com.valsaro.metrorbt.R;
import com.valsaro.metrorbt.foundation.activity.BaseFragmentActivity;
import com.valsaro.metrorbt.ui.common.UiUtils;

import java.util.ArrayList;
import java.util.Arrays;

public class ServerAddressSettingActivity extends BaseFragmentActivity {
    private static final String TAG = "ServerAddressSettingActivity";

    /**
     * Written by list-row taps and read by Done and back, which pass its trimmed text on.
     */
    private EditText mEditTextNewAddr;

    private ViewGroup mRootView;
    private ServerListAdapter mServerAddressListAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initContentView();
        initTitleBar();
        initServerSetting();
    }

    private void initContentView() {
        // The root is inflated without a parent; the title bar and content are then inflated into
        // it, which attaches them in that order.
        mRootView = (ViewGroup)getLayoutInflater().inflate(R.layout.layout_default_view, null);
        getLayoutInflater().inflate(R.layout.layout_default_title_bar, mRootView);
        getLayoutInflater().inflate(R.layout.activity_server_address_setting, mRootView);
        setContentView(mRootView);
    }

    private void initTitleBar() {
        TextView textView = (TextView)mRootView.findViewById(R.id.tvTextOfTitle);
        textView.setText("Server Settings");

        Button button = (Button)mRootView.findViewById(R.id.btnLeftOfTitle);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The title-bar button goes through onBackPressed, so it also applies the address.
                onBackPressed();
            }
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        // Runs after the screen starts closing, so every exit through back re-applies the field
        // text, even when it is unchanged.
        changeServerAddress();
    }

    private void changeServerAddress() {
        // Leading and trailing spaces are trimmed; the second argument is passed as null.
        ListenApp.instance().changeDefaultServerAddress(mEditTextNewAddr.getText().toString().trim(), null);
    }

    private void updateListViewLayout(ListView listView) {
        try {
            // The height is a fixed 66dp per row plus one divider per row; with 3 rows, a density
            // of 2 and 1px dividers it is 3*132 + 3*1 = 399px, enough to show every row at once.
            int totalHeight = (int)UiUtils.dipsToPixels(this, 66) * listView.getCount();
            totalHeight += listView.getDividerHeight() * listView.getCount();

            LinearLayout.LayoutParams linearLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, totalHeight);
            // Sets 8.7dp horizontal margins on both sides; failures are printed and leave the
            // layout params unchanged.
            linearLayout.setMargins((int)UiUtils.dipsToPixels(this, 8.7f), 0, (int)UiUtils.dipsToPixels(this, 8.7f), 0);
            listView.setLayoutParams(linearLayout);
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    private void initServerSetting() {
        String[] addressList = ListenApp.instance().getAllServerAddressList();

        // The array is copied into a mutable list for the adapter.
        ArrayList<String> serverAddressList = new ArrayList<>(Arrays.asList(addressList));

        TextView textView = (TextView)findViewById(R.id.tvCurrentServer);
        // The current address is shown on its own line after the label.
        textView.setText(String.format("Current Server : \n %1$s", ListenApp.instance().getDefaultServerAddress()));

        mEditTextNewAddr = (EditText)findViewById(R.id.etChangeServer);
        // Prefilling with the current address means pressing Done straight away re-applies that
        // address.
        mEditTextNewAddr.setText(ListenApp.instance().getDefaultServerAddress());

        Button donBtn = (Button)findViewById(R.id.btnChangeServerDone);
        donBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                changeServerAddress();
            }
        });

        ListView serverAddressListView = (ListView)findViewById(R.id.lvAddressList);
        mServerAddressListAdapter = new ServerListAdapter(this, serverAddressList);
        serverAddressListView.setAdapter(mServerAddressListAdapter);

        updateListViewLayout(serverAddressListView);
    }

    /**
     * Adapter that shows one row per server address; its list is the one built in
     * initServerSetting.
     */
    private class ServerListAdapter extends BaseAdapter {
        final int mLayout;
        LayoutInflater mInflater;
        Context mCtx;
        ArrayList<String> mServerAddressList;

        public ServerListAdapter(Context context, ArrayList<String> list) {
            mLayout = R.layout.server_address_list_item;
            mCtx = context;
            mInflater = (LayoutInflater)mCtx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            mServerAddressList = list;
        }

        @Override
        public int getCount() {
            return mServerAddressList.size();
        }

        @Override
        public Object getItem(int i) {
            return mServerAddressList.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int position, View itemView, ViewGroup viewGroup) {
            // Each call inflates a new row rather than reusing the passed view.
            itemView = mInflater.inflate(R.layout.server_address_list_item, viewGroup, false);

            final String item = mServerAddressList.get(position);

            // An empty address leaves the row title as it is in the layout, but the row still gets
            // a click handler.
            if (!TextUtils.isEmpty(item)) {
                TextView textView = (TextView)itemView.findViewById(R.id.tvServerAddressTitle);
                textView.setText(String.valueOf(item));
            }

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only copies the address into the field; nothing is applied until Done or
                    // back.
                    mEditTextNewAddr.setText(item);
                }
            });

            return itemView;
        }
    }
}
