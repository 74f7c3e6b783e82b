/*
 * Sends friend alerts by SMS in one of two ways, chosen in addSMSToSend: automatically, one
 * message at a time through SmsManager, or by collecting contacts and opening the SMS app once
 * with all of them. The automatic path shares a queue and a started flag under one static lock.
 * queueSMSToSend starts a worker thread if none is running, and sendSms sends the queue's head.
 * The broadcast receiver then removes that head when the send result arrives and either starts the
 * next worker or clears the flag. The collecting path stores messages until sendIntent is called.
 */
package com.zenraren.aps.friends.helper;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.provider.Telephony;
import android.telephony.SmsManager;

import com.zenraren.aps.panic.service.PanicService;

import java.util.ArrayList;
import java.util.PriorityQueue;
import java.util.Queue;

public class SmsSender {

    /**
     * Guards the queue and senderStarted across caller threads, worker threads and the receiver.
     */
    private static final Object lock = new Object();
    private static SmsSender smsSender;
    private Queue<FriendMessage> friendMessageQueue = new PriorityQueue<FriendMessage>();
    /**
     * True from the first queued message until the receiver finds the queue empty, so a new worker
     * starts only when none is running.
     */
    private boolean senderStarted = false;
    private SmsManager smsManager;
    private BroadcastReceiver broadcastReceiverSMSDelivered;
    private ArrayList<FriendMessage> friendMessagesForIntent = new ArrayList<>();

    private SmsSender() {
        this.smsManager = SmsManager.getDefault();

        this.broadcastReceiverSMSDelivered = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                synchronized (lock) {
                    // Each sendSms registers this receiver for its one report.
                    PanicService.instance.unregisterReceiver(this);
                    switch (getResultCode()) {
                        case Activity.RESULT_OK:
                            // The broadcast's result code decides the flag: RESULT_OK marks the
                            // removed head as sent, and any other code marks it as failed.
                            friendMessageQueue.remove().setSuccess(true);
                            break;
                        default:
                            friendMessageQueue.remove().setSuccess(false);
                            break;
                    }
                    if (friendMessageQueue.size() != 0) {
                        // The next send waits 3 s, so it runs off the main thread, as the first one.
                        startSending();
                    } else {
                        senderStarted = false;
                    }
                }
            }
        };
    }

    /**
     * Creates the single instance on the first call and returns that same instance afterwards.
     */
    public static SmsSender getInstance() {
        if (smsSender == null) {
            smsSender = new SmsSender();
        }
        return smsSender;
    }

    public void addSmsToIntent(FriendMessage friendMessage){
        this.friendMessagesForIntent.add(friendMessage);
    }

    /**
     * Marks every collected message successful as soon as the app is opened, before the user has
     * sent anything, and uses the first message's text and location for all recipients. With three
     * contacts A, B and C the recipient string becomes A; B; C.
     */
    public void sendIntent() {
        // Open the SMS app with all collected recipients at once
        if (this.friendMessagesForIntent.size() > 0) {
            String friendsNumberList = "";
            for (int i = 0; i < this.friendMessagesForIntent.size(); i++) {
                friendsNumberList = friendsNumberList.concat(this.friendMessagesForIntent.get(i).getContact());
                if (i != this.friendMessagesForIntent.size() - 1) {
                    friendsNumberList = friendsNumberList.concat("; ");
                }
                this.friendMessagesForIntent.get(i).setSuccess(true);
            }

            FriendMessage firstFriendMessage = this.friendMessagesForIntent.get(0);
            String messageBody = firstFriendMessage.getMessage() + "\nhttp://maps.google.com/maps/dir//" + firstFriendMessage.getLocation().getLatitude() + "," + firstFriendMessage.getLocation().getLongitude() + "/" +
                    "@" + firstFriendMessage.getLocation().getLatitude() + "," + firstFriendMessage.getLocation().getLongitude() + ",17z";

            // From KitKat on, the intent is aimed at the default SMS app when one is reported;
            // older versions use a view intent with an address extra.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                String defaultSmsApp = Telephony.Sms.getDefaultSmsPackage(PanicService.mainContext.getApplicationContext());
                Intent sms_intent = new Intent(Intent.ACTION_SENDTO);
                sms_intent.setData(Uri.parse("smsto:" + friendsNumberList));
                sms_intent.putExtra("sms_body", messageBody);
                sms_intent.putExtra("exit_on_sent", true);
                if (defaultSmsApp != null) {
                    sms_intent.setPackage(defaultSmsApp);
                }

                PanicService.mainContext.startActivity(sms_intent);
            } else {
                Intent smsIntent = new Intent(Intent.ACTION_VIEW);
                smsIntent.putExtra("address", friendsNumberList);
                smsIntent.putExtra("sms_body", messageBody);
                smsIntent.putExtra("exit_on_sent", true);
                smsIntent.setType("vnd.android-dir/mms-sms");
                PanicService.mainContext.startActivity(smsIntent);
            }
            // The list is emptied only after the activity has been started, so the next batch
            // starts from an empty list.
            this.friendMessagesForIntent.clear();
        }
    }

    /**
     * Adding to the queue and checking the flag happen together under the lock, so a message
     * queued while the receiver is clearing the flag still gets a worker.
     */
    public void queueSMSToSend(final FriendMessage friendMessage) {
        synchronized (lock) {
            friendMessageQueue.add(friendMessage);
            if (!senderStarted) {
                senderStarted = true;

                startSending();
            }
        }
    }

    private void startSending() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                sendSms();
            }
        }).start();
    }

    /**
     * With SMS_ENABLED false nothing is sent here; messages wait in the list until sendIntent
     * opens the SMS app.
     */
    public void addSMSToSend(final FriendMessage friendMessage) {
        if (PanicService.SMS_ENABLED) {
            queueSMSToSend(friendMessage);
        } else {
            addSmsToIntent(friendMessage);
        }
    }

    /**
     * Holds the lock for the whole send and the 3 s sleep. The receiver needs the same lock, so it
     * cannot handle the result until the sleep ends.
     */
    private void sendSms() {
        synchronized (lock) {
            PendingIntent sentPI = PendingIntent.getBroadcast(PanicService.instance, 0, new Intent("DELIVERED"), 0);
            // ---when the SMS has been delivered---
            PanicService.instance.registerReceiver(this.broadcastReceiverSMSDelivered, new IntentFilter("DELIVERED"));

            // peek leaves the message in the queue; the receiver removes it once the result
            // arrives.
            FriendMessage friendMessage = friendMessageQueue.peek();
            String messageBody = friendMessage.getMessage() + "\nhttp://maps.google.com/maps/dir//" + friendMessage.getLocation().getLatitude() + "," + friendMessage.getLocation().getLongitude() + "/" +
                    "@" + friendMessage.getLocation().getLatitude() + "," + friendMessage.getLocation().getLongitude() + ",17z";
            // A text longer than one SMS goes in parts; the last part's report moves the queue on.
            ArrayList<String> parts = smsManager.divideMessage(messageBody);
            ArrayList<PendingIntent> sentIntents = new ArrayList<>();
            for (int i = 0; i < parts.size(); i++) {
                // The other parts get null and produce no broadcast; a two-part text yields
                // sentIntents of null and then sentPI.
                sentIntents.add(i == parts.size() - 1 ? sentPI : null);
            }
            smsManager.sendMultipartTextMessage(friendMessage.getContact(), null, parts, sentIntents, null);

            try {
                Thread.sleep(3000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }
}
