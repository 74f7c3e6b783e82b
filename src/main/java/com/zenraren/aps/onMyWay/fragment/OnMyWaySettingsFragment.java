/*
 * Lets the user set up an on-my-way check: an end date and time, plus an optional destination
 * point and radius on an osmdroid map. The user can place the destination by tapping the map or by
 * choosing an address from the autocomplete box, and can then either save the settings or save and
 * activate them. onCreateView builds the whole screen. The one-element geoPoint, marker and
 * radiusOverlay slots, the radius field and the calendar field are shared state: setMarker,
 * getRadiusText and the picker listeners write them, and the two save paths read them. Address
 * lookups run on a worker thread in searchAsync and come back through a LiveData that the screen
 * observes. Saving writes into the models held by PanicService, where a zero radius with 0,0
 * coordinates means there is no destination.
 */
package com.zenraren.aps.onMyWay.fragment;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.arch.lifecycle.MutableLiveData;
import android.arch.lifecycle.Observer;
import android.arch.lifecycle.ViewModelProviders;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.zenraren.aps.R;
import com.zenraren.aps.helper.hardware.KeyboardManager;
import com.zenraren.aps.onMyWay.viewModel.RendezVousSettingsViewModel;
import com.zenraren.aps.osm.AutocompleteArrayAdapter;
import com.zenraren.aps.osm.GeocoderIQ;
import com.zenraren.aps.osm.Place;
import com.zenraren.aps.osm.RadiusOverlay;
import com.zenraren.aps.panic.service.PanicService;
import com.zenraren.aps.settings.model.StatusModel;
import com.zenraren.aps.settings.viewModel.StatusViewModel;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.osmdroid.config.Configuration;
import org.osmdroid.events.MapEventsReceiver;
import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.util.MapTileIndex;
import org.osmdroid.views.MapController;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.MapEventsOverlay;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.mylocation.GpsMyLocationProvider;
import org.osmdroid.views.overlay.mylocation.MyLocationNewOverlay;

public class OnMyWaySettingsFragment extends Fragment {
    /**
     * Created in code in onCreateView and added to the layout; setMarker and the overlays all draw
     * on it.
     */
    MapView mapView;
    /**
     * These hold at most one chosen point, its marker and its radius circle, for this screen
     * only: a point left unsaved goes with it.
     */
    private GeoPoint[] geoPoint = new GeoPoint[1];
    private RadiusOverlay[] radiusOverlay = new RadiusOverlay[1];
    private Marker[] marker = new Marker[1];
    /**
     * At first it shows now plus five minutes; once a time is picked it shows the chosen end time.
     */
    private TextView txtBy;
    /**
     * The chosen end time. It starts at the moment the view is created and only the time picker
     * changes it. Both buttons reject it unless it is more than five minutes ahead.
     */
    private Calendar calendar;
    /**
     * mYear, mMonth and mDay hold the picked date between the date picker and the time picker;
     * mHour and mMinute hold the picked time.
     */
    private int mYear;
    private int mMonth;
    private int mDay;
    private int mHour;
    private int mMinute;
    private SeekBar radiusSeeker;
    /**
     * Radius in metres, either 2 or a multiple of 10. getRadiusText rewrites it on every seek bar
     * change; the circle and the saved settings read it.
     */
    private int radius = 2;
    /**
     * setMarker shows either this panel or the two location panels below, never both.
     */
    private LinearLayout llNoLocation;
    private LinearLayout llLocation;
    private LinearLayout llLocation2;
    private View rootView;
    /**
     * Built in onCreateView and then called from the worker thread in searchAsync.
     */
    GeocoderIQ geocoderIQ = null;
    /**
     * Written with setValue from the UI thread and with postValue from the search worker; its
     * observer fills the dropdown.
     */
    MutableLiveData<ArrayList<Place>> placeMutableLiveData = null;
    AutoCompleteTextView autoCompleteTextView;
    /******************************************************************************************
     * Critere de recherche
     ******************************************************************************************/
    boolean lock = false;
    /**
     * The latest query text. The text watcher writes it and the worker reads it to see whether its
     * result is out of date.
     */
    String search = "";
    /******************************************************************************************/


