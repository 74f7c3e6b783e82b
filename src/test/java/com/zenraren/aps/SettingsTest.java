/*
 * Runs the app's settings paths in Robolectric, with Play services and the fused location client
 * replaced by the stub shadows in @Config. Most tests first store settings through
 * storeDownloadedSettings, lockedTo or AppHost.provision, then start MainActivity with
 * AppHost.start. Results are read from PanicService's static models and view models, and from
 * toasts, dialogs, menus and notifications. Work that finishes later is awaited with
 * AppHost.idleUntil, given a condition and a limit in milliseconds. idleUntil(() -> false, n) is
 * used where there is nothing to wait for but time. Every test starts from AppHost.reset() and
 * ends with AppHost.finish().
 */
package com.zenraren.aps;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.MenuItem;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.zenraren.aps.bluetooth.service.BluetoothService;
import com.zenraren.aps.helper.encryption.Encryption;
import com.zenraren.aps.helper.expiration.ExpirationManager;
import com.zenraren.aps.logs.model.LogModelExpiration;
import com.zenraren.aps.osm.Crypto;
import com.zenraren.aps.panic.model.PanicSettingsModel;
import com.zenraren.aps.panic.service.PanicService;
import com.zenraren.aps.settings.database.SettingsDatabase;
import com.zenraren.aps.settings.model.GeneralSettingsModel;
import com.zenraren.aps.stubs.ShadowFusedLocationProviderClient;
import com.zenraren.aps.stubs.ShadowGoogleApiAvailability;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Panic and language settings, the settings download, the expiry check, boot start and the banner. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowGoogleApiAvailability.class, ShadowFusedLocationProviderClient.class})
public class SettingsTest {
    // One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000.
    private static final long DAY = 86400000L;
    // Set by each test that starts the app; text and download read their views from it.
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        AppHost.reset();
    }

    @After
    public void tearDown() {
        AppHost.finish();
    }

    // Reads a view's current text from the activity under test. The id must belong to a TextView
    // in the shown layout, or the cast fails.
    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Settings kept from an earlier download: this download id and an expiry that many days away. */
    private void storeDownloadedSettings(long expiresInDays) {
        GeneralSettingsModel settings = new GeneralSettingsModel();
        settings.setDownloadId("ABCDE12345");
        // The expiry is now plus the days in milliseconds. So -1 gives a time 86,400,000 ms in the
        // past, and 3 gives one 259,200,000 ms ahead. The download id set here is also the one in
        // the banner file name used by keptBannerIsShownAfterThePngFallsBackToJpg.
        settings.setServiceExpirationValue(String.valueOf(System.currentTimeMillis() + expiresInDays * DAY));
        SettingsDatabase.getDatabase(RuntimeEnvironment.getApplication()).generalSettingsModelDao().addSettings(settings);
    }

    private String dialogMessage() {
        // Reads the message view of the latest dialog Robolectric recorded. With no dialog yet
        // this throws, which is why the warning test checks for a dialog before calling it.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void panicSettingsShowTheStoredValuesAndSaveTheNewOnes() throws Exception {
        TelephonyManager telephony = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
        // The line number set here is expected in the ID label without its plus sign.
        shadowOf(telephony).setLine1Number("+15550123");
        activity = AppHost.start();
        AppHost.provision(AppHost.config(1, 1, "secret"));
        AppHost.select(activity, R.id.nav_panic);
        assertEquals("Panic settings", activity.getSupportActionBar().getTitle());
        assertEquals("ID: 15550123", text(R.id.labelId));
        assertEquals("Follow me : 1minute 0seconds", text(R.id.labelFollowMe));
        assertEquals("Cancel delay : 0minute 10seconds", text(R.id.labelCancelDelay));
        assertEquals("Power button trigger (4 clicks)", text(R.id.labelPowerClicks));
        assertFalse(((CheckBox) activity.findViewById(R.id.chkSound)).isChecked());

        ((SeekBar) activity.findViewById(R.id.seekerPanicDelay)).setProgress(0);
        // Progress 0 gives the single-panic label instead of a time.
        assertEquals("Follow me (single panic)", text(R.id.labelFollowMe));
        ((SeekBar) activity.findViewById(R.id.seekerPanicDelay)).setProgress(9);
        // Progress 9 shows 1 minute 30 seconds, the same 90 seconds that getPanicDelay returns
        // after the save.
        assertEquals("Follow me : 1minute 30seconds", text(R.id.labelFollowMe));
        ((SeekBar) activity.findViewById(R.id.seekerCancelDelay)).setProgress(0);
        assertEquals("Cancel delay (no delay)", text(R.id.labelCancelDelay));
        ((SeekBar) activity.findViewById(R.id.seekerPowerClicks)).setProgress(0);
        // Progress 0 disables the power-button trigger. The bar is then set to 3, which the save
        // is expected to store as 6 clicks.
        assertEquals("Power button trigger (disabled)", text(R.id.labelPowerClicks));
        ((SeekBar) activity.findViewById(R.id.seekerPowerClicks)).setProgress(3);
        ((CheckBox) activity.findViewById(R.id.chkSound)).setChecked(true);

        AppHost.passClickDebounce();
        activity.findViewById(R.id.btnSave).performClick();
        // The save finishes later, so the test waits until the stored panic delay becomes 90
        // before reading the saved model.
        AppHost.idleUntil(() -> PanicService.panicSettingsViewModel.getSettingsValue().getPanicDelay() == 90, 5000);
        PanicSettingsModel saved = PanicService.panicSettingsViewModel.getSettingsValue();
        assertEquals(90, saved.getPanicDelay());
        assertEquals(0, saved.getStartDelay());
        assertEquals(6, saved.getPowerButtonClicks());
        assertTrue(saved.isPlaySound());
        assertEquals("PA01", saved.getPanicCode());
        assertEquals("Panic settings saved.", ShadowToast.getTextOfLatestToast());
        // After the save the toolbar title goes back to the app name, showing that the settings
        // page was left.
        assertEquals("APS", activity.getSupportActionBar().getTitle());
    }

    @Test
    public void languageIsStoredAndTheActivityComesBackInIt() throws Exception {
        activity = AppHost.start();
        AppHost.select(activity, R.id.nav_language);
        Spinner languages = activity.findViewById(R.id.spinLanguage);
        // The spinner holds 16 languages with position 0 selected on a fresh start; Svenska is the
        // last, at position 15.
        assertEquals(16, languages.getAdapter().getCount());
        assertEquals(0, languages.getSelectedItemPosition());
        assertEquals("Svenska", languages.getAdapter().getItem(15).toString());
        // Position, stored code, then the drawer's Language entry and the panic button in it.
        Object[][] choices = {{5, "fr", "Français", "Langue", "PANIQUE"}, {12, "ind", "Bahasa Indonesia", "Bahasa", "PANIK"}};
        // Each pass picks a language and saves it, then checks the activity the controller now
        // holds: its resources, its drawer and its panic button must all show the new locale.
        for (Object[] choice : choices) {
            languages.setSelection((Integer) choice[0]);
            AppHost.idle();
            assertEquals(choice[2], languages.getSelectedItem().toString());
            AppHost.passClickDebounce();
            activity.findViewById(R.id.btnSave).performClick();
            // Waits until the stored language code equals the chosen one, for example fr for
            // position 5, before touching the activity.
            AppHost.idleUntil(() -> choice[1].equals(PanicService.generalSettingsViewModel.getSettingsValue().getLanguage()), 5000);
            // The controller's current activity is read again rather than reusing the old
            // reference, and the helpers are pointed at it through bind.
            activity = AppHost.controller.get();
            AppHost.bind(activity);
            assertEquals(choice[1], activity.getResources().getConfiguration().locale.toString());
            assertEquals(new Locale((String) choice[1]), Locale.getDefault());
            assertFalse(activity.isAppRestarting());
            NavigationView drawer = activity.findViewById(R.id.nav_view);
            assertEquals(choice[3], drawer.getMenu().findItem(R.id.nav_language).getTitle().toString());
            assertEquals(choice[4], ((TextView) activity.findViewById(R.id.PanicButton)).getText().toString());
            // Opens the language page again in the new activity, so the next pass finds a fresh
            // spinner.
            AppHost.select(activity, R.id.nav_language);
            languages = activity.findViewById(R.id.spinLanguage);
        }
        // The save changes the JVM-wide default locale, as the assertion in the loop shows. It is
        // set back to US English here so later tests don't run in the last language chosen.
        Locale.setDefault(Locale.US);
    }

    private void download(String id) {
        // Opens the download dialog from the drawer, finds it by its fragment tag, types the id
        // and taps the positive button.
        AppHost.select(activity, R.id.nav_download);
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("download-tag");
        ((EditText) dialog.getDialog().findViewById(R.id.downloadid)).setText(id);
        AppHost.idle();
        ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Just the tap's own task: what it hands on to the main thread comes later.
        shadowOf(Looper.getMainLooper()).runOneTask();
    }

    /** Settings stored with a phone lock, as a download leaves them, and a phone without a line number. */
    private void lockedTo(String phoneLock) {
        // No line number is set on the shadowed TelephonyManager, only this device id. The two
        // tests below store a lock that matches it, or one that differs in the last digit.
        TelephonyManager telephony = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setDeviceId("350000000000001");
        GeneralSettingsModel settings = new GeneralSettingsModel();
        settings.setPhoneLock(phoneLock);
        SettingsDatabase.getDatabase(RuntimeEnvironment.getApplication()).generalSettingsModelDao().addSettings(settings);
    }

    @Test
    public void phoneWithoutALineNumberIsKnownByItsDeviceIdAndKeepsItsStations() throws Exception {
        lockedTo("350000000000001");
        activity = AppHost.start();
        // With no line number, the device id becomes the service id, and a matching lock keeps the
        // stored stations, the first station IP included.
        assertEquals("350000000000001", PanicService.id);
        assertEquals("127.0.0.1", PanicService.generalSettingsModel.getIp1());
    }

    @Test
    public void phoneLockOfAnotherDeviceClearsTheStationsAndSaysSo() throws Exception {
        lockedTo("350000000000002");
        activity = AppHost.start();
        // A lock that differs from the device id only in its last digit is enough to be refused.
        // The start ends with initialized at 2, the first station IP emptied and the phonelock
        // toast shown.
        assertEquals(2, PanicService.initialized);
        assertEquals("", PanicService.generalSettingsModel.getIp1());
        assertEquals(activity.getString(R.string.phonelock), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void downloadRefusesAShortIdAndFailsWithoutTheConfigurationServer() throws Exception {
        activity = AppHost.start();
        AppHost.provision(AppHost.config(1234, 1234, "secret"));
        // Five characters are below the nine the app requires, so only the warning toast appears.
        // The ten-character id passed next clears that check.
        download("ABCDE");
        assertEquals("The download id needs at least 9 characters.", ShadowToast.getTextOfLatestToast());
        download("ABCDE12345");
        // The tap returns while the download runs; its answer comes after, on the main thread.
        assertEquals(activity.getString(R.string.downloadsettings), ShadowToast.getTextOfLatestToast());
        // With no configuration server to answer, the download ends with the getnewid toast, which
        // is waited for up to ten seconds.
        AppHost.idleUntil(() -> activity.getString(R.string.getnewid).equals(ShadowToast.getTextOfLatestToast()), 10000);
        assertEquals(activity.getString(R.string.getnewid), ShadowToast.getTextOfLatestToast());
        // Idles half a second more, so the work that follows the failure toast runs before the
        // stored values are read.
        AppHost.idleUntil(() -> false, 500);
        GeneralSettingsModel stored = PanicService.generalSettingsViewModel.getSettingsValue();
        // The failed download empties the download id both in the database and in the in-memory
        // model. Port 1 keeps the 1234 from the provisioned configuration.
        assertEquals("", stored.getDownloadId());
        assertEquals("", PanicService.generalSettingsModel.getDownloadId());
        assertEquals(1234, stored.getPort1());
    }

    // Tells whether a drawer menu title is drawn gray by looking only at the last
    // ForegroundColorSpan that getSpans returns. The title must be a Spanned or the cast throws,
    // and a title with no color span counts as not gray.
    private static boolean isGray(MenuItem item) {
        CharSequence title = item.getTitle();
        ForegroundColorSpan[] spans = ((Spanned) title).getSpans(0, title.length(), ForegroundColorSpan.class);
        return spans.length > 0 && spans[spans.length - 1].getForegroundColor() == android.graphics.Color.GRAY;
    }

    @Test
    public void expiredLicenceIsNotRenewedAndTheAppIsMarkedInvalid() throws Exception {
        // An expiry one day in the past makes the start find the licence expired.
        storeDownloadedSettings(-1);
        activity = AppHost.start();
        android.app.NotificationManager notifications = (android.app.NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // The row is stored before its notification is posted.
        AppHost.idleUntil(() -> !PanicService.generalSettingsModel.isAppValidate()
                && !PanicService.logViewModel.getLogModelsExpiration().isEmpty() && shadowOf(notifications)
                .getNotification(PanicService.logViewModel.getLogModelsExpiration().get(0).getNotificationId()) != null, 10000);
        assertFalse(PanicService.generalSettingsModel.isAppValidate());
        // The panic and friends entries are grayed after the validity flag changes, so they are
        // waited for on their own.
        AppHost.idleUntil(() -> isGray(activity.mnuPanic) && isGray(activity.mnuFriends), 5000);
        assertTrue(isGray(activity.mnuPanic) && isGray(activity.mnuFriends));
        assertEquals("Your subscription has expired. It could not be renewed. Please contact your provider.", dialogMessage());
        // The first expiration log holds both the state and the id of the notification posted for
        // it.
        LogModelExpiration log = PanicService.logViewModel.getLogModelsExpiration().get(0);
        assertEquals(ExpirationManager.ExpirationState.ERROR_EXPIRED, log.getExpirationState());
        android.os.Bundle shown = shadowOf(notifications).getNotification(log.getNotificationId()).extras;
        assertEquals("Subscription", shown.getString(android.app.Notification.EXTRA_TITLE));
        String text = shown.getCharSequence(android.app.Notification.EXTRA_TEXT).toString();
        // The notification text doubles as the assertion message, so a failure shows what was
        // posted.
        assertFalse(text, text.contains("valid until"));

        // The panic button now only runs the check again.
        activity.btnPanic_Click(activity.findViewById(R.id.PanicButton));
        // Half a second lets any panic the tap could start get going before the status is read;
        // with an expired licence it must stay inactive.
        AppHost.idleUntil(() -> false, 500);
        assertFalse(PanicService.statusModel.isActive());
    }

    @Test
    public void licenceEndingTomorrowOrInThreeDaysShowsTheWarning() throws Exception {
        String[] expected = {"Your subscription expires tomorrow. It could not be renewed. Please contact your provider.",
                "Your subscription expires in three days. It could not be renewed. Please contact your provider."};
        int[] days = {1, 3};
        // Each pass finishes and resets the previous app, then stores a new expiry before starting
        // again, so each start reads only the expiry stored just before it.
        for (int i = 0; i < 2; i++) {
            AppHost.finish();
            AppHost.reset();
            storeDownloadedSettings(days[i]);
            activity = AppHost.start();
            // Copied into a local because the lambda below can't capture the loop index i, which
            // changes between passes.
            String message = expected[i];
            // Waits for a dialog whose message is the expected one: 1 day gives the tomorrow text,
            // and 3 days the three-day text.
            AppHost.idleUntil(() -> ShadowDialog.getLatestDialog() != null && message.equals(dialogMessage()), 10000);
            assertEquals(message, dialogMessage());
        }
    }

    @Test
    public void locationIqKeyStaysEmptyWithoutItsServer() throws Exception {
        storeDownloadedSettings(-1);
        activity = AppHost.start();
        // Three seconds give the key request time to fail. The key must then still be empty, and
        // the panic button still on screen.
        AppHost.idleUntil(() -> false, 3000);
        assertEquals("", PanicService.generalSettingsModel.getLocationIQKey());
        assertTrue(activity.findViewById(R.id.PanicButton).isShown());
    }

    // NATIVE graphics mode is needed so Bitmap.compress writes a real JPEG that the app can decode
    // back with its true width.
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void keptBannerIsShownAfterThePngFallsBackToJpg() throws Exception {
        storeDownloadedSettings(-1);
        Bitmap banner = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        banner.eraseColor(android.graphics.Color.BLUE);
        // Only a JPEG is written, named after the stored download id, so no PNG exists and the
        // JPEG is the file the header has to fall back to.
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "banner_ABCDE12345.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            banner.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        activity = AppHost.start();
        NavigationView nav = activity.findViewById(R.id.nav_view);
        ImageView shown = nav.getHeaderView(0).findViewById(R.id.customBannerIV);
        assertTrue(shown.getDrawable() instanceof BitmapDrawable);
        // A width of 40 tells this bitmap apart from any default header image.
        assertEquals(40, ((BitmapDrawable) shown.getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void bootStartsTheServicesThatAreNotRunning() {
        Context app = RuntimeEnvironment.getApplication();
        // The first boot broadcast is expected to start PanicService and then BluetoothService, in
        // that order. getNextStartedService takes each started intent off Robolectric's queue
        // once.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        AppHost.idle();
        assertEquals(PanicService.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
        assertEquals(BluetoothService.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());

        // With both static flags marking the services as running, a second broadcast must start
        // neither of them.
        PanicService.serviceStarted = true;
        BluetoothService.serviceStarted = true;
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        AppHost.idle();
        assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }

    @Test
    public void expirationStatesAroundToday() {
        long now = System.currentTimeMillis();
        // Ten and two days out are NOT_EXPIRED. Exactly three days out gives
        // ERROR_EXPIRE_IN_THREE, one day out gives ERROR_EXPIRE_TOMORROW, and a time one second
        // past is ERROR_EXPIRED.
        assertEquals(ExpirationManager.ExpirationState.NOT_EXPIRED, new ExpirationManager(new Date(now + 10 * DAY), "ABCDE12345").getExpirationState());
        assertEquals(ExpirationManager.ExpirationState.NOT_EXPIRED, new ExpirationManager(new Date(now + 2 * DAY), "ABCDE12345").getExpirationState());
        // Within three days the renewal is tried; the configuration server can't be reached.
        assertEquals(ExpirationManager.ExpirationState.ERROR_EXPIRE_IN_THREE, new ExpirationManager(new Date(now + 3 * DAY), "ABCDE12345").getExpirationState());
        assertEquals(ExpirationManager.ExpirationState.ERROR_EXPIRE_TOMORROW, new ExpirationManager(new Date(now + DAY), "ABCDE12345").getExpirationState());
        assertEquals(ExpirationManager.ExpirationState.ERROR_EXPIRED, new ExpirationManager(new Date(now - 1000), "ABCDE12345").getExpirationState());
    }

    @Test
    public void encryptionRoundTripsAsTheCodeUsesThem() throws Exception {
        // The sample JSON holds a non-ASCII character, so the round trip also covers the text
        // encoding.
        String config = "{\"PanicCode\":\"PA01\",\"Receiver\":\"é1\"}";
        String encrypted = Encryption.EncryptString(config, "ENCRYPTION_KEY_PLACEHOLDER");
        assertNotEquals(config, encrypted);
        assertEquals(config, Encryption.DecryptString(encrypted, "ENCRYPTION_KEY_PLACEHOLDER"));
        // Empty input is expected to come back as an empty string rather than as cipher text.
        assertEquals("", Encryption.EncryptString("", "key"));
        try {
            // A wrong key must fail with BadPaddingException; a returned result fails the test,
            // and so does any other exception.
            Encryption.DecryptString(encrypted, "another key");
            throw new AssertionError("decrypted with the wrong key");
        } catch (javax.crypto.BadPaddingException expected) {
            // the wrong key is refused
        }
        // The LocationIQ key answer is AES with the download serial as key; its first field is the key.
        String answer = Crypto.encrypt("pk.0123456789|2026-12-31", "ABCDE");
        // The pipe is escaped because String.split takes a regular expression.
        assertEquals("pk.0123456789", Crypto.decrypt(answer, "ABCDE").split("\\|")[0]);
    }

    @Test
    public void configurationTextFillsTheSettings() throws Exception {
        activity = AppHost.start();
        // Without "ExtendedMsg" the extended SMS message keeps its default.
        PanicService.generalSettingsModel.setExtendedMessage(false);
        // The false set in memory just above is not what gets stored: the provisioned value read
        // back is true.
        AppHost.provision(AppHost.config(3000, 3001, "secret"));
        assertTrue(PanicService.generalSettingsViewModel.getSettingsValue().isExtendedMessage());
        // The user name is set only in memory, and the test expects it to survive the import
        // below.
        PanicService.generalSettingsModel.setUsername("Me");
        // The se entry holds an expiry one day back, encrypted with a key that begins with the
        // account value asserted below. After the import, the service expiration is expected to be
        // earlier than now.
        JSONObject config = AppHost.config(4000, 4001, "secret").put("omwCheckInDelay", 5).put("omwCreationCode", "OW07")
                .put("omwCancellationCode", "AW07").put("omwFollowMeCode", "UW07").put("omwCheckInCode", "NW07")
                .put("omwFollowMeDelay", 60).put("omwActive", false).put("omwLatitude", 1.5).put("omwLongitude", 2.5)
                .put("omwRadius", 20).put("ExtendedMsg", false)
                .put("se", Encryption.EncryptString(String.valueOf(System.currentTimeMillis() - DAY), "1234 HomeGENERAL_KEY_PLACEHOLDER"));
        // The downloaded file as the configuration server keeps it, decrypted as DownloadSettings does.
        JSONObject downloaded = new JSONObject(Encryption.DecryptString(
                Encryption.EncryptString(config.toString(), "ENCRYPTION_KEY_PLACEHOLDER"), "ENCRYPTION_KEY_PLACEHOLDER"));
        // Each view model takes its own fields from the same JSON object, and their saves finish
        // later. The wait below therefore checks one field from each of the three.
        PanicService.generalSettingsViewModel.addJsonSettings(downloaded);
        PanicService.panicSettingsViewModel.addJsonSettings(downloaded);
        PanicService.rendezVousSettingsViewModel.addJsonSettings(downloaded);
        AppHost.idleUntil(() -> PanicService.generalSettingsViewModel.getSettingsValue().getPort1() == 4000
                && PanicService.rendezVousSettingsViewModel.getSettingsValue().getOmwRadius() == 20
                && "RS01".equals(PanicService.panicSettingsViewModel.getSettingsValue().getRoadsideCode()), 5000);
        GeneralSettingsModel general = PanicService.generalSettingsViewModel.getSettingsValue();
        assertEquals("secret", general.getPassword1Value());
        // The password and account come back plain from their encrypted stored fields.
        assertEquals("1234 Home", general.getAccountValue());
        assertEquals("Me", general.getUsername());
        assertFalse(general.isExtendedMessage());
        assertTrue(general.getLongServiceExpiration() < System.currentTimeMillis());
        assertEquals(60, PanicService.panicSettingsViewModel.getSettingsValue().getPanicDelay());
        assertEquals("NW07", PanicService.rendezVousSettingsViewModel.getSettingsValue().getOmwCheckInCode());
        assertEquals(5, PanicService.rendezVousSettingsViewModel.getSettingsValue().getOmwCheckInDelay());

        // An update keeps what the new text lacks; a missing key ends the reading there.
        PanicService.panicSettingsModel.setPanicDelay(120);
        PanicService.panicSettingsViewModel.updateJsonSettings(new JSONObject().put("PanicCode", "PA09").put("AutotestCode", "RP09"));
        AppHost.idleUntil(() -> "PA09".equals(PanicService.panicSettingsViewModel.getSettingsValue().getPanicCode()), 5000);
        PanicSettingsModel updated = PanicService.panicSettingsViewModel.getSettingsValue();
        assertEquals("RP09", updated.getAutotestCode());
        // The test code keeps RX01, a value the update text does not carry.
        assertEquals("RX01", updated.getTestCode());
        assertEquals(120, updated.getPanicDelay());
        // The check-in calendar read back is expected to lie within one minute of now.
        Calendar end = PanicService.rendezVousSettingsViewModel.getSettingsValue().getOmwCalendar();
        assertTrue(Math.abs(end.getTimeInMillis() - System.currentTimeMillis()) < 60000);
    }
}
