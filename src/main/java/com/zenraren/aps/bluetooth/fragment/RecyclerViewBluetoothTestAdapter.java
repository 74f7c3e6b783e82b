/*
 * Shows a list of devices under test, with a tested or not-tested marker on each row.
 * addTestedDevice marks a device and redraws at once. One second later, unless every device is
 * marked, it moves that device to the end of the list. The shown list is a copy of the caller's
 * list, so these moves do not change the caller's order.
 */
package com.zenraren.aps.bluetooth.fragment;

import android.bluetooth.BluetoothDevice;
import android.graphics.Color;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenraren.aps.R;
import com.zenraren.aps.bluetooth.service.BluetoothService;

import java.util.ArrayList;
import java.util.List;

public class RecyclerViewBluetoothTestAdapter extends RecyclerView.Adapter<RecyclerViewBluetoothTestAdapter.RecyclerViewHolder> {

    private List<BluetoothDevice> bluetoothDeviceTestList;
    private List<BluetoothDevice> bluetoothDeviceTestedList;

    /**
     * new Handler() binds to the looper of the thread that builds the adapter, so the delayed
     * moves run on that thread.
     */
    Handler handler = new Handler();

    public RecyclerViewBluetoothTestAdapter(List<BluetoothDevice> bluetoothDeviceTestList) {
        // The raw cast means the argument must be an ArrayList, or construction throws
        // ClassCastException.
        this.bluetoothDeviceTestList = (ArrayList<BluetoothDevice>) ((ArrayList) bluetoothDeviceTestList).clone();
        this.bluetoothDeviceTestedList = new ArrayList<>();
    }

    /**
     * A device that is already marked is ignored, so it is never scheduled twice. Example: with A,
     * B and C listed, testing A marks it and redraws. A second later only one of three is marked,
     * so the list becomes B, C, A.
     */
    public void addTestedDevice(final BluetoothDevice bluetoothDevice) {
        if (!bluetoothDeviceTestedList.contains(bluetoothDevice)) {
            bluetoothDeviceTestedList.add(bluetoothDevice);

            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Once as many devices are marked as are listed, the delayed move is skipped
                    // and the order stays as it is.
                    if (bluetoothDeviceTestList.size() != bluetoothDeviceTestedList.size()) {
                        bluetoothDeviceTestList.remove(bluetoothDevice);
                        bluetoothDeviceTestList.add(bluetoothDevice);
                        addItems(bluetoothDeviceTestList);
                    }
                }
            }, 1000L);

            addItems(bluetoothDeviceTestList);
        }
    }

    @Override
    public RecyclerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RecyclerViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.recycler_testitem, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerViewHolder holder, int position) {
        BluetoothDevice currentDevice = bluetoothDeviceTestList.get(position);
        holder.nameDeviceTextView.setText(BluetoothService.getDeviceName(currentDevice));
        // The greyed icon is the inactive one. A tested row greys the not-tested icon and shows
        // the tested icon in full, and an untested row does the reverse.
        if (bluetoothDeviceTestedList.contains(currentDevice)) {
            holder.notTestedImageView.setColorFilter(Color.argb(250, 200, 200, 200));
            holder.testedImageView.clearColorFilter();
        } else {
            holder.notTestedImageView.clearColorFilter();
            holder.testedImageView.setColorFilter(Color.argb(250, 200, 200, 200));
        }
    }

    @Override
    public int getItemCount() {
        return bluetoothDeviceTestList.size();
    }

    public void addItems(List<BluetoothDevice> bluetoothDeviceTestList) {
        this.bluetoothDeviceTestList = bluetoothDeviceTestList;
        notifyDataSetChanged();
    }

    static class RecyclerViewHolder extends RecyclerView.ViewHolder {

        private TextView nameDeviceTextView;
        private ImageView notTestedImageView;
        private ImageView testedImageView;

        RecyclerViewHolder(View itemView) {
            super(itemView);
            nameDeviceTextView = itemView.findViewById(R.id.deviceName);
            notTestedImageView = itemView.findViewById(R.id.notTested);
            testedImageView = itemView.findViewById(R.id.tested);
        }

    }

}
