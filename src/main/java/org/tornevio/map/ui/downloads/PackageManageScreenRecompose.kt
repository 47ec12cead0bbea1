package org.tornevio.map.ui.downloads

import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController
import org.tornevio.map.PackageManageScreen

// Recomposes the package management screen with the same arguments
fun PackageManageScreenRecompose(
    controller: NavHostController,
    mapPackageId: Int,
    model: DownloadViewModel
): @Composable () -> Unit = {
    PackageManageScreen(controller, mapPackageId, model)
}
