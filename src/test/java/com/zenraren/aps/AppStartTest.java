/*
 * Robolectric tests that start MainActivity on a fresh install through AppHost and check the main
 * screen, the menu key's drawer toggle, the drawer screens and back navigation, the bind timing,
 * and the dialogs and intents that drawer entries open. Each test starts from cleared static
 * state, with the settings rows of the first start held back until the activity is up, and ends by
 * destroying the activity and clearing the queued alarms. Two helpers read the latest dialog's
 * message and the view intent its OK button starts.
 */
package com.zenraren.aps;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.zenraren.aps.bluetooth.service.BluetoothService;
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
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The start of the app and its drawer, on a fresh install. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowGoogleApiAvailability.class, ShadowFusedLocationProviderClient.class})
public class AppStartTest {
    // Set afresh by setUp before each test.
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        // Must run first: AppHost creates a service only while its static field is null, so
        // without the reset a test would reuse the previous test's services and settings.
        AppHost.reset();
        // The settings rows that the first start queues land only once the main screen is up,
        // as on a busy phone.
        List<Runnable> held = new ArrayList<>();
        // Async tasks are collected into held instead of run, so the settings rows stay unwritten
        // while the activity starts.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        activity = AppHost.startBeforeSettings();
        // The default executor comes back before the held tasks run, so tasks they queue run
        // normally.
        ShadowPausedAsyncTask.overrideExecutor(null);
        // The held tasks run here on the test thread, in the order they were queued.
        held.forEach(Runnable::run);
        AppHost.awaitSettings();
    }

    @After
    public void tearDown() {
        AppHost.finish();
    }

    // Fails the test unless the latest dialog is showing, then returns the text of its message
    // view.
    static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /** Presses OK on the latest dialog and gives the link of the view intent it starts. */
    String okOpens() {
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle();
        // Any activities started earlier are skipped until the first ACTION_VIEW intent.
        Intent view = shadowOf(activity).getNextStartedActivity();
        while (!Intent.ACTION_VIEW.equals(view.getAction())) {
            view = shadowOf(activity).getNextStartedActivity();
        }
        return view.getData().toString();
    }

    String title() {
        return activity.getSupportActionBar().getTitle().toString();
    }

    @Test
    public void appStartsToItsMainScreen() {
        assertEquals("APS", title());
        View panic = activity.findViewById(R.id.PanicButton);
        assertTrue(panic.isShown());
        assertTrue(panic.isEnabled());
        assertTrue(activity.findViewById(R.id.OMWButton).isShown());
        assertTrue(activity.findViewById(R.id.groupFab).isShown());
        assertTrue(activity.findViewById(R.id.buttonType).isShown());
        assertTrue(PanicService.serviceStarted);
        assertTrue(BluetoothService.serviceStarted);
        assertEquals(2, PanicService.initialized);
        assertNotNull(PanicService.panicSettingsViewModel.getSettingsValue());
    }

    /** Robolectric draws no frames: the drawer's slide advances on each computeScroll of a frame. */
    static void drawFrames(View view) {
        // 50 steps of 20 ms advance the clock by one second, and computeScroll after each step
        // moves the drawer's slide forward.
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(20, TimeUnit.MILLISECONDS);
            view.computeScroll();
        }
    }

    @Test
    public void menuKeyTogglesTheDrawer() {
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        // The first menu key opens the drawer and the second, on the open drawer, closes it.
        activity.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        drawFrames(drawer);
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
        activity.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        drawFrames(drawer);
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
    }

    @Test
    public void drawerScreensOpenUnderTheirTitlesAndBackReturnsHome() throws Exception {
        int[] entries = {R.id.nav_panic, R.id.nav_log, R.id.nav_language};
        String[] titles = {"Panic settings", "Logs", "Language"};
        String[] tags = {"nav_panic", "log_fragment", "languages_settings_fragment"};
        // The arrays run in step: for i = 0 the panic entry must show "Panic settings" and the
        // fragment tagged nav_panic, with home hidden, and back must restore "APS" and home.
        for (int i = 0; i < entries.length; i++) {
            AppHost.select(activity, entries[i]);
            assertEquals(titles[i], title());
            assertTrue(activity.getSupportFragmentManager().findFragmentByTag(tags[i]).isVisible());
            assertTrue(activity.getSupportFragmentManager().findFragmentByTag("home").isHidden());
            activity.onBackPressed();
            AppHost.idle();
            assertEquals("APS", title());
            assertTrue(activity.getSupportFragmentManager().findFragmentByTag("home").isVisible());
        }
        // Home comes back also while the Bluetooth service is not created yet.
        AppHost.setStatic(BluetoothService.class, "instance", null);
        // With the Bluetooth service instance cleared, back must still bring home up.
        AppHost.select(activity, R.id.nav_log);
        activity.onBackPressed();
        AppHost.idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("home").isVisible());
    }

    @Test
    public void bindingLeavesTheMainThreadFreeUntilTheServiceIsSetUp() {
        View panic = activity.findViewById(R.id.PanicButton);
        // Disabled first, so the later enable can only come from the setup that the bind starts.
        panic.setEnabled(false);
        // The service is bound before its setup, as on the first start: the setup runs again.
        PanicService.initialized = 0;
        long start = System.currentTimeMillis();
        activity.panicServiceConnection.onServiceConnected(new ComponentName(activity, PanicService.class),
                AppHost.panicService.onBind(new Intent(activity, PanicService.class)));
        // The bind must return within one second, so the setup does not hold the main thread.
        assertTrue(System.currentTimeMillis() - start < 1000);
        assertFalse(panic.isEnabled());
        // The button is enabled only once the setup finishes and the looper has run it.
        assertTrue(AppHost.idleUntil(panic::isEnabled, 5000));
    }

    @Test
    public void downloadAboutAndPolicyOpenTheirDialogs() {
        AppHost.select(activity, R.id.nav_download);
        DialogFragment download = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("download-tag");
        assertTrue(download.getDialog().isShowing());
        download.dismiss();

        AppHost.select(activity, R.id.nav_about);
        // The about message starts with the version and the info link, and OK opens that link.
        assertTrue(dialogMessage().startsWith("APS 2.1.19\n \nhttp://info.example"));
        assertEquals("http://info.example", okOpens());
        AppHost.select(activity, R.id.nav_policy);
        assertEquals("APS privacy policy : \n \nhttp://privacy.example/policy.html", dialogMessage());
        assertEquals("http://privacy.example/policy.html", okOpens());
    }

    @Test
    public void callEntryShowsNoPhoneDialogOrCallsTheStation() {
        // A fresh install has no central phone, so the entry shows the no-phone dialog.
        AppHost.select(activity, R.id.nav_callcms);
        assertEquals(activity.getString(R.string.call_station_no_phone), dialogMessage());

        // With a phone set, the same entry starts a call to it.
        PanicService.generalSettingsModel.setCentralPhone("5550100");
        AppHost.select(activity, R.id.nav_callcms);
        Intent call = shadowOf(activity).getNextStartedActivity();
        // Other started activities are skipped until a call intent, or until none is left.
        while (call != null && !Intent.ACTION_CALL.equals(call.getAction())) {
            call = shadowOf(activity).getNextStartedActivity();
        }
        assertEquals("tel:5550100", call.getData().toString());
    }

    @Test
    public void gatedEntriesShowTheNoAccessDialogOnAFreshInstall() {
        // On My Way and Friends both show the no-access dialog on a fresh install.
        AppHost.select(activity, R.id.nav_onmyway);
        assertEquals(activity.getString(R.string.noAccessFeatureMessage), dialogMessage());
        ShadowDialog.getLatestDialog().dismiss();
        AppHost.select(activity, R.id.nav_friends);
        assertEquals(activity.getString(R.string.noAccessFeatureMessage), dialogMessage());
        // The title stays "APS", so neither gated entry opened its screen.
        assertEquals("APS", title());
    }
}
