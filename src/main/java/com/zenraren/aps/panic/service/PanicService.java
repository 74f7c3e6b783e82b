/*
 * A foreground Android service that runs the panic, On My Way and custom alarm features. It builds
 * alarm message strings from the settings models, arms AlarmManager broadcasts that its own inner
 * receivers handle, and hands each alarm to a QueueHandler as an entry of text, AlarmType and
 * location. onStartCommand starts WorkToDo on a new thread, and WorkToDo's initialized guard makes
 * the receiver and PendingIntent setup and the first LoadSettings happen once; onDestroy undoes
 * that setup. Most state is static and shared with the UI through the view models, with instance
 * pointing at the live service. Location comes from FusedLocationHelper in one of three modes, and
 * a license check on its own thread gates PanicClick.
 */
package com.zenraren.aps.panic.service;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.arch.lifecycle.ViewModelProviders;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.NotificationCompat;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.zenraren.aps.ApsApplication;
import com.zenraren.aps.MainActivity;
import com.zenraren.aps.MainFragment;
import com.zenraren.aps.R;
import com.zenraren.aps.friends.helper.EmailSender;
import com.zenraren.aps.friends.helper.SmsSender;
import com.zenraren.aps.friends.viewModel.FriendViewModel;
import com.zenraren.aps.helper.alarm.QueueHandler;
import com.zenraren.aps.helper.expiration.ExpirationChecker;
import com.zenraren.aps.helper.expiration.ExpirationManager;
import com.zenraren.aps.helper.hardware.BatteryLevelReceiver;
import com.zenraren.aps.helper.hardware.PowerButtonTrigger;
import com.zenraren.aps.helper.location.FusedLocationHelper;
import com.zenraren.aps.helper.service.ServiceNotificationCreator;
import com.zenraren.aps.logs.helper.LogNotifier;
import com.zenraren.aps.logs.model.LogModelExpiration;
import com.zenraren.aps.logs.viewModel.LogViewModel;
import com.zenraren.aps.onMyWay.fragment.OmwDialog;
import com.zenraren.aps.onMyWay.model.RendezVousSettingsModel;
import com.zenraren.aps.onMyWay.viewModel.RendezVousSettingsViewModel;
import com.zenraren.aps.panic.model.PanicSettingsModel;
import com.zenraren.aps.panic.viewModel.PanicSettingsViewModel;
import com.zenraren.aps.settings.model.AlarmModel;
import com.zenraren.aps.settings.model.EmailSettingsModel;
import com.zenraren.aps.settings.model.GeneralSettingsModel;
import com.zenraren.aps.settings.model.StatusModel;
import com.zenraren.aps.settings.viewModel.EmailSettingsViewModel;
import com.zenraren.aps.settings.viewModel.GeneralSettingsViewModel;
import com.zenraren.aps.settings.viewModel.StatusViewModel;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

public class PanicService extends Service {
    /**
     * Evaluated once when the class loads, so a later change in the application's SMS state is not
     * seen here.
     */
    public static final boolean SMS_ENABLED = ApsApplication.hasSMSActive();
    /**
     * Set in onCreate; createSignalIntent uses it as the context for every PendingIntent, so
     * onCreate must have run before WorkToDo.
     */
    public static PanicService instance;
    /**
     * Filled by LoadSettings from the phone's line number or device id and compared with the phone
     * lock setting; "Unknown" after a failed lookup, which makes the next LoadSettings try again.
     */
    public static String id;
    /**
     * 0 means not set up, 1 means WorkToDo is registering receivers, 2 means setup finished;
     * onDestroy only releases resources at 2 and then returns it to 0.
     */
    public static short initialized = 0;
    public static EmailSender emailSender;
    /**
     * Falls back to the application context in StartServiceInForeground. When it is a
     * MainActivity, verifyInstantiationViewModel takes the view models from that activity and
     * LockPhone casts to it; the custom alarm dialog and the phone lock notification also read
     * strings through it.
     */
    public static Context mainContext;

    public static GeneralSettingsModel generalSettingsModel;
    public static GeneralSettingsViewModel generalSettingsViewModel;

    public static PanicSettingsModel panicSettingsModel;
    public static PanicSettingsViewModel panicSettingsViewModel;

    public static RendezVousSettingsModel rendezVousSettingsModel;
    public static RendezVousSettingsViewModel rendezVousSettingsViewModel;

    public static EmailSettingsViewModel emailSettingsViewModel;

    public static StatusViewModel statusViewModel;
    public static LogViewModel logViewModel;
    public static FriendViewModel friendViewModel;



    /**
     * Process-wide singletons shared with the UI; PanicClick, the receivers and SetProximity
     * change statusModel and then push it through statusViewModel.
     */
    public static StatusModel statusModel = StatusModel.getInstance();
    public static AlarmModel alarmModel = AlarmModel.getInstance();


    private OmwFollowMeSignal omwFollowMeSignal;
    /**
     * Obtained in WorkToDo; every method and receiver that arms or cancels an alarm assumes
     * WorkToDo has already run.
     */
    private AlarmManager mgr;
    private PendingIntent piPanicSignal;
    private PendingIntent piVibrate;
    private PendingIntent piOmwFollowMe;

    private PendingIntent piOmwExpiration;
    private OmwExpirationSignal omwExpirationSignal;

    private PendingIntent piPanicAutoTest;
    private PanicAutoTestSignal panicAutoTestSignal;

    private OmwCheckInSignal omwCheckInSignal;
    private PendingIntent piOmwCheckIn;

    private OmwCheckInFailedSignal omwCheckInFailedSignal;
    private PendingIntent piOmwCheckInFailed;
    private AlertDialog checkInDialog;

    private VibrateSignal vibrateSignal;
    private Vibrator vibrator;

    /**
     * Wall-clock time when panic was switched on; PanicSignal sets it back to 0 as soon as the
     * first PANIC entry is queued.
     */
    public static long panicStartedTimeMillis = 0;
    /**
     * Nonzero while a follow-me session runs: OnMyWayFollowMeStart sets it only when it is 0, and
     * OnMyWayFollowMeStop clears it.
     */
    public static long omwStartedTimeMillis = 0;

    Binder binder;

    /**
     * Created together with the service object, so its runnables run on the main thread; WorkToDo
     * and LoadSettings post here when they need that thread.
     */
    public Handler timerHandler = new Handler();
    /**
     * True once a PANIC entry has been queued during the current activation; PanicClick queues a
     * PANICCANCEL on deactivation only in that case.
     */
    private boolean sentPanic = false;
    private PowerButtonTrigger trigger;
    private BatteryLevelReceiver batteryLevelReceiver;
    private PanicSignal panicSignal;
    private MediaPlayer mp;
    /**
     * Every alarm goes through this queue as an Object[] of message text, AlarmType and Location,
     * the last being null for periodic tests.
     */
    private QueueHandler queue = new QueueHandler();
    /**
     * Autotest period in milliseconds, from a setting in minutes: 30 gives 1,800,000.
     */
    private int atTimerDelay;
    /**
     * Delay in milliseconds between the panic click and the first PANIC, from a setting in
     * seconds; the user can cancel during this window.
     */
    private int cancelTimerDelay;
    /**
     * Interval between repeated PANIC entries in milliseconds; it stays at 0 until a positive
     * panic delay is loaded, and PanicSignal repeats only when it is at least 5000.
     */
    private int panicTimerDelay;

    private FusedLocationHelper fusedLocationHelper;

    /**
     * Current GPS mode (0 off, 1 balanced, 2 high accuracy, 3 one-shot); 3 is held until
     * restartGpsListener clears it, so StopGpsListener cannot end a pending one-shot request.
     */
    private int speedUpdate;

    /**
     * Set on each start command and never cleared in this class.
     */
    public static boolean serviceStarted;



    /**
     * Last best location found.
     */
    private Location bestLocation;

    /**
     * One-shot callbacks waiting for a single location; updateCallback calls each once and removes
     * it.
     */
    private ArrayList<LocationCallback> locationCallbacks;

    /**
     * Accuracy threshold in meters that a new location must beat to serve the waiting callbacks;
     * registerLocationCallBack's timers relax it from 20 to 30 and then 50, and updateCallback
     * sets it back to 20.
     */
    private int locationPrecision = 20;
    // Kept as a single boxed object: the Handler matches tokens by identity.
    final Integer locationToken = 1234;