    @Override
    public View onCreateView(
            final LayoutInflater inflater, final ViewGroup container,
            final Bundle savedInstanceState) {

        // The application context feeds the osmdroid configuration load below and the no-location
        // toast.
        final Context ctx = getContext().getApplicationContext();
        // osmdroid needs its configuration loaded before the MapView below is created.
        Configuration.getInstance().load(ctx, PreferenceManager.getDefaultSharedPreferences(ctx));
        // Reset on every view creation, so a date picked earlier has to be picked again.
        calendar = Calendar.getInstance();

        // Inflate the layout for this fragment

        if (rootView != null) {
            // A view kept from an earlier creation is detached from its old parent first, because
            // a view can have only one parent.
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null) {
                parent.removeView(rootView);
            }
        }
        try {
            // If inflation throws, the previous rootView is kept and used.
            rootView = inflater.inflate(
                    R.layout.fragment_onmywaysettings, container, false);
        } catch (InflateException e) {
            /* map is already there, just return view as it is */
        }
        ConstraintLayout  cl = rootView.findViewById(R.id.location_OSMdroid);
        // Carries the map's zoom level from its draw pass to the zoom-button observer below.
        MutableLiveData<Double>zoomLevelListener=new MutableLiveData<>();

                            // A one-element array lets the anonymous MapView subclass update this
                            // captured local. It starts at -1 so the first draw always publishes a
                            // level.
                            final Double[] oldZoomLevel={-1.0};

        mapView = new MapView(getContext()){
            @Override
            protected void dispatchDraw(Canvas canvas) {
                super.dispatchDraw(canvas);
                // Publishes only on a change. For example, draws at zooms 17.0, 17.0 and 18.0
                // publish 17.0 and then 18.0.
                if(this.getZoomLevelDouble()!=oldZoomLevel[0]){
                    zoomLevelListener.setValue(this.getZoomLevelDouble());
                    oldZoomLevel[0] =this.getZoomLevelDouble();
                }

            }
        };
        // Tile source settings: zoom 0 to 18, 256-pixel tiles, png, and three interchangeable base
        // URLs with positional placeholders.
        mapView.setTileSource(new OnlineTileSourceBase("LocationIQ", 0, 18, 256, ".png", new String[]{
                        "https://a-tiles.locationiq.com/v2/obk/r/%1$s/%2$s/%3$s.png?key=YOUR_LOCATIONIQ_KEY"
                        ,"https://b-tiles.locationiq.com/v2/obk/r/%1$s/%2$s/%3$s.png?key=YOUR_LOCATIONIQ_KEY"
                        ,"https://c-tiles.locationiq.com/v2/obk/r/%1$s/%2$s/%3$s.png?key=YOUR_LOCATIONIQ_KEY"}) {
                    @Override
                    public String getTileURLString(long pMapTileIndex) {

                        // getBaseUrl picks one of the base URLs. The placeholders %1$s, %2$s and
                        // %3$s get zoom, x and y, so zoom 5, x 16, y 11 ends in /r/5/16/11.png.
                        final String url = getBaseUrl();
                        final int zoom = MapTileIndex.getZoom(pMapTileIndex);
                        final int x = MapTileIndex.getX(pMapTileIndex);
                        final int y = MapTileIndex.getY(pMapTileIndex);
                        return String.format(url, zoom, x, y);
                    }
                }
        );

