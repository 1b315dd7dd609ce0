/*
 * Drives the People tab through the tone for everybody else and through caller groups, checking
 * each outcome on the stub server and on screen. Each test makes MSISDN a subscriber owning tone
 * 2000001 and opens the tab through the base class. Screens are reached with next, which builds
 * the activity the app last started. Results travel back with returnResult, which hands a finished
 * screen's result to its caller. openFirstGroup brings the main screen back to the front before it
 * reads the group list.
 */
package com.valsaro.metrorbt.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.valsaro.metrorbt.R;
import com.valsaro.metrorbt.stubserver.ServerControlPeople;
import com.valsaro.metrorbt.ui.main.people.GroupActivity;
import com.valsaro.metrorbt.ui.main.people.MusicForDefaultActivity;
import com.valsaro.metrorbt.ui.main.people.MusicForGroupActivity;
import com.valsaro.metrorbt.ui.main.people.PeopleContactListActivityForGroup;

import org.junit.Test;

import java.util.List;

/** People jobs B6-B8: the tone for everybody else, and caller groups. */
public class PeopleGroupJobsTest extends PeopleJobTestBase {

    /** B6: the default tone panel opens the tone list; a tone chosen there plays to everybody else: updatePeopleProfile. */
    @Test
    public void defaultToneForEverybodyElse() throws Exception {
        subscribe("2000001");
        View page = openPeopleTab(phone -> { });
        page.findViewById(R.id.llDefaultRbt).performClick();
        MusicForDefaultActivity tones = next(MusicForDefaultActivity.class);
        ExpandableListView list = tones.findViewById(R.id.lvSetMusicList);
        // Child 1 of the first group is picked; the checks below expect it to be tone 2000001,
        // shown as Golden Hour Drive.
        list.getExpandableListAdapter().getChildView(0, 1, false, null, list).performClick();
        tones.onBackPressed();
        // Going back from the tone list is what saves the choice, so the test waits for the screen
        // to finish before it reads the server.
        waitFor("the default tone", tones::isFinishing);
        assertEquals("[2000001]", ServerControlPeople.defaultTonesOf(server, MSISDN));
        assertEquals("Golden Hour Drive", ((TextView) page.findViewById(R.id.tvDefaultRbtTitle)).getText().toString());
    }

    /** B7: a new group gets a name, two contacts and a tone (createGroup); its row opens it again for a new name (updateGroup). */
    @Test
    public void createAndEditGroup() throws Exception {
        subscribe("2000001");
        View page = openPeopleTab(phone -> {
            phone.addContact("Ann Lee", "(214) 555-0111", false);
            phone.addContact("Bob Ray", "214-555-0122", false);
        });
        page.findViewById(R.id.llCreateGroup).performClick();
        GroupActivity group = next(GroupActivity.class);
        ((EditText) group.findViewById(R.id.etGroupName)).setText("Family");
        // Each pass opens the contact picker once and picks the row matching the pass number,
        // adding Ann Lee and then Bob Ray. returnResult delivers each pick to the group screen, as
        // the system would.
        for (int row = 0; row < 2; row++) {
            group.findViewById(R.id.btnChooseFromContacts).performClick();
            PeopleContactListActivityForGroup contacts = next(PeopleContactListActivityForGroup.class);
            ListView list = contacts.findViewById(R.id.contactListView);
            list.getAdapter().getView(row, null, list).findViewById(R.id.llNameAndPhoto).performClick();
            returnResult(group, contacts);
        }
        assertFalse(group.findViewById(R.id.btnSave).isEnabled()); // no tone yet
        group.findViewById(R.id.llSelectStatusBtnOff).performClick();
        MusicForGroupActivity tones = next(MusicForGroupActivity.class);
        ExpandableListView list = tones.findViewById(R.id.lvSetMusicList);
        list.getExpandableListAdapter().getChildView(0, 1, false, null, list).performClick();
        tones.onBackPressed();
        returnResult(group, tones);
        assertEquals("Golden Hour Drive", ((TextView) group.findViewById(R.id.tvTitle)).getText().toString());
        group.findViewById(R.id.btnSave).performClick();
        waitFor("the new group", group::isFinishing);
        // The group string holds the name, the contacts keyed by digits-only numbers, and the tone
        // ids. Both typed formats, (214) 555-0111 and 214-555-0122, end up as plain digits.
        assertEquals(List.of("Family {2145550111=Ann Lee, 2145550122=Bob Ray} [2000001]"), ServerControlPeople.groupsOf(server, MSISDN));

        // Reopening and saving changes only the name; the second server check shows that the
        // contacts and tone survive the update.
        GroupActivity again = openFirstGroup(page);
        ((EditText) again.findViewById(R.id.etGroupName)).setText("Lees and Rays");
        again.findViewById(R.id.btnSave).performClick();
        waitFor("the renamed group", again::isFinishing);
        assertEquals(List.of("Lees and Rays {2145550111=Ann Lee, 2145550122=Bob Ray} [2000001]"), ServerControlPeople.groupsOf(server, MSISDN));
    }

    /** B8: Delete on a group's screen, confirmed, removes the group: deleteGroup. */
    @Test
    public void deleteGroup() throws Exception {
        subscribe("2000001");
        // The group is created directly on the server, so the tab opens with it already listed.
        ServerControlPeople.addGroup(server, MSISDN, "Family", "2000001", "2145550111", "Ann Lee", "2145550122", "Bob Ray");
        View page = openPeopleTab(phone -> { });
        GroupActivity group = openFirstGroup(page);
        group.findViewById(R.id.btn_title_bar_delete).performClick();
        // Delete first asks for confirmation; only the positive button goes on to remove the
        // group.
        tapDialogButton(DialogInterface.BUTTON_POSITIVE);
        waitFor("the deleted group", group::isFinishing);
        assertEquals(List.of(), ServerControlPeople.groupsOf(server, MSISDN));
        backToMainScreen();
        // Once the main screen is back in front, an emptied group list is hidden rather than shown
        // with no rows.
        assertEquals(View.GONE, page.findViewById(R.id.lvGroupList).getVisibility());
    }

    private GroupActivity openFirstGroup(View page) throws Exception {
        backToMainScreen();
        ListView groups = page.findViewById(R.id.lvGroupList);
        // tapRow reads a laid-out child of the list, so a hidden list is caught here with a clear
        // failure instead of inside the tap.
        assertTrue(groups.isShown());
        tapRow(groups, 0);
        return next(GroupActivity.class);
    }
}
