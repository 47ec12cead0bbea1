/*
 * Draws the progress of one download as a bar over a size line; PackageRow uses it for downloads
 * that are running or paused.
 */
package org.tornevio.map.ui.downloads

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import org.tornevio.map.model.toReadableSize

/** Progress of one download: determinate when the total is known, with a "x / y" size line. */
@Composable
fun DownloadProgressBar(downloaded: Long, total: Long?) {
    Column(Modifier.fillMaxWidth()) {
        // A missing or zero total gives the indeterminate bar, which also keeps the division off a
        // zero; e.g. 256 of 1024 bytes fills 0.25.
        if (total != null && total > 0) {
            LinearProgressIndicator(progress = { downloaded.toFloat() / total }, modifier = Modifier.fillMaxWidth())
        } else {
            LinearProgressIndicator(Modifier.fillMaxWidth())
        }
        // An unknown total prints "?" after the downloaded size.
        Text("${downloaded.toReadableSize()} / ${total?.toReadableSize() ?: "?"}", style = MaterialTheme.typography.bodySmall)
    }
}
