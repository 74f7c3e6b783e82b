/*
 * Queues alarm events and sends them one at a time on short-lived worker threads, over IP, SMS or
 * both as the general settings choose, and records each attempt in the alarm log. Each event is an
 * array of payload, alarm type and location; queue, KeepLatest and KeepIfTypeMissing add events
 * under lock, and the timer runnable, run on this object's Handler, starts a worker running
 * SendQueue whenever none is alive. A worker sends one item through SendEvent while holding
 * sendlock, and if items remain it hands off to the timer for the next one. A failed send, except
 * for ONMYWAYCREATION, ONMYWAYCANCELLATION and TEST, goes back to the head of the queue and keeps
 * the same log entry until it ends as SUCCEED or FAILED.
 */
package com.zenraren.aps.helper.alarm;

import android.location.Location;
import android.os.Handler;
import android.util.Log;

import com.zenraren.aps.MainActivity;
import com.zenraren.aps.R;
import com.zenraren.aps.helper.alarm.alarmSender.AlarmIpSender;
import com.zenraren.aps.helper.alarm.alarmSender.AlarmSender;
import com.zenraren.aps.helper.alarm.alarmSender.AlarmSmsSender;
import com.zenraren.aps.logs.helper.LogNotifier;
import com.zenraren.aps.logs.model.LogModelAlarm;
import com.zenraren.aps.logs.viewModel.LogViewModel;
import com.zenraren.aps.panic.service.PanicService;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Deque;
import java.util.LinkedList;

import org.json.JSONObject;

public class QueueHandler {

    /**
     * Each item is {payload String, PanicService.AlarmType, Location}, the order that SendQueue
     * and the retry path use; the location slot may be null.
     */
    private Deque<Object[]> queue = new LinkedList<>();
    /**
     * Guards the deque and the hand-off of queueThread between the queue methods, the worker and
     * the timer.
     */
    private final Object lock=new Object();
    /**
     * Held for a whole SendEvent, so a worker started before the previous one has ended waits
     * rather than sharing logModel and logModelSms with it.
     */
    private final Object sendlock=new Object();
    private Boolean isUnresolved = false;
    /**
     * Created with no Looper argument, so it posts to the thread that built this object, which
     * must have a Looper; the timer runnable runs there, not on a worker.
     */
    private Handler timerHandler;

    /**
     * Log entry for the event being sent. It stays set after a RETRYING outcome so the retry
     * updates the same entry, and it is cleared on SUCCEED, FAILED, cancellation or an exception.
     */
    private LogModelAlarm logModel;
    /**
     * Second log entry, with subtype PANIC_SMS, made only when both SMS and IP are used; it is
     * cleared together with logModel.
     */
    private LogModelAlarm logModelSms;
    /**
     * The current worker; a null or TERMINATED thread means a new one may be started.
     */
    private Thread queueThread;

    public QueueHandler() {
        timerHandler = new Handler();
        // A single kick one second after construction; it starts a worker only if none is alive,
        // and a worker finding an empty queue just ends.
        timerHandler.postDelayed(SendQueueTimer,1000);
    }

    private Runnable SendQueueTimer = new Runnable() {
        @Override
        public void run() {
            // Drops any other pending posts of this runnable, so a burst of posts collapses into
            // one check and at most one new worker.
            timerHandler.removeCallbacks(this);
            if(queueThread==null || queueThread.getState().equals(Thread.State.TERMINATED)) {
                queueThread = new Thread(SendQueue);
                queueThread.start();
            }
        }
    };

    private Runnable SendQueue = new Runnable() {
        @Override
        public void run() {
            // Each worker sends at most one item; the rest are left for the workers that the block
            // below starts in turn.
            if(queue.size()>0) {
                synchronized (sendlock) {
                    Object[] item = dequeue();
                    if (item != null) {
                        SendEvent((String) item[0], (PanicService.AlarmType) item[1], (Location) item[2]);
                    }
                }
            }

            // A non-empty queue after the send, whether from new items or a failed item put back
            // at the head, is handed to the timer so the next send runs on a fresh thread. With an
            // empty queue the worker just ends, and the next queue() call starts a new one.
            synchronized (lock) {
                if(queue.size()>0) {
                    // This worker is done: the timer may run before the thread has ended, and
                    // then starts the next one all the same.
                    queueThread = null;
                    timerHandler.post(SendQueueTimer);
                }
            }

        }
    };

