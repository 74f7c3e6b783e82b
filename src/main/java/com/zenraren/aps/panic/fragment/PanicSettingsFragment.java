/*
 * Hosts the panic settings screen. It shows three seek bars and a sound checkbox filled from the
 * shared PanicService.panicSettingsModel, and keeps each bar's label in step as it moves. On save,
 * it writes the bar and checkbox values back into that same shared model, persists it through
 * PanicSettingsViewModel, asks MainActivity to reload, and leaves the screen. The two Bluetooth
 * buttons first check feature access. They then either open a Bluetooth fragment over the hidden
 * "nav_panic" fragment or explain, in a dialog, why the test cannot run.
 */
package com.zenraren.aps.panic.fragment;

import android.app.AlertDialog;
import android.arch.lifecycle.ViewModelProviders;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.zenraren.aps.MainActivity;
import com.zenraren.aps.R;
import com.zenraren.aps.bluetooth.fragment.BluetoothSettingsFragment;
import com.zenraren.aps.bluetooth.fragment.BluetoothTestFragment;
import com.zenraren.aps.bluetooth.service.BluetoothService;
import com.zenraren.aps.helper.hardware.ClickManager;
import com.zenraren.aps.panic.service.PanicService;
import com.zenraren.aps.panic.viewModel.PanicSettingsViewModel;

/**
 * Settings screen whose slider positions are encoded forms of model values: follow-me delay in
 * tens of seconds, cancel delay in seconds, and power clicks offset by three.
 */
public class PanicSettingsFragment extends Fragment {

    /**
     * Kept as fields rather than locals because onResume and the test dialog's positive button
     * reach them after onCreateView has returned.
     */
    private ImageButton btnBluetoothSettings;
    private ImageButton btnBluetoothTest;

    public PanicSettingsFragment() {

        // Required empty public constructor
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_panicsettings, container, false);

        // Get the seekbar handle
        final SeekBar followMe = view.findViewById(R.id.seekerPanicDelay);
        final SeekBar cancelDelay = view.findViewById(R.id.seekerCancelDelay);
        final SeekBar powerClicks = view.findViewById(R.id.seekerPowerClicks);

        // Stored delays are seconds and the slider counts tens of seconds, so the value is divided
        // here and multiplied again when saved; the default 60 gives progress 6, and a stored 1
        // (single panic) gives progress 0.
        followMe.setProgress(PanicService.panicSettingsModel.getPanicDelay() / 10);
        cancelDelay.setProgress(PanicService.panicSettingsModel.getStartDelay());
        // Slider position 0 stands for 3 clicks, so a stored 4 becomes progress 1, and any stored
        // value of 3 or less is shown as 0.
        powerClicks.setProgress(PanicService.panicSettingsModel.getPowerButtonClicks() > 3 ? PanicService.panicSettingsModel.getPowerButtonClicks() - 3 : 0);

        TextView txtId = view.findViewById(R.id.labelId);
        txtId.setText("ID: " + PanicService.id);

        final TextView txtFollowMe = view.findViewById(R.id.labelFollowMe);
        final TextView txtCancel = view.findViewById(R.id.labelCancelDelay);
        final TextView txtPowerTrigger = view.findViewById(R.id.labelPowerClicks);

        // The progress was set before any listener was attached, so no change callback has run yet
        // and the labels are filled by hand here, using the same conversions the listeners use.
        txtFollowMe.setText(getFollowMeDelayText(followMe.getProgress() * 10));
        txtCancel.setText(getCancelDelayText(cancelDelay.getProgress()));
        txtPowerTrigger.setText(getPowerClickText(powerClicks.getProgress() + 3));

        final CheckBox chkSound = view.findViewById(R.id.chkSound);
        chkSound.setChecked(PanicService.panicSettingsModel.isPlaySound());

