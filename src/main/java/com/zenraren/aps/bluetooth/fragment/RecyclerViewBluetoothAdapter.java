/*
 * Shows a list of Bluetooth devices where the user can tick one device, rename it, locate it or
 * close it by long press. The list comes from the caller, and the ticked devices start as a copy
 * of the saved settings, so ticking does not touch the stored settings. Changes to the selection
 * are published through a LiveData that outside code observes; the allow-save LiveData is handed
 * to the locater and the closer. verifySelectedDevice only starts pruning ticked devices that are
 * no longer listed after it has already been called five times. Closing a device removes it from
 * both lists and writes the reduced selection back to the settings at once.
 */
package com.zenraren.aps.bluetooth.fragment;

import android.app.Activity;
import android.arch.lifecycle.MutableLiveData;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.TextView;

import com.zenraren.aps.R;
import com.zenraren.aps.bluetooth.helper.BluetoothDeviceCloser;
import com.zenraren.aps.bluetooth.helper.BluetoothDeviceLocater;
import com.zenraren.aps.bluetooth.model.BluetoothDeviceModel;
import com.zenraren.aps.bluetooth.model.BluetoothSettingsModel;
import com.zenraren.aps.bluetooth.service.BluetoothService;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Each row holds a device name, a select checkbox, an edit button and a locate button. Each
 * button's tag carries the row's device, so the listeners read the device from the clicked view
 * and not from the bind position.
 */
public class RecyclerViewBluetoothAdapter extends RecyclerView.Adapter<RecyclerViewBluetoothAdapter.RecyclerViewHolder> {

    /**
     * Used to inflate the rename dialog, to build its AlertDialog and to read strings for the
     * close dialogs.
     */
    private Context context;
    /**
     * The list shown on screen. It is shared with the caller, not copied, and the close dialog
     * removes entries from it in place.
     */
    private List<BluetoothDevice> bluetoothDeviceList;

    /**
     * The working selection. After the first tick it holds at most one device, because ticking
     * clears it before adding.
     */
    private ArrayList<BluetoothDevice> selectedDevices;
    /**
     * Always carries the same list instance as selectedDevices, so observers see later in-place
     * changes too.
     */
    private MutableLiveData<ArrayList<BluetoothDevice>> liveDataSelectedDevices = new MutableLiveData<>();

    /**
     * Counts calls to verifySelectedDevice. Pruning starts only on the call after this reaches 5,
     * and it then stays at 5, so every later call prunes.
     */
    public int verify = 0;

    private BluetoothDeviceLocater bluetoothDeviceLocater;

    private BluetoothDeviceCloser bluetoothDeviceCloser = new BluetoothDeviceCloser();

    /**
     * Shared with the locater and with the closer's connectDevice, so both work on the same flag.
     */
    private MutableLiveData<Boolean> liveDataAllowSave = new MutableLiveData<>();

    /**
     * Must run on the main thread, because LiveData.setValue is used here. ArrayList.clone is a
     * shallow copy, so ticks in this adapter change the copy and leave the settings model's list
     * alone.
     */
    RecyclerViewBluetoothAdapter(List<BluetoothDevice> bluetoothDeviceList, Context context) {
        this.bluetoothDeviceList = bluetoothDeviceList;
        this.context = context;
        if (BluetoothService.bluetoothSettingsViewModel.getSettingsValue() != null) {
            this.selectedDevices = (ArrayList<BluetoothDevice>) BluetoothService.bluetoothSettingsViewModel.getSettingsValue().getSelectedDevices().clone();
        } else {
            this.selectedDevices = new ArrayList<>();
        }
        this.liveDataSelectedDevices.setValue(selectedDevices);
        bluetoothDeviceLocater = new BluetoothDeviceLocater(liveDataAllowSave);

    }

    /**
     * Returns the live working list, not a copy.
     */
    public ArrayList<BluetoothDevice> getSelectedDevice() {
        return selectedDevices;
    }

    public MutableLiveData<ArrayList<BluetoothDevice>> getLiveDataSelectedDevices() {
        return liveDataSelectedDevices;
    }

    public MutableLiveData<Boolean> getLiveDataAllowSave() {
        return liveDataAllowSave;
    }

    /**
     * Re-sets the same list and redraws every row.
     */
    public void refreshRecyclerView() {
        addItems(bluetoothDeviceList);
    }