    /**
     * Returns null on an empty queue, which SendQueue skips.
     */
    public Object[] dequeue() {
        synchronized (lock) {
            return queue.poll();
        }
    }


    /**
     * Only pending items are dropped; a send already inside SendEvent goes on, and if it fails it
     * can put itself back at the head.
     */
    public void clear() {
        synchronized (lock) {
            queue.clear();
        }
    }

    public void queue(Object[] event) {
        synchronized (lock) {
            queue.add(event);
            // Only the add that makes the queue non-empty starts a worker; with more items queued,
            // a worker or a timer post is already on its way.
            if (queue.size() == 1) {
                if (queueThread == null || queueThread.getState().equals(Thread.State.TERMINATED)) {
                    queueThread = new Thread(SendQueue);
                    queueThread.start();
                }
            }
        }
    }

    /**
     * Replaces every queued item of event's alarm type with event itself at the tail, then posts
     * the timer. Example: queue [A1, B1, A2] with event A3 becomes [B1, A3].
     */
    public void KeepLatest(Object[] event) {
        synchronized (lock) {
            int count = queue.size();
            // count is read once, so each original item is polled exactly once, and items put back
            // at the tail keep their relative order.
            for (int index = 0; index < count; index++) {
                Object[] item = queue.poll();
                if (item != null) {
                    if (!item[1].equals(event[1])) {
                        queue.add(item);
                    }
                }
            }
            queue.add(event);
            timerHandler.post(SendQueueTimer);
        }
    }

    /**
     * Walks the queue as KeepLatest does, but matches on the type argument rather than on event's
     * type; event is added and the timer posted only when no item of that type was seen.
     */
    public void KeepIfTypeMissing(Object[] event, PanicService.AlarmType type) {
        synchronized (lock) {
            Boolean stillHas=false;
            int count = queue.size();
            for (int index = 0; index < count; index++) {
                Object[] item = queue.poll();
                if (item != null) {
                    if (!item[1].equals(type)) {
                        queue.add(item);
                    } else {
                        stillHas=true;
                    }
                }
            }
            if(!stillHas) {
                queue.add(event);
                timerHandler.post(SendQueueTimer);
            }
        }
    }

