package org.tornevio.map.data

/**
 * One row of a .mapf file's dbs table; displayName falls back to fileName.
 */
data class ProjectDbEntry(
    val fileName: String,
    val displayName: String,   // nombre leído de la tabla dbs
)
