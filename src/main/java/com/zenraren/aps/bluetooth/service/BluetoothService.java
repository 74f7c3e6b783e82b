/*
 * Keeps the Bluetooth devices picked in the stored settings connected while the service runs,
 * turns the adapter on when the settings are active, and runs in the foreground once started.
 * onCreate fills the static adapter, the settings view model and the connecter that every other
 * method relies on, so it must run first. Level reports from BluetoothDeviceConnecter flow into
 * the shared static StatusCallBack. It turns them into coarse levels and passes them to registered
 * listeners, along with the device's index in the selected list. A receiver for adapter state
 * changes disconnects and logs when the adapter turns off, and reconnects when it turns on.
 */
package com.zenraren.aps.bluetooth.service;

import android.app.Service;
import android.arch.lifecycle.ViewModelProviders;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

import com.zenraren.aps.ApsApplication;
import com.zenraren.aps.MainActivity;
import com.zenraren.aps.bluetooth.fragment.BluetoothTestFragment;
import com.zenraren.aps.bluetooth.helper.BluetoothDeviceConnecter;
import com.zenraren.aps.bluetooth.helper.BluetoothStatusListener;
import com.zenraren.aps.bluetooth.helper.EndOfDisconnectionListener;
import com.zenraren.aps.bluetooth.viewModel.BluetoothDeviceViewModel;
import com.zenraren.aps.bluetooth.viewModel.BluetoothSettingsViewModel;
import com.zenraren.aps.helper.service.ServiceNotificationCreator;
import com.zenraren.aps.logs.helper.LogNotifier;
import com.zenraren.aps.logs.model.LogModelBluetooth;
import com.zenraren.aps.logs.viewModel.LogViewModel;
import com.zenraren.aps.panic.service.PanicService;

import java.util.HashSet;
import java.util.Set;

