/*
 * Connects to one Bluetooth LE device, enables notification on a characteristic of a service
 * looked up by UUID, and can send a three-byte command before disconnecting. connectDevice starts
 * the connection and sets the given LiveData to false. The GATT callback then discovers services,
 * retrying while none are found, enables notification, and after the descriptor write runs the
 * caller's Runnable. closeDevice writes the command and disconnects, and each disconnect sets the
 * LiveData back to true. The connection is held in a static field, so while one is open no
 * instance starts another.
 */
package com.zenraren.aps.bluetooth.helper;

import android.arch.lifecycle.MutableLiveData;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.zenraren.aps.MainActivity;
import com.zenraren.aps.R;
import com.zenraren.aps.panic.service.PanicService;

public class BluetoothDeviceCloser {
    /**
     * Static, so shared by all instances; non-null means a connection is open, and
     * disconnectDevice resets it to null.
     */
    private static BluetoothGatt bluetoothGatt = null;
    private Runnable readyToDisconnect;
    private Context context;
    private MutableLiveData<Boolean> liveDataAllowSave;

    /**
     * Returns at once, leaving the LiveData and Runnable untouched, while any connection is open.
     */
    public void connectDevice(Context context, BluetoothDevice bluetoothDevice, Runnable whenDeviceAuthenticated, MutableLiveData<Boolean> livedata) {
        // no concurrent connection
        if (bluetoothGatt != null) return;

        liveDataAllowSave = livedata;

        // LiveData.setValue may only run on the main thread; elsewhere postValue queues the update
        // for it.
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            livedata.setValue(false);
        }
        else {
            livedata.postValue(false);
        }

