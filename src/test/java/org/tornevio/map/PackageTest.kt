/*
 * Tests the package list and the package page of the downloads area. The catalog comes from
 * TestHost.server(), and ownership comes from BillingInfoProvider.ownedForTests. The host rule, at
 * order 0, resets state, starts the server and sets the disclosure flag before the compose rule,
 * at order 1, launches MainActivity; its after() stops the server. Tests move through screens by
 * tapping labels and read the DownloadViewModel that is scoped to the activity. When the app
 * starts DownloadService, the test runs it by hand. Private members are reached through
 * reflection.
 */
package org.tornevio.map

import android.database.sqlite.SQLiteDatabase
import android.os.Looper
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import java.io.File
import kotlinx.coroutines.flow.StateFlow
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.tornevio.map.download.DownloadService
import org.tornevio.map.model.MapPackage
import org.tornevio.map.purchase.PlayOwnershipStatus.NOT_OWNED
import org.tornevio.map.purchase.PlayOwnershipStatus.OWNED
import org.tornevio.map.purchase.PlayOwnershipStatus.UNKNOWN
import org.tornevio.map.ui.catalog.MapCatalogViewModel
import org.tornevio.map.ui.downloads.DownloadViewModel
import stubs.CatalogServer

/** The package page and the package list, against the stand-in server and billing. */
@RunWith(RobolectricTestRunner::class)
class PackageTest {
    /**
     * Assigned in the host rule's before(), so it is set before any test body runs.
     */
    private lateinit var server: CatalogServer

    /** Runs before the activity starts, so the app reads the stand-in's URL. */
    @get:Rule(order = 0) val host = object : ExternalResource() {
        override fun before() {
            TestHost.fresh(); server = TestHost.server(); TestHost.installStore()
            // commit() writes synchronously, so the flag is stored before the activity starts.
            TestHost.app.getSharedPreferences("app_preferences", 0).edit().putBoolean("location_disclosure_shown", true).commit()
        }
        override fun after() = server.stop()
    }
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    private val files get() = TestHost.app.filesDir
    /**
     * Returns the same activity-scoped instance that the screens use, so its flows show what the
     * UI shows.
     */
    private val vm get() = ViewModelProvider(compose.activity)[DownloadViewModel::class.java]
    /**
     * Searches packages across all projects; first() throws if no package has the id.
     */
    private fun pkg(id: Int) = vm.projects.value.flatMap { it.packages }.first { it.id == id }
    /**
     * The tap path from the welcome screen down to the Munich package list.
     */
    private val munich = arrayOf("Continue", "Handle Downloads", "Germany", "Bavaria", "Munich")

