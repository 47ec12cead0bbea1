/*
 * Loads the documentation index and its pages from assets on the IO dispatcher and publishes each
 * result as a DocsState through state. load must run first, because it fills pages, which openDoc
 * uses to find each entry's id and backToTiles uses to rebuild the contents. Any read or parse
 * failure becomes an Error state instead of an exception.
 */
package org.tornevio.map.docs

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Reads the documentation from `assets/docs/`: `index.json` lists the pages
 * (`[{"id", "title"}]`), and `<id>.json` holds a page's rows as a JSON array.
 */
class DocsViewModel(context: Context) : ViewModel() {
    /**
     * Only the application's assets are stored, so the view model keeps no reference to the
     * context passed to it.
     */
    private val assets = context.applicationContext.assets
    private val _state = MutableStateFlow<DocsState>(DocsState.Loading)
    val state: StateFlow<DocsState> = _state

    /** Contents entries mapped to their page ids, in contents order. */
    private var pages: Map<DocRow.Heading, String> = emptyMap()

    /** Reads the contents and shows them. */
    suspend fun load() {
        _state.value = withContext(Dispatchers.IO) {
            runCatching {
                // Each index entry becomes a level-1 Heading keyed by title; because Heading is a
                // data class, two pages with the same title share one key and the later id
                // replaces the earlier.
                val a = JSONArray(read("index.json"))
                (0 until a.length()).map { a.getJSONObject(it) }
                    .associate { DocRow.Heading(1, it.getString("title")) to it.getString("id") }
            }
        }.fold({ pages = it; DocsState.Tiles(it.keys.toList()) }, { DocsState.Error("Cannot read the contents") })
    }

    /** Opens the page the contents entry [row] names. */
    fun openDoc(row: DocRow) {
        viewModelScope.launch {
            _state.value = withContext(Dispatchers.IO) {
                runCatching {
                    val a = JSONArray(read("${pages[row]}.json"))
                    // The page title comes from row's toString, which for a Heading is its text.
                    DocPage(row.toString(), (0 until a.length()).map { parseRow(a.getJSONObject(it)) })
                }
            }.fold({ DocsState.Doc(it) }, { DocsState.Error("Cannot open the page \"$row\"") })
        }
    }

    /** Returns to the contents. */
    fun backToTiles() {
        _state.value = DocsState.Tiles(pages.keys.toList())
    }

    private fun read(name: String) = assets.open("docs/$name").use { it.readBytes().decodeToString() }

    /**
     * An unknown type throws, so one bad row turns the whole page into an Error through openDoc's
     * runCatching; missing flags default to false, and an absent width, linespacing or parent_html
     * becomes null.
     */
    private fun parseRow(o: JSONObject): DocRow = when (val type = o.getString("type")) {
        "heading" -> DocRow.Heading(o.getInt("level"), o.getString("text"))
        "paragraph" -> DocRow.Paragraph(o.getString("html"),
            o.optJSONArray("images")?.let { a -> List(a.length()) { a.getString(it) } } ?: emptyList())
        "blockquote" -> DocRow.Blockquote(o.optBoolean("plotline"), o.getString("html"))
        "list" -> DocRow.ListItem(o.optBoolean("ordered"), o.getString("html"))
        "image" -> DocRow.Image(o.getString("src"), if (o.isNull("width")) null else o.getInt("width"))
        "plotline" -> DocRow.PlotlineSheet(o.getString("html"),
            if (o.isNull("linespacing")) null else o.getDouble("linespacing").toFloat(),
            if (o.isNull("parent_html")) null else o.getString("parent_html"))
        else -> throw JSONException("Unknown row type $type")
    }
}
