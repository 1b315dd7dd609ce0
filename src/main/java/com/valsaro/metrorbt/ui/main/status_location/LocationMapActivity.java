/*
 * Lets the user pick a location on a map and saves the chosen address and coordinates to
 * ListenAppConfig preferences. onCreate builds the view tree and asks for the map asynchronously.
 * onResume checks the location providers and registers a listener, which onPause removes. Once
 * onMapReady has run, a location fix, a map tap, the current-location button or a text search (a
 * Places autocomplete request, then a details request) each redraw a marker and circle. A tap or
 * the button then reverse-geocodes the point through the web service, falling back to the platform
 * Geocoder. mLatitude and mLongitude are shared by all these paths and are read by the background
 * tasks when they run.
 */
package com.valsaro.metrorbt.ui.main.status_location;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.valsaro.metrorbt.ListenAppConfig;
import com.valsaro.metrorbt.R;
import com.valsaro.metrorbt.foundation.activity.BaseFragmentActivity;
import com.valsaro.metrorbt.foundation.dialog.RNAlertDialog;
import com.valsaro.metrorbt.ui.common.UiUtils;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;


import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements OnMapReadyCallback so setUpMapIfNeeded can pass itself to getMapAsync. Everything
 * that draws on the map waits until onMapReady has stored mGoogleMap.
 */
public class LocationMapActivity extends BaseFragmentActivity implements OnMapReadyCallback {

    private static final String LOG_TAG = LocationMapActivity.class.getSimpleName();

    /**
     * The request URLs are built by concatenation, for example PLACES_API_BASE + TYPE_AUTOCOMPLETE
     * + OUT_JSON gives ".../api/place/autocomplete/json", while the geocode base stops at "/api"
     * so TYPE_GEOCODE lands at ".../api/geocode/json".
     */
    private static final String PLACES_API_BASE = "https://maps.googleapis.com/maps/api/place";
    private static final String PLACES_API_BASE_GEOCODE = "https://maps.googleapis.com/maps/api";
    private static final String TYPE_AUTOCOMPLETE = "/autocomplete";
    private static final String TYPE_DETAILS = "/details";
    private static final String TYPE_GEOCODE = "/geocode";
    private static final String OUT_JSON = "/json";

    /**
     * 60 * 1000 = 60000 ms, so with MIN_DISTANCE_UPDATES the listener gets a fix at most about
     * once a minute and only after a move of 10 m.
     */
    private static final long MIN_TIME_UPDATES = 60 * 1000;
    private static final long MIN_DISTANCE_UPDATES = 10; // 10m

    private AutoCompleteTextView mAtvSearchText;

    /**
     * Parallel lists filled from the same predictions: index i of mResultMapList is a description
     * and index i of mSearchMapList is its reference. They are replaced together so the indices
     * stay matched.
     */
    private ArrayList<String> mResultMapList;
    private ArrayList<String> mSearchMapList;

    private GoogleMap mGoogleMap = null;
    /**
     * Description of the list row last clicked; the adapter compares each row against it to choose
     * the highlight colour.
     */
    private String mAddress = null;
    /**
     * Last coordinates parsed by MapSearchDetailsTask. A failed request returns this unchanged,
     * which is null before the first success.
     */
    private LatLng mLatLng = null;
    /**
     * Reference sent to the details request; it is set from mSearchMapList before each
     * MapSearchDetailsTask starts.
     */
    private String mAddressRef = null;
    /**
     * Label passed to setMapSearchMarker when a details lookup finishes. It is set by a list click
     * or, on the search-button path, by MapSearchDetailsTask.onPostExecute.
     */
    private String mSelectedAddress = null;
    /**
     * Set by the search button or the keyboard search action. While true, autocomplete keeps only
     * the first prediction and goes straight to a details lookup. It is cleared when a list is
     * shown or the details result is placed.
     */
    private boolean mSearchBtnSelected = false;

    /**
     * The point currently shown and saved. It starts at 0,0 and is overwritten by location fixes,
     * map taps and search results alike.
     */
    private double mLatitude = 0;
    private double mLongitude = 0;

