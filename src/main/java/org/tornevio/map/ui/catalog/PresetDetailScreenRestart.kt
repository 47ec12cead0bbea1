package org.tornevio.map.ui.catalog

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import org.tornevio.map.ui.downloads.DownloadViewModel

/**
 * Calls PresetDetailScreen again with the arguments captured here. p2 is ignored, and the call
 * always receives 1.
 */
internal class PresetDetailScreenRestart(
    private val presetId: Int,
    private val projectId: Int,
    private val catalogViewModel: MapCatalogViewModel,
    private val downloadViewModel: DownloadViewModel,
    private val onSelect: (Int) -> Unit,
    private val onBack: () -> Unit,
) : (Composer, Int) -> Unit {
    override fun invoke(
        p1: Composer,
        p2: Int,
    ) {
        val content: @Composable () -> Unit = {
            PresetDetailScreen(
                presetId,
                projectId,
                catalogViewModel,
                downloadViewModel,
                onSelect,
                onBack,
            )
        }
        // 1 marks the restarted call as forced.
        @Suppress("UNCHECKED_CAST")
        (content as (Composer, Int) -> Unit).invoke(p1, 1)
    }
}
