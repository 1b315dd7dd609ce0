package com.valsaro.metrorbt.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.widget.EditText;

import com.valsaro.metrorbt.ListenAppConfig;
import com.valsaro.metrorbt.R;
import com.valsaro.metrorbt.ui.intro.SplashActivity;
import com.valsaro.metrorbt.ui.main.MainActivity;
import com.valsaro.metrorbt.ui.main.store.ScanMyMusicLibraryActivity;
import com.valsaro.metrorbt.ui.sub.SearchActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;

public class FindTonesTest extends StoreJobTestBase {

    /** D5: once the user lets the app read the phone's music, its songs that the store sells are listed. */
    @Test
    public void songsOnThePhoneFoundInTheStore() throws Exception {
        MainActivity main = openMainScreen(0);
        Robolectric.setupContentProvider(PhoneMusic.class, MediaStore.AUTHORITY);
        openStoreTab(main);
        main.findViewById(R.id.llRecommendForMusic).performClick();
        ScanMyMusicLibraryActivity scan = nextScreen();
        scan.findViewById(R.id.btnStartCancel).performClick();
        assertTrue(shadowOf(scan).getLastRequestedPermission().requestedPermissions[0].equals(Manifest.permission.READ_EXTERNAL_STORAGE));
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        scan.onRequestPermissionsResult(2214, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        waitFor("the phone's songs counted", () -> find(scan.findViewById(R.id.tvSearchResult), "3") != null);

        scan.findViewById(R.id.btnStartCancel).performClick();
        waitFor("the songs the store sells", () -> texts(scan).contains("Highway Thunder"));
        List<String> found = texts(scan.findViewById(R.id.gridView));
        assertTrue(found.toString(), found.containsAll(List.of("Highway Thunder", "Iron Orchard", "Dusty Porch Song")));
        assertFalse(found.contains("Velvet Amp"));
    }

    /** D6: a search from the side menu lists the matching songs and statuses; a product link opens the app on that song's offer. */
    @Test
    public void searchAndProductLink() throws Exception {
        MainActivity main = openMainScreen(0);
        SearchActivity search = sideMenu(main, R.string.main_side_menu_title_search);
        ((EditText) search.findViewById(R.id.searchText)).setText("iron");
        search.findViewById(R.id.ivBtnSearch).performClick();
        waitFor("the songs found", () -> texts(search).contains("Broken Compass"));
        List<String> found = texts(search.findViewById(R.id.viewPager));
        assertTrue(found.toString(), found.containsAll(List.of("Highway Thunder", "Iron Orchard")));
        assertFalse(found.contains("Golden Hour Drive"));
        ((EditText) search.findViewById(R.id.searchText)).setText("wren");
        search.findViewById(R.id.ivBtnSearch).performClick();
        search.findViewById(R.id.rlStatusTab).performClick();
        String noWren = search.getString(R.string.search_music_no_result_msg, "wren");
        waitFor("no status found", () -> texts(search.findViewById(R.id.viewPager)).contains(noWren));
        ((EditText) search.findViewById(R.id.searchText)).setText("gym");
        search.findViewById(R.id.ivBtnSearch).performClick();
        search.findViewById(R.id.rlStatusTab).performClick();
        waitFor("the status found", () -> texts(search.findViewById(R.id.viewPager)).contains("At the gym"));
        assertFalse("the old no-result text is gone", texts(search.findViewById(R.id.viewPager)).contains(noWren));

        while (nextStartedActivity() != null) continue;
        Robolectric.buildActivity(SplashActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.ringback-service.example/US/2000007"))).setup();
        Intent[] link = new Intent[1];
        waitFor("the linked screen", () -> (link[0] = nextStartedActivity()) != null && link[0].getComponent() != null);
        SearchActivity linked = launchLaidOutBeforeAnswers(link[0]);
        assertEquals(MainActivity.class.getName(), nextStartedActivity().getComponent().getClassName()); // beneath it
        assertTrue("the main screen beneath turns to the store", ListenAppConfig.Preference.ON_RESUME_MAIN_ACTIVITY_MOVE_TO_STORE_FOR_MUSIC.getValue(false));
        dialogShows("Corner Store Anthem");
        assertEquals("Corner Store Anthem", ((EditText) linked.findViewById(R.id.searchText)).getText().toString());
        confirm(); // no credits on MetroPCS: the offer has only OK
    }

    /**
     * Opens the screen as a device does: the system lays it out in the same step that runs
     * onResume, so the answer to a request onResume sends comes after the first layout (here the
     * pager's pages). Robolectric's separate resume and visible steps let a quick answer in before
     * it on a loaded machine, so background tasks started while the screen opens go only once it
     * is laid out.
     */
    private <T extends Activity> T launchLaidOutBeforeAnswers(Intent intent) throws Exception {
        List<Runnable> held = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        try {
            return launch(intent);
        } finally {
            ShadowPausedAsyncTask.overrideExecutor(null);
            held.forEach(AsyncTask.SERIAL_EXECUTOR::execute);
        }
    }

    /** The phone's media store as far as its music goes: three songs, two of them sold in the store. */
    public static class PhoneMusic extends ContentProvider {
        @Override public boolean onCreate() { return true; }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor songs = new MatrixCursor(new String[]{MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.TITLE});
            songs.addRow(new Object[]{"Iron Orchard", "Highway Thunder"});
            songs.addRow(new Object[]{"Wren Callahan", "Dusty Porch Song"});
            songs.addRow(new Object[]{"Garage Band Demo", "Untitled Take 4"});
            return songs;
        }

        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }
}
