/*
 * Room contract for email settings kept as one row with id 1. addSettings writes that row,
 * replacing any existing one, and both queries read it, either once or as observable LiveData.
 */
package com.zenraren.aps.settings.model;

import android.arch.lifecycle.LiveData;
import android.arch.persistence.room.Dao;
import android.arch.persistence.room.Insert;
import android.arch.persistence.room.OnConflictStrategy;
import android.arch.persistence.room.Query;

@Dao
public interface EmailSettingsModelDao {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void addSettings(EmailSettingsModel emailSettingsData);

    @Query("select * from emailsettingsmodel where id = 1")
    EmailSettingsModel getSettingsValue();

    @Query("select * from emailsettingsmodel where id = 1")
    LiveData<EmailSettingsModel> getSettingsLiveData();
}
