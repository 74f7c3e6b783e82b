package com.zenraren.aps;

import android.Manifest;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.zenraren.aps.bluetooth.service.BluetoothService;
import com.zenraren.aps.helper.encryption.Encryption;
import com.zenraren.aps.panic.service.PanicService;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * Does the host's part for tests and the launcher: grants the permissions a user accepts, builds
 * MainActivity, creates the services it starts and hands it the PanicService binder, as Android
 * does. Also clears the app's static state between tests.
 */
public class AppHost {

    public static final String[] PERMISSIONS = {
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.CALL_PHONE, Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.READ_PHONE_NUMBERS, Manifest.permission.SEND_SMS,
            Manifest.permission.READ_SMS, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN};

    public static ActivityController<MainActivity> controller;
    public static PanicService panicService;
    public static BluetoothService bluetoothService;

    /** Grants the permissions, starts the app to its main screen and waits for the service and the settings it stores. */
    public static MainActivity start() throws Exception {
        MainActivity activity = startBeforeSettings();
        awaitSettings();
        return activity;
    }

    /** As start, but returns once the service is set up, before the settings rows that the start stores come in. */
    public static MainActivity startBeforeSettings() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        // Animations off, as on a test phone: Robolectric runs an animator's whole duration at once,
        // which for the On My Way ring is the hours until the end.
        android.animation.ValueAnimator.class.getMethod("setDurationScale", float.class).invoke(null, 0f);
        MainActivity activity = startActivity(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        idleUntil(() -> PanicService.initialized == 2, 10000);
        return activity;
    }

    /**
     * Each settings row that reaches the screen replaces the service's model and reloads it: waits
     * until the rows that the start stores have come in, and then none for half a second.
     */
    public static void awaitSettings() {
        long[] last = {System.currentTimeMillis()};
        PanicService.generalSettingsViewModel.getSettings().observeForever(value -> last[0] = System.currentTimeMillis());
        PanicService.panicSettingsViewModel.getSettings().observeForever(value -> last[0] = System.currentTimeMillis());
        PanicService.rendezVousSettingsViewModel.getSettings().observeForever(value -> last[0] = System.currentTimeMillis());
        idleUntil(() -> PanicService.generalSettingsViewModel.getSettings().getValue() != null
                && PanicService.panicSettingsViewModel.getSettings().getValue() != null
                && PanicService.rendezVousSettingsViewModel.getSettings().getValue() != null
                && System.currentTimeMillis() - last[0] > 500, 10000);
    }

