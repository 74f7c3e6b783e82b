package com.zenraren.aps;

import com.zenraren.aps.stubs.ShadowFusedLocationProviderClient;
import com.zenraren.aps.stubs.ShadowGoogleApiAvailability;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowGoogleApiAvailability.class, ShadowFusedLocationProviderClient.class})
public class AppStartTest {
    @Before
    public void setUp() throws Exception {
        AppHost.reset();
    }

    @Test
    public void appStartsToItsMainScreen() {
        MainActivity activity = AppHost.start();
        assertEquals("APS", activity.getSupportActionBar().getTitle());
    }
}
