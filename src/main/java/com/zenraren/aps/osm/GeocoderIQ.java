/*
 * Builds request URLs for a place search and a static map image, and runs the search through a
 * Volley queue created per instance. searchCall returns an empty list at once, fills it from the
 * network callbacks, then calls notify on the caller's lock object, so a caller is expected to
 * wait on that lock and read the list afterwards. Rate-limit errors (HTTP 429) are retried up to
 * three times, one second apart, before the lock is released; other errors add one non-clickable
 * message entry. The autocomplete LiveData is created here and only handed out.
 */
package com.zenraren.aps.osm;

import android.arch.lifecycle.MutableLiveData;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.Volley;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class GeocoderIQ {

    //Link to search OSM
    private static final String searchURL = "https://api.locationiq.com/v1/search.php?key=%1$s&q=\"%2$s\"&limit=5&format=json";

    //Link to get static map image
    private static final String staticURL = "https://maps.locationiq.com/v2/staticmap?key=%1$s&center=%2$s,%3$s&zoom=%4$s&size=%5$sx%6$s&format=png&maptype=roadmap&markers=icon:small-green-cutout|%2$s,%3$s";

    private String key;
    private RequestQueue requestQueue;
    private MutableLiveData<ArrayList<Place>> autocompleteLiveData;

    public GeocoderIQ (String key, Context context) {
        this.key = key;

        requestQueue = Volley.newRequestQueue(context);

        autocompleteLiveData = new MutableLiveData<>();
    }

    public MutableLiveData<ArrayList<Place>> getAutocompleteLiveData() {
        return autocompleteLiveData;
    }

    /**
     * tryNumber is a one-element array so the anonymous listener can increment it; the count is
     * shared by every retry of this one search.
     */
    public ArrayList<Place> searchCall (String searchQuery, Object lock) {

        //Number of tries
        final int [] tryNumber = {0};

        //The query is encoded so it can't alter the other URL parameters
        String encodedQuery = searchQuery;
        try {
            if (searchQuery != null) {
                encodedQuery = URLEncoder.encode(searchQuery, "UTF-8");
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // A null query is left as is and is formatted as the text "null". The query is also
        // wrapped in double quotes in the URL, and at most five results are requested.
        String url = String.format(searchURL, key, encodedQuery);

        //Results; filled in by the listeners
        final ArrayList<Place> places = new ArrayList<>();

        Response.Listener<JSONArray> successListener =
                new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {

                // Each array element becomes a Place. An element missing lat, lon, display_name or
                // boundingbox is skipped, and the other elements are still kept.
                for (int i = 0; i < response.length(); i++) {
                    try {
                        JSONObject object = (JSONObject) response.get(i);
                        Place place = new Place(object);

                        places.add(place);

                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

                // Notify runs only after the loop ends, so a waiting caller sees the whole result
                // set at once.
                synchronized (lock) {
                    lock.notify();
                }
            }
        };

        //Re-sends the request when the call rate is exceeded
        Response.ErrorListener errorListener =  new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        //Error 429 -> Too many requests
                        if (volleyError.networkResponse != null && volleyError.networkResponse.statusCode == 429) {
                            // Example: the first three 429 responses raise tryNumber to 1, 2 and
                            // 3, and each schedules a resend. A fourth 429 falls through to notify
                            // with no results and no error entry added.
                            if (tryNumber[0] < 3) {
                                //Call is re-tried 3 times
                                tryNumber[0] += 1;
                                //Send the next request after 1 second, posted so that the main
                                //thread running this listener is not held up meanwhile
                                final Response.ErrorListener retry = this;
                                // The resend reuses this same listener, so its next error goes
                                // through this counter again.
                                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        JsonArrayRequest request = new JsonArrayRequest(Request.Method.GET,
                                                url,
                                                null,
                                                successListener,
                                                retry); //RE-CALL
                                        requestQueue.add(request);
                                    }
                                }, 1000);

                                // Returning here skips the notify, so the caller keeps waiting
                                // until the resent request answers.
                                return;
                            }
                        }
                        else {
                            String errorMessage = "Error in search";

                            // Any error other than 429, including one with no network response,
                            // yields a single non-clickable entry so the list is not empty.
                            places.add(new Place(errorMessage));
                        }

                        synchronized (lock) {
                            lock.notify();
                        }
                    }
                };

        JsonArrayRequest request = new JsonArrayRequest(
                Request.Method.GET,
                url,
                null,
                successListener,
                errorListener);

        requestQueue.add(request);

        return places;
    }

    //Static function, as it doesn't interact with anything outside
    public static String getStaticCall (String key, double latitude, double longitude, double zoom, int width, int height) {
        // With an empty key no URL is built, and an empty string is returned for the caller to
        // test.
        if (key.equals("")) {
            return "";
        }
        else {
            // Latitude and longitude fill both the center and the marker, so the marker sits at
            // the image center. For example, latitude 48.85, longitude 2.35, zoom 15.0, width 600
            // and height 400 give center=48.85,2.35, zoom=15.0 and size=600x400.
            return String.format(staticURL, key, latitude, longitude, zoom, width, height);
        }
    }
}
