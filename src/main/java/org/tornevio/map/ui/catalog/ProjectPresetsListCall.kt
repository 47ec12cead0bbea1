/*
 * Wraps a call to ProjectPresetsList in an object. The constructor captures the project, downloads
 * map, installed store, file name, files directory, both callbacks, Play prices, the free flag and
 * the preset labels, and invoke passes all ten on unchanged.
 */
package org.tornevio.map.ui.catalog

import androidx.compose.runtime.Composable
import java.io.File
import org.tornevio.map.data.InstalledPackageStore
import org.tornevio.map.model.MapCatalogPreset
import org.tornevio.map.model.MapCatalogProject

class ProjectPresetsListCall(
    private val project: MapCatalogProject,
    private val downloadsByPackageId: Map<String, DownloadItem>,
    private val installedStore: InstalledPackageStore,
    private val projectFileName: String?,
    private val filesDir: File,
    private val onSelectPreset: (MapCatalogPreset) -> Unit,
    private val onOpenStore: () -> Unit,
    private val playPrices: Map<String, String>,
    private val showFree: Boolean,
    private val presetLabels: Map<String, String?>,
) {
    @Composable
    operator fun invoke() {
        // The arguments are positional, so their order here must match ProjectPresetsList's
        // parameter order.
        ProjectPresetsList(
            project,
            downloadsByPackageId,
            installedStore,
            projectFileName,
            filesDir,
            onSelectPreset,
            onOpenStore,
            playPrices,
            showFree,
            presetLabels,
        )
    }
}
