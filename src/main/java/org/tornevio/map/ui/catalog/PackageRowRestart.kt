package org.tornevio.map.ui.catalog

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import org.tornevio.map.download.DownloadEntity
import org.tornevio.map.model.MapCatalogPackage

/**
 * Keeps every PackageRow argument so the row can be called again with the same values. The
 * nullable callbacks pass through unchanged, and changed is replaced by 1.
 */
internal class PackageRowRestart(
    private val mcp: MapCatalogPackage,
    private val entity: DownloadEntity?,
    private val installed: Boolean,
    private val hasUpdate: Boolean,
    private val onPause: (() -> Unit)?,
    private val onResume: (() -> Unit)?,
    private val onRetry: (() -> Unit)?,
    private val onCancel: (() -> Unit)?,
) : (Composer, Int) -> Unit {
    override fun invoke(
        composer: Composer,
        changed: Int,
    ) {
        val content: @Composable () -> Unit = {
            PackageRow(
                mcp,
                entity,
                installed,
                hasUpdate,
                onPause,
                onResume,
                onRetry,
                onCancel,
            )
        }
        // 1 marks the restarted call as forced.
        @Suppress("UNCHECKED_CAST")
        (content as (Composer, Int) -> Unit).invoke(composer, 1)
    }
}
