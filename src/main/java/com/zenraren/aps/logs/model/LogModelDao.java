/*
 * Stores and reads the four kinds of log, one Room table per kind, behind methods that take the
 * shared LogModel type. Writes check the runtime class with instanceof and pass the model to the
 * matching generated insert or update method. Reads come two ways: per-table LiveData merged into
 * one LogModelListCreater holder for observers, and blocking queries merged into one list sorted
 * newest first. A single log is looked up by id plus a type code that picks its table.
 */
package com.zenraren.aps.logs.model;

import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.MediatorLiveData;
import android.arch.lifecycle.Observer;
import android.arch.persistence.room.Dao;
import android.arch.persistence.room.Insert;
import android.arch.persistence.room.Query;
import android.arch.persistence.room.Update;

import com.zenraren.aps.logs.helper.LogModelListCreater;
import com.zenraren.aps.logs.viewModel.LogViewModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * LogModelDao sets the methods of how the LogModels will be inserted and retrieved.
 * Implements methods to update logs and retrieve logs of every type.
 */
@Dao
public abstract class LogModelDao {
    @Insert
    abstract long addLogModelFriend(LogModelFriend logModelFriend);

    @Insert
    abstract long addLogModelBluetooth(LogModelBluetooth logModelBluetooth);

    @Insert
    abstract long addLogModelAlarm(LogModelAlarm logModelAlarm);

    @Insert
    abstract long addLogModelExpiration(LogModelExpiration logModelExpiration);

    /**
     * The returned long is the row id that Room's insert gives for the matching table. An object
     * that is none of the four subclasses is not written anywhere.
     */
    public long addLogModel(LogModel logModel) {
        // Stays 0 when no branch matches, so a return of 0 means nothing was inserted.
        long id = 0;
        if (logModel instanceof LogModelFriend) {
            id = addLogModelFriend((LogModelFriend)logModel);
        } else if (logModel instanceof LogModelBluetooth) {
            id = addLogModelBluetooth((LogModelBluetooth)logModel);
        } else if (logModel instanceof LogModelAlarm) {
            id = addLogModelAlarm((LogModelAlarm)logModel);
        } else if (logModel instanceof LogModelExpiration) {
            id = addLogModelExpiration((LogModelExpiration)logModel);
        }
        return id;
    }

    @Update
    abstract void updateLogModelFriend(LogModelFriend logModelFriend);

    @Update
    abstract void updateLogModelBluetooth(LogModelBluetooth logModelBluetooth);

    @Update
    abstract void updateLogModelAlarm(LogModelAlarm logModelAlarm);

    @Update
    abstract void updateLogModelExpiration(LogModelExpiration logModelExpiration);

    /**
     * Room's update finds the row by primary key, so the model must come from an earlier insert or
     * read with its id set. A model of any other class is ignored without error.
     */
    public void updateLogModel(LogModel logModel) {
        if (logModel instanceof LogModelFriend) {
            updateLogModelFriend((LogModelFriend)logModel);
        } else if (logModel instanceof LogModelBluetooth) {
            updateLogModelBluetooth((LogModelBluetooth)logModel);
        } else if (logModel instanceof LogModelAlarm) {
            updateLogModelAlarm((LogModelAlarm)logModel);
        } else if (logModel instanceof LogModelExpiration) {
            updateLogModelExpiration((LogModelExpiration)logModel);
        }
    }

    /**
     * Room re-runs each of these LiveData queries and emits a new list whenever its table changes.
     * This is what drives the mediator below.
     */
    @Query("SELECT * FROM logs_friends")
    public abstract LiveData<List<LogModelFriend>> getLogModelsFriendLiveData();

    @Query("SELECT * FROM logs_bluetooths")
    public abstract LiveData<List<LogModelBluetooth>> getLogModelsBluetoothLiveData();

    @Query("SELECT * FROM logs_alarms")
    public abstract LiveData<List<LogModelAlarm>> getLogModelsAlarmLiveData();

    @Query("SELECT * FROM logs_expirations")
    public abstract LiveData<List<LogModelExpiration>> getLogModelsExpirationLiveData();

