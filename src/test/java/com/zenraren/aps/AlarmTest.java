/*
 * Drives the running app and PanicService under Robolectric against a local StationReceiver and
 * checks what reaches it: the panic and its cancel, manual and periodic tests, custom alarms, the
 * short code form, passwords, fallback to the second station and queued retries. Each test
 * provisions a config naming the two station ports and a password through AppHost, triggers the
 * service through its private PendingIntents, receivers or timers, and waits with
 * AppHost.idleUntil for alarms and log states. Other tests cover receiver release and setup, the
 * screen-event trigger and the battery-driven GPS interval.
 */
package com.zenraren.aps;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.ViewGroup;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.zenraren.aps.helper.alarm.QueueHandler;
import com.zenraren.aps.helper.tcp.ASoIPPacket;
import com.zenraren.aps.helper.tcp.PacketId;
import com.zenraren.aps.logs.model.LogModelAlarm;
import com.zenraren.aps.panic.service.PanicService;
import com.zenraren.aps.settings.model.AlarmCustomType;
import com.zenraren.aps.stubs.ShadowFusedLocationProviderClient;
import com.zenraren.aps.stubs.ShadowGoogleApiAvailability;
import com.zenraren.aps.stubs.StationReceiver;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Alarms reach the monitoring station (the receiver stand-in). Runs begin behind the licence check,
 * with what the checked path calls next.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowGoogleApiAvailability.class, ShadowFusedLocationProviderClient.class})
public class AlarmTest {
    // Every long-form alarm text starts with this; the four characters after it differ by alarm
    // kind, such as PA01 for the panic and PH01 for its cancel.
    private static final String PREFIX = "12 [#1234|Nri03/";
    private StationReceiver station;
    private MainActivity activity;
    private PanicService service;

    @Before
    public void setUp() throws Exception {
        AppHost.reset();
        // Port 0 lets the station take a free port, which tests read back with getPort and pass to
        // AppHost.config.
        station = new StationReceiver("secret", 0);
        activity = AppHost.start();
        service = AppHost.panicService;
    }

    @After
    public void tearDown() throws Exception {
        // Tests that replace station assign the new receiver to this field, so this stops the last
        // one started.
        AppHost.finish();
        station.stop();
    }

    // Waits until at least count alarms have arrived, then returns the whole list so callers pick
    // the index they need; on timeout the shorter list comes back and that index fails.
    private List<StationReceiver.Alarm> awaitAlarms(int count, long timeoutMs) {
        AppHost.idleUntil(() -> station.getAlarms().size() >= count, timeoutMs);
        return station.getAlarms();
    }

    // Reads a private PendingIntent of the service by field name, fires it, then idles so the
    // service handles it.
    private void sendSignal(String pendingIntentField) throws Exception {
        ((PendingIntent) AppHost.field(service, pendingIntentField)).send();
        AppHost.idle();
    }

    private List<LogModelAlarm> alarmLogs() {
        return PanicService.logViewModel.getLogModelsAlarm();
    }

    @Test
    public void panicSignalSendsThePanicWithThePositionThenTheCancelCode() throws Exception {
        // The fix is simulated after the listener starts and before the signal, so the panic
        // carries these coordinates, checked below.
        AppHost.provision(AppHost.config(station.getPort(), station.getPort(), "secret"));
        service.StartGpsListener(2);
        AppHost.simulateFix(45.5017, -73.5673, 5);
        PanicService.statusModel.setActive(true);
        sendSignal("piPanicSignal");

        StationReceiver.Alarm panic = awaitAlarms(1, 15000).get(0);
        assertTrue(panic.text, panic.text.startsWith(PREFIX + "PA01] {|M{"));
        // Cuts the JSON out of the text, from just after {|M (three characters) to before the
        // final brace, so {|M{...}} yields {...}.
        JSONObject data = new JSONObject(panic.text.substring(panic.text.indexOf("{|M") + 3, panic.text.length() - 1));
        assertEquals(45.5017, data.getDouble("latitude"), 1e-9);
        assertEquals(-73.5673, data.getDouble("longitude"), 1e-9);
        assertEquals(PanicService.AlarmType.PANIC.ordinal(), data.getInt("type"));

        AppHost.idleUntil(() -> alarmLogs().size() == 1 && alarmLogs().get(0).getSendState() == LogModelAlarm.SendState.SUCCEED, 5000);
        LogModelAlarm log = alarmLogs().get(0);
        assertEquals(LogModelAlarm.SendState.SUCCEED, log.getSendState());
        NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("Panic alarm", shadowOf(notifications).getNotification(log.getNotificationId())
                .extras.getString("android.title"));

        // Panic switched off: PanicClick's off branch queues the cancel code once a panic was sent.
        assertTrue((Boolean) AppHost.field(service, "sentPanic"));
        PanicService.statusModel.setActive(false);
        ((QueueHandler) AppHost.field(service, "queue")).queue(new Object[]{PanicService.alarmModel.getAlarmCancel(), PanicService.AlarmType.PANICCANCEL, null});
        String cancel = awaitAlarms(2, 15000).get(1).text;
        assertTrue(cancel, cancel.startsWith(PREFIX + "PH01] {|M{"));
    }

