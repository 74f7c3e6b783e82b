/*
 * Dialog that asks for a download id, fetches the settings file named by that id, decrypts it and
 * stores it through the settings view models. The positive button checks the id length, then
 * starts a worker thread that runs DownloadSettings and afterwards posts a follow-up to the UI
 * thread. The static success flag carries the outcome from the worker to that follow-up. On
 * success the follow-up records the id in the shared general settings and runs the activity's
 * refresh, expiration and location key steps. On failure it only tells the user to get a new id.
 */
package com.zenraren.aps.settings.fragment;

import android.app.Dialog;
import android.arch.lifecycle.ViewModelProviders;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.zenraren.aps.MainActivity;
import com.zenraren.aps.R;
import com.zenraren.aps.helper.encryption.Encryption;
import com.zenraren.aps.onMyWay.viewModel.RendezVousSettingsViewModel;
import com.zenraren.aps.osm.LocationIQKey;
import com.zenraren.aps.panic.model.PanicSettingsModel;
import com.zenraren.aps.panic.service.PanicService;
import com.zenraren.aps.panic.viewModel.PanicSettingsViewModel;
import com.zenraren.aps.settings.model.GeneralSettingsModel;
import com.zenraren.aps.settings.viewModel.GeneralSettingsViewModel;

import java.net.URL;
import java.util.Scanner;

import org.json.JSONObject;

public class DownloadDialogFragment extends DialogFragment {

