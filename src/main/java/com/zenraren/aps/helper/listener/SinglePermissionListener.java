/*
 * Dexter listener for a single permission request that passes only the rationale callback on to
 * MainActivity; grant and denial do nothing here.
 */
package com.zenraren.aps.helper.listener;

import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.single.PermissionListener;
import com.zenraren.aps.MainActivity;

public class SinglePermissionListener implements PermissionListener {

    private final MainActivity activity;

    public SinglePermissionListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onPermissionGranted(PermissionGrantedResponse response) {}

    @Override
    public void onPermissionDenied(PermissionDeniedResponse response) {}

    @Override
    public void onPermissionRationaleShouldBeShown(PermissionRequest permission, PermissionToken token) {
        // The activity receives the token, through which Dexter expects the request to be
        // continued or cancelled once the rationale has been shown.
        this.activity.showPermissionRationale(permission, token);
    }
}
