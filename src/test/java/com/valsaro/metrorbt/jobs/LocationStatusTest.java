package com.valsaro.metrorbt.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.valsaro.metrorbt.R;
import com.valsaro.metrorbt.ui.main.status_location.FragmentLocation;
import com.valsaro.metrorbt.ui.main.status_location.LocationMapActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

public class LocationStatusTest extends StatusJobTestBase {

    /** C6: find a place on the map (Places stand-in), choose a tone, create the location status; delete it. */
    @Test
    public void createFromAnAddressSearchAndDelete() throws Exception {
        settings.put("MAPS_SERVER_ADDR", server.baseUrl());
        FragmentLocation page = openStatusPage(3);
        View root = page.getView();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        root.findViewById(R.id.btnSetLocationStatusNow).performClick();

        while (nextStartedActivity() != null) { }
        root.findViewById(R.id.llSelectLocationBtnOff).performClick();
        ActivityController<LocationMapActivity> mapScreen = Robolectric.buildActivity(LocationMapActivity.class, nextStartedActivity()).setup();
        LocationMapActivity map = mapScreen.get();
        PlayServicesMap playServices = new PlayServicesMap();
        map.onMapReady(playServices.newMap());
        ((TextView) map.findViewById(R.id.atvSearchText)).setText("klyde warren");
        map.findViewById(R.id.btnSearch).performClick();
        TextView address = map.findViewById(R.id.tvSearchResult);
        waitFor("the place found", () -> address.getText().toString().contains("Woodall Rodgers"));
        assertEquals(32.7893, playServices.markers.get(playServices.markers.size() - 1).latitude, 1e-6);
        address.performClick();                                                // back with this place
        assertTrue(map.isFinishing());
        mapScreen.pause().stop().destroy();
        mainScreen.pause().resume();

        String place = "Klyde Warren Park, 2012 Woodall Rodgers Fwy, Dallas, TX 75201, USA";
        assertEquals(place, ((TextView) root.findViewById(R.id.tvLocationAddress)).getText().toString());

        root.findViewById(R.id.llSelectStatusBtnOff).performClick();
        waitFor("the status list", () -> latestDialog().findViewById(R.id.lvStatus) != null);
        ExpandableListView list = latestDialog().findViewById(R.id.lvStatus);
        list.getExpandableListAdapter().getChildView(0, 0, true, null, list).performClick();
        tapDialogButton(YES);
        root.findViewById(R.id.btnDone).performClick();
        waitFor("the location list", () -> root.findViewById(R.id.rlStatusLocationList).getVisibility() == View.VISIBLE);
        ListView statuses = root.findViewById(R.id.llLocationStatusList);
        View row = statuses.getAdapter().getView(0, null, statuses);
        assertEquals(place, ((TextView) row.findViewById(R.id.tvAddress)).getText().toString());
        assertEquals("Away from my desk", ((TextView) row.findViewById(R.id.tvTitle)).getText().toString());

        row.findViewById(R.id.ivDeleteCalendar).performClick();
        tapDialogButton(YES);
        waitFor("the intro", () -> root.findViewById(R.id.rlStatusLocationInfo).getVisibility() == View.VISIBLE);
    }
}
