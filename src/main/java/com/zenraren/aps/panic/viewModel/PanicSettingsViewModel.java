/*
 * Reads and writes the single panic settings row through SettingsDatabase's panic DAO. The
 * LiveData is fetched once in the constructor for observers, while getSettingsValue queries
 * synchronously on the calling thread. JSON input becomes a PanicSettingsModel, either cloned from
 * PanicService.panicSettingsModel (update) or built fresh (add). Every write then goes through
 * addSettings, which stores the model on a background AsyncTask. The custom-type checks read the
 * alarm custom type from PanicService.generalSettingsModel to choose which code to test.
 */
package com.zenraren.aps.panic.viewModel;

import android.app.Application;
import android.arch.lifecycle.AndroidViewModel;
import android.arch.lifecycle.LiveData;
import android.os.AsyncTask;

import com.zenraren.aps.helper.JsonHelper;
import com.zenraren.aps.panic.model.PanicSettingsModel;
import com.zenraren.aps.panic.service.PanicService;
import com.zenraren.aps.settings.database.SettingsDatabase;

import org.json.JSONObject;

public class PanicSettingsViewModel extends AndroidViewModel {

    private SettingsDatabase settingsDatabase;
    private final LiveData<PanicSettingsModel> panicSettings;

    public PanicSettingsViewModel(Application application) {
        super(application);
        settingsDatabase = SettingsDatabase.getDatabase(this.getApplication());
        panicSettings = settingsDatabase.panicSettingsModelDao().getSettingsItem();
    }

    public LiveData<PanicSettingsModel> getSettings() {
        return panicSettings;
    }

    /**
     * Runs the DAO query on the caller's thread, which is allowed because SettingsDatabase is
     * built with main-thread queries permitted.
     */
    public PanicSettingsModel getSettingsValue()
    {
        return settingsDatabase.panicSettingsModelDao().getSettingsItemValue();
    }

    /**
     * Starting from a clone of the settings PanicService holds keeps the fields setPanicSettings
     * does not set, such as the delays, power button clicks and sound, at their current values. If
     * the clone or a JSON read throws, the exception is printed and addSettings still runs with
     * whatever panicSettingsModel holds at that point, which is null if the clone threw.
     */
    public void updateJsonSettings(JSONObject setting) {
        PanicSettingsModel panicSettingsModel = null;
        try {
            panicSettingsModel = (PanicSettingsModel) PanicService.panicSettingsModel.clone();
            JsonHelper jsonHelper = new JsonHelper(setting);
            setPanicSettings(panicSettingsModel, jsonHelper);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        addSettings(panicSettingsModel);

    }

    /**
     * Besides the fields shared with updates, this reads PanicDelay, StartDelay, PowerButtonClicks
     * and PlaySound. A read that throws skips the reads after it, leaving those fields at the new
     * model's defaults, and the partly filled model is still stored.
     */
    public void addJsonSettings(JSONObject setting) {
        PanicSettingsModel panicSettingsModel = new PanicSettingsModel();
        try {
            JsonHelper jsonHelper = new JsonHelper(setting);
            setPanicSettings(panicSettingsModel, jsonHelper);
            panicSettingsModel.setPanicDelay(jsonHelper.getInt("PanicDelay"));
            panicSettingsModel.setStartDelay(jsonHelper.getInt("StartDelay"));
            panicSettingsModel.setPowerButtonClicks(jsonHelper.getInt("PowerButtonClicks"));
            panicSettingsModel.setPlaySound(jsonHelper.getBoolean("PlaySound"));
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }


        addSettings(panicSettingsModel);
    }

    /**
     * Sets seven code strings plus AutotestDelay, and only those, so each caller decides where the
     * remaining fields come from.
     */
    private void setPanicSettings(PanicSettingsModel model, JsonHelper jsonHelper) {
        model.setPanicCode(jsonHelper.getString("PanicCode"));
        model.setAutotestCode(jsonHelper.getString("AutotestCode"));
        model.setTestCode(jsonHelper.getString("TestCode"));
        model.setAutotestDelay(jsonHelper.getInt("AutotestDelay"));
        model.setCancelCode(jsonHelper.getString("CancelCode"));
        model.setRoadsideCode(jsonHelper.getString("RoadsideCode"));
        model.setMedicalCode(jsonHelper.getString("MedicalCode"));
        model.setFireCode(jsonHelper.getString("FireCode"));
    }

    /**
     * The write is queued on a new AsyncTask, so this returns before the row is stored, and a
     * getSettingsValue call made right after may still see the old row.
     */
    public void addSettings(PanicSettingsModel setting) {
        new addAsyncTask(settingsDatabase).execute(setting);
    }

    /**
     * Static nested class, so the task keeps a reference only to the database and not to the view
     * model.
     */
    private static class addAsyncTask extends AsyncTask<PanicSettingsModel, Void, Void> {

        private SettingsDatabase db;

        addAsyncTask(SettingsDatabase appDatabase) {
            db = appDatabase;
        }

        @Override
        protected Void doInBackground(final PanicSettingsModel... params) {
            // Only the first argument is written, and addSettings always passes exactly one.
            db.panicSettingsModelDao().addSettings(params[0]);
            return null;
        }

    }

    /**
     * Checks the code for the custom alarm type currently selected in the general settings.
     */
    public boolean isCustomTypeEmpty()
    {
        // Until the row that onCreate queued is stored, the settings it put in PanicService stand in.
        PanicSettingsModel settings = getSettingsValue();
        if (settings == null) settings = PanicService.panicSettingsModel;

        // Only the code for the selected type is tested. For example, MEDICAL returns true when
        // MedicalCode is "" and ignores the other two codes.
        switch (PanicService.generalSettingsModel.getAlarmCustomType())
        {
            case ROADSIDE:
                return settings.getRoadsideCode().equals("");
            case MEDICAL:
                return settings.getMedicalCode().equals("");
            case FIRE:
                return settings.getFireCode().equals("");
        }

        // Any type not matched above falls back to testing the roadside code.
        return settings.getRoadsideCode().equals("");
    }

    /**
     * True only when all three custom codes are empty strings. The database is queried once per
     * code checked, and && stops at the first code that is not empty.
     */
    public boolean isAllCustomTypeEmpty()
    {

        return getSettingsValue().getRoadsideCode().equals("") &&
                getSettingsValue().getMedicalCode().equals("") &&
                getSettingsValue().getFireCode().equals("");
    }
}
