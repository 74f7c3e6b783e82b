/*
 * Holds the user's on-my-way settings as a plain mutable bean: a point and radius, a calendar and
 * check-in delay, active and enabled flags, four text codes and a follow-me delay. The DAO in this
 * package writes it column by column and rebuilds it from the row whose id is 1.
 */
package com.zenraren.aps.onMyWay.model;

import java.util.Calendar;

// Model to store all the OnMyWay related settings from the user
public class RendezVousSettingsModel {

    /**
     * Primary key value written by the DAO. Its reads select only id 1, so a model saved with
     * another id is stored but never read back by them.
     */
    public int id = 1;

    // OnMyWay related

    private int omwRadius;
    private double omwLatitude;
    private double omwLongitude;

    /**
     * Starts as the current moment at construction. The DAO stores it through CalendarConverter as
     * a nullable long.
     */
    private Calendar omwCalendar;
    private long omwCheckInDelay;

    private boolean omwActive;

    private String omwCreationCode;
    private String omwCancellationCode;
    private String omwFollowMeCode;
    private String omwCheckInCode;

    private int omwFollowMeDelay;
    private boolean omwEnabled;

    /**
     * Defaults give an inactive but enabled setup at latitude and longitude 0.0, radius 0,
     * check-in delay 0, follow-me delay 180 and four preset codes. The DAO's reads call this
     * constructor and then overwrite every field from the stored row.
     */
    public RendezVousSettingsModel() {
        this.omwRadius = 0;
        this.omwLatitude = 0.0;
        this.omwLongitude = 0.0;

        this.omwCalendar = Calendar.getInstance();
        this.omwCheckInDelay = 0;

        this.omwActive = false;

        this.omwCreationCode = "OW01";
        this.omwCancellationCode = "AW01";
        this.omwFollowMeCode = "UW01";
        this.omwCheckInCode = "NW01";

        this.omwFollowMeDelay = 180;
        this.omwEnabled = true;
    }

    public int getOmwRadius() {
        return omwRadius;
    }

    public void setOmwRadius(int omwRadius) {
        this.omwRadius = omwRadius;
    }

    public double getOmwLatitude() {
        return omwLatitude;
    }

    public void setOmwLatitude(double omwLatitude) {
        this.omwLatitude = omwLatitude;
    }

    public double getOmwLongitude() {
        return omwLongitude;
    }

    public void setOmwLongitude(double omwLongitude) {
        this.omwLongitude = omwLongitude;
    }

    public Calendar getOmwCalendar() {
        return omwCalendar;
    }

    public void setOmwCalendar(Calendar omwCalendar) {
        this.omwCalendar = omwCalendar;
    }

    public long getOmwCheckInDelay() {
        return omwCheckInDelay;
    }

    public void setOmwCheckInDelay(long omwCheckInDelay) {
        this.omwCheckInDelay = omwCheckInDelay;
    }

    public boolean isOmwActive() {
        return omwActive;
    }

    public void setOmwActive(boolean omwActive) {
        this.omwActive = omwActive;
    }

    public String getOmwCreationCode() {
        return omwCreationCode;
    }

    public void setOmwCreationCode(String omwCreationCode) {
        this.omwCreationCode = omwCreationCode;
    }

    public String getOmwCancellationCode() {
        return omwCancellationCode;
    }

    public void setOmwCancellationCode(String omwCancellationCode) {
        this.omwCancellationCode = omwCancellationCode;
    }

    public String getOmwFollowMeCode() {
        return omwFollowMeCode;
    }

    public void setOmwFollowMeCode(String omwFollowMeCode) {
        this.omwFollowMeCode = omwFollowMeCode;
    }

    public String getOmwCheckInCode() {
        return omwCheckInCode;
    }

    public void setOmwCheckInCode(String omwCheckInCode) {
        this.omwCheckInCode = omwCheckInCode;
    }

    public int getOmwFollowMeDelay() {
        return omwFollowMeDelay;
    }

    public void setOmwFollowMeDelay(int omwFollowMeDelay) {
        this.omwFollowMeDelay = omwFollowMeDelay;
    }

    public boolean isOmwEnabled() {
        return omwEnabled;
    }

    public void setOmwEnabled(boolean omwEnabled) {
        this.omwEnabled = omwEnabled;
    }
}
