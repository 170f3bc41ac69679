/*
 * Launches the map screen on the default prepared device, where GPS is on and the services are
 * bound. It checks that the map, the controls and the GPS service exist and that the GPS state is
 * not NoGPS.
 */
package com.ralrovex.common;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void startOpensTheMapScreenJoinedToTheGpsService() {
        RalrovexActivity activity = TestApp.launch().get();
        assertNotNull(activity.mapView);
        assertNotNull(activity.controls);
        assertNotNull(activity.getGpsService());
        assertTrue(activity.getGpsState() != MapHost.GpsState.NoGPS);
    }
}
