package com.zenraren.aps;

import android.Manifest;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;

import com.zenraren.aps.bluetooth.service.BluetoothService;
import com.zenraren.aps.panic.service.PanicService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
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
            Manifest.permission.READ_SMS};

    public static ActivityController<MainActivity> controller;
    public static PanicService panicService;
    public static BluetoothService bluetoothService;

    /** Grants the permissions, starts the app to its main screen and waits for the service. */
    public static MainActivity start() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        startServices();
        Intent bind = new Intent(activity, PanicService.class);
        activity.panicServiceConnection.onServiceConnected(new ComponentName(activity, PanicService.class),
                panicService.onBind(bind));
        idleUntil(() -> PanicService.initialized == 2, 10000);
        idle();
        return activity;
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

    /** Moves the clock past ClickManager's 200 ms debounce and runs what is due. */
    public static void passClickDebounce() {
        shadowOf(Looper.getMainLooper()).idleFor(300, TimeUnit.MILLISECONDS);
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
                "com.zenraren.aps.MainFragment")) {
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
    }

    private static Object invokeStatic(String className) throws Exception {
        return Class.forName(className).getMethod("getInstance").invoke(null);
    }

    public static void setStatic(Class<?> cls, String name, Object value) throws Exception {
        Field field = cls.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** Moves the elapsed-time clock, for code that compares SystemClock values. */
    public static long now() {
        return SystemClock.elapsedRealtime();
    }
}
