/*
 * Runs as a coroutine body that queues downloads for a list of catalog packages. It clears the
 * shared error, stops on a premium configuration error and makes sure the project file exists.
 * Then it walks the packages and enqueues each visible one that gets an authorization. Errors are
 * reported only through actionError, so the last message written is the one left on screen.
 */
package org.tornevio.map.ui.catalog

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import org.tornevio.map.data.InstalledPackageStore
import org.tornevio.map.model.MapCatalogPackage
import org.tornevio.map.model.MapPackage
import org.tornevio.map.model.isPremium
import org.tornevio.map.model.isVisible
import org.tornevio.map.ui.downloads.DownloadViewModel
import org.tornevio.map.ui.downloads.PackageAuth

internal class PresetDetailScreenStartPresetDownloadAction(
    private val packages: List<MapCatalogPackage>,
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
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        // An empty list returns before the error is cleared, so any earlier message stays on
        // screen.
        if (packages.isEmpty()) {
            return
        }
        actionError.value = null
        if (this.invalidPremiumConfig) {
            actionError.value = "Premium preset configuration error."
            return
        }
        // When ensureProjectFile returns false, the package loop is never reached.
        val ok = ensureProjectFile(downloadViewModel, this.projectId, this.context, actionError, this.projectFileName)
        if (!ok) {
            return
        }
        actionError.value = null
        if (this.invalidPremiumConfig) {
            actionError.value = "Premium preset configuration error."
            return
        }
        for (mcp in packages) {
            // Packages that are not visible are skipped without setting any error.
            if (isVisible(mcp)) {
                val version = mcp.packageVersion
                // The pending version is written before authorization is decided, so a package
                // later refused still has its pending key stored; a null version writes nothing.
                // apply updates the preferences in memory at once and writes them to disk in the
                // background.
                if (version != null) {
                    val packageId = mcp.packageId
                    this.installedStore.prefs.edit().putInt(InstalledPackageStore.pendingKey(packageId), version).apply()
                }
                playTokens.value
                playOwnershipStatuses.value
                isPremium(mcp)
                isPremium(mcp)
                // Premium packages get no authorization here, and non-premium ones are authorized
                // only when isOpen is true. For example, a non-premium package with isOpen false
                // also ends with the authorization error.
                val auth = if (isPremium(mcp)) {
                    null
                } else {
                    if (mcp.isOpen) PackageAuth.Open else null
                }
                // The error is set but the loop carries on, so later packages in the list are
                // still enqueued.
                if (auth == null) {
                    actionError.value = "Missing purchase authorization."
                } else {
                    // A missing price becomes an empty map. The callback reports a failure in
                    // actionError; a success leaves an earlier package's error in place.
                    downloadViewModel.enqueuePackageDownload(
                        MapPackage(mcp.packageId, mcp.packageName, mcp.isOpen, mcp.packageStatus, mcp.packageVersion, mcp.fileName, mcp.maps, mcp.price ?: emptyMap()),
                        auth,
                        { ok, msg -> if (!ok) actionError.value = msg },
                    )
                }
            }
        }
    }
}
