/*
 * Lets the user type a name and phone number, or pick one from the device contacts, and hands the
 * pair to PeopleDetailActivity as an unassigned person before closing itself. onCreate builds the
 * root view, swaps in the title bar, wires the form and then reads the opener extra. Both text
 * fields share one watcher, so the add button's enabled state follows every edit. A typed number
 * is checked against the slot list and the group manager before it goes on. A contact picked in
 * PeopleContactListActivity comes back through onActivityResult.
 */
package com.valsaro.metrorbt.ui.main.people;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.valsaro.metrorbt.ListenApp;
import com.valsaro.metrorbt.ListenAppConfig;
import com.valsaro.metrorbt.R;
import com.valsaro.metrorbt.domain.components.group_manager.IGroupManager;
import com.valsaro.metrorbt.domain.components.slot_manager.ISlotManager;
import com.valsaro.metrorbt.domain.model.people.IContact;
import com.valsaro.metrorbt.domain.model.slot.ISlotList;
import com.valsaro.metrorbt.foundation.activity.BaseActivity;
import com.valsaro.metrorbt.foundation.dialog.RNAlertDialog;
import com.valsaro.metrorbt.ui.common.DialogMessage;
import com.valsaro.metrorbt.ui.common.GAUtils;
import com.valsaro.metrorbt.ui.common.UiUtils;

public class PeopleAddActivity extends BaseActivity {
    /**
     * Intent extra key naming the screen that opened this one; only the value
     * OPENER_NAME_FREEMIUM_UPGRADE changes behaviour, and only in the back button.
     */
    public static final String KEY_PEOPLE_ADD_OPENER = "KEY_PEOPLE_ADD_OPENER";
    public static final String OPENER_NAME_FREEMIUM_UPGRADE = "OPENER_NAME_FREEMIUM_UPGRADE";

    /**
     * Request code for the contact picker; onActivityResult acts on this code alone and ignores
     * any other.
     */
    private static final int REQUEST_PHONE_NUMBER = 100;

    /**
     * Keys read from the picker's result intent; their values equal the PARAM_ constants of
     * PeopleContactListActivity, so the two sets must change together.
     */
    private static final String PARAM_ID = "id";
    private static final String PARAM_NAME = "name";
    private static final String PARAM_PHONE_NUMBER = "phone_number";

    private TextWatcher mTextWatcher;
    private EditText mEditTextPhoneNumber;
    private EditText mEditTextName;
    private Button mBtnAdd;
    private ViewGroup mRootView;

    private String mOpener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        finishIfListenAppNotInitialized();

        initRootView();
        initTitleBar();
        initContent();
        handleIntent();