    /** Waits for [cond], running the main looper's posted work (view-model coroutines) meanwhile. */
    private fun until(cond: () -> Boolean) = compose.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); cond() }
    /**
     * Only checks that at least one node has the text, so a label shown twice still counts.
     */
    private fun has(t: String) = compose.onAllNodesWithText(t).fetchSemanticsNodes().isNotEmpty()
    /**
     * Clicks the first match, because a label can appear more than once. Each label is waited for
     * before its click.
     */
    private fun tap(vararg texts: String) = texts.forEach { t ->
        until { has(t) }; compose.onAllNodesWithText(t)[0].performClick(); compose.waitForIdle()
    }
    private fun waitFor(text: String): SemanticsNodeInteraction {
        // Unlike tap, onNodeWithText needs exactly one match and the node must be displayed.
        until { has(text) }; return compose.onNodeWithText(text).assertIsDisplayed()
    }
    private fun confirmDelete() {
        // The first Delete opens a confirmation dialog. The second click is limited to the Delete
        // inside a dialog, so it cannot hit the page's own button.
        tap("Delete"); compose.onNode(hasText("Delete") and hasAnyAncestor(isDialog())).performClick(); compose.waitForIdle()
    }

    /** A local project file whose dbs table lists (source, name) rows. */
    private fun mapf(vararg rows: Pair<String, String>) = SQLiteDatabase.openOrCreateDatabase(File(files, "local.mapf"), null).use { db ->
        db.execSQL("CREATE TABLE dbs(source TEXT, name TEXT)")
        // The values are bound to the ? placeholders in order.
        rows.forEach { db.execSQL("INSERT INTO dbs(source, name) VALUES (?, ?)", arrayOf(it.first, it.second)) }
    }

    /**
     * The setup leads to these expectations. de_munich.map on disk makes 201 installed and 202
     * not. The dbs row with source de_munich_region.map puts 202 in a project under the name My
     * Munich. The ownership entry makes 202 owned and 302 not. old.map, which is listed in dbs and
     * missing from the server's list, must come back as the only orphan, with isOnServer false.
     */
    @Test fun loadProjectsMarksInstalledAndInProjectAndListsOrphans() {
        File(files, "de_munich.map").writeText("x")
        mapf("de_munich_region.map" to "My Munich", "old.map" to "Old Map")
        BillingInfoProvider.ownedForTests += "de_munich_region"
        tap("Continue", "Handle Downloads")
        until { vm.projects.value.isNotEmpty() }
        assertTrue(pkg(201).isInstalled); assertFalse(pkg(202).isInstalled)
        assertFalse(pkg(201).isInProject)
        assertTrue(pkg(202).isInProject); assertEquals("My Munich", pkg(202).displayName)
        assertTrue(pkg(202).isOwned); assertFalse(pkg(302).isOwned)
        @Suppress("UNCHECKED_CAST") // private and write-only in the app
        val orphans = DownloadViewModel::class.java.getDeclaredField("_missingOnServerPackages")
            .apply { isAccessible = true }.get(vm) as StateFlow<List<MapPackage>>
        assertEquals(listOf("old.map" to false), orphans.value.map { it.fileName to it.isOnServer })
    }

    /**
     * download() taps Download and waits for a queued service start without consuming it (peek).
     * It then consumes that start with nextStartedService, runs the service and waits for Delete,
     * which is shown once the package is installed.
     */
    @Test fun packagePageDownloadsOpenPackageThenDeletesIt() {
        fun download() {
            tap("Download")
            until { shadowOf(TestHost.app).peekNextStartedService() != null }
            Robolectric.buildService(DownloadService::class.java, shadowOf(TestHost.app).nextStartedService).create().startCommand(0, 1)
            waitFor("Delete")
        }
        tap(*munich, "Manage Munich Centre")
        waitFor("This package is not used by any project.")
        download()
        // The downloaded file is expected at 32768 bytes.
        assertEquals(32768L, File(files, "de_munich.map").length())
        confirmDelete()
        // After the confirmed delete, the view returns to the list, which shows the package entry
        // again.
        waitFor("Manage Munich Centre")
        assertFalse(File(files, "de_munich.map").exists())
        // Downloaded again by the same view model: the second completion marks it installed too.
        tap("Manage Munich Centre")
        download()
    }

    @Test fun ownedPremiumPackageBecomesDownloadable() {
        tap(*munich, "Manage Munich Region")
        waitFor("Package: Munich Region")
        // Without ownership, the premium package's page offers no Download.
        compose.onNodeWithText("Download").assertDoesNotExist()
        BillingInfoProvider.ownedForTests += "de_munich_region"
        // Going back and opening the page again makes it read ownership again, and this time it
        // finds the entry added just above.
        compose.activity.onBackPressedDispatcher.onBackPressed()
        tap("Manage Munich Region")
        waitFor("Download")
        assertEquals(OWNED, vm.playOwnershipStatuses.value["de_munich_region"])
    }

    /** The stand-in never answers UNKNOWN, so the private merge is called directly. */
    @Test fun ownershipMergeKeepsOwnedOverUnknown() {
        // Looked up by its name and its two Map parameters, then invoked on the companion
        // instance. In the example, a is UNKNOWN in the first map and OWNED in the second, so it
        // becomes OWNED. b is NOT_OWNED in the first map, and that value is kept over the second
        // map's OWNED.
        val merge = DownloadViewModel.Companion::class.java.getDeclaredMethod("mergePlayOwnershipStatuses", Map::class.java, Map::class.java)
            .apply { isAccessible = true }
        assertEquals(mapOf("a" to OWNED, "b" to NOT_OWNED),
            merge.invoke(DownloadViewModel.Companion, mapOf("a" to UNKNOWN, "b" to NOT_OWNED), mapOf("a" to OWNED, "b" to OWNED)))
    }

    @Test fun unknownPackageShowsNotFoundWithBack() {
        tap("Continue")
        // Waits until the countries have loaded, so the screens up to Munich still have data after
        // the server stops.
        until { ViewModelProvider(compose.activity)[MapCatalogViewModel::class.java].countries.value.isNotEmpty() }
        server.stop() // list_maps now fails: loadProjects keeps an empty list
        tap("Handle Downloads", "Germany", "Bavaria", "Munich", "Manage Munich Centre")
        waitFor("Package not found.")
        tap("Back")
        waitFor("Manage Munich Centre")
    }

    @Test fun failedDeleteShowsMessageAndStays() {
        File(files, "de_munich.map/part").apply { parentFile!!.mkdirs() }.writeText("x") // a directory: delete fails
        // The dbs row names the package's file, so its page reports it as used by My Munich before
        // the delete.
        mapf("de_munich.map" to "My Munich")
        tap(*munich, "Manage Munich Centre")
        waitFor("Used in project: My Munich")
        confirmDelete()
        // The page shows the failed-delete string and stays open, still titled with the package.
        waitFor(TestHost.app.getString(R.string.error_failed_delete_file))
        compose.onNodeWithText("Package: Munich Centre").assertIsDisplayed()
    }
}
