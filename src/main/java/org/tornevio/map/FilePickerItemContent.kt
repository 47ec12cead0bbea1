/*
 * Draws one row of a lazy list of map files as a full-width card titled from the file name, and
 * tapping it runs an OpenMapAction for that file. The caller invokes it with each row index, which
 * must lie within items. All rows share the one lastMapStart array, so a tap on any row counts
 * toward the same launch debounce.
 */
package org.tornevio.map

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import java.io.File

internal class FilePickerItemContent (
    private val items: List<File>,
    private val context: Context,
    private val lastMapStart: LongArray,
    private val directory: File
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
            val file = items[index]
            // For example, "park.tornevio" becomes the title "Park". Only the final suffix is
            // removed, and only the first character is capitalized.
            val title = file.name.removeSuffix(".tornevio").replaceFirstChar {
                if (it.isLowerCase()) it.titlecase() else it.toString()
            }
            // The action is rebuilt only when one of the four keys changes, so recomposition keeps
            // the same click handler for an unchanged row.
            val onClick = remember(context, lastMapStart, file, directory) { OpenMapAction(context, lastMapStart, file, directory) }
            val modifier = Modifier.fillMaxWidth().clickable(onClick = onClick)
            val cardColors = CardDefaults.cardColors(MaterialTheme.colorScheme.surfaceVariant, MaterialTheme.colorScheme.onSurface)
            Card(modifier, colors = cardColors) { Text(title) }
    }

}
