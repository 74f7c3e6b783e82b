/*
 * Forwards location results and availability changes to a callback held only through a soft
 * reference. The location client can therefore keep this wrapper registered without stopping the
 * real callback from being reclaimed under memory pressure. Once the referent is cleared, events
 * reach only the base implementation and are otherwise dropped.
 */
package com.zenraren.aps.helper.location;

import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationResult;

import java.lang.ref.SoftReference;

public class LocationCallbackReference extends LocationCallback {
    private final SoftReference<LocationCallback> locationCallbackSoftReference;

    public LocationCallbackReference(LocationCallback locationCallback){
        this.locationCallbackSoftReference = new SoftReference<>(locationCallback);
    }
    @Override
    public void onLocationResult(LocationResult locationResult) {
        super.onLocationResult(locationResult);
        if (locationCallbackSoftReference.get() != null)
            locationCallbackSoftReference.get().onLocationResult(locationResult);
    }

    @Override
    public void onLocationAvailability(LocationAvailability locationAvailability) {
        super.onLocationAvailability(locationAvailability);
        if (locationCallbackSoftReference.get() != null)
            locationCallbackSoftReference.get().onLocationAvailability(locationAvailability);
    }
}