        // Runs last because it needs mBtnAdd and both fields from initContent; with empty fields
        // it leaves the add button disabled.
        refreshAddBtn();
    }

    @Override
    protected void onResume() {
        // Re-checks the contact count on every resume, so the contacts button appears or
        // disappears if the device contacts changed while this screen was in the background.
        updateShowContactButton();
        super.onResume();
    }

    /**
     * update button show/hide
     */
    private void updateShowContactButton() {
        try {
            if (mRootView == null) {
                return;
            }
            Button btnContact = (Button) mRootView.findViewById(R.id.btnContact);
            if (btnContact == null) {
                return;
            }

            int count = FragmentPeopleUtils.getContactCount(this);

            // Any positive count shows and enables the button; zero hides it with GONE, so it also
            // takes no layout space.
            boolean showBtn = count > 0;

            btnContact.setEnabled(showBtn);
            btnContact.setVisibility(!showBtn ? View.GONE : View.VISIBLE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initRootView() {
        // The root is inflated without a parent, then the default title bar and the form are
        // inflated into it as children, so later lookups through mRootView reach the form's views.
        mRootView = (ViewGroup) getLayoutInflater().inflate(R.layout.layout_default_view, null);
        getLayoutInflater().inflate(R.layout.layout_title_bar_default, mRootView);
        getLayoutInflater().inflate(R.layout.activity_people_add, mRootView);
        setContentView(mRootView);
    }

    private void initTitleBar() {
        // Removes the root's first child and puts the people-detail title bar at the same index;
        // this depends on initRootView having run first.
        mRootView.removeViewAt(0);
        View titleBarView = getLayoutInflater().inflate(R.layout.layout_title_bar_people_detail, null);
        mRootView.addView(titleBarView, 0);

        TextView title = (TextView) findViewById(R.id.tv_title_bar_title);
        title.setText(R.string.activity_people_add_add_person);

        Button btnBack = (Button) findViewById(R.id.btn_title_bar_back);
        btnBack.setText(R.string.common_btn_back_title);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When opened from the freemium upgrade flow, back also returns to the main
                // activity: the preference is cleared first, and FLAG_ACTIVITY_CLEAR_TOP clears
                // any activities above an existing main activity. In every case this screen then
                // finishes.
                if (mOpener != null && mOpener.equals(OPENER_NAME_FREEMIUM_UPGRADE)) {
                    ListenAppConfig.Preference.ON_RESUME_MAIN_ACTIVITY_MOVE_TO_TOP_MUSIC.setValue(false);
                    Intent intent = new Intent(PeopleAddActivity.this, UiUtils.getMainActivityClass());
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                }
                finish();
            }
        });
    }

    private void handleIntent() {
        Bundle extras = getIntent().getExtras();
        // Without extras mOpener stays null, which the back button treats like any ordinary
        // opener.
        if (extras == null) {
            return;
        }

        try {
            mOpener = extras.getString(KEY_PEOPLE_ADD_OPENER);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initContent() {
        mEditTextPhoneNumber = (EditText) mRootView.findViewById(R.id.etPhoneNumber);
        mEditTextName = (EditText) mRootView.findViewById(R.id.etName);

        // add person button
        mBtnAdd = (Button) mRootView.findViewById(R.id.btnAddPerson);
        mBtnAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                try {
                    final String phoneNumber = mEditTextPhoneNumber.getText().toString();
                    final String name = mEditTextName.getText().toString();

                    // An empty name or phone number only shows a toast; nothing is looked up.
                    if (TextUtils.isEmpty(phoneNumber) || TextUtils.isEmpty(name)) {
                        Toast.makeText(PeopleAddActivity.this, R.string.activity_people_add_toast_error_msg, Toast.LENGTH_SHORT).show();
                        return;
                    }

                    GAUtils.sendEventToGA(mRootView.getContext(), "People", "TapToAddPerson", "AddPerson", null, null);
                    // if phone number already assigned, show alert pop up
                    final ISlotManager slotManager = ListenApp.instance().slotManager();
                    final ISlotList slotList = slotManager.getSlots();
                    // The text is looked up exactly as typed, separators included; -1 means no
                    // slot holds this number.
                    int slotNumber = slotList.findSlotIndexByPhoneNumber(phoneNumber);
                    final IGroupManager groupManager = ListenApp.instance().groupManager();

                    // A number that no slot holds and the group manager does not report as
                    // registered goes straight to the detail screen, with contact id 0 for a typed
                    // entry.
                    if (slotNumber == -1 && !groupManager.isPeopleRegistered(phoneNumber)) {
                        PeopleDetailActivity.showUnassignedDetail(PeopleAddActivity.this, 0, name, phoneNumber);
                        finish();
                    } else if (UiUtils.isRegionKorea()) {
                        // in korea show people detail page;
                        PeopleDetailActivity.showUnassignedDetail(PeopleAddActivity.this, 0, name, phoneNumber);
                        finish();
                    } else { // if phone number already registered, show alert msg box.
                        DialogMessage.show(PeopleAddActivity.this, R.string.person_edit_confirm_title, R.string.person_assigned_phone_number_msg, R.string.common_btn_ok_title, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // show contacts button
        final Button btnContact = (Button) mRootView.findViewById(R.id.btnContact);
        btnContact.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showContactList();
            }
        });

        // Sets the button's visibility at creation; onResume repeats the same check through
        // updateShowContactButton.
        if (FragmentPeopleUtils.getContactCount(this) <= 0) {
            btnContact.setEnabled(false);
            btnContact.setVisibility(View.GONE);
        }

        // The same watcher instance serves both fields, and only afterTextChanged does work,
        // re-evaluating the add button after each edit.
        mTextWatcher = new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                refreshAddBtn();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {

            }
        };

        mEditTextPhoneNumber.addTextChangedListener(mTextWatcher);
        mEditTextName.addTextChangedListener(mTextWatcher);
    }

    /**
     * Returns null both when no contact matches and when the lookup throws, because the exception
     * is only logged.
     */
    private IContact findContact(final String phoneNumber) {
        IContact matching = null;
        try {
            matching = ListenApp.instance().contactFinder().findContactByPhoneNumber(phoneNumber);
        } catch (final Exception e) {
            e.printStackTrace();
        }
        return matching;
    }

    private void refreshAddBtn() {
        try {
            // Enabled only for a phone number of 7 to 15 characters and a non-empty name; for
            // example 6 characters stays disabled, 7 and 15 enable it, and 16 disables it again.
            // The length counts every character, separators included.
            if (mEditTextPhoneNumber.length() < 7 || mEditTextPhoneNumber.length() > 15 || mEditTextName.length() <= 0) {
                mBtnAdd.setEnabled(false);
            } else {
                mBtnAdd.setEnabled(true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showContactList() {
        try {
            GAUtils.sendEventToGA(mRootView.getContext(), "People", "TapToAddPerson", "AccessContacts", null, null);
            Intent intent = new Intent(this, PeopleContactListActivity.class);
            // The chosen contact arrives in onActivityResult under REQUEST_PHONE_NUMBER.
            startActivityForResult(intent, REQUEST_PHONE_NUMBER);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent data) {
        switch (requestCode) {
            case REQUEST_PHONE_NUMBER:
                // A null data intent, as when the picker finishes without setting a result, ends
                // handling here.
                if (data == null) {
                    return;
                }
                try {
                    // A missing id defaults to -1 and is passed on unchanged; only the name and
                    // phone number are required.
                    int id = data.getIntExtra(PARAM_ID, -1);
                    String name = data.getStringExtra(PARAM_NAME);
                    String phoneNumber = data.getStringExtra(PARAM_PHONE_NUMBER);

                    // If either value is missing, the not-found alert is shown and this screen
                    // stays open for another attempt.
                    if (TextUtils.isEmpty(name) || TextUtils.isEmpty(phoneNumber)) {
                        String title = getString(R.string.contact_not_found_phone_number_title);
                        String msgText = getString(R.string.contact_not_found_phone_number_msg);
                        openAlertMsgPopup(title, msgText);
                        return;
                    }

                    PeopleDetailActivity.showUnassignedDetail(this, id, name, phoneNumber);
                    finish();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                break;
        }
    }

    public void openAlertMsgPopup(String title, String msg) {
        try {
            // Built on the root view's context; the OK button's listener adds no action of its
            // own, and any failure while building or showing the dialog is only logged.
            final RNAlertDialog.Builder builder = new RNAlertDialog.Builder(mRootView.getContext());
            builder.setTitle(title);
            builder.setMessage(msg);
            builder.setPositiveButton(getString(R.string.common_btn_ok_title), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {

                }
            });
            builder.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