    /**
     * Creates a combined LiveData holding type Log Model List Creator.
     * This class provides a way to combine the different live data set in break down of our logs.
     * Once combined, the main live data that gets updated by other log models, will update this
     * live data which will notify that it has updated
     * @return the combined live data of all log types
     */
    public LiveData<LogModelListCreater> getLogModelsLiveData() {
        final MediatorLiveData<LogModelListCreater> mediatorLiveDataLogModels = new MediatorLiveData<>();
        // The mediator is seeded with an empty holder before any source is added. That lets each
        // observer's null check pass on the first emission. Lists that have not arrived yet stay
        // empty, so if the alarm table emits three rows first, the combined list briefly holds
        // just those three.
        mediatorLiveDataLogModels.setValue(new LogModelListCreater());

        mediatorLiveDataLogModels.addSource(getLogModelsFriendLiveData(), new Observer<List<LogModelFriend>>() {
            @Override
            public void onChanged(List<LogModelFriend> logModelFriendList) {
                // All four observers mutate the same holder object in place. Each one replaces
                // only its own list and keeps the other three as they were.
                LogModelListCreater currentLogModels = mediatorLiveDataLogModels.getValue();
                if (currentLogModels != null) {
                    currentLogModels.setListFriend(logModelFriendList);
                }
                // Setting the same holder again makes the mediator notify its observers, which can
                // then rebuild the sorted list with getArrayListCombined. setValue must run on the
                // main thread, and source changes are dispatched there.
                mediatorLiveDataLogModels.setValue(currentLogModels);
            }
        });

        mediatorLiveDataLogModels.addSource(getLogModelsBluetoothLiveData(), new Observer<List<LogModelBluetooth>>() {
            @Override
            public void onChanged(List<LogModelBluetooth> logModelBluetoothList) {
                LogModelListCreater currentLogModels = mediatorLiveDataLogModels.getValue();
                if (currentLogModels != null) {
                    currentLogModels.setListBluetooth(logModelBluetoothList);
                }
                mediatorLiveDataLogModels.setValue(currentLogModels);
            }
        });

        mediatorLiveDataLogModels.addSource(getLogModelsAlarmLiveData(), new Observer<List<LogModelAlarm>>() {
            @Override
            public void onChanged(List<LogModelAlarm> logModelAlarmList) {
                LogModelListCreater currentLogModels = mediatorLiveDataLogModels.getValue();
                if (currentLogModels != null) {
                    currentLogModels.setListAlarm(logModelAlarmList);
                }
                mediatorLiveDataLogModels.setValue(currentLogModels);
            }
        });

        mediatorLiveDataLogModels.addSource(getLogModelsExpirationLiveData(), new Observer<List<LogModelExpiration>>() {
            @Override
            public void onChanged(List<LogModelExpiration> logModelExpirationList) {
                LogModelListCreater currentLogModels = mediatorLiveDataLogModels.getValue();
                if (currentLogModels != null) {
                    currentLogModels.setListExpiration(logModelExpirationList);
                }
                mediatorLiveDataLogModels.setValue(currentLogModels);
            }
        });

        return mediatorLiveDataLogModels;
    }

    @Query("SELECT * FROM logs_friends")
    public abstract List<LogModelFriend> getLogModelsFriend();

    @Query("SELECT * FROM logs_bluetooths")
    public abstract List<LogModelBluetooth> getLogModelsBluetooth();

    @Query("SELECT * FROM logs_alarms")
    public abstract List<LogModelAlarm> getLogModelsAlarm();

    @Query("SELECT * FROM logs_expirations")
    public abstract List<LogModelExpiration> getLogModelsExpiration();

    /**
     * These are blocking queries, so callers run them off the main thread, where Room rejects them
     * by default. Each of the four tables is read separately before the lists are joined.
     */
    public List<LogModel> getLogModels() {
        List<LogModel> all = new ArrayList<>();
        all.addAll(getLogModelsFriend());
        all.addAll(getLogModelsBluetooth());
        all.addAll(getLogModelsAlarm());
        all.addAll(getLogModelsExpiration());

        // The reverse of LogModel's timestamp order puts the newest entries first. For example,
        // logs at 09:00 and 10:00 come back as 10:00, then 09:00.
        Collections.sort(all, Collections.<LogModel>reverseOrder());

        return all;
    }

    @Query("SELECT * FROM logs_friends WHERE _ID = :logId")
    abstract LogModelFriend getLogModelFriend(int logId);

    @Query("SELECT * FROM logs_bluetooths WHERE _ID = :logId")
    abstract LogModelBluetooth getLogModelBluetooth(int logId);

    @Query("SELECT * FROM logs_alarms WHERE _ID = :logId")
    abstract LogModelAlarm getLogModelAlarm(int logId);

    @Query("SELECT * FROM logs_expirations WHERE _ID = :logId")
    abstract LogModelExpiration getLogModelExpiration(int logId);

    /**
     * logType is one of LogViewModel's type codes: FRIEND, BLUETOOTH, ALARM or EXPIRATION. Any
     * other value, or an id with no row, returns null.
     */
    public LogModel getLogModel(int logId, int logType) {
        // Each table is queried by its own _ID column, so the type code decides which table logId
        // refers to. The LogViewModel constants must be compile-time constants to serve as case
        // labels.
        switch (logType) {
            case LogViewModel.FRIEND:
                return getLogModelFriend(logId);
            case LogViewModel.BLUETOOTH:
                return getLogModelBluetooth(logId);
            case LogViewModel.ALARM:
                return getLogModelAlarm(logId);
            case LogViewModel.EXPIRATION:
                return getLogModelExpiration(logId);
        }

        return null;
    }
}
