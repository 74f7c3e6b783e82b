/*
 * Holds the latest status in one static LiveData that the first constructor creates and every
 * instance shares, so all screens observe and update the same value.
 */
package com.zenraren.aps.settings.viewModel;

import android.arch.lifecycle.MutableLiveData;
import android.arch.lifecycle.ViewModel;
import android.os.Looper;

import com.zenraren.aps.settings.model.StatusModel;

public class StatusViewModel extends ViewModel {
    private static MutableLiveData<StatusModel> statusSettings;

    public StatusViewModel() {
        if (StatusViewModel.statusSettings == null)
            StatusViewModel.statusSettings = new MutableLiveData<>();
    }

    public MutableLiveData<StatusModel> getSettings() {
        return StatusViewModel.statusSettings;
    }

    public void setSettings(StatusModel status){
        // setValue is only allowed on the main thread; other threads use postValue, which delivers
        // later and keeps only the last of several quick posts.
        if (Thread.currentThread() == Looper.getMainLooper().getThread())
            StatusViewModel.statusSettings.setValue(status);
        else
            StatusViewModel.statusSettings.postValue(status);
    }
}
