/*
 * Keeps the single rendezvous settings row for the UI: the constructor gets the settings database
 * and a LiveData query once, getSettings exposes that observable row, and getSettingsValue queries
 * the current value directly. Writes go through addSettings, which hands the model to a background
 * AsyncTask. addJsonSettings first builds the model field by field from a JSON object, then saves
 * it the same way.
 */
package com.zenraren.aps.onMyWay.viewModel;

import android.app.Application;
import android.arch.lifecycle.AndroidViewModel;
import android.arch.lifecycle.LiveData;
import android.os.AsyncTask;

import com.zenraren.aps.helper.JsonHelper;
import com.zenraren.aps.onMyWay.model.RendezVousSettingsModel;
import com.zenraren.aps.settings.database.SettingsDatabase;

import org.json.JSONObject;

public class RendezVousSettingsViewModel extends AndroidViewModel {

    private SettingsDatabase settingsDatabase;

    private final LiveData<RendezVousSettingsModel> rendezVousSettings;

    public RendezVousSettingsViewModel (Application application) {
        super(application);

        settingsDatabase = SettingsDatabase.getDatabase(this.getApplication());
        rendezVousSettings = settingsDatabase.rendezVousSettingsModelDao().getSettingsItem();
    }

    public LiveData<RendezVousSettingsModel> getSettings() { return rendezVousSettings; }

    public RendezVousSettingsModel getSettingsValue() { return settingsDatabase.rendezVousSettingsModelDao().getSettingsItemValue(); }

    /**
     * Fields are read in order inside one try block, so the first field that fails stops the rest
     * from being read. The partly filled model is still saved below: for example, a bad omwActive
     * leaves omwActive, latitude, longitude, calendar and radius at the model's own defaults.
     */
    public void addJsonSettings (JSONObject jsonObject) {
        RendezVousSettingsModel rsm = new RendezVousSettingsModel();

        try {
            JsonHelper js = new JsonHelper(jsonObject);
            rsm.setOmwCheckInDelay(js.getLong("omwCheckInDelay"));
            rsm.setOmwCreationCode(js.getString("omwCreationCode"));
            rsm.setOmwCancellationCode(js.getString("omwCancellationCode"));
            rsm.setOmwFollowMeCode(js.getString("omwFollowMeCode"));
            rsm.setOmwCheckInCode(js.getString("omwCheckInCode"));
            rsm.setOmwFollowMeDelay(js.getInt("omwFollowMeDelay"));

            //If 'omwEnabled' can't be read, a default value is used
            try {
                // This flag is read from the raw JSONObject rather than through JsonHelper, and it
                // has its own try, so a missing flag does not end the outer parse.
                rsm.setOmwEnabled(jsonObject.getBoolean("omwEnabled"));
            } catch (Exception ex) {
                rsm.setOmwEnabled(true);//Default is 'true'
                ex.printStackTrace();
            }

            rsm.setOmwActive(js.getBoolean("omwActive"));
            rsm.setOmwLatitude(js.getDouble("omwLatitude"));
            rsm.setOmwLongitude(js.getDouble("omwLongitude"));

            try {
                // The calendar object held by the model is changed in place; a failure here is
                // swallowed and parsing goes on to omwRadius.
                rsm.getOmwCalendar().setTimeInMillis(js.getLong("omwCalendar"));
            } catch (Exception e) {
                //Ignore
            }
            rsm.setOmwRadius(js.getInt("omwRadius"));
        } catch (Exception e) {
            e.printStackTrace();
        }

        addSettings(rsm);
    }

    /**
     * Returns at once and the write happens later on a worker thread, so a read made straight
     * after may not see it yet.
     */
    public void addSettings (RendezVousSettingsModel settingsModel) {
        new addAsyncTask(settingsDatabase).execute(settingsModel);
    }

    /**
     * A static nested class, so the task holds no reference to the ViewModel, only to the database
     * it was given.
     */
    private static class addAsyncTask extends AsyncTask<RendezVousSettingsModel, Void, Void> {

        private SettingsDatabase db;

        addAsyncTask(SettingsDatabase database) {
            db = database;
        }

        @Override
        protected Void doInBackground(RendezVousSettingsModel... rendezVousSettingsModels) {
            // Only the first model passed to execute is written.
            db.rendezVousSettingsModelDao().addSettings(rendezVousSettingsModels[0]);
            return null;
        }
    }
}
