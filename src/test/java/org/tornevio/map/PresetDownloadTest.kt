/*
 * Tests preset downloads from the preset screen through DownloadService. The results show up as
 * files in filesDir, rows in the DownloadDatabase table and package_version_<id> entries in
 * installed_packages. Because Robolectric only records service starts, serve() runs each start by
 * hand. The expected file content comes from bytes(id, n). The Pause, Resume, Retry and Cancel
 * controls are checked against the row status and the .part files left on disk.
 */
package org.tornevio.map

import android.content.Intent
import android.os.Looper
import androidx.lifecycle.ViewModelProvider
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.*
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.tornevio.map.download.DownloadDatabase
import org.tornevio.map.download.DownloadService
import org.tornevio.map.download.DownloadStatus
import org.tornevio.map.ui.downloads.DownloadViewModel

/** Preset downloads through the preset screen: Download, Update, Delete and the row controls. */
@RunWith(RobolectricTestRunner::class)
class PresetDownloadTest {
    /**
     * Declared before the compose rule, so reset, store install and server start happen before
     * MainActivity is launched.
     */
    private val server = TestHost.fresh().let { TestHost.installStore(); TestHost.server() }
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()
    private val files = TestHost.app.filesDir
    /**
     * Holds the installed version of each package under package_version_<id>.
     */
    private val versions = TestHost.app.getSharedPreferences("installed_packages", 0)

    @After fun stop() = server.stop()

    /** Waits for [c], running the main looper's posted work (Dispatchers.Main) meanwhile. */
    private fun until(c: () -> Boolean) = compose.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); c() }
    private fun has(t: String) = compose.onAllNodesWithText(t).fetchSemanticsNodes().isNotEmpty()
    private fun see(t: String) = until { has(t) }
    private fun tap(vararg ts: String) = ts.forEach { see(it); compose.onAllNodesWithText(it)[0].performClick(); compose.waitForIdle() }
    /** Taps a row control, scrolling it into view first. */
    private fun press(t: String) { see(t); compose.onAllNodesWithText(t)[0].performScrollTo().performClick(); compose.waitForIdle() }
    /**
     * A fixed byte pattern that depends on the package id and the offset, used as the expected
     * content of a downloaded file.
     */
    private fun bytes(id: Int, n: Int) = ByteArray(n) { ((id + it) % 251).toByte() }
    /**
     * findById is run in runBlocking; the result is null once a package's row has been removed.
     */
    private fun row(id: Int) = runBlocking { DownloadDatabase.getInstance(TestHost.app).downloadDao().findById("$id") }

    /** Waits for the next DownloadService start and runs it as the system would. */
    private fun serve() {
        var i: Intent? = null
        // nextStartedService consumes the start, so each call to serve() handles exactly one
        // queued service start.
        until { shadowOf(TestHost.app).nextStartedService?.also { i = it } != null }
        Robolectric.buildService(DownloadService::class.java, i).create().startCommand(0, 1)
    }

    @Test fun downloadFetchesProjectFileFirstThenInstallsOpenPackage() {
        tap("Continue", "Handle Downloads", "Sweden", "Stockholm", "Download")
        // The project file sweden.mapf is already written when the service is queued, before any
        // package bytes are fetched.
        until { shadowOf(TestHost.app).peekNextStartedService() != null }
        assertTrue(File(files, "sweden.mapf").length() > 0)
        serve()
        see("Installed")
        assertArrayEquals(bytes(101, 24576), File(files, "se_stockholm.map").readBytes())
        assertEquals(DownloadStatus.Completed, row(101)!!.status)
        until { versions.getInt("package_version_101", -1) == 3 }
        // A second package in the preset stops with this message and never gets a download row.
        see("Missing purchase authorization.")
        assertNull(row(102))
    }

    @Test fun pausedDownloadResumesWithRange() {
        // A 1000-byte partial file, so the resumed request asks for the remaining bytes only.
        File(files, "se_stockholm.map.part").writeBytes(ByteArray(1000))
        tap("Continue", "Handle Downloads", "Sweden", "Stockholm", "Download")
        // The service is not run yet; the queued row is paused as the Pause control does.
        until { shadowOf(TestHost.app).nextStartedService != null }
        // The start recorded above has been consumed, so the later serve() waits for the start
        // that Resume triggers.
        ViewModelProvider(compose.activity)[DownloadViewModel::class.java].pauseDownload(101)
        press("Resume")
        serve()
        see("Installed")
        // Expected content is the 1000 existing zero bytes followed by the pattern's bytes 1000 to
        // 24575, which makes 24576 bytes in all.
        assertArrayEquals(ByteArray(1000) + bytes(101, 24576).copyOfRange(1000, 24576), File(files, "se_stockholm.map").readBytes())
    }

    @Test fun olderVersionOffersUpdateAndDeleteRemovesPackage() {
        // A 5-byte file at version 2 is treated as installed but older than the server's version
        // 3, so Update is offered.
        File(files, "se_stockholm.map").writeBytes(ByteArray(5))
        versions.edit().putInt("package_version_101", 2).commit()
        tap("Continue", "Handle Downloads", "Sweden", "Stockholm")
        see("Update available")
        tap("Update")
        serve()
        until { versions.getInt("package_version_101", -1) == 3 && has("Installed") }
        assertEquals(24576L, File(files, "se_stockholm.map").length())
        tap("Delete")
        until { !has("Installed") }
        assertFalse(File(files, "se_stockholm.map").exists())
        // Delete must remove the file, its version entry and its download row, all three.
        assertFalse(versions.contains("package_version_101"))
        assertNull(row(101))
    }

    @Test fun rangeIgnoredRestartsHttpErrorFailsAndCancelRemovesRow() {
        File(files, "de_zugspitze.map.part").writeBytes(ByteArray(1000))
        val part = File(files, "de_berchtesgaden.map.part").apply { writeBytes(ByteArray(500)) }
        tap("Continue", "Handle Downloads", "Germany", "Bavaria", "Alps", "Download")
        // Two service starts, one for each package in the Alps preset.
        serve(); serve()
        see("Installed"); see("Failed")
        // The zugspitze file equals the whole 20000-byte pattern, so its 1000-byte .part was
        // dropped and the download started over. berchtesgaden fails, but its row keeps the 500
        // bytes it had.
        assertArrayEquals(bytes(203, 20000), File(files, "de_zugspitze.map").readBytes())
        assertEquals(500L, row(204)!!.downloadedBytes)
        press("Retry")
        serve()
        // Retry fails again. Cancel then deletes the row and the .part file, as checked below.
        until { row(204)?.status == DownloadStatus.Failed && has("Cancel") }
        press("Cancel")
        until { row(204) == null }
        assertFalse(part.exists())
    }
}
