/*
 * Tests the help pages in two ways. The first is through the UI: Continue, then Need help?, then a
 * page title, then Back. The second calls DocsViewModel directly: load() fills a Tiles state with
 * the contents rows, openDoc turns the state into a Doc page or an Error, and backToTiles restores
 * the contents. Tiles are DocRow values whose toString() gives the page title, so any DocRow, even
 * one naming no page, can be passed to openDoc.
 */
package org.tornevio.map

import android.os.Looper
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.tornevio.map.docs.DocRow
import org.tornevio.map.docs.DocsState
import org.tornevio.map.docs.DocsViewModel

@RunWith(RobolectricTestRunner::class)
class DocsTest {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()
    /**
     * The contents order both tests expect, matched against the tiles' toString() values and
     * against the titles of the parsed pages.
     */
    private val titles = listOf("Maps screen", "Downloading presets", "Location and GPS")

    @Before fun setUp() { TestHost.fresh(); TestHost.installStore() }

    private fun tap(text: String) {
        // Polls for up to 10 s until at least one node has the text. onNodeWithText on the next
        // line then needs exactly one match, so a label shown twice fails the click.
        compose.waitUntil(10_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText(text).performClick()
        // Lets recomposition after the click settle before the caller asserts.
        compose.waitForIdle()
    }

    /** Opens [row]'s page in [vm] and waits for the page or the error. */
    private fun open(vm: DocsViewModel, row: DocRow): DocsState {
        // Resets to Tiles first, because the loop below returns at the first state that is not
        // Tiles. Without this, a Doc left by an earlier call would be returned at once.
        vm.backToTiles()
        vm.openDoc(row)
        // Up to 1000 rounds of draining the main looper and sleeping 10 ms, about 10 s in all. On
        // timeout it still returns Tiles, so the caller's cast to Doc fails.
        repeat(1000) {
            shadowOf(Looper.getMainLooper()).idle()
            vm.state.value.let { if (it !is DocsState.Tiles) return it }
            Thread.sleep(10)
        }
        return vm.state.value
    }

    /**
     * runBlocking makes load() finish before the view model is returned, so callers can cast
     * state.value straight to Tiles.
     */
    private fun loaded() = DocsViewModel(TestHost.app).also { runBlocking { it.load() } }

    @Test fun mapsScreenOpensDocsPageAndBack() {
        tap("Continue")
        tap("Need help?")
        titles.forEach { compose.onNodeWithText(it).assertExists() }
        tap("Maps screen")
        // The page is opened asynchronously, so wait for its heading before checking its rows.
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Your maps").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("• Sync folder reads the maps folder again and updates the list.").assertExists()
        compose.onNodeWithText("No maps yet? Go to Handle Downloads and download a preset.").assertExists()
        tap("Back")
        // After Back, the page heading is gone and all three contents titles are shown again.
        compose.onNodeWithText("Your maps").assertDoesNotExist()
        titles.forEach { compose.onNodeWithText(it).assertExists() }
    }

    /** Every row kind and its optional fields, over the three shipped pages in contents order. */
    @Test fun pagesParseEveryRowKind() {
        val vm = loaded()
        val tiles = (vm.state.value as DocsState.Tiles).tiles
        assertEquals(titles, tiles.map { it.toString() })
        // Each tile is opened in turn; a failed cast here means the page gave an Error or never
        // loaded.
        val pages = tiles.map { (open(vm, it) as DocsState.Doc).page }
        assertEquals(titles, pages.map { it.title })
        // Rows from the three pages are joined in contents order. Each expected list below runs
        // across page boundaries, so a row added to any page shifts these lists.
        val rows = pages.flatMap { it.rows }
        assertEquals(listOf(1, 1, 2, 1), rows.filterIsInstance<DocRow.Heading>().map { it.level })
        assertEquals(listOf(listOf("map_tile.png"), emptyList(), emptyList()),
            rows.filterIsInstance<DocRow.Paragraph>().map { it.images })
        assertEquals(listOf(true, true, false, false, false, false), rows.filterIsInstance<DocRow.ListItem>().map { it.ordered })
        assertEquals(listOf(false, true), rows.filterIsInstance<DocRow.Blockquote>().map { it.isPlotline })
        assertEquals(listOf(DocRow.Image("map_tile.png", 64)), rows.filterIsInstance<DocRow.Image>())
        // Each sheet is reduced to its linespacing and parent_html pair; the second sheet leaves
        // both unset.
        assertEquals(listOf(1.2f to "Downloading presets", null to null),
            rows.filterIsInstance<DocRow.PlotlineSheet>().map { it.linespacing to it.parent_html })
    }

    @Test fun unreadablePageGivesErrorAndBackReturnsToContents() {
        val vm = loaded()
        // A Heading whose text matches no shipped page; the error message quotes that text.
        assertEquals(DocsState.Error("Cannot open the page \"Missing\""), open(vm, DocRow.Heading(1, "Missing")))
        // After an error, backToTiles must bring back the same contents list, checked on the next
        // line.
        vm.backToTiles()
        assertEquals(titles, (vm.state.value as DocsState.Tiles).tiles.map { it.toString() })
    }
}