    /**
     * Starts MainActivity with the intent as Android does: a CLEAR_TASK intent first ends the
     * running one; the started services are created and the activity gets the PanicService binder.
     */
    public static MainActivity startActivity(Intent intent) {
        if (controller != null && (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
            controller.pause().stop().destroy();
        }
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        MainActivity activity = controller.get();
        startServices();
        bind(activity);
        return activity;
    }

    /** Hands the activity the PanicService binder that its onStart asked for, as Android does. */
    public static void bind(MainActivity activity) {
        Intent bind = new Intent(activity, PanicService.class);
        activity.panicServiceConnection.onServiceConnected(new ComponentName(activity, PanicService.class),
                panicService.onBind(bind));
        // LoadSettings, which enables the panic button, follows once the service is set up.
        View panic = activity.findViewById(R.id.PanicButton);
        idleUntil(() -> panic.isEnabled(), 10000);
    }

    /** Creates and starts every service the app asked Android to start. */
    public static void startServices() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (intent.getComponent() == null) {
                continue;
            }
            if (intent.getComponent().getClassName().equals(PanicService.class.getName()) && panicService == null) {
                panicService = startService(PanicService.class, intent);
            } else if (intent.getComponent().getClassName().equals(BluetoothService.class.getName()) && bluetoothService == null) {
                bluetoothService = startService(BluetoothService.class, intent);
            }
        }
    }

    private static <T extends Service> T startService(Class<T> cls, Intent intent) {
        return Robolectric.buildService(cls, intent).create().startCommand(0, 1).get();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds or the real time runs out. */
    public static boolean idleUntil(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return false;
    }

    /** The rows a list shows, laid out in full. */
    public static List<View> rows(RecyclerView list) {
        idle();
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 5000);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(list.getChildAt(i));
        }
        return rows;
    }

    /** The rows once the list shows that many: Room hands lists to the screen from another thread. */
    public static List<View> rows(RecyclerView list, int count) {
        idleUntil(() -> rows(list).size() == count, 5000);
        return rows(list);
    }

    /** Opens a drawer entry, as a tap on it does. */
    public static void select(MainActivity activity, int itemId) {
        passClickDebounce();
        NavigationView nav = activity.findViewById(R.id.nav_view);
        activity.onNavigationItemSelected(nav.getMenu().findItem(itemId));
        idle();
    }

    /** A tap past the debounce, and what it sets off on the main thread. */
    public static void click(View view) {
        passClickDebounce();
        view.performClick();
        idle();
    }

    /** Moves the clock past ClickManager's 200 ms debounce and runs what is due. */
    public static void passClickDebounce() {
        shadowOf(Looper.getMainLooper()).idleFor(300, TimeUnit.MILLISECONDS);
    }

    /** Ends the activity (and with it its observers) and the queued alarms, after a test. */
    public static void finish() {
        if (panicService != null) {
            panicService.clearQueue();
        }
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    /** Clears the static state the app keeps between runs, as a fresh process would have it. */
    public static void reset() throws Exception {
        controller = null;
        panicService = null;
        bluetoothService = null;
        List<String> keep = Arrays.asList("SMS_ENABLED", "link", "privacyLink");
        for (String name : Arrays.asList(
                "com.zenraren.aps.panic.service.PanicService",
                "com.zenraren.aps.bluetooth.service.BluetoothService",
                "com.zenraren.aps.settings.model.StatusModel",
                "com.zenraren.aps.settings.model.AlarmModel",
                "com.zenraren.aps.settings.database.SettingsDatabase",
                "com.zenraren.aps.settings.viewModel.StatusViewModel",
                "com.zenraren.aps.friends.helper.SmsSender",
                "com.zenraren.aps.logs.helper.LogNotifier",
                "com.zenraren.aps.helper.service.ServiceNotificationCreator",
                "com.zenraren.aps.helper.hardware.ClickManager",
                "com.zenraren.aps.bluetooth.helper.BluetoothDeviceCloser",
                "com.zenraren.aps.MainFragment",
                // The library keeps the first Application it met; each test has its own.
                "android.arch.lifecycle.ViewModelProvider$AndroidViewModelFactory")) {
            for (Field field : Class.forName(name).getDeclaredFields()) {
                int mod = field.getModifiers();
                if (Modifier.isStatic(mod) && !Modifier.isFinal(mod) && !keep.contains(field.getName())) {
                    field.setAccessible(true);
                    Class<?> type = field.getType();
                    field.set(null, type == boolean.class ? (Object) false : type == short.class ? (Object) (short) 0
                            : type == int.class ? (Object) 0 : type == long.class ? (Object) 0L : null);
                }
            }
        }
        setStatic(BluetoothService.class, "serviceStarted", false);
        setStatic(BluetoothService.class, "statusCallBack", new BluetoothService.StatusCallBack());
        setStatic(PanicService.class, "statusModel", invokeStatic("com.zenraren.aps.settings.model.StatusModel"));
        setStatic(PanicService.class, "alarmModel", invokeStatic("com.zenraren.aps.settings.model.AlarmModel"));
        setStatic(Class.forName("com.zenraren.aps.logs.helper.LogNotifier"), "shouldNotify", true);
        Class<?> scanner = Class.forName("com.zenraren.aps.bluetooth.helper.BluetoothDeviceScanner");
        setStatic(scanner, "liveDataListBluetoothDevice", new android.arch.lifecycle.MutableLiveData<>());
        setStatic(scanner, "bluetoothScanning", false);
        java.lang.reflect.Constructor<?> constructor = scanner.getDeclaredConstructor();
        constructor.setAccessible(true);
        setStatic(scanner, "instance", constructor.newInstance());
    }

    private static Object invokeStatic(String className) throws Exception {
        return Class.forName(className).getMethod("getInstance").invoke(null);
    }

    public static void setStatic(Class<?> cls, String name, Object value) throws Exception {
        Field field = cls.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /**
     * A configuration as a download gives it (station 127.0.0.1 at port1, then port2), for the
     * view models' addJsonSettings. It sets no download id and no expiry date.
     */
    public static JSONObject config(int port1, int port2, String password) throws Exception {
        String key = "GENERAL_KEY_PLACEHOLDER";
        return new JSONObject().put("Ip1", "127.0.0.1").put("Port1", port1)
                .put("Password1", Encryption.EncryptString(password, key))
                .put("Ip2", "127.0.0.1").put("Port2", port2).put("Password2", Encryption.EncryptString(password, key))
                .put("Receiver", "1").put("Line", "2").put("Account", Encryption.EncryptString("1234 Home", key))
                .put("Partition", "03").put("CentralPhone", "5550100").put("SMSPhone", "").put("PrimaryComm", "IP")
                .put("PhoneLock", "").put("Language", "en_us")
                .put("PanicCode", "PA01").put("AutotestCode", "RP01").put("TestCode", "RX01").put("AutotestDelay", 0)
                .put("CancelCode", "PH01").put("RoadsideCode", "RS01").put("MedicalCode", "MD01").put("FireCode", "FR01")
                .put("PanicDelay", 60).put("StartDelay", 10).put("PowerButtonClicks", 4).put("PlaySound", false);
    }

    /** The e-mail settings as a downloaded configuration gives them (they open the friends and Bluetooth screens). */
    public static void provisionEmail(int port) throws Exception {
        PanicService.emailSettingsViewModel.addJsonSettings(new JSONObject().put("emailuser", "aps")
                .put("emailpassword", Encryption.EncryptString("pw", "EMAIL_KEY_PLACEHOLDER" + PanicService.generalSettingsModel.getAccountValue()))
                .put("emailsmtp", "127.0.0.1").put("emailport", String.valueOf(port))
                .put("emailauth", "false").put("emailreply", "aps@example.com").put("emailssl", "false"));
    }

    /** Gives the settings through the view models, as a download does, and waits for the service to load them. */
    public static void provision(JSONObject config) throws Exception {
        PanicService.generalSettingsViewModel.addJsonSettings(config);
        PanicService.panicSettingsViewModel.addJsonSettings(config);
        String fire = config.getString("FireCode");
        idleUntil(() -> PanicService.panicSettingsModel.getFireCode().equals(fire)
                && PanicService.alarmModel.getAlarmFire().contains("[#1234|Nri03/" + fire), 10000);
    }

    /** A GPS fix as the location stand-in delivers it. */
    public static Location fix(double latitude, double longitude, float accuracy) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(accuracy);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return location;
    }

    public static void simulateFix(double latitude, double longitude, float accuracy) {
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).simulateLocation(fix(latitude, longitude, accuracy));
        idle();
    }

    /** Gives the fix once the app listens for positions, as a phone's GPS does. */
    public static void simulateFixWhenAsked(double latitude, double longitude, float accuracy) {
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        idleUntil(() -> !shadowOf(manager).getLocationUpdateListeners().isEmpty(), 10000);
        simulateFix(latitude, longitude, accuracy);
    }

    public static Object field(Object target, String name) throws Exception {
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }
}
