/*
 * Buys the location tone from the store search and sets a location status at a place found on the
 * map. It then moves that status to another place and sends the app a location fix near it. The
 * fix should start the status on the server and on screen; the status is then stopped and deleted.
 * Place picking and buying are helpers that first empty the queue of started activities. This lets
 * the next intent taken from the queue be the one their tap caused.
 */
package com.valsaro.metrorbt.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.location.Location;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.location.LocationResult;
import com.valsaro.metrorbt.R;
import com.valsaro.metrorbt.services.status.LocationListener;
import com.valsaro.metrorbt.stubserver.ServerControl;
import com.valsaro.metrorbt.stubserver.ServerControlStatus;
import com.valsaro.metrorbt.ui.main.status_location.FragmentLocation;
import com.valsaro.metrorbt.ui.main.status_location.LocationMapActivity;
import com.valsaro.metrorbt.ui.sub.SearchActivity;
import com.valsaro.metrorbt.ui.sub.SearchStatusFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Collections;

public class LocationStatusTest extends StatusJobTestBase {

    /**
     * C6: buy the location tone with a credit of the plan's, find a place on the map (Places stand-in), create
     * the location status, move it to another place; arriving there plays it; stop it, delete it.
     */
    @Test
    public void createChangePlayOnArrivalAndDelete() throws Exception {
        // Index 3 is the Location sub-tab of the status page.
        FragmentLocation page = openStatusPage(3);
        buyInSearch("away");
        View root = page.getView();
        // Both location permissions are granted before "set now" is tapped, so the flow reaches
        // the map picker instead of a permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        root.findViewById(R.id.btnSetLocationStatusNow).performClick();

        // 32.7893 is the latitude the found marker must have, within 1e-6 degrees.
        String place = pickPlace(root.findViewById(R.id.llSelectLocationBtnOff), "klyde warren", 32.7893);
        assertEquals("Klyde Warren Park, 2012 Woodall Rodgers Fwy, Dallas, TX 75201, USA", ((TextView) root.findViewById(R.id.tvLocationAddress)).getText().toString());

        pickFirstStatus(root);
        root.findViewById(R.id.btnDone).performClick();
        waitFor("the location list", () -> root.findViewById(R.id.rlStatusLocationList).getVisibility() == View.VISIBLE);
        ListView statuses = root.findViewById(R.id.llLocationStatusList);
        // getView with a null convertView builds a fresh row for position 0 from the adapter's
        // current data, rather than reading a laid-out child.
        View row = statuses.getAdapter().getView(0, null, statuses);
        assertEquals(place, ((TextView) row.findViewById(R.id.tvAddress)).getText().toString());
        assertEquals("Away from my desk", ((TextView) row.findViewById(R.id.tvTitle)).getText().toString());

        String moved = pickPlace(row.findViewById(R.id.rlLocationStatusAddress), "fair park", 32.7792);   // change the place
        // The row is rebuilt on each poll because the earlier row view keeps its old address after
        // the place changes.
        waitFor("the changed place", () -> moved.equals(((TextView) statuses.getAdapter().getView(0, null, statuses).findViewById(R.id.tvAddress)).getText().toString()));

        createStartedServices();                                               // arriving: a fix near the place
        // The fix's latitude differs from the moved place's 32.7792 by 0.0001 degrees, about 11
        // metres.
        Location there = new Location("fused");
        there.setLatitude(32.7793);
        there.setLongitude(-96.7598);
        // This key is the intent extra that Play services' LocationResult is read from when it
        // arrives in an intent.
        Intent fix = new Intent().putExtra("com.google.android.gms.location.EXTRA_LOCATION_RESULT", LocationResult.create(Collections.singletonList(there)));
        // handleIntent runs the service's work on the test thread with the fix, as a location
        // update delivered to it would.
        Robolectric.buildIntentService(LocationListener.class, fix).create().handleIntent();
        // String.valueOf turns a missing active status into "null", so startsWith fails instead of
        // throwing while polling.
        waitFor("the location status on the server", () -> String.valueOf(ServerControlStatus.activeStatusOf(server, MSISDN)).startsWith("3000006 Location "));
        waitFor("the status playing", () -> root.findViewById(R.id.nowPlayingStatus).getVisibility() == View.VISIBLE);
        root.findViewById(R.id.btnStatusStopNow).performClick();
        waitFor("the list again", () -> root.findViewById(R.id.rlStatusLocationList).getVisibility() == View.VISIBLE);

        statuses.getAdapter().getView(0, null, statuses).findViewById(R.id.ivDeleteCalendar).performClick();
        // Deleting asks for confirmation; once confirmed with no statuses left, the page returns
        // to its intro.
        tapDialogButton(YES);
        waitFor("the intro", () -> root.findViewById(R.id.rlStatusLocationInfo).getVisibility() == View.VISIBLE);
    }