        MapView.LayoutParams layoutParams=new MapView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, null, 0, 0, 0);
        mapView.setBuiltInZoomControls(true);
        mapView.setMultiTouchControls(true);
        mapView.setHorizontalMapRepetitionEnabled(false);
        mapView.setVerticalMapRepetitionEnabled(false);
        mapView.setMinZoomLevel(2.05);
        mapView.setMaxZoomLevel(20.0);
        // These are the Web Mercator latitude limits. With repetition off, the map cannot scroll
        // past a single copy of the world.
        mapView.setScrollableAreaLimitLatitude(85.05112877980659,
                -85.05112877980659, 0);
        mapView.setScrollableAreaLimitLongitude(-180.0, 180.0, 0);
        // Built-in zoom controls end up off; the zoomIn and zoomOut image buttons below drive the
        // controller instead.
        mapView.setBuiltInZoomControls(false);
        final MapController mapController = (MapController) mapView.getController();
        // A world-level start that is replaced by zoom 17 when a last location is found, and again
        // when a saved destination is restored at the end of this method.
        mapController.setZoom(3);
        ImageView zoomIn=rootView.findViewById(R.id.zoomInIV);
        ImageView zoomOut=rootView.findViewById(R.id.zoomOutIV);
        zoomIn.setClickable(true);
        // Through the state list, the icon is greyed while disabled or pressed.
        zoomIn.setImageDrawable(getStateListDrawableZoom(getResources().getDrawable(R.drawable.baseline_zoom_in_black_48)));
        zoomIn.setBackground(getStateListDrawableBackground());
        zoomIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mapController.zoomIn();

            }
        });
        zoomOut.setClickable(true);
        zoomOut.setImageDrawable(getStateListDrawableZoom(getResources().getDrawable(R.drawable.baseline_zoom_out_black_48)));
        zoomOut.setBackground(getStateListDrawableBackground());
        zoomOut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mapController.zoomOut();

            }
        });
        //ZoomControll observer
        zoomLevelListener.observe(this, new Observer<Double>() {
            @Override
            public void onChanged(Double aDouble) {
                // aDouble is unboxed for these comparisons. At the maximum zoom, zoom-in is
                // disabled; at the minimum, zoom-out is disabled; at any other level both are
                // enabled.
                if(aDouble==null){
                    return;
                }

                if(aDouble==mapView.getMaxZoomLevel()){
                    zoomIn.setEnabled(false);
                }
                else {
                    if (aDouble == mapView.getMinZoomLevel()) {
                        zoomOut.setEnabled(false);
                    } else {
                        zoomIn.setEnabled(true);
                        zoomOut.setEnabled(true);
                    }
                }

            }
        });
        //Last location uppdate frequency
        GpsMyLocationProvider gpsMyLocationProvider = new GpsMyLocationProvider(getContext());
        // Asks for updates after at least 1 metre or 1 millisecond.
        gpsMyLocationProvider.setLocationUpdateMinDistance(1);
        gpsMyLocationProvider.setLocationUpdateMinTime(1);
        // When no last location exists, the map keeps zoom 3 and a toast is shown.
        GeoPoint firstLocation = getLastKnowLocationGeoPoint(gpsMyLocationProvider, ctx);
        if (firstLocation != null) {
            mapController.setCenter(firstLocation);
            mapController.setZoom(17.0);
        }

        /*****************
         * Affichage du marker "Vous"
         ***********/
        final Marker myLocationMarker = new Marker(mapView);
        final GeoPoint myLocation = new GeoPoint(0, 0);
        Drawable d = getResources().getDrawable(R.drawable.baseline_person_pin_white_36);
        // Multiplying by opaque black turns the white icon black.
        d.setColorFilter(0xFF000000, PorterDuff.Mode.MULTIPLY);
        myLocationMarker.setIcon(d);
        myLocationMarker.setOnMarkerClickListener(new Marker.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker, MapView mapView) {
                // Returning false leaves a tap on the user marker unhandled.
                return false;
            }
        });
        // The anchor is the horizontal centre, near the bottom, so the tip of the pin sits on the
        // position.
        myLocationMarker.setAnchor(0.5f, 0.9f);
        MyLocationNewOverlay GPSLocationNewOverlay = new MyLocationNewOverlay(gpsMyLocationProvider, mapView) {
            @Override
            protected void drawMyLocation(Canvas canvas, MapView mapView, Location location) {
                // Instead of the overlay's own drawing, this moves the custom marker. Removing it
                // before adding keeps a single copy in the overlay list on every fix.
                mapView.getOverlays().remove(myLocationMarker);
                myLocation.setCoords(location.getLatitude(), location.getLongitude());
                myLocationMarker.setPosition(myLocation);
                mapView.getOverlays().add(myLocationMarker);
                mapView.invalidate();

            }
        };
        GPSLocationNewOverlay.enableMyLocation();
        // The accuracy circle is turned off, so only the marker marks the user.
        GPSLocationNewOverlay.setDrawAccuracyEnabled(false);
        mapView.getOverlays().add(GPSLocationNewOverlay);
        MapEventsReceiver mMapEventsReceiver = new MapEventsReceiver() {

            @Override
            public boolean singleTapConfirmedHelper(GeoPoint p) {
                // A single tap replaces the destination with the tapped point and redraws the
                // marker and circle.
                geoPoint[0] = p;
                setMarker();
                // Returning false leaves the tap unconsumed.
                return false;
            }

            @Override
            public boolean longPressHelper(GeoPoint p) {
                return false;
            }

        };
        MapEventsOverlay mapEventsOverlay = new MapEventsOverlay(mMapEventsReceiver);
        mapView.getOverlays().add(mapEventsOverlay);
        mapView.invalidate();
        cl.addView(mapView, cl.getChildCount(), layoutParams);
        ImageView centerMyLocattionButton = rootView.findViewById(R.id.centerMyLocattionButton);
        centerMyLocattionButton.setClickable(true);
        centerMyLocattionButton.setImageDrawable(getStateListDrawableZoom(getResources().getDrawable(R.drawable.ic_gps_fixed_black_24dp)));
        centerMyLocattionButton.setBackground(getStateListDrawableBackground());
        centerMyLocattionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reads the last location again on each press and animates to zoom 17 over 2000
                // ms. When there is none, only the toast appears.
                final GeoPoint myPosition = getLastKnowLocationGeoPoint(gpsMyLocationProvider, ctx);
                if (myPosition != null) {
                    mapController.animateTo(myPosition, 17.0, 2000L);
                }
            }
        });
        // The geocoder gets the key from the general settings only once the app is validated;
        // otherwise it gets an empty key.
        geocoderIQ = new GeocoderIQ((PanicService.generalSettingsModel.isAppValidate() ? PanicService.generalSettingsModel.getLocationIQKey() : ""), getContext());
        autoCompleteTextView =  rootView.findViewById(R.id.searchTextView);
        final AutocompleteArrayAdapter adapter = new AutocompleteArrayAdapter(getContext(), android.R.layout.simple_list_item_1, new ArrayList<Place>());
        autoCompleteTextView.setAdapter(adapter);
        placeMutableLiveData = geocoderIQ.getAutocompleteLiveData();
        // Each new list replaces the adapter's items and opens the dropdown. This includes the
        // empty list and the searching entry that the text watcher sets.
        placeMutableLiveData.observe(this, new Observer<ArrayList<Place>>() {
            @Override
            public void onChanged(ArrayList<Place> l) {
                adapter.setItems(l);
                autoCompleteTextView.showDropDown();
            }

        });
        autoCompleteTextView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                Place p = (Place) autoCompleteTextView.getAdapter().getItem(i);
                // Entries that are not clickable are ignored. A clickable place zooms the map to
                // its bounds, hides the keyboard and becomes the destination.
                if (p.isClickable()) {
                    mapView.zoomToBoundingBox(p.getBoundingBox(), true);
                    KeyboardManager.hideKeyboard(getActivity());
                    geoPoint[0] = p.getGeoPoint();
                    setMarker();
                }

            }
        });
        ImageView erase = rootView.findViewById(R.id.eraseIV);
        // The erase icon starts greyed because the box is empty; the text watcher below keeps this
        // tint in step with the text.
        erase.setColorFilter(getResources().getColor(R.color.colorDivider), PorterDuff.Mode.SRC_IN);
        erase.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                autoCompleteTextView.setText("");
            }

        });
        autoCompleteTextView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                if (charSequence.length() == 0) {
                    erase.setColorFilter(getResources().getColor(R.color.colorDivider), PorterDuff.Mode.SRC_IN);
                } else {
                    erase.clearColorFilter();
                }
                // A change caused by choosing a dropdown item stops here, so a selection does not
                // start a new search.
                if (autoCompleteTextView.isPerformingCompletion()) {
                    return;
                }
                // Every typed change first empties the dropdown list.
                ArrayList<Place> placeResult = new ArrayList<>();
                placeMutableLiveData.setValue(placeResult);
                // Searching starts only at 7 characters. Typing a sixth character just clears the
                // list, and the seventh starts a lookup.
                if (charSequence.length() > 6) {

                    search = charSequence.toString();
                    // getValue returns the empty list set just above, so a single searching entry
                    // shows until the worker posts results.
                    if (placeMutableLiveData.getValue() != null) {
                        if (placeMutableLiveData.getValue().isEmpty()) {
                            placeResult.add(new Place(getResources().getString(R.string.searching)));
                            placeMutableLiveData.setValue(placeResult);
                        }
                    }
                    // Only one worker runs at a time. While it runs, later text only updates
                    // search, and the worker's loop picks that up.
                    if (!lock) {

                        lock = true;
                        Thread t = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                searchAsync();
                            }
                        });
                        t.start();
                    }

                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        /*************************************************************************************************
         * Affichage de l'heure de fin
         **************************************************************************************************/
        txtBy = rootView.findViewById(R.id.labelBy);
        // Only the label shows this time; calendar itself is not moved forward.
        txtBy.setText(String.format("%s %s %s", PanicService.mainContext.getString(R.string.countermandtime),
                PanicService.mainContext.getString(R.string.after),
                DateFormat.getDateTimeInstance(
                        DateFormat.LONG, DateFormat.SHORT).format(
                        new Date(Calendar.getInstance().getTimeInMillis() + 300000)))//add 5min
        );
        /******************************************************************************
         * preparation de l'affichage du label contenant le message explicatif sur le range
         ***************************************************************************/
        radiusSeeker = rootView.findViewById(R.id.seekerRadius);
        int storedRadius = PanicService.rendezVousSettingsModel.getOmwRadius();
        // Maps the stored radius to seek bar progress: a stored 2 becomes 0, and otherwise the
        // radius is divided by 10. So 50 becomes 5, which maps back to 50. A stored 0 (no
        // destination) also gives 0, which shows 2 metres.
        radiusSeeker.setProgress((storedRadius == 2 ? storedRadius - 2 : storedRadius / 10));
        final TextView txtRadius = rootView.findViewById(R.id.labelRadius);
        // getRadiusText also sets radius here, so radius matches the stored value before a saved
        // destination's circle is restored below.
        txtRadius.setText(getRadiusText(radiusSeeker.getProgress()));
        radiusSeeker.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar arg0) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar arg0) {
            }

            @Override
            public void onProgressChanged(SeekBar arg0, int progress, boolean arg2) {
                // Each move updates the label, the radius field and any existing circle right
                // away.
                txtRadius.setText(getRadiusText(progress));

            }
        });

        /*****************************************************************
         * Pour gerer la date
         *****************************************************************/
        ImageButton btnOMWDateTime = rootView.findViewById(R.id.btnOMWDateTime);
        btnOMWDateTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any earlier invalid-time warning is hidden when a new date is being picked.
                rootView.findViewById(R.id.labelInvalidDateTime).setVisibility(View.INVISIBLE);
                Calendar currentCal = Calendar.getInstance();

                mYear = currentCal.get(Calendar.YEAR);
                mMonth = currentCal.get(Calendar.MONTH);
                mDay = currentCal.get(Calendar.DAY_OF_MONTH);
                // A new listener for each dialog resets its one-shot guard, so each date pick
                // opens exactly one time picker.
                DatePickerDialog d = new DatePickerDialog(getContext(), new mDateSetListener(), mYear, mMonth, mDay);

                // Past days cannot be picked. The time of day is not limited here; the buttons
                // check it instead.
                d.getDatePicker().setMinDate(currentCal.getTimeInMillis());
                d.getDatePicker().setCalendarViewShown(false);
                d.show();
            }
        });

        final Button btnActivate =rootView.findViewById(R.id.btnActivate);
        btnActivate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both buttons require the end to be strictly later than now plus five minutes. At
                // 14:00, an end of 14:04 is refused and 14:06 is accepted.
                Calendar currentCal = Calendar.getInstance();
                currentCal.add(Calendar.MINUTE, 5);

                if (currentCal.before(calendar)) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    // Only the wording depends on whether a destination is set; both dialogs route
                    // their buttons to dialogSaveClickListener.
                    if (geoPoint[0] != null) {
                        builder.setMessage(PanicService.mainContext.getString(R.string.activatewithlocation)).setPositiveButton(PanicService.mainContext.getString(android.R.string.yes),
                                dialogSaveClickListener).setNegativeButton(PanicService.mainContext.getString(android.R.string.no),
                                dialogSaveClickListener).show();
                    } else {
                        builder.setMessage(PanicService.mainContext.getString(R.string.activatewithoutlocation)).setPositiveButton(PanicService.mainContext.getString(android.R.string.yes),
                                dialogSaveClickListener).setNegativeButton(PanicService.mainContext.getString(android.R.string.no),
                                dialogSaveClickListener).show();
                    }
                } else if (!currentCal.before(calendar)) {
                    // The end time is too close or already past, so the warning label and a toast
                    // are shown.
                    rootView.findViewById(R.id.labelInvalidDateTime).setVisibility(View.VISIBLE);
                    Toast.makeText(getContext(), R.string.futuredate, Toast.LENGTH_LONG).show();
                }

            }
        });
        Button btnSave = rootView.findViewById(R.id.btnSave);
        btnSave.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Calendar currentCal = Calendar.getInstance();
                currentCal.add(Calendar.MINUTE, 5);

                if (!currentCal.before(calendar)) {

                    rootView.findViewById(R.id.labelInvalidDateTime).setVisibility(View.VISIBLE);
                    Toast.makeText(getContext(), R.string.futuredate, Toast.LENGTH_LONG).show();
                    return;
                }
                // Every save resets the proximity status to NOTDEFINED.
                PanicService.statusModel.setInProximity(StatusModel.ProximityType.NOTDEFINED);
                if (geoPoint[0] != null) {
                    PanicService.rendezVousSettingsModel.setOmwRadius( radius);
                    PanicService.rendezVousSettingsModel.setOmwLatitude( geoPoint[0].getLatitude());
                    PanicService.rendezVousSettingsModel.setOmwLongitude( geoPoint[0].getLongitude());
                } else {
                    // A zero radius with 0,0 records that there is no destination; onCreateView
                    // restores a point only when the radius is non-zero.
                    PanicService.rendezVousSettingsModel.setOmwRadius( 0);
                    PanicService.rendezVousSettingsModel.setOmwLatitude( 0.0);
                    PanicService.rendezVousSettingsModel.setOmwLongitude( 0.0);
                }
                PanicService.rendezVousSettingsModel.setOmwCalendar( calendar);
                // Both view models are obtained in this fragment's scope and receive the shared
                // models just edited.
                ViewModelProviders.of(OnMyWaySettingsFragment.this).get(RendezVousSettingsViewModel.class).addSettings(PanicService.rendezVousSettingsModel);
                ViewModelProviders.of(OnMyWaySettingsFragment.this).get(StatusViewModel.class).setSettings(PanicService.statusModel);

                Toast.makeText(getContext(), R.string.onmywaysavedactivate, Toast.LENGTH_LONG).show();
                // After saving, the screen is left without activating anything.
                getActivity().onBackPressed();

            }
        });

        llNoLocation = rootView.findViewById(R.id.widget01);
        llLocation = rootView.findViewById(R.id.widget02);
        llLocation2 = rootView.findViewById(R.id.widget03);


        // A saved destination is restored, centred at zoom 17 and drawn with the radius already
        // taken from the seek bar.
        if (PanicService.rendezVousSettingsModel.getOmwRadius() != 0) {
            geoPoint[0] = new GeoPoint( PanicService.rendezVousSettingsModel.getOmwLatitude(),  PanicService.rendezVousSettingsModel.getOmwLongitude());
            mapController.setCenter(geoPoint[0]);
            mapController.setZoom(17);
            setMarker();
        }

        return rootView;

    }
    /**
     * Runs on the worker thread started by the text watcher. Each pass snapshots search, calls the
     * geocoder and waits for the result. If the text changed in the meantime, another pass runs.
     * For example, typing "Avenue 12" while the call for "Avenue 1" was running loops once more.
     * Only the final list is posted, and then lock is cleared so the next typing can start a
     * worker.
     */
    public void searchAsync() {
        String tempSearch = "";
        ArrayList<Place> result = null;
        ArrayList<Place> places = new ArrayList<>();

        do {
            tempSearch = search;
            result = geocoderIQ.searchCall(tempSearch, this);
            synchronized (this) {
                try {

                    // wait() returns only after something calls notify on this fragment's monitor;
                    // searchCall is handed this fragment, and the result list is copied into places
                    // only after that wake-up.
                    this.wait();
                    places.clear();
                    places.addAll(result);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            //tant que le résultat n'est pas a jour !!

        } while (!tempSearch.equals(search));
        // postValue is used because this runs off the main thread, where setValue is not allowed.
        placeMutableLiveData.postValue(places);
        lock = false;

    }
    private String getRadiusText(int progress){

       // Progress 0 gives 2 metres; any other progress is multiplied by 10, so 3 gives 30.
       radius=(progress==0?progress+2:progress*10);
        String s= String.format("%s : %d %s", PanicService.mainContext.getString(R.string.radius), radius,
                PanicService.mainContext.getString(R.string.meters).toLowerCase());
        // The circle is resized only when a destination exists; otherwise only the label and the
        // radius field change.
        if (radiusOverlay[0] != null) {
            radiusOverlay[0].setRadius(radius);
            mapView.invalidate();
        }
        return s;
    }
    private void setMarker() {
        // Both old overlays are removed before new ones are added, because this runs on every
        // change of destination.
        if(marker[0]!=null&&radiusOverlay[0]!=null){
            mapView.getOverlays().remove(marker[0]);
            mapView.getOverlays().remove(radiusOverlay[0]);
        }
        if(geoPoint[0]!=null){
            // A new marker and a new circle are made on every call rather than moved.
            marker[0] = new Marker(mapView);
            geoPoint[0].setAltitude(100);
            marker[0].setPosition(geoPoint[0]);
            Drawable d = getResources().getDrawable(R.drawable.baseline_place_white_48);
            d.setColorFilter(0xFF0000FF, PorterDuff.Mode.MULTIPLY);
            marker[0].setIcon(d);
            marker[0].setAnchor(0.5f, 0.9f);
            mapView.getOverlays().add(marker[0]);
            // Tapping the destination marker clears the destination and hides its panels;
            // returning true marks the tap as handled.
            marker[0].setOnMarkerClickListener(new Marker.OnMarkerClickListener() {
                @Override
                public boolean onMarkerClick(Marker marker, MapView mapView) {
                    geoPoint[0] = null;
                    setMarker();
                    return true;
                }
            });
            // The circle uses the current radius, which the seek bar keeps up to date.
            radiusOverlay[0] = new RadiusOverlay(geoPoint[0], radius);
            mapView.getOverlays().add(radiusOverlay[0]);
            // With a destination, the two location panels show and the no-location panel hides.
            llLocation.setVisibility(View.VISIBLE);
            llLocation2.setVisibility(View.VISIBLE);
            llNoLocation.setVisibility(View.INVISIBLE);
        }
        else {
            // The slots are cleared so that the next call does not remove overlays that are
            // already gone.
            marker[0]=null;
            radiusOverlay[0]=null;
            llLocation.setVisibility(View.INVISIBLE);
            llLocation2.setVisibility(View.INVISIBLE);
            llNoLocation.setVisibility(View.VISIBLE);

        }
        mapView.invalidate();

   }
    public StateListDrawable getStateListDrawableZoom(Drawable drawable){

        StateListDrawable stateListDrawable = new StateListDrawable();
        // A mutated copy takes the grey tint, so the original drawable stays untinted for the
        // default state.
        Drawable d=drawable.getConstantState().newDrawable().mutate();
        d.setColorFilter(getResources().getColor(R.color.colorDivider),PorterDuff.Mode.SRC_IN);

        //state_enabled "disabled" == d
        stateListDrawable.addState(new int[]{-android.R.attr.state_enabled}, d);
        //state pressed == d
        stateListDrawable.addState(new int[]{android.R.attr.state_pressed }, d);
        //state "default ==Src
        stateListDrawable.addState(new int[]{},drawable);

        return stateListDrawable;
    }
    public StateListDrawable getStateListDrawableBackground(){
        // The same order applies here: a grey border while disabled or pressed, and the plain
        // border otherwise.
        StateListDrawable stateListDrawable = new StateListDrawable();
        stateListDrawable.addState(new int[]{-android.R.attr.state_enabled}, getResources().getDrawable(R.drawable.item_border_gray));
        stateListDrawable.addState(new int[]{android.R.attr.state_pressed}, getResources().getDrawable(R.drawable.item_border_gray));
        stateListDrawable.addState(new int[]{},getResources().getDrawable(R.drawable.item_border));
        return stateListDrawable;
    }
    /******************************************************************************************************************************
     * Activation des settings
     ********************************************************************************************************************************/
    DialogInterface.OnClickListener dialogSaveClickListener = new DialogInterface.OnClickListener() {

        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    PanicService.statusModel.setInProximity(StatusModel.ProximityType.NOTDEFINED);
                    if (geoPoint[0] != null) {
                        PanicService.rendezVousSettingsModel.setOmwRadius( radius);
                        PanicService.rendezVousSettingsModel.setOmwLatitude( geoPoint[0].getLatitude());
                        PanicService.rendezVousSettingsModel.setOmwLongitude( geoPoint[0].getLongitude());
                    } else {
                        PanicService.rendezVousSettingsModel.setOmwRadius( 0);
                        PanicService.rendezVousSettingsModel.setOmwLatitude( 0.0);
                        PanicService.rendezVousSettingsModel.setOmwLongitude( 0.0);
                    }
                    PanicService.rendezVousSettingsModel.setOmwCalendar( calendar);
                    ViewModelProviders.of(OnMyWaySettingsFragment.this).get(RendezVousSettingsViewModel.class).addSettings(PanicService.rendezVousSettingsModel);
                    ViewModelProviders.of(OnMyWaySettingsFragment.this).get(StatusViewModel.class).setSettings(PanicService.statusModel);

                    Toast.makeText(getContext(), R.string.onmywaysavedconfirm, Toast.LENGTH_LONG).show();
                    getActivity().onBackPressed();
                    // Activation runs after the models have been handed to the view models.
                    PanicService.instance.OnMyWayActivateClick();
                    break;
                case DialogInterface.BUTTON_NEGATIVE:

                    break;
            }
        }
    };
    @Override
    public void onPause() {
        // The keyboard is hidden whenever the fragment pauses, for example when leaving the search
        // box.
        KeyboardManager.hideKeyboard(getActivity());
        super.onPause();

    }
    /***********************************************************************************************
     * Chargement de la derniere location connue pour centrer la carte
     ***********************************************************************************************/
    private GeoPoint getLastKnowLocationGeoPoint(GpsMyLocationProvider lp, Context context) {
        // The LocationManager is only available while the fragment is attached to an activity;
        // otherwise the lookup falls through to the osmdroid provider alone.
        LocationManager lm = null;
        if (getActivity() != null) {
            lm = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
        }
        Location location = null;
        // Lookup order: the osmdroid provider first, then the GPS provider, then the network
        // provider. When all three have nothing, a toast is shown and null is returned.
        if (lp.getLastKnownLocation() != null) {
            location = lp.getLastKnownLocation();
        } else if (lm != null && lm.getLastKnownLocation(LocationManager.GPS_PROVIDER) != null) {
            location = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        } else if (lm != null && lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER) != null) {
            location = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        } else {

            Toast.makeText(context, R.string.no_location_found, Toast.LENGTH_LONG).show();
            return null;
        }
        return new GeoPoint(location.getLatitude(), location.getLongitude());

    }
    /*****************************************************************************************
     * Pour la date
     ****************************************************************************/
    class mTimeSetListener implements TimePickerDialog.OnTimeSetListener {

        @Override
        public void onTimeSet(TimePicker tp, int hr, int min) {
            // Combines the date kept from the date picker with the picked time. calendar.set
            // leaves the seconds and milliseconds as they were.
            mHour = hr;
            mMinute = min;
            calendar.set(mYear, mMonth, mDay, mHour, mMinute);
            // The label now shows only the formatted end time.
            txtBy.setText(String.format("%s", DateFormat.getDateTimeInstance(
                    DateFormat.LONG, DateFormat.SHORT).format(calendar.getTime())));

        }
    }

    class mDateSetListener implements DatePickerDialog.OnDateSetListener {
        /**
         * Only the first onDateSet of this instance opens the time picker; any later call returns
         * at once.
         */
        boolean runOnce = false;


        @Override
        public void onDateSet(DatePicker dp, int yr, int month, int day) {
            if (runOnce) {
                return;
            } else {
                runOnce = true;
                Calendar currentTime = Calendar.getInstance();
                mHour = currentTime.get(Calendar.HOUR_OF_DAY);
                mMinute = currentTime.get(Calendar.MINUTE);
                // The time picker starts at the current time and uses the device's 24-hour
                // setting.
                TimePickerDialog d = new TimePickerDialog(getContext(), new mTimeSetListener(), mHour, mMinute, android.text.format.DateFormat.is24HourFormat(getActivity()));
                d.show();
                // show() returns without waiting, so these fields are set before the user can
                // confirm a time.
                mYear = yr;
                mMonth = month;
                mDay = day;
            }

        }

    }
}
