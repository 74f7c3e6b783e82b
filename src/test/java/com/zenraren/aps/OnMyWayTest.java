/*
 * Exercises On My Way under Robolectric with location and HTTP stack shadows, against a local
 * StationReceiver and LocationIqServer. The tests choose a destination by tapping the osmdroid map
 * or by address search, set the radius and end with the pickers, and save. They then cover
 * activation and the follow-me, end-warning, check-in and expiry alarms the service schedules.
 * Scheduled alarms are found by reading the service's PendingIntent fields through AppHost.field
 * and matching them in ShadowAlarmManager. They are then fired by hand, so the test rather than
 * the clock decides when each runs.
 */
package com.zenraren.aps;

import android.app.AlarmManager;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.app.FragmentTransaction;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zenraren.aps.onMyWay.fragment.OmwDialog;
import com.zenraren.aps.onMyWay.fragment.OnMyWaySettingsFragment;
import com.zenraren.aps.onMyWay.model.RendezVousSettingsModel;
import com.zenraren.aps.osm.RadiusOverlay;
import com.zenraren.aps.panic.service.PanicService;
import com.zenraren.aps.stubs.LocationIqServer;
import com.zenraren.aps.stubs.ShadowFusedLocationProviderClient;
import com.zenraren.aps.stubs.ShadowGoogleApiAvailability;
import com.zenraren.aps.stubs.ShadowHurlStack;
import com.zenraren.aps.stubs.StationReceiver;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.MapEventsOverlay;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Overlay;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** On My Way: the settings screen, activation, follow-me, check-in and the end. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowGoogleApiAvailability.class, ShadowFusedLocationProviderClient.class, ShadowHurlStack.class})
public class OnMyWayTest {
    // Every station message in these tests is checked to begin with this, followed by the code and
    // a bracket; e.g. PREFIX + "OW01] {|O{" for the creation.
    private static final String PREFIX = "12 [#1234|Nri03/";
    private StationReceiver station;
    private LocationIqServer locationIq;
    private MainActivity activity;
    // The running PanicService, whose private PendingIntent fields scheduled() reads.
    private PanicService service;

    @Before
    public void setUp() throws Exception {
        AppHost.reset();
        station = new StationReceiver("secret", 0);
        locationIq = new LocationIqServer();
        activity = AppHost.start();
        service = AppHost.panicService;
        // Both station ports point at the one receiver, so every alarm a test sends lands in
        // station.getAlarms().
        AppHost.provision(AppHost.config(station.getPort(), station.getPort(), "secret"));
    }

    @After
    public void tearDown() throws Exception {
        // The host is finished before both local servers are stopped.
        AppHost.finish();
        station.stop();
        locationIq.stop();
    }

    /** The screen is gated on a download id; it is added as MainActivity adds it. */
    private void openSettings() {
        // Adding the screen to the back stack lets onBackPressed remove it again. The nav_onmyway
        // tag is what fieldValue looks the fragment up by.
        FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
        transaction.hide(activity.getSupportFragmentManager().findFragmentByTag("home"));
        transaction.add(R.id.fragment_container, new OnMyWaySettingsFragment(), "nav_onmyway");
        transaction.addToBackStack("nav_onmyway");
        transaction.commit();
        AppHost.idle();
    }

    private MapView map() {
        ViewGroup container = activity.findViewById(R.id.location_OSMdroid);
        // The map is taken to be the container's last child; the cast fails if that child is not a
        // MapView.
        return (MapView) container.getChildAt(container.getChildCount() - 1);
    }

    private <T extends Overlay> T overlay(Class<T> type) {
        // Returns the first overlay of the given class, or null when the map has none, as before
        // any tap.
        for (Overlay overlay : map().getOverlays()) {
            if (type.isInstance(overlay)) {
                return type.cast(overlay);
            }
        }
        return null;
    }

