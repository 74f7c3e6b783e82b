/*
 * Holds eleven alarm-related strings in one process-wide object reached through getInstance. The
 * class only stores and returns what its setters receive, with no validation, persistence or
 * defaults, so every getter returns null until its setter has been called.
 */
package com.zenraren.aps.settings.model;

public class AlarmModel {

    /**
     * The one shared instance, created lazily and kept in a static field, so a value set through
     * one caller is seen by every other caller that uses getInstance.
     */
    private static AlarmModel alarmModel;

    private String alarm;
    private String alarmAt;
    private String alarmTest;
    private String alarmCancel;
    private String alarmOmwCancellation;
    private String alarmOmwFollowMe;
    private String alarmOmwCheckIn;
    private String alarmOmwCreation;
    private String alarmRoadside;
    private String alarmMedical;
    private String alarmFire;

    /**
     * Private so that getInstance is the only way to obtain an object and no second copy with
     * diverging values can exist.
     */
    private AlarmModel() {
    }

    /**
     * Creates the instance on the first call and returns that same object on every later call.
     * There is no reset method, so values set earlier stay in place until a setter overwrites
     * them.
     */
    public static AlarmModel getInstance() {
        if (alarmModel == null)
            alarmModel = new AlarmModel();
        return alarmModel;
    }

    public String getAlarm() {
        return alarm;
    }

    public void setAlarm(String alarm) {
        this.alarm = alarm;
    }

    public String getAlarmAt() {
        return alarmAt;
    }

    public void setAlarmAt(String alarmAt) {
        this.alarmAt = alarmAt;
    }

    public String getAlarmTest() {
        return alarmTest;
    }

    public void setAlarmTest(String alarmTest) {
        this.alarmTest = alarmTest;
    }

    public String getAlarmCancel() {
        return alarmCancel;
    }

    public void setAlarmCancel(String alarmCancel) {
        this.alarmCancel = alarmCancel;
    }

    public String getAlarmOmwCancellation() {
        return alarmOmwCancellation;
    }

    public void setAlarmOmwCancellation(String alarmOmwCancellation) {
        this.alarmOmwCancellation = alarmOmwCancellation;
    }

    public String getAlarmOmwFollowMe() {
        return alarmOmwFollowMe;
    }

    public void setAlarmOmwFollowMe(String alarmOmwFollowMe) {
        this.alarmOmwFollowMe = alarmOmwFollowMe;
    }

    public String getAlarmOmwCheckIn() {
        return alarmOmwCheckIn;
    }

    public void setAlarmOmwCheckIn(String alarmOmwCheckIn) {
        this.alarmOmwCheckIn = alarmOmwCheckIn;
    }

    public String getAlarmOmwCreation() {
        return alarmOmwCreation;
    }

    public void setAlarmOmwCreation(String alarmOmwCreation) {
        this.alarmOmwCreation = alarmOmwCreation;
    }

    public String getAlarmRoadside() {
        return alarmRoadside;
    }

    public void setAlarmRoadside(String alarmRoadside) {
        this.alarmRoadside = alarmRoadside;
    }

    public String getAlarmMedical() {
        return alarmMedical;
    }

    public void setAlarmMedical(String alarmMedical) {
        this.alarmMedical = alarmMedical;
    }

    public String getAlarmFire() {
        return alarmFire;
    }

    public void setAlarmFire(String alarmFire) {
        this.alarmFire = alarmFire;
    }
}
