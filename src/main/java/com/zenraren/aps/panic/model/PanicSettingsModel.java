/*
 * A Room entity that holds the single row of panic settings: the event codes, the delays, the
 * sound flag and the power-button click count. The constructor fills defaults for a first run. The
 * setters for the roadside, medical and fire codes turn null into an empty string, so rows read
 * back from the database never give null for those three codes.
 */
package com.zenraren.aps.panic.model;

import android.arch.persistence.room.ColumnInfo;
import android.arch.persistence.room.Entity;
import android.arch.persistence.room.PrimaryKey;
import android.support.annotation.NonNull;

/**
 * Each field's ColumnInfo name matches the column list used by the DAO's insert and queries.
 */
@Entity
public class PanicSettingsModel implements Cloneable {

    /**
     * Fixed at 1 so that the DAO's insert-or-replace overwrites one row, and its queries, which
     * select id 1, always find that row.
     */
    @NonNull
    @PrimaryKey
    public int id = 1; // only one panicsettingvalue

    @ColumnInfo(name = "PanicCode")
    private String PanicCode;

    @ColumnInfo(name = "CancelCode")
    private String CancelCode;

    @ColumnInfo(name = "AutotestCode")
    private String AutotestCode;

    @ColumnInfo(name = "TestCode")
    private String TestCode;

    @ColumnInfo(name = "RoadsideCode")
    private String RoadsideCode;

    @ColumnInfo(name = "MedicalCode")
    private String MedicalCode;

    @ColumnInfo(name = "FireCode")
    private String FireCode;

    @ColumnInfo(name = "AutotestDelay")
    private int AutotestDelay;

    @ColumnInfo(name = "PanicDelay")
    private int PanicDelay;

    @ColumnInfo(name = "StartDelay")
    private int StartDelay;

    @ColumnInfo(name = "PlaySound")
    private boolean PlaySound;

    @ColumnInfo(name="PowerButtonClicks")
    private int PowerButtonClicks;

    /**
     * Defaults apply until a saved row is loaded: a 60-second panic delay (slider position 6), a
     * 10-second start delay, sound off, and 4 power-button clicks (slider position 1).
     */
    public PanicSettingsModel() {
        
        PanicCode = "PA01";
        CancelCode = "PH01";
        AutotestCode = "RP01";
        TestCode = "RX01";
        RoadsideCode = "";
        MedicalCode = "";
        FireCode = "";
        AutotestDelay = 0;
        PanicDelay = 60;
        StartDelay = 10;
        PlaySound = false;
        PowerButtonClicks = 4;

    }

    public String getPanicCode() {
        return PanicCode;
    }

    public void setPanicCode(String panicCode) {
        PanicCode = panicCode;
    }

    public String getCancelCode() {
        return CancelCode;
    }

    public void setCancelCode(String panicCancelCode) {
        CancelCode = panicCancelCode;
    }

    public String getAutotestCode() { return AutotestCode; }

    public void setAutotestCode(String autotestCode) { AutotestCode = autotestCode; }

    public String getTestCode() {
        return TestCode;
    }

    public void setTestCode(String testCode) {
        TestCode = testCode;
    }

    public String getRoadsideCode() {
        return RoadsideCode;
    }

    /**
     * Null becomes an empty string, so a NULL column loaded through this setter is stored as "".
     */
    public void setRoadsideCode(String roadsideCode) {

        if (roadsideCode != null)
            RoadsideCode = roadsideCode;
        else
            RoadsideCode = "";

    }

    public String getMedicalCode() {
        return MedicalCode;
    }

    public void setMedicalCode(String medicalCode) {

        if (medicalCode != null)
            MedicalCode = medicalCode;
        else
            MedicalCode = "";
    }

    public String getFireCode() {
        return FireCode;
    }

    public void setFireCode(String fireCode) {

        if (fireCode != null)
            FireCode = fireCode;
        else
            FireCode = "";

    }

    public int getAutotestDelay() {
        return AutotestDelay;
    }

    public void setAutotestDelay(int autotestDelay) {
        AutotestDelay = autotestDelay;
    }

    public int getPanicDelay() {
        return PanicDelay;
    }

    public void setPanicDelay(int panicDelay) {
        PanicDelay = panicDelay;
    }

    public int getStartDelay() {
        return StartDelay;
    }

    public void setStartDelay(int startDelay) {
        StartDelay = startDelay;
    }

    public boolean isPlaySound() {
        return PlaySound;
    }

    public void setPlaySound(boolean playSound) {
        PlaySound = playSound;
    }

    public int getPowerButtonClicks() {
        return PowerButtonClicks;
    }

    public void setPowerButtonClicks(int powerButtonClicks) {
        PowerButtonClicks = powerButtonClicks;
    }

    /**
     * Object.clone makes a shallow field-by-field copy; Cloneable is what lets super.clone succeed
     * instead of throwing, and the String fields are shared but immutable.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {

        return super.clone();
    }
}
