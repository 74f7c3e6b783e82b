/*
 * Sends an alarm packet over TCP to a primary address and, if that does not succeed, to a
 * secondary address taken from the general settings, and reports progress and log details along
 * the way. AlarmSender.send drives it in the order logSendStart, sendAlarm, logSendEnd. sendAlarm
 * writes alarmSendState and logSendEnd reads it to choose the final progress and log entry.
 * Cancellation is checked before each attempt and after it, so a cancel recorded in the stored log
 * ends the run with the state CANCELED.
 */
package com.zenraren.aps.helper.alarm.alarmSender;

import com.zenraren.aps.helper.tcp.ASoIPPacket;
import com.zenraren.aps.helper.tcp.PacketId;
import com.zenraren.aps.helper.tcp.TCPClient;
import com.zenraren.aps.logs.model.LogModelAlarm;
import com.zenraren.aps.panic.service.PanicService;

public class AlarmIpSender extends AlarmSender
{
    public AlarmIpSender(String alarmToSend, String longLat, LogModelAlarm logModelAlarm)
    {
        super(alarmToSend, longLat, logModelAlarm);
    }

    protected void logSendStart(LogModelAlarm logModelAlarm)
    {
        setStatusProgress(3);
        setLogDetail(logModelAlarm, LogModelAlarm.Detail.SENDING_PRIMARY_IP);
    }

    protected void sendAlarm(String alarmToSend, String longLat, LogModelAlarm logModelAlarm)
    {
        if(isCanceled())
            return;

        // Sending is skipped only when both addresses are blank after trimming, which yields
        // UNRESOLVED.
        if(!(PanicService.generalSettingsModel.getIp1().trim().equals("")
                && PanicService.generalSettingsModel.getIp2().trim().equals(""))){
            sendByTcp(alarmToSend, PanicService.generalSettingsModel.getIp1(),
                    PanicService.generalSettingsModel.getPort1(),
                    PanicService.generalSettingsModel.getPassword1Value());

            if(alarmSendState== AlarmSendState.SUCCEED)
                return;

            if(isCanceled())
                return;

            setStatusProgress(6);
            setLogDetail(logModelAlarm, LogModelAlarm.Detail.SENDING_SECONDARY_IP);
            // This result overwrites the primary's FAILED, so the final state is that of the
            // secondary attempt.
            sendByTcp(alarmToSend, PanicService.generalSettingsModel.getIp2(),
                    PanicService.generalSettingsModel.getPort2(),
                    PanicService.generalSettingsModel.getPassword2Value());

            if(isCanceled())
                return;
        }else{
            alarmSendState=AlarmSendState.UNRESOLVED;
        }

    }

    protected void logSendEnd(LogModelAlarm logModelAlarm)
    {
        if(alarmSendState== AlarmSendState.SUCCEED)
        {
            setStatusProgress(10);
            logModelAlarm.setSendState(LogModelAlarm.SendState.SUCCEED);
            notifyAndUpdateLogModel();
        }
        else if(alarmSendState== AlarmSendState.CANCELED)
        {
            setStatusProgress(10);
            logModelAlarm.setSendState(LogModelAlarm.SendState.CANCEL);
            notifyAndUpdateLogModel();
        }else {
            // FAILED and UNRESOLVED both land here. Only the detail changes to NO_DESTINATION; the
            // log's send state is left as it was.
            setStatusProgress(7);
            setLogDetail(logModelAlarm, LogModelAlarm.Detail.NO_DESTINATION);
        }
    }



    private void sendByTcp(String alarmToSend, String ipAddress, int ipPort, String ipPassword)
    {
        TCPClient tcpClient = new TCPClient(new ASoIPPacket(PacketId.NORMAL_ALARM_ID, alarmToSend), ipAddress.trim(), ipPort, ipPassword);
        Thread sendThread = new Thread(tcpClient);
        sendThread.start();
        // join waits at most 10 s and the client thread may still be running afterwards. Its stage
        // at this moment decides the result, so a send that finishes after the timeout still
        // counts as FAILED.
        try{ sendThread.join(10000); /*Wait for 10 sec*/ }catch (Exception e){}
        if(tcpClient.stage==TCPClient.Stage.FINISHED)
            alarmSendState= AlarmSendState.SUCCEED;
        else
            alarmSendState= AlarmSendState.FAILED;
    }
}
