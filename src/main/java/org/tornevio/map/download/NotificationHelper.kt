/*
 * Builds the ongoing notification for downloads and makes sure its low-importance "downloads"
 * channel exists, since the constructor registers it before any notification is built.
 * foreground() turns the active download row into a title, a byte count and a progress bar.
 */
package org.tornevio.map.download

import android.app.Notification
import android.content.Context
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

/** Builds DownloadService's foreground notification. */
class NotificationHelper(private val context: Context) {
    init {
        NotificationManagerCompat.from(context).createNotificationChannel(
            NotificationChannelCompat.Builder(CHANNEL_ID, NotificationManagerCompat.IMPORTANCE_LOW).setName("Downloads").build()
        )
    }

    /** The active item's file name and downloaded/total bytes, or plain "Downloads" when none. */
    fun foreground(item: DownloadEntity?): Notification {
        val builder = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .setContentTitle(item?.fileName ?: "Downloads")
        if (item != null) {
            // A total of zero or below counts as unknown, like null, so the bar turns
            // indeterminate and nothing is divided by zero.
            val total = item.totalBytes?.takeIf { it > 0 }
            // Percent is whole-number division, e.g. 512 of 2048 bytes gives 512 * 100 / 2048 =
            // 25.
            builder.setContentText("${item.downloadedBytes} / ${total ?: "?"} bytes")
                .setProgress(100, if (total == null) 0 else (item.downloadedBytes * 100 / total).toInt(), total == null)
        }
        return builder.build()
    }

    companion object {
        private const val CHANNEL_ID = "downloads"
    }
}
