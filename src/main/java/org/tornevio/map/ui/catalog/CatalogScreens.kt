/*
 * Composables for one project's page, plus the factory for its catalog view model.
 * ProjectDetailContent drops the empty download entries and then stacks the project intro, the
 * preset list and a button back to the main screen. ProjectPresetsList builds a single
 * PresetItemContent over the project's presets. A LazyColumn then calls that content once per
 * index to draw each row.
 */
package org.tornevio.map.ui.catalog

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import java.io.File
import org.tornevio.map.BillingInfoProvider
import org.tornevio.map.data.InstalledPackageStore
import org.tornevio.map.data.MapCatalogRepository
import org.tornevio.map.download.DownloadEntity
import org.tornevio.map.model.MapCatalogPreset
import org.tornevio.map.model.MapCatalogProject

/** A package's row of the downloads table, as the catalog screens read it. */
typealias DownloadItem = DownloadEntity
typealias DownloadRecord = DownloadEntity

/**
 * Whatever class is asked for, a MapCatalogViewModel built on mapRepository is returned through an
 * unchecked cast.
 */
class MapCatalogViewModelFactory(
    private val mapRepository: MapCatalogRepository,
    private val billingInfoProvider: BillingInfoProvider,
) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T = MapCatalogViewModel(mapRepository) as T
}

/** A project's intro, its presets with their status, and the way back to the main screen. */
@Composable
fun ProjectDetailContent(
    project: MapCatalogProject,
    downloadsByPackageId: Map<String, DownloadRecord?>,
    installedStore: InstalledPackageStore,
    onSelectPreset: (MapCatalogPreset) -> Unit,
    onGoToMain: () -> Unit,
    modifier: Modifier?,
) {
    // Packages whose row is null are removed, so the map fits the non-null Map<String,
    // DownloadItem> the preset list takes.
    val downloads = downloadsByPackageId.mapNotNull { (id, row) -> row?.let { id to it } }.toMap()
    Column(modifier ?: Modifier) {
        ProjectIntroCall(project)()
        // No project file name is passed here, so the project-file check in the preset status does
        // not apply on this page; prices and labels are empty.
        ProjectPresetsListCall(
            project, downloads, installedStore, null, LocalContext.current.filesDir, onSelectPreset, {}, emptyMap(), true, emptyMap(),
        )()
        OutlinedButton(onClick = onGoToMain, content = ComposableSingletonsProjectDetailContent.lambda_1)
    }
}

@Composable
fun ProjectIntro(project: MapCatalogProject) {
    Text(project.name, style = MaterialTheme.typography.titleLarge)
}

/** One PresetItemContent row a preset. */
@Composable
fun ProjectPresetsList(
    project: MapCatalogProject,
    downloadsByPackageId: Map<String, DownloadItem>,
    installedStore: InstalledPackageStore,
    projectFileName: String?,
    filesDir: File,
    onSelectPreset: (MapCatalogPreset) -> Unit,
    onOpenStore: () -> Unit,
    playPrices: Map<String, String>,
    showFree: Boolean,
    presetLabels: Map<String, String?>,
) {
    val row = PresetItemContent(ArrayList(project.presets), downloadsByPackageId, installedStore, projectFileName, filesDir, onSelectPreset, playPrices)
    // The row content is built once per composition over a copy of the presets, and each lazy item
    // invokes it with its own index.
    LazyColumn { items(project.presets.size) { with(row) { invoke(it) } } }
}
