/*
 * Declares saving the settings row and reading it back either as observable LiveData or as a value
 * right away.
 */
package com.zenraren.aps.onMyWay.model;

import android.arch.lifecycle.LiveData;

public interface RendezVousSettingsModelDao {

    void addSettings(RendezVousSettingsModel rendezVousSettingsModel);

    LiveData<RendezVousSettingsModel> getSettingsItem();

    RendezVousSettingsModel getSettingsItemValue();
}
