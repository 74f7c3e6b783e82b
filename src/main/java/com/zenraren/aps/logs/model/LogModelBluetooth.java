package com.zenraren.aps.logs.model;

import android.content.Context;
import android.content.res.Resources;

import com.zenraren.aps.R;

import java.util.Calendar;

/**
 * Bluetooth log. This data is recorded in Room
 */
public class LogModelBluetooth extends LogModel {
    /**
     * Bluetooth notification ids equal the row id. For example, row 12 gives 12, while alarm row
     * 12 gives 750000012. A log with id 0 would not open on click, because the receiver ignores 0.
     */
    private static final int STARTING_NOTIFICATION_ID = 0;
    private String deviceName;
    private ConnectionState connectionState;

    public LogModelBluetooth(int id, Calendar calendar, String deviceName, ConnectionState connectionState) {
        super(id, calendar);
        this.deviceName = deviceName;
        this.connectionState = connectionState;
    }

    /**
     * The id stays 0 and the timestamp is the moment of creation.
     */
    public LogModelBluetooth(String deviceName, ConnectionState connectionState) {
        this.deviceName = deviceName;
        this.connectionState = connectionState;
    }

    public void  setConnectionState(ConnectionState connectionState) {
        this.connectionState = connectionState;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public ConnectionState getConnectionState() {
        return connectionState;
    }

    /**
     * Get the notification id. Every log model has unique notification id, so that
     * different Android notifications don't override.
     *
     * @return notification id
     */
    @Override
    public int getNotificationId() {
        return super.getId() + STARTING_NOTIFICATION_ID;
    }

    /**
     * Get the resource id for the small icon
     **/
    @Override
    public int getSmallIconResource(Context context) {
        Resources resources = context.getResources();
        // A null connectionState throws a NullPointerException here.
        switch (connectionState) {
            case FAILED_TO_RECONNECT:
                return resources.getIdentifier("ic_highlight_off_black_24dp",
                        "drawable", context.getPackageName());
            case DISCONNECTED:
                // A disconnect is shown as pending with the hourglass icon, and uses the retrying
                // border in getBackgroundResource.
                return resources.getIdentifier("ic_hourglass_empty_black_24dp",
                        "drawable", context.getPackageName());
            case RECONNECTED:
                return resources.getIdentifier("ic_done_black_24dp", "drawable",
                        context.getPackageName());
        }
        return 0;
    }

    /**
     * Get the resource id for the background color for the small icon
     **/
    @Override
    public int getBackgroundResource(Context context) {
        Resources resources = context.getResources();
        switch (connectionState) {
            case FAILED_TO_RECONNECT:
                return resources.getIdentifier("smalliconborderfailed", "drawable",
                        context.getPackageName());
            case DISCONNECTED:
                return resources.getIdentifier("smalliconborderretrying", "drawable",
                        context.getPackageName());
            case RECONNECTED:
                return resources.getIdentifier("smalliconbordersuccess", "drawable",
                        context.getPackageName());
        }
        return 0;
    }

    /**
     * Get the resource id for the large icon
     **/
    @Override
    public int getLargeIconResource(Context context) {
        Resources resources = context.getResources();
        return resources.getIdentifier("bluetooth", "drawable", context.getPackageName());
    }

    /**
     * Get the title, which includes the device name.
     **/
    @Override
    public CharSequence getTitleCharSequence(Context context) {
        // A device named Headset gives the title string followed by " ( Headset ) ". A null name
        // appears as "null".
        return context.getString(R.string.BLUETOOTH_DEFAULT_title) + " ( " + deviceName + " ) ";
    }

    /**
     * Get the message based on the connection state of the log.
     **/
    @Override
    public CharSequence getMessageCharSequence(Context context) {
        // For example, "BLUETOOTH_DEFAULT_DISCONNECTED_message". Renaming a ConnectionState
        // constant requires renaming this string.
        String string = "BLUETOOTH_DEFAULT_" + connectionState.name() + "_message";
        return context.getString(context.getResources().getIdentifier(string,
                "string", context.getPackageName()));
    }


    public enum ConnectionState {
        DISCONNECTED(1),
        RECONNECTED(2),
        FAILED_TO_RECONNECT(3);

        private int code;

        ConnectionState(int code) { this.code = code; }

        public int getCode() {
            return code;
        }
    }
}
