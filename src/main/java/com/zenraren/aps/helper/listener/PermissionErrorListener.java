/*
 * Logs any error Dexter reports while requesting permissions, under the tag "APS Permissions
 * Error", and takes no further action.
 */
package com.zenraren.aps.helper.listener;

import android.util.Log;

import com.karumi.dexter.listener.DexterError;
import com.karumi.dexter.listener.PermissionRequestErrorListener;

public class PermissionErrorListener implements PermissionRequestErrorListener {
    @Override
    public void onError(DexterError error) {
        Log.e("APS Permissions Error", "There was an error: " + error.toString());
    }
}
