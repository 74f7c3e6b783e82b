/*
 * Lists the devices still to be tested, taken from a copy of the stored selection. Each device is
 * marked as tested when BluetoothService runs the LongPress runnable that this screen hands it
 * while resumed. Each report moves the device into the adapter's tested rows, drops it from the
 * copy and refreshes the remaining count.
 */
package com.zenraren.aps.bluetooth.fragment;

import android.bluetooth.BluetoothDevice;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zenraren.aps.R;
import com.zenraren.aps.bluetooth.service.BluetoothService;

import java.util.ArrayList;

public class BluetoothTestFragment extends Fragment {

    ArrayList<BluetoothDevice> bluetoothDevicesToTest;
    TextView nbDeviceToTest;
    RecyclerViewBluetoothTestAdapter recyclerViewBluetoothTestAdapter;
    RecyclerView recyclerView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_bluetoothtest, container, false);

        //Copy the selected devices from the Bluetooth settings into an ArrayList

        bluetoothDevicesToTest = (ArrayList<BluetoothDevice>)BluetoothService.bluetoothSettingsViewModel.getSettingsValue().getSelectedDevices().clone();


        //Initialize the TextView with the values in the ArrayList

        nbDeviceToTest = view.findViewById(R.id.nbDeviceToTestTV);
        affichageDuNombre();
        recyclerView = view.findViewById(R.id.recyclerViewBluetoothTest);
        recyclerViewBluetoothTestAdapter = new RecyclerViewBluetoothTestAdapter(bluetoothDevicesToTest);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(recyclerViewBluetoothTestAdapter);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The runnable is handed to the service only between onResume and onPause; onStop clears
        // it a second time.
        BluetoothService.getInstance().setRunnableLongPress(new LongPress());

    }

    @Override
    public void onPause() {
        super.onPause();
        BluetoothService.getInstance().setRunnableLongPress(null);
    }

    @Override
    public void onStop() {
        super.onStop();
        BluetoothService.getInstance().setRunnableLongPress(null);

    }

    //Changes the number of device left to be tested on the TextView
    public void affichageDuNombre() {
        String nbTemp = Integer.toString(bluetoothDevicesToTest.size());
        // Zero or one device takes test_info, and two or more take test_info_s; e.g. two left
        // gives "2 " followed by test_info_s.
        if (bluetoothDevicesToTest.size() > 1) {
            nbTemp += " " + getString(R.string.test_info_s);
            nbDeviceToTest.setText(nbTemp);
        } else {
            nbTemp += " " + getString(R.string.test_info);
            nbDeviceToTest.setText(nbTemp);
        }
    }

    /**
     * run reports whichever device was last set, or null when none was set.
     */
    public class LongPress implements Runnable {

        private BluetoothDevice bluetoothDevice;

        public void setBluetoothDevice(BluetoothDevice bluetoothDevice) {
            this.bluetoothDevice = bluetoothDevice;
        }

        @Override
        public void run() {
            deviceTested(bluetoothDevice);
        }

    }



    public void deviceTested(final BluetoothDevice bluetoothDevice) {
        // The changes are posted to the UI thread because view updates must happen there,
        // whichever thread runs LongPress.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                recyclerViewBluetoothTestAdapter.addTestedDevice(bluetoothDevice);
                // Only the clone made in onCreateView shrinks, so the list held in the settings is
                // untouched. The clone is shallow, so the device objects are shared. Removal uses
                // equals, which for BluetoothDevice compares addresses, and a device missing from
                // the list is still added to the tested rows.
                bluetoothDevicesToTest.remove(bluetoothDevice);
                affichageDuNombre();
            }
        });

    }
}