    /**
     * Static flag written by the download thread and read on the main thread once the download
     * has finished. It is reset before each attempt and on cancel.
     */
    private static boolean success = false;
    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        // A null root is passed because the AlertDialog supplies the parent when the view is set.
        final View view = inflater.inflate(R.layout.fragment_downloaddialog, null);
        builder.setView(view)
                .setTitle(R.string.download)
                .setIcon(R.drawable.ic_file_download_black_24dp)
                .setPositiveButton(R.string.download, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        EditText editText = view.findViewById(R.id.downloadid);

                        // Ids shorter than nine characters are rejected before any network call,
                        // which also guarantees the five-character prefix DownloadSettings takes.
                        // Nine-character ids use the line format and longer ids the JSON format.
                        if(editText.getText().length() < 9)
                        {
                            Toast.makeText(getContext(),R.string.invalidinput,Toast.LENGTH_LONG).show();
                            return;
                        }

                        Toast.makeText(getContext(),R.string.downloadsettings,Toast.LENGTH_LONG).show();


                        success = false;

                        // The dialog closes when this returns, so the download and what follows
                        // it run against the activity that is held here.
                        final MainActivity activity = (MainActivity) getActivity();
                        final String downloadId = editText.getText().toString();

                        // The download runs on its own thread, so the main thread stays free, and
                        // hands what follows to the main thread once it has set success.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                new DownloadSettings(downloadId, activity).run();
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The activity reloads its settings whether or not the
                                        // download succeeded.
                                        activity.LoadSettings();

                                        if (success) {
                                            // The id is stored in the shared general settings
                                            // model and persisted only on success. The location
                                            // key request below reads it back from that model.
                                            PanicService.generalSettingsModel.setDownloadId(downloadId);
                                            PanicService.generalSettingsViewModel.addSettings(PanicService.generalSettingsModel);

                                            Toast.makeText(activity, R.string.downloadcomplete, Toast.LENGTH_LONG).show();
                                            PanicService.instance.clearQueue();
                                            activity.validateExpirationDate();
                                            PanicService.instance.startExpirationCheckerService(null, true);
                                            new LocationIQKey(activity).getLocationIQKey(PanicService.generalSettingsModel.getDownloadId());
                                            activity.retrieveBanner();
                                            activity.updateAlarmCustom();
                                        } else {
                                            Toast.makeText(activity, R.string.getnewid, Toast.LENGTH_LONG).show();
                                        }
                                    }
                                });
                            }
                        }).start();
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        success = false;
                    }
                });
        // Create the AlertDialog object and return it
        return builder.create();
    }

    /**
     * Runs on the worker thread. success is set only after every fetch, parse and store step
     * returns normally, so any exception, whether from the network, decryption, parsing or an
     * index, is logged and leaves success false.
     */
    private class DownloadSettings implements Runnable
    {
        String downloadId;
        FragmentActivity activity;
        DownloadSettings(String downloadId, FragmentActivity activity)
        {
            this.downloadId = downloadId;
            this.activity = activity;
        }

        @Override
        public void run() {

            try {
                // For example, id "ABCDE1234X" gives the directory "ABCDE" and the file name
                // "1234x". Only the file name is lower-cased.
                String directory = downloadId.substring(0,5);
                String fileName = downloadId.substring(5).toLowerCase();
                String url = "https://www.config-server.example/aps/"+ directory +"/"+ fileName +".aps";
                String value;
                try (Scanner s = new Scanner(new URL(url).openStream(), "UTF-8")) {
                    // The \A delimiter makes next() return the whole stream as one token. An
                    // empty response throws NoSuchElementException, and the stream is closed.
                    value = s.useDelimiter("\\A").next();
                }

                value = Encryption.DecryptString(value, "ENCRYPTION_KEY_PLACEHOLDER");

                // Short ids use the legacy line-based format, longer ones JSON
                if(downloadId.length() < 10) {
                    String sp[] = value.split("\\r?\\n");

                    final GeneralSettingsModel generalSettingsModel = new GeneralSettingsModel();
                    final PanicSettingsModel panicSettingsModel = new PanicSettingsModel();

                    generalSettingsModel.setIp1(sp[0].substring(0, sp[0].indexOf(':')));
                    String temp = sp[0].substring(sp[0].indexOf(':') + 1, sp[0].indexOf(' '));
                    temp = temp.split(" ")[0];

                    generalSettingsModel.setPort1(temp.isEmpty() ? 0 : Integer.parseInt(temp));

                    generalSettingsModel.setPassword1Value(sp[0].substring(sp[0].indexOf(' ') + 1));

                    generalSettingsModel.setIp2(sp[1].substring(0, sp[1].indexOf(':')));
                    temp = sp[1].substring(sp[1].indexOf(':') + 1, sp[1].indexOf(' '));
                    temp = temp.split(" ")[0];
                    generalSettingsModel.setPort2(temp.isEmpty() ? 0 : Integer.parseInt(temp));

                    generalSettingsModel.setPassword2Value(sp[1].substring(sp[1].indexOf(' ') + 1));

                    generalSettingsModel.setAccountValue(sp[2].substring(0, sp[2].indexOf(' ')));

                    panicSettingsModel.setPanicCode(sp[3].substring(0, sp[3].indexOf(' ')));
                    panicSettingsModel.setAutotestCode(sp[3].substring(sp[3].indexOf(' ') + 1));

                    generalSettingsModel.setCentralPhone(sp[5].trim());

                    generalSettingsModel.setSMSPhone(sp[6].substring(0, sp[6].indexOf(' ')));
                    generalSettingsModel.setPhoneLock(sp[6].substring(sp[6].indexOf(' ') + 1).trim());

                    // Receiver and line are the two single characters right after the first space.
                    // For example, "ACC 12" gives account "ACC", receiver "1" and line "2".
                    generalSettingsModel.setReceiver(sp[2].substring(sp[2].indexOf(' ') + 1, sp[2].indexOf(' ') + 2));
                    generalSettingsModel.setLine(sp[2].substring(sp[2].indexOf(' ') + 2, sp[2].indexOf(' ') + 3));

                    String timers[] = sp[4].split(" ");

                    panicSettingsModel.setPanicDelay(timers[0].isEmpty() ? 0 : Integer.parseInt(timers[0]));
                    panicSettingsModel.setAutotestDelay(timers[1].isEmpty() ? 0 : Integer.parseInt(timers[1]));
                    panicSettingsModel.setStartDelay(timers[2].isEmpty() ? 0 : Integer.parseInt(timers[2]));

                    generalSettingsModel.setPrimaryComm(timers[3]);

                    // Boolean.parseBoolean returns true only for "true", ignoring case. Any other
                    // text gives false.
                    panicSettingsModel.setPlaySound(Boolean.parseBoolean(sp[7]));

                    // ViewModelProviders.of(activity) returns the activity-scoped instances, the
                    // same ones the activity's screens use.
                    GeneralSettingsViewModel generalSettingsViewModel = ViewModelProviders.of(activity).get(GeneralSettingsViewModel.class);
                    generalSettingsViewModel.addSettings(generalSettingsModel);
                    PanicSettingsViewModel panicSettingsViewModel = ViewModelProviders.of(activity).get(PanicSettingsViewModel.class);
                    panicSettingsViewModel.addSettings(panicSettingsModel);
                }
                else {
                    // Each view model reads its own keys from the same JSON object. Email settings
                    // go through the view model held by PanicService.
                    JSONObject object = new JSONObject(value);
                    GeneralSettingsViewModel generalSettingsViewModel = ViewModelProviders.of(activity).get(GeneralSettingsViewModel.class);
                    generalSettingsViewModel.addJsonSettings(object);
                    PanicSettingsViewModel panicSettingsViewModel = ViewModelProviders.of(activity).get(PanicSettingsViewModel.class);
                    panicSettingsViewModel.addJsonSettings(object);
                    RendezVousSettingsViewModel rendezVousSettingsViewModel = ViewModelProviders.of(activity).get(RendezVousSettingsViewModel.class);
                    rendezVousSettingsViewModel.addJsonSettings(object);

                    PanicService.emailSettingsViewModel.addJsonSettings(object);
                }

                success = true;

            } catch (Exception e) {
                Log.e("DownloadDialogFragment", "run: ", e);
            }
        }
    }
}
