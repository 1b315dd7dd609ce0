/*
 * Lets the user pick one phone contact from the device address book and hands its id and number
 * back to the calling activity. onCreate builds the layout and title bar, then initWidget reads
 * the contacts provider into groups of same-named entries keyed 0, 1, 2… and gives them to the
 * list adapter. Typing in the search box filters that adapter. A tapped contact must pass several
 * checks: it must have a number, the number length must be in range, and the number must not
 * already be in the slot list or registered with the group manager. Only then is the result set
 * and the activity finished.
 */
package com.valsaro.metrorbt.ui.main.people;

import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.valsaro.metrorbt.ListenApp;
import com.valsaro.metrorbt.R;
import com.valsaro.metrorbt.domain.components.group_manager.IGroupManager;
import com.valsaro.metrorbt.domain.components.image_cache.image_sources.contact.ImageSourceFromContact;
import com.valsaro.metrorbt.domain.model.people.IContact;
import com.valsaro.metrorbt.domain.model.people.impl.Contact;
import com.valsaro.metrorbt.domain.model.people.impl.ContactList;
import com.valsaro.metrorbt.domain.model.slot.ISlotList;
import com.valsaro.metrorbt.foundation.activity.BaseActivity;
import com.valsaro.metrorbt.foundation.fastScrollView.CustomFastScrollView;
import com.valsaro.metrorbt.ui.common.CheckingBuildVersionUtils;
import com.valsaro.metrorbt.ui.common.DialogMessage;
import com.valsaro.metrorbt.ui.common.PhoneNumberUtilsByRN;
import com.valsaro.metrorbt.ui.common.UiUtils;
import com.valsaro.metrorbt.ui.main.people.sync_contact_adapter.SyncContactListAdapter;

import java.util.HashMap;
import java.util.Map;

public class PeopleContactListActivityForGroup extends BaseActivity {


    /**
     * Extra keys of the result intent; the caller reads the picked contact's id and phone number
     * under these names.
     */
    public static final String PARAM_ID = "id";
    public static final String PARAM_PHONE_NUMBER = "phone_number";

    /**
     * Set once in initWidget; updateLayout returns early while it is still null.
     */
    private SyncContactListAdapter mContactsListAdapter;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        finishIfListenAppNotInitialized();