    /**
     * Key of the extra that carries signalToken in every alarm intent.
     */
    private static final String SIGNAL_TOKEN_EXTRA = "signalToken";
    // Attached to the alarm intents so the receivers only act on signals scheduled by this service.
    private final String signalToken = UUID.randomUUID().toString();

    /**
     * Builds the broadcast PendingIntent for one action with request code 0 and
     * FLAG_UPDATE_CURRENT, so each action maps to one PendingIntent whose token extra is
     * refreshed. Because AlarmManager replaces an alarm set with the same PendingIntent, arming
     * one signal again moves it instead of adding a second.
     */
    private PendingIntent createSignalIntent(String action) {
        Intent intent = new Intent(action);
        intent.putExtra(SIGNAL_TOKEN_EXTRA, signalToken);
        return PendingIntent.getBroadcast(instance, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Rejects a null intent and any broadcast whose token differs, such as one sent to the same
     * action by other code or one armed by an earlier service object with another random UUID.
     */
    private boolean isOwnSignal(Intent intent) {
        return intent != null && signalToken.equals(intent.getStringExtra(SIGNAL_TOKEN_EXTRA));
    }


    /**
     * Restarts the Alarm to call the OmwExpirationSignal
     */
    public void restartOmwExpirationSignal() {
        // Cancels the pending expiration and fires it at the current elapsed time, so
        // OmwExpirationSignal runs at once and, if On My Way is active, ends it and may start
        // panic.
        mgr.cancel(piOmwExpiration);
        mgr.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime(), piOmwExpiration);

    }


    /**
     * Location callback for local use.
     */
    private LocationCallback locationCallback;


    /**
     * Builds the location plumbing, publishes instance, loads the view models and starts a license
     * check; the receivers and alarms are only set up later by WorkToDo.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        locationCallbacks = new ArrayList<>();

        // Handles each location the helper delivers while updates are on.
        locationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                if (locationResult == null) {
                    return;
                }
                // Every delivered location replaces bestLocation, even a less accurate one, and
                // proximity to the destination is recomputed from it.
                for (Location location : locationResult.getLocations()) {
                    bestLocation = location;
                    SetProximity();

                    // Waiting one-shot callbacks get this location only when its accuracy beats
                    // the threshold: with 25 m, a callback is not served at 20 but is served once
                    // the threshold becomes 30 after ten seconds.
                    if (!locationCallbacks.isEmpty() &&
                            location.getAccuracy() < locationPrecision) {
                        updateCallback(location);
                    }
                }
            }
        };

        // Updates are not started here; StartGpsListener replaces this request with the mode it is
        // asked for and starts them.
        fusedLocationHelper = new FusedLocationHelper(this,
                LocationRequest.PRIORITY_HIGH_ACCURACY,
                1,
                locationCallback);




        // Must precede WorkToDo, whose createSignalIntent calls use instance as their context, and
        // the receivers that call PanicService.instance.
        PanicService.instance = this;
        smsSender = SmsSender.getInstance();
        // Fills the static view models and settings models that are not yet set;
        // emailSettingsViewModel must be non-null for the next line.
        verifyInstantiationViewModel();

        EmailSettingsModel emailSettingsModel = emailSettingsViewModel.getSettingsValue();

        emailSender = new EmailSender(emailSettingsModel);

        // The sending flag is cleared and the general settings are stored again through their view
        // model.
        generalSettingsModel.setCurrentlySending(false);
        generalSettingsViewModel.addSettings(generalSettingsModel);
        // No object waits on this check and showNotExpired is true, so its result is only logged
        // and notified, subject to the lifetime rule in ExpirationCheckerService.
        startExpirationCheckerService(null, true);
    }

    /**
     * Every start command goes foreground and calls DoWork; repeated starts do not repeat the
     * setup because WorkToDo returns when initialized is not 0. START_STICKY asks the system to
     * recreate the service after it is killed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        serviceStarted = true;
        StartServiceInForeground();
        DoWork();
        return START_STICKY;
    }

    /**
     * Sets mainContext when nothing else has, before WorkToDo's LoadSettings reads strings through
     * it, and shows the service notification.
     */
    void StartServiceInForeground() {
        if (mainContext == null) {
            mainContext = getApplicationContext();
        }
        startForeground(ServiceNotificationCreator.getServiceNotificationId(),
                ServiceNotificationCreator.getServiceNotification(this));
    }

    @Override
    public void onDestroy() {
        // What WorkToDo set up is released, and initialized goes back to 0 so that the next
        // start of the service sets it up again.
        if (initialized == 2) {
            // Guarded by initialized == 2 because unregisterReceiver throws
            // IllegalArgumentException for a receiver that was never registered.
            for (BroadcastReceiver receiver : new BroadcastReceiver[]{trigger, batteryLevelReceiver, panicSignal,
                    omwFollowMeSignal, omwExpirationSignal, panicAutoTestSignal, omwCheckInSignal,
                    omwCheckInFailedSignal, vibrateSignal}) {
                unregisterReceiver(receiver);
            }
            fusedLocationHelper.stopLocationUpdates();
            if (mp != null) {
                mp.release();
            }
            initialized = 0;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A new binder wraps this service on every bind.
        binder = new PanicServiceBinder(this);
        return binder;
    }



    /**
     * Starts a new thread on each call; WorkToDo itself returns at once when setup has already
     * begun.
     */
    public void DoWork() {
        Thread thread = new Thread(new WorkToDo());
        thread.start();
    }

    public Vibrator getVibrator() {
        return vibrator;
    }

    /**
     * Resolves the device id, rebuilds all alarm message strings, converts the delays to
     * milliseconds, applies the phone lock and re-arms the autotest alarm. When the id is
     * unresolved and no phone permission is granted it returns at the top, so none of the rest
     * runs and the vibrator stays null.
     */
    public void LoadSettings() {
        try {
            // The id is only looked up while unresolved; any of the three phone permissions is
            // enough to try.
            if (id == null || id.equals("Unknown")) {
                if (ActivityCompat.checkSelfPermission(this,
                        android.Manifest.permission.READ_SMS) == PackageManager.PERMISSION_GRANTED ||
                        ActivityCompat.checkSelfPermission(this,
                        android.Manifest.permission.READ_PHONE_NUMBERS) == PackageManager.PERMISSION_GRANTED ||
                        ActivityCompat.checkSelfPermission(this,
                        android.Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {

                    TelephonyManager tMgr = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
                    if ((tMgr != null) && (tMgr.getLine1Number() != null)) {
                        // Plus signs are removed: "+123" gives "123". A missing or empty line
                        // number falls back to the device id below.
                        id = tMgr.getLine1Number().replaceAll("\\+", "");
                    }
                    // The device id is used when there is no line number or it came back empty.
                    if ((tMgr != null) && (id == null || id.equals("")) && (tMgr.getDeviceId() != null)) {
                        id = tMgr.getDeviceId();
                    }

                } else {
                    return;
                }
            }
        } catch (Exception ex) {
            // Any exception during the lookup, such as a SecurityException, sets "Unknown", and
            // the rest of the method still runs.
            id = "Unknown";
        }

        // Makes sure the settings models read below are loaded.
        verifyInstantiationViewModel();

        // A panic code shorter than 4 characters selects a short format of receiver and line
        // joined, then account, then code. Only the account text before the first space is used:
        // receiver "R1", line "L2", account "1234 Home" and code "120" give "R1L2 1234 120 {|M}".
        // The test string takes the panic code with its first character replaced by T, so "120"
        // gives "T20", and it ignores the test code setting.
        if (panicSettingsModel.getPanicCode().length() < 4) {

            alarmModel.setAlarm(String.format("%s%s %s %s {|M}", generalSettingsModel.getReceiver(),
                    generalSettingsModel.getLine(), generalSettingsModel.getAccountValue().split(" ")[0], panicSettingsModel.getPanicCode()));

            alarmModel.setAlarmAt(String.format("%s%s %s %s {|M}", generalSettingsModel.getReceiver(),
                    generalSettingsModel.getLine(), generalSettingsModel.getAccountValue().split(" ")[0], panicSettingsModel.getAutotestCode()));

            alarmModel.setAlarmTest(String.format("%s%s %s %s {|M}", generalSettingsModel.getReceiver(),
                    generalSettingsModel.getLine(), generalSettingsModel.getAccountValue().split(" ")[0], "T" + panicSettingsModel.getPanicCode().substring(1)));
        } else {

            // Codes of 4 or more characters use the bracketed format that also carries the
            // partition; autotest and test then use their own codes.
            alarmModel.setAlarm(String.format("%s%s [#%s|Nri%s/%s] {|M}", generalSettingsModel.getReceiver(), generalSettingsModel.getLine(),
                    generalSettingsModel.getAccountValue().split(" ")[0], generalSettingsModel.getPartition(), panicSettingsModel.getPanicCode()));
            alarmModel.setAlarmAt(String.format("%s%s [#%s|Nri%s/%s] {|M}", generalSettingsModel.getReceiver(), generalSettingsModel.getLine(),
                    generalSettingsModel.getAccountValue().split(" ")[0], generalSettingsModel.getPartition(), panicSettingsModel.getAutotestCode()));
            alarmModel.setAlarmTest(String.format("%s%s [#%s|Nri%s/%s] {|M}", generalSettingsModel.getReceiver(), generalSettingsModel.getLine(),
                    generalSettingsModel.getAccountValue().split(" ")[0], generalSettingsModel.getPartition(), panicSettingsModel.getTestCode()));
        }

        // The remaining strings always use the bracketed format; the four On My Way strings end in
        // {|O} and the others in {|M}.
        alarmModel.setAlarmCancel(String.format("%s%s [#%s|Nri%s/%s] {|M}", generalSettingsModel.getReceiver(), generalSettingsModel.getLine(),
                generalSettingsModel.getAccountValue().split(" ")[0], generalSettingsModel.getPartition(), panicSettingsModel.getCancelCode()));

        // On My Way creation, cancellation, follow-me and check-in strings take their codes from
        // the rendezvous settings.
        alarmModel.setAlarmOmwCreation(String.format("%s%s [#%s|Nri%s/%s] {|O}", generalSettingsModel.getReceiver(), generalSettingsModel.getLine(),
                generalSettingsModel.getAccountValue().split(" ")[0], generalSettingsModel.getPartition(), rendezVousSettingsModel.getOmwCreationCode()));

        alarmModel.setAlarmOmwCancellation(String.format("%s%s [#%s|Nri%s/%s] {|O}", generalSettingsModel.getReceiver(), generalSettingsModel.getLine(),
                generalSettingsModel.getAccountValue().split(" ")[0], generalSettingsModel.getPartition(), rendezVousSettingsModel.getOmwCancellationCode()));

        alarmModel.setAlarmOmwFollowMe(String.format("%s%s [#%s|Nri%s/%s] {|O}", generalSettingsModel.getReceiver(), generalSettingsModel.getLine(),
                generalSettingsModel.getAccountValue().split(" ")[0], generalSettingsModel.getPartition(), rendezVousSettingsModel.getOmwFollowMeCode()));

        alarmModel.setAlarmOmwCheckIn(String.format("%s%s [#%s|Nri%s/%s] {|O}", generalSettingsModel.getReceiver(), generalSettingsModel.getLine(),
                generalSettingsModel.getAccountValue().split(" ")[0], generalSettingsModel.getPartition(), rendezVousSettingsModel.getOmwCheckInCode()));

        alarmModel.setAlarmRoadside(String.format("%s%s [#%s|Nri%s/%s] {|M}", generalSettingsModel.getReceiver(), generalSettingsModel.getLine(),
                generalSettingsModel.getAccountValue().split(" ")[0], generalSettingsModel.getPartition(), panicSettingsModel.getRoadsideCode()));

        alarmModel.setAlarmMedical(String.format("%s%s [#%s|Nri%s/%s] {|M}", generalSettingsModel.getReceiver(), generalSettingsModel.getLine(),
                generalSettingsModel.getAccountValue().split(" ")[0], generalSettingsModel.getPartition(), panicSettingsModel.getMedicalCode()));

        alarmModel.setAlarmFire(String.format("%s%s [#%s|Nri%s/%s] {|M}", generalSettingsModel.getReceiver(), generalSettingsModel.getLine(),
                generalSettingsModel.getAccountValue().split(" ")[0], generalSettingsModel.getPartition(), panicSettingsModel.getFireCode()));




        // Seconds become milliseconds, and the GPS interval is half the panic delay from 30 s up,
        // otherwise 15 s: 60 s gives 60000 and an interval of 30000, 20 s gives 20000 and 15000. A
        // delay of 0 or less leaves both values as they were.
        if (panicSettingsModel.getPanicDelay() > 0) {
            panicTimerDelay = panicSettingsModel.getPanicDelay() * 1000;
            if (panicTimerDelay >= 30000) {
                statusModel.setGpsInterval(panicTimerDelay / 2);
            } else {
                statusModel.setGpsInterval(15000);
            }
        }

        // Minutes to milliseconds for the autotest period, and seconds to milliseconds for the
        // start delay below.
        atTimerDelay = panicSettingsModel.getAutotestDelay() * 60000;
        cancelTimerDelay = panicSettingsModel.getStartDelay() * 1000;

        // A non-empty phone lock that differs from this device's id clears both IP addresses and
        // the SMS number in the in-memory model, which this method does not store, and warns with
        // a toast and a notification.
        if (!generalSettingsModel.getPhoneLock().equals("") && !generalSettingsModel.getPhoneLock().equals(id)) {
            generalSettingsModel.setIp1("");
            generalSettingsModel.setIp2("");
            generalSettingsModel.setSMSPhone("");
            // LoadSettings also runs on WorkToDo's thread, which has no looper for a toast.
            timerHandler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(PanicService.this, R.string.phonelock, Toast.LENGTH_LONG).show();
                }
            });
            // Notification id 0 with a tap that opens MainActivity; a later notify with the same
            // id replaces it.
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            Intent intent = new Intent(this, MainActivity.class);
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, 0);
            Notification notification = new NotificationCompat.Builder(this)
                    .setSmallIcon(R.drawable.icon)
                    .setContentIntent(pendingIntent)
                    .setContentTitle(mainContext.getString(R.string.invaliddevice) + " "
                            + mainContext.getString(R.string.panicdisabled)).build();
            manager.notify(0, notification);
        }

        // Re-arms the autotest alarm with the current period, cancelling first so a changed delay
        // replaces the old schedule.
        try {
            if (atTimerDelay > 0) {
                if (mgr == null) {
                    mgr = (AlarmManager) getSystemService(ALARM_SERVICE);
                }
                // piPanicAutoTest exists only after WorkToDo created it, which WorkToDo does
                // before calling this method.
                if (mgr != null && piPanicAutoTest != null) {
                    mgr.cancel(piPanicAutoTest);

                    // setExact fires once, so PanicAutoTestSignal arms the next run itself; before
                    // KitKat a repeating alarm is used instead.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        mgr.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                                SystemClock.elapsedRealtime() + atTimerDelay,
                                piPanicAutoTest);
                    } else {
                        mgr.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                                SystemClock.elapsedRealtime() + atTimerDelay,
                                atTimerDelay,
                                piPanicAutoTest);
                    }
                }
            }
        } catch (Exception ex) {
            // A failure here is only logged; the rest of the settings still load.
            Log.w("Loadsettings", ex);
        }

        // Only reached when the early permission return above is not taken.
        if (vibrator == null) {
            vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        }

        // Pushes the new GPS interval and any other status change to observers.
        if (statusViewModel != null) {
            statusViewModel.setSettings(statusModel);
        }
    }


    /**
     * Does the one-time setup on a background thread: registers the screen, battery and
     * nine-signal receivers, builds the matching PendingIntents, gets the AlarmManager and loads
     * the settings.
     */
    private class WorkToDo implements Runnable {

        public void run() {
            // Check and claim happen under the class lock, so if two threads start setup only one
            // passes; the value 1 keeps others out while it runs.
            synchronized (PanicService.class) {
                if (initialized != 0) {
                    return;
                }
                initialized = 1;
            }
            // Sound played by PanicClick when the play sound setting is on; onDestroy releases it.
            mp = MediaPlayer.create(getApplicationContext(), R.raw.panic);

            // Screen on and off broadcasts only reach receivers registered at runtime, so
            // PowerButtonTrigger is registered here.
            IntentFilter intentFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
            intentFilter.addAction(Intent.ACTION_SCREEN_OFF);

            trigger = new PowerButtonTrigger();

            registerReceiver(trigger, intentFilter);

            // Low and okay battery broadcasts go to BatteryLevelReceiver.
            IntentFilter batteryFilter = new IntentFilter(Intent.ACTION_BATTERY_LOW);
            batteryFilter.addAction(Intent.ACTION_BATTERY_OKAY);
            batteryLevelReceiver = new BatteryLevelReceiver();
            registerReceiver(batteryLevelReceiver, batteryFilter);

            // Each signal receiver is registered for one action and paired with a PendingIntent
            // for the same action, so the two strings must stay identical. Receivers registered
            // without a handler run on the main thread even though this runs on a background
            // thread.
            panicSignal = new PanicSignal();
            registerReceiver(panicSignal, new IntentFilter("com.zenraren.PanicSignal"));

            piPanicSignal = createSignalIntent("com.zenraren.PanicSignal");

            omwFollowMeSignal = new OmwFollowMeSignal();
            registerReceiver(omwFollowMeSignal, new IntentFilter("com.zenraren.omwFollowMeSignal"));

            piOmwFollowMe = createSignalIntent("com.zenraren.omwFollowMeSignal");

            omwExpirationSignal = new OmwExpirationSignal();
            registerReceiver(omwExpirationSignal, new IntentFilter("com.zenraren.omwExpiration"));

            piOmwExpiration = createSignalIntent("com.zenraren.omwExpiration");

            panicAutoTestSignal = new PanicAutoTestSignal();
            registerReceiver(panicAutoTestSignal, new IntentFilter("com.zenraren.panicAutoTest"));

            piPanicAutoTest = createSignalIntent("com.zenraren.panicAutoTest");

            omwCheckInSignal = new OmwCheckInSignal();
            registerReceiver(omwCheckInSignal, new IntentFilter("com.zenraren.omwCheckIn"));

            piOmwCheckIn = createSignalIntent("com.zenraren.omwCheckIn");

            omwCheckInFailedSignal = new OmwCheckInFailedSignal();
            registerReceiver(omwCheckInFailedSignal, new IntentFilter("com.zenraren.omwCheckInFailed"));

            piOmwCheckInFailed = createSignalIntent("com.zenraren.omwCheckInFailed");

            vibrateSignal = new VibrateSignal();
            registerReceiver(vibrateSignal, new IntentFilter("com.zenraren.omwVibratePhone"));

            piVibrate = createSignalIntent("com.zenraren.omwVibratePhone");

            // Obtained before LoadSettings because that method arms the autotest alarm.
            mgr = (AlarmManager) (PanicService.this.getSystemService(ALARM_SERVICE));

            // Runs after all PendingIntents exist, since LoadSettings arms piPanicAutoTest.
            LoadSettings();

            // Marks setup as complete so onDestroy releases it.
            initialized = 2;

        }
    }

    public void clearQueue() {
        queue.clear();
    }

    /**
     * Arms the autotest without cancelling first; since it uses the same PendingIntent, it
     * replaces any earlier autotest alarm.
     */
    public void StartAutoTestTimer() {
        if (atTimerDelay > 0) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                mgr.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + atTimerDelay, piPanicAutoTest);
            } else {
                mgr.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + atTimerDelay, atTimerDelay, piPanicAutoTest);
            }
        }
    }

    /**
     * Cancels only the autotest alarm; mgr is null before WorkToDo runs.
     */
    public void StopAutoTestTimer() {
        if (mgr != null) {
            mgr.cancel(piPanicAutoTest);
        }

    }

    /**
     * Fires PanicSignal right away; PanicClick posts it after the start delay, which is what makes
     * that delay a cancel window.
     */
    Runnable cancelTimer = new Runnable() {
        @Override
        public void run() {
            // Before KitKat the alarm repeats every panicTimerDelay ms; from KitKat PanicSignal
            // re-arms it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                mgr.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime(), piPanicSignal);
            } else {
                mgr.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime(), panicTimerDelay, piPanicSignal);
            }
        }
    };

    /**
     * Queues a test entry with bestLocation as it is at that moment, which is null if no location
     * has arrived yet.
     */
    Runnable testTimer = new Runnable() {
        @Override
        public void run() {
            queue.queue(new Object[]{alarmModel.getAlarmTest(), AlarmType.TEST, bestLocation});
        }
    };

    public void StartTestTimer() {
        timerHandler.post(testTimer);
    }

    /**
     * Registers a one-shot callback that waits for a good location, up to the staged timeouts of
     * registerLocationCallBack, then sends the custom alarm type chosen in the general settings.
     * finishRunnable runs once the location is handled, whether or not an alarm was queued.
     */
    public void StartCustomAlarmTypeTimer(final Runnable finishRunnable) {

        registerLocationCallBack(new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                if (locationResult == null) {
                    return;
                }

                // updateCallback(null) after a failed last-location lookup leads here, since the
                // wrapped list holds only null.
                if (locationResult.getLastLocation() == null) {

                    //No last location, we tell that to the user.
                    String alarmType = PanicService.generalSettingsModel.getAlarmCustomType().toString();
                    // Resource names are built from the custom type's toString(): a type printing
                    // as MEDICAL looks up MEDICAL_DEFAULT_title, MEDICAL_DEFAULT_FAILED_message
                    // and the shared NO_POSITION_detail, all resolved by name through mainContext.
                    String prefixTitleStringId = alarmType + "_DEFAULT_title";
                    String prefixMessageStringId = alarmType + "_DEFAULT_FAILED_message";
                    String alarmNoLocationStringId = "NO_POSITION_detail";
                    int idTitle = PanicService.mainContext.getResources()
                            .getIdentifier(prefixTitleStringId, "string",
                                    PanicService.mainContext.getPackageName());
                    int idMessage = PanicService.mainContext.getResources()
                            .getIdentifier(prefixMessageStringId, "string",
                                    PanicService.mainContext.getPackageName());
                    int idNoLocation = PanicService.mainContext.getResources()
                            .getIdentifier(alarmNoLocationStringId, "string",
                                    PanicService.mainContext.getPackageName());

                    // The dialog uses mainContext, so it depends on what that context is when the
                    // callback runs.
                    AlertDialog.Builder builder = new AlertDialog.Builder(PanicService.mainContext)
                            .setTitle(idTitle)
                            .setMessage(String.format("%s \n \n %s", mainContext.getResources().getString(idMessage),
                                    mainContext.getResources().getString(idNoLocation)))
                            .setIcon(PanicService.generalSettingsModel.getAlarmCustomType().getIconId())
                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    //nothing for now
                                }
                            });


                    builder.show();

                    // The caller is released even though no alarm is queued.
                    finishRunnable.run();
                    return;
                }

                // Initialize alarm info to default values
                AlarmType alarmType = AlarmType.ROADSIDE;
                // Roadside is the fallback for a type the switch below does not match; the entry
                // carries the fresh location instead of bestLocation.
                String alarmInfo = alarmModel.getAlarmRoadside();


                // override with the values of the selected custom alarm type
                switch(PanicService.generalSettingsModel.getAlarmCustomType()){
                    case ROADSIDE:
                        alarmType = AlarmType.ROADSIDE;
                        alarmInfo = alarmModel.getAlarmRoadside();

                        break;
                    case MEDICAL:
                        alarmType = AlarmType.MEDICAL;
                        alarmInfo = alarmModel.getAlarmMedical();

                        break;
                    case FIRE:
                        alarmType = AlarmType.FIRE;
                        alarmInfo = alarmModel.getAlarmFire();
                    default:
                        //already initiated at the beginning
                }

                // Send to the Queue
                queue.queue(new Object[]{alarmInfo, alarmType, locationResult.getLastLocation()});

                // Runs after the entry is queued so the caller proceeds with the alarm already in
                // the queue.
                finishRunnable.run();
            }
        });
    }





    /**
     * Toggles panic. It first waits for a license check on this service's monitor, then either
     * activates (sound, delayed first PANIC, high-accuracy GPS) or deactivates (cancels pending
     * PANIC signals and queues a cancel if one was sent). The caller's thread is blocked until the
     * checker thread reports.
     */
    public void PanicClick() {

        // This service is passed as the object to notify, which is why the wait below is on this.
        ExpirationCheckerService expirationCheckerService = startExpirationCheckerService(this, false);
        // notified is written by the checker inside a block synchronized on the same object, so
        // this loop sees it.
        synchronized (this) {
            try {
                // The checker may notify before this thread waits, so its flag is checked first.
                while (!expirationCheckerService.notified) {
                    wait();
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        // False when the state could not be fetched as well as when it is expired, so panic is
        // neither started nor stopped.
        if(!expirationCheckerService.isValid()){
            return;
          // an expired license cannot send panic.
        }

        // Activation: with a 10 s start delay, cancelTimer fires PanicSignal 10 s later and
        // nextPanic shows now plus 10 s.
        if (!statusModel.isActive()) {
            if (panicSettingsModel.isPlaySound()) {
                mp.start();
            }
            statusModel.setActive(true);
            sentPanic = false;
            // A zero start delay posts the first PANIC at once.
            if (cancelTimerDelay > 0) {
                timerHandler.postDelayed(cancelTimer, cancelTimerDelay);
            } else {
                timerHandler.post(cancelTimer);
            }
            statusModel.getNextPanic().setTime(new Date());
            statusModel.getNextPanic().add(Calendar.MILLISECOND, cancelTimerDelay);
            panicStartedTimeMillis = Calendar.getInstance().getTimeInMillis();

            StartGpsListener(2);
        } else {
            // Deactivation: the next-panic time becomes now, and both the armed PANIC alarm and a
            // cancelTimer still waiting out the start delay are removed.
            statusModel.setActive(false);
            statusModel.getNextPanic().setTime(new Date());
            mgr.cancel(piPanicSignal);
            timerHandler.removeCallbacks(cancelTimer);

            // No PANICCANCEL when cancelled during the start delay, because nothing was sent.
            if (sentPanic) {
                queue.queue(new Object[]{alarmModel.getAlarmCancel(), AlarmType.PANICCANCEL, bestLocation});
            }

            // GPS falls back to the balanced On My Way mode if a session is running, otherwise it
            // stops.
            if (rendezVousSettingsModel.isOmwActive()) {
                StartGpsListener(1);
            } else {
                StopGpsListener();
            }
        }

        statusViewModel.setSettings(statusModel);
    }

    /**
     * Shows the check-in prompt in the given context, which must be an Activity because dismissing
     * the dialog finishes it. Answering yes cancels the pending check-in failed alarm;
     * OmwCheckInFailedSignal dismisses the prompt when the minute runs out.
     */
    public void setCheckInDialog(final Context context){
        //Create a single button dialog to warn the user if he did not click the check in button.
        checkInDialog = new AlertDialog.Builder(context).create();
        checkInDialog.setIcon(android.R.drawable.ic_dialog_alert);
        checkInDialog.setMessage(context.getString(R.string.stillthere));
        checkInDialog.setTitle("APS - " + context.getString(R.string.justchecking));
        checkInDialog.setButton(DialogInterface.BUTTON_POSITIVE, context.getString(R.string.yes),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        //The user checks in by clicking the dialog, cancelling the failed signal
                        mgr.cancel(piOmwCheckInFailed);

                        //Dispose the dialog
                        checkInDialog = null;
                    }
                });
        // Any dismissal, by the button or by OmwCheckInFailedSignal, closes the hosting activity.
        checkInDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface dialog) {
                finishActivity((Activity) context);

            }
        });
        checkInDialog.show();

    }

    /**
     * Starts balanced GPS only when panic is off, since panic already runs a high-accuracy
     * listener that StartGpsListener would replace.
     */
    public void OnMyWayActivateClick() {
        // Make sure to have a Gps listener
        if (!statusModel.isActive()) {
            StartGpsListener(1);
        }
        // Queue the On My Way creation alarm.
        timerHandler.post(omwCreationTimer);
    }

    /**
     * Posted to the main thread like the creation alarm.
     */
    public void OnMyWayCancelClick() {
        // Queue the On My Way cancellation alarm.
        timerHandler.post(omwCancellationTimer);
    }

    Runnable omwCreationTimer = new Runnable() {
        @Override
        public void run() {
            queue.queue(new Object[]{alarmModel.getAlarmOmwCreation(), AlarmType.ONMYWAYCREATION, bestLocation});
        }
    };

    /**
     * The cancellation entry is handed to the queue together with ONMYWAYCREATION as the type
     * KeepIfTypeMissing checks.
     */
    Runnable omwCancellationTimer = new Runnable() {
        @Override
        public void run() {
            queue.KeepIfTypeMissing(new Object[]{alarmModel.getAlarmOmwCancellation(), AlarmType.ONMYWAYCANCELLATION, bestLocation}, AlarmType.ONMYWAYCREATION);
        }
    };

    /**
     * When we start this On My Way alarm.
     *
     */
    public void OnMyWayFollowMeStart(boolean needLock) {
        //If first follow me, starting time stamp.
        if (omwStartedTimeMillis == 0) {
            // Rearms every follow-me timer from scratch: the follow-me send, the expiration, the
            // vibration warnings and the check-in prompt.
            omwStartedTimeMillis = Calendar.getInstance().getTimeInMillis();
        }

        //Cancel former timers
        //Alarm to send locations at intervals
        mgr.cancel(piOmwFollowMe);
        //Alarm to stop the On My Way when user forgot/failed to.
        mgr.cancel(piOmwExpiration);
        //Alarm to show an alert warning user to cancel an On My Way or it will send a Check In failed
        mgr.cancel(piOmwCheckIn);
        //Alarm for vibration notifications
        mgr.cancel(piVibrate);

        //Schedule (once) the first alarm to send first location.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // From KitKat only the first send is armed here and OmwFollowMeSignal re-arms each
            // next one; a delay of 0 disables follow-me sends.
            if (rendezVousSettingsModel.getOmwFollowMeDelay() > 0) {
                mgr.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                        SystemClock.elapsedRealtime() + (rendezVousSettingsModel.getOmwFollowMeDelay() * 1000),
                        piOmwFollowMe);
            }
        } else {
            //Schedule (every x seconds as defined in the settings) the alarm to send a following location.
            if (rendezVousSettingsModel.getOmwFollowMeDelay() > 0) {
                mgr.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                        SystemClock.elapsedRealtime() + (rendezVousSettingsModel.getOmwFollowMeDelay() * 1000),
                        (rendezVousSettingsModel.getOmwFollowMeDelay() * 1000),
                        piOmwFollowMe);
            }

        }
        //Schedule the alarm to stop the On My Way when user forgot/failed to.
        long diff = rendezVousSettingsModel.getOmwCalendar().getTimeInMillis() - Calendar.getInstance().getTimeInMillis();
        // diff is the time left until the session end: 10 minutes left gives 600000, so expiration
        // is at +600 s and the first vibration at +420 s. When diff is below 180 s the vibration
        // time is already past, and AlarmManager fires a past alarm right away.
        mgr.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + diff, piOmwExpiration);

        //Schedule the first vibration notification, 180s before omw expiration. The warnings 120s,
        // 60s and 30s before share piVibrate, so VibrateSignal sets each next one.
        mgr.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + diff - (180 * 1000), piVibrate);


        //Start a Gps listener for following me unless panic already has one.
        if (!statusModel.isActive()) {
            // Panic's high-accuracy listener is left in place when panic is active.
            StartGpsListener(1);
        }

        //Set the timer that will alert the user to check in, in case of cancellation failure.
        if (rendezVousSettingsModel.isOmwActive() && rendezVousSettingsModel.getOmwCheckInDelay() > 0) {
            // Check-in delay is in minutes: 15 gives a prompt every 900000 ms, re-armed from
            // KitKat by OmwCheckInSignal.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                mgr.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                        SystemClock.elapsedRealtime() + (rendezVousSettingsModel.getOmwCheckInDelay() * 1000 * 60),
                        piOmwCheckIn);
            } else {
                mgr.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                        SystemClock.elapsedRealtime() + (rendezVousSettingsModel.getOmwCheckInDelay() * 1000 * 60),
                        (rendezVousSettingsModel.getOmwCheckInDelay() * 1000 * 60),
                        piOmwCheckIn);
            }
        }

        // The lock request comes last, after every timer is armed.
        if(needLock){
            LockPhone();
        }
    }

    /**
     * Shows a toast, then four seconds later asks MainActivity to lock the phone on mainContext's
     * looper. When mainContext is not a MainActivity the cast throws and the exception is dropped,
     * so nothing locks.
     */
    private void LockPhone(){
        if(mainContext != null) {
            Toast.makeText(mainContext, R.string.lock_phone_message, Toast.LENGTH_LONG).show();
            new Handler(mainContext.getMainLooper()).postDelayed(
                    new Runnable() {
                        @Override
                        public void run() {
                            try {
                                MainActivity activity = (MainActivity)mainContext;
                                activity.LockPhone();
                            }
                            catch (Exception ex){

                            }
                        }
                    }, 4000); //delay, so that we can see the toast Message.
        }
    }

    /*
     * When selecting to not follow me anymore.
     */
    public void OnMyWayFollowMeStop() {
        //reset time stamp.
        omwStartedTimeMillis = 0;

        //Cancel all timers for On My Way FollowMe
        mgr.cancel(piOmwFollowMe);
        // Cancelling the expiration and vibration alarms keeps them from firing for a session that
        // has ended.
        mgr.cancel(piOmwExpiration);
        mgr.cancel(piVibrate);

        //Cancel the timer that will alert the user to check in, in case of cancellation failure.
        if(rendezVousSettingsModel.getOmwCheckInDelay() > 0){
            // The check-in alarm is only cancelled when a check-in delay is set.
            mgr.cancel(piOmwCheckIn);
        }

        //Stops the StartGps listener only if panic is not active.
        if (!statusModel.isActive()) {
            // Panic keeps its own GPS listener running.
            StopGpsListener();
        }
    }


    /**
     * Starts OmwDialog with failedToCreateOMWDialog under the dialogName extra.
     */
    public void FailedToCreateOnMyWay(){
        Intent dialogIntent = new Intent(instance.getApplicationContext(), OmwDialog.class);
        // Required because the activity is started from a service context.
        dialogIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        dialogIntent.putExtra("dialogName", "failedToCreateOMWDialog");
        instance.startActivity(dialogIntent);
    }

    /**
     * Shows the activation failure alert in the given context, which must be an Activity because
     * dismissing the alert finishes it.
     */
    public void setFailedToCreateOMWDialog(final Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setMessage(context.getString(R.string.onmywaycommfail)
                        + " " + context.getString(R.string.onmywaytryagainsettings)
                ).setTitle(context.getString(R.string.onmywayactivatefailed))
                .setPositiveButton(context.getString(android.R.string.ok), null)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    public void onDismiss(DialogInterface dialog) {
                        finishActivity((Activity) context);
                    }
                });

        builder.show();

    }


    public void FailedToCancelOnMyWay(){
        Intent dialogIntent = new Intent(instance.getApplicationContext(), OmwDialog.class);
        dialogIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        dialogIntent.putExtra("dialogName", "failedToCancelOMWDialog");
        instance.startActivity(dialogIntent);
    }
    /**
     * Same alert as setFailedToCreateOMWDialog except for its second message part, onmywaytryagain
     * instead of onmywaytryagainsettings.
     */
    public void setFailedToCancelOMWDialog(final Context context){

        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setMessage(context.getString(R.string.onmywaycommfail)
                        + " " + context.getString(R.string.onmywaytryagain)
                ).setTitle(context.getString(R.string.onmywayactivatefailed))
                .setPositiveButton(context.getString(android.R.string.ok), null)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    public void onDismiss(DialogInterface dialog) {
                        finishActivity((Activity) context);
                    }
                });

        builder.show();

    }


    /**
     * From Lollipop the task is also removed from recents; older versions only finish the
     * activity.
     */
    private void finishActivity(final Activity context){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            context.finishAndRemoveTask();
        } else {
            context.finish();
        }
    }



    /**
     * Handles the autotest alarm by queueing a periodic entry that carries no location.
     */
    public class PanicAutoTestSignal extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!isOwnSignal(intent)) {
                return;
            }
            // KeepLatest is used for periodic tests instead of the queue call used for panic
            // entries.
            queue.KeepLatest(new Object[]{alarmModel.getAlarmAt(), AlarmType.PERIODIC, null});

            // Re-arms the exact one-shot alarm; before KitKat the repeating alarm set elsewhere
            // already covers the next run.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                mgr.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + atTimerDelay, piPanicAutoTest);
            }
        }
    }

    /**
     * Sends the current location at each follow-me tick while On My Way is active and re-arms the
     * exact alarm for the next tick.
     */
    public class OmwFollowMeSignal extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!isOwnSignal(intent)) {
                return;
            }
            //Verify that you are still following (in case the Alarm was already sent in Queue when the activation was cancelled)
            // to prevent follow me to keep going for no reason.
            if (rendezVousSettingsModel.isOmwActive()) {
                //Override the last Follow Me request in the queue.
                queue.KeepLatest(new Object[]{alarmModel.getAlarmOmwFollowMe(), AlarmType.ONMYWAYFOLLOWME, bestLocation});


                //Re Schedule the alarm in the case of exact timing.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    // If the session ended between arming and firing, neither an entry nor a new
                    // alarm is made, so the chain stops.
                    if (rendezVousSettingsModel.getOmwFollowMeDelay() > 0) {
                        mgr.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                                SystemClock.elapsedRealtime() + (rendezVousSettingsModel.getOmwFollowMeDelay() * 1000),
                                piOmwFollowMe);
                    }
                }
            }
        }
    }

    /**
     * Handles the end of the On My Way time: stops follow-me, marks the session inactive with its
     * end set to now, stores that, and starts panic if it is not already on.
     */
    public class OmwExpirationSignal extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!isOwnSignal(intent)) {
                return;
            }
            //Verify that you are still on my way (in case the Alarm was already sent in Queue when the activation was cancelled)
            // to prevent follow me to keep going for no reason.
            if (rendezVousSettingsModel.isOmwActive()) {
                // Stops follow-me first, which cancels the vibration and check-in alarms for this
                // session.
                PanicService.instance.OnMyWayFollowMeStop();
                //Then, we assume the user forgot to cancel the On My Way, he is most likely not even checking anymore,
                // but might still need help if he is checking or for any reason calls.
                rendezVousSettingsModel.setOmwActive(false);
                // Stored so the UI shows the ended session.
                rendezVousSettingsModel.setOmwCalendar(Calendar.getInstance());
                rendezVousSettingsViewModel.addSettings(rendezVousSettingsModel);
                MainFragment.SetOmwButtonBackground();

                //Activate panic unless it is already active.
                if (!statusModel.isActive()) {
                    // PanicClick waits for the license check, so this receiver returns on the main
                    // thread only after the check reports.
                    PanicClick();
                }
            }
        }
    }

    /**
     * Vibrates for 2 s at each warning and arms the next one of 120, 60 or 30 s before the end.
     */
    public class VibrateSignal extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!isOwnSignal(intent)) {
                return;
            }
            if (rendezVousSettingsModel.isOmwActive()) {
                if(vibrator != null) {
                    vibrator.vibrate(2000);
                }
                // The warnings 180, 120, 60 and 30 s before the end share piVibrate, so each
                // one sets the next: OnMyWayFollowMeStart sets the earliest.
                long left = rendezVousSettingsModel.getOmwCalendar().getTimeInMillis() - Calendar.getInstance().getTimeInMillis();
                // The first warning point still more than a second away is armed: 185 s left gives
                // 65000 ms, so the next warning comes 120 s before the end; 121 s left skips 120
                // and arms 60 s before; at the 30 s warning nothing is left to arm.
                for (int seconds : new int[]{120, 60, 30}) {
                    if (left - seconds * 1000 > 1000) {
                        mgr.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + left - seconds * 1000, piVibrate);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Fires one minute after a check-in prompt unless the user answered; it closes the prompt and
     * queues a missed check-in with the current location.
     */
    public class OmwCheckInFailedSignal extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!isOwnSignal(intent)) {
                return;
            }
            try {
                // Dismissing also finishes the dialog's activity through its dismiss listener.
                if (checkInDialog != null && checkInDialog.isShowing()) {
                    //Cancel the dialog
                    checkInDialog.dismiss();
                }
            } catch (Exception ex){
                //Nothing to do, the checkInDialog could not be closed.
            }

            // Queued even if On My Way has ended in the meantime, since this receiver does not
            // check it.
            queue.KeepLatest(new Object[]{alarmModel.getAlarmOmwCheckIn(), AlarmType.CHECKINMISSED, bestLocation});
        }
    }

    /**
     * Fires at each check-in interval during On My Way: vibrates, opens the check-in dialog, arms
     * the one-minute failure alarm and, from KitKat, re-arms itself.
     */
    public class OmwCheckInSignal extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!isOwnSignal(intent)) {
                return;
            }
            //Verify that you are still on my way (in case the Alarm was already sent in Queue when the activation was cancelled)
            // to prevent follow me to keep going for no reason.
            if (rendezVousSettingsModel.isOmwActive()) {
                // Vibrate to warn user. LoadSettings sets the vibrator only with the phone
                // permissions.
                if (vibrator != null) {
                    vibrator.vibrate(2000);
                }

                // Prepare dialog
                Intent dialogIntent = new Intent(context.getApplicationContext(), OmwDialog.class);
                // Required because the activity is started from a receiver context.
                dialogIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                // The dialogName extra carries checkInDialog.
                dialogIntent.putExtra("dialogName", "checkInDialog");
                context.startActivity(dialogIntent);


                //If the user has not checked in after that time, a check in missed alarm is sent.
                mgr.set(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                        SystemClock.elapsedRealtime() + (1000 * 60),
                        piOmwCheckInFailed);


                //Re Schedule the alarm in the case of exact timing.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    // setExact fires once, so this arms the next check-in; before KitKat the
                    // repeating alarm covers it.
                    mgr.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                            SystemClock.elapsedRealtime() + (rendezVousSettingsModel.getOmwCheckInDelay() * 1000 * 60),
                            piOmwCheckIn);

                }
            }
        }

    }



    /**
     * Fires at the end of the start delay and at each panic interval afterwards.
     */
    public class PanicSignal extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!isOwnSignal(intent)) {
                return;
            }

            // Only an active panic queues; a late alarm after deactivation falls to the else
            // branch.
            if (statusModel.isActive()) {
                queue.queue(new Object[]{alarmModel.getAlarm(), AlarmType.PANIC, bestLocation});
                sentPanic = true;
                panicStartedTimeMillis = 0;
            }
            // Panic repeats only with an interval of at least 5000 ms: 60 s re-arms every minute,
            // while 3 s or an unset delay sends one PANIC and then switches panic off.
            if (statusModel.isActive() && panicTimerDelay > 4999) {
                // last execution is now, next execution to be set there too.
                statusModel.getNextPanic().setTime(new Date());
                statusModel.getNextPanic().add(Calendar.MILLISECOND, panicTimerDelay);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    mgr.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + panicTimerDelay, piPanicSignal);
                }
            } else {
                // Also reached when panic is no longer active, which clears any alarm that is
                // still armed.
                statusModel.setActive(false);
                mgr.cancel(piPanicSignal);
            }

            statusViewModel.setSettings(statusModel);

        }
    }

    /**
     * Tag stored as the second element of each queue entry.
     */
    public enum AlarmType
    {
        PANIC,
        PANICCANCEL,
        TEST,
        PERIODIC,
        ONMYWAYCREATION,
        ONMYWAYCANCELLATION,
        ONMYWAYFOLLOWME,
        CHECKINMISSED,
        ROADSIDE, MEDICAL, FIRE
    }




    /**
     * Adds a one-shot callback and switches GPS to the one-shot mode. When it is the first waiting
     * callback, staged timers start: after 10 s the threshold relaxes to 30 m, after 20 s to 50 m,
     * and after 30 s the callbacks get bestLocation, the helper's last location, or null.
     */
    @SuppressWarnings("unused")
    public void registerLocationCallBack(LocationCallback locationCallback){
        locationCallbacks.add(locationCallback);
        // Only the first waiting callback starts the timers; later ones share them and are served
        // together.
        if(locationCallbacks.size() == 1){
           timerHandler.postAtTime(new Runnable() {
               @Override
               public void run() {
                   if (locationCallbacks.size() == 0) {
                       return;
                   }
                   // Each stage returns early when the callbacks have already been served, and
                   // each is posted by the one before, 10 s apart.
                   locationPrecision = 30;
                   timerHandler.postAtTime(new Runnable() {
                       @Override
                       public void run() {
                           if (locationCallbacks.size() == 0) {
                               return;
                           }
                           // Tagged with locationToken so updateCallback can remove whichever
                           // stage is still pending.
                           locationPrecision = 50;
                           timerHandler.postAtTime(new Runnable() {
                               @Override
                               public void run() {
                                   if (locationCallbacks.size() == 0) {
                                       return;
                                   }
                                    // After 30 s the best location so far is used whatever its
                                    // accuracy.
                                    if(bestLocation != null){
                                        //Place in the callback function to avoid
                                        // multi-thread problem
                                        updateCallback(bestLocation);
                                    }
                                    else{

                                        // With no location at all, the helper's last known
                                        // location is tried, and null is passed on failure so the
                                        // callbacks still run.
                                        fusedLocationHelper.getLastLocation(new OnSuccessListener<Location>() {
                                            @Override
                                            public void onSuccess(Location location) {
                                                updateCallback(location);
                                            }
                                        },
                                        new OnFailureListener() {
                                            @Override
                                            public void onFailure(Exception e) {
                                                // Try giving a null location
                                                updateCallback(null);
                                            }
                                        });
                                    }

                                   // Otherwise Panic might be blocked.
                               }
                           }, locationToken, SystemClock.uptimeMillis() + 10000);
                       }
                   },locationToken, SystemClock.uptimeMillis() + 10000);
               }
            },locationToken, SystemClock.uptimeMillis() + 10000);
        }
        StartGpsListener(3);
    }
    /**
     * Serves every waiting callback once with the same location, wrapped as a one-element
     * LocationResult.
     */
    private void updateCallback(Location location){
        if (locationCallbacks.size() == 0) {
            return;
        }
        // A null location still produces a one-element list, which is how callers can see a failed
        // lookup.
        List<Location> locations = new ArrayList<>();
        locations.add(location);
        LocationResult locationResult = LocationResult.create(locations);
        //Place in the callback function to avoid
        // multi-thread problem
        Iterator<LocationCallback> i = locationCallbacks.iterator();
        // Each callback is removed after it is called, so each runs at most once.
        while(i.hasNext()){
            LocationCallback call = i.next();
            call.onLocationResult(locationResult);
            // The iterator's remove avoids a ConcurrentModificationException while the list is
            // walked.
            i.remove();
            // After the last callback the GPS mode is restored, the threshold returns to 20 m and
            // the pending staged timers are removed.
            if(!i.hasNext()){
                //All location reception job are finished, we want to stop listening for location now.
                restartGpsListener();
                locationPrecision = 20;
                timerHandler.removeCallbacksAndMessages(locationToken);
            }
        }
    }


    /**
     * Stop (if wanted/needed) and then start a Gps listener.
     *
     */
    public void restartGpsListener(){
        // Posted to the main thread, where the staged timers and receivers also run.
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Clearing the one-shot mode first lets StartGpsListener and StopGpsListener
                // change the listener again.
                speedUpdate = 0;
                // Panic takes priority over On My Way; updates only stop when neither is active
                // and no callback is waiting, otherwise the current listener is kept.
                if (statusModel.isActive()) {
                    StartGpsListener(2);
                } else if (rendezVousSettingsModel.isOmwActive()) {
                    StartGpsListener(1);
                } else if(locationCallbacks.isEmpty()){
                    StopGpsListener();
                }
            }
        });

    }


    /**
     * Start a Gps listener.
     *
     * @param frequencySetting (Set 1 for balanced power accuracy at the GPS interval.
     *                         Set 2 for high accuracy at the GPS interval.
     *                         Set 3 for high accuracy as often as possible)
     */
    public void StartGpsListener(final int frequencySetting) {
        // Replaces the current request; while one-shot mode 3 is held, this stop does nothing.
        StopGpsListener();

        //Keep the one time best location setting until it is done
        if (speedUpdate != 3) {
            // A pending one-shot keeps speedUpdate at 3 even though the request below changes to
            // the mode asked for.
            speedUpdate = frequencySetting;
        }

        // Modes 1 and 2 use the GPS interval that LoadSettings derives from the panic delay; any
        // other value leaves the previous request in place.
        switch (frequencySetting) {

            case 1:
                //Create Location request for following me only
                fusedLocationHelper.setLocationRequest(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY, statusModel.getGpsInterval());
                break;
            case 2:
                //Create Location request for panic mode
                fusedLocationHelper.setLocationRequest(LocationRequest.PRIORITY_HIGH_ACCURACY, statusModel.getGpsInterval());
                break;
            // An interval of 1 asks for locations as often as possible to serve the waiting
            // callbacks.
            case 3:
                //Create Location request for loading the location only.
                fusedLocationHelper.setLocationRequest(LocationRequest.PRIORITY_HIGH_ACCURACY, 1);
                break;
        }
        fusedLocationHelper.startLocationUpdates();

        // Seeds bestLocation with the last known location when there is none yet; in one-shot mode
        // a last location that beats the threshold replaces it.
        fusedLocationHelper.getLastLocation(new OnSuccessListener<Location>() {
            @Override
            public void onSuccess(Location location) { // Got last known location. In some rare situations this can be null.
                if (location != null) {
                    if (bestLocation == null ||
                            (frequencySetting == 3 &&
                                    location.getAccuracy() < locationPrecision)) {
                        bestLocation = location;
                        SetProximity();
                    }
                }
            }
        });
    }

    /**
     * Turns updates off unless a one-shot request is pending.
     */
    public void StopGpsListener() {
        //Stops the StartGps listener only while not asking for on time best location
        if (speedUpdate != 3) {
            speedUpdate = 0;
            fusedLocationHelper.stopLocationUpdates();
        }
    }

    /**
     * Computes the distance from bestLocation to the On My Way destination and, during a session,
     * whether it is within the radius.
     */
    private void SetProximity() {
        // A destination latitude of 0 is treated as no destination, and nothing is computed before
        // the first location.
        if (rendezVousSettingsModel.getOmwLatitude() != 0 && bestLocation != null) {
            Location destination = new Location("location");
            destination.setLatitude(rendezVousSettingsModel.getOmwLatitude());
            destination.setLongitude(rendezVousSettingsModel.getOmwLongitude());
            // Location.distanceTo gives meters.
            statusModel.setDestinationDistance(bestLocation.distanceTo(destination));

            if (rendezVousSettingsModel.isOmwActive()) {
                // With a radius of 100 and 80 m to go, the status becomes IN; at 120 m it becomes
                // NOTIN.
                if (statusModel.getDestinationDistance() <= rendezVousSettingsModel.getOmwRadius()) {
                    statusModel.setInProximity(StatusModel.ProximityType.IN);
                } else {
                    statusModel.setInProximity(StatusModel.ProximityType.NOTIN);
                }
                MainFragment.SetOmwButtonBackground();

            }

            // Pushed even when no session is active, so the UI shows the distance.
            statusViewModel.setSettings(statusModel);
        }
    }

    /**
     * Starts a license check on a new thread and returns its object at once; a non-null notifyObj
     * is notified once the state has been read or the manager could not be obtained.
     */
    public ExpirationCheckerService startExpirationCheckerService(Object notifyObj, boolean showNotExpired) {
        ExpirationCheckerService expirationCheckerService = new ExpirationCheckerService(
                                            new Date(generalSettingsModel.getLongServiceExpiration()),
                                            generalSettingsModel.getDownloadId(), notifyObj, showNotExpired);
        Thread licenceCheckerThread = new Thread(expirationCheckerService);
        licenceCheckerThread.start();
        return expirationCheckerService;
    }

    /**
     * Reads the expiration state, wakes the waiter, and logs and notifies the result unless it is
     * a not-expired result that should stay quiet.
     */
    public class ExpirationCheckerService extends ExpirationChecker{
        final Object notifyObj;
        ExpirationManager.ExpirationState expirationState;
        boolean notified;
        boolean showNotExpired;

        /**
         * showNotExpired is forced off when the saved expiration lies more than a year ahead, so
         * an expiration two years out never logs a not-expired entry.
         */
        public ExpirationCheckerService(Date saveExpiration, String downloadId, Object notifyObj, boolean showNotExpired) {
            super(saveExpiration, downloadId);
            this.notifyObj = notifyObj;
            this.showNotExpired = showNotExpired;
            Calendar calSaveExpiration = Calendar.getInstance();
            calSaveExpiration.setTime(saveExpiration);

            //if lifetime we don't want say it is not expired
            Calendar calLifetime = Calendar.getInstance();
            calLifetime.add(Calendar.YEAR, 1);
            // Compared with now plus one year on the calendar, not with a fixed number of days.
            if (calSaveExpiration.after(calLifetime)) {
                this.showNotExpired = false;
            }
        }


        /**
         * Only a state that was read and is neither expired nor error-expired counts as valid.
         */
        public boolean isValid(){
            return !((expirationState == null) || expirationState == ExpirationManager.ExpirationState.EXPIRED || expirationState == ExpirationManager.ExpirationState.ERROR_EXPIRED);
        }
        /**
         * The waiter is notified before any logging, so PanicClick does not wait for the log to be
         * written.
         */
        @Override
        public void run() {
            ExpirationManager expirationManager = getExpirationManager();
            // Without a manager the state stays null, so isValid returns false.
            if (expirationManager == null) {
                if (notifyObj != null) {
                    synchronized (notifyObj) {
                        notified = true;
                        notifyObj.notify();
                    }
                }
                return;
            }

            expirationState = expirationManager.getExpirationState();

            // notified is set inside the lock so the waiting loop in PanicClick sees it even if
            // the notify comes first.
            if (notifyObj != null) {
                synchronized (notifyObj) {
                    notified = true;
                    notifyObj.notify();
                }
            }

            // A not-expired state is logged only when showNotExpired is still true.
            if (expirationState.equals(ExpirationManager.ExpirationState.NOT_EXPIRED) && !showNotExpired) {
                return;
            }
            Calendar expiration = Calendar.getInstance();
            expiration.setTime(new Date(generalSettingsModel.getLongServiceExpiration()));
            LogModelExpiration logModelExpiration = new LogModelExpiration(expirationState, expiration, showNotExpired);

            // The log is stored first and read back by its new id before LogNotifier shows it.
            int logId = (int) logViewModel.addLogModel(logModelExpiration, true);

            logModelExpiration = (LogModelExpiration) logViewModel.getLogModel(logId, 4);
            LogNotifier.notifyLogModel(PanicService.instance, logModelExpiration);
        }
    }

    /**
     * Creates each shared view model once and loads the general, panic and rendezvous settings
     * models from them when missing. With a MainActivity as mainContext the view models come from
     * ViewModelProviders for that activity, shared with its UI; otherwise, including when
     * mainContext is still null, they are built directly with the application.
     */
    private void verifyInstantiationViewModel(){
        if(generalSettingsViewModel == null){
            // onCreate calls this before StartServiceInForeground sets mainContext, so only a
            // mainContext set by other code selects the activity-scoped view models.
            if(mainContext instanceof MainActivity){
                generalSettingsViewModel = ViewModelProviders.of(((MainActivity)mainContext)).get(GeneralSettingsViewModel.class);
            }
            else {
                generalSettingsViewModel= new GeneralSettingsViewModel(getApplication());
            }
        }
        // Models are only read when null, so a model loaded earlier stays the same object for the
        // process.
        if(generalSettingsModel == null){
            generalSettingsModel = generalSettingsViewModel.getSettingsValue();
        }


        if(panicSettingsViewModel == null){
            if(mainContext instanceof MainActivity){
                panicSettingsViewModel = ViewModelProviders.of(((MainActivity)mainContext)).get(PanicSettingsViewModel.class);
            }
            else {
                panicSettingsViewModel= new PanicSettingsViewModel(getApplication());
            }
        }
        if(panicSettingsModel == null){
            panicSettingsModel = panicSettingsViewModel.getSettingsValue();
        }


        if(rendezVousSettingsViewModel == null){
            if(mainContext instanceof MainActivity){
                rendezVousSettingsViewModel = ViewModelProviders.of(((MainActivity)mainContext)).get(RendezVousSettingsViewModel.class);
            }
            else {
                rendezVousSettingsViewModel= new RendezVousSettingsViewModel(getApplication());
            }
        }
        if(rendezVousSettingsModel == null){
            rendezVousSettingsModel = rendezVousSettingsViewModel.getSettingsValue();
        }

        // Only the email view model is kept; onCreate reads its settings once to build
        // emailSender.
        if(emailSettingsViewModel == null){
            if(mainContext instanceof MainActivity){
                emailSettingsViewModel = ViewModelProviders.of(((MainActivity)mainContext)).get(EmailSettingsViewModel.class);
            }
            else {
                emailSettingsViewModel= new EmailSettingsViewModel(getApplication());
            }
        }

        // Built without the application when there is no MainActivity.
        if(statusViewModel == null){
            if(mainContext instanceof MainActivity){
                statusViewModel = ViewModelProviders.of(((MainActivity)mainContext)).get(StatusViewModel.class);
            }
            else {
                statusViewModel= new StatusViewModel();
            }
        }

        if(friendViewModel == null){
            if(mainContext instanceof MainActivity){
                friendViewModel = ViewModelProviders.of(((MainActivity)mainContext)).get(FriendViewModel.class);
            }
            else {
                friendViewModel= new FriendViewModel(getApplication());
            }
        }

        if(logViewModel == null){
            if(mainContext instanceof MainActivity){
                logViewModel = ViewModelProviders.of(((MainActivity)mainContext)).get(LogViewModel.class);
            }
            else {
                logViewModel= new LogViewModel(getApplication());
            }
        }

    }


    /**
     * Set in onCreate from SmsSender's shared instance.
     */
    public static SmsSender smsSender;

}