    /**
     * Radius of the circle drawn around every marker, so the shaded area covers 100 m around the
     * point.
     */
    private double mRadiusInMeters = 100.0;
    private int mStrokeColor = 0xff14beb1; //outline
    private int mShadeColor = 0x4414beb1; //translucent fill

    // flag for GPS status
    private boolean mIsGPSEnabled = false;

    // flag for network status
    private boolean mIsNetworkEnabled = false;

    /**
     * Refreshed on every call to isPossibleToGetLocation; removeLocationListener uses whatever
     * instance was stored last.
     */
    private LocationManager mLocationManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finishIfListenAppNotInitialized();

        // The views must exist before setUpMapIfNeeded looks up the R.id.map fragment and before
        // initMapAddressSearch finds the search widgets.
        initContentView();
        initTitleBar();
        setUpMapIfNeeded();
        initMapAddressSearch();
    }

    private void initContentView() {
        // The root is inflated with no parent. The title bar and map layout are then inflated into
        // it, so both end up in the one tree given to setContentView.
        ViewGroup baseRootView = (ViewGroup) getLayoutInflater().inflate(R.layout.layout_default_view, null);
        getLayoutInflater().inflate(R.layout.layout_title_bar_default, baseRootView);
        getLayoutInflater().inflate(R.layout.activity_location_map, baseRootView);

        setContentView(baseRootView);
    }

    private void initTitleBar() {
        TextView tvTitle = (TextView) findViewById(R.id.tv_title_bar_title);
        tvTitle.setText(getString(R.string.location_map_title));

        Button btnBack = (Button) findViewById(R.id.btn_title_bar_back);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LocationMapActivity.this.onBackPressed();
            }
        });
    }


    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // mGoogleMap stays null until onMapReady, so this asks for the map again if it has not
        // arrived yet.
        setUpMapIfNeeded();
        updateLayouts();
        // Registered here and removed in onPause, so location updates reach the listener only
        // while the screen is in the foreground.
        initLocationListener();
    }

    private void setUpMapIfNeeded() {
        // Do a null check to confirm that we have not already instantiated the map.
        if (mGoogleMap == null) {
            // Try to obtain the map from the MapFragment.
            ((MapFragment) getFragmentManager().findFragmentById(R.id.map))
                    .getMapAsync(this);
        }
    }

    /**
     * Starts true once per activity instance and is never set back. Only the first fix handled
     * after the map is ready recenters the map; later fixes just update the coordinates.
     */
    private boolean mIsFirstTimeToBeChanged = true;
    private LocationListener mLocationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            // A null fix keeps the previous coordinates. The first call once the map is ready
            // recenters on them.
            if (location != null) {
                mLatitude = location.getLatitude();
                mLongitude = location.getLongitude();
            }

            // If the map is not ready yet the flag stays true, so the first fix after onMapReady
            // does the recentering.
            if (mIsFirstTimeToBeChanged && mGoogleMap != null) {
                getCurrentPosition();
                mIsFirstTimeToBeChanged = false;
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {

        }

        @Override
        public void onProviderEnabled(String provider) {

        }

        @Override
        public void onProviderDisabled(String provider) {

        }
    };

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Until this assignment every method that calls mGoogleMap would fail; the location
        // listener guards against this by checking for null.
        mGoogleMap = googleMap;
        setUpMap();
    }

    private void setUpMap() {
        // Hide the zoom controls.
        mGoogleMap.getUiSettings().setZoomControlsEnabled(false);


        // Tapping the result text closes the screen. The address it shows has already been written
        // to preferences by whichever task or marker method set it.
        TextView textView = (TextView) findViewById(R.id.tvSearchResult);
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LocationMapActivity.this.onBackPressed();
            }
        });

        // Redraws at mLatitude and mLongitude. Taps and searches also write these fields, so the
        // button shows the latest of a fix, a tap or a search.
        Button currentLocationBtn = (Button) findViewById(R.id.btnCurrentLocation);
        currentLocationBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getCurrentPosition();
            }
        });

        mGoogleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {

            @Override
            public void onMapClick(LatLng point) {
                setMapClickedNewMarker(point);
            }
        });

        mGoogleMap.setOnMyLocationChangeListener(new GoogleMap.OnMyLocationChangeListener() {

            @Override
            public void onMyLocationChange(Location location) {
                Log.e("TEST", "onMyLocationChange() location " + location.getLongitude() + " " + location.getLatitude());

            }
        });

    }

    /**
     * Both panels are hidden first and shown again only when at least one provider is on. With GPS
     * and network both off, the panels stay hidden and the settings popup appears.
     */
    private void updateLayouts() {

        ViewGroup bottomLayout = (ViewGroup) findViewById(R.id.rlBottom);
        ViewGroup searchLayout = (ViewGroup) findViewById(R.id.llSearch);

        searchLayout.setVisibility(View.GONE);
        bottomLayout.setVisibility(View.GONE);

        if (isPossibleToGetLocation()) {
            bottomLayout.setVisibility(View.VISIBLE);
            searchLayout.setVisibility(View.VISIBLE);
        } else {
            showGPSOnPopup();
            bottomLayout.setVisibility(View.GONE);
            searchLayout.setVisibility(View.GONE);
        }
    }


    @Override
    protected void onPause() {
        super.onPause();
        removeLocationListener();
    }

    /**
     * Besides answering, this refreshes mLocationManager, mIsGPSEnabled and mIsNetworkEnabled;
     * initLocationListener reads these flags right after calling it.
     */
    private boolean isPossibleToGetLocation() {
        mLocationManager = (LocationManager) getSystemService(LOCATION_SERVICE);

        if (mLocationManager == null) {
            return false;
        }

        // getting GPS status
        mIsGPSEnabled = mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

        // getting network status
        mIsNetworkEnabled = mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

        if (mIsGPSEnabled || mIsNetworkEnabled) {
            return true;
        }

        return false;
    }

    /**
     * The network provider is preferred. GPS is registered only when network is off or gave no
     * last-known fix. For example, with both on and a cached network fix, only network updates are
     * requested. With network off, location stays null and GPS is registered and its cached fix
     * used.
     */
    private void initLocationListener() {
        if (isPossibleToGetLocation()) {
            Location location = null;

            if (mIsNetworkEnabled) {
                mLocationManager.requestLocationUpdates(
                        LocationManager.NETWORK_PROVIDER,
                        MIN_TIME_UPDATES,
                        MIN_DISTANCE_UPDATES, mLocationListener);

                if (mLocationManager != null) {
                    location = mLocationManager.getLastKnownLocation(
                            LocationManager.NETWORK_PROVIDER);

                    if (location != null) {
                        mLatitude = location.getLatitude();
                        mLongitude = location.getLongitude();
                    }
                }
            }

            if (mIsGPSEnabled) {
                if (location == null) {
                    mLocationManager.requestLocationUpdates(
                            LocationManager.GPS_PROVIDER,
                            MIN_TIME_UPDATES,
                            MIN_DISTANCE_UPDATES, mLocationListener);

                    if (mLocationManager != null) {
                        location = mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);

                        if (location != null) {
                            mLatitude = location.getLatitude();
                            mLongitude = location.getLongitude();
                        }
                    }
                }
            }
        }
    }

    /**
     * removeUpdates takes the same listener off every provider it was registered with, network and
     * GPS alike.
     */
    private void removeLocationListener() {
        if (mLocationManager != null) {
            mLocationManager.removeUpdates(mLocationListener); // remove location listener.
        }
    }

    private void showGPSOnPopup() {
        RNAlertDialog.Builder builder = new RNAlertDialog.Builder(this);
        builder.setTitle(R.string.drive_auto_detection_off_popup_title);
        builder.setMessage(R.string.status_location_popup_notice_gps_off_message);
        // OK both leaves this screen and opens the system location settings. No other button is
        // set, so this is the only action offered.
        builder.setPositiveButton(R.string.common_btn_ok_title, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                LocationMapActivity.this.onBackPressed();
                startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
            }
        });
        builder.show();
    }

    /**
     * Wires the search box, the suggestion list and the clear and search buttons. Every path ends
     * in a MapSearchAutocompleteTask, which either fills the list or, in search-button mode,
     * chains to a details lookup.
     */
    private void initMapAddressSearch() {
        mAtvSearchText = (AutoCompleteTextView) findViewById(R.id.atvSearchText);
        final ListView lv = (ListView) findViewById(R.id.lvMapSearch);
        Button btnClear = (Button) findViewById(R.id.btnSearchClear);
        Button btnSearch = (Button) findViewById(R.id.btnSearch);

        mAtvSearchText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                lv.setVisibility(View.VISIBLE);
            }
        });
        mAtvSearchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the keyboard's search action starts a search. The listener returns true for
                // every action, so none reaches the default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    if (v.getText() != null) {
                        UiUtils.hideKeyboard(LocationMapActivity.this);
                        mSearchBtnSelected = true;
                        new MapSearchAutocompleteTask().execute(v.getText().toString());
                    }

                }
                return true;
            }
        });
        mAtvSearchText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each edit starts its own request; when each one completes it replaces the shared
                // lists and the adapter.
                new MapSearchAutocompleteTask().execute(mAtvSearchText.getText().toString());
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });


        btnClear.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the text also fires the TextWatcher, so an autocomplete request with
                // empty input follows.
                mAtvSearchText.setText("");
            }
        });

        btnSearch.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                // Empty input only shows a toast; no request is made and mSearchBtnSelected is
                // left unchanged.
                if (TextUtils.isEmpty(mAtvSearchText.getText().toString())) {
                    Toast.makeText(LocationMapActivity.this, R.string.search_music_error_msg, Toast.LENGTH_SHORT).show();
                } else {
                    UiUtils.hideKeyboard(LocationMapActivity.this);
                    String searchedText = mAtvSearchText.getText().toString();
                    mSearchBtnSelected = true;
                    new MapSearchAutocompleteTask().execute(searchedText);
                }

            }
        });
    }

    /**
     * Needs mGoogleMap to be set. It clears earlier markers and circles, draws the circle and
     * marker at the stored coordinates and zooms to level 16. It then starts a reverse-geocode
     * task that writes the address into tvSearchResult and preferences.
     */
    private void getCurrentPosition() {
        mGoogleMap.clear();

        LatLng myLocationLatLng = new LatLng(mLatitude, mLongitude);
        // Instantiates a new CircleOptions object and defines the center and radius
        CircleOptions circleOptions = new CircleOptions()
                .center(myLocationLatLng)
                .radius(mRadiusInMeters) // In meters
                .fillColor(mShadeColor)
                .strokeColor(mStrokeColor)
                .strokeWidth(3);

        mGoogleMap.addCircle(circleOptions);

        MarkerOptions markerOptions = new MarkerOptions();
        markerOptions.position(myLocationLatLng);
        markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_location_pointer));
        mGoogleMap.addMarker(markerOptions).showInfoWindow();
        mGoogleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(myLocationLatLng, 16f));

        new MapGeocodeTask().execute();
    }

    /**
     * A null point, as from a details lookup that failed before any success, changes nothing.
     * Otherwise it moves the shared coordinates to the point and redraws. It saves style as the
     * address directly, with no reverse-geocode request.
     */
    private void setMapSearchMarker(LatLng point, String style) {
        if (point != null) {

            mGoogleMap.clear();

            mLatitude = point.latitude;
            mLongitude = point.longitude;

            LatLng myLocationLatLng = new LatLng(mLatitude, mLongitude);
            // Instantiates a new CircleOptions object and defines the center and radius
            CircleOptions circleOptions = new CircleOptions()
                    .center(myLocationLatLng)
                    .radius(mRadiusInMeters) // In meters
                    .fillColor(mShadeColor)
                    .strokeColor(mStrokeColor)
                    .strokeWidth(3);

            mGoogleMap.addCircle(circleOptions);

            MarkerOptions markerOptions = new MarkerOptions();
            markerOptions.position(myLocationLatLng);
            markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_location_pointer));
            mGoogleMap.addMarker(markerOptions).showInfoWindow();
            mGoogleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(myLocationLatLng, 16f));

            TextView textView = (TextView) findViewById(R.id.tvSearchResult);
            textView.setText(style);
            ListenAppConfig.Preference.LOCATION_ADDRESS.setValue(style);
            ListenAppConfig.Preference.LOCATION_ADDRESS_LATITUDE.setValue(String.valueOf(mLatitude));
            ListenAppConfig.Preference.LOCATION_ADDRESS_LONGITUDE.setValue(String.valueOf(mLongitude));


        }
    }

    /**
     * Same drawing as setMapSearchMarker, but the address comes from MapGeocodeTask, which reads
     * the coordinates updated here.
     */
    private void setMapClickedNewMarker(LatLng point) {
        if (point != null) {

            mGoogleMap.clear();

            mLatitude = point.latitude;
            mLongitude = point.longitude;

            LatLng myLocationLatLng = new LatLng(mLatitude, mLongitude);
            // Instantiates a new CircleOptions object and defines the center and radius
            CircleOptions circleOptions = new CircleOptions()
                    .center(myLocationLatLng)
                    .radius(mRadiusInMeters) // In meters
                    .fillColor(mShadeColor)
                    .strokeColor(mStrokeColor)
                    .strokeWidth(3);

            mGoogleMap.addCircle(circleOptions);

            MarkerOptions markerOptions = new MarkerOptions();
            markerOptions.position(myLocationLatLng);
            markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_location_pointer));
            mGoogleMap.addMarker(markerOptions).showInfoWindow();
            mGoogleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(myLocationLatLng, 16f));

            new MapGeocodeTask().execute();

        }
    }

    /**
     * Starts the platform Geocoder fallback and returns "", which MapGeocodeTask then shows and
     * stores. The fallback task writes its own result when it completes.
     */
    private String geoCodeError() {
        new GeocodeNoAPITask().execute();
        return "";
    }

    /** The address on the maps server the MAPS_SERVER_ADDR setting names, if set. */
    private static String mapsAddress(String address) {
        // With MAPS_SERVER_ADDR unset or empty the address is returned unchanged. Otherwise every
        // occurrence of GOOGLE_MAPS_ADDR in it is replaced with the configured server.
        String server = ListenAppConfig.Preference.MAPS_SERVER_ADDR.getValue(null);
        return TextUtils.isEmpty(server) ? address : address.replace(ListenAppConfig.Preference.GOOGLE_MAPS_ADDR, server);
    }

    /**
     * Fills the shared prediction lists. Results are stored in per-task fields first, so
     * onPostExecute can tell a fresh parse (non-null) from a failure (null).
     */
    private class MapSearchAutocompleteTask extends AsyncTask<String, Void, ArrayList<String>> {
        private ArrayList<String> mNewResultList;
        private ArrayList<String> mNewSearchList;

        @Override
        protected ArrayList<String> doInBackground(String... args) {
            HttpURLConnection conn = null;
            StringBuilder jsonResults = new StringBuilder();
            try {
                // The query is read from mAtvSearchText when the request is built and URL-encoded,
                // so "main st" becomes "main+st". Predictions are limited to the US by the
                // components filter.
                StringBuilder sb = new StringBuilder(mapsAddress(PLACES_API_BASE) + TYPE_AUTOCOMPLETE + OUT_JSON);
                sb.append("?sensor=false");
                sb.append("&key=" + getString(R.string.google_maps_key));
                sb.append("&components=country:us");
                sb.append("&input=" + URLEncoder.encode(mAtvSearchText.getText().toString(), "utf8"));

                URL url = new URL(sb.toString());
                conn = (HttpURLConnection) url.openConnection();
                InputStreamReader in = new InputStreamReader(conn.getInputStream());

                // Load the results into a StringBuilder
                int read;
                char[] buff = new char[1024];
                while ((read = in.read(buff)) != -1) {
                    jsonResults.append(buff, 0, read);
                }


            } catch (MalformedURLException e) {
                Log.e(LOG_TAG, "Error processing Places API URL", e);
                // On a network failure mNewResultList stays null. onPostExecute then keeps the
                // shared lists, and the previous list is shown again.
                return mResultMapList;
            } catch (IOException e) {
                Log.e(LOG_TAG, "Error connecting to Places API", e);
                return mResultMapList;
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }

            try {
                // Create a JSON object hierarchy from the results
                JSONObject jsonObj = new JSONObject(jsonResults.toString());

                // A response without "predictions" throws here, before the new lists exist, so the
                // task falls back to the previous list.
                JSONArray resultArray = jsonObj.getJSONArray("predictions");
                // Both new lists are created before parsing. If "predictions" is empty,
                // getJSONObject(0) throws and they stay empty.
                mNewResultList = new ArrayList<String>(resultArray.length());
                mNewSearchList = new ArrayList<String>(resultArray.length());
                // In search-button mode only the first prediction is kept, and onPostExecute looks
                // up its reference.
                if (mSearchBtnSelected) {
                    mNewResultList.add(resultArray.getJSONObject(0).getString("description"));
                    mNewSearchList.add(resultArray.getJSONObject(0).getString("reference"));
                } else {
                    for (int i = 0; i < resultArray.length(); i++) {
                        mNewResultList.add(resultArray.getJSONObject(i).getString("description"));
                        mNewSearchList.add(resultArray.getJSONObject(i).getString("reference"));
                    }
                }

            } catch (JSONException e) {
                Log.e(LOG_TAG, "Cannot process JSON results", e);
            }

            return mNewResultList != null ? mNewResultList : mResultMapList;
        }

        @Override
        protected void onPostExecute(ArrayList<String> result) {
            // Both shared lists are swapped in together, keeping description and reference indices
            // matched.
            if (mNewResultList != null) {
                mResultMapList = mNewResultList;
                mSearchMapList = mNewSearchList;
            }
            // With no reference to look up, control falls through to showing the (possibly empty)
            // list, and mSearchBtnSelected is cleared.
            if (mSearchBtnSelected && mSearchMapList != null && !mSearchMapList.isEmpty()) {
                // The first reference is the only one kept in search-button mode, so index 0 is
                // the prediction the user searched for.
                mAddressRef = mSearchMapList.get(0);
                MapSearchDetailsTask details = new MapSearchDetailsTask();
                details.execute();
            } else {
                mSearchBtnSelected = false;
                // result is either the fresh list or the previous one, so a failed request leaves
                // the old suggestions on screen.
                MapSearchListAdapter mapSearchAdapter = new MapSearchListAdapter(LocationMapActivity.this, result);
                ListView lvMapSearch = (ListView) findViewById(R.id.lvMapSearch);
                lvMapSearch.setAdapter(mapSearchAdapter);
            }
        }

    }

    /**
     * Fetches place details for mAddressRef and parses result.geometry.location into mLatLng,
     * which onPostExecute passes to setMapSearchMarker.
     */
    private class MapSearchDetailsTask extends AsyncTask<String, Void, LatLng> {

        @Override
        protected LatLng doInBackground(String... args) {
            HttpURLConnection conn = null;
            StringBuilder jsonResults = new StringBuilder();
            try {
                StringBuilder sb = new StringBuilder(mapsAddress(PLACES_API_BASE) + TYPE_DETAILS + OUT_JSON);
                sb.append("?sensor=false");
                sb.append("&key=" + getString(R.string.google_maps_key));
                // Callers always set mAddressRef from mSearchMapList just before starting this
                // task.
                String ref = URLEncoder.encode(mAddressRef, "utf8");
                sb.append("&reference=" + ref);

                URL url = new URL(sb.toString());
                conn = (HttpURLConnection) url.openConnection();
                InputStreamReader in = new InputStreamReader(conn.getInputStream());

                // Load the results into a StringBuilder
                int read;
                char[] buff = new char[1024];
                while ((read = in.read(buff)) != -1) {
                    jsonResults.append(buff, 0, read);
                }


            } catch (MalformedURLException e) {
                Log.e(LOG_TAG, "Error processing Places API URL", e);
                // A network failure returns the last successful coordinates, or null before any,
                // and setMapSearchMarker ignores null.
                return mLatLng;
            } catch (IOException e) {
                Log.e(LOG_TAG, "Error connecting to Places API", e);
                return mLatLng;
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }

            try {
                // Create a JSON object hierarchy from the results
                JSONObject jsonObj = new JSONObject(jsonResults.toString());
                JSONObject resultObj = jsonObj.getJSONObject("result");
                JSONObject geometryObj = resultObj.getJSONObject("geometry");
                JSONObject locationObj = geometryObj.getJSONObject("location");

                // getString also returns numeric JSON values as text, so 37.5 arrives as "37.5"
                // and Double.valueOf turns it back into a double.
                String lat = locationObj.getString("lat");
                String lng = locationObj.getString("lng");
                // mLatLng changes only after every key has been read; any JSON error leaves the
                // previous value to be returned.
                mLatLng = new LatLng(Double.valueOf(lat), Double.valueOf(lng));

            } catch (JSONException e) {
                Log.e(LOG_TAG, "Cannot process JSON results", e);
            }

            return mLatLng;
        }

        @Override
        protected void onPostExecute(LatLng point) {
            // Search-button path: the label is the first description, and the list is hidden
            // because no row was clicked. On the list-click path mSelectedAddress was already set
            // by the click, so only the marker is placed.
            if (mSearchBtnSelected && mResultMapList != null && !mResultMapList.isEmpty()) {
                mSearchBtnSelected = false;
                mSelectedAddress = mResultMapList.get(0);
                ListView lv = (ListView) findViewById(R.id.lvMapSearch);
                lv.setVisibility(View.GONE);
                setMapSearchMarker(point, mSelectedAddress);
            } else
                setMapSearchMarker(point, mSelectedAddress);
        }

    }

    /**
     * Reverse-geocodes the current coordinates through the web service. On a connection failure it
     * hands off to GeocodeNoAPITask.
     */
    private class MapGeocodeTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... args) {
            String results = null;
            HttpURLConnection conn = null;
            StringBuilder jsonResults = new StringBuilder();
            try {
                StringBuilder sb = new StringBuilder(mapsAddress(PLACES_API_BASE_GEOCODE) + TYPE_GEOCODE + OUT_JSON);
                // The fields are read when the task runs, so with a latitude of 37.5 and a
                // longitude of 127.0 the query holds "latlng=37.5,127.0".
                sb.append("?latlng=" + mLatitude);
                sb.append("," + mLongitude);
                sb.append("&sensor=false");
                sb.append("&key=" + getString(R.string.google_maps_key));

                URL url = new URL(sb.toString());
                conn = (HttpURLConnection) url.openConnection();
                InputStreamReader in = new InputStreamReader(conn.getInputStream());

                // Load the results into a StringBuilder
                int read;
                char[] buff = new char[1024];
                while ((read = in.read(buff)) != -1) {
                    jsonResults.append(buff, 0, read);
                }


            } catch (MalformedURLException e) {
                Log.e(LOG_TAG, "Error processing Places API URL", e);
                return geoCodeError();
            } catch (IOException e) {
                Log.e(LOG_TAG, "Error connecting to Places API", e);
                return geoCodeError();
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }

            try {
                // Create a JSON object hierarchy from the results
                JSONObject jsonObj = new JSONObject(jsonResults.toString());
                // An empty "results" array makes getJSONObject(0) throw. results then stays null,
                // and onPostExecute receives null.
                JSONArray jsonArray = jsonObj.getJSONArray("results");
                String fmtAddress = jsonArray.getJSONObject(0).getString("formatted_address");

                results = fmtAddress;


            } catch (JSONException e) {
                Log.e(LOG_TAG, "Cannot process JSON results", e);
            }

            return results;
        }

        @Override
        protected void onPostExecute(String result) {
            TextView textView = (TextView) findViewById(R.id.tvSearchResult);
            textView.setText(result);
            ListenAppConfig.Preference.LOCATION_ADDRESS.setValue(result);
            ListenAppConfig.Preference.LOCATION_ADDRESS_LATITUDE.setValue(String.valueOf(mLatitude));
            ListenAppConfig.Preference.LOCATION_ADDRESS_LONGITUDE.setValue(String.valueOf(mLongitude));
        }
    }

    /**
     * Fallback that asks the platform Geocoder for one address at the current coordinates. It uses
     * the first address line, or a fixed not-found text on no match or an IOException.
     */
    private class GeocodeNoAPITask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... args) {
            String results = null;
            final Geocoder geocoder = new Geocoder(getBaseContext());

            List<Address> addresses = null;
            try {
                addresses = geocoder.getFromLocation(mLatitude, mLongitude, 1);
                if (addresses == null || addresses.isEmpty()) {
                    results = "Not found Your Address";
                } else {
                    Address address = addresses.get(0);
                    results = address.getAddressLine(0);
                }
            } catch (IOException e) {
                e.printStackTrace();
                results = "Not found Your Address";
            }
            return results;
        }

        @Override
        protected void onPostExecute(String result) {
            TextView textView = (TextView) findViewById(R.id.tvSearchResult);
            textView.setText(result);
            ListenAppConfig.Preference.LOCATION_ADDRESS.setValue(result);
            ListenAppConfig.Preference.LOCATION_ADDRESS_LATITUDE.setValue(String.valueOf(mLatitude));
            ListenAppConfig.Preference.LOCATION_ADDRESS_LONGITUDE.setValue(String.valueOf(mLongitude));
        }
    }

    /**
     * Shows each description in both the title and detail views of a row and highlights the row
     * equal to mAddress. A click starts a details lookup for that position.
     */
    private class MapSearchListAdapter extends BaseAdapter {
        private Context mCtx;
        private ArrayList<String> mAddressList;
        private int mLayout = R.layout.layout_map_search_list_item;
        private LayoutInflater mInflater;

        public MapSearchListAdapter(Context ctx, ArrayList<String> addressList) {
            mCtx = ctx;
            mInflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // A null list becomes an empty one, so getCount returns 0 and no rows are built.
            if (addressList != null) {
                mAddressList = addressList;
            } else {
                mAddressList = new ArrayList<String>();
            }
        }

        @Override
        public int getCount() {
            return mAddressList.size();
        }

        @Override
        public Object getItem(int position) {
            if (mAddressList.isEmpty() || mAddressList.get(position) == null) return null;
            return mAddressList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            // Recycled rows are reused, so the background is set on every call; otherwise a reused
            // row would keep the previous row's highlight.
            if (convertView == null) {
                convertView = mInflater.inflate(mLayout, parent, false);
            }

            TextView tvTitle = (TextView) convertView.findViewById(R.id.tvTitle);
            tvTitle.setText(mAddressList.get(position));
            TextView tvDetail = (TextView) convertView.findViewById(R.id.tvDetail);
            tvDetail.setText(mAddressList.get(position));

            String address = mAddressList.get(position);

            if (mAddress != null && address.equals(mAddress)) {
                convertView.setBackgroundColor(0xff03a99c);
            } else {
                convertView.setBackgroundColor(0xff14bfb1);
            }

            // The row's position is stored as its tag so the click handler can read back which row
            // was pressed.
            convertView.setTag(position);
            convertView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The click acts only when both shared lists are non-empty. It then uses the
                    // row position to pick both the reference for the details request and the
                    // label shown with the marker.
                    if (mSearchMapList != null && !mSearchMapList.isEmpty() && mResultMapList != null && !mResultMapList.isEmpty()) {
                        ListView lv = (ListView) findViewById(R.id.lvMapSearch);
                        lv.setVisibility(View.GONE);

                        UiUtils.hideKeyboard(LocationMapActivity.this);
                        mAddressRef = mSearchMapList.get(position);
                        mSelectedAddress = mResultMapList.get(position);
                        MapSearchDetailsTask details = new MapSearchDetailsTask();
                        details.execute();

                        // the clicked row's position is stored in its tag
                        int currentPosition = Integer.parseInt(v.getTag().toString());

                        // assign current address string to global string
                        mAddress = mAddressList.get(currentPosition);

                        // refresh the list to update the highlighted row
                        notifyDataSetChanged();
                    }
                }
            });

            return convertView;
        }

    }
}
