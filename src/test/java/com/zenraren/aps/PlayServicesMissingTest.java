/*
 * Checks that MainActivity handles a phone whose Google Play services are missing. The nested
 * shadow is registered for the whole class through @Config, so every availability check in these
 * tests answers SERVICE_MISSING. The test builds the activity, lets queued work run, and then
 * expects a dialog on screen and no panic button in the view tree.
 */
package com.zenraren.aps;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The start on a phone without Google Play services. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PlayServicesMissingTest.ShadowMissingPlayServices.class})
public class PlayServicesMissingTest {

    /** Play services' availability check on a phone that lacks them. */
    @Implements(GoogleApiAvailability.class)
    public static class ShadowMissingPlayServices {
        /**
         * Replaces GoogleApiAvailability's method under Robolectric, so the activity sees missing
         * services without any real device state.
         */
        @Implementation
        public int isGooglePlayServicesAvailable(Context context) {
            return ConnectionResult.SERVICE_MISSING;
        }
    }

    @Before
    public void setUp() throws Exception {
        AppHost.reset();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(AppHost.PERMISSIONS);
    }

    @After
    public void tearDown() {
        AppHost.finish();
    }

    @Test
    public void startWithoutPlayServicesShowsTheirErrorAndNotTheApp() {
        // setup() drives the activity through create, start and resume. idle() then lets the work
        // those steps queued run before the latest dialog is looked up.
        AppHost.controller = Robolectric.buildActivity(MainActivity.class).setup();
        AppHost.idle();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertNull(AppHost.controller.get().findViewById(R.id.PanicButton));
    }
}
