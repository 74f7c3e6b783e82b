/*
 * Exercises the friends screen and position sending under Robolectric, with a GreenMail SMTP
 * server receiving the app's mail. setUp starts the server on a free local port and hands that
 * port to AppHost.provisionEmail. It also stores the user name Me and waits until both the view
 * model's stored value and the in-memory model carry it, because the messages begin with that
 * name. Tests add friends through the UI or directly with friend(), send the position through the
 * group button and a simulated fix, and read the outcome from the friend log, the received mail,
 * the started SMS intent and the notification.
 */
package com.zenraren.aps;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.zenraren.aps.friends.model.FriendModel;
import com.zenraren.aps.logs.model.LogModelFriend;
import com.zenraren.aps.panic.service.PanicService;
import com.zenraren.aps.stubs.ShadowFusedLocationProviderClient;
import com.zenraren.aps.stubs.ShadowGoogleApiAvailability;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jakarta.mail.internet.MimeMessage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Friends: the list, adding and editing them, sending them the user's position, the crash mail. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowGoogleApiAvailability.class, ShadowFusedLocationProviderClient.class})
public class FriendsTest {
    // Expected map link for the fix that sendMyPosition simulates; the same coordinates appear as
    // destination and as map centre.
    private static final String LINK = "http://maps.google.com/maps/dir//45.5017,-73.5673/@45.5017,-73.5673,17z";
    private GreenMail greenMail;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        AppHost.reset();
        // Port 0 lets the server bind a free port, which is read back from getSmtp() once started.
        greenMail = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
        greenMail.start();
        activity = AppHost.start();
        AppHost.provisionEmail(greenMail.getSmtp().getPort());
        PanicService.generalSettingsModel.setUsername("Me");
        // The write through the view model is asynchronous; the wait below covers both the write
        // and its read-back.
        PanicService.generalSettingsViewModel.addSettings(PanicService.generalSettingsModel);
        AppHost.idleUntil(() -> "Me".equals(PanicService.generalSettingsViewModel.getSettingsValue().getUsername())
                && "Me".equals(PanicService.generalSettingsModel.getUsername()), 5000);
    }

    @After
    public void tearDown() {
        AppHost.finish();
        greenMail.stop();
    }

    // Adds the friend straight through the view model, bypassing the add screen and its input
    // checks.
    private static FriendModel friend(String name, FriendModel.ContactType type, String contact) {
        FriendModel friend = new FriendModel();
        friend.setName(name);
        friend.setContactType(type);
        friend.setContact(contact);
        PanicService.friendViewModel.addFriendModel(friend);
        return friend;
    }

    private void click(int id) {
        AppHost.click(activity.findViewById(id));
    }

    // Passes the expected row count on to AppHost.rows; layOut gives the list's rows without a
    // count.
    private List<View> rows(int count) {
        return AppHost.rows(activity.findViewById(R.id.recyclerViewFriend), count);
    }

    private List<View> layOut() {
        return AppHost.rows(activity.findViewById(R.id.recyclerViewFriend));
    }

    private void type(int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    // Each friend becomes its name and contact joined by a space, in view-model order, so one
    // assertion checks both fields and the order.
    private List<String> names() {
        List<String> names = new ArrayList<>();
        for (FriendModel friend : PanicService.friendViewModel.getFriendModels()) {
            names.add(friend.getName() + " " + friend.getContact());
        }
        return names;
    }

    @Test
    public void friendListShowsTheFriendsAndStoresTheUserName() {
        friend("Ann", FriendModel.ContactType.EMAIL, "ann@example.com");
        friend("Bob", FriendModel.ContactType.SMS, "+15550100");
        AppHost.select(activity, R.id.nav_friends);
        assertEquals("Friends", activity.getSupportActionBar().getTitle());
        List<View> rows = rows(2);
        assertEquals("Ann", ((TextView) rows.get(0).findViewById(R.id.nameTv)).getText().toString());
        assertEquals("SMS", ((TextView) rows.get(1).findViewById(R.id.typeTv)).getText().toString());
        assertEquals("2", text(R.id.friendsNumber));
        // The header shows the user name stored in setUp.
        assertEquals("Me", text(R.id.nameTv));

        // Clicking the name shows an edit field; Enter commits it asynchronously, after which the
        // header shows the new name.
        click(R.id.nameTv);
        EditText name = activity.findViewById(R.id.nameEt);
        assertEquals(View.VISIBLE, name.getVisibility());
        name.setText("Zoe");
        name.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        AppHost.idleUntil(() -> "Zoe".equals(PanicService.generalSettingsViewModel.getSettingsValue().getUsername()), 5000);
        assertEquals("Zoe", PanicService.generalSettingsViewModel.getSettingsValue().getUsername());
        assertEquals("Zoe", text(R.id.nameTv));
    }

    @Test
    public void friendsAreAddedEditedDeletedAndCheckedBeforeSaving() {
        AppHost.select(activity, R.id.nav_friends);
        click(R.id.addFAB);
        // An empty form is refused with the error_friend toast.
        click(R.id.saveBtn);
        assertEquals(activity.getString(R.string.error_friend), ShadowToast.getTextOfLatestToast());
        type(R.id.nameET, "Ann");
        // Contacts are checked while typing: an address without a domain shows the email pattern
        // error at once, and clearing the name shows the name error.
        type(R.id.contactET, "ann@");
        assertEquals(activity.getString(R.string.email_pattern_error), text(R.id.contactErrorTv));
        type(R.id.nameET, "");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.nameErrorTv).getVisibility());
        type(R.id.nameET, "Ann");
        type(R.id.contactET, "ann@example.com");
        click(R.id.saveBtn);
        assertEquals(Arrays.asList("Ann ann@example.com"), names());
        AppHost.idleUntil(() -> "1".equals(text(R.id.friendsNumber)), 5000);
        assertEquals("1", text(R.id.friendsNumber));

        click(R.id.addFAB);
        type(R.id.nameET, "Bob");
        ((Spinner) activity.findViewById(R.id.typeSpinner)).setSelection(1);
        // Position 1 of the spinner is the SMS type, as asserted below; idling lets the selection
        // take effect before the contact is checked.
        AppHost.idle();
        type(R.id.contactET, "555-0100");
        // This number fails the SMS pattern, while the next one, with a leading plus and spaces,
        // passes and is stored as typed.
        assertEquals(activity.getString(R.string.sms_pattern_error), text(R.id.contactErrorTv));
        type(R.id.contactET, "+1 555 0100");
        click(R.id.saveBtn);
        // Saving an SMS friend first shows a warning dialog; the friend is added only after its
        // positive button.
        AlertDialog warning = (AlertDialog) ShadowDialog.getLatestDialog();
        warning.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle();
        assertEquals(Arrays.asList("Ann ann@example.com", "Bob +1 555 0100"), names());
        assertEquals(FriendModel.ContactType.SMS, PanicService.friendViewModel.getFriendModels().get(1).getContactType());

        // The id is kept so that the edit is checked on the same stored friend rather than on
        // whichever comes first.
        int annId = PanicService.friendViewModel.getFriendModels().get(0).getId();
        // Clicking a row opens it for editing with its contact filled in.
        AppHost.click(rows(2).get(0));
        assertEquals("ann@example.com", text(R.id.contactET));
        type(R.id.contactET, "ann@example.org");
        click(R.id.saveBtn);
        assertEquals("ann@example.org", PanicService.friendViewModel.getFriendModel(annId).getContact());

        // Opening the second row and deleting it leaves only Ann, both in storage and in the list.
        AppHost.click(rows(2).get(1));
        click(R.id.deleteFab);
        assertEquals(Arrays.asList("Ann ann@example.org"), names());
        assertEquals(1, rows(1).size());
    }

    @Test
    public void eleventhFriendIsRefused() {
        // After ten seeded friends, the add button refuses another with the max_friend toast and
        // never shows the add screen.
        for (int i = 0; i < 10; i++) {
            friend("F" + i, FriendModel.ContactType.EMAIL, "f" + i + "@example.com");
        }
        AppHost.select(activity, R.id.nav_friends);
        click(R.id.addFAB);
        assertEquals(activity.getString(R.string.max_friend), ShadowToast.getTextOfLatestToast());
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("add_friend_fragment"));
    }

    private void sendMyPosition() {
        // AppHost's click debounce is passed before each direct call to groupFab_Click in these
        // tests.
        AppHost.passClickDebounce();
        activity.groupFab_Click(activity.findViewById(R.id.groupFab));
        // The fix is supplied once the app asks for a location, at the coordinates LINK contains.
        AppHost.simulateFixWhenAsked(45.5017, -73.5673, 5);
    }

    private LogModelFriend awaitFriendLog() {
        // Done means both a friend log entry exists and the group button is enabled again; 30 s
        // allows for the mail round trip.
        AppHost.idleUntil(() -> !PanicService.logViewModel.getLogModelsFriend().isEmpty()
                && activity.findViewById(R.id.groupFab).isEnabled(), 30000);
        return PanicService.logViewModel.getLogModelsFriend().get(0);
    }

    @Test
    public void myPositionReachesEveryFriendByEmailAndSms() throws Exception {
        friend("Ann", FriendModel.ContactType.EMAIL, "ann@example.com");
        friend("Bob", FriendModel.ContactType.SMS, "+15550100");
        friend("Cid", FriendModel.ContactType.SMS, "+15550101");
        sendMyPosition();
        LogModelFriend log = awaitFriendLog();

        // Only the email friend gets a mail; the two SMS friends share one SMS intent.
        assertTrue(greenMail.waitForIncomingEmail(5000, 1));
        MimeMessage mail = greenMail.getReceivedMessages()[0];
        assertEquals("ann@example.com", mail.getAllRecipients()[0].toString());
        assertTrue(mail.getSubject().startsWith("Where I am "));
        String body = GreenMailUtil.getBody(mail);
        assertTrue(body.contains("Me is here:"));
        assertTrue(body.contains(LINK));

        Intent sms = shadowOf(activity).getNextStartedActivity();
        // Other activities may have been started first, so started intents are skipped until the
        // SENDTO one.
        while (!Intent.ACTION_SENDTO.equals(sms.getAction())) {
            sms = shadowOf(activity).getNextStartedActivity();
        }
        // Both numbers go into one smsto URI, joined by a semicolon and a space, in the order the
        // friends were added.
        assertEquals("smsto:+15550100; +15550101", sms.getData().toString());
        assertEquals("Me is here:\n" + LINK, sms.getStringExtra("sms_body"));

        // The log splits recipients by outcome: Ann under mail success, Bob and Cid under SMS
        // success, no failures, and the position marked as current.
        assertEquals(Arrays.asList("Ann"), log.getFriendSuccessName());
        assertEquals(Arrays.asList("Bob", "Cid"), log.getFriendSuccessSMSName());
        assertTrue(log.getFriendFailName().isEmpty());
        assertEquals(LogModelFriend.PositionState.CURRENT_POSITION, log.getPositionState());
        android.app.NotificationManager notifications = (android.app.NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("Position sent to friends", shadowOf(notifications).getNotification(log.getNotificationId())
                .extras.getString(android.app.Notification.EXTRA_TITLE));
    }

    @Test
    public void withoutALocationProviderNothingIsSent() {
        friend("Ann", FriendModel.ContactType.EMAIL, "ann@example.com");
        LocationManager locations = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        // With both GPS and network providers off, the app has no way to get a fix.
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        AppHost.passClickDebounce();
        activity.groupFab_Click(activity.findViewById(R.id.groupFab));
        AppHost.idle();
        // Instead of sending, the app shows the request_location dialog.
        assertEquals(activity.getString(R.string.request_location),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        // Idles a full second with a never-true condition, so that any late sending would have
        // logged or mailed before the checks.
        AppHost.idleUntil(() -> false, 1000);
        assertTrue(PanicService.logViewModel.getLogModelsFriend().isEmpty());
        assertEquals(0, greenMail.getReceivedMessages().length);
    }

    @Test
    public void smtpServerRefusingListsTheEmailFriendsAsFailed() {
        friend("Ann", FriendModel.ContactType.EMAIL, "ann@example.com");
        // The server is stopped before sending, so the mail to Ann fails; a friend log still
        // appears and names her as failed.
        greenMail.stop();
        sendMyPosition();
        LogModelFriend log = awaitFriendLog();
        assertEquals(Arrays.asList("Ann"), log.getFriendFailName());
        assertTrue(log.getFriendSuccessName().isEmpty());
    }

    @Test
    public void crashReportIsMailedToTheConfiguredAddress() throws Exception {
        // sendError mails the report on its own; the test gives it up to 5 s to arrive, then
        // checks the recipient, the subject prefix and the message in the body.
        ApsApplication.sendError("Something broke");
        assertTrue(greenMail.waitForIncomingEmail(5000, 1));
        MimeMessage mail = greenMail.getReceivedMessages()[0];
        assertEquals("aps@example.com", mail.getAllRecipients()[0].toString());
        assertTrue(mail.getSubject().startsWith("Crash APS - "));
        assertTrue(GreenMailUtil.getBody(mail).contains("Message : Something broke"));
        assertFalse(mail.getSubject().isEmpty());
    }
}