        // Order matters: the content view must exist before the title bar and widget setup look up
        // views by id.
        initContentView();
        initTitleBar();
        initWidget();
    }



    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }


    /**
     * Shown when the adapter reports a click without a contact.
     */
    private void showPhoneNumberNotExistErrorMsg() {
        DialogMessage.show(this,
                R.string.information, R.string.person_contact_phone_number_not_exist_error_msg,
                R.string.common_btn_ok_title, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
    }


    /**
     * Shows either the list or the empty message, based on the adapter's total count. It runs
     * once, right after the adapter is built, and filtering does not call it again.
     */
    private void updateLayout() {
        if (mContactsListAdapter == null) {
            return;
        }
        int count = mContactsListAdapter.getCount();
        boolean isContactsPresent = count > 0;

        ListView contactListView = (ListView) findViewById(R.id.contactListView);
        contactListView.setVisibility(isContactsPresent ? View.VISIBLE : View.GONE);

        TextView noContactsMessage = (TextView) findViewById(R.id.noContactsMessage);
        noContactsMessage.setVisibility(isContactsPresent ? View.GONE : View.VISIBLE);
        if (!isContactsPresent) {
            noContactsMessage.setText(R.string.contact_no_contacts_msg);
        }
    }



    /**
     * Builds groups of contacts that share a display name. Because rows are sorted by name, equal
     * names arrive next to each other, and each run becomes one ContactList. Example: rows
     * Ann/111, Ann/111, Ann/222, Bob/333 give {0: [Ann 111, Ann 222], 1: [Bob 333]}. On any
     * exception the trace is printed and the groups stored so far are returned.
     */
    private Map<Integer, ContactList> getContactList() {
        HashMap<Integer, ContactList> contactListMap = new HashMap<Integer, ContactList>();

        ContentResolver contentResolver = this.getContentResolver();
        Cursor cursor = null;
        // From Honeycomb on, phone data rows are queried, one row per number. Older builds query
        // the contacts table itself, whose rows carry no number or type, so phoneNumber stays
        // empty and the type stays 0.
        boolean hasHoneycomb = CheckingBuildVersionUtils.hasHoneycomb();
        try {
            if(hasHoneycomb) {
                // Sorting by localized display name is what makes the consecutive-name grouping
                // below work; without it, one name could split into several groups.
                cursor = contentResolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
                        ContactsContract.CommonDataKinds.Phone.HAS_PHONE_NUMBER + " = ? ",
                        new String[]{"1"},
                        ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " COLLATE LOCALIZED ASC");
            }
            else  {
                cursor = contentResolver.query(ContactsContract.Contacts.CONTENT_URI, null,
                        ContactsContract.CommonDataKinds.Phone.HAS_PHONE_NUMBER + " = ? ",
                        new String[]{"1"},
                        ContactsContract.Contacts.DISPLAY_NAME + " COLLATE LOCALIZED ASC");
            }

            ContactList contactList = null;
            int groupNum = 0;
            int countInGroup = 0;
            while (cursor.moveToNext()) {
                int contactId = 0;
                String displayName = "";
                String phoneNumber = "";
                int phoneNumberType = 0;
                boolean haveProfileImage = false;

                if(hasHoneycomb) {
                    displayName = cursor.getString(cursor
                            .getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));

                    contactId = cursor.getInt(cursor
                            .getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID));

                    phoneNumber = cursor.getString(cursor
                                    .getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));

                    // The photo column is read by its literal name. A non-null value means the
                    // contact has a photo, so an image source keyed by contact id is attached.
                    haveProfileImage = !cursor.isNull(cursor.getColumnIndex("photo_id"));

                    phoneNumberType = cursor.getInt(cursor
                            .getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));
                }
                else {

                    contactId = cursor.getInt(cursor.getColumnIndex(ContactsContract.Contacts._ID));
                    displayName = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));

                    haveProfileImage = !cursor.isNull(cursor.getColumnIndex(
                            ContactsContract.Contacts.PHOTO_ID));
                }

                Contact contact = Contact.create(contactId, displayName, phoneNumber,
                        (haveProfileImage) ? ImageSourceFromContact.create(contactId) : null,
                        false,
                        phoneNumberType);

                // The first row starts the first group.
                if (contactList == null) {
                    contactList = new ContactList();
                    countInGroup = 0;
                }

                if (countInGroup == 0) {
                    contactList.add(contact);
                    ++countInGroup;
                }
                else {
                    // Only the last added entry's name is compared, and grouping is by name, not
                    // by contact id. Two different contacts with the same name therefore share one
                    // group.
                    if (contactList.get(countInGroup - 1).getName().equals(displayName)) {
                        // skip the record if the same name already has this phone number
                        if (!isSamePhoneNumberInList(contactList, phoneNumber)) {
                            contactList.add(contact);
                            ++countInGroup;
                        }
                    }
                    else {
                        // A new name closes the current group under the current key and starts the
                        // next key with this contact.
                        contactListMap.put(groupNum, contactList);
                        ++groupNum;
                        contactList = new ContactList();
                        contactList.add(contact);
                        countInGroup = 1;
                    }
                }
            }

            cursor.close();

            // The last group is never closed inside the loop, so it is stored here.
            contactListMap.put(groupNum, contactList);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        finally {
            if(cursor != null) {
                cursor.close();
            }
        }

        return contactListMap;
    }


    /**
     * PhoneNumberUtils.compare matches numbers loosely, ignoring formatting characters, so
     * "010-1234-5678" and "01012345678" count as the same.
     */
    private boolean isSamePhoneNumberInList(ContactList contactList, String phoneNumber) {
        if (contactList == null || TextUtils.isEmpty(phoneNumber)) return false;

        for (IContact contact : contactList) {
            if (PhoneNumberUtils.compare(contact.getPhoneNumber(), phoneNumber)) return true;
        }

        return false;
    }



    /**
     * The title bar and the contact list are inflated as children of the default container, in
     * that order, and the container becomes the content view.
     */
    private void initContentView() {
        ViewGroup parent = (ViewGroup) getLayoutInflater().inflate(R.layout.layout_default_view, null);
        getLayoutInflater().inflate(R.layout.layout_title_bar_default, parent);
        getLayoutInflater().inflate(R.layout.activity_people_contact_list, parent);
        setContentView(parent);
    }

    private void initTitleBar() {
        TextView tvTitle = (TextView) findViewById(R.id.tv_title_bar_title);
        tvTitle.setText(getString(R.string.contact_title));

        // The back button goes through onBackPressed, so it ends the activity without setting a
        // result.
        Button btnTitleBack = (Button) findViewById(R.id.btn_title_bar_back);
        btnTitleBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    private void initWidget() {
        EditText etSearch = (EditText) findViewById(R.id.etSearch);

        ListView contactListView = (ListView) findViewById(R.id.contactListView);

        // The provider query runs synchronously on the UI thread during onCreate.
        Map<Integer, ContactList> contacts = getContactList();
        mContactsListAdapter = new SyncContactListAdapter(this, contacts);
        updateLayout();

        contactListView.setAdapter(mContactsListAdapter);
        contactListView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
        mContactsListAdapter.setOnItemClickListener(new SyncContactListAdapter.OnItemClickListener() {
            @Override
            public void onClick(IContact contact) {
                UiUtils.hideKeyboard(PeopleContactListActivityForGroup.this);
                if (contact == null) {
                    showPhoneNumberNotExistErrorMsg();
                    return;
                }

                if (PhoneNumberUtilsByRN.isUnderMinDigitOrUpperMaxDigit(contact.getPhoneNumber())) {
                    Toast.makeText(PeopleContactListActivityForGroup.this,
                            R.string.contact_phone_number_too_short_toast, Toast.LENGTH_SHORT).show();
                    return;
                }


                // With no slot list, the click is ignored and nothing is shown to the user.
                ISlotList slots = ListenApp.instance().slotManager().getSlots();
                if (slots == null) return;

                int indexOfSlotList = slots.findSlotIndexByPhoneNumber(contact.getPhoneNumber());
                // -1 means the number was not found among the slots; any other index means it is
                // already assigned.
                if (indexOfSlotList != -1) {
                    DialogMessage.show(PeopleContactListActivityForGroup.this, R.string.group_alert_notice,
                            R.string.person_assigned_phone_number_msg, R.string.common_btn_ok_title,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                    return;
                }

                IGroupManager groupManager = ListenApp.instance().groupManager();
                // When no group manager exists, the registration check is skipped and the contact
                // is accepted.
                if (groupManager != null) {
                    if (groupManager.isPeopleRegistered(contact.getPhoneNumber()) == true) {
                        DialogMessage.show(PeopleContactListActivityForGroup.this, R.string.group_alert_notice,
                                R.string.group_alert_notice_msg_person_belongs, R.string.common_btn_ok_title,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });
                        return;
                    }
                }

                Intent result = new Intent();
                result.putExtra(PARAM_ID, contact.getId());
                result.putExtra(PARAM_PHONE_NUMBER, contact.getPhoneNumber());
                // The result code is the literal 100, not RESULT_OK, so the caller must compare
                // against 100.
                setResult(100, result);
                finish();
            }
        });

        etSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int arg1, int arg2, int arg3) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int arg1, int arg2, int arg3) {
                try {
                    // Each keystroke refilters the adapter. Non-empty text hides the fast-scroll
                    // thumb; clearing the text does not bring it back here.
                    mContactsListAdapter.getFilter().filter(charSequence);

                    if (charSequence.length() != 0) {
                        hideFastScroll();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void afterTextChanged(Editable arg0) {
            }
        });

        etSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                switch (actionId) {
                    // The search key only closes the keyboard, because filtering already happened
                    // as the text changed. Returning true consumes the action; other actions fall
                    // through to the default handling.
                    case EditorInfo.IME_ACTION_SEARCH:
                        UiUtils.hideKeyboard(PeopleContactListActivityForGroup.this);
                        return true;
                }
                return false;
            }
        });

        ImageView ivSearch = (ImageView) findViewById(R.id.ivSearch);
        // The search icon likewise only hides the keyboard; filtering is driven by the text
        // watcher.
        ivSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                UiUtils.hideKeyboard(PeopleContactListActivityForGroup.this);
            }
        });

        // The thumb starts hidden once the list is set up.
        hideFastScroll();
    }

    private void showFastScroll() {
        CustomFastScrollView fastScrollView = (CustomFastScrollView) findViewById(R.id.fastScrollView);
        fastScrollView.showThumb();
    }

    /**
     * Looks the view up on every call instead of caching it, so it works whenever the layout is in
     * place.
     */
    private void hideFastScroll() {
        CustomFastScrollView fastScrollView = (CustomFastScrollView) findViewById(R.id.fastScrollView);
        fastScrollView.hideThumb();
    }
}
