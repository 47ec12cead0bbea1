/*
 * Click handler that turns its source into a package list according to classId and launches
 * PresetDetailScreenStartPresetDownloadAction on the given scope, so the click returns at once
 * while the work runs as a coroutine.
 */
package org.tornevio.map.ui.catalog

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.tornevio.map.data.InstalledPackageStore
import org.tornevio.map.model.MapCatalogPackage
import org.tornevio.map.ui.downloads.DownloadViewModel

internal class StartPresetDownloadClick(
    private val classId: Int,
    private val source: Any?,
    private val scope: CoroutineScope,
    private val invalidPremiumConfig: Boolean,
    private val actionError: MutableState<String?>,
    private val downloadViewModel: DownloadViewModel,
    private val projectId: Int,
    private val context: Context,
    private val projectFileName: MutableState<String>,
    private val isPremiumPreset: Boolean,
    private val hasEnteredStripeCode: Boolean,
    private val presetId: Int,
    private val installedStore: InstalledPackageStore,
    private val catalogViewModel: MapCatalogViewModel,
    private val accessCode: MutableState<String>,
    private val forceCodeEntry: MutableState<Boolean>,
    private val playTokens: MutableState<Map<String, String>>,
    private val playOwnershipStatuses: MutableState<Map<String, String>>,
) : Function0<Unit> {
    override fun invoke() {
        @Suppress("UNCHECKED_CAST")
        val pkgs = when (classId) {
            0 -> source as ArrayList<MapCatalogPackage>
            1 -> source as List<MapCatalogPackage>
            else -> listOf(source as MapCatalogPackage)
        }
        // Each click launches a new coroutine. A second click neither waits for nor cancels the
        // first, and each run clears and sets actionError on its own.
        scope.launch(
            block = PresetDetailScreenStartPresetDownloadAction(
                pkgs,
                invalidPremiumConfig,
                actionError,
                downloadViewModel,
                projectId,
                context,
                projectFileName,
                isPremiumPreset,
                hasEnteredStripeCode,
                presetId,
                installedStore,
                catalogViewModel,
                accessCode,
                forceCodeEntry,
                playTokens,
                playOwnershipStatuses,
            ),
        )
    }
}
