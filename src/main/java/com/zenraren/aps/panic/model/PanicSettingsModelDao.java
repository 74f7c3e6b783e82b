/*
 * Room data-access contract for the single panic settings row: one write that replaces the row,
 * plus an observable read and a direct read of row id 1.
 */
package com.zenraren.aps.panic.model;

import android.arch.lifecycle.LiveData;
import android.arch.persistence.room.Dao;
import android.arch.persistence.room.Insert;
import android.arch.persistence.room.OnConflictStrategy;
import android.arch.persistence.room.Query;

@Dao
public interface PanicSettingsModelDao {

    /**
     * REPLACE means saving a model whose id already exists overwrites that row instead of failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void addSettings(PanicSettingsModel settingsModel);

    @Query("Select * from PanicSettingsModel where id = 1")
    LiveData<PanicSettingsModel> getSettingsItem();

    /**
     * A direct read that blocks the caller and gives null when no row has been saved yet.
     */
    @Query("Select * from PanicSettingsModel where id = 1")
    PanicSettingsModel getSettingsItemValue();

}
