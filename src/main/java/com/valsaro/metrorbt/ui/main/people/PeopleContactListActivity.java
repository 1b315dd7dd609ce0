/*
 * Lists the device contacts that have a phone number, grouped by display name, with a search box
 * that filters the list. A tapped contact is passed to PeopleDetailActivity as an unassigned
 * person. onCreate builds the layout, the title bar and the widgets in that order, and initWidget
 * reads every contact synchronously through getContactList before handing the grouped map to
 * SyncContactListAdapter. Each tap is screened in turn: a null contact gets an error dialog, a
 * number outside the allowed digit count gets a toast, and a number held by a slot or registered
 * with the group manager gets a warning dialog. Any other contact opens the detail screen and this
 * activity finishes.
 */
package com.valsaro.metrorbt.ui.main.people;

import android.content.ContentResolver;
import android.content.DialogInterface;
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
import com.valsaro.metrorbt.domain.components.slot_manager.ISlotManager;
import com.valsaro.metrorbt.domain.model.people.IContact;
import com.valsaro.metrorbt.domain.model.people.impl.Contact;
import com.valsaro.metrorbt.domain.model.people.impl.ContactList;
import com.valsaro.metrorbt.domain.model.slot.ISlot;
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

public class PeopleContactListActivity extends BaseActivity {
    /**
     * Extra keys whose values match the keys PeopleAddActivity reads from a picker result.
     */
    public static final String PARAM_ID = "id";
    public static final String PARAM_NAME = "name";
    public static final String PARAM_PHONE_NUMBER = "phone_number";

    /**
     * Created once in initWidget; updateLayout and the search watcher both read it, so they depend
     * on initWidget having run.
     */
    private SyncContactListAdapter mContactsListAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        finishIfListenAppNotInitialized();

