package com.zenraren.aps.helper;

import android.app.admin.DeviceAdminReceiver;

/**
 * Device admin that lets MainActivity.LockPhone lock the screen (force-lock policy).
 */
public class MyAdmin extends DeviceAdminReceiver {
}
