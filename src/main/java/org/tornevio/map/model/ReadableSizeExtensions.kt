/*
 * Turns a byte count into a size label, choosing KB, MB or GB by 1024-based thresholds.
 */
package org.tornevio.map.model

import java.util.Locale
import kotlin.math.roundToInt

fun Long.toReadableSize(): String {
    val bytes = toDouble()
    val megabyteInBytes = 1024.0 * 1024.0
    val gigabyteInBytes = megabyteInBytes * 1024.0

    return when {
        // Rounds to whole kilobytes but never below 1, so 0 bytes gives "1 KB" and 1536 bytes
        // (1.5) gives "2 KB".
        bytes < megabyteInBytes -> "${(bytes / 1024.0).roundToInt().coerceAtLeast(1)} KB"
        bytes < gigabyteInBytes -> {
            val megabytes = bytes / megabyteInBytes
            // Locale.US keeps a dot decimal separator, so 1572864 bytes gives "1.5 MB".
            String.format(Locale.US, "%.1f MB", megabytes)
        }

        else -> {
            val gigabytes = bytes / gigabyteInBytes
            String.format(Locale.US, "%.1f GB", gigabytes)
        }
    }
}
