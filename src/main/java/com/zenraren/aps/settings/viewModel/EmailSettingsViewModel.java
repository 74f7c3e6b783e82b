/*
 * Loads, imports and saves the single email settings record through the settings database's DAO.
 * JSON from a settings payload is mapped onto a new model, with the password decrypted under a key
 * built from the account value of the shared general settings. The model is then handed to
 * addSettings, which rebuilds the shared email sender in PanicService and stores the record.
 * Because the password key reads PanicService.generalSettingsModel, general settings must be
 * loaded before email JSON is imported.
 */
package com.zenraren.aps.settings.viewModel;

import android.app.Application;
import android.arch.lifecycle.AndroidViewModel;
import android.os.AsyncTask;

import com.zenraren.aps.friends.helper.EmailSender;
import com.zenraren.aps.helper.JsonHelper;
import com.zenraren.aps.helper.encryption.Encryption;
import com.zenraren.aps.panic.service.PanicService;
import com.zenraren.aps.settings.database.SettingsDatabase;
import com.zenraren.aps.settings.model.EmailSettingsModel;
import com.zenraren.aps.settings.model.EmailSettingsModelDao;

import org.json.JSONObject;

public class EmailSettingsViewModel extends AndroidViewModel {
    // Database
    private SettingsDatabase settingsDatabase;

    // Model
    private EmailSettingsModelDao emailSettingsModelDao;

    public EmailSettingsViewModel(Application application){
        super(application);

        // Database
        settingsDatabase = SettingsDatabase.getDatabase(this.getApplication());
        emailSettingsModelDao = settingsDatabase.emailSettingsModelDao();
    }

    /**
     * Never returns null: with no stored row it gives a fresh model, so callers read that model's
     * defaults instead.
     */
    public EmailSettingsModel getSettingsValue(){
        EmailSettingsModel emailSettings = emailSettingsModelDao.getSettingsValue();

        if(emailSettings != null)
            return emailSettings;
        else
            return new EmailSettingsModel();
    }

    public void addJsonSettings(JSONObject jsonObject){
        EmailSettingsModel emailSettings = new EmailSettingsModel();

        try {
            JsonHelper jsonHelper = new JsonHelper(jsonObject);

            emailSettings.setUserName(jsonHelper.getString("emailuser"));

            try {
                // If the field is missing or decryption throws, the password stays unset while the
                // remaining fields are still read.
                emailSettings.setPasswordValue(Encryption.DecryptString(jsonHelper.getString("emailpassword"), "EMAIL_KEY_PLACEHOLDER" + PanicService.generalSettingsModel.getAccountValue()));
            } catch (Exception ex) {}

            emailSettings.setHost(jsonHelper.getString("emailsmtp"));
            emailSettings.setPort(jsonHelper.getString("emailport"));
            emailSettings.setAuth(jsonHelper.getString("emailauth"));
            emailSettings.setFrom(jsonHelper.getString("emailreply"));
            emailSettings.setSsl(jsonHelper.getString("emailssl"));
        } catch (Exception ex) {}

        // Runs even after a failed parse, so a partly filled model replaces the stored one.
        addSettings(emailSettings);
    }

    public void addSettings(EmailSettingsModel emailSettingsModel){
        // Calling doInBackground directly runs the task on the caller's thread and returns only
        // after the write is done.
        new addAsyncTask(settingsDatabase).doInBackground(emailSettingsModel);
    }

    private static class addAsyncTask extends AsyncTask<EmailSettingsModel, Void, Void> {
        private SettingsDatabase db;

        addAsyncTask(SettingsDatabase appDatabase){
            db = appDatabase;
        }

        @Override
        protected Void doInBackground(EmailSettingsModel... emailSettings) {
            // The shared sender is rebuilt from the new settings before the row is written.
            PanicService.emailSender = new EmailSender(emailSettings[0]);
            db.emailSettingsModelDao().addSettings(emailSettings[0]);
            return null;
        }
    }

    public boolean noAccessToFeature(){
        // True when the stored settings have no SMTP host; with no stored row, the result depends
        // on a fresh model's host.
        return getSettingsValue().getHost() == null;
    }
}