    /**
     * Example: calls one to five only raise verify from 0 to 5. The sixth call checks each ticked
     * device against the listed ones by address, so the same device seen as a different object
     * still counts as found. Any ticked device that is not listed is removed through the iterator,
     * which avoids a ConcurrentModificationException. The LiveData is republished only if
     * something was removed, but the list is redrawn on every pruning call.
     */
    public void verifySelectedDevice() {
        if (verify == 5) {
            boolean deleteSelected = false;
            for (Iterator<BluetoothDevice> iterator = selectedDevices.iterator(); iterator.hasNext(); ) {
                BluetoothDevice selectedDevice = iterator.next();
                boolean findItem = false;
                for (BluetoothDevice listedDevice : bluetoothDeviceList) {
                    if (selectedDevice.getAddress().equals(listedDevice.getAddress())) {
                        findItem = true;
                    }
                }
                if (!findItem) {
                    iterator.remove();
                    deleteSelected = true;
                }
            }
            if (deleteSelected) {
                // setValue is only allowed on the main thread, so postValue is used from any other
                // thread.
                if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
                    liveDataSelectedDevices.setValue(selectedDevices);
                } else {
                    liveDataSelectedDevices.postValue(selectedDevices);
                }
            }
            refreshRecyclerView();
        } else {
            verify++;
        }
    }

    @Override
    public RecyclerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RecyclerViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.recycler_deviceitem, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerViewHolder holder, int position) {
        // Nothing here can be reused from an earlier bind, because recycled holders keep the old
        // listeners. Every listener and tag is set again on each bind.
        final BluetoothDevice currentDevice = bluetoothDeviceList.get(position);
        holder.nameDeviceTextView.setText(BluetoothService.getDeviceName(currentDevice));

        holder.editDeviceBtn.setTag(currentDevice);
        holder.editDeviceBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {

                View renameView = LayoutInflater.from(context).inflate(R.layout.dialog_editname, null);

                final TextView newDeviceNameTV = renameView.findViewById(R.id.newDeviceName);

                newDeviceNameTV.setTag(((BluetoothDevice) view.getTag()).getAddress());

                // The hint prefers a stored custom name for this address. If there is none, it
                // falls back to the device's own name, and a device with no name leaves the hint
                // empty.
                if (BluetoothService.bluetoothDeviceViewModel.getDeviceValue(((BluetoothDevice) view.getTag()).getAddress()) != null) {
                    newDeviceNameTV.setHint(BluetoothService.bluetoothDeviceViewModel.getDeviceValue(((BluetoothDevice) view.getTag()).getAddress()).getName());
                } else {
                    if (((BluetoothDevice) view.getTag()).getName() != null) {
                        newDeviceNameTV.setHint(((BluetoothDevice) view.getTag()).getName());
                    }
                }

                new AlertDialog.Builder(context).setTitle(R.string.rename_Title)
                        .setView(renameView)
                        .setPositiveButton(R.string.rename_Btn, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {

                                final BluetoothDeviceModel bluetoothDeviceModel = new BluetoothDeviceModel();
                                // The address comes from the text view's tag, which was set when
                                // the dialog was built.
                                bluetoothDeviceModel.setAddress(newDeviceNameTV.getTag().toString());
                                // A non-empty name stores or updates the custom name. An empty
                                // field deletes the stored entry for this address, so the device
                                // goes back to its own name.
                                if (!newDeviceNameTV.getText().toString().equals("")) {
                                    bluetoothDeviceModel.setName(newDeviceNameTV.getText().toString());
                                    BluetoothService.bluetoothDeviceViewModel.addDevice(bluetoothDeviceModel);
                                } else {
                                    BluetoothService.bluetoothDeviceViewModel.deleteDevice(bluetoothDeviceModel);
                                }

                                // Redraws the rows so the new name shows.
                                addItems(bluetoothDeviceList);

                            }
                        })
                        .setNegativeButton(R.string.cancel_Btn, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                            }
                        })
                        .create()
                        .show();

            }
        });

        holder.locateDeviceBtn.setTag(currentDevice);
        holder.locateDeviceBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                bluetoothDeviceLocater.locateBluetoothDevice(context, (BluetoothDevice) view.getTag());
            }
        });

        // The old listener must be removed before setChecked. Otherwise a recycled holder would
        // fire its previous listener and change the selection for a device it no longer shows.
        holder.rBtnSelectedDevice.setOnCheckedChangeListener(null);
        holder.rBtnSelectedDevice.setChecked(selectedDevices.contains(currentDevice));
        holder.rBtnSelectedDevice.setTag(currentDevice);
        holder.rBtnSelectedDevice.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // Ticking makes a single selection: the list is cleared, the device is added, and
                // every row is redrawn so the formerly ticked box unticks. That untick happens
                // while the listener is detached during rebind, so the remove branch does not run
                // for it.
                if (isChecked) {
                    selectedDevices.clear();
                    selectedDevices.add((BluetoothDevice) compoundButton.getTag());
                    liveDataSelectedDevices.setValue(selectedDevices);
                    notifyDataSetChanged();
                } else {
                    selectedDevices.remove(compoundButton.getTag());
                    liveDataSelectedDevices.setValue(selectedDevices);
                }
            }
        });

        holder.itemView.setTag(currentDevice);
        // Closing takes two confirmations. The second dialog appears only after the closer's
        // connectDevice runs its callback.
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {

                try {
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(view.getContext());
                    alertDialog.setTitle(context.getString(R.string.close_button_title) + " " + BluetoothService.getDeviceName((BluetoothDevice) view.getTag()))
                            .setMessage(R.string.close_button_first_ask)
                            .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    // The callback may run off the UI thread, so it moves to the
                                    // UI thread with runOnUiThread. This needs the row's context
                                    // to be an Activity.
                                    bluetoothDeviceCloser.connectDevice(view.getContext(), (BluetoothDevice) view.getTag(), new Runnable() {
                                        @Override
                                        public void run() {
                                            ((Activity) view.getContext()).runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {

                                                    try {
                                                        AlertDialog.Builder alertDialog = new AlertDialog.Builder(view.getContext());
                                                        alertDialog.setTitle(context.getString(R.string.close_button_title) + " " + BluetoothService.getDeviceName((BluetoothDevice) view.getTag()))
                                                                .setMessage(R.string.close_button_second_ask)
                                                                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                                                    @Override
                                                                    public void onClick(DialogInterface dialogInterface, int i) {
                                                                        // After this positive click the dialog dismisses,
                                                                        // and its dismiss listener then calls
                                                                        // disconnectDevice. So every way out of the second
                                                                        // dialog ends with disconnectDevice.
                                                                        bluetoothDeviceCloser.closeDevice();
                                                                        try {
                                                                            bluetoothDeviceList.remove(view.getTag());
                                                                            selectedDevices.remove(view.getTag());

                                                                            if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
                                                                                liveDataSelectedDevices.setValue(selectedDevices);
                                                                            } else {
                                                                                liveDataSelectedDevices.postValue(selectedDevices);
                                                                            }

                                                                            // The saved selection is written straight away, so a
                                                                            // closed device does not come back as selected. Any
                                                                            // failure in this block is caught and printed, and
                                                                            // the dialog still closes.
                                                                            // Without a stored row there is no saved selection.
                                                                            // The stored list is a copy, so later unsaved ticks
                                                                            // stay out of it.
                                                                            BluetoothSettingsModel bluetoothSettingsDB = BluetoothService.bluetoothSettingsViewModel.getSettingsValue();
                                                                            if (bluetoothSettingsDB != null) {
                                                                                bluetoothSettingsDB.setSelectedDevices(new ArrayList<>(selectedDevices));
                                                                                BluetoothService.bluetoothSettingsViewModel.addSettings(bluetoothSettingsDB);
                                                                            }
                                                                            refreshRecyclerView();
                                                                        } catch (Exception e) {
                                                                            e.printStackTrace();
                                                                        }

                                                                    }
                                                                })
                                                                .setNegativeButton(R.string.cancel_Btn, new DialogInterface.OnClickListener() {
                                                                    @Override
                                                                    public void onClick(DialogInterface dialogInterface, int i) {
                                                                        bluetoothDeviceCloser.disconnectDevice();
                                                                    }
                                                                })
                                                                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                                                                    @Override
                                                                    public void onDismiss(DialogInterface dialogInterface) {
                                                                        bluetoothDeviceCloser.disconnectDevice();
                                                                    }
                                                                });

                                                        alertDialog.show();

                                                    } catch (Exception e) {
                                                        // If the second dialog cannot be shown, the
                                                        // connection opened by connectDevice is dropped
                                                        // here.
                                                        bluetoothDeviceCloser.disconnectDevice();
                                                        e.printStackTrace();
                                                    }

                                                }
                                            });
                                        }
                                    }, liveDataAllowSave);
                                }
                            })
                            .setNegativeButton(R.string.cancel_Btn, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                }
                            });

                    alertDialog.show();

                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Returning false reports the long press as not consumed.
                return false;
            }
        });

    }

    @Override
    public int getItemCount() {
        return bluetoothDeviceList.size();
    }

    /**
     * Swaps in the given list as the shown list and redraws every row.
     */
    public void addItems(List<BluetoothDevice> bluetoothDeviceList) {
        this.bluetoothDeviceList = bluetoothDeviceList;
        notifyDataSetChanged();
    }

    /**
     * Looks up the row's child views once, so binding does not search the layout again.
     */
    static class RecyclerViewHolder extends RecyclerView.ViewHolder {

        private TextView nameDeviceTextView;

        private CheckBox rBtnSelectedDevice;

        private ImageButton editDeviceBtn;
        private ImageButton locateDeviceBtn;

        RecyclerViewHolder(View itemView) {
            super(itemView);
            nameDeviceTextView = itemView.findViewById(R.id.nameDevice);
            editDeviceBtn = itemView.findViewById(R.id.btnEditDevice);
            locateDeviceBtn = itemView.findViewById(R.id.btnLocateDevice);
            rBtnSelectedDevice = itemView.findViewById(R.id.rBtnSelectedDevice);
        }

    }

}
