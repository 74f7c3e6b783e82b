/*
 * Wraps the Google Play services fused location client for one context. The constructors chain
 * from a bare setup, to one with request priority and interval, to one that also sets the
 * callback. The callback is held through a LocationCallbackReference wrapper, and a flag keeps
 * startLocationUpdates from registering it twice until stopLocationUpdates clears the flag. It
 * also exposes the Play services availability check with its error dialog, and one-off
 * last-location lookups.
 */
package com.zenraren.aps.helper.location;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;

import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.zenraren.aps.MainActivity;

public class FusedLocationHelper {

    private boolean requestingLocationUpdates = false;

    private Context context;
    private GoogleApiAvailability googleApiAvailability;
    private FusedLocationProviderClient fusedLocationProviderClient;
    private LocationRequest locationRequest;
    private LocationCallback locationCallback;

    public FusedLocationHelper(Context context){
        this.context = context;
        googleApiAvailability = GoogleApiAvailability.getInstance();
        fusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(context);
        // The request keeps the library defaults until setLocationRequest sets its priority and
        // interval.
        locationRequest = new LocationRequest();
    }

    public FusedLocationHelper(Context context, int priority, long interval){
        this(context);
        setLocationRequest(priority, interval);
    }

    public FusedLocationHelper(Context context, int priority, long interval, LocationCallback currentLocationCallback){
        this(context, priority, interval);
        setLocationCallback(currentLocationCallback);
    }

    public int isGooglePlayServicesAvailable(){
        return googleApiAvailability.isGooglePlayServicesAvailable(context);
    }

    public void showErrorDialogFragment(final Activity activity){
        googleApiAvailability.showErrorDialogFragment(activity,
                googleApiAvailability.isGooglePlayServicesAvailable(context),
                1/*Dialog ID*/,
                new DialogInterface.OnCancelListener(){
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the dialog finishes the activity only when the helper was
                        // built with a MainActivity context.
                        if(context instanceof MainActivity)
                            activity.finish();
                    }
                });
    }

    @SuppressLint("MissingPermission")
    public void setLocationRequest(int priority, long interval){
        this.locationRequest.setPriority(priority);
        this.locationRequest.setInterval(interval);
    }

    public void setLocationCallback(LocationCallback locationCallback){
        // Each call makes a new wrapper, and stopLocationUpdates removes whichever wrapper is
        // current, so replace the callback only while updates are stopped.
        this.locationCallback = new LocationCallbackReference(locationCallback);
    }

    @SuppressLint("MissingPermission")
    public void startLocationUpdates(){
        if (!requestingLocationUpdates){
            fusedLocationProviderClient.requestLocationUpdates(
                    locationRequest,
                    locationCallback,
                    null);
            requestingLocationUpdates = true;
        }
    }

    public void stopLocationUpdates(){
        fusedLocationProviderClient.removeLocationUpdates(locationCallback);
        requestingLocationUpdates = false;
    }

    @SuppressLint("MissingPermission")
    public void getLastLocation(OnSuccessListener<Location> locationOnSuccessListener){
        fusedLocationProviderClient
                .getLastLocation()
                .addOnSuccessListener(locationOnSuccessListener);
    }

    @SuppressLint("MissingPermission")
    public void getLastLocation(OnSuccessListener<Location> locationOnSuccessListener, OnFailureListener onFailureListener){
        fusedLocationProviderClient
                .getLastLocation()
                .addOnSuccessListener(locationOnSuccessListener)
                .addOnFailureListener(onFailureListener);
    }
}