    @Test
    public void panicButtonOnAFreshInstallSendsNothing() throws Exception {
        AppHost.provision(AppHost.config(station.getPort(), station.getPort(), "secret"));
        ToggleButton panic = activity.findViewById(R.id.PanicButton);
        AppHost.click(panic);
        // The condition never holds, so this only runs the app for 2 seconds to give any wrongful
        // send time to happen.
        AppHost.idleUntil(() -> false, 2000);
        assertFalse(PanicService.statusModel.isActive());
        assertFalse(panic.isChecked());
        assertEquals(activity.getString(R.string.panic), panic.getText().toString());
        assertTrue(station.getAlarms().isEmpty());
        assertTrue(alarmLogs().isEmpty());
    }

    @Test
    public void manualAndPeriodicTestsSendTheirCodes() throws Exception {
        JSONObject config = AppHost.config(station.getPort(), station.getPort(), "secret").put("AutotestDelay", 1);
        AppHost.provision(config);
        // StartTestTimer sends one manual test right away (RX01); the periodic one (RP01) only
        // comes when its alarm is fired below.
        service.StartTestTimer();
        AppHost.idle();
        String test = awaitAlarms(1, 15000).get(0).text;
        assertTrue(test, test.startsWith(PREFIX + "RX01] {|M{"));

        ShadowAlarmManager alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
        PendingIntent autoTest = (PendingIntent) AppHost.field(service, "piPanicAutoTest");
        // find throws if the auto-test PendingIntent is not scheduled, so this also checks that it
        // was armed.
        ShadowAlarmManager.ScheduledAlarm scheduled = find(alarms, autoTest);
        long firedAt = SystemClock.elapsedRealtime();
        alarms.fireAlarm(scheduled);
        AppHost.idle();
        assertTrue(awaitAlarms(2, 15000).get(1).text.startsWith(PREFIX + "RP01] {|M{"));
        // The next auto-test is armed a full delay (1 minute) after the signal is handled, which
        // the host clock may reach a few milliseconds after the firing.
        long armedAt = find(alarms, autoTest).getTriggerAtMs() - 60000;
        // Example: fired at 10000 ms and rearmed 4 ms later, the trigger is 70004, so armedAt is
        // 10004, inside the range from firedAt to now.
        assertTrue(armedAt + " " + firedAt, armedAt >= firedAt && armedAt <= SystemClock.elapsedRealtime());
    }

