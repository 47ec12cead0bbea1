/*
 * Room row in the "downloads" table, one per packageId, holding the source url, byte progress with
 * a possibly unknown total, temp file, status and timestamps.
 */
package org.tornevio.map.download

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "downloads")
data class DownloadEntity(
    @PrimaryKey val packageId: String,
    val url: String,
    val totalBytes: Long?,
    val downloadedBytes: Long,
    val tempFilePath: String,
    val fileName: String,
    val status: DownloadStatus,
    val createdAt: Long,
    val updatedAt: Long,
)
