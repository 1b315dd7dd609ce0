/*
 * Shows the greeting-card creation screen and wires three tappable areas: record a greeting, make
 * a text-to-speech greeting, and open the user's library. Before starting either creation screen,
 * the record and TTS taps read the purchased UGC ring-tone count from the app-wide store and
 * compare it with a limit of 5. At or above the limit, a two-button popup offers a jump to the
 * library instead. Otherwise RecordActivity or GCPTtsActivity is started for a result with this
 * fragment's request codes. onCreateView must set mCardView before calling initView and
 * initInfoView, because both find their child views through it.
 */
package com.valsaro.metrorbt.ui.main.create;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;

import com.valsaro.metrorbt.ListenApp;
import com.valsaro.metrorbt.ListenAppConfig;
import com.valsaro.metrorbt.R;
import com.valsaro.metrorbt.ui.common.UiUtils;
import com.valsaro.metrorbt.ui.sub.MyLibraryActivity;

public class CreateGreetingCardFragment extends Fragment {

    //region Constants

    final static int REQUEST_CODE_CREATE_RECORD = 3001;
    /**
     * Request code sent with the GCPTtsActivity launch; onActivityResult does no branch on it.
     */
    static final int REQUEST_CODE_CREATE_TTS = 3003;

    //endregion

    //region Private Data

    private ViewGroup mCardView;

    //endregion
    
    //region Life Cycle

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_create_greeting_card, container, false);

        // This assignment has to come before initView and initInfoView, since both call
        // findViewById on mCardView and would throw on null otherwise.
        mCardView = view.findViewById(R.id.rootView);

        initView();
        initInfoView();

        return view;
    }

    /**
     * Returns null if called before onCreateView has run.
     */
    public ViewGroup getCardView() {
        return mCardView;
    }

    //endregion

    //region Lifecycle

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    //endregion

    //region Protected

    private void initView() {

        final ViewGroup rlCreateGreetingRecord = mCardView.findViewById(R.id.rlCreateGreetingRecord);
        final ViewGroup rlCreateGreetingTts = mCardView.findViewById(R.id.rlCreateGreetingTts);
        final ViewGroup llMoveToMyLib = mCardView.findViewById(R.id.llMoveToMyLib);

        rlCreateGreetingRecord.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Limit check: with 5 purchased items, 5 <= 5 holds, so the popup shows and
                // nothing launches; with 4 the launch goes ahead. The same literal 5 is used in
                // the TTS handler and in the popup text, so all three must change together.
                if (5 <= ListenApp.instance().store().getUgcRbts().getPurchasedRbtCount()) {
                    showMaximumUgcMessage();
                    return;
                }

                Intent intent = new Intent(getActivity(), RecordActivity.class);
                // FLAG_ACTIVITY_NO_USER_ACTION stops the current front activity from receiving
                // onUserLeaveHint when this launch moves it to the background.
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
                // Calling the fragment's startActivityForResult routes the result back to this
                // fragment's onActivityResult rather than only to the host activity.
                startActivityForResult(intent, REQUEST_CODE_CREATE_RECORD);
            }
        });

        rlCreateGreetingTts.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Same purchased-count limit as the record handler, so neither creation path can
                // start once 5 are owned.
                if (5 <= ListenApp.instance().store().getUgcRbts().getPurchasedRbtCount()) {
                    showMaximumUgcMessage();
                    return;
                }

                Intent intent = new Intent(getActivity(), GCPTtsActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
                startActivityForResult(intent, REQUEST_CODE_CREATE_TTS);
            }
        });

        llMoveToMyLib.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                moveToMyRecordings();
            }
        });
    }

    /**
     * Shows the info panel and hides its close button; the close handler is still attached and, if
     * the button is ever tapped, runs the steps below.
     */
    private void initInfoView() {
        ViewGroup rlInfo = mCardView.findViewById(R.id.rlInfo);
        rlInfo.setVisibility(View.VISIBLE);
        Button btnCloseInfo = mCardView.findViewById(R.id.btnCloseInfo);
        btnCloseInfo.setVisibility(View.GONE);
        btnCloseInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Persists that the studio info has been seen, then swaps the info panel for the
                // message panel.
                ListenAppConfig.Preference.SHOW_STUDIO_INFO_DONE.setValue(true);
                rlInfo.setVisibility(View.GONE);
                ViewGroup layoutFragment = mCardView.findViewById(R.id.rlMessage);
                layoutFragment.setVisibility(View.VISIBLE);
            }
        });
    }

    private void showMaximumUgcMessage() {

        // The limit is inserted into the localized message by String.format; if the string
        // resource has no placeholder, the number does not appear.
        String message = String.format(getString(R.string.greeting_maximum_slot_limit_msg), String.valueOf(5));

        // The first button (move to my recordings) opens the library through moveToMyRecordings;
        // the OK button gets a null listener, so it only closes the popup.
        UiUtils.showTwoButtonMessagePopup(getActivity(),
                getString(R.string.greeting_maximum_slot_limit_title),
                message,
                getString(R.string.greeting_maximum_slot_limit_move_to_my_recording_button_title),
                getString(R.string.common_btn_ok_title),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        moveToMyRecordings();
                    }
                },
                null);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled recording returns at once; every other result also ends here after super has
        // run.
        if (requestCode == REQUEST_CODE_CREATE_RECORD && resultCode == Activity.RESULT_CANCELED) {
            return;
        }
    }

    //endregion

    //region Private

    private void moveToMyRecordings() {
        // Opens MyLibraryActivity with KEY_DEFAULT_PAGE set to 2, the page index the library
        // screen reads to choose its starting page.
        Intent intent = new Intent(getActivity(), MyLibraryActivity.class);
        intent.putExtra("KEY_DEFAULT_PAGE", 2);
        startActivity(intent);
    }

    //endregion
}
