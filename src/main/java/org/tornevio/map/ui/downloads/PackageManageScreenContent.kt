/*
 * Lays out the package management screen as a scrolling, padded column: header, project info,
 * price and flavor blocks, then the download section and a back button. The caller owns the screen
 * state as MutableState holders. The column reads the error and info values and gives the section
 * setter callbacks that write back into those holders, so changes made inside the section
 * recompose this content.
 */
package org.tornevio.map.ui.downloads

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import org.tornevio.map.DownloadSection
import org.tornevio.map.FlavorInfoCard
import org.tornevio.map.PackageHeader
import org.tornevio.map.PriceBlock
import org.tornevio.map.ProjectInfoBlock
import org.tornevio.map.model.MapPackage

fun PackageManageScreenContent(
    mapPackage: MapPackage,
    navController: NavHostController,
    viewModel: DownloadViewModel,
    downloading: Boolean,
    downloaded: Long,
    totalSize: Long?,
    downloadError: MutableState<String?>,
    pendingInfo: MutableState<String?>,
    showDeleteDialog: MutableState<Boolean>
): @Composable () -> Unit = {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .imePadding()
            .verticalScroll(rememberScrollState())
            .padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalAlignment = Alignment.Start
    ) {
        PackageHeader(mapPackage)
        ProjectInfoBlock(mapPackage)
        PriceBlock(mapPackage)
        FlavorInfoCard(mapPackage)

        // Reading the values here subscribes this content to them, so a write from a callback
        // triggers recomposition.
        val currentError = downloadError.value
        val currentInfo = pendingInfo.value
        // The setters are remembered without keys, so they keep the first holders they captured;
        // passing other MutableState objects later would not redirect them.
        val onPendingInfoChange = remember<(String?) -> Unit> { { pendingInfo.value = it } }
        val onDownloadErrorChange = remember<(String?) -> Unit> { { downloadError.value = it } }
        val onShowDeleteDialogChange = remember<(Boolean) -> Unit> { { showDeleteDialog.value = it } }
        DownloadSection(
            navController,
            mapPackage,
            viewModel,
            downloading,
            downloaded,
            totalSize,
            currentError,
            currentInfo,
            onPendingInfoChange,
            onDownloadErrorChange,
            onShowDeleteDialogChange
        )

        // Keyed on the controller, so the handler is rebuilt only when a different controller
        // arrives.
        val onBack = remember<() -> Unit>(navController) {
            { navController.popBackStack() }
        }
        OutlinedButton(onClick = onBack) {
            Text("Back")
        }
    }
}
