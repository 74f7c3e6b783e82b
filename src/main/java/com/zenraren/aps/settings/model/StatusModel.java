/*
 * Holds in-memory, app-wide status values in a single shared instance: the next panic time, a
 * proximity state, an active flag, a GPS interval, a distance and a progress value. Callers reach
 * it only through getInstance and read or replace each value through its getter and setter;
 * nothing here persists the values.
 */
package com.zenraren.aps.settings.model;

import java.util.Calendar;

public class StatusModel {

    //value declarations
    private static StatusModel statusModel = null;
    /**
     * Holds the time at which the instance was created until setNextPanic replaces it.
     */
    private Calendar nextPanic = Calendar.getInstance();
    private ProximityType inProximity = ProximityType.NOTDEFINED;
    private boolean active = false;
    /**
     * Defaults to 15000 until setGpsInterval is called.
     */
    private long gpsInterval = 15000;
    private float destinationDistance = 0;
    private int progress;

    //constructor
    private StatusModel() {
    }

    //for singleton access
    public static StatusModel getInstance() {
        // The first call creates the instance and every later call returns that same one, so all
        // callers share its values.
        if (statusModel == null) {
            statusModel = new StatusModel();
        }
        return statusModel;
    }

    public Calendar getNextPanic() {
        return nextPanic;
    }

    public void setNextPanic(Calendar nextPanic) {
        this.nextPanic = nextPanic;
    }

    //in proximity of location
    public ProximityType getInProximity() {
        return inProximity;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public long getGpsInterval() {
        return gpsInterval;
    }

    public void setGpsInterval(long gpsInterval) {
        this.gpsInterval = gpsInterval;
    }

    public float getDestinationDistance() {
        return destinationDistance;
    }

    public void setDestinationDistance(float destinationDistance) {
        this.destinationDistance = destinationDistance;
    }

    public void setInProximity(ProximityType inProximity) {
        this.inProximity = inProximity;
    }

    /**
     * proximity states relative to a location
     */
    public enum ProximityType {
        NOTDEFINED, NOTIN, IN
    }
}
