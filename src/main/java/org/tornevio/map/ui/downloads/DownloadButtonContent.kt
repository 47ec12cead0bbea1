/*
 * Supplies the row content for the download button: an icon with no content description, an 8 dp
 * gap, and a label from string resources picked by the downloading flag.
 */
package org.tornevio.map.ui.downloads

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CloudDownload
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import org.tornevio.map.R

// Icon and label of the download button
fun DownloadButtonContent(downloading: Boolean): @Composable RowScope.() -> Unit = {
    Icon(
        imageVector = Icons.Filled.CloudDownload,
        contentDescription = null
    )
    Spacer(modifier = Modifier.width(8.dp))
    val text = if (downloading) {
        // While a download runs, the label switches to the loading text instead of the download
        // prompt.
        stringResource(R.string.button_loading)
    } else {
        stringResource(R.string.button_download_package)
    }
    Text(text)
}