        this.context = context;
        readyToDisconnect = whenDeviceAuthenticated;
        // autoConnect is false, so a direct connection is attempted; progress arrives in
        // gattCallback.
        bluetoothGatt = bluetoothDevice.connectGatt(context, false, gattCallback);
    }

    public void closeDevice() {
        if (bluetoothGatt == null) return;

        closeBluetoothDevice();
    }

    public void disconnectDevice() {
        if (bluetoothGatt == null) return;

        bluetoothGatt.disconnect();
        bluetoothGatt.close();
        Log.e("disconnect", bluetoothGatt.getDevice().getAddress());
        // Clearing the field lets connectDevice accept a new connection.
        bluetoothGatt = null;

        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            liveDataAllowSave.setValue(true);
        }
        else {
            liveDataAllowSave.postValue(true);
        }
    }

    public MutableLiveData<Boolean> getLiveDataAllowSave() {
        return liveDataAllowSave;
    }

    private BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        // Counts retries after empty discovery results; it is reset only when discovery gives up.
        private int tryToDiscover = 0;

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            super.onConnectionStateChange(gatt, status, newState);

            // Any other status or state, including a disconnect, closes the connection and shows
            // the close error.
            if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                try {
                    // Blocks the callback thread for 600 ms before starting discovery.
                    Thread.sleep(600);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                gatt.discoverServices();
                Log.w("connection", "connected " + bluetoothGatt.getDevice().getAddress());
            }
            else {
                Log.w("status", Integer.toString(status));

                disconnectDevice();
                showErrorWithClose();
            }
        }

        @Override
        public void onServicesDiscovered(final BluetoothGatt gatt, int status) {
            super.onServicesDiscovered(gatt, status);

            if (gatt.getServices().isEmpty()) {
                // Example: the first five empty results each retry and raise the counter from 0 to
                // 5; the sixth empty result disconnects, shows the error and resets the counter.
                if (tryToDiscover < 5) {
                    Log.w("service discovering", "retrying... 0 service");
                    gatt.discoverServices();
                    ++tryToDiscover;
                }
                else {
                    disconnectDevice();
                    showErrorWithClose();
                    tryToDiscover = 0;
                }
            }
            else {
                Log.w("service discovered", "status : " + Integer.toString(status));
                // Stores the callback's gatt so enableNotification and the writes use it.
                bluetoothGatt = gatt;

                try {
                    Thread.sleep(600);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                enableNotification();
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorWrite(gatt, descriptor, status);

            Log.w("descriptor write", "status : " + Integer.toString(status));
            // Runs the caller's Runnable whatever the write status is.
            readyToDisconnect.run();
        }
    };

    public void showErrorWithClose() {
        // mainContext must be a MainActivity; otherwise the cast fails and the exception is only
        // printed, so no toast appears. The toast itself uses the context given to connectDevice.
        try {
            ((MainActivity) PanicService.mainContext).runOnUiThread(new Runnable() {
                public void run() {
                    Toast.makeText(context, R.string.close_button_error, Toast.LENGTH_LONG).show();
                }
            });
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void enableNotification() {
        BluetoothGattService service = bluetoothGatt.getService(UUIDUtils.UUID_LOST_SERVICE);

        // Without the service or its characteristic the device is closed and the error shown,
        // as when no service is found at all.
        if (service == null) {
            Log.e("enable service", "null");
            Log.e("enable service", "gatt null" + (bluetoothGatt == null ? "true" : "false"));
            Log.e("enable service", UUIDUtils.UUID_LOST_SERVICE.toString());
            Log.e("enable service", bluetoothGatt.getServices().toString());
            disconnectDevice();
            showErrorWithClose();
            return;
        }

        BluetoothGattCharacteristic lostCharacteristic = service.getCharacteristic(UUIDUtils.UUID_LOST_ENABLE);

        if (lostCharacteristic == null) {
            Log.e("text power level", "null");
            disconnectDevice();
            showErrorWithClose();
            return;
        }

        // The result arrives in onDescriptorWrite, which then runs the Runnable from
        // connectDevice.
        setCharacteristicNotification(lostCharacteristic, true);
    }

    private void setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enabled) {
        if (bluetoothGatt == null) {
            Log.e("bluetooth gatt", "null");
            return;
        }

        // This only enables notification locally; the device sends notifications once its client
        // configuration descriptor holds ENABLE_NOTIFICATION_VALUE, which is written below for
        // UUID_LOST_ENABLE.
        bluetoothGatt.setCharacteristicNotification(characteristic, enabled);

        if (UUIDUtils.UUID_LOST_ENABLE.equals(characteristic.getUuid())) {
            BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUIDUtils.CLIENT_CHARACTERISTIC_CONFIG);
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            boolean response = bluetoothGatt.writeDescriptor(descriptor);
            Log.w("write started", response ? "true" : "false");
        }
    }

    private void WriteData(byte[] data) {
        final BluetoothGattService service = bluetoothGatt.getService(UUIDUtils.UUID_LOST_SERVICE);

        // A missing service or characteristic means nothing is sent, with no error.
        if (service == null) return;
        final BluetoothGattCharacteristic writeData = service.getCharacteristic(UUIDUtils.UUID_LOST_WRITE);
        if (writeData == null) return;

        writeData.setValue(data);
        // The write asks for no response, and the result of writeCharacteristic is ignored, so a
        // failed start goes unreported.
        writeData.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
        bluetoothGatt.writeCharacteristic(writeData);
    }

    private void closeBluetoothDevice() {
        try {
            final byte length = 3;
            byte[] command = new byte[length];
            command[0] = (byte) 0xaa;
            command[1] = 0x7;
            // The third byte is the sum of the first two truncated to a byte: 0xaa + 0x07 = 0xb1.
            command[2] = (byte) (command[0] + command[1]);

            WriteData(command);
            // Waits 600 ms after the write before disconnecting; an exception here shows the close
            // error, but the disconnect below still runs.
            Thread.sleep(600);
        } catch (Exception e) {
            showErrorWithClose();
            e.printStackTrace();
        }

        // disconnect after it.
        disconnectDevice();
    }
}
