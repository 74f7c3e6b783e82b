/*
 * Reads and writes the general settings record and keeps it in step with
 * PanicService.generalSettingsModel, the in-memory copy that other code reads. The constructor
 * takes a LiveData view of the record once, for observers, while getSettingsValue queries the DAO
 * directly. Two JSON imports share setGeneralSettings. updateJsonSettings applies JSON to a clone
 * of the in-memory settings, while addJsonSettings builds a new model, carries a few fields over
 * from memory and swaps it in. Both save through addSettings, which writes on an AsyncTask
 * background thread.
 */
package com.zenraren.aps.settings.viewModel;

import android.app.Application;
import android.arch.lifecycle.AndroidViewModel;
import android.arch.lifecycle.LiveData;
import android.os.AsyncTask;

import com.zenraren.aps.helper.JsonHelper;
import com.zenraren.aps.helper.encryption.Encryption;
import com.zenraren.aps.panic.service.PanicService;
import com.zenraren.aps.settings.database.SettingsDatabase;
import com.zenraren.aps.settings.model.GeneralSettingsModel;

import org.json.JSONObject;

public class GeneralSettingsViewModel extends AndroidViewModel{
    // Database
    private SettingsDatabase settingsDatabase;
    private final LiveData<GeneralSettingsModel> generalSettings;

    public GeneralSettingsViewModel(Application application){
        super(application);

        // Database
        this.settingsDatabase = SettingsDatabase.getDatabase(this.getApplication());
        // Fetched once here, so every getSettings call hands back the same LiveData.
        this.generalSettings = this.settingsDatabase.generalSettingsModelDao().getSettingsLiveData();
    }

    public LiveData<GeneralSettingsModel> getSettings() {
        return generalSettings;
    }

    public GeneralSettingsModel getSettingsValue(){
        // Queries the DAO on the calling thread on each call, unlike the cached LiveData above.
        return this.settingsDatabase.generalSettingsModelDao().getSettingsValue();
    }

    public void updateJsonSettings(JSONObject jsonObject){
        GeneralSettingsModel generalSettings = null;

        try {
            // Working on a clone leaves the in-memory settings untouched; the updated copy is only
            // stored, not assigned back to PanicService.
            generalSettings = (GeneralSettingsModel) PanicService.generalSettingsModel.clone();
            setGeneralSettings(generalSettings, new JsonHelper(jsonObject));
        }catch(Exception ex){
            ex.printStackTrace();
        }

        // Saved even when parsing threw midway, so the stored row may hold only part of the JSON.
        addSettings(generalSettings);
    }

    public void addJsonSettings(JSONObject jsonObject){
        GeneralSettingsModel generalSettings = new GeneralSettingsModel();

        try {
            JsonHelper jsonHelper = new JsonHelper(jsonObject);
            setGeneralSettings(generalSettings, jsonHelper);
            // Language is read only on this full import; updateJsonSettings keeps the cloned
            // value.
            generalSettings.setLanguage(jsonHelper.getString("Language"));

            // Username, download id and the validation flag are not taken from the JSON, so they
            // carry over from the settings in memory.
            generalSettings.setUsername(PanicService.generalSettingsModel.getUsername());
            generalSettings.setDownloadId(PanicService.generalSettingsModel.getDownloadId());
            generalSettings.setAppValidate(PanicService.generalSettingsModel.isAppValidate());

            // The in-memory copy is replaced only if every step above succeeded; the new model is
            // saved either way.
            PanicService.generalSettingsModel = generalSettings;
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        addSettings(generalSettings);
    }

    private void setGeneralSettings(GeneralSettingsModel generalSettingsModel, JsonHelper jsonHelper){
        generalSettingsModel.setIp1(jsonHelper.getString("Ip1"));
        generalSettingsModel.setPort1(jsonHelper.getInt("Port1"));

        try {
            // A failed decryption leaves this password unset and lets the other fields continue.
            generalSettingsModel.setPassword1Value(Encryption.DecryptString(jsonHelper.getString("Password1"), "GENERAL_KEY_PLACEHOLDER"));
        } catch (Exception ex) { }

        generalSettingsModel.setIp2(jsonHelper.getString("Ip2"));
        generalSettingsModel.setPort2(jsonHelper.getInt("Port2"));

        try {
            generalSettingsModel.setPassword2Value(Encryption.DecryptString(jsonHelper.getString("Password2"), "GENERAL_KEY_PLACEHOLDER"));
        } catch (Exception ex) { }

        generalSettingsModel.setReceiver(jsonHelper.getString("Receiver"));
        generalSettingsModel.setLine(jsonHelper.getString("Line"));

        try{
            generalSettingsModel.setAccountValue(Encryption.DecryptString(jsonHelper.getString("Account"), "GENERAL_KEY_PLACEHOLDER"));
        } catch (Exception ex) { }

        generalSettingsModel.setPartition(jsonHelper.getString("Partition"));
        generalSettingsModel.setCentralPhone(jsonHelper.getString("CentralPhone"));
        generalSettingsModel.setSMSPhone(jsonHelper.getString("SMSPhone"));
        generalSettingsModel.setPrimaryComm(jsonHelper.getString("PrimaryComm"));
        generalSettingsModel.setPhoneLock(jsonHelper.getString("PhoneLock"));

        try {
            // This key includes the account value decrypted above, so Account must be set before
            // this field; if that decryption failed, the key uses whatever account value the model
            // already held.
            generalSettingsModel.setServiceExpirationValue(Encryption.DecryptString(jsonHelper.getString("se"), generalSettingsModel.getAccountValue() + "GENERAL_KEY_PLACEHOLDER"));
        } catch (Exception ex) { }

        generalSettingsModel.setExtendedMessage(jsonHelper.getBoolean("ExtendedMsg", true));
    }

    public void addSettings(GeneralSettingsModel generalSettingsModel){
        // execute runs the write off the calling thread and returns at once, so a read right after
        // it may not see the new row yet.
        new addAsyncTask(settingsDatabase).execute(generalSettingsModel);
    }

    private static class addAsyncTask extends AsyncTask<GeneralSettingsModel, Void, Void> {
        private SettingsDatabase db;

        addAsyncTask(SettingsDatabase appDatabase){
            this.db = appDatabase;
        }

        @Override
        protected Void doInBackground(GeneralSettingsModel... generalSettings) {
            this.db.generalSettingsModelDao().addSettings(generalSettings[0]);
            return null;
        }
    }
}
