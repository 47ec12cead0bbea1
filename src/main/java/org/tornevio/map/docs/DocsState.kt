package org.tornevio.map.docs

/** A documentation page: its title and rows. */
data class DocPage(val title: String, val rows: List<DocRow>)

/** What the documentation screen shows. */
sealed class DocsState {
    data object Loading : DocsState()
    data class Tiles(val tiles: List<DocRow>) : DocsState()
    data class Doc(val page: DocPage) : DocsState()
    data class Error(val message: String) : DocsState()
}