    /**
     * Fills the payload with location data if it still ends in a short brace group, updates the
     * log model, and sends over the configured channels. It then sets the final log state,
     * re-queues a retryable failure, and applies the rendezvous follow-up. An exception ends the
     * attempt without re-queueing the item.
     */
    private void SendEvent(String payload, PanicService.AlarmType alarmType, Location location) {
        try {
            // true only on the first attempt of an event; retries find logModel still set and
            // reuse it.
            boolean createModel = false;
            if (logModel == null) {
                logModel = new LogModelAlarm();
                createModel = true;
            }

            boolean SendSucceeded = false;
            AlarmSender alarm = null;
            String locationString="";
            // A payload is filled only when the text from its last '{' is under five characters
            // long: "XY{ab}" has the tail "{ab}", length 4. A filled payload has a longer tail, so
            // a re-queued item skips this block and locationString stays empty on its retry. A
            // payload with no '{' makes substring throw, and the catch below drops the item.
            if(payload.substring(payload.lastIndexOf("{")).length()<5) {
                // Up to eight decimals, rounded toward positive infinity; the format follows the
                // default locale, hence the comma-to-dot replace below.
                DecimalFormat df = new DecimalFormat("#.########");
                df.setRoundingMode(RoundingMode.CEILING);
                // Plain coordinates are used when the panic code is shorter than four characters,
                // the type is declared before ONMYWAYCREATION and a location exists; otherwise the
                // JSON form is built.
                if (PanicService.panicSettingsModel.getPanicCode().length() < 4 && alarmType.ordinal()<PanicService.AlarmType.ONMYWAYCREATION.ordinal() && location!=null) {
                    // Keeps everything up to the first '{' plus two more characters, then appends
                    // "lat,lon}". Example: "XY{ab}" with 1.5 and 2.25 becomes "XY{ab1.5,2.25}".
                    payload = payload.substring(0, payload.indexOf("{") + 3) + String.format("%s,%s", df.format(location.getLatitude()).replace(',', '.'), df.format(location.getLongitude()).replace(',', '.')) + "}";
                } else {
                    JSONObject json = new JSONObject();
                    json.put("utctimemilli",Calendar.getInstance().getTimeInMillis()); //e.g. 1550626428599
                    json.put("type",alarmType.ordinal());

                    if(location!=null) {
                        // The division by 60 below gives whole minutes: a fix 150000 ms old gives
                        // 150 s, then 2.
                        long secondsAgo = ((new Date()).getTime() - location.getTime()) / 1000;
                        json.put("latitude",location.getLatitude())
                                .put("longitude",location.getLongitude())
                                .put("hasbearing",location.hasBearing())
                                .put("bearing",location.getBearing()) //bearing in degrees
                                .put("hasspeed",location.hasSpeed())
                                .put("speed",location.getSpeed()) //speed in m/s
                                .put("hasaltitude",location.hasAltitude())
                                .put("altitude",location.getAltitude()) //altitude in m
                                .put("hasaccuracy",location.hasAccuracy())
                                .put("accuracy",location.getAccuracy()) //accuracy in m
                                .put("minutesago",secondsAgo / 60); //age in minutes
                    }

                    if(alarmType.equals(PanicService.AlarmType.ONMYWAYCREATION)){
                        // A rendezvous creation carries the radius, the target point and the
                        // expiry in epoch milliseconds from the rendezvous settings.
                        json.put("omwRadius",PanicService.rendezVousSettingsModel.getOmwRadius())
                            .put("omwLatitude",PanicService.rendezVousSettingsModel.getOmwLatitude())
                            .put("omwLongitude",PanicService.rendezVousSettingsModel.getOmwLongitude())
                            .put("omwExpiration",PanicService.rendezVousSettingsModel.getOmwCalendar().getTimeInMillis());
                    } else if(alarmType.equals(PanicService.AlarmType.ONMYWAYCANCELLATION)){
                        // A cancellation carries the creation code and the proximity state as an
                        // enum ordinal.
                        json.put("omwCreationCode",PanicService.rendezVousSettingsModel.getOmwCreationCode());
                        json.put("omwInProximity",PanicService.statusModel.getInProximity().ordinal());
                    }

                    // Same splice as the coordinate form, with the JSON text in place of
                    // "lat,lon".
                    payload = payload.substring(0, payload.indexOf("{") + 3) + json.toString() + "}";
                }
                // Below, only whether locationString is empty is read. A non-empty string is built
                // only here, where location is set, so the SMS senders get "lat,lon" without
                // reading a null location.
                if (location != null) {
                    long secondsAgo = ((new Date()).getTime() - location.getTime()) / 1000;
                    locationString =
                            (location == null ? PanicService.mainContext.getString(R.string.nogps) : PanicService.mainContext.getString(R.string.accuracy) + " " + location.getAccuracy() + "m ") +
                                    " " +
                                    (location != null && location.hasBearing() ? PanicService.mainContext.getString(R.string.bearing) + " " + location.getBearing() + "°" : "") +
                                    " " +
                                    (location != null && location.hasSpeed() ? PanicService.mainContext.getString(R.string.speed) + " " + location.getSpeed() + "m/s" : "") +
                                    " " +
                                    (location != null && location.hasAltitude() ? PanicService.mainContext.getString(R.string.altitude) + " " + location.getAltitude() + "m" : "") +
                                    " " +
                                    (location == null ? "" : PanicService.mainContext.getString(R.string.gpstime) + " " + secondsAgo / 60 + " " + PanicService.mainContext.getString(R.string.minutesago));
                }
            }

            PanicService.statusModel.setProgress(1);

            // Maps the service alarm type onto the log's type and subtype and marks the entry
            // SENDING; TEST and PERIODIC set no subtype.
            switch (alarmType) {
                case PANIC:
                    logModel.setAlarmType(LogModelAlarm.AlarmType.PANIC);
                    logModel.setSubtype(LogModelAlarm.Subtype.DEFAULT);
                    logModel.setSendState(LogModelAlarm.SendState.SENDING);
                    break;
                case PANICCANCEL:
                    logModel.setAlarmType(LogModelAlarm.AlarmType.PANIC);
                    logModel.setSubtype(LogModelAlarm.Subtype.PANIC_STOP);
                    logModel.setSendState(LogModelAlarm.SendState.SENDING);
                    break;
                case TEST:
                    logModel.setAlarmType(LogModelAlarm.AlarmType.MANUAL_TEST);
                    logModel.setSendState(LogModelAlarm.SendState.SENDING);
                    break;
                case PERIODIC:
                    logModel.setAlarmType(LogModelAlarm.AlarmType.PERIODIC_TEST);
                    logModel.setSendState(LogModelAlarm.SendState.SENDING);
                    break;
                case ONMYWAYCREATION:
                    logModel.setAlarmType(LogModelAlarm.AlarmType.RENDEZVOUS);
                    logModel.setSubtype(LogModelAlarm.Subtype.CREATION);
                    logModel.setSendState(LogModelAlarm.SendState.SENDING);
                    break;
                case ONMYWAYCANCELLATION:
                    logModel.setAlarmType(LogModelAlarm.AlarmType.RENDEZVOUS);
                    logModel.setSubtype(LogModelAlarm.Subtype.CANCELLATION);
                    logModel.setSendState(LogModelAlarm.SendState.SENDING);
                    break;
                case ONMYWAYFOLLOWME:
                    logModel.setAlarmType(LogModelAlarm.AlarmType.RENDEZVOUS);
                    logModel.setSubtype(LogModelAlarm.Subtype.AUTOMATIC_TRACKING);
                    logModel.setSendState(LogModelAlarm.SendState.SENDING);
                    break;
                case CHECKINMISSED:
                    logModel.setAlarmType(LogModelAlarm.AlarmType.RENDEZVOUS);
                    logModel.setSubtype(LogModelAlarm.Subtype.PERIODIC_TEST);
                    logModel.setSendState(LogModelAlarm.SendState.SENDING);
                    break;
                case ROADSIDE:
                    logModel.setAlarmType(LogModelAlarm.AlarmType.ROADSIDE);
                    logModel.setSubtype(LogModelAlarm.Subtype.DEFAULT);
                    logModel.setSendState(LogModelAlarm.SendState.SENDING);
                    break;
                case MEDICAL:
                    logModel.setAlarmType(LogModelAlarm.AlarmType.MEDICAL);
                    logModel.setSubtype(LogModelAlarm.Subtype.DEFAULT);
                    logModel.setSendState(LogModelAlarm.SendState.SENDING);
                    break;
                case FIRE:
                    logModel.setAlarmType(LogModelAlarm.AlarmType.FIRE);
                    logModel.setSubtype(LogModelAlarm.Subtype.DEFAULT);
                    logModel.setSendState(LogModelAlarm.SendState.SENDING);
                    break;
            }

            // Stored once per event. Reading the entry back by its id makes logModel the stored
            // instance, so retries and the final update change that same entry.
            if (createModel) {
                //create log:
                int logId = (int) PanicService.logViewModel.addLogModel(logModel, true);
                logModel = (LogModelAlarm) PanicService.logViewModel.getLogModel(logId, LogViewModel.ALARM);
                try {
                    LogNotifier.notifyLogModel(PanicService.instance,logModel);
                }catch(Exception ex){
                    Log.e("QueueHandler","LogNotifier",ex);
                }
            }

            // With IP as the primary channel, IP is tried first and SMS only when IP did not
            // succeed.
            if (PanicService.generalSettingsModel.getPrimaryComm().equals("IP")) { //SEND IP
                alarm = new AlarmIpSender(payload, "", logModel);
                alarm.send();
                if(alarm.isAlarmCanceled()){
                    // A canceled send clears the models and returns, so the log gets no final
                    // state, the item is not re-queued and no rendezvous follow-up runs; the other
                    // branches do the same.
                    cleanModel();
                    return;
                }
                SendSucceeded = alarm.getAlarmSendState() == AlarmSender.AlarmSendState.SUCCEED;

                //attempt to send SMS alert if primary (IP) was not successful
                if (!SendSucceeded) {
                    AlarmSender smsalarm = new AlarmSmsSender(payload, locationString.isEmpty() ? "" : (location.getLatitude() + "," + location.getLongitude()), logModel);
                    smsalarm.send();
                    if (smsalarm.isAlarmCanceled()) {
                        cleanModel();
                        return;
                    }
                    SendSucceeded = smsalarm.getAlarmSendState() == AlarmSender.AlarmSendState.SUCCEED;
                }
            } else if (PanicService.generalSettingsModel.getPrimaryComm().startsWith("SMS")) { //SEND SMS USING PRIMARY OPTION
                if (PanicService.SMS_ENABLED) {
                    AlarmSender smsalarm = new AlarmSmsSender(payload, locationString.isEmpty() ? "" : (location.getLatitude() + "," + location.getLongitude()), logModel);
                    smsalarm.send();
                    if(smsalarm.isAlarmCanceled()){
                        cleanModel();
                        return;
                    }
                    SendSucceeded = smsalarm.getAlarmSendState() == AlarmSender.AlarmSendState.SUCCEED;
                }

                //attempt to send IP (using non-default method) if SMS was not successful
                if (!SendSucceeded) {
                    alarm = new AlarmIpSender(payload, "", logModel);
                    alarm.send();
                    if(alarm.isAlarmCanceled()){
                        cleanModel();
                        return;
                    }
                    SendSucceeded = alarm.getAlarmSendState() == AlarmSender.AlarmSendState.SUCCEED;
                }

            } else { //SEND USING BOTH SMS AND IP
                //Enforce and ensure PANIC_SMS alarm option on log
                if (logModelSms==null && PanicService.SMS_ENABLED) {
                    logModelSms = new LogModelAlarm();
                    logModelSms.setAlarmType(logModel.getAlarmType());
                    logModelSms.setSubtype(logModel.getSubtype());
                    // The SMS entry ends with subtype PANIC_SMS, replacing the one copied from
                    // logModel.
                    logModelSms.setSubtype(LogModelAlarm.Subtype.PANIC_SMS);
                    int smsLogId = (int) PanicService.logViewModel.addLogModel(logModelSms, true);
                    logModelSms = (LogModelAlarm) PanicService.logViewModel.getLogModel(smsLogId, LogViewModel.ALARM);
                    try {
                        LogNotifier.notifyLogModel(PanicService.instance,logModelSms);
                    }catch(Exception ex){
                        Log.e("QueueHandler","LogNotifier",ex);
                    }
                }

                if (PanicService.SMS_ENABLED) {
                    AlarmSender alarmsms = new AlarmSmsSender(payload, locationString.isEmpty() ? "" : (location.getLatitude() + "," + location.getLongitude()), logModelSms);
                    alarmsms.send();
                    if(alarmsms.isAlarmCanceled()){
                        cleanModel();
                        return;
                    }
                    SendSucceeded = alarmsms.getAlarmSendState() == AlarmSender.AlarmSendState.SUCCEED;
                }

                alarm = new AlarmIpSender(payload, "", logModel);
                alarm.send();
                if(alarm.isAlarmCanceled()){
                    cleanModel();
                    return;
                }
                // IP is sent even after an SMS success; its result matters only when SMS failed or
                // was off.
                if (!SendSucceeded) {
                    SendSucceeded = alarm.getAlarmSendState() == AlarmSender.AlarmSendState.SUCCEED;
                }
            }

            // With no IP address and no SMS phone set, the log fails with NO_DESTINATION.
            // Otherwise an UNRESOLVED IP result picks SUCCEED or FAILED from the overall outcome,
            // and a plain failure fails or retries depending on the type. A success without
            // UNRESOLVED sets no state here.
            if (PanicService.generalSettingsModel.getIp1().equals("") && PanicService.generalSettingsModel.getIp2().equals("") && PanicService.generalSettingsModel.getSMSPhone().equals("")) {
                logModel.setSendState(LogModelAlarm.SendState.FAILED);
                logModel.setDetail(LogModelAlarm.Detail.NO_DESTINATION);
            } else if(alarm!=null && alarm.getAlarmSendState() == AlarmSender.AlarmSendState.UNRESOLVED){
                if (SendSucceeded) {
                    logModel.setSendState(LogModelAlarm.SendState.SUCCEED);
                    logModel.setDetail(LogModelAlarm.Detail.NO_DESTINATION);
                } else {
                    logModel.setSendState(LogModelAlarm.SendState.FAILED);
                    logModel.setDetail(LogModelAlarm.Detail.NO_DESTINATION);
                }
            } else if (!SendSucceeded) {
                // Rendezvous creation, cancellation and manual tests are not retried, because the
                // code below reports their failure at once.
                if(alarmType==PanicService.AlarmType.ONMYWAYCREATION || alarmType==PanicService.AlarmType.ONMYWAYCANCELLATION||alarmType==PanicService.AlarmType.TEST){
                    logModel.setSendState(LogModelAlarm.SendState.FAILED);
                }else {
                    logModel.setSendState(LogModelAlarm.SendState.RETRYING);
                    synchronized (lock) {
                        // Goes to the head so the retry runs before newer items; the spliced
                        // payload is stored, and logModel stays set so the same log entry is
                        // reused.
                        queue.addFirst(new Object[]{payload, alarmType, location});
                    }
                }
            }

            // On success the rendezvous is marked active and saved, and tracking is scheduled; on
            // failure the service is told, and GPS is stopped unless the status model is active.
            if(alarmType==PanicService.AlarmType.ONMYWAYCREATION) {
                if (!SendSucceeded) {
                    if(!PanicService.statusModel.isActive()) {
                        PanicService.instance.StopGpsListener();
                    }
                    PanicService.instance.FailedToCreateOnMyWay();
                } else {
                    PanicService.rendezVousSettingsModel.setOmwActive(true);
                    try {
                        if(PanicService.mainContext instanceof MainActivity) {
                            ((MainActivity) PanicService.mainContext).startOmwProgressTimer();
                        }
                    }catch(Exception ex){
                        Log.e("QueueHandler","LogNotifier",ex);
                    }
                    PanicService.rendezVousSettingsViewModel.addSettings(PanicService.rendezVousSettingsModel);


                    // Follow-me starts five seconds later, on the service's own handler rather
                    // than this class's.
                    PanicService.instance.timerHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            PanicService.instance.OnMyWayFollowMeStart(true);
                        }
                    },5000);
                }
            }

            // A successful cancellation clears the active flag, resets the calendar to now, saves
            // the settings and stops follow-me; a failed one only tells the service.
            if(alarmType==PanicService.AlarmType.ONMYWAYCANCELLATION) {
                if (!SendSucceeded) {
                    PanicService.instance.FailedToCancelOnMyWay();
                } else {
                    if(!PanicService.statusModel.isActive()) {
                        PanicService.instance.StopGpsListener();
                    }
                    PanicService.rendezVousSettingsModel.setOmwActive(false);
                    PanicService.rendezVousSettingsModel.setOmwCalendar(Calendar.getInstance());
                    PanicService.rendezVousSettingsViewModel.addSettings(PanicService.rendezVousSettingsModel);
                    PanicService.instance.OnMyWayFollowMeStop();
                }
            }

            // Status and log are saved after every completed attempt, whatever the outcome, so the
            // stored entry shows RETRYING while a retry is pending.
            PanicService.statusViewModel.setSettings(PanicService.statusModel);
            PanicService.logViewModel.updateLogModel(logModel);

            try {
                LogNotifier.notifyLogModel(PanicService.instance,logModel);
            }catch(Exception ex){
                Log.e("QueueHandler","LogNotifier",ex);
            }

            // Other states, such as RETRYING, keep logModel and logModelSms for the next attempt.
            if(logModel.getSendState()== LogModelAlarm.SendState.SUCCEED || logModel.getSendState()== LogModelAlarm.SendState.FAILED) {
                cleanModel();
            }

        } catch (Exception ex) {
            ex.printStackTrace();
            // The item is dropped, and its log entry with it: the next event gets its own.
            cleanModel();
        }
    }

    /**
     * Clearing both makes the next SendEvent create fresh log entries instead of updating the old
     * ones.
     */
    private void cleanModel(){
        logModel=null;
        logModelSms=null;
    }

}
