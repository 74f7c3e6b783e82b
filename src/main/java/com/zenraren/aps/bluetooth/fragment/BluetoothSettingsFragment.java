/*
 * Screen for choosing which Bluetooth devices BluetoothService should use and whether that feature
 * is active, all stored through the static BluetoothService.bluetoothSettingsViewModel. Scan
 * results from the BluetoothDeviceScanner singleton flow into the adapter, whose selected-devices
 * LiveData drives the count label and the remove-all link. The switch writes the active flag, and
 * the save button writes the selection. While resumed, the screen disconnects the service's
 * devices and a settings observer starts or stops LE scanning; onStop stops the scan, reconnects
 * when active and re-registers the state receiver. With the feature active, save and Up stay
 * disabled until the adapter allows saving or notifyEnd runs.
 */
package com.zenraren.aps.bluetooth.fragment;

import android.arch.lifecycle.Observer;
import android.bluetooth.BluetoothDevice;
import android.os.Bundle;
import android.os.Looper;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import com.zenraren.aps.MainActivity;
import com.zenraren.aps.R;
import com.zenraren.aps.bluetooth.helper.BluetoothDeviceScanner;
import com.zenraren.aps.bluetooth.helper.EndOfDisconnectionListener;
import com.zenraren.aps.bluetooth.model.BluetoothSettingsModel;
import com.zenraren.aps.bluetooth.service.BluetoothService;
import com.zenraren.aps.helper.hardware.ClickManager;

import java.util.ArrayList;

public class BluetoothSettingsFragment extends Fragment implements EndOfDisconnectionListener {