    private void tapMapCentre() {
        MapView map = map();
        // Measured and laid out at 400 by 400 so the map has a size; the tap at (200, 200) is then
        // its centre.
        map.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        map.layout(0, 0, 400, 400);
        MotionEvent tap = MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 200, 200, 0);
        // The tap goes straight to the events overlay's single-tap handler rather than through
        // touch dispatch.
        overlay(MapEventsOverlay.class).onSingleTapConfirmed(tap, map);
        AppHost.idle();
    }

    /** Picks a date and a time through the screen's two pickers. */
    private void pickEnd(Calendar end) {
        AppHost.passClickDebounce();
        activity.findViewById(R.id.btnOMWDateTime).performClick();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Calendar.MONTH is zero-based, as DatePickerDialog expects, so no adjustment is needed.
        date.updateDate(end.get(Calendar.YEAR), end.get(Calendar.MONTH), end.get(Calendar.DAY_OF_MONTH));
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle();
        // The time picker opens once the date is confirmed, so by now it is the latest dialog.
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(end.get(Calendar.HOUR_OF_DAY), end.get(Calendar.MINUTE));
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private RendezVousSettingsModel stored() {
        return PanicService.rendezVousSettingsViewModel.getSettingsValue();
    }

    @Test
    public void tapSetsTheDestinationAndSaveStoresItWithRadiusAndEnd() {
        openSettings();
        assertNull(overlay(Marker.class));
        tapMapCentre();
        Marker marker = overlay(Marker.class);
        assertTrue(marker != null && overlay(RadiusOverlay.class) != null);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.widget02).getVisibility());
        ((SeekBar) activity.findViewById(R.id.seekerRadius)).setProgress(5);
        assertEquals("Radius : 50 meters", text(R.id.labelRadius));

        // An end two minutes away is refused: the invalid-time label shows and the stored radius
        // stays 0, so nothing was saved.
        Calendar soon = Calendar.getInstance();
        soon.add(Calendar.MINUTE, 2);
        pickEnd(soon);
        AppHost.passClickDebounce();
        activity.findViewById(R.id.btnSave).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.labelInvalidDateTime).getVisibility());
        assertEquals(0, stored().getOmwRadius());

        // Tomorrow at 10:30 is accepted; the save is polled for up to 5000 ms until the radius
        // reads 50.
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        tomorrow.set(Calendar.HOUR_OF_DAY, 10);
        tomorrow.set(Calendar.MINUTE, 30);
        pickEnd(tomorrow);
        activity.findViewById(R.id.btnSave).performClick();
        AppHost.idleUntil(() -> stored().getOmwRadius() == 50, 5000);
        RendezVousSettingsModel saved = stored();
        assertEquals(50, saved.getOmwRadius());
        // The saved point is the marker's, and the end keeps the picked day, hour and minute.
        assertEquals(marker.getPosition().getLatitude(), saved.getOmwLatitude(), 1e-9);
        assertEquals(marker.getPosition().getLongitude(), saved.getOmwLongitude(), 1e-9);
        assertEquals(tomorrow.get(Calendar.DAY_OF_YEAR), saved.getOmwCalendar().get(Calendar.DAY_OF_YEAR));
        assertEquals(10, saved.getOmwCalendar().get(Calendar.HOUR_OF_DAY));
        assertEquals(30, saved.getOmwCalendar().get(Calendar.MINUTE));
    }

    @Test
    public void pointLeftUnsavedIsGoneWhenTheScreenOpensAgain() {
        openSettings();
        tapMapCentre();
        // Back pops the screen with the tapped point still unsaved.
        activity.onBackPressed();
        AppHost.idle();
        openSettings();
        // Reopened, the screen has no marker, and saving only a new end leaves latitude and radius
        // at 0.
        assertNull(overlay(Marker.class));
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        pickEnd(tomorrow);
        activity.findViewById(R.id.btnSave).performClick();
        AppHost.idleUntil(() -> stored().getOmwCalendar().get(Calendar.DAY_OF_YEAR) == tomorrow.get(Calendar.DAY_OF_YEAR), 5000);
        assertEquals(tomorrow.get(Calendar.DAY_OF_YEAR), stored().getOmwCalendar().get(Calendar.DAY_OF_YEAR));
        assertEquals(0, stored().getOmwLatitude(), 0);
        assertEquals(0, stored().getOmwRadius());
    }

    private AutoCompleteTextView search(String query, int expected) {
        AutoCompleteTextView field = activity.findViewById(R.id.searchTextView);
        field.setText(query);
        // A count of 0 also holds before any reply arrives, so for an empty result the wait also
        // needs the fragment's lock field to read FALSE.
        AppHost.idleUntil(() -> field.getAdapter().getCount() == expected
                && (expected > 0 || (Boolean) fieldValue("lock") == Boolean.FALSE), 10000);
        return field;
    }

    // Reflective failures become AssertionError, an unchecked type, so this can run inside the
    // idleUntil lambda.
    private Object fieldValue(String name) {
        try {
            return AppHost.field(activity.getSupportFragmentManager().findFragmentByTag("nav_onmyway"), name);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void addressSearchListsTheMatchesAndPickingOneSetsTheDestination() {
        openSettings();
        // The quoted query is expected to give two matches, the first with the label checked
        // below.
        AutoCompleteTextView field = search("\"NOTRE-DAME\"", 2);
        assertEquals("Notre-Dame Basilica, Rue Notre-Dame Ouest, Montreal, Quebec, Canada", field.getAdapter().getItem(0).toString());
        // Picks the first match through the field's item listener with null views; the marker then
        // sits at that match's coordinates.
        field.getOnItemClickListener().onItemClick(null, null, 0, 0);
        AppHost.idle();
        Marker marker = overlay(Marker.class);
        assertEquals(45.5045, marker.getPosition().getLatitude(), 1e-9);
        assertEquals(-73.5561, marker.getPosition().getLongitude(), 1e-9);

        // A query with no match leaves the list empty.
        field = search("Atlantis Harbour", 0);
        assertEquals(0, field.getAdapter().getCount());
    }

    /** Saved settings for a trip ending tomorrow, then Activate and its confirmation. */
    private void activate(JSONObject omw) throws Exception {
        // Stores the settings, waits until the radius shows they are loaded, starts GPS and feeds
        // a fix. It then presses the On My Way button and confirms its dialog.
        PanicService.rendezVousSettingsViewModel.addJsonSettings(omw);
        AppHost.idleUntil(() -> PanicService.rendezVousSettingsModel.getOmwRadius() == omw.optInt("omwRadius"), 5000);
        service.StartGpsListener(1);
        AppHost.simulateFix(45.5000, -73.5600, 5);
        AppHost.passClickDebounce();
        activity.btnOnMyWay_Click(activity.findViewById(R.id.OMWButton));
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle();
    }

    // The trip ends tomorrow with a 100 m radius and starts inactive. The follow-me delay of 30
    // matches the 30000 ms gap checked later. Each code starts one kind of message: OW01 creation,
    // AW01 cancellation, UW01 follow-me and NW01 check-in.
    private static JSONObject trip() throws Exception {
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        return new JSONObject().put("omwCheckInDelay", 1).put("omwCreationCode", "OW01").put("omwCancellationCode", "AW01")
                .put("omwFollowMeCode", "UW01").put("omwCheckInCode", "NW01").put("omwFollowMeDelay", 30)
                .put("omwEnabled", true).put("omwActive", false).put("omwLatitude", 45.5045).put("omwLongitude", -73.5561)
                .put("omwCalendar", tomorrow.getTimeInMillis()).put("omwRadius", 100);
    }

    private List<StationReceiver.Alarm> awaitAlarms(int count) {
        // Waits up to 20000 ms for at least count messages and returns the whole list, which may
        // hold more.
        AppHost.idleUntil(() -> station.getAlarms().size() >= count, 20000);
        return station.getAlarms();
    }

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
    }

    // Matches the PendingIntent read from the named service field against the scheduled alarms by
    // equals; null means that alarm is not scheduled, e.g. after a cancel.
    private ShadowAlarmManager.ScheduledAlarm scheduled(String field) {
        PendingIntent operation;
        try {
            operation = (PendingIntent) AppHost.field(service, field);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms().getScheduledAlarms()) {
            if (operation.equals(alarm.operation)) {
                return alarm;
            }
        }
        return null;
    }

    /** Activation sent and follow-me started (5 s after the station's answer). */
    private void activeTrip() throws Exception {
        activate(trip());
        String creation = awaitAlarms(1).get(0).text;
        assertTrue(creation, creation.startsWith(PREFIX + "OW01] {|O{"));
        // The JSON runs from just after "{|O" to before the last character, which drops the
        // closing brace of the wrapper around it.
        JSONObject data = new JSONObject(creation.substring(creation.indexOf("{|O") + 3, creation.length() - 1));
        assertEquals(100, data.getInt("omwRadius"));
        assertEquals(45.5045, data.getDouble("omwLatitude"), 1e-9);
        // The queue's thread marks the trip active, then posts the follow-me start 5 s later.
        AppHost.idleUntil(() -> {
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
            return scheduled("piOmwFollowMe") != null;
        }, 15000);
        assertTrue(PanicService.rendezVousSettingsModel.isOmwActive());
        assertTrue(scheduled("piOmwFollowMe") != null);
    }

    @Test
    public void activateSendsTheCreationThenFollowMeUntilCancel() throws Exception {
        activeTrip();
        // Taken before firing, so the next follow-me can be checked against this time.
        long fired = SystemClock.elapsedRealtime();
        alarms().fireAlarm(scheduled("piOmwFollowMe"));
        AppHost.idle();
        String position = awaitAlarms(2).get(1).text;
        assertTrue(position, position.startsWith(PREFIX + "UW01] {|O{") && position.contains("\"latitude\":45.5"));
        long next = scheduled("piOmwFollowMe").getTriggerAtMs();
        // The next run must be 30 s after the firing, allowing for the time the send took: no
        // earlier than fired + 30000 and no later than now + 30000.
        assertTrue(next >= fired + 30000 && next <= SystemClock.elapsedRealtime() + 30000);

        AppHost.passClickDebounce();
        // Pressed again during the trip, the button and its confirmation send the cancellation,
        // which carries the creation code.
        activity.btnOnMyWay_Click(activity.findViewById(R.id.OMWButton));
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        String cancellation = awaitAlarms(3).get(2).text;
        assertTrue(cancellation, cancellation.startsWith(PREFIX + "AW01] {|O{") && cancellation.contains("\"omwCreationCode\":\"OW01\""));
        // The queue's thread clears the flag first, then stops follow-me.
        AppHost.idleUntil(() -> scheduled("piOmwFollowMe") == null, 5000);
        assertFalse(PanicService.rendezVousSettingsModel.isOmwActive());
        assertNull(scheduled("piOmwFollowMe"));
    }

    @Test
    public void eachEndWarningVibratesAndSetsTheNext() throws Exception {
        activeTrip();
        // Fired long before the end, the warning vibrates for 2000 ms and sets the next one.
        alarms().fireAlarm(scheduled("piVibrate"));
        AppHost.idle();
        assertEquals(2000, shadowOf((android.os.Vibrator) service.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
        // Fired ahead of its time, it sets the warning 120 s before the end.
        long end = SystemClock.elapsedRealtime() + PanicService.rendezVousSettingsModel.getOmwCalendar().getTimeInMillis()
                - System.currentTimeMillis();
        // The end is converted to the elapsed-realtime clock as now plus the wall-clock time left;
        // e.g. an end about 86,400,000 ms away gives now + 86,400,000. The next warning must be
        // due 120000 ms before that, within 2000 ms.
        assertEquals(end - 120000, scheduled("piVibrate").getTriggerAtMs(), 2000);
    }

    private Dialog openCheckIn() throws Exception {
        // Fires the check-in alarm, then skips started activities until the OmwDialog one.
        // getNextStartedActivity returns null when none are left, which would end the loop with a
        // NullPointerException.
        alarms().fireAlarm(scheduled("piOmwCheckIn"));
        AppHost.idle();
        Intent dialogIntent = shadowOf(activity.getApplication()).getNextStartedActivity();
        while (!OmwDialog.class.getName().equals(dialogIntent.getComponent().getClassName())) {
            dialogIntent = shadowOf(activity.getApplication()).getNextStartedActivity();
        }
        assertEquals("checkInDialog", dialogIntent.getStringExtra("dialogName"));
        // Building the dialog activity from that intent shows the dialog checked below.
        Robolectric.buildActivity(OmwDialog.class, dialogIntent).setup();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.stillthere), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        return dialog;
    }

    @Test
    public void checkInDialogAnsweredSendsNothingAndLeftSendsCheckInMissed() throws Exception {
        activeTrip();
        Dialog dialog = openCheckIn();
        // While the question is open, a missed check-in alarm is scheduled; answering yes cancels
        // it.
        assertTrue(scheduled("piOmwCheckInFailed") != null);
        ((android.support.v7.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle();
        assertNull(scheduled("piOmwCheckInFailed"));

        // Asked again and left unanswered, the missed alarm fires. It sends the check-in code as
        // the second station message, after the creation.
        openCheckIn();
        alarms().fireAlarm(scheduled("piOmwCheckInFailed"));
        AppHost.idle();
        String missed = awaitAlarms(2).get(1).text;
        assertTrue(missed, missed.startsWith(PREFIX + "NW01] {|O{"));
    }

    @Test
    public void endPassingStopsFollowMeAndCallsPanicClick() throws Exception {
        activeTrip();
        // A download id with an expiry already past: the licence check in PanicClick refuses and logs it.
        PanicService.generalSettingsModel.setDownloadId("ABCDE12345");
        // 86400000 ms is one day, so the expiry set here is a day in the past.
        PanicService.generalSettingsModel.setServiceExpirationValue(String.valueOf(System.currentTimeMillis() - 86400000L));
        alarms().fireAlarm(scheduled("piOmwExpiration"));
        AppHost.idle();
        // Passing the end ends the trip and unschedules follow-me. The refused check is logged as
        // ERROR_EXPIRED, and the service is left inactive.
        assertFalse(PanicService.rendezVousSettingsModel.isOmwActive());
        assertNull(scheduled("piOmwFollowMe"));
        AppHost.idleUntil(() -> !PanicService.logViewModel.getLogModelsExpiration().isEmpty(), 10000);
        assertEquals(com.zenraren.aps.helper.expiration.ExpirationManager.ExpirationState.ERROR_EXPIRED,
                PanicService.logViewModel.getLogModelsExpiration().get(0).getExpirationState());
        assertFalse(PanicService.statusModel.isActive());
    }

    @Test
    public void mainScreenShowsTheCountdownAndTheDistance() throws Exception {
        activeTrip();
        // Two seconds of main-looper time let the countdown be drawn.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        String countdown = text(R.id.omwCountdown);
        float[] distance = new float[1];
        // The expected distance runs from the fed fix to the trip's destination and is rounded to
        // whole meters by %.0f.
        android.location.Location.distanceBetween(45.5000, -73.5600, 45.5045, -73.5561, distance);
        // The end is about a day away, so the day count is 0 or 1, followed by lines for hours,
        // minutes, seconds and meters.
        assertTrue(countdown, countdown.matches("(?s)[01] days? +\\n\\d+ hours? *\\n\\d+ minutes? *\\n\\d+ seconds? *\\n\\d+ Meters *"));
        assertTrue(countdown, countdown.contains(String.format("\n%.0f Meters", distance[0])));
    }
}
