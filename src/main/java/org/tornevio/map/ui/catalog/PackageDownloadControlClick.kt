/*
 * Zero-argument click handler that applies one download action to its package, chosen by classId:
 * 0 pauses, 1 resumes, and any other value cancels through the DownloadViewModel.
 */
package org.tornevio.map.ui.catalog

import org.tornevio.map.model.MapCatalogPackage
import org.tornevio.map.ui.downloads.DownloadViewModel

internal class PackageDownloadControlClick(
    private val downloadViewModel: DownloadViewModel,
    private val mcp: MapCatalogPackage,
    private val classId: Int
) : Function0<Unit> {
    override fun invoke() {
        val packageId = mcp.packageId
        when (classId) {
            0 -> downloadViewModel.pauseDownload(packageId)
            1 -> downloadViewModel.resumeDownload(packageId)
            else -> downloadViewModel.cancelDownload(packageId)
        }
    }
}
