/*
 * Checks that the Create tab's My Recordings row opens My Library on its recordings page, listing
 * the account's recordings in server order. A subscriber and two recordings are put on the server
 * before the tab opens, so the library finds them on its first load. The title helper builds each
 * row from the adapter instead of reading the list's laid-out children, so rows can be checked
 * before any layout pass.
 */
package com.valsaro.metrorbt.jobs;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.valsaro.metrorbt.R;
import com.valsaro.metrorbt.stubserver.ServerControl;
import com.valsaro.metrorbt.stubserver.ServerControlStore;
import com.valsaro.metrorbt.ui.main.create.CreateGreetingCardFragment;
import com.valsaro.metrorbt.ui.sub.MyLibraryActivity;

import org.junit.Test;

public class MyRecordingsTest extends CreateJobTestBase {

    /** E3: the Create tab's My Recordings row opens My Library on its recordings page, listing the account's two. */
    @Test
    public void openMyRecordingsFromCreateTab() throws Exception {
        ServerControl.addSubscriber(server, MSISDN, METRO_PCS, STANDARD, 0);
        ServerControlStore.addRecording(server, MSISDN, "Office hours");
        ServerControlStore.addRecording(server, MSISDN, "Holiday");
        CreateGreetingCardFragment create = openCreateTab();

        View row = create.getCardView().findViewById(R.id.llMoveToMyLib);
        MyLibraryActivity library = tapAndOpen(row, MyLibraryActivity.class);
        // Both the list view and its adapter are required, because the page can exist before its
        // data arrives and a count read then would fail.
        waitFor("the recordings page", () -> library.findViewById(R.id.lvMyLibraryUgc) != null
                && ((ListView) library.findViewById(R.id.lvMyLibraryUgc)).getAdapter() != null);
        // Pager index 2 is the recordings page, so the row must open the library on that page
        // rather than on its first one.
        assertEquals(2, ((androidx.viewpager.widget.ViewPager) library.findViewById(R.id.viewPager)).getCurrentItem());
        ListView list = library.findViewById(R.id.lvMyLibraryUgc);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Office hours", title(list, 0));
        assertEquals("Holiday", title(list, 1));
    }

    /**
     * The row is built with no view to recycle, so any position can be read whether or not it is
     * on screen.
     */
    private static String title(ListView list, int position) {
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.tvTitle)).getText().toString();
    }
}
