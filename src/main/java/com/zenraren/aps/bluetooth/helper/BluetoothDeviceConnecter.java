/*
 * Keeps GATT links to a set of Bluetooth LE buttons and moves each link through three maps
 * (connecting, connected and disconnecting), all guarded by one lock because platform callbacks
 * can arrive on another thread. connectDevices acts only when the connected flag is false and
 * disconnectDevices only when it is true, so the two alternate. A device still in any map when a
 * connection is requested waits in a queue and is reopened once its old gatt has closed. A link
 * that fails or drops unexpectedly is closed and reopened, with a DISCONNECTED log entry that is
 * later switched to RECONNECTED. After connecting, the callbacks chain service discovery,
 * notification setup, a battery read and an RSSI read, and button notifications start the panic
 * action.
 */
package com.zenraren.aps.bluetooth.helper;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.os.Handler;
import android.os.Vibrator;
import android.util.Log;

import com.zenraren.aps.bluetooth.fragment.BluetoothTestFragment;
import com.zenraren.aps.bluetooth.service.BluetoothService;
import com.zenraren.aps.logs.helper.LogNotifier;
import com.zenraren.aps.logs.model.LogModelBluetooth;
import com.zenraren.aps.logs.viewModel.LogViewModel;
import com.zenraren.aps.panic.service.PanicService;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;

// this class manages the connection to the bluetooth devices
public class BluetoothDeviceConnecter {
    /**
     * Gatts opened with connectGatt whose connected callback has not arrived yet, keyed by device.
     */
    private HashMap<BluetoothDevice,BluetoothGatt> gattConnectingHashMap = new HashMap<>();
    /**
     * Gatts that reached STATE_CONNECTED and were not marked for disconnection;
     * updateAllBatteryLevel and disconnectDevices walk this map.
     */
    private HashMap<BluetoothDevice,BluetoothGatt> gattConnectedHashMap = new HashMap<>();
    /**
     * Gatts asked to disconnect whose disconnected callback has not arrived; when it empties,
     * checkIfDisconnected tells endOfDisconnectionListener.
     */
    private HashMap<BluetoothDevice,BluetoothGatt> gattDisconnectingHashMap = new HashMap<>();
    /**
     * Devices that were still in a state map when connectDevices asked for them; each is reopened
     * once its gatt leaves the disconnecting map, and disconnectDevices drops the whole queue.
     */
    private ArrayList<BluetoothDevice> devicesToConnect = new ArrayList<>();
    /**
     * Connecting gatts that disconnectDevices could not drop yet; onConnected looks them up by
     * device and disconnects them as soon as they connect instead of discovering services.
     */
    private HashMap<BluetoothDevice,BluetoothGatt> gattToDisconnect = new HashMap<>();
    /**
     * Open DISCONNECTED log entries per device, so a drop is logged once and the same entry is
     * switched to RECONNECTED by onConnected.
     */
    private HashMap<BluetoothDevice, LogModelBluetooth> bluetoothDeviceLogModel = new HashMap<>();
    /**
     * True while the 5 s runnable is posted, so a second call during the same disconnect round
     * does not post it twice.
     */
    private Boolean timerStarted = false;
    private Context context;
    private BluetoothService.StatusCallBack statusCallBack;
    private EndOfDisconnectionListener endOfDisconnectionListener;
    private BluetoothTestFragment.LongPress longPress;
    /**
     * Built with the no-argument constructor, so it binds to the Looper of the thread that creates
     * this object, and the runnable runs on that thread.
     */
    private Handler handler = new Handler();
    /**
     * The methods that change the maps and flags hold this lock, so a gatt callback that arrives
     * early waits until the caller has finished updating the maps.
     */
    private final Object lock = new Object();
    /**
     * Set by connectDevices and cleared by disconnectDevices; each acts only on the opposite
     * value, so a repeated call to either one is ignored.
     */
    private boolean connected = false;

    /**
     * Fallback that runs 5 s after a disconnect round starts: it resends disconnect to every gatt
     * still in the disconnecting map, or clears the timer flag when that map is already empty.
     */
    private Runnable checkIfDisconnected = new Runnable() {
        @Override
        public void run() {
            synchronized (lock) {
                Log.e("10check if disconnected", Integer.toString(gattDisconnectingHashMap.size()));
                if (gattDisconnectingHashMap.size() == 0) {
                    Log.e("10 cid runnable", "timer not stop");
                    timerStarted = false;
                    handler.removeCallbacks(this);
                }
                for (BluetoothGatt g : gattDisconnectingHashMap.values()) {
                    g.disconnect();
                }
            }
        }
    };

