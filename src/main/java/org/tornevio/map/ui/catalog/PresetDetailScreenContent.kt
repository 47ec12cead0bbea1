/*
 * Renders the body of the preset detail screen inside the padding it is given, as one scrolling
 * column. Until a preset exists it shows a loading or not-found message; after that it shows the
 * title, description and price, then combined download progress, premium warnings and the action
 * buttons, then any action error and one row per visible package. The caller computes every value
 * and passes it in at construction, so this class only reads them and writes through the shared
 * MutableState holders. Download and update build a StartPresetDownloadClick, delete builds a
 * DeletePackagesAction, and each package row gets pause, resume, retry and cancel callbacks chosen
 * by its download status.
 */
package org.tornevio.map.ui.catalog

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.ComposableLambda
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import org.tornevio.map.data.InstalledPackageStore
import org.tornevio.map.download.DownloadEntity
import org.tornevio.map.download.DownloadStatus
import org.tornevio.map.model.MapCatalogPackage
import org.tornevio.map.model.MapCatalogPreset
import org.tornevio.map.ui.downloads.DownloadProgressBar
import org.tornevio.map.ui.downloads.DownloadViewModel
import org.tornevio.map.ui.downloads.DeletePackagesAction
import java.io.File

/**
 * Acts as the padded content slot, a function of padding, composer and changed flags. loading,
 * accessCode, actionError and forceCodeEntry are state holders shared with the click handlers,
 * which write them and so drive recomposition here.
 */
