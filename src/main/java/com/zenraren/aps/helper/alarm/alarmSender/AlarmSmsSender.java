/*
 * Sends the alarm as a text message to the configured SMS number and waits briefly for the
 * delivery report to decide whether it succeeded. logSendStart marks the log as SENDING. sendAlarm
 * formats the text, registers a receiver for the delivery broadcast, sends, and polls a flag the
 * receiver sets. logSendEnd always writes a final send state of SUCCEED, CANCEL or FAILED, unlike
 * the IP sender.
 */
package com.zenraren.aps.helper.alarm.alarmSender;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.telephony.SmsManager;

import com.zenraren.aps.ApsApplication;
import com.zenraren.aps.logs.model.LogModelAlarm;
import com.zenraren.aps.panic.service.PanicService;

public class AlarmSmsSender extends AlarmSender
{
    public AlarmSmsSender(String alarmToSend, String longLat, LogModelAlarm logModelAlarm)
    {
        super(alarmToSend, longLat, logModelAlarm);
    }

    @Override
    protected void logSendStart(LogModelAlarm logModelAlarm)
    {
        PanicService.statusModel.setProgress(8);
        logModelAlarm.setSendState(LogModelAlarm.SendState.SENDING);
        // Passing null clears any detail left by an earlier sender before the log is refreshed.
        setLogDetail(logModelAlarm, null);
        notifyAndUpdateLogModel();
    }

    protected void sendAlarm(String alarmToSend, String longLat, LogModelAlarm logModelAlarm)
    {
        if(isCanceled())
            return;
        if(PanicService.generalSettingsModel.getSMSPhone().equals(""))
        {
            // When no number is configured the state is UNRESOLVED, which logSendEnd records as
            // FAILED.
            alarmSendState= AlarmSendState.UNRESOLVED;
            return;
        }
        try
        {
            String alarmMessageToSend=formatAlarmToSend(alarmToSend, longLat);

            SmsManager smsManager = SmsManager.getDefault();
            // A one-element array lets the anonymous receiver write the result. null means no
            // report has arrived yet, true means RESULT_OK, and false means any other result code
            // or the timeout.
            final Boolean[] isSent = {null};

            BroadcastReceiver smsBroadcaster = new BroadcastReceiver(){
                @Override
                public void onReceive(Context context, Intent _intent) {
                    isSent[0] = getResultCode() == Activity.RESULT_OK;
                }
            };

            PendingIntent deliveredPI = PendingIntent.getBroadcast(PanicService.instance, 0,
                    new Intent("DELIVERED"), 0);

            // The receiver is registered before sending so that a quick delivery report is not
            // missed.
            PanicService.instance.registerReceiver(smsBroadcaster, new IntentFilter("DELIVERED"));
            smsManager.sendTextMessage(PanicService.generalSettingsModel.getSMSPhone(), null,
                    alarmMessageToSend, deliveredPI, null);

            // Wait up to about 5 seconds for the delivery report
            int i=0;
            // Each pass sleeps 500 ms. After the tenth sleep i is 10, which exceeds 9 and forces
            // false, so the wait is at most about ten sleeps.
            while(isSent[0]==null)
            {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                i++;
                if(i>9){
                    isSent[0]=false;
                }
            }
            PanicService.instance.unregisterReceiver(smsBroadcaster);
            if(!isSent[0])
                alarmSendState= AlarmSendState.FAILED;
            else
                alarmSendState= AlarmSendState.SUCCEED;
        }
        catch (Exception e)
        {
            // Any exception in this block ends as FAILED. That includes a substring error from
            // formatAlarmToSend and a missing SMS permission.
            alarmSendState= AlarmSendState.FAILED;
        }
    }
    @Override
    protected void logSendEnd(LogModelAlarm logModelAlarm)
    {
        setStatusProgress(10);
        if(alarmSendState== AlarmSendState.SUCCEED)
            logModelAlarm.setSendState(LogModelAlarm.SendState.SUCCEED);
        else if(alarmSendState== AlarmSendState.CANCELED)
            logModelAlarm.setSendState(LogModelAlarm.SendState.CANCEL);
        else
            logModelAlarm.setSendState(LogModelAlarm.SendState.FAILED);

        notifyAndUpdateLogModel();
    }



    private String formatAlarmToSend(String rawAlarm, String longLat)
    {
        // Strips the packet formatting and keeps the event part up to "{|" plus the location

        String fullMessageToSend = rawAlarm;
        fullMessageToSend=fullMessageToSend.replace(" ", "");
        fullMessageToSend=fullMessageToSend.replace("[", "");
        fullMessageToSend=fullMessageToSend.replace("]", "");
        fullMessageToSend=fullMessageToSend.replace("#", "");
        fullMessageToSend=fullMessageToSend.replace("|Nri", "");

        int beginIndex = 0;
        // The +3 keeps the two marker characters plus one more. For example, after stripping,
        // "AB{|E1}" has "{|" at 2, so endIndex is 5 and the event is "AB{|E". If "{|" is absent,
        // indexOf gives -1 and endIndex becomes 2.
        int endIndex = fullMessageToSend.indexOf("{|") + 3;
        String alarmEvent = fullMessageToSend.substring(beginIndex, endIndex);

        String smsText = "*" + alarmEvent + longLat + ";";

        // Extended messages append a map query built from the same coordinates, except in
        // home-defence builds.
        if(PanicService.generalSettingsModel.isExtendedMessage() && !ApsApplication.isHomeDefence())
                smsText += "http://maps.google.com/maps?q=" + longLat;


        // The braces are replaced after assembly, so these replacements also apply to the
        // coordinates and the appended query.
        smsText=smsText.replace("{", "(");
        smsText=smsText.replace("}", ")");

        return  smsText;
    }
}
