package com.zenraren.aps.logs.helper;

import com.zenraren.aps.logs.model.LogModel;
import com.zenraren.aps.logs.model.LogModelAlarm;
import com.zenraren.aps.logs.model.LogModelBluetooth;
import com.zenraren.aps.logs.model.LogModelExpiration;
import com.zenraren.aps.logs.model.LogModelFriend;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Log model list creater. This class is used to store the lists from different log types (one type
 * is all the log entries that share a common characteristic) from the db in order to combine
 * them in a way that they can be sorted by their timestamp.
 */
public class LogModelListCreater {
    /**
     * Each list starts empty, so getArrayListCombined works before every setter has run.
     */
    private List<LogModelFriend> listFriend = new ArrayList<>();
    private List<LogModelBluetooth> listBluetooth = new ArrayList<>();
    private List<LogModelAlarm> listAlarm = new ArrayList<>();
    private List<LogModelExpiration> listExpiration = new ArrayList<>();

    /**
     * Set the list of log model friend.
     *
     * @param listFriend list of friend log models
     */
    public void setListFriend(List<LogModelFriend> listFriend) {
        // The list is stored as given, not copied. A null list makes getArrayListCombined throw a
        // NullPointerException.
        this.listFriend = listFriend;
    }

    /**
     * Set the list of log model bluetooth.
     *
     * @param listBluetooth list of bluetooth log models
     */
    public void setListBluetooth(List<LogModelBluetooth> listBluetooth) {
        this.listBluetooth = listBluetooth;
    }

    /**
     * Set the list of log model alarm.
     *
     * @param listAlarm list of alarm log models
     */
    public void setListAlarm(List<LogModelAlarm> listAlarm) {
        this.listAlarm = listAlarm;
    }

    /**
     * Set the list of log model expiration.
     *
     * @param listExpiration list of expiration log models
     */
    public void setListExpiration(List<LogModelExpiration> listExpiration) {
        this.listExpiration = listExpiration;
    }

    /**
     * return the sorted ArrayList of all the types of log models stored here
     *
     * @return A sorted ArrayList of all the types of log models
     */
    public ArrayList<LogModel> getArrayListCombined(){
        ArrayList<LogModel> combined = new ArrayList<>();
        combined.addAll(listFriend);
        combined.addAll(listBluetooth);
        combined.addAll(listAlarm);
        combined.addAll(listExpiration);
        // Reverses LogModel's timestamp order, so the newest log comes first. The sort is stable,
        // so logs with equal timestamps stay in the order friend, bluetooth, alarm, expiration.
        Collections.sort(combined, Collections.<LogModel>reverseOrder());
        return combined;
    }
}