    private RecyclerViewBluetoothAdapter recyclerViewBluetoothAdapter;
    private Switch aSwitch;
    Button saveButton;
    private TextView nbDevicesTv;
    private TextView removeAllTv;
    private BluetoothDeviceScanner bluetoothDeviceScanner;
    private ConstraintLayout selectedDevicesLayout;
    private TextView selectedDeviceTv;
    /**
     * Set only by notifyEnd; it lets the settings observer restart scanning even when devices are
     * already selected.
     */
    private boolean endOfDisconnection = false;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_bluetoothsettings, container, false);

        // Registers this screen for the end-of-disconnection callback; notifyEnd clears the
        // registration again.
        BluetoothService.getInstance().setEndOfDisconnectionListener(this);


        bluetoothDeviceScanner = BluetoothDeviceScanner.getInstance();

        //Adapter initialization
        RecyclerView recyclerView = view.findViewById(R.id.recyclerViewBluetooth);
        // Starts empty; the scanner observer below fills it.
        recyclerViewBluetoothAdapter = new RecyclerViewBluetoothAdapter(new ArrayList<BluetoothDevice>(), getActivity());
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(recyclerViewBluetoothAdapter);

        //RecyclerView feed with new Bluetooth devices
        bluetoothDeviceScanner.getLiveDataListBluetoothDevice().observe(this, new Observer<ArrayList<BluetoothDevice>>() {
            @Override
            public void onChanged(ArrayList<BluetoothDevice> bluetoothDevices) {

                recyclerViewBluetoothAdapter.addItems(bluetoothDevices);
                // verifySelectedDevice is called only with active settings; otherwise the
                // adapter's verify field is set back to 0.
                if(isSettingsActive()){
                    recyclerViewBluetoothAdapter.verifySelectedDevice();
                }else{
                    recyclerViewBluetoothAdapter.verify = 0;
                }
            }
        });


        //Selected Devices Number TextView initialization
        nbDevicesTv = view.findViewById(R.id.nbDevicesTv);
        removeAllTv = view.findViewById(R.id.removeAllTv);
        selectedDeviceTv = view.findViewById(R.id.textSelectedDevices);


        selectedDevicesLayout = view.findViewById(R.id.selecteddevicesLayout);

        //RecyclerView of the selected devices
        recyclerViewBluetoothAdapter.getLiveDataSelectedDevices().observe(this, new Observer<ArrayList<BluetoothDevice>>() {
            @Override
            public void onChanged(ArrayList<BluetoothDevice> bluetoothDevices) {

                if (bluetoothDevices != null) {

                    String nbDeviceSelectedString = Integer.toString(bluetoothDevices.size());
                    nbDevicesTv.setText(nbDeviceSelectedString);

                    // Counts 0 and 1 take the singular label, and 2 or more take the plural; e.g.
                    // three devices show "3" with selected_devices.
                    if(nbDeviceSelectedString.equals("0") || nbDeviceSelectedString.equals("1")){
                        selectedDeviceTv.setText(R.string.selected_device);
                    }else{
                        selectedDeviceTv.setText(R.string.selected_devices);
                    }

                    // INVISIBLE rather than GONE keeps the link's space in the layout.
                    if (bluetoothDevices.size() > 0) {
                        removeAllTv.setVisibility(View.VISIBLE);
                    } else {
                        removeAllTv.setVisibility(View.INVISIBLE);
                    }
                }
            }
        });

        //Delete All Selected Devices button
        removeAllTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(ClickManager.cantClick()) return;
                // The list is cleared in place and then set again as the LiveData value, since
                // only setValue notifies the count observer; the RecyclerView is refreshed last so
                // the rows are redrawn.
                recyclerViewBluetoothAdapter.getSelectedDevice().clear();
                recyclerViewBluetoothAdapter.getLiveDataSelectedDevices().setValue(recyclerViewBluetoothAdapter.getSelectedDevice());
                recyclerViewBluetoothAdapter.refreshRecyclerView();

            }
        });

        //Bluetooth settings activation button
        aSwitch = view.findViewById(R.id.switchBluetooth);
        aSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                // setChecked in onResume also reaches this listener when it changes the state, so
                // that call writes the active flag back too, unless cantClick blocks it.
                if(ClickManager.cantClick()) return;

                if (isChecked) {
                    selectedDevicesLayout.setVisibility(View.VISIBLE);
                    // BluetoothAdapter.enable only starts turning the radio on and returns before
                    // it is on.
                    if (!BluetoothService.bluetoothAdapter.isEnabled()) {
                        BluetoothService.bluetoothAdapter.enable();
                    }
                }else{
                    selectedDevicesLayout.setVisibility(View.INVISIBLE);
                }

                try {
                    Log.e("setActive","in fragment");
                    BluetoothSettingsModel bluetoothSettingsModel = BluetoothService.bluetoothSettingsViewModel.getSettingsValue();
                    // Before the first settings row is stored, a default one takes the state.
                    if (bluetoothSettingsModel == null) {
                        bluetoothSettingsModel = new BluetoothSettingsModel();
                    }
                    bluetoothSettingsModel.setActive(isChecked);
                    BluetoothService.bluetoothSettingsViewModel.addSettings(bluetoothSettingsModel);
                }catch (Exception e){
                    // If reading or storing fails, the no-argument addSettings is used instead.
                    BluetoothService.bluetoothSettingsViewModel.addSettings();
                }
            }
        });

        //Save button
        saveButton = view.findViewById(R.id.btnSaveBluetooth);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if(ClickManager.cantClick()) return;

                // The selection is copied into the current settings row and stored before
                // onBackPressed leaves the screen.
                BluetoothSettingsModel bluetoothSettingsModel = BluetoothService.bluetoothSettingsViewModel.getSettingsValue();
                bluetoothSettingsModel.setSelectedDevices(recyclerViewBluetoothAdapter.getSelectedDevice());
                BluetoothService.bluetoothSettingsViewModel.addSettings(bluetoothSettingsModel);
                getActivity().onBackPressed();
            }
        });

        recyclerViewBluetoothAdapter.getLiveDataAllowSave().observe(this, new Observer<Boolean>() {
            @Override
            public void onChanged(Boolean allow) {
                // A null value changes nothing; false disables save and the Up arrow, and true
                // enables them.
                if(allow == null){
                    return;
                }

                if(!allow){
                    disableBackAndSaveButtons();
                }else {
                    enableBackAndSaveButtons();
                }

            }
        });

        // With the feature already active, save and Up start disabled; only an allowSave of true
        // or notifyEnd turns them back on.
        if(isSettingsActive()){
            disableBackAndSaveButtons();
        }

        return view;
    }

    /**
     * One query. Before the first settings row is stored, the settings count as inactive.
     */
    private boolean isSettingsActive() {
        BluetoothSettingsModel settings = BluetoothService.bluetoothSettingsViewModel.getSettingsValue();
        return settings != null && settings.isActive();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Paired with registerBluetoothStateReceiver in onStop, so it holds also when the app
        // comes back to this screen.
        BluetoothService.getInstance().unregisterBluetoothStateReceiver();
    }

    @Override
    public void onResume() {
        super.onResume();

        // A stored active flag checks the switch, which runs its listener, and an inactive flag
        // hides the device section; with nothing stored, the view is left as inflated.
        if (BluetoothService.bluetoothSettingsViewModel.getSettingsValue() != null) {
            if (BluetoothService.bluetoothSettingsViewModel.getSettingsValue().isActive()) {
                aSwitch.setChecked(true);
            }else{
                selectedDevicesLayout.setVisibility(View.INVISIBLE);
            }
        }

        //verify memorized devices. The observer of a resume without a stop in between goes first.
        BluetoothService.bluetoothSettingsViewModel.getSettings().removeObservers(this);
        // Active settings start an LE scan when a disconnection has ended or no device is selected
        // yet, and inactive settings stop the scan. A null value falls back to the no-argument
        // addSettings.
        BluetoothService.bluetoothSettingsViewModel.getSettings().observe(this, new Observer<BluetoothSettingsModel>() {
            @Override
            public void onChanged(BluetoothSettingsModel bluetoothSettings) {

                if (bluetoothSettings != null) {

                    if(bluetoothSettings.isActive()) {
                        Log.e("isActive","in observer");
                        if(endOfDisconnection
                                || BluetoothService.bluetoothSettingsViewModel.getSettingsValue().getSelectedDevices().size()==0) {
                            Log.e("startLeScan", "in observer cuz endOfDisconnection");
                            bluetoothDeviceScanner.startLeScan();
                        }

                    }else{

                        bluetoothDeviceScanner.stopLeScan();
                    }
                } else {
                    //add Settings if they are null
                    BluetoothService.bluetoothSettingsViewModel.addSettings();
                 }
            }
        });

        // Called on every resume; onStop is where connectDevices runs again when the feature is
        // active.
        BluetoothService.getInstance().disconnectDevices();
    }

    @Override
    public void onStop() {
        super.onStop();

       // Scanning and the settings observer end first, so the observer cannot restart the scan
       // after this screen has stopped.
       bluetoothDeviceScanner.stopLeScan();
        BluetoothService.bluetoothSettingsViewModel.getSettings().removeObservers(this);

        // Reconnects only when the stored flag is active, while the state receiver is registered
        // again either way, undoing onStart.
        final boolean isActive = BluetoothService.bluetoothSettingsViewModel.getSettingsValue().isActive();

        if(isActive) {
                BluetoothService.getInstance().connectDevices();
        }


        BluetoothService.getInstance().registerBluetoothStateReceiver();
    }

    @Override
    public void notifyEnd() {

        // The flag is set before the active flag is stored, so any settings notification caused by
        // addSettings already sees it and starts the scan.
        endOfDisconnection = true;

        Log.e("notify end","in fragment");


        // Clearing the listener keeps later disconnections from reaching this fragment.
        BluetoothService.getInstance().setEndOfDisconnectionListener(null);
        BluetoothSettingsModel bluetoothSettingsModel = BluetoothService.bluetoothSettingsViewModel.getSettingsValue();
        bluetoothSettingsModel.setActive(true);
        BluetoothService.bluetoothSettingsViewModel.addSettings(bluetoothSettingsModel);

        try {
            // Blocks the calling thread for 500 ms before save and Up come back.
            Thread.sleep(500);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        enableBackAndSaveButtons();
    }

    private void enableBackAndSaveButtons(){

        // View changes must happen on the main thread, so a call from another thread is reposted
        // through the activity; if the fragment has no activity, nothing happens.
        if(Looper.getMainLooper().getThread()!=Thread.currentThread()){

            if(getActivity()!= null){
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        enableBackAndSaveButtons();
                    }
                });
            }

            return;
        }

        saveButton.setEnabled(true);
        saveButton.setTextColor(getResources().getColor(android.R.color.black));
        try {
            // If the host is not a MainActivity, the cast throws and is only logged; by then the
            // save button is already enabled.
            MainActivity mainActivity = ((MainActivity) getActivity());
            if(mainActivity != null && mainActivity.getSupportActionBar() != null) {
                mainActivity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            }
        }catch (Exception e){
            Log.e("re-enable  back button","failed");
        }
    }
    /**
     * No thread hop is needed here, because both callers, the LiveData observer and onCreateView,
     * run on the main thread.
     */
    private void disableBackAndSaveButtons(){
        saveButton.setEnabled(false);
        saveButton.setTextColor(getResources().getColor(R.color.colorDivider));
        try {
            MainActivity mainActivity = ((MainActivity) getActivity());
            if(mainActivity != null && mainActivity.getSupportActionBar() != null) {
                mainActivity.getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            }
        }catch (Exception e){
            Log.e("disable  back button","failed");
        }
    }
}
