/*
 * Runs the app under Robolectric with shadowed Google location services and checks its log against
 * a local StationReceiver. The tests cover newest-first rows and filtering by kind on the log
 * screen, and cancelling a pending alarm from its row. They also cover how log notifications
 * replace one another and open the log at their row, no notification while the log screen shows,
 * the text and icons of every log state, and the notification id range of each kind. setUp resets
 * AppHost before starting the activity and opens a new receiver; tearDown finishes the host before
 * stopping that receiver.
 */
package com.zenraren.aps;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.zenraren.aps.helper.expiration.ExpirationManager;
import com.zenraren.aps.logs.model.LogModel;
import com.zenraren.aps.logs.model.LogModelAlarm;
import com.zenraren.aps.logs.model.LogModelBluetooth;
import com.zenraren.aps.logs.model.LogModelExpiration;
import com.zenraren.aps.logs.model.LogModelFriend;
import com.zenraren.aps.logs.viewModel.LogViewModel;
import com.zenraren.aps.panic.service.PanicService;
import com.zenraren.aps.stubs.ShadowFusedLocationProviderClient;
import com.zenraren.aps.stubs.ShadowGoogleApiAvailability;
import com.zenraren.aps.stubs.StationReceiver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The log screen, its filter, the cancel of a pending alarm and the log notifications. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowGoogleApiAvailability.class, ShadowFusedLocationProviderClient.class})
public class LogTest {
    // Opened with port 0 in each setUp; the tests read the port back with getPort() to build the
    // provisioning config.
    private StationReceiver station;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        // Reset comes before start, so the activity created here starts from the reset host state.
        AppHost.reset();
        station = new StationReceiver("secret", 0);
        activity = AppHost.start();
    }

    @After
    public void tearDown() throws Exception {
        // The host is finished before the receiver is stopped.
        AppHost.finish();
        station.stop();
    }

    /** The rows the log screen shows, laid out in full. */
    private List<View> rows(int count) {
        // Passes the expected row count to AppHost.rows, unlike layOut below, which takes whatever
        // is laid out at the moment.
        return AppHost.rows(activity.findViewById(R.id.LogRecyclerView), count);
    }

    private List<View> layOut() {
        // Has no count, so the filter loop polls it until the list has settled to one row with the
        // expected title.
        return AppHost.rows(activity.findViewById(R.id.LogRecyclerView));
    }

    private static String text(View row, int id) {
        // Throws ClassCastException if the id is not a TextView, and NullPointerException if the
        // row lacks that id.
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** A manual test alarm sent to the station, as the test button sends it. */
    private LogModelAlarm sendManualTest(int count) {
        // Starts the test, idles once, then waits up to 15000 ms until the list holds count alarms
        // and the one at index 0 has succeeded. Index 0 is the newest, so on the second call
        // (count 2) it is the second test that is returned.
        AppHost.panicService.StartTestTimer();
        AppHost.idle();
        AppHost.idleUntil(() -> alarms().size() == count && alarms().get(0).getSendState() == LogModelAlarm.SendState.SUCCEED, 15000);
        return alarms().get(0);
    }

    private List<LogModelAlarm> alarms() {
        return PanicService.logViewModel.getLogModelsAlarm();
    }

    private void pause() {
        // The condition is never true, so this always idles for the full 20 ms; the tests call it
        // between log entries whose order they later check.
        AppHost.idleUntil(() -> false, 20);
    }

    private NotificationManager notifications() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void logScreenListsEveryKindNewestFirstAndFiltersByKind() throws Exception {
        // Both the primary and the secondary station point at the same receiver.
        AppHost.provision(AppHost.config(station.getPort(), station.getPort(), "secret"));
        sendManualTest(1);
        pause();
        // A one-element array, because the callback lambda cannot assign a local variable.
        boolean[] sent = {false};
        ArrayList<String> pieces = new ArrayList<>();
        pieces.add("Me is here:");
        pieces.add("Me was here:");
        PanicService.friendViewModel.sendToAll("Where I am", pieces, () -> sent[0] = true, "Position obtained on");
        // Supplies a location fix when one is requested, so the send to friends can complete and
        // set sent[0].
        AppHost.simulateFixWhenAsked(45.5, -73.5, 5);
        AppHost.idleUntil(() -> sent[0], 10000);
        pause();
        PanicService.logViewModel.addLogModel(new LogModelBluetooth("HelpButton", LogModelBluetooth.ConnectionState.DISCONNECTED), true);
        pause();
        PanicService.logViewModel.addLogModel(new LogModelExpiration(ExpirationManager.ExpirationState.EXPIRED, Calendar.getInstance(), false), true);

        AppHost.select(activity, R.id.nav_log);
        // Entries were added as manual test, friends, Bluetooth, expiration, so newest first they
        // come back reversed: the expiration at 0 and the manual test at 3.
        List<View> rows = rows(4);
        assertEquals(4, rows.size());
        assertEquals("Subscription", text(rows.get(0), R.id.titleTV));
        assertEquals("Your subscription has expired. Please contact your provider.", text(rows.get(0), R.id.messageTV));
        // The spaces inside and at the end of the expected title are part of the text.
        assertEquals("Help button ( HelpButton ) ", text(rows.get(1), R.id.titleTV));
        assertEquals("Position sent to friends", text(rows.get(2), R.id.titleTV));
        assertEquals("Manual test", text(rows.get(3), R.id.titleTV));
        assertEquals("Manual test was received by the monitoring station. (primary station)", text(rows.get(3), R.id.messageTV));
        ImageView icon = rows.get(3).findViewById(R.id.bigIconIV);
        // getCreatedFromResId tells which drawable resource the icon was loaded from.
        assertEquals(R.drawable.test_aps, shadowOf(icon.getDrawable()).getCreatedFromResId());
        icon = rows.get(1).findViewById(R.id.bigIconIV);
        assertEquals(R.drawable.bluetooth, shadowOf(icon.getDrawable()).getCreatedFromResId());

        Spinner filter = activity.findViewById(R.id.filterLogSpinner);
        String[] titles = {"Manual test", "Position sent to friends", "Help button ( HelpButton ) ", "Subscription"};
        // Positions 1 to 4 each narrow the list to one kind, and titles[position - 1] is the row
        // expected; e.g. position 2 leaves only 'Position sent to friends'.
        for (int position = 1; position <= 4; position++) {
            filter.setSelection(position);
            // Copied to an effectively final local so the lambda below can use it.
            String title = titles[position - 1];
            AppHost.idleUntil(() -> layOut().size() == 1 && text(layOut().get(0), R.id.titleTV).equals(title), 5000);
            rows = layOut();
            assertEquals(1, rows.size());
            assertEquals(titles[position - 1], text(rows.get(0), R.id.titleTV));
        }

        // The back button leaves the log for the home fragment, with the action bar title back to
        // APS.
        AppHost.click(activity.findViewById(R.id.backBtn));
        assertEquals("APS", activity.getSupportActionBar().getTitle());
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("home").isVisible());
    }

    @Test
    public void pendingAlarmIsCancelledFromTheLogAndNotSent() throws Exception {
        // A receiver opened and stopped at once leaves a port with nothing listening. That port is
        // the primary station, while the secondary is the live receiver.
        StationReceiver closed = new StationReceiver("secret", 0);
        int deadPort = closed.getPort();
        closed.stop();
        AppHost.provision(AppHost.config(deadPort, station.getPort(), "secret"));
        // The service is marked active before the panic signal's PendingIntent, read from a
        // private field, is sent.
        PanicService.statusModel.setActive(true);
        ((android.app.PendingIntent) AppHost.field(AppHost.panicService, "piPanicSignal")).send();
        AppHost.idleUntil(() -> alarms().size() == 1, 5000);

        AppHost.select(activity, R.id.nav_log);
        // While the alarm is still pending, its row shows the cancel link.
        View cancel = rows(1).get(0).findViewById(R.id.cancelTV);
        assertEquals(View.VISIBLE, cancel.getVisibility());
        cancel.performClick();
        AppHost.idleUntil(() -> alarms().get(0).getSendState() == LogModelAlarm.SendState.CANCEL, 5000);

        // The first station times out after 10 s; the cancelled alarm is not tried on the second.
        AppHost.idleUntil(() -> false, 14000);
        // After the wait, the live secondary has received no alarm, the state is still CANCEL and
        // the link is hidden.
        assertTrue(station.getAlarms().isEmpty());
        assertEquals(LogModelAlarm.SendState.CANCEL, alarms().get(0).getSendState());
        assertEquals(View.GONE, rows(1).get(0).findViewById(R.id.cancelTV).getVisibility());
    }

    @Test
    public void notificationReplacesThePreviousOneAndItsTapOpensTheLogAtItsRow() throws Exception {
        AppHost.provision(AppHost.config(station.getPort(), station.getPort(), "secret"));
        LogModelFriend friendLog = new LogModelFriend();
        friendLog.setPositionState(LogModelFriend.PositionState.NO_POSITION);
        friendLog.addFailName("Ann");
        // addLogModel returns the stored id as a long. The stored copy is fetched back so that its
        // notification id is the one used below.
        int friendId = (int) PanicService.logViewModel.addLogModel(friendLog, true);
        LogModel storedFriendLog = PanicService.logViewModel.getLogModel(friendId, LogViewModel.FRIEND);
        // Posts the friend log's notification directly, before any alarm is sent.
        com.zenraren.aps.logs.helper.LogNotifier.notifyLogModel(activity, storedFriendLog);
        pause();
        LogModelAlarm first = sendManualTest(1);
        pause();
        // A second manual test; its notification is expected to replace the first alarm's, whose
        // id must then have no notification.
        LogModelAlarm second = sendManualTest(2);
        // Waits until the second alarm's notification exists and its text already reports the
        // station's receipt rather than an earlier state.
        AppHost.idleUntil(() -> shadowOf(notifications()).getNotification(second.getNotificationId()) != null
                && shadowOf(notifications()).getNotification(second.getNotificationId()).extras
                .getCharSequence(Notification.EXTRA_TEXT).toString().contains("received"), 5000);
        assertNull(shadowOf(notifications()).getNotification(first.getNotificationId()));
        Notification alarm = shadowOf(notifications()).getNotification(second.getNotificationId());
        assertEquals("Manual test", alarm.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Manual test was received by the monitoring station. (primary station)",
                alarm.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // The friend notification, posted before both alarms, is still present. Tapping it starts
        // MainActivity with that notification id as the logId extra.
        Notification friend = shadowOf(notifications()).getNotification(storedFriendLog.getNotificationId());
        friend.contentIntent.send();
        AppHost.idle();
        Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(storedFriendLog.getNotificationId(), open.getIntExtra("logId", 0));

        // Newest first, the list holds the two alarms at positions 0 and 1 and the friend log at
        // 2, so the opened log must have scrolled to show position 2.
        MainActivity opened = AppHost.startActivity(open);
        Fragment logs = opened.getSupportFragmentManager().findFragmentByTag("log_fragment");
        assertTrue(logs.isVisible());
        assertEquals("Logs", opened.getSupportActionBar().getTitle());
        RecyclerView list = logs.getView().findViewById(R.id.LogRecyclerView);
        AppHost.idle();
        LinearLayoutManager layout = (LinearLayoutManager) list.getLayoutManager();
        assertTrue(layout.findFirstVisibleItemPosition() <= 2 && layout.findLastVisibleItemPosition() >= 2);
    }

    @Test
    public void noNotificationWhileTheLogScreenShows() throws Exception {
        AppHost.provision(AppHost.config(station.getPort(), station.getPort(), "secret"));
        AppHost.select(activity, R.id.nav_log);
        // Counts notifications already posted, so the checks below compare against this count
        // rather than zero.
        int before = shadowOf(notifications()).size();
        LogModelAlarm shown = sendManualTest(1);
        // Sent while the log screen is on top, the test adds a row but no notification.
        assertEquals(before, shadowOf(notifications()).size());
        assertEquals(1, rows(1).size());

        // Back leaves the log screen, so the second test posts exactly one notification, and the
        // first alarm's id still has none.
        activity.onBackPressed();
        AppHost.idle();
        sendManualTest(2);
        AppHost.idleUntil(() -> shadowOf(notifications()).size() == before + 1, 5000);
        assertEquals(before + 1, shadowOf(notifications()).size());
        assertNull(shadowOf(notifications()).getNotification(shown.getNotificationId()));
    }

    @Test
    public void everyLogStateHasItsTitleAndMessage() {
        Context context = RuntimeEnvironment.getApplication();
        // Each row is an alarm type, a subtype and the title expected for that pair.
        Object[][] alarmKinds = {
                {LogModelAlarm.AlarmType.PANIC, LogModelAlarm.Subtype.DEFAULT, "Panic alarm"},
                {LogModelAlarm.AlarmType.PANIC, LogModelAlarm.Subtype.PANIC_STOP, "Panic stop"},
                {LogModelAlarm.AlarmType.MANUAL_TEST, LogModelAlarm.Subtype.DEFAULT, "Manual test"},
                {LogModelAlarm.AlarmType.PERIODIC_TEST, LogModelAlarm.Subtype.DEFAULT, "Periodic test"},
                {LogModelAlarm.AlarmType.RENDEZVOUS, LogModelAlarm.Subtype.CREATION, "On My Way activation"},
                {LogModelAlarm.AlarmType.RENDEZVOUS, LogModelAlarm.Subtype.CANCELLATION, "On My Way cancellation"},
                {LogModelAlarm.AlarmType.RENDEZVOUS, LogModelAlarm.Subtype.AUTOMATIC_TRACKING, "On My Way position"},
                {LogModelAlarm.AlarmType.RENDEZVOUS, LogModelAlarm.Subtype.PERIODIC_TEST, "Missed check-in"},
                {LogModelAlarm.AlarmType.ROADSIDE, LogModelAlarm.Subtype.DEFAULT, "Roadside assistance alarm"},
                {LogModelAlarm.AlarmType.MEDICAL, LogModelAlarm.Subtype.DEFAULT, "Medical alarm"},
                {LogModelAlarm.AlarmType.FIRE, LogModelAlarm.Subtype.DEFAULT, "Fire alarm"}};
        // Every SendState and Detail is tried for each pair. The title must match exactly, the
        // message must start with the title and a space, and the icon and background resources
        // must be non-zero.
        for (Object[] kind : alarmKinds) {
            for (LogModelAlarm.SendState state : LogModelAlarm.SendState.values()) {
                for (LogModelAlarm.Detail detail : LogModelAlarm.Detail.values()) {
                    LogModelAlarm log = new LogModelAlarm(7, Calendar.getInstance(), (LogModelAlarm.AlarmType) kind[0],
                            (LogModelAlarm.Subtype) kind[1], state, detail);
                    assertEquals(kind[2], log.getTitleCharSequence(context));
                    String message = log.getMessageCharSequence(context).toString();
                    assertTrue(message, message.startsWith(kind[2] + " "));
                    assertTrue(log.getLargeIconResource(context) != 0 && log.getSmallIconResource(context) != 0
                            && log.getBackgroundResource(context) != 0);
                }
            }
        }
        // One combination is checked word for word: a failed panic with no destination.
        LogModelAlarm panic = new LogModelAlarm(7, Calendar.getInstance(), LogModelAlarm.AlarmType.PANIC,
                LogModelAlarm.Subtype.DEFAULT, LogModelAlarm.SendState.FAILED, LogModelAlarm.Detail.NO_DESTINATION);
        assertEquals("Panic alarm could not be sent. No monitoring station is set.", panic.getMessageCharSequence(context));

        for (LogModelBluetooth.ConnectionState state : LogModelBluetooth.ConnectionState.values()) {
            LogModelBluetooth log = new LogModelBluetooth(3, Calendar.getInstance(), "Key", state);
            // Bluetooth logs need only a non-empty message and a non-zero small icon and
            // background.
            assertTrue(log.getMessageCharSequence(context).length() > 0);
            assertTrue(log.getSmallIconResource(context) != 0 && log.getBackgroundResource(context) != 0);
        }
        for (LogModelFriend.PositionState state : LogModelFriend.PositionState.values()) {
            ArrayList<String> names = new ArrayList<>();
            names.add("Ann");
            LogModelFriend log = new LogModelFriend(3, Calendar.getInstance(), names, new ArrayList<String>(), new ArrayList<String>(), state);
            // The expected start is the string resource named after the state plus _detail.
            // getIdentifier returns 0 when no such resource exists, and getString then throws
            // Resources.NotFoundException.
            assertTrue(log.getMessageCharSequence(context).toString().startsWith(
                    context.getString(context.getResources().getIdentifier(state.name() + "_detail", "string", context.getPackageName()))));
        }
        for (ExpirationManager.ExpirationState state : ExpirationManager.ExpirationState.values()) {
            LogModelExpiration log = new LogModelExpiration(3, Calendar.getInstance(), state, Calendar.getInstance(), false);
            // Every expiration state's message ends with the advice to contact the provider.
            assertTrue(log.getMessageCharSequence(context).toString().endsWith(" Please contact your provider."));
        }
        // With the last argument true, even NOT_EXPIRED gives a message that starts with the end
        // date.
        LogModelExpiration remember = new LogModelExpiration(3, Calendar.getInstance(), ExpirationManager.ExpirationState.NOT_EXPIRED, Calendar.getInstance(), true);
        assertTrue(remember.getMessageCharSequence(context).toString().startsWith("Your subscription end date: "));
    }

    @Test
    public void notificationIdsKeepEachKindInItsOwnRange() {
        Calendar now = Calendar.getInstance();
        // The same stored id 12 maps to a separate range per kind. Bluetooth keeps 12, while
        // expiration, friend and alarm add 250,000,000, 500,000,000 and 750,000,000; e.g. the
        // alarm gets 750,000,012. A null state or detail is enough to get the id.
        assertEquals(12, new LogModelBluetooth(12, now, "Key", LogModelBluetooth.ConnectionState.RECONNECTED).getNotificationId());
        assertEquals(250_000_012, new LogModelExpiration(12, now, ExpirationManager.ExpirationState.EXPIRED, now, false).getNotificationId());
        assertEquals(500_000_012, new LogModelFriend(12, now, new ArrayList<String>(), new ArrayList<String>(), new ArrayList<String>(), null).getNotificationId());
        assertEquals(750_000_012, new LogModelAlarm(12, now, LogModelAlarm.AlarmType.PANIC, LogModelAlarm.Subtype.DEFAULT, LogModelAlarm.SendState.SENDING, null).getNotificationId());
    }
}
