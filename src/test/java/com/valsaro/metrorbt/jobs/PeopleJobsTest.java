package com.valsaro.metrorbt.jobs;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.valsaro.metrorbt.R;
import com.valsaro.metrorbt.stubserver.ServerControlPeople;
import com.valsaro.metrorbt.ui.main.people.PeopleContactListActivity;
import com.valsaro.metrorbt.ui.main.people.PeopleDetailActivity;

import org.junit.Test;

import java.util.List;

/** People jobs B1-B3: a person's slot, from the People tab. */
public class PeopleJobsTest extends PeopleJobTestBase {

    /** B1: a contact picked from the phone's contacts gets a tone: createSlot. */
    @Test
    public void assignToneToNewContact() throws Exception {
        View page = openPeopleTab(phone -> {
            phone.addContact("Ann Lee", "(214) 555-0111", false);
            phone.addContact("Bob Ray", "214-555-0122", false);
        }, "2000001");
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
}
