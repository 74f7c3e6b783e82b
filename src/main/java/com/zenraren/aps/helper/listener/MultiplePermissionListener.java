/*
 * Lets a Dexter multiple-permission request ask MainActivity to show a rationale; the checked
 * results themselves are ignored.
 */
package com.zenraren.aps.helper.listener;

import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;
import com.zenraren.aps.MainActivity;

import java.util.List;

public class MultiplePermissionListener implements MultiplePermissionsListener {

    private final MainActivity activity;

    public MultiplePermissionListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onPermissionsChecked(MultiplePermissionsReport report) {}

    @Override
    public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
        // The activity gets the token, with which it continues or cancels the pending request once
        // the rationale is answered.
        this.activity.showPermissionRationale(token);
    }
}
