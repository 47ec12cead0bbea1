/*
 * Robolectric tests of MainActivity's first-start flow: a notification permission request, then a
 * location disclosure dialog, then the location permission request, each outcome reported by a
 * toast. They also cover the welcome screen's help and close buttons and the Play Store check
 * behind Continue. The helpers read the permission request the activity started and send back a
 * result the way the system would. The "location_disclosure_shown" flag persists between starts
 * within one test, while TestHost.fresh resets the singletons before each test.
 */
package org.tornevio.map

import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.Manifest.permission.POST_NOTIFICATIONS
import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES
import android.content.pm.PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.os.Looper
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class WelcomeTest {
    /**
     * The rule starts no activity of its own; it finds Compose content in whichever activity
     * start() launched.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private val prefs get() = TestHost.app.getSharedPreferences("app_preferences", 0)

    @Before fun setUp() = TestHost.fresh()

    /**
     * setup() drives create, start and resume, so the activity's permission checks run before the
     * helpers read its state.
     */
    private fun start() = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    /** The permission the system's request screen shows now, as the activity opened it. */
    private fun asked(a: MainActivity) =
        shadowOf(a).peekNextStartedActivityForResult()?.intent?.getStringArrayExtra(EXTRA_REQUEST_PERMISSIONS_NAMES)?.single()
    /** The user answers that screen; the system returns its result to the activity. */
    private fun answer(a: MainActivity, result: Int) = shadowOf(a).nextStartedActivityForResult.intent.let {
        // The reply copies the request intent and adds a one-element results array, matching the
        // single permission that asked() expects.
        shadowOf(a).receiveResult(it, Activity.RESULT_OK, Intent(it).putExtra(EXTRA_REQUEST_PERMISSIONS_RESULTS, intArrayOf(result)))
    }
    private fun disclosure() = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog?
    private fun tap(which: Int) {
        disclosure()!!.getButton(which).performClick()
        // Runs the work the click posted, such as the next permission request, before the test
        // asserts anything.
        shadowOf(Looper.getMainLooper()).idle()
    }
    private fun toast() = ShadowToast.getTextOfLatestToast()

    @Test fun firstStartDisclosesThenAsks() {
        val a = start()
        assertEquals(POST_NOTIFICATIONS, asked(a))
        answer(a, PERMISSION_DENIED)
        assertEquals(a.getString(R.string.toast_notification_permission_denied), toast())
        // The disclosure appears only after the notification answer, even a denial, and it names
        // the app through the format argument.
        assertEquals(a.getString(R.string.location_disclosure_message, "Tornevio Map"), shadowOf(disclosure()).message)
        tap(DialogInterface.BUTTON_POSITIVE)
        assertTrue(prefs.getBoolean("location_disclosure_shown", false))
        assertEquals(ACCESS_FINE_LOCATION, asked(a))
        answer(a, PERMISSION_GRANTED)
        assertEquals(a.getString(R.string.toast_location_permissions_granted), toast())
    }

    /**
     * Cancelling leaves the flag unset, so the next start shows a new disclosure. After the user
     * accepts it, a third start skips the dialog and asks for notifications, then location,
     * directly.
     */
    @Test fun cancelShowsDisclosureAgainThenLaterStartAsksAtOnce() {
        answer(start(), PERMISSION_DENIED)
        val first = disclosure()
        tap(DialogInterface.BUTTON_NEGATIVE)
        assertFalse(prefs.contains("location_disclosure_shown"))
        val a = start()
        answer(a, PERMISSION_DENIED)
        val second = disclosure()
        assertTrue(second !== first && second!!.isShowing)
        tap(DialogInterface.BUTTON_POSITIVE)
        answer(a, PERMISSION_DENIED)
        assertEquals(a.getString(R.string.toast_location_permissions_denied), toast())
        val b = start()
        // The latest dialog is still the second one, which proves the third start built no new
        // disclosure.
        assertSame(second, disclosure())
        assertEquals(POST_NOTIFICATIONS, asked(b))
        answer(b, PERMISSION_DENIED)
        assertEquals(ACCESS_FINE_LOCATION, asked(b))
    }

    @Test fun grantedStartOnlyToasts() {
        // With both permissions granted in advance, no request and no dialog should appear; only
        // the "already" toast shows.
        shadowOf(TestHost.app).grantPermissions(ACCESS_FINE_LOCATION, POST_NOTIFICATIONS)
        val a = start()
        assertNull(asked(a))
        assertNull(disclosure())
        assertEquals(a.getString(R.string.toast_location_permissions_already), toast())
    }

    @Test fun welcomeShowsLogoNameHelpAndCloses() {
        val a = start()
        compose.onNodeWithContentDescription("App logo").assertIsDisplayed()
        compose.onNodeWithText("Tornevio Map").assertIsDisplayed()
        // Each of the two dismiss buttons must close the help dialog on its own.
        for (button in listOf("Got it", "Close")) {
            compose.onNodeWithText("Need help?").performClick()
            compose.onNodeWithText(button).performClick()
            compose.waitForIdle()
            compose.onNodeWithText("Got it").assertDoesNotExist()
        }
        compose.onNodeWithText("Close App").performClick()
        assertTrue(a.isFinishing)
    }

    /**
     * With no com.android.vending package installed, Continue shows the unavailable message and
     * stays on the welcome screen.
     */
    @Test fun continueNeedsPlayStore() {
        start()
        compose.onNodeWithText("Continue").performClick()
        compose.onNodeWithText("Play Store/IAP is unavailable on this device.").assertIsDisplayed()
        compose.onNodeWithText("OK").performClick()
        compose.waitForIdle()
        compose.onNodeWithText("Play Store/IAP is unavailable on this device.").assertDoesNotExist()
        compose.onNodeWithText("Sync folder").assertDoesNotExist()
        // The package is added while the activity is running, so the check must read the package
        // manager at click time.
        TestHost.installStore()
        compose.onNodeWithText("Continue").performClick()
        compose.onNodeWithText("Sync folder").assertIsDisplayed()
    }
}
