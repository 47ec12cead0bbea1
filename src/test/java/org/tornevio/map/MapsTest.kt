/*
 * Tests the maps list on MainActivity and the life of MAPActivity. A synced file is launched for a
 * result with its file and directory extras, and a second tap within a second is dropped. A map
 * that fails to open returns a result that MainActivity shows as a dialog. JniBridge.reload
 * restarts an open map through MapRestartActivity. The init block resets TestHost, grants
 * permissions and clears the static MAPActivity.instance, which survives from one test to the
 * next.
 */
package org.tornevio.map

import android.Manifest
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class MapsTest {
    /**
     * Kotlin runs init blocks and property initializers in declaration order, so this runs before
     * the compose rule below is created.
     */
    init {
        TestHost.fresh()
        TestHost.installStore()
        shadowOf(TestHost.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.POST_NOTIFICATIONS)
        MAPActivity.instance = null
    }

    @get:Rule val compose = createAndroidComposeRule<MainActivity>()
    /**
     * Getters, so both read filesDir after TestHost.fresh().
     */
    private val dir get() = TestHost.app.filesDir
    private val berlin get() = File(dir, "berlin.tornevio")

    /** Welcome → Maps; Sync folder lists the new file; tapping it launches the map for a result. */
    private fun tapBerlin(): Intent? {
        compose.onNodeWithText("Continue").performClick()
        compose.onNodeWithText("No projects downloaded yet").assertExists()
        // Written only after the empty message is shown, so the file appears only once Sync folder
        // rescans the folder.
        berlin.writeText("map")
        compose.onNodeWithText("Sync folder").performClick()
        return tap()
    }

    /** Robolectric's clock starts near 0 (a device's runs since boot), so a second passes first. */
    private fun tap(): Intent? {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        compose.onNodeWithText("Berlin").performClick()
        compose.waitForIdle()
        // nextStartedActivityForResult consumes the recorded start, and it is null when the tap
        // launched nothing.
        return shadowOf(compose.activity).nextStartedActivityForResult?.intent
    }

    @Test fun mapsListOpensMapWithItsExtras() {
        // The list shows berlin.tornevio as Berlin. Both extras point at the file itself and at
        // the files directory.
        val intent = tapBerlin()!!
        assertEquals(MAPActivity::class.java.name, intent.component!!.className)
        assertEquals(berlin.absolutePath, intent.getStringExtra("project_file"))
        assertEquals(dir.absolutePath, intent.getStringExtra("project_directory"))
    }

    @Test fun secondTapWithinASecondIsIgnored() {
        tapBerlin()
        // A tap right after tapBerlin, with the clock not moved on, must start nothing. tap() then
        // moves the clock a second ahead, and the next tap launches again.
        compose.onNodeWithText("Berlin").performClick()
        compose.waitForIdle()
        assertNull(shadowOf(compose.activity).nextStartedActivityForResult)
        assertNotNull(tap())
    }

    @Test fun privacyPolicyOpensThePrivacyPage() {
        compose.onNodeWithText("Continue").performClick()
        compose.onNodeWithText("Privacy policy").performClick()
        // The link opens as a plain ACTION_VIEW intent, recorded by the shadow and not followed.
        val intent = shadowOf(compose.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("https://mapapp.example/privacy_en.html", intent.dataString)
    }

    @Test fun failedMapShowsDialogWithItsName() {
        val intent = tapBerlin()!!
        // Deleted after the launch intent was captured, so MAPActivity is set up with a path that
        // no longer exists and finishes during setup.
        berlin.delete()
        val map = Robolectric.buildActivity(MAPActivity::class.java, intent).setup().get()
        assertTrue(map.isFinishing)
        // Feeds the finished map's result code and intent back to MainActivity, as the system
        // would on return. That produces the dialog naming the map.
        shadowOf(compose.activity).receiveResult(intent, shadowOf(map).resultCode, shadowOf(map).resultIntent)
        val dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog())
        assertEquals("Map could not be opened", dialog.title)
        assertEquals("The map Berlin could not be opened.", dialog.message)
    }

    @Test fun reloadReopensAnOpenMapThroughRestart() {
        berlin.writeText("map")
        val extras = Intent().putExtra("project_file", berlin.path).putExtra("project_directory", dir.path)
        // Built straight from both extras, which makes it the open map that reload acts on.
        val map = Robolectric.buildActivity(MAPActivity::class.java, Intent(extras)).setup().get()
        // reload finishes the map and starts MapRestartActivity. That activity in turn starts
        // MAPActivity again with the same two extras, as the asserts below check.
        JniBridge.reload()
        assertTrue(map.isFinishing)
        val next = shadowOf(map).nextStartedActivity
        assertEquals(MapRestartActivity::class.java.name, next.component!!.className)
        val restart = Robolectric.buildActivity(MapRestartActivity::class.java, next).setup().get()
        val reopened = shadowOf(restart).nextStartedActivity
        assertEquals(MAPActivity::class.java.name, reopened.component!!.className)
        assertEquals(berlin.path, reopened.getStringExtra("project_file"))
        assertEquals(dir.path, reopened.getStringExtra("project_directory"))
    }

    @Test fun reloadWithoutOpenMapDoesNothing() {
        // MAPActivity.instance was cleared in init, so there is no open map and reload starts
        // nothing.
        JniBridge.reload()
        assertNull(shadowOf(TestHost.app).nextStartedActivity)
    }
}
