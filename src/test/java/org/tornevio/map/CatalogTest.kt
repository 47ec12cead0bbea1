/*
 * Runs the catalog screens under Robolectric against a local catalog server, plus two pure checks:
 * the preset status rules and the size text. UI tests start MainActivity through ActivityScenario
 * and walk to the countries list. They wait up to ten seconds for a node showing all expected
 * texts before asserting or tapping. Files in filesDir, stored versions and download rows are set
 * up by hand to steer the statuses shown.
 */
package org.tornevio.map

import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URL
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.tornevio.map.data.InstalledPackageStore
import org.tornevio.map.download.DownloadDatabase
import org.tornevio.map.download.DownloadEntity
import org.tornevio.map.download.DownloadStatus
import org.tornevio.map.download.DownloadStatus.Downloading
import org.tornevio.map.model.MapCatalogPackage
import org.tornevio.map.model.MapCatalogPreset
import org.tornevio.map.model.PresetStatus.DOWNLOADING
import org.tornevio.map.model.PresetStatus.INSTALLED
import org.tornevio.map.model.PresetStatus.NOT_INSTALLED
import org.tornevio.map.model.PresetStatus.PARTIALLY_INSTALLED
import org.tornevio.map.model.PresetStatus.UPDATE_AVAILABLE
import org.tornevio.map.model.derivePresetStatus
import org.tornevio.map.model.toReadableSize
import stubs.CatalogServer

