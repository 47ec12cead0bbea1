/*
 * Wraps one DownloadSection call in a composable lambda that captures fixed arguments, so the same
 * section can be recomposed later with those values.
 */
package org.tornevio.map.ui.downloads

import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController
import org.tornevio.map.DownloadSection
import org.tornevio.map.model.MapPackage

/**
 * Every argument passes through unchanged and in the same order; the three callbacks let the
 * section hand pending info, errors and the delete dialog flag back to the state's owner.
 */
fun DownloadSectionRecompose(
    controller: NavHostController,
    mapPackage: MapPackage,
    model: DownloadViewModel,
    downloading: Boolean,
    downloaded: Long,
    totalSize: Long?,
    downloadError: String?,
    pendingInfo: String?,
    onPendingInfoChange: (String?) -> Unit,
    onDownloadErrorChange: (String?) -> Unit,
    onShowDeleteDialogChange: (Boolean) -> Unit
): @Composable () -> Unit = {
    DownloadSection(
        controller,
        mapPackage,
        model,
        downloading,
        downloaded,
        totalSize,
        downloadError,
        pendingInfo,
        onPendingInfoChange,
        onDownloadErrorChange,
        onShowDeleteDialogChange
    )
}
