/*
 * Drives the app's Bluetooth panic features end to end under Robolectric, with a HelpButton
 * playing the remote device on the shadowed adapter. Each test starts a fresh app through AppHost.
 * Most tests reach a linked button through scan() and pair(): scan() switches Bluetooth panic on
 * and feeds the button and a second device to every registered LE scan callback, and pair() saves
 * the selection and waits until the service has linked it. The button delivers its callbacks on
 * its own thread, so tests wait with AppHost.idleUntil on visible results and on button.isQuiet()
 * rather than assuming a fixed order.
 */
package com.zenraren.aps;

import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenraren.aps.bluetooth.helper.BluetoothStatusListener;
import com.zenraren.aps.bluetooth.model.BluetoothSettingsModel;
import com.zenraren.aps.bluetooth.service.BluetoothService;
import com.zenraren.aps.logs.model.LogModelBluetooth;
import com.zenraren.aps.logs.model.LogModelExpiration;
import com.zenraren.aps.panic.service.PanicService;
import com.zenraren.aps.settings.database.SettingsDatabase;
import com.zenraren.aps.stubs.ShadowFusedLocationProviderClient;
import com.zenraren.aps.stubs.ShadowGoogleApiAvailability;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Bluetooth help buttons, played by HelpButton on Robolectric's Bluetooth shadows. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowGoogleApiAvailability.class, ShadowFusedLocationProviderClient.class})
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BluetoothTest {
    // Rebuilt in setUp for every test, so no test sees the activity or button of another.
    private MainActivity activity;
    private HelpButton button;

    @Before
    public void setUp() throws Exception {
        AppHost.reset();
        activity = AppHost.start();
        // FriendsTest passes a running GreenMail port here, but these tests start no mail server.
        AppHost.provisionEmail(25);
        // Constructing the button registers a connection interceptor on this address, so each gatt
        // the app opens to it is accepted by the button. The level 80 later shows as the battery
        // icon colour rgb(0, 160, 0).
        button = new HelpButton("00:11:22:33:44:55", "helpbutton", 80);
    }

    @After
    public void tearDown() {
        AppHost.finish();
        // shutdownNow interrupts the button's radio thread, so a callback still sleeping out its
        // latency is dropped rather than delivered during the next test.
        button.shutdown();
    }


    private List<View> rows(int listId) {
        return AppHost.rows(activity.findViewById(listId));
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private BluetoothSettingsModel settings() {
        // This is the static view model's current value, which is null until a stored row has been
        // loaded, as screenOpensBeforeAnySettingsAreStored waits for.
        return BluetoothService.bluetoothSettingsViewModel.getSettingsValue();
    }

    /** Opens the Bluetooth settings, switches Bluetooth panic on and offers the scan results. */
    private List<View> scan() {
        AppHost.select(activity, R.id.nav_panic);
        AppHost.click(activity.findViewById(R.id.btnBluetoothSettings));
        AppHost.click(activity.findViewById(R.id.switchBluetooth));
        // No idling separates this check from the click, so the switch updates the view model's
        // settings at once.
        assertTrue(settings().isActive());
        // A second nearby device with its own address and name, which the screen is expected to
        // leave out of the list.
        BluetoothDevice speaker = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:66");
        shadowOf(speaker).setName("speaker");
        // The stored settings reach the screen's observer through Room, which then starts the scan.
        AppHost.idleUntil(() -> !shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty(), 5000);
        // Every registered callback receives both devices, so the result does not depend on which
        // callback the screen kept. Both are reported at RSSI -50 with an empty scan record.
        for (BluetoothAdapter.LeScanCallback callback : shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks()) {
            callback.onLeScan(button.device, -50, new byte[0]);
            callback.onLeScan(speaker, -50, new byte[0]);
        }
        return rows(R.id.recyclerViewBluetooth);
    }

    /** Scans, selects the button and saves: the service then links it in the background. */
    private void pair() {
        List<View> rows = scan();
        // Row 0 is the help button, the only row the scan lists.
        AppHost.click(rows.get(0).findViewById(R.id.rBtnSelectedDevice));
        AppHost.click(activity.findViewById(R.id.btnSaveBluetooth));
        // Waits up to 15 s for four things together: a gatt was opened, it reports connected, the
        // signal icon shows rgb(120, 190, 0), and no button callback is still pending. Tests then
        // start from a settled link.
        AppHost.idleUntil(() -> button.gatts.size() > 0 && shadowOf(button.gatt()).isConnected()
                && hasColor(R.id.wifiLevelIV, Color.rgb(120, 190, 0)) && button.isQuiet(), 15000);
    }

    private ImageView statusIcon(int id) {
        // The first child of the status container is the first saved device's slot; these tests
        // save only one device.
        View slot = ((android.view.ViewGroup) activity.findViewById(R.id.bleStatus)).getChildAt(0);
        return slot.findViewById(id);
    }

    /** The icon Glide shows is recognised by the colour of its placeholder shape. */
    private boolean hasColor(int id, int color) {
        // Until an image is set, the drawable may be absent or of another type. That counts as no
        // match rather than an error, which lets callers poll this inside idleUntil.
        Drawable drawable = statusIcon(id).getDrawable();
        if (!(drawable instanceof BitmapDrawable)) {
            return false;
        }
        Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
        // Only the middle row is scanned, pixel by pixel, for an exact ARGB match; one matching
        // pixel is enough.
        for (int x = 0; x < bitmap.getWidth(); x++) {
            if (bitmap.getPixel(x, bitmap.getHeight() / 2) == color) {
                return true;
            }
        }
        return false;
    }

    private AlertDialog latestDialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void scanListsTheHelpButtonOnlyAndSaveKeepsTheSelection() {
        List<View> rows = scan();
        // Two devices were offered but only one row is shown.
        assertEquals(1, rows.size());
        assertEquals("helpbutton", text(rows.get(0), R.id.nameDevice));
        AppHost.click(rows.get(0).findViewById(R.id.rBtnSelectedDevice));
        // Selecting the row sets the selected count at the top to 1 before anything is saved.
        assertEquals("1", text(activity.getWindow().getDecorView(), R.id.nbDevicesTv));
        AppHost.click(activity.findViewById(R.id.btnSaveBluetooth));
        // After saving, the stored selection holds exactly the button's device, panic stays active
        // and the panic tab is shown again.
        assertEquals(Collections.singletonList(button.device), settings().getSelectedDevices());
        assertTrue(settings().isActive());
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("nav_panic").isVisible());
    }

    @Test
    public void deviceIsRenamedAndAnEmptyNameRemovesTheStoredOne() {
        View row = scan().get(0);
        // The same row is renamed twice: first to Keys, then with an empty name, after which the
        // device's own name helpbutton must show again.
        for (String name : Arrays.asList("Keys", "")) {
            AppHost.click(row.findViewById(R.id.btnEditDevice));
            AlertDialog dialog = latestDialog();
            ((EditText) dialog.findViewById(R.id.newDeviceName)).setText(name);
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            String shown = name.isEmpty() ? "helpbutton" : name;
            // The rename is stored asynchronously, so the test waits until BluetoothService
            // resolves the device to the expected name.
            AppHost.idleUntil(() -> shown.equals(BluetoothService.getDeviceName(button.device)), 5000);
            // The row is fetched again because the list rebinds after the change and the old view
            // may no longer be the one shown.
            row = rows(R.id.recyclerViewBluetooth).get(0);
            assertEquals(shown, text(row, R.id.nameDevice));
        }
    }

    @Test
    public void locateConnectsThenDropsTheLinkAndSaveComesBack() {
        View row = scan().get(0);
        View save = activity.findViewById(R.id.btnSaveBluetooth);
        AppHost.click(row.findViewById(R.id.btnLocateDevice));
        // Locating disables Save at once, before the link is up.
        assertFalse(save.isEnabled());
        // Saving comes back 3 s after the link is closed, by the main thread's clock.
        AppHost.idleUntil(() -> shadowOf(button.gatt()).isClosed(), 15000);
        // Closing the link alone does not re-enable Save.
        assertFalse(save.isEnabled());
        shadowOf(Looper.getMainLooper()).idleFor(3, TimeUnit.SECONDS);
        assertTrue(save.isEnabled());
    }

    @Test
    public void screenOpensBeforeAnySettingsAreStored() {
        // Raw SQL on the Room database removes the stored settings row, so the screen opens with
        // no stored settings at all.
        SettingsDatabase.getDatabase(activity).getOpenHelper().getWritableDatabase().execSQL("DELETE FROM BluetoothSettingsModel");
        AppHost.select(activity, R.id.nav_panic);
        AppHost.click(activity.findViewById(R.id.btnBluetoothSettings));
        assertTrue(activity.findViewById(R.id.switchBluetooth).isShown());
        // A settings value appears on its own and must be inactive, so the empty start does not
        // switch Bluetooth panic on.
        AppHost.idleUntil(() -> settings() != null, 5000);
        assertFalse(settings().isActive());
    }

    @Test
    public void buttonIsSwitchedOffAfterTwoConfirmations() {
        View row = scan().get(0);
        AppHost.click(row.findViewById(R.id.rBtnSelectedDevice));
        // AppHost's click debounce is passed after the select click so that the long click that
        // follows counts.
        AppHost.passClickDebounce();
        // The long click starts a two-step switch-off; its first confirmation dialog shows once
        // the main looper runs.
        row.performLongClick();
        AppHost.idle();
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AlertDialog first = latestDialog();
        // The second question is a new dialog, so the test waits, up to 15 s, for the latest
        // dialog to change instead of reading it at once.
        AppHost.idleUntil(() -> latestDialog() != first, 15000);
        assertEquals(activity.getString(R.string.close_button_second_ask),
                ((TextView) latestDialog().findViewById(android.R.id.message)).getText().toString());
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle();
        // After the second confirmation the app writes these three bytes to the latest link,
        // closes that link, clears the stored selection and empties the list.
        assertArrayEquals(new byte[]{(byte) 0xAA, 0x07, (byte) 0xB1}, shadowOf(button.gatt()).getLatestWrittenBytes());
        assertTrue(shadowOf(button.gatt()).isClosed());
        assertTrue(settings().getSelectedDevices().isEmpty());
        assertEquals(0, rows(R.id.recyclerViewBluetooth).size());
    }

    @Test
    public void serviceLinksTheSavedButtonAndTheMainScreenShowsItsBatteryAndSignal() {
        pair();
        // Back returns to the main screen, whose status slot shows the saved button's icons.
        activity.onBackPressed();
        AppHost.idle();
        assertEquals(View.VISIBLE, ((View) statusIcon(R.id.batteryLevelIV).getParent()).getVisibility());
        // rgb(0, 160, 0) is expected for the level 80 the button was built with; the signal icon
        // keeps the colour pair() waited for.
        assertTrue(hasColor(R.id.batteryLevelIV, Color.rgb(0, 160, 0)));
        assertTrue(hasColor(R.id.wifiLevelIV, Color.rgb(120, 190, 0)));
    }

    @Test
    public void pressOnTheTestScreenMarksTheButtonTestedWithoutPanic() throws Exception {
        pair();
        // With the expiry past, a panic started by the press would be refused and logged as an
        // expiration. The empty log at the end shows that none was started.
        givePastExpiry();
        AppHost.click(activity.findViewById(R.id.btnBluetoothTest));
        // Before the press the test screen counts one saved device still to test.
        assertEquals("1 device left to test: press its button", text(activity.getWindow().getDecorView(), R.id.nbDeviceToTestTV));
        button.press();
        AppHost.idleUntil(() -> text(activity.getWindow().getDecorView(), R.id.nbDeviceToTestTV).startsWith("0 "), 5000);
        assertEquals("0 device left to test: press its button", text(activity.getWindow().getDecorView(), R.id.nbDeviceToTestTV));
        // A condition that is never true makes idleUntil run the full second, giving late panic
        // work time to log before the check.
        AppHost.idleUntil(() -> false, 1000);
        assertTrue(PanicService.logViewModel.getLogModelsExpiration().isEmpty());
    }

    /** A download id with an expiry already past: PanicClick's licence check then refuses and logs it. */
    private void givePastExpiry() {
        PanicService.generalSettingsModel.setDownloadId("ABCDE12345");
        // 86400000 ms is 24 hours, so the expiry lies one day before the current time.
        PanicService.generalSettingsModel.setServiceExpirationValue(String.valueOf(System.currentTimeMillis() - 86400000L));
    }

    @Test
    public void pressOnTheButtonReachesPanicClick() {
        pair();
        givePastExpiry();
        button.press();
        // The press travels from the button's thread through the app's gatt callback; the
        // refusal's log entry shows that it reached the panic path.
        AppHost.idleUntil(() -> !PanicService.logViewModel.getLogModelsExpiration().isEmpty(), 10000);
        LogModelExpiration refused = PanicService.logViewModel.getLogModelsExpiration().get(0);
        assertEquals(com.zenraren.aps.helper.expiration.ExpirationManager.ExpirationState.ERROR_EXPIRED, refused.getExpirationState());
        // Refused, so the panic status never becomes active.
        assertFalse(PanicService.statusModel.isActive());
    }

    private List<LogModelBluetooth> bluetoothLogs() {
        return PanicService.logViewModel.getLogModelsBluetooth();
    }

    @Test
    public void droppedLinkIsLoggedAndReconnected() {
        pair();
        // Each connection the app opens adds one gatt through the button's interceptor, so a count
        // above this one later means a reconnect.
        int links = button.gatts.size();
        button.drop();
        // The drop produces exactly one Bluetooth log entry.
        AppHost.idleUntil(() -> bluetoothLogs().size() == 1, 5000);
        NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // That same entry, at index 0, is switched to RECONNECTED rather than a second being
        // added. Its notification id then leads to the text the user sees.
        AppHost.idleUntil(() -> button.gatts.size() > links
                && bluetoothLogs().get(0).getConnectionState() == LogModelBluetooth.ConnectionState.RECONNECTED && button.isQuiet(), 10000);
        LogModelBluetooth log = bluetoothLogs().get(0);
        assertEquals(LogModelBluetooth.ConnectionState.RECONNECTED, log.getConnectionState());
        assertEquals("helpbutton", log.getDeviceName());
        Notification notification = shadowOf(notifications).getNotification(log.getNotificationId());
        assertEquals("The help button is connected again.", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void adapterTurningOffDisconnectsAndResetsTheIconsAndTurningOnReconnects() {
        pair();
        activity.onBackPressed();
        // The main screen's resume reads the battery, then the signal: let both arrive first.
        AppHost.idleUntil(button::isQuiet, 5000);
        int links = button.gatts.size();
        // TURNING_OFF, not OFF, is sent. The app already reacts to it: the battery icon turns
        // rgb(200, 0, 0), the signal icon turns grey and the link is logged as DISCONNECTED.
        activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_TURNING_OFF));
        AppHost.idleUntil(() -> hasColor(R.id.batteryLevelIV, Color.rgb(200, 0, 0)) && hasColor(R.id.wifiLevelIV, Color.rgb(150, 150, 150)), 10000);
        assertTrue(hasColor(R.id.wifiLevelIV, Color.rgb(150, 150, 150)));
        assertEquals(LogModelBluetooth.ConnectionState.DISCONNECTED, bluetoothLogs().get(0).getConnectionState());
        // The old link is closed, so the reconnect must open a new gatt.
        AppHost.idleUntil(() -> shadowOf(button.gatt()).isClosed(), 10000);

        // STATE_ON alone brings the saved device back, with no scan or save, and the battery icon
        // returns to green.
        activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        AppHost.idleUntil(() -> button.gatts.size() > links && hasColor(R.id.batteryLevelIV, Color.rgb(0, 160, 0)), 10000);
        assertTrue(shadowOf(button.gatt()).isConnected());
    }

    @Test
    public void batteryAndSignalLevelsAreBucketedAndOtherNotificationsIgnored() {
        pair();
        List<Integer> battery = new ArrayList<>();
        List<Integer> signal = new ArrayList<>();
        // The listener is registered on the static status callback. Levels reach it synchronously,
        // since the assertions follow the calls without idling.
        BluetoothService.statusCallBack.addBluetoothStatusListener(new BluetoothStatusListener() {
            public void showDevices() { }
            public void hideDevices() { }
            public void onBatteryLevelChange(int level, int position) { battery.add(level); }
            public void onWifiLevelChange(int level, int position) { signal.add(level); }
        });
        // Battery buckets as asserted: 9 gives 0, 10 and 49 give 50, and 50 gives 100.
        for (int level : new int[]{9, 10, 49, 50}) {
            BluetoothService.statusCallBack.setBatteryLvl(level, button.device);
        }
        assertEquals(Arrays.asList(0, 50, 50, 100), battery);
        // Signal steps by RSSI: -51 gives 5, -52 gives 4, -62 gives 3, -72 gives 2, -82 gives 1,
        // and both -92 and the out-of-range 666 give -1.
        for (int rssi : new int[]{-51, -52, -62, -72, -82, -92, 666}) {
            BluetoothService.statusCallBack.setWifiLvl(rssi, button.device);
        }
        assertEquals(Arrays.asList(5, 4, 3, 2, 1, -1, -1), signal);

        battery.clear();
        // Neither of these notifications changes the battery or starts a panic, which the empty
        // expiration log shows after a full second of idling.
        button.notify((byte) 0x05, (byte) 0x02);
        button.notify((byte) 0xAA, (byte) 0x01);
        AppHost.idleUntil(() -> false, 1000);
        assertTrue(battery.isEmpty());
        assertTrue(PanicService.logViewModel.getLogModelsExpiration().isEmpty());
        // This notification arrives through the button's thread; its value 30 falls in the 10 to
        // 49 bucket and is reported as 50.
        button.notify((byte) 0x07, (byte) 30);
        AppHost.idleUntil(() -> !battery.isEmpty(), 5000);
        assertEquals(Collections.singletonList(50), battery);
    }
}