/** Countries, a country's projects and the preset rows, against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class CatalogTest {
    /**
     * An empty rule, because each test launches the activity itself in open().
     */
    @get:Rule val compose = createEmptyComposeRule()
    private lateinit var server: CatalogServer
    /**
     * Getters, so each read goes to the application current at that moment.
     */
    private val prefs get() = TestHost.app.getSharedPreferences("app_preferences", 0)
    private val dir get() = TestHost.app.filesDir
    private val store get() = InstalledPackageStore(TestHost.app)

    /**
     * TestHost prepares the app before each test, and the server it returns is stopped afterwards.
     */
    @Before fun setUp() { TestHost.fresh(); TestHost.installStore(); server = TestHost.server() }
    @After fun tearDown() = server.stop()

    /**
     * All texts must sit on one node, e.g. a merged preset row, not just anywhere on screen.
     */
    private fun row(vararg texts: String) = texts.map { hasText(it) }.reduce(SemanticsMatcher::and)
    private fun see(vararg texts: String) =
        compose.waitUntil(10_000) { compose.onAllNodes(row(*texts)).fetchSemanticsNodes().isNotEmpty() }
    /**
     * Waits for the text first, then taps the first match.
     */
    private fun tap(text: String) { see(text); compose.onAllNodesWithText(text)[0].performClick(); compose.waitForIdle() }

    /** Starts the app as a user does and goes to the countries, then into [country]. */
    private fun open(country: String?) {
        // Continue and then Handle Downloads are the taps that lead to the countries list.
        ActivityScenario.launch(MainActivity::class.java)
        tap("Continue")
        tap("Handle Downloads")
        country?.let(::tap)
    }

    @Test fun countriesListed() {
        open(null)
        see("Sweden"); see("Germany")
    }

    /** One project: its intro and preset rows (size, description, Free only without premium); a row opens its preset. */
    @Test fun countryWithOneProjectShowsItsPresets() {
        open("Sweden")
        see("Sweden Trails")
        see("Stockholm", "64 KB", "The capital and its islands", "Not installed")
        see("Lapland", "Free", "24 KB", "The far north", "Not installed")
        // No single node holds both Stockholm and Free, so that preset must show no Free badge.
        compose.onNode(row("Stockholm", "Free")).assertDoesNotExist()
        tap("Stockholm")
        see("Stockholm City")
    }

    @Test fun countryWithSeveralProjectsListsThem() {
        open("Germany")
        see("Bavaria"); see("Berlin")
        // With several projects only their names show; a preset of Bavaria must not appear at
        // country level.
        compose.onNode(hasText("Munich")).assertDoesNotExist()
        tap("Berlin")
        tap("The capital region")
        see("Berlin Mitte"); see("Included packages")
    }

    /** A row's status follows the files, the installed versions and the download rows. */
    @Test fun presetRowShowsItsStatus() {
        // Creating the file and storing version 2 for package 103 is what makes Lapland read
        // Installed.
        File(dir, "se_kiruna.map").createNewFile()
        store.prefs.edit().putInt("package_version_103", 2).commit()
        open("Sweden")
        see("Lapland", "Installed")
        // A row inserted straight through the DAO must reach the screen through the observed
        // downloads flow, turning Stockholm to Downloading.
        runBlocking {
            DownloadDatabase.getInstance(TestHost.app).downloadDao()
                .insert(DownloadEntity("101", "", null, 0, "", "se_stockholm.map", Downloading, 0, 0))
        }
        see("Stockholm", "Downloading")
    }

    /** The first catalog load fails (the server answers 503); Retry loads it again and lists the countries. */
    @Test fun errorThenRetryLoadsCatalog() {
        val base = prefs.getString("api_base_url", null)
        var up = false
        // A proxy on a free loopback port answers 503 with no body (length -1) until up is set,
        // then relays each path to the real server.
        val front = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { ex ->
                val body = if (up) URL(base + ex.requestURI.path.drop(1)).readBytes() else ByteArray(0)
                ex.sendResponseHeaders(if (up) 200 else 503, if (up) body.size.toLong() else -1)
                ex.responseBody.write(body); ex.close()
            }
            start()
        }
        // Pointing api_base_url at the proxy makes the app's first catalog load fail.
        prefs.edit().putString("api_base_url", "http://127.0.0.1:${front.address.port}/").commit()
        open(null)
        see("HTTP 503 Service Unavailable"); see("Tap to retry")
        up = true
        tap("Tap to retry")
        see("Sweden")
        compose.onNode(hasText("Tap to retry")).assertDoesNotExist()
        front.stop(0)
    }

    /** Every branch, with a premium package counted like any other and a hidden one never counted. */
    @Test fun derivePresetStatusBranches() {
        // Each package gets catalog version 2 and file "<id>.map"; package 2 is premium and
        // package 3 hidden.
        fun pkg(id: Int, open: Boolean = true, status: String = "active") = MapCatalogPackage(id, "p$id", open, status, 2, "$id.map")
        val preset = MapCatalogPreset(1, "P", packages = listOf(pkg(1), pkg(2, open = false), pkg(3, status = "hidden")))
        fun rows(vararg s: Pair<Int, DownloadStatus>) =
            s.associate { (id, st) -> "$id" to DownloadEntity("$id", "", null, 0, "", "$id.map", st, 0, 0) }
        fun status(downloads: Map<String, DownloadEntity> = emptyMap(), project: String? = null) =
            derivePresetStatus(preset, downloads, store, project, dir)
        // The only Downloading row belongs to hidden package 3 and Paused is not active, so with
        // no files the preset is not installed.
        assertEquals(NOT_INSTALLED, status(rows(2 to DownloadStatus.Paused, 3 to Downloading)))
        // Idle counts as downloading.
        assertEquals(DOWNLOADING, status(rows(2 to DownloadStatus.Idle)))
        File(dir, "1.map").createNewFile()
        // One of the two visible packages has its file.
        assertEquals(PARTIALLY_INSTALLED, status())
        File(dir, "2.map").createNewFile()
        store.prefs.edit().putInt("package_version_1", 2).putInt("package_version_2", 1).commit()
        // Package 2 has stored version 1 against catalog version 2.
        assertEquals(UPDATE_AVAILABLE, status())
        store.prefs.edit().putInt("package_version_2", 2).commit()
        assertEquals(INSTALLED, status())
        // The project file p.mapf does not exist in dir.
        assertEquals(PARTIALLY_INSTALLED, status(project = "p.mapf"))
        // Downloading outranks the otherwise installed state.
        assertEquals(DOWNLOADING, status(rows(1 to Downloading)))
    }

    @Test fun readableSize() {
        // The expected texts use 1024-based units: 65536 is 64 KB, 1572864 is 1.5 MB, 3 shl 29 is
        // 1.5 GB, and 100 bytes shows as 1 KB.
        assertEquals(listOf("1 KB", "64 KB", "1.5 MB", "1.5 GB"), listOf(100L, 65536L, 1572864L, 3L shl 29).map { it.toReadableSize() })
    }
}