        initContentView();
        initTitleBar();
        initWidget();
    }

    /**
     * Delegates to the default behaviour, which finishes without setting a result; the title bar's
     * back button routes here as well.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * dialog display for a contact without phone number.
     */
    private void showPhoneNumberNotExistErrorMsg() {
        DialogMessage.show(PeopleContactListActivity.this, R.string.information, R.string.person_contact_phone_number_not_exist_error_msg, R.string.common_btn_ok_title, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
    }

    /**
     * click contact and show people detail if not assigned phone number.
     */
    private void checkIfAlreadyAssignedThenShowPeopleDetail(final IContact contact) {
        ISlotManager slotManager = ListenApp.instance().slotManager();
        // Returns silently, with no message, when the slot manager or its slot list is missing or
        // when the contact has no phone number.
        if (slotManager == null) {
            return;
        }

        ISlotList slotList = slotManager.getSlots();
        if (slotList == null) {
            return;
        }

        if (TextUtils.isEmpty(contact.getPhoneNumber())) {
            return;
        }

        // Lookups use digits only, so "(02) 123-4567" becomes "021234567"; the detail screen still
        // receives the contact's original formatted number through showPeopleDetailAndFinish.
        String phoneNumber = contact.getPhoneNumber().replaceAll("[^0-9]", "");
        ISlot assignedSlot = slotList.findSlotByPhoneNumber(phoneNumber);
        final IGroupManager groupManager = ListenApp.instance().groupManager();
        // Only a number that no slot holds and the group manager does not report as registered
        // moves on; unlike the add screen, there is no region exception here.
        if (assignedSlot == null && !groupManager.isPeopleRegistered(phoneNumber)) {
            showPeopleDetailAndFinish(contact);
        } else {
            // phone number already assigned, show alert msg box.
            DialogMessage.show(PeopleContactListActivity.this, R.string.person_edit_confirm_title, R.string.person_assigned_phone_number_msg, R.string.common_btn_ok_title, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
        }
    }


    private void showPeopleDetailAndFinish(final IContact contact) {
        // A null contact just closes this screen without opening the detail screen.
        if (contact == null) {
            finish();
            return;
        }

        PeopleDetailActivity.showUnassignedDetail(this, contact.getId(), contact.getName(), contact.getPhoneNumber());
        finish();
    }

    private void updateLayout() {
        // Shows either the list or the no-contacts message, based on the adapter count at the time
        // of the call; it is called only from initWidget, so later filtering does not switch
        // between them.
        if (mContactsListAdapter == null) {
            return;
        }
        int count = mContactsListAdapter.getCount();
        boolean showContacts = count > 0;
        ListView list = (ListView) findViewById(R.id.contactListView);
        list.setVisibility(showContacts ? View.VISIBLE : View.GONE);

        TextView messageView = (TextView) findViewById(R.id.noContactsMessage);
        messageView.setVisibility(showContacts ? View.GONE : View.VISIBLE);
        if (!showContacts) {
            messageView.setText(R.string.contact_no_contacts_msg);
        }
    }

    /**
     * Builds a map from group index 0, 1, 2 and so on to a ContactList of consecutive rows that
     * share a display name; the query's sort by name is what puts equal names next to each other.
     */
    private Map<Integer, ContactList> getContactList() {
        Map<Integer, ContactList> aContactList = new HashMap<Integer, ContactList>();

        ContentResolver contentResolver = getContentResolver();
        Cursor phones = null;
        try {

            boolean useNameColumns = false;
            // check the build
            if (CheckingBuildVersionUtils.hasHoneycomb()) {
                // When hasHoneycomb is true, the phone data table is queried, giving one row per
                // phone number with its number and type; the other branch queries the contacts
                // table, so the number stays empty and phoneType stays 0.
                useNameColumns = true;
                phones = contentResolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
                        ContactsContract.CommonDataKinds.Phone.HAS_PHONE_NUMBER + " = ? ",
                        new String[]{"1"}, // "1" means the contact has a phone number
                        ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " COLLATE LOCALIZED ASC");
            } else {
                // Older version of android that doesn't support CommonDataKinds.Phone

                useNameColumns = false;
                phones = contentResolver.query(ContactsContract.Contacts.CONTENT_URI, null,
                        ContactsContract.Contacts.HAS_PHONE_NUMBER + " = ? ",
                        new String[]{"1"}, // "1" means the contact has a phone number
                        ContactsContract.Contacts.DISPLAY_NAME + " COLLATE LOCALIZED ASC");
            }

            ContactList contactList = null;
            int inListIndex = 0;
            int groupNumberIndex = 0;

            while (phones.moveToNext()) {
                String name;
                String phoneNumber;
                boolean isContactPhotoExist;
                int id;
                int phoneType = 0;

                if (useNameColumns) {
                    name = phones.getString(phones.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                    id = phones.getInt(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID));
                    phoneNumber = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                    isContactPhotoExist = !phones.isNull(phones.getColumnIndex(ContactsContract.Contacts.PHOTO_ID));
                    phoneType = phones.getInt(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));
                } else {
                    id = phones.getInt(phones.getColumnIndex(ContactsContract.Contacts._ID));
                    name = phones.getString(phones.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                    phoneNumber = "";
                    isContactPhotoExist = !phones.isNull(phones.getColumnIndex(ContactsContract.Contacts.PHOTO_ID));
                }

                // A photo source is attached only when the row's PHOTO_ID is not null.
                Contact aContact = Contact.create(id, name, phoneNumber, isContactPhotoExist ? ImageSourceFromContact.create(id) : null, false, phoneType);
                // create the contactList for the first row
                if (contactList == null) {
                    contactList = new ContactList();
                    inListIndex = 0;
                }
                // add the first contact and increment the index
                if (inListIndex == 0) {
                    contactList.add(aContact);
                    ++inListIndex;
                    continue;
                }

                // same name as the previous row: group together unless the number is already listed
                if (contactList.get(inListIndex - 1).getName().equals(name)) {
                    // An empty number never counts as a duplicate, so on the contacts-table branch
                    // every same-name row is kept.
                    if (isSamePhoneNumberInList(contactList, phoneNumber)) {
                        continue;
                    }

                    contactList.add(aContact);
                    ++inListIndex;
                    continue;
                }
                // A different name closes the current group under the next index and starts a
                // fresh list holding this row.
                aContactList.put(groupNumberIndex, contactList);
                ++groupNumberIndex;
                contactList = new ContactList();
                contactList.add(aContact);
                inListIndex = 1;
            }

            phones.close();
            // Stores the last open group after the loop; with no rows at all, contactList is still
            // null and key 0 maps to null.
            aContactList.put(groupNumberIndex, contactList);
        } catch (Exception e) {
            // If the query returns null, the first moveToNext throws, the exception is logged and
            // an empty map is returned; the finally block closes the cursor on every path.
            e.printStackTrace();
        } finally {
            if (phones != null) {
                phones.close();
            }
        }

        return aContactList;
    }

    private boolean isSamePhoneNumberInList(ContactList contactList, String phoneNumber) {
        if (contactList == null || TextUtils.isEmpty(phoneNumber)) {
            return false;
        }

        for (IContact contact : contactList) {
            // PhoneNumberUtils.compare matches numbers loosely, so the same number written with
            // different separators counts as a duplicate.
            if (PhoneNumberUtils.compare(contact.getPhoneNumber(), phoneNumber)) {
                return true;
            }
        }

        return false;
    }

    private void initContentView() {
        // Uses the same layering as the add screen: the default title bar and the contact-list
        // layout are inflated into one root, so findViewById on the activity reaches all of them.
        ViewGroup rootView = (ViewGroup) getLayoutInflater().inflate(R.layout.layout_default_view,
                null);
        getLayoutInflater().inflate(R.layout.layout_title_bar_default, rootView);
        getLayoutInflater().inflate(R.layout.activity_people_contact_list, rootView);
        setContentView(rootView);
    }

    private void initTitleBar() {
        TextView title = (TextView) findViewById(R.id.tv_title_bar_title);
        title.setText(getString(R.string.contact_title));

        Button btnBack = (Button) findViewById(R.id.btn_title_bar_back);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back from the title bar behaves exactly like the system back key.
                onBackPressed();
            }
        });
    }



    private void initWidget() {
        final EditText etSearch = (EditText) findViewById(R.id.etSearch);
        ListView listView = (ListView) findViewById(R.id.contactListView);

        // get sorted contacts
        Map<Integer, ContactList> contactList = getContactList();
        mContactsListAdapter = new SyncContactListAdapter(this, contactList);
        updateLayout();

        listView.setAdapter(mContactsListAdapter);
        // Taps reach this screen through the adapter's OnItemClickListener set below.
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        mContactsListAdapter.setOnItemClickListener(new SyncContactListAdapter.OnItemClickListener() {
            @Override
            public void onClick(final IContact contact) {
                // The keyboard is hidden on every tap, before any of the checks.
                UiUtils.hideKeyboard(PeopleContactListActivity.this);
                if (contact == null) {
                    showPhoneNumberNotExistErrorMsg();
                    return;
                }

                // The digit limits live in PhoneNumberUtilsByRN; a failing number only shows a
                // toast and leaves the list open.
                boolean isUnderMinDigitOrUpperMaxDigit = PhoneNumberUtilsByRN.isUnderMinDigitOrUpperMaxDigit(contact.getPhoneNumber());
                if (isUnderMinDigitOrUpperMaxDigit) {
                    Toast.makeText(PeopleContactListActivity.this, R.string.contact_phone_number_too_short_toast, Toast.LENGTH_SHORT).show();
                    return;
                }
                checkIfAlreadyAssignedThenShowPeopleDetail(contact);
            }
        });

        etSearch.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
                try {
                    // The adapter's filter runs on every keystroke with the whole current text. A
                    // non-empty query hides the fast-scroll thumb, and clearing the query does not
                    // show it again.
                    mContactsListAdapter.getFilter().filter(s);
                    // The fast-scroll thumb is hidden while a search query is present.
                    if (s.length() != 0) {
                        hideFastScroll();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        etSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                switch (actionId) {
                    // The keyboard's search action only hides the keyboard, since filtering has
                    // already happened as the text changed; other actions return false and get the
                    // default handling.
                    case EditorInfo.IME_ACTION_SEARCH:
                        UiUtils.hideKeyboard(PeopleContactListActivity.this);
                        return true;
                    default:
                        return false;
                }
            }
        });

        ImageView ivSearch = (ImageView) findViewById(R.id.ivSearch);
        ivSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The search icon also only hides the keyboard.
                UiUtils.hideKeyboard(PeopleContactListActivity.this);
            }
        });

        // The fast-scroll thumb starts out hidden.
        hideFastScroll();
    }

    private void showFastScroll() {
        CustomFastScrollView fastScroll = (CustomFastScrollView) findViewById(R.id.fastScrollView);
        fastScroll.showThumb();
    }

    private void hideFastScroll() {
        // Looks up the fast-scroll view again on each call rather than keeping a reference.
        CustomFastScrollView fastScroll = (CustomFastScrollView) findViewById(R.id.fastScrollView);
        fastScroll.hideThumb();
    }
}
