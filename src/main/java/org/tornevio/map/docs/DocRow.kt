package org.tornevio.map.docs

/** One row of a documentation page (or, as a [Heading], one contents entry). */
sealed class DocRow {
    /** A heading; its text is also its label in the contents. */
    data class Heading(val level: Int, val text: String) : DocRow() {
        override fun toString() = text
    }

    data class Paragraph(val html: String, val images: List<String>) : DocRow()
    data class Blockquote(val isPlotline: Boolean, val html: String) : DocRow()
    data class ListItem(val ordered: Boolean, val html: String) : DocRow()

    /** A local image from `assets/docs/`; [width] in dp, or null for its own size. */
    data class Image(val src: String, val width: Int?) : DocRow()
    data class PlotlineSheet(val html: String, val linespacing: Float?, val parent_html: String?) : DocRow()
}
