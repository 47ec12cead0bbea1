package org.tornevio.map.model

import java.io.File
import org.tornevio.map.data.InstalledPackageStore
import org.tornevio.map.download.DownloadStatus
import org.tornevio.map.ui.catalog.DownloadItem
import org.tornevio.map.ui.catalog.isPackageInstalled

/** One store's price entry of a package, keyed by store name ("google_play"). */
data class PriceEntry(val product_id: String? = null)

/** A project of `list_maps`: its project file and its packages. */
data class MapProject(
    val id: Int,
    val fileName: String? = null,
    val packages: List<MapPackage> = emptyList(),
)

/** A package of `list_maps`; the fields after price are filled locally. */
data class MapPackage(
    val id: Int,
    val name: String,
    val isOpen: Boolean,
    val status: String? = null,
    val version: Int? = null,
    val fileName: String,
    val maps: List<String> = emptyList(),
    val price: Map<String, PriceEntry> = emptyMap(),
    val isInstalled: Boolean = false,
    val isOwned: Boolean = false,
    val playPriceText: String? = null,
    val isInProject: Boolean = false,
    val displayName: String? = null,
    val isOnServer: Boolean = true,
)

data class MapCatalogCountry(
    val name: String,
    val projects: List<MapCatalogProject> = emptyList(),
)

data class MapCatalogProject(
    val projectId: Int,
    val name: String,
    val presets: List<MapCatalogPreset> = emptyList(),
)

data class MapCatalogPreset(
    val presetId: Int,
    val presetTitle: String,
    val presetDescription: String = "",
    val presetSize: Long? = null,
    val readableSize: String = "",
    val packages: List<MapCatalogPackage> = emptyList(),
)

data class MapCatalogPackage(
    val packageId: Int,
    val packageName: String,
    val isOpen: Boolean,
    val packageStatus: String? = null,
    val packageVersion: Int? = null,
    val fileName: String,
    val maps: List<String> = emptyList(),
    val price: Map<String, PriceEntry>? = null,
)

enum class PresetStatus { DOWNLOADING, INSTALLED, PARTIALLY_INSTALLED, UPDATE_AVAILABLE, NOT_INSTALLED }

/** A package that is not open has to be bought. */
fun isPremium(mcp: MapCatalogPackage): Boolean = !mcp.isOpen

/** The server marks packages it no longer offers as "hidden". */
fun isVisible(mcp: MapCatalogPackage): Boolean = mcp.packageStatus != "hidden"

fun visiblePackages(preset: MapCatalogPreset): List<MapCatalogPackage> = preset.packages.filter { isVisible(it) }

/**
 * Downloading wins over everything; then the installed share of the visible packages decides, with
 * an installed version older than the catalog's giving UPDATE_AVAILABLE. A named project file that
 * is not in filesDir leaves the preset partially installed at best.
 */
fun derivePresetStatus(
    preset: MapCatalogPreset,
    downloadsByPackageId: Map<String, DownloadItem>,
    installedStore: InstalledPackageStore,
    projectFileName: String?,
    filesDir: File,
): PresetStatus {
    val packages = visiblePackages(preset)
    val active = setOf(DownloadStatus.Downloading, DownloadStatus.Idle)
    if (packages.any { downloadsByPackageId[it.packageId.toString()]?.status in active }) return PresetStatus.DOWNLOADING
    val installed = packages.filter { isPackageInstalled(it, installedStore, filesDir) }
    if (installed.isEmpty()) return PresetStatus.NOT_INSTALLED
    val projectMissing = projectFileName != null && !File(filesDir, projectFileName).exists()
    if (installed.size < packages.size || projectMissing) return PresetStatus.PARTIALLY_INSTALLED
    val outdated = installed.any { (it.packageVersion ?: -1) > installedStore.prefs.getInt("package_version_${it.packageId}", -1) }
    return if (outdated) PresetStatus.UPDATE_AVAILABLE else PresetStatus.INSTALLED
}

/** The store price shown for a package that is not owned yet. */
fun MapPackage.getDisplayPriceText(): String? = playPriceText
