package org.tornevio.map

import android.content.Context

/** The label of a map file, as the failed-map dialog names it: "berlin.tornevio" gives "Berlin". */
fun getProjectLabel(context: Context, fileName: String): String =
    fileName.removeSuffix(".tornevio").replaceFirstChar { if (it.isLowerCase()) it.titlecase() else it.toString() }
