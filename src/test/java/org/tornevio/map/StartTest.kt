/*
 * Robolectric tests of app start: launching MainActivity must show the welcome screen and draw
 * edge to edge, and App.onCreate must delete the "gps_channel" notification channel only in the
 * main process and only once. That one-time deletion is recorded in app_preferences under
 * "gps_channel_deleted".
 */
package org.tornevio.map

import android.app.NotificationChannel
import android.app.NotificationManager
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowApplication

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    @Test fun manifestStartShowsWelcome() {
        compose.onNodeWithText("Tornevio Map").assertIsDisplayed()
        compose.onNodeWithText("Continue").assertIsDisplayed()
        // A false result means the window lays out behind the system bars, i.e. the activity draws
        // edge to edge.
        assertFalse(compose.activity.window.decorFitsSystemWindows())
    }

    /** The GPS channel goes once, and only when App starts in the main process. */
    @Test fun gpsChannelDeletedOnceInMainProcess() {
        val app = TestHost.app as App
        val nm = app.getSystemService(NotificationManager::class.java)!!
        val prefs = app.getSharedPreferences("app_preferences", 0)
        // Recreates the channel before each onCreate, so every call has a channel that it may
        // delete or leave.
        fun start(process: String) {
            nm.createNotificationChannel(NotificationChannel("gps_channel", "GPS", NotificationManager.IMPORTANCE_LOW))
            ShadowApplication.setProcessName(process)
            app.onCreate()
        }
        // Clears the flag so the first main-process start below really deletes the channel,
        // whatever an earlier test left.
        prefs.edit().remove("gps_channel_deleted").commit()
        // A process name other than packageName counts as a secondary process: the channel and the
        // flag must both stay untouched.
        start("org.tornevio.map:map")
        assertNotNull(nm.getNotificationChannel("gps_channel"))
        assertFalse(prefs.contains("gps_channel_deleted"))
        start(app.packageName)
        assertNull(nm.getNotificationChannel("gps_channel"))
        assertTrue(prefs.getBoolean("gps_channel_deleted", false))
        // The flag is now set, so this start must leave the freshly created channel in place.
        start(app.packageName)
        assertNotNull(nm.getNotificationChannel("gps_channel"))
    }
}