        // Each slider listener only rebuilds its label; nothing reaches the model until Save is
        // pressed, so leaving the screen without saving discards the slider changes.
        followMe.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                txtFollowMe.setText(getFollowMeDelayText(followMe.getProgress() * 10));

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        cancelDelay.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                txtCancel.setText(getCancelDelayText(cancelDelay.getProgress()));

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        powerClicks.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                txtPowerTrigger.setText(getPowerClickText(powerClicks.getProgress() + 3));

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        Button btnSave = view.findViewById(R.id.btnSave);
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //prevent SpamClick
                if (ClickManager.cantClick())
                    return;
                // The widgets are passed in because they are locals of onCreateView, not fields.
                SaveSettings(chkSound, followMe, powerClicks, cancelDelay);
            }
        });

        final FloatingActionButton btnTest = view.findViewById(R.id.fabTestButton);
        // With no download id the test button is greyed and disabled, though its click listener is
        // still attached below.
        if (PanicService.generalSettingsModel.getDownloadId().isEmpty()) {
            btnTest.setBackgroundTintList(getResources().getColorStateList(android.R.color.darker_gray));
            btnTest.setEnabled(false);
        }
        btnTest.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Assumes the host activity is MainActivity; any other host would throw
                // ClassCastException here.
                MainActivity parent = (MainActivity) getActivity();
                parent.btnTest_Click(v);
            }
        });

        btnBluetoothSettings = view.findViewById(R.id.btnBluetoothSettings);
        btnBluetoothSettings.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                //prevent SpamClick
                if (ClickManager.cantClick())
                    return;

                // The access check comes first, so a user without access gets the activity's
                // dialog and never reaches the Bluetooth screen.
                if(PanicService.emailSettingsViewModel.noAccessToFeature()){

                    try{

                        MainActivity activity = (MainActivity) getActivity();
                        activity.showNoAccessFeatureDialog();

                    }catch (Exception ex){
                        ex.printStackTrace();
                    }

                }else{
                    BluetoothSettingsFragment fragment = new BluetoothSettingsFragment();

                    FragmentManager fm = getActivity().getSupportFragmentManager();
                    ((MainActivity) getActivity()).getSupportActionBar().setTitle(R.string.bluetooth);

                    FragmentTransaction transaction = fm.beginTransaction();
                    // Hiding rather than replacing the fragment tagged "nav_panic" keeps its
                    // state, and the back-stack entry makes Back remove the Bluetooth fragment and
                    // show the panic screen again.
                    transaction.hide(fm.findFragmentByTag("nav_panic"));
                    transaction.add(R.id.fragment_container, fragment, "bt_settings").addToBackStack("bt_settings");
                    transaction.commit();
                }

            }
        });

        btnBluetoothTest = view.findViewById(R.id.btnBluetoothTest);
        btnBluetoothTest.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                //prevent SpamClick
                if (ClickManager.cantClick())
                    return;

                if(PanicService.emailSettingsViewModel.noAccessToFeature()){

                    try{

                        MainActivity activity = (MainActivity) getActivity();
                        activity.showNoAccessFeatureDialog();

                    }catch (Exception ex){
                        ex.printStackTrace();
                    }

                }else{
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(v.getContext());

                    final DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    };

                    // "Yes" replays the settings button's click handler, with its spam-click and
                    // access checks, so the user lands on the Bluetooth settings; the negative
                    // listener is empty and the button only closes the dialog.
                    alertDialog.setMessage(R.string.bluetooth_dialog_settings)
                            .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    btnBluetoothSettings.callOnClick();
                                }
                            })
                            .setNegativeButton(R.string.cancel_Btn, dialogClickListener);

                    // Picks the dialog title from the Bluetooth settings state: no settings
                    // stored, Bluetooth inactive, or active with no selected device. Only an
                    // active setup with at least one device opens the test fragment.
                    if (BluetoothService.bluetoothSettingsViewModel.getSettingsValue() != null) {

                        if (!BluetoothService.bluetoothSettingsViewModel.getSettingsValue().isActive()) {
                            alertDialog.setTitle(R.string.bluetooth_close);
                        } else {

                            if (BluetoothService.bluetoothSettingsViewModel.getSettingsValue().getSelectedDevices().size() == 0) {
                                alertDialog.setTitle(R.string.no_device);
                            } else {

                                BluetoothTestFragment fragment = new BluetoothTestFragment();

                                FragmentManager fm = getActivity().getSupportFragmentManager();
                                ((MainActivity) getActivity()).getSupportActionBar().setTitle(R.string.bluetooth);

                                FragmentTransaction transaction = fm.beginTransaction();
                                transaction.hide(fm.findFragmentByTag("nav_panic"));
                                transaction.add(R.id.fragment_container, fragment, "bt_test").addToBackStack("bt_test");
                                transaction.commit();

                                // Returning here skips the dialog, which is shown only in the
                                // three failing cases.
                                return;

                            }

                        }

                    } else {

                        alertDialog.setTitle(R.string.no_bluetooth_settings);
                    }




                    AlertDialog alert = alertDialog.create();
                    alert.show();
                }
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-evaluated on every resume, so the icons match current access after returning from
        // another screen.
        setButtonGrayNoAccess(PanicService.emailSettingsViewModel.noAccessToFeature());
    }

    /**
     * Greys or restores both Bluetooth icons; it only changes appearance, and the click handlers
     * make their own access check.
     */
    public void setButtonGrayNoAccess(boolean gray){
        if(gray){
            // mutate() gives this button its own drawable state, so the grey filter does not
            // spread to other users of the same image resource.
            Drawable buttonSettings = btnBluetoothSettings.getDrawable().mutate();
            buttonSettings.setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_ATOP);
            btnBluetoothSettings.setImageDrawable(buttonSettings);

            Drawable buttonTest = btnBluetoothTest.getDrawable().mutate();
            buttonTest.setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_ATOP);
            btnBluetoothTest.setImageDrawable(buttonTest);
        }else{
            // The grey filter sits on the drawables themselves.
            btnBluetoothSettings.getDrawable().setColorFilter(null);
            btnBluetoothTest.getDrawable().setColorFilter(null);
        }
    }

    /**
     * Turns seconds into a label; 0 shows the single-panic text, while 75 shows followme text,
     * then "1" plus the lower-cased minute string, then "15" plus the lower-cased seconds string.
     */
    private String getFollowMeDelayText(int seconds) {

        if (seconds == 0)
            return String.format("%s (%s)", PanicService.mainContext.getString(R.string.followme), PanicService.mainContext.getString(R.string.singlepanic));
        else
            return String.format("%s : %d%s %d%s",
                    PanicService.mainContext.getString(R.string.followme),
                    seconds / 60,
                    PanicService.mainContext.getString(R.string.minute).toLowerCase(),
                    seconds % 60,
                    PanicService.mainContext.getString(R.string.seconds).toLowerCase()
            );
    }

    /**
     * Same layout as the follow-me label, but 0 shows the no-delay text; because the slider value
     * is seconds, progress 10 shows 0 minutes 10 seconds.
     */
    private String getCancelDelayText(int seconds) {

        if (seconds == 0)
            return String.format("%s (%s)", PanicService.mainContext.getString(R.string.canceldelay), PanicService.mainContext.getString(R.string.nodelay));
        else
            return String.format("%s : %d%s %d%s",
                    PanicService.mainContext.getString(R.string.canceldelay),
                    seconds / 60,
                    PanicService.mainContext.getString(R.string.minute).toLowerCase(),
                    seconds % 60,
                    PanicService.mainContext.getString(R.string.seconds).toLowerCase()
            );
    }

    /**
     * Clicks below 4 show as disabled, so slider position 0 (3 clicks) turns the power-button
     * trigger off, while position 2 shows 5 clicks.
     */
    private String getPowerClickText(int clicks) {

        if (clicks < 4)
            return String.format("%s (%s)", PanicService.mainContext.getString(R.string.powertrigger), PanicService.mainContext.getString(R.string.disabled));
        else
            return String.format("%s (%d %s)",
                    PanicService.mainContext.getString(R.string.powertrigger),
                    clicks,
                    PanicService.mainContext.getString(R.string.buttonclicks));
    }

    /**
     * Copies widget values into the shared model, persists it, reloads the activity's settings,
     * then leaves the screen; the model is changed in place before saving, so other readers of
     * PanicService.panicSettingsModel see the new values at once.
     */
    public void SaveSettings(CheckBox chkSound, SeekBar followMe, SeekBar powerClicks, SeekBar cancelDelay) {

        PanicService.panicSettingsModel.setPlaySound(chkSound.isChecked());
        // Progress 0 is saved as 1 rather than 0, and it reads back as progress 0 because 1 / 10
        // is 0; progress 6 is saved as 60.
        PanicService.panicSettingsModel.setPanicDelay(followMe.getProgress() == 0 ? 1 : followMe.getProgress() * 10);
        PanicService.panicSettingsModel.setPowerButtonClicks(powerClicks.getProgress() + 3);
        PanicService.panicSettingsModel.setStartDelay(cancelDelay.getProgress());

        // Save
        PanicSettingsViewModel panicSettingsViewModel = ViewModelProviders.of(this).get(PanicSettingsViewModel.class);
        // The view model is scoped to this fragment; the model always carries id 1, so saving
        // replaces the single settings row.
        panicSettingsViewModel.addSettings(PanicService.panicSettingsModel);

        // ReInit
        ((MainActivity) getActivity()).LoadSettings();

        Toast.makeText(getContext(), R.string.panicsaved, Toast.LENGTH_LONG).show();

        // Pops this screen, which shows the previously hidden fragment again.
        getActivity().onBackPressed();
    }

}
