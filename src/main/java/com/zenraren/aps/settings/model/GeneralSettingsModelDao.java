/*
 * Room access to the single general-settings row. addSettings inserts or replaces it by primary
 * key, getSettingsValue reads it synchronously and returns null if it is absent, and
 * getSettingsLiveData emits it again after each change to the table.
 */
package com.zenraren.aps.settings.model;

import android.arch.lifecycle.LiveData;
import android.arch.persistence.room.Dao;
import android.arch.persistence.room.Insert;
import android.arch.persistence.room.OnConflictStrategy;
import android.arch.persistence.room.Query;

@Dao
public interface GeneralSettingsModelDao {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void addSettings(GeneralSettingsModel generalSettings);

    @Query("select * from generalsettingsmodel where id = 1")
    GeneralSettingsModel getSettingsValue();

    @Query("select * from generalsettingsmodel where id = 1")
    LiveData<GeneralSettingsModel> getSettingsLiveData();
}
