/*
 * Draws a circle of a given radius in meters around a fixed point on an osmdroid map. On each
 * non-shadow draw, the point is projected to screen pixels and the radius is converted to pixels
 * at the current zoom. The circle is then painted twice with one shared Paint: a faint fill, then
 * a stronger outline.
 */
package com.zenraren.aps.osm;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.Projection;
import org.osmdroid.views.overlay.Overlay;

//Displays a radius around a point on the map
public class RadiusOverlay extends Overlay {

    private Paint radiusPaint = new Paint();

    //Point of the center
    private final Point screenCoords = new Point();
    /**
     * Set only in the constructor; setRadius changes the size but never the center.
     */
    private GeoPoint location;

    //Radius in meters
    private float radius = 0.0f;

    public RadiusOverlay (GeoPoint geoPoint, float r) {
        super();

        location = geoPoint;
        radius = r;

        radiusPaint.setStrokeWidth(2);
        // setColor makes the paint opaque blue; draw then changes only its alpha.
        radiusPaint.setColor(Color.BLUE);
        radiusPaint.setAntiAlias(true);
    }

    public void setRadius (float r) {
        radius = r;
    }

    // On detach, null out the references
    @Override
    public void onDetach(MapView unused) {
        radiusPaint = null;
    }

    @Override
    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
        if (shadow) {
            // no shadow
            return;
        }

        if (location != null) {
            Projection pj = mapView.getProjection();
            // screenCoords is reused on every draw rather than allocated each time, and a radius
            // of zero or less draws no circle at all.
            pj.toPixels(location, screenCoords);

            //Draw a circle based on the current radius
            if (radius > 0) {
                float pixels = pj.metersToPixels(radius);

                radiusPaint.setAntiAlias(false);
                // An alpha of 30 out of 255 keeps the fill mostly transparent. The outline below
                // uses 150 with anti-aliasing back on. The style is reset each time because both
                // passes share one Paint.
                radiusPaint.setAlpha(30);
                radiusPaint.setStyle(Paint.Style.FILL);

                canvas.drawCircle(screenCoords.x, screenCoords.y, pixels, radiusPaint);

                radiusPaint.setAntiAlias(true);
                radiusPaint.setAlpha(150);
                radiusPaint.setStyle(Paint.Style.STROKE);

                canvas.drawCircle(screenCoords.x, screenCoords.y, pixels, radiusPaint);
            }
        }
    }
}
