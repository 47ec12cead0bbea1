/*
 * Captures every argument for PremiumDownloadBlock in a composable lambda, so the block can be
 * recomposed with the same values.
 */
package org.tornevio.map.ui.downloads

import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController
import org.tornevio.map.PremiumDownloadBlock
import org.tornevio.map.model.MapPackage

/**
 * Unlike the download section wrapper, this takes no delete dialog callback; the values and the
 * two setters pass through in order.
 */
fun PremiumDownloadBlockRecompose(
    navController: NavHostController,
    mapPackage: MapPackage,
    viewModel: DownloadViewModel,
    downloading: Boolean,
    downloaded: Long,
    totalSize: Long?,
    downloadError: String?,
    pendingInfo: String?,
    onPendingInfoChange: (String?) -> Unit,
    onDownloadErrorChange: (String?) -> Unit
): @Composable () -> Unit = {
    PremiumDownloadBlock(
        navController,
        mapPackage,
        viewModel,
        downloading,
        downloaded,
        totalSize,
        downloadError,
        pendingInfo,
        onPendingInfoChange,
        onDownloadErrorChange
    )
}
