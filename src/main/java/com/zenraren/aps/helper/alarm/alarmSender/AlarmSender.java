/*
 * Base for alarm senders. send() runs a cancellation check, then logSendStart, sendAlarm and
 * logSendEnd, and subclasses report their outcome through the shared alarmSendState field, which
 * starts as WAITING. The helpers push progress to the status model and status view model, and push
 * log changes to the log view model and to a notification. All of these are reached through static
 * members of PanicService.
 */
package com.zenraren.aps.helper.alarm.alarmSender;

import android.util.Log;

import com.zenraren.aps.logs.helper.LogNotifier;
import com.zenraren.aps.logs.model.LogModelAlarm;
import com.zenraren.aps.logs.viewModel.LogViewModel;
import com.zenraren.aps.panic.service.PanicService;

public abstract class AlarmSender
{
    public enum AlarmSendState{
        WAITING,
        SUCCEED,
        FAILED,
        UNRESOLVED,
        CANCELED
    }
    AlarmSendState alarmSendState = AlarmSendState.WAITING;
    private String alarmToSend;
    private String longLat;
    private LogModelAlarm logModelAlarm;

    AlarmSender(String alarmToSend, String longLat, LogModelAlarm logModelAlarm){
        this.alarmToSend=alarmToSend;
        this.longLat=longLat;
        this.logModelAlarm=logModelAlarm;
    }

    public void send()
    {
        if(isCanceled())
            return;
        logSendStart(logModelAlarm);
        sendAlarm(alarmToSend, longLat, logModelAlarm);
        logSendEnd(logModelAlarm);
    }

    public AlarmSendState getAlarmSendState() {
        return alarmSendState;
    }

    void notifyAndUpdateLogModel(){
        PanicService.logViewModel.updateLogModel(logModelAlarm);
        try {
            LogNotifier.notifyLogModel(PanicService.instance, logModelAlarm);
        } catch (Exception e) {
            // A failed notification is only logged, so the view model update above still stands.
            Log.e("QueueHandler", "LogNotifier", e);
        }
    }
    void setStatusProgress(int progress)
    {
        PanicService.statusModel.setProgress(progress);
        PanicService.statusViewModel.setSettings(PanicService.statusModel);
    }


    void setLogDetail(LogModelAlarm logModelAlarm, LogModelAlarm.Detail detail)
    {
        logModelAlarm.setDetail(detail);
        notifyAndUpdateLogModel();
    }

    /**
     * This is true only after isCanceled has found a cancel, because that method is where the
     * state gets set to CANCELED.
     */
    public boolean isAlarmCanceled(){
        return alarmSendState.equals(AlarmSendState.CANCELED);
    }

    boolean isCanceled(){
        // The log model is looked up by id in the log view model, so a cancel written there by
        // other code is picked up. The lookup has a side effect: a cancel found here also switches
        // alarmSendState to CANCELED.
        LogModelAlarm storedLogModel=(LogModelAlarm) PanicService.logViewModel.getLogModel(logModelAlarm.getId(), LogViewModel.ALARM);
        final boolean canceled = storedLogModel.getSendState().equals(LogModelAlarm.SendState.CANCEL);
        if(canceled)
            alarmSendState=AlarmSendState.CANCELED;
        return canceled;
    }

    protected abstract void logSendStart(LogModelAlarm logModelAlarm);
    protected abstract void sendAlarm(String alarmToSend, String longLat, LogModelAlarm logModelAlarm);
    protected abstract void logSendEnd(LogModelAlarm logModelAlarm);
}
