/*
 * Renders one entry of a lazy list of map catalog presets. Given an index, it picks the preset and
 * works out its install status from the downloads map, the installed store, the project file name
 * and the files directory. It then lays out a tappable column with the title, an optional check
 * icon, a "Free" label, the size, the description and a status line. The constructor holds all
 * inputs, and invoke runs as a LazyItemScope extension once per list item.
 */
package org.tornevio.map.ui.catalog

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.io.File
import org.tornevio.map.data.InstalledPackageStore
import org.tornevio.map.model.MapCatalogPreset
import org.tornevio.map.model.PresetStatus
import org.tornevio.map.model.derivePresetStatus
import org.tornevio.map.model.isPremium
import org.tornevio.map.model.visiblePackages

/**
 * Built once per list with the full preset list, so each item call only needs its index.
 */
class PresetItemContent(
    private val items: ArrayList<MapCatalogPreset>,
    private val downloadsByPackageId: Map<String, DownloadItem>,
    private val installedStore: InstalledPackageStore,
    private val projectFileName: String?,
    private val filesDir: File,
    private val onSelectPreset: (MapCatalogPreset) -> Unit,
    private val playPrices: Map<String, String>,
) {
    /**
     * Precondition: index must lie within items, or the ArrayList lookup throws
     * IndexOutOfBoundsException.
     */
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        val preset = items[index]
        // Recomputed on every recomposition, so the label follows changes in downloads or the
        // installed store.
        val status = derivePresetStatus(preset, downloadsByPackageId, installedStore, projectFileName, filesDir)
        // If this list is empty, showFree below is true and the row still shows "Free".
        val visible = visiblePackages(preset)
        val premiumPackage = visible.firstOrNull { isPremium(it) }
        // A preset with no premium package is labelled as free.
        val showFree = visible.none { isPremium(it) }
        val productId = premiumPackage?.price?.get("google_play")?.product_id
        val hasPlayPrices = productId?.let { id -> playPrices[id]?.let { price -> price != "—" } } == true
        // clickable comes before padding, so the vertical padding is part of the tap area too.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clickable { onSelectPreset(preset) }
                .padding(vertical = 8.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // SpaceBetween keeps the icon and title at the start and pushes the "Free" label to
            // the far end.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Only a full INSTALLED status gets the check icon; partial installs and
                    // available updates show text only.
                    if (status == PresetStatus.INSTALLED) {
                        Icon(
                            imageVector = Icons.Filled.Check,
                            contentDescription = null,
                            tint = MaterialTheme.colorScheme.primary,
                        )
                        Spacer(Modifier.width(8.dp))
                    }
                    Text(preset.presetTitle, style = MaterialTheme.typography.titleMedium)
                }
                if (showFree) {
                    Text(
                        "Free",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
            // Blank or whitespace-only sizes and descriptions are skipped, so no empty lines take
            // up height.
            if (preset.readableSize.isNotBlank()) {
                Text(
                    preset.readableSize,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            if (preset.presetDescription.isNotBlank()) {
                Text(
                    preset.presetDescription,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            Text(
                when (status) {
                    PresetStatus.DOWNLOADING -> "Downloading"
                    PresetStatus.INSTALLED -> "Installed"
                    PresetStatus.PARTIALLY_INSTALLED -> "Partially installed"
                    PresetStatus.UPDATE_AVAILABLE -> "Update available"
                    PresetStatus.NOT_INSTALLED -> "Not installed"
                },
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}
