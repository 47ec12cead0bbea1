/*
 * Packs a call to ProjectDetailContent into an object. The constructor captures the project, the
 * downloads map, the installed store, both callbacks and the modifier, and invoke forwards them in
 * that order from composable code.
 */
package org.tornevio.map.ui.catalog

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import org.tornevio.map.data.InstalledPackageStore
import org.tornevio.map.model.MapCatalogPreset
import org.tornevio.map.model.MapCatalogProject

class ProjectDetailContentCall(
    private val project: MapCatalogProject,
    private val downloadsByPackageId: Map<String, DownloadItem>,
    private val installedStore: InstalledPackageStore,
    private val onSelectPreset: (MapCatalogPreset) -> Unit,
    private val onAction: () -> Unit,
    private val modifier: Modifier,
) {
    @Composable
    operator fun invoke() {
        ProjectDetailContent(project, downloadsByPackageId, installedStore, onSelectPreset, onAction, modifier)
    }
}
