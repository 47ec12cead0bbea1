/*
 * Builds click handlers for package actions. One enqueues the download of an open package and
 * reports the queued state through a callback; the other cancels, deletes and forgets a list of
 * catalog packages.
 */
package org.tornevio.map.ui.downloads

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController
import java.io.File
import org.tornevio.map.R
import org.tornevio.map.data.InstalledPackageStore
import org.tornevio.map.model.MapCatalogPackage
import org.tornevio.map.model.MapPackage

// Starts the download of an open package
fun DownloadPackageAction(
    onPendingInfoChange: (String?) -> Unit,
    mapPackage: MapPackage,
    viewModel: DownloadViewModel,
    context: Context,
    navController: NavHostController
): () -> Unit = {
    onPendingInfoChange(null)
    if (mapPackage.isOpen) {
        // A package that is not open gets no download here; only the old info is cleared.
        viewModel.enqueuePackageDownload(mapPackage, PackageAuth.Open) { enqueued, _ ->
            when (enqueued) {
                // Only a queued download shows the queued message; a failure clears it.
                true -> {
                    onPendingInfoChange(context.getString(R.string.info_queued))
                }
                else -> onPendingInfoChange(null)
            }
        }
    }
}

// Cancels and removes the given packages together with their stored install state
fun DeletePackagesAction(
    packages: List<MapCatalogPackage>,
    deleteError: MutableState<String?>,
    model: DownloadViewModel,
    context: Context,
    store: InstalledPackageStore
): () -> Unit = {
    deleteError.value = null
    for (catalogPackage in packages) {
        model.cancelDownload(catalogPackage.packageId)
        val file = File(context.filesDir, catalogPackage.fileName)
        // A missing file is not an error, and a failed delete does not stop the loop, so only the
        // last failure's message remains.
        if (file.exists() && !file.delete()) {
            deleteError.value = "Failed to delete " + catalogPackage.packageName
        }
        val id = catalogPackage.packageId
        // The stored version and pending entries are removed even when the file could not be
        // deleted.
        store.prefs.edit()
            .remove("package_version_$id")
            .remove(InstalledPackageStore.pendingKey(id))
            .apply()
    }
}
