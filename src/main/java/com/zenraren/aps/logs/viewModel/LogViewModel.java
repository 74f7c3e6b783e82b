/*
 * Gives the UI access to the log tables of the settings database through LiveData streams and
 * direct list queries, and writes new or changed logs. The database and its DAO are obtained in
 * field initializers, which run after the superclass constructor has stored the application. The
 * constructor then fetches one LiveData per log type once, so repeated getter calls share the same
 * streams. The plain list getters query the DAO on the calling thread. Writes either run inline or
 * are passed to an AsyncTask that reaches the DAO through the database.
 */
package com.zenraren.aps.logs.viewModel;

import android.app.Application;
import android.arch.lifecycle.AndroidViewModel;
import android.arch.lifecycle.LiveData;
import android.os.AsyncTask;

import com.zenraren.aps.logs.helper.LogModelListCreater;
import com.zenraren.aps.logs.model.LogModel;
import com.zenraren.aps.logs.model.LogModelAlarm;
import com.zenraren.aps.logs.model.LogModelBluetooth;
import com.zenraren.aps.logs.model.LogModelDao;
import com.zenraren.aps.logs.model.LogModelExpiration;
import com.zenraren.aps.logs.model.LogModelFriend;
import com.zenraren.aps.settings.database.SettingsDatabase;

import java.util.List;

/**
 * ViewModel giving access to the log models stored in the settings database.
 */
public class LogViewModel extends AndroidViewModel {
    public static final int FRIEND = 1;
    public static final int BLUETOOTH = 2;
    public static final int ALARM = 3;
    public static final int EXPIRATION = 4;

    /**
     * getApplication already works here because field initializers run after super(application).
     * logModelDao reads this field, so the two declarations must stay in this order.
     */
    private SettingsDatabase settingsDatabase = SettingsDatabase.getDatabase(this.getApplication());
    private LogModelDao logModelDao = settingsDatabase.logModelDao();

    private final LiveData<LogModelListCreater> logModelsListCreaterLiveData;
    private final LiveData<List<LogModelAlarm>> logModelsListAlarmLiveData;
    private final LiveData<List<LogModelFriend>> logModelsListFriendLiveData;
    private final LiveData<List<LogModelBluetooth>> logModelsListBluetoothLiveData;
    private final LiveData<List<LogModelExpiration>> logModelsListExpirationLiveData;

    public LogViewModel(Application application) {
        super(application);

        logModelsListCreaterLiveData = logModelDao.getLogModelsLiveData();
        logModelsListAlarmLiveData = logModelDao.getLogModelsAlarmLiveData();
        logModelsListFriendLiveData = logModelDao.getLogModelsFriendLiveData();
        logModelsListBluetoothLiveData = logModelDao.getLogModelsBluetoothLiveData();
        logModelsListExpirationLiveData = logModelDao.getLogModelsExpirationLiveData();
    }

    ////////////////////////////////////////////////////////////////////////
    //  LiveData Getters
    ////////////////////////////////////////////////////////////////////////

    public LiveData<LogModelListCreater> getLogModelsLiveData() {
        return logModelsListCreaterLiveData;
    }

    public LiveData<List<LogModelAlarm>> getLogModelsAlarmLiveData() {
        return logModelsListAlarmLiveData;
    }

    public LiveData<List<LogModelFriend>> getLogModelsFriendLiveData() {
        return logModelsListFriendLiveData;
    }

    public LiveData<List<LogModelBluetooth>> getLogModelsBluetoothLiveData() {
        return logModelsListBluetoothLiveData;
    }

    public LiveData<List<LogModelExpiration>> getLogModelsExpirationLiveData() {
        return logModelsListExpirationLiveData;
    }

    ////////////////////////////  Log Getters

    public List<LogModel> getLogModels(){
        return logModelDao.getLogModels();
    }

    public List<LogModelAlarm> getLogModelsAlarm(){
        return logModelDao.getLogModelsAlarm();
    }

    public List<LogModelFriend> getLogModelsFriend(){
        return logModelDao.getLogModelsFriend();
    }

    public List<LogModelBluetooth> getLogModelsBluetooth(){
        return logModelDao.getLogModelsBluetooth();
    }

    public List<LogModelExpiration> getLogModelsExpiration(){
        return logModelDao.getLogModelsExpiration();
    }

    /**
     * Both the id and the type code are forwarded to the DAO; the FRIEND to EXPIRATION constants
     * above are the codes this class defines.
     */
    public LogModel getLogModel(int id, int type){
        return logModelDao.getLogModel(id, type);
    }

    ////////////////////////////////////////////////////////////////////////
    //  Setters and Updaters
    ////////////////////////////////////////////////////////////////////////

    public synchronized long addLogModel(LogModel model, boolean immediate){
        if(immediate) {
            try {
                return logModelDao.addLogModel(model);//id
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
            new addAsyncTask(settingsDatabase).execute(model);

            return 0;
    }

    public void updateLogModel(LogModel model){
        // Updates always run in the background, and the caller gets no signal when the update
        // finishes.
        new updateAsyncTask(settingsDatabase).execute(model);
    }

    /**
     * Static nested task that holds only the database, not the view model; it writes only the
     * first model passed to execute.
     */
    private static class addAsyncTask extends AsyncTask<LogModel, Void, Void> {

        private SettingsDatabase db;

        addAsyncTask(SettingsDatabase db) {
            this.db = db;
        }

        @Override
        protected Void doInBackground(final LogModel... params) {
            db.logModelDao().addLogModel(params[0]);
            return null;
        }

    }

    /**
     * Like addAsyncTask, this task writes only params[0], here as an update through a freshly
     * obtained DAO.
     */
    private static class updateAsyncTask extends AsyncTask<LogModel, Void, Void> {

        private SettingsDatabase db;

        updateAsyncTask(SettingsDatabase db) {
            this.db = db;
        }

        @Override
        protected Void doInBackground(final LogModel... params) {
            db.logModelDao().updateLogModel(params[0]);
            return null;
        }
    }
}