public class BluetoothService extends Service {
    /**
     * Set in onCreate and returned by getInstance; it is null until the service has been created.
     */
    private static BluetoothService instance;
    public static BluetoothAdapter bluetoothAdapter;
    public static BluetoothManager bluetoothManager;
    public static BluetoothDeviceViewModel bluetoothDeviceViewModel;
    public static BluetoothSettingsViewModel bluetoothSettingsViewModel;
    /**
     * Static and shared by onCreate, connectDevices and the state receiver, so listeners
     * registered here stay registered across service instances.
     */
    public static StatusCallBack statusCallBack = new StatusCallBack();
    /**
     * True from the first onStartCommand until onDestroy.
     */
    public static Boolean serviceStarted =false;
    private BluetoothDeviceConnecter bluetoothDeviceConnecter;
    private BluetoothStateReceiver bluetoothStateReceiver;

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not offered; callers reach the running service through getInstance.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance=this;
        bluetoothStateReceiver=new BluetoothStateReceiver();
        registerReceiver(bluetoothStateReceiver,new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
        bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter=bluetoothManager.getAdapter();
        bluetoothDeviceConnecter = new BluetoothDeviceConnecter(this);
        // Reuses a settings view model left by an earlier instance. Otherwise it takes the one
        // scoped to MainActivity when PanicService.mainContext is that activity, so both share it,
        // or builds a standalone one from the application.
        if(bluetoothSettingsViewModel==null)
            if(PanicService.mainContext instanceof MainActivity)
                bluetoothSettingsViewModel=ViewModelProviders.of(((MainActivity)PanicService.mainContext)).get(BluetoothSettingsViewModel.class);
            else
                bluetoothSettingsViewModel=new BluetoothSettingsViewModel(getApplication());
        // With no stored settings row yet, a default one is inserted, and the check below reads
        // the settings again.
        if(bluetoothSettingsViewModel.getSettingsValue()==null){
            bluetoothSettingsViewModel.addSettings();
        }
        try {
            // Connects only when settings exist, an adapter is present and the settings are
            // active; any exception here is printed and creation goes on.
            if (bluetoothSettingsViewModel.getSettingsValue()!=null&&bluetoothAdapter != null&&bluetoothSettingsViewModel.getSettingsValue().isActive()) {
                if (!bluetoothAdapter.isEnabled())
                    bluetoothAdapter.enable();
                bluetoothDeviceConnecter.setStatusCallBack(statusCallBack);
                connectDevices();
            }
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

    @Override
    public int onStartCommand(Intent intent,int flags, int startId) {
        try {
            if (bluetoothSettingsViewModel.getSettingsValue()!=null&&bluetoothAdapter != null&&bluetoothSettingsViewModel.getSettingsValue().isActive()) {
                if (!bluetoothAdapter.isEnabled())
                    bluetoothAdapter.enable();
                bluetoothDeviceConnecter.setStatusCallBack(new StatusCallBack());
                connectDevices();
            }
        }catch (Exception ex){
            ex.printStackTrace();
        }
        // The service is marked started and put in the foreground even when connecting was skipped
        // or threw.
        serviceStarted=true;
        startServiceInForeground();
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The callback is detached before disconnecting, so the connecter has no callback while it
        // tears down; the adapter is then switched off.
        bluetoothDeviceConnecter.setStatusCallBack(null);
        bluetoothDeviceConnecter.disconnectDevices();
        if (bluetoothAdapter != null) {
            bluetoothAdapter.disable();
        }
        try {
            unregisterReceiver(bluetoothStateReceiver);
        } catch (IllegalArgumentException e) {
            // The Bluetooth settings screen holds it unregistered while it shows.
        }
        serviceStarted=false;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    @Override
    public void onRebind(Intent intent) {
        super.onRebind(intent);
    }

    private void startServiceInForeground(){
        // Uses the shared service notification id and notification from
        // ServiceNotificationCreator.
        startForeground(ServiceNotificationCreator.getServiceNotificationId(),ServiceNotificationCreator.getServiceNotification(this));
    }

    public static BluetoothService getInstance(){
        return instance;
    }

    public  void registerBluetoothStateReceiver(){
        registerReceiver(bluetoothStateReceiver,new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
    }

    public void unregisterBluetoothStateReceiver(){
       // unregisterReceiver throws IllegalArgumentException when the receiver is not registered;
       // onDestroy catches that, but this method does not.
       unregisterReceiver(bluetoothStateReceiver);
    }

    public void setRunnableLongPress(BluetoothTestFragment.LongPress longPress){
        // Forwards to the connecter, which exists only after onCreate.
        bluetoothDeviceConnecter.setRunnableLongPress(longPress);
    }

    public void setEndOfDisconnectionListener(EndOfDisconnectionListener endOfDisconnectionListener){
        bluetoothDeviceConnecter.setEndOfDisconnectionListener(endOfDisconnectionListener);
    }

    private class BluetoothStateReceiver extends BroadcastReceiver{

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // Acts only while the stored settings are active; other broadcasts are ignored.
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)&&bluetoothSettingsViewModel.getSettingsValue().isActive()) {
                // A missing extra yields -1, which matches neither branch below.
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
                if(state == BluetoothAdapter.STATE_TURNING_OFF){
                    // A DISCONNECTED log entry is written only when the connecter reports that it
                    // disconnected something. It is named after the device that sent the last
                    // level report, or gets the default name.
                    if(bluetoothDeviceConnecter.disconnectDevices()){
                        LogModelBluetooth logModelBluetooth=new LogModelBluetooth(getDeviceName(statusCallBack.bluetoothDevice), LogModelBluetooth.ConnectionState.DISCONNECTED);
                        // The new row id is read back so the notification shows the stored log
                        // model.
                        int logId= (int) PanicService.logViewModel.addLogModel(logModelBluetooth,true);
                        LogNotifier.notifyLogModel(context,(LogModelBluetooth) PanicService.logViewModel.getLogModel(logId,LogViewModel.BLUETOOTH));
                    }
                    // Listeners are reset to battery 0 and signal -1 at position 0, the same
                    // values getBatteryLevel and getWifiLevel give for a low battery and an
                    // out-of-range signal.
                    statusCallBack.notifyAllBatteryLevelListeners(0,0);
                    statusCallBack.notifyAllWifiLevelListener(-1,0);
                }else
                if(state == BluetoothAdapter.STATE_ON){
                    // Turning back on reconnects the selected devices.
                    connectDevices();
                }
            }
        }
    }

    public  void disconnectDevices(){
        // Even while disconnecting, a disabled adapter is switched back on when the settings are
        // active.
        if(bluetoothAdapter!=null&&bluetoothAdapter.isEnabled()==false&&bluetoothSettingsViewModel.getSettingsValue()!=null&&bluetoothSettingsViewModel.getSettingsValue().isActive())
            bluetoothAdapter.enable();
        // The callback is detached and listeners hidden before the connecter disconnects;
        // connectDevices attaches it again.
        bluetoothDeviceConnecter.setStatusCallBack(null);
        statusCallBack.hideDevices();
        bluetoothDeviceConnecter.disconnectDevices();
    }

    public  void connectDevices(){
        // Does nothing while no settings row exists.
        if(bluetoothSettingsViewModel.getSettingsValue()!=null) {
            if (bluetoothAdapter != null && !bluetoothAdapter.isEnabled() && bluetoothSettingsViewModel.getSettingsValue().isActive()) {
                bluetoothAdapter.enable();
            }
            if(bluetoothSettingsViewModel.getSettingsValue().isActive()&&bluetoothSettingsViewModel.getSettingsValue().getSelectedDevices()!=null){
                // The callback is attached and listeners shown before connecting, so reports from
                // the first connections are relayed.
                bluetoothDeviceConnecter.setStatusCallBack(statusCallBack);
                statusCallBack.showDevices();
                bluetoothDeviceConnecter.connectDevices(bluetoothSettingsViewModel.getSettingsValue().getSelectedDevices());
            }else {
                // With the settings inactive or no selected list, any connected devices are
                // dropped instead.
                bluetoothDeviceConnecter.disconnectDevices();
            }
        }
    }

    public void updateBatteryAllLevel(){
        bluetoothDeviceConnecter.updateAllBatteryLevel();
    }

    /**
     * Name precedence: the stored name for the address, then the system name, then "HelpButton",
     * which is also the name given when there is no device.
     */
    public static String getDeviceName(BluetoothDevice bluetoothDevice){
        // No device yet, e.g. before any level report named one: the default name.
        if(bluetoothDevice == null){
            return "HelpButton";
        }
        if(bluetoothDeviceViewModel.getDeviceValue(bluetoothDevice.getAddress())!=null){
            return bluetoothDeviceViewModel.getDeviceValue(bluetoothDevice.getAddress()).getName();
        }
        // A failure reading the system name is reported through ApsApplication.sendError and falls
        // through to the default.
        try {
            if (bluetoothDevice.getName() != null) {
                return bluetoothDevice.getName();
            }
        }catch (Exception ex){
            ApsApplication.sendError(ex);
        }
        return "HelpButton";
    }

    /**
     * Relays level reports for selected devices to listeners. It keeps only the latest report, and
     * after any setter exactly one of battery and signal is set.
     */
    public static class StatusCallBack implements Runnable{
        /**
         * Guards the three report fields while a setter stores them and calls run.
         */
        private final Object lock = new Object();
        private Integer batteryLvl, wifiLvl;
        private BluetoothDevice bluetoothDevice;
        /**
         * A set, so adding a listener twice registers it once, and notification order is not
         * fixed.
         */
        private Set<BluetoothStatusListener> bluetoothStatusListeners=new HashSet<>();

        public void addBluetoothStatusListener(BluetoothStatusListener bluetoothStatusListener){
            bluetoothStatusListeners.add(bluetoothStatusListener);
        }

        public void removeBluetoothStatusListener(BluetoothStatusListener bluetoothStatusListener){
            bluetoothStatusListeners.remove(bluetoothStatusListener);
        }

        private void notifyAllBatteryLevelListeners(int batteryLevel,int position){
            for(BluetoothStatusListener bluetoothBatteryLevelListener:bluetoothStatusListeners){
                bluetoothBatteryLevelListener.onBatteryLevelChange(batteryLevel,position);
            }
        }

        private void notifyAllWifiLevelListener(int wifiLevel,int position){
            for(BluetoothStatusListener bluetoothWifiLevelListener:bluetoothStatusListeners){
                bluetoothWifiLevelListener.onWifiLevelChange(wifiLevel,position);
            }
        }

        private void showDevices(){
            for(BluetoothStatusListener bluetoothStatusListener:bluetoothStatusListeners){
                bluetoothStatusListener.showDevices();
            }
        }

        private void hideDevices(){
            for(BluetoothStatusListener bluetoothStatusListener:bluetoothStatusListeners){
                bluetoothStatusListener.hideDevices();
            }
        }

        public void setBatteryLvl(int batteryLvl,BluetoothDevice bluetoothDevice) {
            synchronized (lock) {
                // Clearing the signal field makes run send a battery update.
                this.batteryLvl = batteryLvl;
                this.bluetoothDevice=bluetoothDevice;
                wifiLvl=null;
                run();
            }
        }

        public void setWifiLvl(int wifiLvl,BluetoothDevice bluetoothDevice) {
            synchronized (lock) {
                this.wifiLvl = wifiLvl;
                this.bluetoothDevice=bluetoothDevice;
                batteryLvl=null;
                run();
            }
        }

        @Override
        public void run() {
            // Reports from devices outside the selected list are dropped. Position is the device's
            // index in that list, e.g. the second selected device reports at position 1.
            if(!bluetoothSettingsViewModel.getSettingsValue().getSelectedDevices().contains(bluetoothDevice))return;
            int position=bluetoothSettingsViewModel.getSettingsValue().getSelectedDevices().indexOf(bluetoothDevice);
            // The signal field is checked first, but the setters leave only one field set.
            if(wifiLvl!=null){
                notifyAllWifiLevelListener(getWifiLevel(),position);
            }else
            if(batteryLvl!=null){
                notifyAllBatteryLevelListeners(getBatteryLevel(),position);
            }
        }

        private int getWifiLevel(){
            // 666 maps to -1, the same as a reading below every threshold.
            if(wifiLvl==666)
                return -1;
            // Thresholds step by 10: -65 fails > -52 and > -62 but passes > -72, giving 3, while
            // -92 or lower gives -1.
            if(wifiLvl>-52)
                return 5;
            else if(wifiLvl>-62)
                return 4;
            else if(wifiLvl>-72)
                return 3;
            else if(wifiLvl>-82)
                return 2;
            else if(wifiLvl>-92)
                return 1;
            else
                return -1;
        }

        private int getBatteryLevel(){
            // Three bands: 9 gives 0, 30 gives 50, and 50 or more gives 100.
            if(batteryLvl<10)
                return 0;
            else if(batteryLvl<50)
                return 50;
            else
                return 100;
        }
    }

}
