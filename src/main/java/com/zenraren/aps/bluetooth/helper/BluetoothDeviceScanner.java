/*
 * Keeps a shared, observable list of nearby Bluetooth LE devices whose advertised name is
 * "helpbutton" in any letter case. startLeScan publishes an empty list if none is set yet, starts
 * the adapter scan and schedules checkLeaveDevice on mHandler. Each scan result updates the
 * device's last-seen time and adds it to the list if its address is new. Every 7 seconds the check
 * stops the scan, drops devices unseen for over 25 seconds, republishes the list, restarts the
 * scan and reschedules itself. stopLeScan stops the scan, empties the list and cancels the pending
 * check.
 */
package com.zenraren.aps.bluetooth.helper;

import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.MutableLiveData;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.zenraren.aps.bluetooth.service.BluetoothService;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Iterator;

public class BluetoothDeviceScanner {
    /**
     * Static, so every caller of getLiveDataListBluetoothDevice observes one list; the scan
     * callback and checkLeaveDevice change the same ArrayList in place and then post it again.
     */
    private static MutableLiveData<ArrayList<BluetoothDevice>> liveDataListBluetoothDevice = new MutableLiveData<>();
    private static BluetoothDeviceScanner instance = new BluetoothDeviceScanner();
    /**
     * Makes startLeScan and stopLeScan act only on a real change of state, so a repeated start
     * does not schedule a second checkLeaveDevice loop.
     */
    private static boolean bluetoothScanning = false;
    /**
     * Maps each matched address to the time of its latest scan result; checkLeaveDevice reads it
     * to age devices out of the list.
     */
    private Hashtable<String, Calendar> dictionaryAddressCalendar = new Hashtable<>();

    private BluetoothDeviceScanner() {
    }

    /**
     * Reschedules itself every 7000 ms through mHandler until stopLeScan removes it. The scan is
     * stopped while the list is pruned and is started again at the end.
     */
    private Runnable checkLeaveDevice = new Runnable() {

        @Override
        public void run() {
            BluetoothService.bluetoothAdapter.stopLeScan(mLeScanCallback);
            // Drop devices not seen during the last 25 seconds, then restart the scan
            ArrayList<BluetoothDevice> list = liveDataListBluetoothDevice.getValue();
            Iterator<BluetoothDevice> iterator = list.iterator();
            while (iterator.hasNext()) {
                BluetoothDevice item = iterator.next();
                // A listed device with no recorded time is kept.
                if (dictionaryAddressCalendar.containsKey(item.getAddress())) {
                    // The stored Calendar is cloned because add() changes it in place; without the
                    // clone, each check would push the last-seen time forward by 25 s. Example:
                    // last seen at 10:00:00, checked at 10:00:26; 10:00:25 is before now, so the
                    // device is removed, while a check at 10:00:20 keeps it.
                    Calendar dateItem = (Calendar) dictionaryAddressCalendar.get(item.getAddress()).clone();
                    dateItem.add(Calendar.SECOND, 25);
                    if (dateItem.before(Calendar.getInstance()))
                        iterator.remove();
                }
            }
            liveDataListBluetoothDevice.postValue(list);
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            BluetoothService.bluetoothAdapter.startLeScan(mLeScanCallback);
            mHandler.postDelayed(this, 7000L);
        }
    };
    /**
     * Runs for each scan result. Results are filtered by name and deduplicated by address. The
     * last-seen time is refreshed even for devices already listed, which is what keeps them from
     * being aged out.
     */
    private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(final BluetoothDevice device, int rssi,
                             byte[] scanRecord) {
            try {
                // A null name is skipped before toLowerCase, so unnamed devices never match;
                // "HelpButton" and "HELPBUTTON" both match.
                if (device.getName() != null && device.getName().toLowerCase().equals("helpbutton")) {
                    boolean contains = false;
                    ArrayList<BluetoothDevice> list = liveDataListBluetoothDevice.getValue();
                    for (BluetoothDevice item : list) {
                        if (item.getAddress().equals(device.getAddress())) {
                            contains = true;
                            break;
                        }
                    }
                    if (!contains) {
                        Log.e("scanner found", device.getAddress());
                        ArrayList<BluetoothDevice> currentList = liveDataListBluetoothDevice.getValue();
                        currentList.add(device);
                        liveDataListBluetoothDevice.postValue(currentList);
                    }
                    dictionaryAddressCalendar.put(device.getAddress(), Calendar.getInstance());
                }
            } catch (Exception e) {
                // Any exception in the lookup or update is logged and swallowed, so it does not
                // propagate out of the scan callback.
                Log.e("LeScanCallback", "", e);
            }
        }
    };
    /**
     * A Handler built with no arguments runs posted work on the Looper of the thread that creates
     * the singleton.
     */
    private Handler mHandler = new Handler();

    public LiveData<ArrayList<BluetoothDevice>> getLiveDataListBluetoothDevice() {
        return liveDataListBluetoothDevice;
    }

    public void startLeScan() {
        if (BluetoothService.bluetoothAdapter != null && !bluetoothScanning) {
            Log.e(" scanner", "start scan");
            // The list is created only if none exists yet. LiveData allows setValue only on the
            // main thread, so postValue is used from any other thread.
            if (liveDataListBluetoothDevice.getValue() == null) {
                if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
                    liveDataListBluetoothDevice.setValue(new ArrayList<>());
                } else {
                    liveDataListBluetoothDevice.postValue(new ArrayList<>());
                }
            }
            BluetoothService.bluetoothAdapter.startLeScan(mLeScanCallback);
            bluetoothScanning = true;
            // The first age check runs 7 s after the scan starts.
            mHandler.postDelayed(checkLeaveDevice, 7000L);
        }
    }

    public void stopLeScan() {
        if (BluetoothService.bluetoothAdapter != null && bluetoothScanning) {
            Log.e(" scanner", "stop scan");
            BluetoothService.bluetoothAdapter.stopLeScan(mLeScanCallback);
            bluetoothScanning = false;
            // The published list is emptied in place first, so anything still holding that same
            // object sees it empty before the fresh list arrives.
            liveDataListBluetoothDevice.getValue().clear();
            if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
                liveDataListBluetoothDevice.setValue(new ArrayList<>());
            } else {
                liveDataListBluetoothDevice.postValue(new ArrayList<>());
            }
            // Without this, a pending checkLeaveDevice would call startLeScan again after the scan
            // was stopped.
            mHandler.removeCallbacks(checkLeaveDevice);
        }
    }

    public static BluetoothDeviceScanner getInstance() {
        return instance;
    }
}
