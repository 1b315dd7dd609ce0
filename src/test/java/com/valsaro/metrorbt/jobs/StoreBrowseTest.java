/*
 * Drives the store screens of a signed-in app and checks three things: the category lists, the
 * banner with the top, new and free lists, and that preview plays reach the stub server. Each test
 * signs in with openMainScreen, taps the Store tab, and then moves on by tapping rows and buttons.
 * nextScreen launches whichever activity of this app was started last. The lists load
 * asynchronously, so waitFor polls until the expected rows or texts show before anything is tapped
 * or asserted.
 */
package com.valsaro.metrorbt.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ToggleButton;

import com.valsaro.metrorbt.R;
import com.valsaro.metrorbt.stubserver.ServerControl;
import com.valsaro.metrorbt.stubserver.ServerControlStore;
import com.valsaro.metrorbt.ui.main.MainActivity;
import com.valsaro.metrorbt.ui.main.store.RbtProductListActivity;
import com.valsaro.metrorbt.ui.main.store.SubCategoryActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.List;

public class StoreBrowseTest extends StoreJobTestBase {

    /** D1: the store's music categories lead to a product list; a status category with sub-categories leads through them. */
    @Test
    public void categoriesSubCategoriesAndProductLists() throws Exception {
        MainActivity main = openMainScreen(0);
        openStoreTab(main);
        // The categories arrive from the server after the tab opens, so tapping earlier would find
        // no row; the check expects exactly five.
        waitFor("the music categories", () -> ((AdapterView<?>) main.findViewById(R.id.moreMusicListView)).getCount() == 5);
        tapRow(main.findViewById(R.id.moreMusicListView), "Pop");
        // The new screen is only started by the tap; nextScreen launches it so its views exist for
        // the checks below.
        Activity pop = nextScreen();
        assertTrue(pop instanceof RbtProductListActivity);
        waitFor("the pop songs", () -> texts(pop).contains("Golden Hour Drive"));
        // The product list shows the category title "Pop" as well as the songs' names.
        assertTrue(texts(pop).containsAll(List.of("Pop", "Juniper Vale", "Paper Moon Parade", "Static Hearts")));

        // The status button switches the same tab to its status half, whose list is a separate
        // view on the main screen.
        main.findViewById(R.id.rlStoreStatusBtn).performClick();
        waitFor("the status categories", () -> ((AdapterView<?>) main.findViewById(R.id.moreStatusListView)).getCount() == 7);
        tapRow(main.findViewById(R.id.moreStatusListView), "Busy");
        Activity busy = nextScreen();
        // A category with sub-categories opens SubCategoryActivity rather than a product list, so
        // one more tap is needed.
        assertTrue(busy instanceof SubCategoryActivity);
        tapRow(busy.findViewById(R.id.listView), "Out and About");
        Activity outAndAbout = nextScreen();
        waitFor("the statuses", () -> texts(outAndAbout).contains("At the gym"));
        // An exact class match, checked once the statuses have loaded.
        assertEquals(RbtProductListActivity.class, outAndAbout.getClass());
    }

    /** D2: the store page's banners, top and new lists, and the screens behind the top, new and free "more" buttons. */
    @Test
    public void topNewAndFreeListsAndBanner() throws Exception {
        MainActivity main = openMainScreen(0);
        openStoreTab(main);
        androidx.viewpager.widget.ViewPager banners = main.findViewById(R.id.vpBanner);
        assertEquals(android.view.View.VISIBLE, banners.getVisibility());
        assertEquals(2, banners.getAdapter().getCount());
        List<String> page = texts(main.findViewById(R.id.llStoreMusic));
        // texts walks the views in layout order, so the index order shows that the new-music row
        // comes above the top music "more" button.
        assertTrue(page.indexOf("Coming Soon (Preview)") < page.indexOf("Top music more"));
        // The top-music song lies below the "more" button, so the page lists new music before top
        // music.
        assertTrue(page.indexOf("Highway Thunder") > page.indexOf("Top music more"));

        // The main screen's views are still live after another screen was launched, so its buttons
        // can be tapped directly.
        main.findViewById(R.id.llTopMusicMoreBtn).performClick();
        Activity top = nextScreen();
        assertTrue(texts(top).containsAll(List.of("Top music", "Golden Hour Drive", "Two-Lane Sunday")));
        main.findViewById(R.id.llNewMusicMoreBtn).performClick();
        Activity newest = nextScreen();
        assertTrue(texts(newest).containsAll(List.of("New music", "Coming Soon (Preview)", "Broken Compass")));
        // The free "more" button belongs to the status half, so that half is shown first.
        main.findViewById(R.id.rlStoreStatusBtn).performClick();
        main.findViewById(R.id.llFreeStatusMoreBtn).performClick();
        Activity free = nextScreen();
        assertTrue(texts(free).containsAll(List.of("Free status", "In a meeting, I'll call you back", "Happy New Year!")));
        // "At the gym" is a Busy status from D1, so the free list does not simply show every
        // status.
        assertFalse(texts(free).contains("At the gym"));
    }

    /** D3: each preview played counts, a recording's too; the tenth sends the counts, which the server adds up. */
    @Test
    public void previewPlaysReachTheServer() throws Exception {
        // Every media source reports a 500 ms length with no preparation delay, so each preview
        // ends quickly and the toggle unchecks itself.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
        ServerControl.addSubscriber(server, MSISDN, METRO_PCS, STANDARD, 0);
        // The recording's id is kept to read its play count from the server later.
        String recording = ServerControlStore.addRecording(server, MSISDN, "Hello from me");
        MainActivity main = openMainScreen(0);
        openStoreTab(main);
        tapRow(main.findViewById(R.id.moreMusicListView), "Pop");
        Activity pop = nextScreen();
        waitFor("the pop songs", () -> texts(pop).contains("Golden Hour Drive"));
        ToggleButton play = pop.findViewById(R.id.btnAudioPlay);
        // Nine song plays; the recording's play below is the tenth, and that is the one that sends
        // the counts.
        for (int i = 0; i < 9; i++) {
            play.performClick();
            // Each preview must end before the next tap, or the tap would stop playback instead of
            // starting a new play.
            waitFor("the preview to end", () -> !play.isChecked());
        }
        Activity library = sideMenu(main, R.string.main_side_menu_title_my_library);
        library.findViewById(R.id.rlUgcTab).performClick();
        ListView recordings = library.findViewById(R.id.lvMyLibraryUgc);
        waitFor("my recordings", () -> texts(recordings).contains("Hello from me"));
        // getView builds a fresh row for position 0, the recording, and taps its play button.
        recordings.getAdapter().getView(0, null, recordings).findViewById(R.id.btnAudioPlay).performClick();
        // Once the recording shows one play, the counts have been sent, so the song's total can be
        // read.
        waitFor("the counts on the server", () -> ServerControlStore.previewPlayCountOf(server, recording) == 1);
        // One count per pass of the loop: nine.
        assertEquals(9, ServerControlStore.previewPlayCountOf(server, "2000001"));
    }
}
