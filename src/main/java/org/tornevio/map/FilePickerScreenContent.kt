/*
 * Renders the map picker's Scaffold body: a scrollable list of map files taken from the caller's
 * files state, or a short getting-started hint when that list is empty, followed by a fixed set of
 * action buttons. The list lives in a MutableState owned by the caller, so when Sync folder
 * rewrites it from directory, Compose redraws this content. Each row's tap handler is an
 * OpenMapAction built from that row's file plus the shared context, lastMapStart array and
 * directory.
 */
package org.tornevio.map

import android.app.Activity
import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.io.File

/** Content lambda for FilePickerScreen Scaffold – shows map list or empty state. */
internal class FilePickerScreenContent(
    private val files: MutableState<List<File>>,
    private val context: Context,
    private val lastMapStart: LongArray,
    private val directory: File,
    private val onOpenDocs: () -> Unit,
    private val onOpenDownloads: () -> Unit,
) {
    /**
     * Called with the Scaffold's inner padding, which is applied first so the content clears the
     * bars; a further 16 dp is then added inside it.
     */
    @Composable
    operator fun invoke(innerPadding: PaddingValues) {
        Column(
            modifier = Modifier
                .padding(innerPadding)
                .padding(16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Reading the state here subscribes this Column to later changes, such as a Sync
            // folder tap, and the empty check uses this snapshot.
            val currentFiles = files.value
            // An empty list shows guidance instead of the list, for example when the folder is
            // missing and the sync yields nothing.
            if (currentFiles.isEmpty()) {
                Column(
                    modifier = Modifier.padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    Text(
                        text = "No projects downloaded yet",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    Text(
                        text = "To get started:",
                        style = MaterialTheme.typography.bodyMedium,
                        fontWeight = FontWeight.SemiBold,
                    )
                    Text(
                        text = "Go to Handle Downloads and download a preset.",
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
            } else {
                // weight(1f) gives the list only the height left once the buttons below are
                // measured, so a long list scrolls instead of pushing them off screen.
                LazyColumn(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    items(files.value) { file ->
                        val projectLabel = remember(file.name) { getProjectLabel(context, file.name) }
                        TextButton(
                            onClick = OpenMapAction(context, lastMapStart, file, directory),
                            modifier = Modifier.fillMaxWidth()
                        ) {
                            Text(projectLabel)
                        }
                    }
                }
            }

            Spacer(Modifier.height(32.dp))

            Row(
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top
            ) {
                // listFiles returns null when directory is not a readable directory, and the elvis
                // turns that into an empty list, which switches the view to the empty state. Every
                // entry is kept, with no filtering, in the order the file system returns.
                OutlinedButton(
                    // Reload the project list from the maps folder
                    onClick = { files.value = directory.listFiles()?.toList() ?: emptyList() },
                ) {
                    Text("Sync folder")
                }
                OutlinedButton(
                    onClick = onOpenDownloads,
                ) {
                    Text("Handle Downloads")
                }
            }

            Spacer(Modifier.height(12.dp))

            OutlinedButton(
                onClick = onOpenDocs,
                modifier = Modifier.fillMaxWidth()
            ) {
                Text("Need help?")
            }

            Spacer(Modifier.height(32.dp))

            Row(
                modifier = Modifier.align(Alignment.CenterHorizontally),
                horizontalArrangement = Arrangement.spacedBy(24.dp)
            ) {
                // The safe cast makes the tap a no-op when context is not an Activity; otherwise
                // finishAffinity finishes this activity and those below it in the same task.
                Text(
                    text = "Close App",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier.clickable(onClick = { (context as? Activity)?.finishAffinity() })
                )
                // A new FilePickerScreenAction is built with the same context and invoked at once
                // on each tap.
                Text(
                    text = "Privacy policy",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier.clickable(onClick = { FilePickerScreenAction(context, 2)() })
                )
            }
        }
    }
}
