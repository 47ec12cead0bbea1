/*
 * Tests how GPS fixes reach the engine through GpsService. EngineProbe.lastFix() returns the last
 * forwarded fix, and its element at index 4 serves as a running count of forwards. Each test
 * builds MAPActivity on a small project file, starts GPS through JniBridge and feeds locations
 * through the shadow LocationManager. It then checks that the count rises only while the map is
 * shown, the service is started and fine location is granted. setUp stops GpsService and marks the
 * map hidden first, because that static state outlives a single test.
 */
package org.tornevio.map

import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.content.Intent
import android.location.GnssStatus
import android.location.Location
import android.location.LocationManager
import android.location.LocationManager.GPS_PROVIDER
import android.os.Looper
import java.io.File
import java.time.Duration
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast
import stubs.EngineProbe

@RunWith(RobolectricTestRunner::class)
class GpsTest {
    /**
     * A getter, so each use reads the LocationManager of the app in place after TestHost.fresh().
     */
    private val lm get() = shadowOf(TestHost.app.getSystemService(LocationManager::class.java))
    private lateinit var map: ActivityController<MAPActivity>

    @Before fun setUp() {
        TestHost.fresh()
        GpsService.stopFromNative()
        GpsService.onMapHidden()
        shadowOf(TestHost.app).grantPermissions(ACCESS_FINE_LOCATION)
        // MAPActivity gets the file path through the project_file extra; the file's content is
        // never read by these tests.
        val file = File(TestHost.app.filesDir, "berlin.tornevio").apply { writeText("map") }
        // Only builds the controller; each test moves the activity through its lifecycle (setup,
        // pause, resume) where it needs to.
        map = Robolectric.buildActivity(MAPActivity::class.java, Intent().putExtra("project_file", file.path))
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    /**
     * The count slot of the fix array, which is laid out as latitude, longitude, accuracy, time in
     * ms, count. For example, elapsedRealtimeNanos 2_500_000_000 arrives as 2500.0.
     */
    private fun count() = EngineProbe.lastFix()[4]
    /**
     * Idles the main looper so the registration the start posts has run before a location is sent.
     */
    private fun start() = JniBridge.startGpsServiceFromJNI(1, 0).also { idle() }
    private fun send(lat: Double, nanos: Long) = lm.simulateLocation(Location(GPS_PROVIDER).apply {
        latitude = lat; longitude = 13.4; accuracy = 5f; elapsedRealtimeNanos = nanos; time = 1
    }).also { idle() }

    @Test fun fixReachesEngineWhileMapShown() {
        map.setup()
        start()
        val before = count()
        send(52.5, 2_500_000_000)
        assertArrayEquals(doubleArrayOf(52.5, 13.4, 5.0, 2500.0, before + 1), EngineProbe.lastFix(), 1e-6)
        // Cleared so that the check below can only pass if a new GNSS status callback writes it.
        GpsService.lastGnssLog = 0
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4)) // past the callback's 3 s gap
        lm.simulateGnssStatus(GnssStatus.Builder().build())
        idle()
        assertTrue(GpsService.lastGnssLog > 0) // the GNSS callback is registered with the updates
        JniBridge.stopGpsServiceFromJNI()
        idle()
        // Sent after stopping, so the count must stay at before + 1.
        send(1.0, 3_000_000_000)
        assertEquals(before + 1, count(), 0.0)
    }

    @Test fun noUpdatesWhileHiddenOrWithoutPermission() {
        map.setup()
        start()
        // Pausing hides the map, so the fix sent next must not be forwarded.
        map.pause()
        val before = count()
        send(1.0, 1_000_000_000)
        shadowOf(TestHost.app).denyPermissions(ACCESS_FINE_LOCATION)
        // Resuming without the permission must not register for updates, so the second fix is
        // dropped too.
        map.resume()
        send(2.0, 2_000_000_000)
        assertFalse(JniBridge.hasLocationPermission())
        assertEquals(before, count(), 0.0)
    }

    @Test fun cachedFixIsForwardedOnceOnly() {
        // Sent before any listener exists, so the location manager keeps it as the last known fix.
        send(48.1, 9) // no listener yet: it becomes the cached fix
        start()
        val before = count()
        // Showing the map forwards that cached fix, at latitude 48.1. The pause and resume that
        // follow must not forward it again, so the count ends at before + 1.
        map.setup()
        assertEquals(48.1, EngineProbe.lastFix()[0], 0.0)
        map.pause().resume()
        assertEquals(before + 1, count(), 0.0)
    }

    @Test fun providerChangesShowToasts() {
        map.setup()
        start()
        // Each provider change is reported as a toast, read back from ShadowToast after the looper
        // runs.
        lm.setProviderEnabled(GPS_PROVIDER, false)
        idle()
        assertEquals("GPS Disabled", ShadowToast.getTextOfLatestToast())
        lm.setProviderEnabled(GPS_PROVIDER, true)
        idle()
        assertEquals("GPS Enabled", ShadowToast.getTextOfLatestToast())
    }
}