class PresetDetailScreenContent(
    private val preset: MapCatalogPreset?,
    private val displayPriceText: String?,
    private val isPremiumPreset: Boolean,
    private val invalidPremiumConfig: Boolean,
    private val activeDownloads: ArrayList<*>,
    private val totalDownloaded: Long,
    private val totalBytes: Long?,
    private val showDownload: Boolean,
    private val scope: CoroutineScope,
    private val downloadViewModel: DownloadViewModel,
    private val projectId: Int,
    private val projectFileName: MutableState<String>,
    private val context: Context,
    private val hasEnteredStripeCode: Boolean,
    private val installedStore: InstalledPackageStore,
    private val presetId: Int,
    private val catalogViewModel: MapCatalogViewModel,
    private val playTokens: MutableState<Map<String, String>>,
    private val playOwnershipStatuses: MutableState<Map<String, String>>,
    private val missingPackages: ArrayList<MapCatalogPackage>,
    private val canDownload: Boolean,
    private val showUpdate: Boolean,
    private val isPremiumOwned: Boolean,
    private val showDelete: Boolean,
    private val visiblePackages: List<MapCatalogPackage>,
    private val canDelete: Boolean,
    private val loading: MutableState<Boolean>,
    private val accessCode: MutableState<String>,
    private val actionError: MutableState<String?>,
    private val forceCodeEntry: MutableState<Boolean>,
    private val updatePackages: List<MapCatalogPackage>,
    private val canUpdate: Boolean,
    private val downloadsById: Map<Int, DownloadEntity>,
    private val filesDir: File?,
    private val updatePackageIds: Set<Int>,
) : Function3<PaddingValues, Composer, Int, Unit> {
    // Builds the composable body and runs it with the given padding and composer.
    override fun invoke(innerPadding: PaddingValues, composer: Composer, changed: Int) {
        // The outer padding is applied before the fixed 16.dp, so the column first clears the
        // caller's insets and then adds its own margin; scrolling comes last, so the padded area
        // is what scrolls.
        val content: @Composable (PaddingValues) -> Unit = { padding ->
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(padding)
                    .padding(16.dp)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                // The loading text shows only while there is no preset. Once a preset is present
                // it is drawn even if loading is still true, and with loading false and no preset
                // the not-found message is shown instead.
                if (loading.value && preset == null) {
                    Text("Loading preset...")
                } else if (preset == null) {
                    Text("Preset not found.", color = MaterialTheme.colorScheme.error)
                } else {
                    Text(preset.presetTitle, style = MaterialTheme.typography.headlineSmall)
                    // A blank description, for example one made only of spaces, is skipped
                    // entirely rather than drawn as an empty line.
                    if (preset.presetDescription.isNotBlank()) {
                        Text(preset.presetDescription, style = MaterialTheme.typography.bodyMedium)
                    }
                    if (displayPriceText != null) {
                        Text(
                            displayPriceText,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                    // Progress appears only while activeDownloads has entries, and totalBytes may
                    // be null when it reaches the bar.
                    if (activeDownloads.isNotEmpty()) {
                        DownloadProgressBar(totalDownloaded, totalBytes)
                    }
                    // A configuration error takes precedence: while it is set, the ownership
                    // warning is not shown, even for a premium preset.
                    if (invalidPremiumConfig) {
                        Text("Premium preset configuration error.", color = MaterialTheme.colorScheme.error)
                    } else if (isPremiumPreset) {
                        if (!isPremiumOwned) {
                            Text(
                                "Premium packages are not available in this build.",
                                color = MaterialTheme.colorScheme.error,
                            )
                        }
                    }
                    // The Row is created only when at least one of the two buttons may appear, so
                    // no empty spaced row is left behind.
                    if (showDownload || showUpdate) {
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            if (showDownload) {
                                // The handler is remembered against the values it captures and is
                                // rebuilt only when one of these keys changes; a new
                                // missingPackages list instance yields a new handler. actionError,
                                // accessCode and forceCodeEntry are not keys, so if the caller
                                // passes different holder instances, the remembered handler keeps
                                // writing to the first ones.
                                val onDownload = remember(
                                    scope, invalidPremiumConfig, downloadViewModel, projectId, projectFileName,
                                    context, isPremiumPreset, hasEnteredStripeCode, installedStore, presetId,
                                    catalogViewModel, playTokens, playOwnershipStatuses, missingPackages,
                                ) {
                                    // Mode 0 makes StartPresetDownloadClick treat the source as an
                                    // ArrayList of the missing packages.
                                    StartPresetDownloadClick(
                                        0, missingPackages, scope, invalidPremiumConfig, actionError,
                                        downloadViewModel, projectId, context, projectFileName, isPremiumPreset,
                                        hasEnteredStripeCode, presetId, installedStore, catalogViewModel,
                                        accessCode, forceCodeEntry, playTokens, playOwnershipStatuses,
                                    )
                                }
                                // When canDownload is false the button stays visible but is
                                // disabled.
                                Button(onClick = onDownload, enabled = canDownload) {
                                    Text("Download")
                                }
                            }
                            // Update needs both the flag and a non-empty list; with an empty list
                            // the button is not drawn at all.
                            if (showUpdate && updatePackages.isNotEmpty()) {
                                val onUpdate = remember(
                                    scope, invalidPremiumConfig, downloadViewModel, projectId, projectFileName,
                                    context, isPremiumPreset, hasEnteredStripeCode, installedStore, presetId,
                                    catalogViewModel, playTokens, playOwnershipStatuses, updatePackages,
                                ) {
                                    // Mode 1 reads updatePackages as a plain List.
                                    StartPresetDownloadClick(
                                        1, updatePackages, scope, invalidPremiumConfig, actionError,
                                        downloadViewModel, projectId, context, projectFileName, isPremiumPreset,
                                        hasEnteredStripeCode, presetId, installedStore, catalogViewModel,
                                        accessCode, forceCodeEntry, playTokens, playOwnershipStatuses,
                                    )
                                }
                                Button(onClick = onUpdate, enabled = canUpdate) {
                                    Text("Update")
                                }
                            }
                        }
                    }
                    if (showDelete) {
                        // The delete handler receives the whole visiblePackages list together with
                        // actionError. It is rebuilt whenever the list or another key changes.
                        val onDelete = remember(downloadViewModel, context, installedStore, visiblePackages) {
                            DeletePackagesAction(
                                visiblePackages, actionError, downloadViewModel, context, installedStore,
                            )
                        }
                        OutlinedButton(onClick = onDelete, enabled = canDelete) {
                            Text("Delete")
                        }
                    }
                    // The value is read once into a local, so the null check and the Text see the
                    // same value.
                    val error = actionError.value
                    if (error != null) {
                        Text(error, color = MaterialTheme.colorScheme.error)
                    }
                    Text("Included packages", style = MaterialTheme.typography.titleMedium)
                    for (mcp in visiblePackages) {
                        // A package with no entry in downloadsById has a null status, so every
                        // status-based callback below is null and its row gets no download
                        // controls.
                        val status = downloadsById[mcp.packageId]?.status
                        val entity = downloadsById[mcp.packageId]
                        // filesDir must be non-null whenever a preset with visible packages is
                        // shown, because the !! throws a NullPointerException otherwise.
                        val installed = isPackageInstalled(mcp, installedStore, filesDir!!)
                        // Only membership in updatePackageIds decides hasUpdate; the install check
                        // above plays no part in it.
                        val hasUpdate = updatePackageIds.contains(mcp.packageId)
                        // Each remember is keyed on the view model and the package, so a row keeps
                        // its handler across recompositions while its status stays the same. For
                        // example, a Downloading row gets a pause handler in mode 0.
                        val onPause = if (status == DownloadStatus.Downloading) {
                            remember(downloadViewModel, mcp) { PackageDownloadControlClick(downloadViewModel, mcp, 0) }
                        } else {
                            null
                        }
                        val onResume = if (status == DownloadStatus.Paused) {
                            remember(downloadViewModel, mcp) { PackageDownloadControlClick(downloadViewModel, mcp, 1) }
                        } else {
                            null
                        }
                        // Retry is offered only for Failed and goes through the download path in
                        // mode 2, which wraps this single package in a one-element list.
                        val onRetry = if (status == DownloadStatus.Failed) {
                            remember(
                                scope, invalidPremiumConfig, downloadViewModel, projectId, projectFileName,
                                context, isPremiumPreset, hasEnteredStripeCode, installedStore, presetId,
                                catalogViewModel, playTokens, playOwnershipStatuses, mcp,
                            ) {
                                StartPresetDownloadClick(
                                    2, mcp, scope, invalidPremiumConfig, actionError, downloadViewModel,
                                    projectId, context, projectFileName, isPremiumPreset, hasEnteredStripeCode,
                                    presetId, installedStore, catalogViewModel, accessCode, forceCodeEntry,
                                    playTokens, playOwnershipStatuses,
                                )
                            }
                        } else {
                            null
                        }
                        // Cancel uses mode 2 and exists for Downloading, Paused and Failed. A
                        // Paused row therefore gets resume and cancel, and a Failed row gets retry
                        // and cancel.
                        val onCancel = if (
                            status == DownloadStatus.Downloading ||
                            status == DownloadStatus.Paused ||
                            status == DownloadStatus.Failed
                        ) {
                            remember(downloadViewModel, mcp) { PackageDownloadControlClick(downloadViewModel, mcp, 2) }
                        } else {
                            null
                        }
                        // hasUpdate goes in the fourth position, as in PackageRowRestart.
                        PackageRow(mcp, entity, installed, hasUpdate, onPause, onResume, onRetry, onCancel)
                    }
                }
            }
        }
        // The padding, composer and changed values pass through unmodified.
        @Suppress("UNCHECKED_CAST")
        (content as ComposableLambda).invoke(innerPadding, composer, changed)
    }
}