    /** Taps the view that opens the map, finds a place there and goes back with it; returns its address. */
    private String pickPlace(View opensMap, String words, double latitude) throws Exception {
        // Anything started earlier is drained, so the next intent taken from the queue is the one
        // the tap starts.
        while (nextStartedActivity() != null) { }
        opensMap.performClick();
        ActivityController<LocationMapActivity> mapScreen = Robolectric.buildActivity(LocationMapActivity.class, nextStartedActivity()).setup();
        LocationMapActivity map = mapScreen.get();
        PlayServicesMap playServices = new PlayServicesMap();
        // The map is handed to the activity by hand; the markers PlayServicesMap collects are read
        // below.
        map.onMapReady(playServices.newMap());
        ((TextView) map.findViewById(R.id.atvSearchText)).setText(words);
        map.findViewById(R.id.btnSearch).performClick();
        TextView address = map.findViewById(R.id.tvSearchResult);
        // Both a marker and the address text are awaited, since the search result fills them
        // separately.
        waitFor("the place found", () -> playServices.markers.size() > 0 && address.getText().length() > 0);
        // The last marker placed is the found place.
        assertEquals(latitude, playServices.markers.get(playServices.markers.size() - 1).latitude, 1e-6);
        // Tapping the result returns the place and finishes the map screen.
        address.performClick();                                                // back with this place
        assertTrue(map.isFinishing());
        // The finished map is driven through its remaining lifecycle, and the main screen is
        // paused and resumed as it would be on coming back from it.
        mapScreen.pause().stop().destroy();
        mainScreen.pause().resume();
        // The address view keeps its text after the map screen is destroyed.
        return address.getText().toString();
    }

    /** Finds the tone in the store's search and buys it in the purchase popup. */
    private void buyInSearch(String words) throws Exception {
        while (nextStartedActivity() != null) { }
        mainButton(R.id.btnShopSearch).performClick();
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class, nextStartedActivity()).setup().get();
        ((EditText) search.findViewById(R.id.searchText)).setText(words);
        search.findViewById(R.id.ivBtnSearch).performClick();
        GridView[] results = new GridView[1];
        // The one-element array lets the lambda keep the grid it found. statusResults stays null
        // until the status results fragment has a view.
        waitFor("the status results", () -> (results[0] = statusResults(search)) != null && results[0].getAdapter().getCount() > 0);
        // The purchase is judged by credits: buying must take exactly one, e.g. 3 before, 2 after.
        int before = ServerControl.creditsOf(server, MSISDN);
        results[0].getAdapter().getView(0, null, results[0]).performClick();
        tapDialogButton(YES);
        waitFor("the purchase", () -> ServerControl.creditsOf(server, MSISDN) == before - 1);
    }

    private static GridView statusResults(SearchActivity search) {
        // The first SearchStatusFragment whose view exists supplies the grid; none yet gives null.
        for (androidx.fragment.app.Fragment f : search.getSupportFragmentManager().getFragments()) {
            if (f instanceof SearchStatusFragment && f.getView() != null) return f.getView().findViewById(R.id.gridView);
        }
        return null;
    }
}