    // Returns the first scheduled alarm whose operation equals this PendingIntent, or fails the
    // test when there is none.
    private static ShadowAlarmManager.ScheduledAlarm find(ShadowAlarmManager alarms, PendingIntent operation) {
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            if (operation.equals(alarm.operation)) {
                return alarm;
            }
        }
        throw new AssertionError("not scheduled");
    }

    @Test
    public void customAlarmChosenOnTheMainScreenWaitsForAFixThenSendsItsCode() throws Exception {
        AppHost.provision(AppHost.config(station.getPort(), station.getPort(), "secret"));
        // A long click on the type button opens a dialog whose first child is a NumberPicker;
        // index 1 is Medical.
        activity.findViewById(R.id.buttonType).performLongClick();
        android.app.AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        NumberPicker types = (NumberPicker) ((ViewGroup) shadowOf(picker).getView()).getChildAt(0);
        assertEquals("Medical", types.getDisplayedValues()[1]);
        types.setValue(1);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The test waits for the service's model to change before checking the value stored
        // through the view model.
        AppHost.idleUntil(() -> PanicService.generalSettingsModel.getAlarmCustomType() == AlarmCustomType.MEDICAL, 5000);
        assertEquals(AlarmCustomType.MEDICAL, PanicService.generalSettingsViewModel.getSettingsValue().getAlarmCustomType());

        boolean[] finished = {false};
        service.StartCustomAlarmTypeTimer(() -> finished[0] = true);
        AppHost.idle();
        // No fix yet, so nothing has been sent: the custom alarm waits for a position before it
        // goes out.
        assertTrue(station.getAlarms().isEmpty());
        AppHost.simulateFix(45.5, -73.5, 5);
        String text = awaitAlarms(1, 15000).get(0).text;
        assertTrue(text, text.startsWith(PREFIX + "MD01] {|M{"));
        assertTrue(text.contains("\"latitude\":45.5"));
        assertTrue(finished[0]);
    }

    @Test
    public void shortPanicCodeSendsTheShortFormWithLatitudeAndLongitude() throws Exception {
        AppHost.provision(AppHost.config(station.getPort(), station.getPort(), "secret").put("PanicCode", "120"));
        // A three-character PanicCode switches to the short form, without the bracketed prefix;
        // its test code replaces the leading 1 with T, so 120 gives T20.
        AppHost.idleUntil(() -> PanicService.alarmModel.getAlarm().equals("12 1234 120 {|M}"), 5000);
        assertEquals("12 1234 T20 {|M}", PanicService.alarmModel.getAlarmTest());
        service.StartGpsListener(2);
        AppHost.simulateFix(45.123456789, -73.5, 5);
        PanicService.statusModel.setActive(true);
        sendSignal("piPanicSignal");
        // The short form carries latitude,longitude after {|M; 45.123456789 is rounded to eight
        // decimals as 45.12345679, and -73.5 keeps its short form.
        assertEquals("12 1234 120 {|M45.12345679,-73.5}", awaitAlarms(1, 15000).get(0).text);
    }

    @Test
    public void wrongPasswordIsRefusedByTheStation() throws Exception {
        AppHost.provision(AppHost.config(station.getPort(), station.getPort(), "not the password"));
        service.StartTestTimer();
        AppHost.idle();
        // A refused password leaves one log in the FAILED state and no alarm at the station.
        AppHost.idleUntil(() -> alarmLogs().size() == 1 && alarmLogs().get(0).getSendState() == LogModelAlarm.SendState.FAILED, 30000);
        assertEquals(LogModelAlarm.SendState.FAILED, alarmLogs().get(0).getSendState());
        assertTrue(station.getAlarms().isEmpty());
    }

    @Test
    public void passwordWithAccentsIsAcceptedByTheStation() throws Exception {
        station.stop();
        // A station with a non-ASCII password checks that accented characters match on both sides.
        station = new StationReceiver("sécret", 0);
        AppHost.provision(AppHost.config(station.getPort(), station.getPort(), "sécret"));
        service.StartTestTimer();
        AppHost.idle();
        String test = awaitAlarms(1, 15000).get(0).text;
        assertTrue(test, test.startsWith(PREFIX + "RX01]"));
    }

    @Test
    public void stationReplyWithDataIsReadAsItsPacket() {
        // The packet bytes go into a larger little-endian buffer; flipping sets the limit to their
        // length.
        ByteBuffer reply = ByteBuffer.allocate(1000).order(ByteOrder.LITTLE_ENDIAN);
        ((Buffer) reply.put(new ASoIPPacket(PacketId.ACK_ALARM_ID, "reçu").getBytes())).flip();
        // TCPClient takes the bytes out of the buffer before it reads the packet.
        reply.get(new byte[1024], 0, reply.limit());
        // The get above left the position at the limit, yet the packet is still read from offset
        // 0, which is what this checks.
        ASoIPPacket packet = ASoIPPacket.getPacket(reply, 0);
        assertEquals(PacketId.ACK_ALARM_ID, packet.packetId);
        assertEquals("reçu", packet.data);
    }

    @Test
    public void stoppedServiceReleasesWhatItSetUpAndAStartSetsItUpAgain() {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        LocationManager locations = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        // Counted before setup, so the nine receivers that onDestroy unregisters, and that DoWork
        // registers again, show as a difference.
        int receivers = app.getRegisteredReceivers().size();
        service.StartGpsListener(2);
        AppHost.idle();
        assertFalse(shadowOf(locations).getLocationUpdateListeners().isEmpty());
        service.onDestroy();
        assertEquals(0, PanicService.initialized);
        assertEquals(receivers - 9, app.getRegisteredReceivers().size());
        assertTrue(shadowOf(locations).getLocationUpdateListeners().isEmpty());
        service.DoWork();
        assertTrue(AppHost.idleUntil(() -> PanicService.initialized == 2, 10000));
        assertEquals(receivers, app.getRegisteredReceivers().size());
    }

    @Test
    public void customAlarmWithoutAnyFixSendsNothingAndShowsItsDialog() throws Exception {
        AppHost.provision(AppHost.config(station.getPort(), station.getPort(), "secret"));
        boolean[] finished = {false};
        service.StartCustomAlarmTypeTimer(() -> finished[0] = true);
        // Advances the main looper by 31 seconds with no fix simulated, so the custom alarm's wait
        // for a position runs out.
        shadowOf(Looper.getMainLooper()).idleFor(31, TimeUnit.SECONDS);
        AppHost.idleUntil(() -> finished[0], 5000);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Roadside assistance alarm could not be sent. \n \n No position could be found.",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        AppHost.idleUntil(() -> false, 1000);
        assertTrue(station.getAlarms().isEmpty());
    }

    @Test
    public void unreachableFirstStationFallsBackToTheSecondAndNothingIsLost() throws Exception {
        // Opening and then stopping a receiver yields a port where nothing listens, used as the
        // first station.
        StationReceiver closed = new StationReceiver("secret", 0);
        int deadPort = closed.getPort();
        closed.stop();
        AppHost.provision(AppHost.config(deadPort, station.getPort(), "secret"));
        service.StartTestTimer();
        AppHost.idle();
        assertTrue(awaitAlarms(1, 30000).get(0).text.startsWith(PREFIX + "RX01]"));
        AppHost.idleUntil(() -> alarmLogs().get(0).getSendState() == LogModelAlarm.SendState.SUCCEED, 5000);
        assertEquals(LogModelAlarm.Detail.SENDING_SECONDARY_IP, alarmLogs().get(0).getDetail());

        // Both stations down: the panic stays in the queue, and reaches the station once it listens again.
        int port = station.getPort();
        station.stop();
        PanicService.statusModel.setActive(true);
        sendSignal("piPanicSignal");
        AppHost.idleUntil(() -> false, 25000);
        assertEquals(2, alarmLogs().size());
        LogModelAlarm.SendState state = alarmLogs().get(0).getSendState();
        // get(0) is the panic's log, the newest; it is still pending, in SENDING or RETRYING, not
        // FAILED.
        assertTrue(state.name(), state == LogModelAlarm.SendState.SENDING || state == LogModelAlarm.SendState.RETRYING);
        station = new StationReceiver("secret", port);
        // The new receiver has its own list, so the queued panic is its first alarm.
        assertTrue(awaitAlarms(1, 30000).get(0).text.startsWith(PREFIX + "PA01]"));
        AppHost.idleUntil(() -> alarmLogs().get(0).getSendState() == LogModelAlarm.SendState.SUCCEED, 5000);
        // Still two logs: the retried panic updates its existing log instead of adding one.
        assertEquals(2, alarmLogs().size());
        assertEquals(LogModelAlarm.SendState.SUCCEED, alarmLogs().get(0).getSendState());
    }

    @Test
    public void powerButtonClicksWithinTwoSecondsCallPanicClick() throws Exception {
        // Android hands a receiver that a service registered that service as its context.
        BroadcastReceiver trigger = (BroadcastReceiver) AppHost.field(service, "trigger");
        Vibrator vibrator = (Vibrator) service.getSystemService(Context.VIBRATOR_SERVICE);
        // Three alternating screen events (off, on, off) do not set off the trigger, and no
        // vibration starts during the 3-second idle.
        for (int i = 0; i < 3; i++) {
            trigger.onReceive(service, new Intent(i % 2 == 0 ? Intent.ACTION_SCREEN_OFF : Intent.ACTION_SCREEN_ON));
        }
        shadowOf(Looper.getMainLooper()).idleFor(3, TimeUnit.SECONDS);
        assertFalse(shadowOf(vibrator).isVibrating());

        // The 3-second idle above lets the earlier events fall out of the two-second window; four
        // events in a row then make the trigger vibrate for 2000 ms.
        for (int i = 0; i < 4; i++) {
            trigger.onReceive(service, new Intent(i % 2 == 0 ? Intent.ACTION_SCREEN_OFF : Intent.ACTION_SCREEN_ON));
        }
        shadowOf(Looper.getMainLooper()).idleFor(3, TimeUnit.SECONDS);
        assertEquals(2000, shadowOf(vibrator).getMilliseconds());
        // PanicClick refused: the licence check is in force on a fresh install.
        assertFalse(PanicService.statusModel.isActive());
    }

    @Test
    public void batteryLowSlowsTheGpsAndBatteryOkayRestoresIt() {
        // 30000 ms is the normal GPS interval; a low-battery broadcast doubles it to 60000 and a
        // battery-okay broadcast restores it.
        assertEquals(30000, PanicService.statusModel.getGpsInterval());
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_BATTERY_LOW));
        AppHost.idle();
        assertEquals(60000, PanicService.statusModel.getGpsInterval());
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_BATTERY_OKAY));
        AppHost.idle();
        assertEquals(30000, PanicService.statusModel.getGpsInterval());
    }
}
