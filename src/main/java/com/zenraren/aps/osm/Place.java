/*
 * Holds one geocoding result, built in one of two ways. It is either parsed from a search JSON
 * object with a position, display name and bounding box, or built from a bare message and marked
 * not clickable. toString returns the name, so an ArrayAdapter shows it directly.
 */
package com.zenraren.aps.osm;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.osmdroid.util.BoundingBox;
import org.osmdroid.util.GeoPoint;

public class Place {

    private double latitude;
    private double longitude;
    private String name;
    private boolean clickable = true;

    private BoundingBox boundingBox;

    /**
     * Only the name is set, so the position stays 0,0 and the bounding box stays null.
     */
    public Place (String name) {
        this.name = name;

        this.clickable = false;
    }

    public Place (JSONObject jsonObject) throws JSONException {
        latitude = jsonObject.getDouble("lat");
        longitude = jsonObject.getDouble("lon");
        name = jsonObject.getString("display_name");

        //BoundingBox coordinates are sorted as ['south', 'north', 'west', 'east']
        //BoundingBox's requires ('north', 'east', 'south', 'west')
        JSONArray boundingBoxCoordinates = jsonObject.getJSONArray("boundingbox");

        // Example: ["48.80","48.90","2.20","2.40"] gives north 48.90, east 2.40, south 48.80 and
        // west 2.20.
        boundingBox = new BoundingBox(
                boundingBoxCoordinates.getDouble(1),
                boundingBoxCoordinates.getDouble(3),
                boundingBoxCoordinates.getDouble(0),
                boundingBoxCoordinates.getDouble(2));
    }

    public GeoPoint getGeoPoint() {
        return new GeoPoint(latitude, longitude);
    }

    public String getName() {
        return name;
    }

    public BoundingBox getBoundingBox() {
        return boundingBox;
    }

    public boolean isClickable() {
        return clickable;
    }

    @Override
    public String toString() {
        return name;
    }
}