    /**
     * Turns platform GATT events into state-map moves and data updates; the state methods it calls
     * take the lock because these events may come on a thread other than the callers'.
     */
    private BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            super.onConnectionStateChange(gatt, status, newState);
            // Any non-success status counts as a drop, whatever newState says, so even a failed
            // callback that reports STATE_CONNECTED ends in onDisconnected with that status.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                if (newState == BluetoothGatt.STATE_CONNECTED) {
                    Log.e("6 Connect",gatt.getDevice().getAddress());
                    onConnected(gatt);
                } else if (newState == BluetoothGatt.STATE_DISCONNECTED){
                    Log.e("6 disconnect success",gatt.getDevice().getAddress());
                    onDisconnected(gatt,BluetoothGatt.GATT_SUCCESS);
                }
            } else {
                Log.e("error", gatt.getDevice().getAddress() + " status :  " + status + " new state : " + newState);
                onDisconnected(gatt,status);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            super.onServicesDiscovered(gatt, status);
            enableNotification(gatt);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicRead(gatt, characteristic, status);
            byte[] byteArray = characteristic.getValue();
            if ((byteArray[0] == 7) && (statusCallBack != null)) {
                statusCallBack.setBatteryLvl(byteArray[1], gatt.getDevice());
                gatt.readRemoteRssi();
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicChanged(gatt, characteristic);
            if (UUIDUtils.UUID_LOST_ENABLE.equals(characteristic.getUuid())) {
                byte[] byteArray = characteristic.getValue();
                switch (byteArray[0]) {
                    // battery level
                    case 7:
                        if (statusCallBack != null) {
                            statusCallBack.setBatteryLvl(byteArray[1], gatt.getDevice());
                            gatt.readRemoteRssi();
                        }
                        break;
                    // button event
                    case -86: {
                        // A byte 1 value of 2 is the only button value acted on. A registered
                        // LongPress takes priority and runs synchronously on this callback thread;
                        // otherwise the panic flow starts only when PanicService exists and is not
                        // already active.
                        if( (byteArray[1] == 2) ) {
                            if (longPress != null) {
                                longPress.setBluetoothDevice(gatt.getDevice());
                                longPress.run();
                            } else if ((PanicService.instance != null) && (!PanicService.statusModel.isActive())) {
                                PanicService.instance.PanicClick();
                                // Vibrates only if PanicClick actually made the status active. The
                                // pattern waits 0 ms, buzzes 500 ms, pauses 500, buzzes 1000,
                                // pauses 500 and buzzes 500; repeat index -1 plays it once.
                                if(PanicService.statusModel.isActive()) {
                                    Vibrator vibrator = PanicService.instance.getVibrator();
                                    // Falls back to the system vibrator service from
                                    // PanicService.mainContext when the service holds no vibrator.
                                    if (vibrator == null) {
                                        vibrator = (Vibrator) PanicService.mainContext.getSystemService(Context.VIBRATOR_SERVICE);
                                    }
                                    long[] pattern = {0, 500, 500, 1000, 500, 500};
                                    vibrator.vibrate(pattern, -1);
                                }
                            }
                        }
                        break;
                    }
                    }
                }
        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorRead(gatt, descriptor, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            // The descriptor write from setCharacteristicNotification completes here, and only
            // then is the battery read issued, so one GATT request is in flight at a time.
            super.onDescriptorWrite(gatt, descriptor, status);
            updateBatteryLevel(gatt);
        }

        @Override
        public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
            super.onReliableWriteCompleted(gatt, status);
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            super.onReadRemoteRssi(gatt, rssi, status);
            // Reports the RSSI through setWifiLvl; onDisconnected puts 666 in the same slot for a
            // lost link.
            if(statusCallBack != null ) {
                statusCallBack.setWifiLvl(rssi, gatt.getDevice());
            }
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            super.onMtuChanged(gatt, mtu, status);
        }
    };

    /**
     * The context is kept for connectGatt and for log notifications; the handler field binds to
     * the current thread's Looper during this construction.
     */
    public BluetoothDeviceConnecter(Context context) {
        this.context = context;
    }

    /**
     * Replaces any previous LongPress; null sends button presses back to the panic path in
     * onCharacteristicChanged.
     */
    public void setRunnableLongPress(BluetoothTestFragment.LongPress longPress) {
        synchronized (lock) {
            if (longPress == null) {
                Log.e("Set", "RunnableLongPress null");
            } else {
                Log.e("Set", "RunnableLongPress not null");
            }
            this.longPress = longPress;
        }
    }

    public void setStatusCallBack(BluetoothService.StatusCallBack statusCallBack) {
        this.statusCallBack = statusCallBack;
    }

    /**
     * This listener is told by checkIfDisconnected each time it finds the disconnecting map empty;
     * null silences it.
     */
    public void setEndOfDisconnectionListener(EndOfDisconnectionListener endOfDisconnectionListener) {
        synchronized (lock) {
            if (endOfDisconnectionListener == null) {
                Log.e("Set", "EndOfDisconnectionListener null");
            } else {
                Log.e("Set", "EndOfDisconnectionListener not null");
            }
            this.endOfDisconnectionListener = endOfDisconnectionListener;
        }
    }

    /**
     * Drives the end of a disconnect round. The first call with a non-empty disconnecting map
     * posts the 5 s runnable, and later calls while it is pending do nothing. Once the map is
     * empty it cancels the runnable and calls notifyEnd; this happens on each removal that empties
     * the map, and also immediately from disconnectDevices when nothing was connected.
     */
    private void checkIfDisconnected() {
        synchronized (lock) {
            if ((!timerStarted) && (gattDisconnectingHashMap.size() != 0)) {
                timerStarted = true;
                handler.postDelayed(checkIfDisconnected, 5000);
                Log.e("Timer start", "");
            } else if (gattDisconnectingHashMap.size() == 0) {
                timerStarted = false;
                Log.e("Stop timer", "connecting size : " + Integer.toString(gattConnectingHashMap.size()) + " connected size : " + Integer.toString(gattConnectedHashMap.size()) + " disconnecting size : " + Integer.toString(gattDisconnectingHashMap.size()) + " ToDisconnect size : " + Integer.toString(gattToDisconnect.size()));
                handler.removeCallbacks(checkIfDisconnected);
                if (endOfDisconnectionListener != null) {
                    Log.e("notify", "end of disconnection");
                    endOfDisconnectionListener.notifyEnd();
                }
            }
        }
    }

    /**
     * Opens a link for each listed device that is not already tracked and queues the tracked ones.
     * Does nothing unless the shared adapter exists and the connected flag is false; an empty list
     * still sets the flag. Example: devices A and B, with A still disconnecting: A joins
     * devicesToConnect and B gets a new gatt in the connecting map.
     */
    public void connectDevices(ArrayList<BluetoothDevice> listDevices ) {
        synchronized (lock) {
            if(BluetoothService.bluetoothAdapter != null && !connected) {
                Log.e("1 ConnectDevices", "will verify the action to do");
                connected = true;
                for (BluetoothDevice d : listDevices) {
                    if (gattConnectingHashMap.containsKey(d)) {
                        Log.e("1 ToConnect", d.getAddress() + " device in connecting process");
                        devicesToConnect.add(d);
                    } else if (gattConnectedHashMap.containsKey(d)) {
                        Log.e("1 ToConnect", d.getAddress() + " device in connected process");
                        devicesToConnect.add(d);
                    } else if (gattDisconnectingHashMap.containsKey(d)) {
                        Log.e("1 ToConnect", d.getAddress() + " device in disconnecting process");
                        devicesToConnect.add(d);
                    } else {
                        Log.e("1 connecting", d.getAddress());
                        // autoConnect false asks for a direct connection attempt; because the lock
                        // is held, an early state callback waits until the gatt is in the map.
                        BluetoothGatt bluetoothGatt = d.connectGatt(context, false, gattCallback);
                        gattConnectingHashMap.put(d, bluetoothGatt);
                        bluetoothGatt.connect();
                    }
                }
            }
        }
    }

    /**
     * Ends a round. It forgets queued reconnects, marks connecting gatts, disconnects connected
     * gatts and moves them to the disconnecting map, then starts or completes the wait through
     * checkIfDisconnected. Returns true when any gatt was connecting or connected, and false when
     * the round was already disconnected.
     */
    public boolean disconnectDevices() {
        synchronized (lock) {
            boolean callEndOfDisconnect = false;
            if (connected) {
                connected = false;
                Log.e("2 disconnectDevices", "will verify what to do");
                if (gattConnectedHashMap.size() > 0 || gattConnectingHashMap.size() > 0) {
                    callEndOfDisconnect = true;
                }
                Log.e("2 ToConnect clear", Integer.toString(devicesToConnect.size()));
                devicesToConnect.clear();
                Log.e("2 co...ing-toDisconnect", "connecting size " + Integer.toString(gattConnectingHashMap.size()) + " toDisconnect size " + Integer.toString(gattToDisconnect.size()));
                // Connecting gatts stay in the connecting map; onConnected disconnects them when
                // they come up.
                gattToDisconnect.putAll(gattConnectingHashMap);
                Log.e("2 co...ing-toDisconnect", "connecting size " + Integer.toString(gattConnectingHashMap.size()) + " toDisconnect size " + Integer.toString(gattToDisconnect.size()));
                for (BluetoothGatt g : gattConnectedHashMap.values()) {
                    g.disconnect();
                    Log.e("2 disconnecting", g.getDevice().getAddress());
                }
                Log.e("2 connected-disc...ing", "connected size " + Integer.toString(gattConnectedHashMap.size()) + " disconnecting size " + Integer.toString(gattDisconnectingHashMap.size()));
                // The gatts are moved after disconnect() is called, but the lock keeps their
                // disconnected callbacks from running before the move.
                gattDisconnectingHashMap.putAll(gattConnectedHashMap);
                gattConnectedHashMap.clear();
                Log.e("2 connected-disc...ing", "connected size " + Integer.toString(gattConnectedHashMap.size()) + " disconnecting size " + Integer.toString(gattDisconnectingHashMap.size()));
                checkIfDisconnected();
            }
            return callEndOfDisconnect;
        }
    }

    /**
     * Clears the device's cached services regardless of bond state, then releases the gatt;
     * callers remove it from the state maps first.
     */
    private void closeGatt(BluetoothGatt gatt) {
        synchronized (lock) {
            Log.e("7DisconnectRefreshClose", gatt.getDevice().getAddress());
            refreshDeviceCache(gatt, true);
            gatt.close();
        }
    }

    /**
     * Calls the hidden BluetoothGatt.refresh method by reflection when forced or when the device
     * is not bonded. getMethod throws instead of returning null when the method is absent, and
     * every failure is only logged.
     */
    private void refreshDeviceCache(BluetoothGatt gatt, Boolean forced) {
        synchronized (lock) {
            if ( forced || (gatt.getDevice().getBondState() == BluetoothDevice.BOND_NONE)) {
                try {
                    Method refreshMethod = gatt.getClass().getMethod("refresh");
                    if (refreshMethod != null) {
                        refreshMethod.invoke(gatt);
                    }
                    Log.e("Reflection", gatt.getDevice().getAddress() + "Trying to refresh cache succes");
                } catch (Exception e) {
                    Log.e("Reflection", "Trying to refresh cache failed", e);
                }
            }
        }
    }

    /**
     * Always opens a fresh gatt for the device and puts it in the connecting map, replacing any
     * earlier entry; a gattToDisconnect mark for the device still applies to the new gatt.
     */
    private void reconnectDevice(BluetoothDevice device){
        synchronized (lock) {
            BluetoothGatt gatt = device.connectGatt(context, false, gattCallback);
            gattConnectingHashMap.put(device, gatt);
            gatt.connect();
            Log.e("3 Trying to reconnect", gatt.getDevice().getAddress() + " " + gattConnectingHashMap.size());
        }
    }

    /**
     * Handles every drop or failure. The first part writes the log: a device that was not
     * disconnected on purpose and has no open entry gets a DISCONNECTED entry. The second part
     * picks the action from the map that holds the gatt: errors are matched by device and clean
     * disconnects by the gatt object.
     */
    private void onDisconnected(BluetoothGatt gatt, int status) {
        synchronized (lock) {
            BluetoothDevice device = gatt.getDevice();
            Log.e("4 onDisconnected", gatt.getDevice().getAddress() + " will verify the action to do");
            // Example: a connected button drops with a failed status. It is not disconnecting, has
            // no entry and the status is not 22, so the entry is stored and the levels are reset;
            // below, the connected branch closes and reopens it.
            if (!gattDisconnectingHashMap.containsKey(device) && (!bluetoothDeviceLogModel.containsKey(device)) && status != 22) {
                Log.e("logModel", "button disconnected");
                LogModelBluetooth logModel = new LogModelBluetooth(BluetoothService.getDeviceName(device), LogModelBluetooth.ConnectionState.DISCONNECTED);
                int id = (int) PanicService.logViewModel.addLogModel(logModel, true);
                logModel = (LogModelBluetooth) PanicService.logViewModel.getLogModel(id, LogViewModel.BLUETOOTH);
                LogNotifier.notifyLogModel(context, logModel);
                bluetoothDeviceLogModel.put(device, logModel);
                if (statusCallBack != null) {
                    statusCallBack.setWifiLvl(666, device);
                    statusCallBack.setBatteryLvl(0, device);
                }
            } else if ((!gattDisconnectingHashMap.containsKey(device)) && !(bluetoothDeviceLogModel.containsKey(device))) {
                LogModelBluetooth logModel = new LogModelBluetooth(BluetoothService.getDeviceName(device), LogModelBluetooth.ConnectionState.DISCONNECTED);
                int id = (int) PanicService.logViewModel.addLogModel(logModel, true);
                logModel = (LogModelBluetooth) PanicService.logViewModel.getLogModel(id, LogViewModel.BLUETOOTH);
                LogNotifier.notifyLogModel(context, logModel);
            }
            // Failure path: a connecting or connected device is closed and reopened at once, while
            // a disconnecting one is closed and reopened only if connectDevices queued it. A
            // device in none of the maps is left as it is.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                Log.e("4 trying fix the error", "will disconnect close and reconnect");
                if (gattConnectingHashMap.containsKey(device)) {
                    gattConnectingHashMap.remove(device);
                    closeGatt(gatt);
                    Log.e("4 from connecting", device.getAddress() + " will reconnect");
                    reconnectDevice(gatt.getDevice());
                } else if (gattConnectedHashMap.containsKey(device)) {
                    gattConnectedHashMap.remove(device);
                    closeGatt(gatt);
                    Log.e("4 from Connected", device.getAddress() + " will reconnect");
                    reconnectDevice(gatt.getDevice());
                } else if (gattDisconnectingHashMap.containsKey(device)) {
                    gattDisconnectingHashMap.remove(device);
                    closeGatt(gatt);
                    checkIfDisconnected();
                    Log.e("4 from disconnected", device.getAddress() + " will close");
                    if (devicesToConnect.contains(device)) {
                        devicesToConnect.remove(device);
                        Log.e("from toConnect", gatt.getDevice().getAddress() + " will reconnect");
                        reconnectDevice(device);
                    }
                }
            } else if (gattDisconnectingHashMap.containsValue(gatt)) {
                gattDisconnectingHashMap.remove(gatt.getDevice());
                closeGatt(gatt);
                Log.e("4 disconnecting", device.getAddress() + "success to disconnect");
                checkIfDisconnected();
                if (devicesToConnect.contains(device)) {
                    devicesToConnect.remove(device);
                    Log.e("4 toConnect", gatt.getDevice().getAddress() + " will reconnect");

                    reconnectDevice(device);
                }
            } else if (gattConnectedHashMap.containsValue(gatt)) {
                gattConnectedHashMap.remove(gatt.getDevice());
                closeGatt(gatt);
                Log.e("4 connected", gatt.getDevice().getAddress() + " will reconnect");
                reconnectDevice(device);
            } else if (gattConnectingHashMap.containsValue(gatt)) {
                gattConnectingHashMap.remove(gatt.getDevice());
                closeGatt(gatt);

                Log.e("4 connecting", gatt.getDevice().getAddress() + " will reconnect");
                reconnectDevice(device);
            } else {
                Log.e("4  ", "not suppose to onDisconnect");
                closeGatt(gatt);
            }
        }
    }

    /**
     * Accepts a connection only for a gatt still in the connecting map. A pending log entry
     * becomes RECONNECTED. The gatt then moves to connected and starts service discovery, or goes
     * straight to disconnecting when disconnectDevices marked the device in the meantime.
     */
    private void onConnected(BluetoothGatt gatt) {
        synchronized (lock) {
            Log.e("5 onConnected", gatt.getDevice().getAddress() + "will verify the action to do");
            if (gattConnectingHashMap.containsValue(gatt)) {
                if (bluetoothDeviceLogModel.containsKey(gatt.getDevice())) {
                    LogModelBluetooth logModel = bluetoothDeviceLogModel.get(gatt.getDevice());
                    logModel.setConnectionState(LogModelBluetooth.ConnectionState.RECONNECTED);
                    PanicService.logViewModel.updateLogModel(logModel);
                    LogNotifier.notifyLogModel(context, logModel);
                    bluetoothDeviceLogModel.remove(gatt.getDevice());
                }
                gattConnectingHashMap.remove(gatt.getDevice());
                // Marked by device: an error while connecting replaces the marked gatt.
                if (!gattToDisconnect.containsKey(gatt.getDevice())) {
                    Log.e("5 gattConnecting", gatt.getDevice().getAddress() + " discovering service");
                    gattConnectedHashMap.put(gatt.getDevice(), gatt);
                    gatt.discoverServices();
                } else {
                    Log.e("5 gattToDisconnect", gatt.getDevice().getAddress() + " disconnect the gatt");
                    gattToDisconnect.remove(gatt.getDevice());
                    gattDisconnectingHashMap.put(gatt.getDevice(), gatt);
                    checkIfDisconnected();
                    gatt.disconnect();
                }
            } else if (gattConnectedHashMap.containsValue(gatt)) {
                Log.e("5 onConnect", " when already connected");
            } else {
                Log.e("5 Not Suppose connect", gatt.getDevice().getAddress());
                gattDisconnectingHashMap.put(gatt.getDevice(), gatt);
                gatt.disconnect();
            }
        }
    }

    /**
     * Sleeps while holding the lock, so every synchronized method here, including the callbacks'
     * state handling, waits for the same time.
     */
    private void waitFor(int time){
        synchronized (lock) {
            try {
                Log.e("waiting", "for : " + time);
                Thread.sleep(time);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Queues a battery read on each connected gatt; the values come back through
     * onCharacteristicRead.
     */
    public void updateAllBatteryLevel(){
        synchronized (lock) {
            for (BluetoothGatt g : gattConnectedHashMap.values()) {
                updateBatteryLevel(g);
            }
        }
    }

    /**
     * Not locked; it runs from the descriptor-write callback and from updateAllBatteryLevel.
     * Returns quietly when the battery service or level characteristic is missing, so no RSSI
     * update follows either.
     */
    private void updateBatteryLevel(BluetoothGatt gatt) {
        BluetoothGattService bluetoothGattService = gatt.getService(UUIDUtils.Battery_Service_UUID);
        if (bluetoothGattService == null) {
            Log.d("Service", "Battery service not found!");
            return;
        }
        BluetoothGattCharacteristic bluetoothGattCharacteristic = bluetoothGattService.getCharacteristic(UUIDUtils.Battery_Level_UUID);
        if (bluetoothGattCharacteristic == null) {
            Log.d("Characteristic", "Battery level not found!");
            return;
        }
        gatt.readCharacteristic(bluetoothGattCharacteristic);
        Log.w("updateBatteryLevel", "Force to update the battery level");
    }

    /**
     * Finds the UUID_LOST_ENABLE characteristic, whose notifications carry the button and battery
     * frames, and stops quietly if the service or the characteristic is absent.
     */
    private void enableNotification(BluetoothGatt bluetoothGatt) {
        BluetoothGattService lostService = bluetoothGatt.getService(UUIDUtils.UUID_LOST_SERVICE);
        if (lostService == null){return;}
        BluetoothGattCharacteristic lostCharacteristic = lostService.getCharacteristic(UUIDUtils.UUID_LOST_ENABLE);
        if (lostCharacteristic == null){return; }
        setCharacteristicNotification(lostCharacteristic,true,bluetoothGatt);
    }

    /**
     * Notifications need both steps: the local flag routes updates to onCharacteristicChanged, and
     * the client configuration descriptor write tells the device to send them. Completion of that
     * write triggers onDescriptorWrite.
     */
    private void setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enabled, BluetoothGatt bluetoothGatt) {
        if (bluetoothGatt == null){return;}
        bluetoothGatt.setCharacteristicNotification(characteristic,enabled);
        if(UUIDUtils.UUID_LOST_ENABLE.equals(characteristic.getUuid())){
            BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUIDUtils.CLIENT_CHARACTERISTIC_CONFIG);
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            bluetoothGatt.writeDescriptor(descriptor);
        }
    }
}
