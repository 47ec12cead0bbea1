package org.tornevio.map.ui.catalog

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import org.tornevio.map.ui.downloads.DownloadViewModel

/**
 * Calls PresetDetailScreen again with the arguments captured here. changed is ignored, and the call
 * always receives 1.
 */
internal class PresetDetailScreenRestart(
    private val presetId: Int,
    private val projectId: Int,
    private val catalogViewModel: MapCatalogViewModel,
    private val downloadViewModel: DownloadViewModel,
    private val onManagePackage: (Int) -> Unit,
    private val onBack: () -> Unit,
) : (Composer, Int) -> Unit {
    override fun invoke(
        composer: Composer,
        changed: Int,
    ) {
        val content: @Composable () -> Unit = {
            PresetDetailScreen(
                presetId,
                projectId,
                catalogViewModel,
                downloadViewModel,
                onManagePackage,
                onBack,
            )
        }
        // 1 marks the restarted call as forced.
        @Suppress("UNCHECKED_CAST")
        (content as (Composer, Int) -> Unit).invoke(composer, 1)
    }
}
