package com.zenraren.aps;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;

import com.zenraren.aps.bluetooth.helper.UUIDUtils;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays a BLE help button on Robolectric's Bluetooth shadows: it accepts each connection, offers
 * the button's services (UUIDUtils), answers reads and sends notifications. Robolectric's gatt
 * calls back at once; the button delivers every callback later, on its own thread, as Android's
 * Bluetooth stack does.
 */
public class HelpButton {
    public final BluetoothDevice device;
    public final List<BluetoothGatt> gatts = new CopyOnWriteArrayList<>();
    /** The time a radio exchange takes, e.g. until a disconnect is reported. */
    private static final long LATENCY_MS = 50;
    private final ExecutorService radio = Executors.newSingleThreadExecutor();
    /** Callbacks not yet delivered, including those that a delivered one started. */
    private final AtomicInteger pending = new AtomicInteger();
    private int battery;
    private int rssi = -60;

    public HelpButton(String address, String name, int battery) {
        this.battery = battery;
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::accept);
    }

    private void accept(BluetoothGatt gatt) {
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        shadow.setGattCallback(new Later(shadow.getGattCallback()));
        shadow.setRssi(rssi);
        BluetoothGattService lost = new BluetoothGattService(UUIDUtils.UUID_LOST_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic enable = new BluetoothGattCharacteristic(UUIDUtils.UUID_LOST_ENABLE,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        enable.addDescriptor(new BluetoothGattDescriptor(UUIDUtils.CLIENT_CHARACTERISTIC_CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
        lost.addCharacteristic(enable);
        lost.addCharacteristic(new BluetoothGattCharacteristic(UUIDUtils.UUID_LOST_WRITE,
                BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        shadow.addDiscoverableService(lost);
        BluetoothGattService batteryService = new BluetoothGattService(UUIDUtils.Battery_Service_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic level = new BluetoothGattCharacteristic(UUIDUtils.Battery_Level_UUID,
                BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
        level.setValue(new byte[]{7, (byte) battery});
        batteryService.addCharacteristic(level);
        shadow.addDiscoverableService(batteryService);
        gatts.add(gatt);
        // The button is in range: the link comes up (Robolectric's connect reports it).
        gatt.connect();
    }

    public BluetoothGatt gatt() {
        return gatts.get(gatts.size() - 1);
    }

    private BluetoothGattCallback app(BluetoothGatt gatt) {
        return ((Later) shadowOf(gatt).getGattCallback()).app;
    }

    /** A notification on UUID_LOST_ENABLE of the latest link. */
    public void notify(byte... value) {
        BluetoothGatt gatt = gatt();
        BluetoothGattCharacteristic enable = gatt.getService(UUIDUtils.UUID_LOST_SERVICE).getCharacteristic(UUIDUtils.UUID_LOST_ENABLE);
        radio.execute(() -> {
            enable.setValue(value);
            app(gatt).onCharacteristicChanged(gatt, enable);
        });
    }

    public void press() {
        notify((byte) 0xAA, (byte) 2);
    }

    /** The link drops (status 8: connection timeout). */
    public void drop() {
        BluetoothGatt gatt = gatt();
        radio.execute(() -> app(gatt).onConnectionStateChange(gatt, 8, BluetoothProfile.STATE_DISCONNECTED));
    }

    public boolean isQuiet() {
        return pending.get() == 0;
    }

    public void shutdown() {
        radio.shutdownNow();
    }

    /**
     * Hands each callback of Robolectric's gatt on to the app's callback later; a link the app has
     * closed gets none, as Android unregisters it on close.
     */
    private class Later extends BluetoothGattCallback {
        final BluetoothGattCallback app;
        private boolean connected;

        Later(BluetoothGattCallback app) {
            this.app = app;
        }

        private void later(BluetoothGatt gatt, Runnable callback) {
            pending.incrementAndGet();
            radio.execute(() -> {
                try {
                    Thread.sleep(LATENCY_MS);
                    if (!shadowOf(gatt).isClosed()) {
                        callback.run();
                    }
                } catch (InterruptedException e) {
                    return;
                } finally {
                    pending.decrementAndGet();
                }
            });
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // A second connect on a link that is up reports nothing new.
            if (newState == BluetoothProfile.STATE_CONNECTED && connected) {
                return;
            }
            connected = newState == BluetoothProfile.STATE_CONNECTED;
            later(gatt, () -> app.onConnectionStateChange(gatt, status, newState));
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            later(gatt, () -> app.onServicesDiscovered(gatt, status));
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value, int status) {
            later(gatt, () -> app.onCharacteristicRead(gatt, characteristic, value, status));
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            later(gatt, () -> app.onCharacteristicWrite(gatt, characteristic, status));
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            later(gatt, () -> app.onDescriptorWrite(gatt, descriptor, status));
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            later(gatt, () -> app.onReadRemoteRssi(gatt, rssi, status));
        }
    }
}
