package com.valsaro.metrorbt.jobs;

import static org.junit.Assert.assertEquals;

import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.valsaro.metrorbt.R;
import com.valsaro.metrorbt.stubserver.ServerControlPeople;
import com.valsaro.metrorbt.ui.main.people.PeopleContactListActivity;
import com.valsaro.metrorbt.ui.main.people.PeopleDetailActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** People jobs B1-B3: a person's slot, from the People tab. */
public class PeopleJobsTest extends PeopleJobTestBase {

    /** B1: a contact picked from the phone's contacts gets a tone: createSlot. */
    @Test
    public void assignToneToNewContact() throws Exception {
        subscribe("2000001");
        View page = openPeopleTab(phone -> {
            phone.addContact("Ann Lee", "(214) 555-0111", false);
            phone.addContact("Bob Ray", "214-555-0122", false);
        });
        page.findViewById(R.id.llChooseFromContacts).performClick();
        PeopleContactListActivity list = next(PeopleContactListActivity.class);
        ListView contacts = list.findViewById(R.id.contactListView);
        View row = contacts.getAdapter().getView(0, null, contacts);
        assertEquals("Ann Lee", ((TextView) row.findViewById(R.id.tvNameTop)).getText().toString());
        row.findViewById(R.id.llNameAndPhoto).performClick();

        PeopleDetailActivity detail = next(PeopleDetailActivity.class);
        assertEquals("Ann Lee", ((TextView) detail.findViewById(R.id.tvName)).getText().toString());
        ExpandableListView tones = detail.findViewById(R.id.lvSetMusic);
        View golden = tones.getExpandableListAdapter().getChildView(0, 1, false, null, tones);
        assertEquals("Golden Hour Drive", ((TextView) golden.findViewById(R.id.tvTitle)).getText().toString());
        golden.performClick();
        detail.findViewById(R.id.btn_title_bar_back).performClick();
        waitFor("the new slot", detail::isFinishing);
        assertEquals(List.of("2145550111 Ann Lee [2000001]"), ServerControlPeople.slotsOf(server, MSISDN));
        ListView slots = page.findViewById(R.id.lvSlotList);
        assertEquals(View.VISIBLE, slots.getVisibility());
        assertEquals(1, slots.getAdapter().getCount());
    }

    /** B2: a person's row opens the person; a second tone is added, then shuffle replaces both: updateSlot. */
    @Test
    public void changeContactTonesAndShuffle() throws Exception {
        subscribe("2000001", "2000002");
        ServerControlPeople.addSlot(server, MSISDN, "2145550111", "Ann Lee", "2000001");
        View page = openPeopleTab(phone -> phone.addContact("Ann Lee", "(214) 555-0111", false));
        ListView slots = page.findViewById(R.id.lvSlotList);
        tapRow(slots, 0);
        PeopleDetailActivity detail = next(PeopleDetailActivity.class);
        ExpandableListView tones = detail.findViewById(R.id.lvSetMusic);
        tones.getExpandableListAdapter().getChildView(0, 2, false, null, tones).performClick();
        detail.findViewById(R.id.btn_title_bar_back).performClick();
        waitFor("the saved slot", detail::isFinishing);
        assertEquals(List.of("2145550111 Ann Lee [2000001, 2000002]"), ServerControlPeople.slotsOf(server, MSISDN));
        assertEquals(detail.getString(R.string.toast_msg_person_setting_saved), ShadowToast.getTextOfLatestToast());

        tapRow(slots, 0);
        PeopleDetailActivity again = next(PeopleDetailActivity.class);
        tones = again.findViewById(R.id.lvSetMusic);
        View shuffle = tones.getExpandableListAdapter().getChildView(0, 0, false, null, tones);
        assertEquals(again.getString(R.string.music_for_list_shuffle_group, again.getString(R.string.tone_list_group_music)),
                ((TextView) shuffle.findViewById(R.id.tvTitle)).getText().toString());
        shuffle.performClick();
        again.onBackPressed();
        waitFor("the shuffled slot", again::isFinishing);
        assertEquals(List.of("2145550111 Ann Lee [] shuffle"), ServerControlPeople.slotsOf(server, MSISDN));
    }

    /** B3: Delete on a person's screen, confirmed, empties the slot: deleteSlot. */
    @Test
    public void removeContact() throws Exception {
        subscribe("2000001");
        ServerControlPeople.addSlot(server, MSISDN, "2145550111", "Ann Lee", "2000001");
        ServerControlPeople.addSlot(server, MSISDN, "2145550122", "Bob Ray", "2000001");
        View page = openPeopleTab(phone -> phone.addContact("Ann Lee", "(214) 555-0111", false));
        ListView slots = page.findViewById(R.id.lvSlotList);
        assertEquals(2, slots.getAdapter().getCount());
        tapRow(slots, 0);
        PeopleDetailActivity detail = next(PeopleDetailActivity.class);
        Button delete = detail.findViewById(R.id.btn_title_bar_delete);
        assertEquals(View.VISIBLE, delete.getVisibility());
        delete.performClick();
        tapDialogButton(DialogInterface.BUTTON_POSITIVE);
        waitFor("the emptied slot", detail::isFinishing);
        assertEquals(List.of("2145550122 Bob Ray [2000001]"), ServerControlPeople.slotsOf(server, MSISDN));
        assertEquals(detail.getString(R.string.toast_msg_slot_removed), ShadowToast.getTextOfLatestToast());
        assertEquals(1, slots.getAdapter().getCount());
    }
}
