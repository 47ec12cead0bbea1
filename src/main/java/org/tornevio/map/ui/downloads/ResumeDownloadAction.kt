package org.tornevio.map.ui.downloads

import org.tornevio.map.download.DownloadService

/** Resume a paused download by starting the download service for the package. */
internal class ResumeDownloadAction(
    private val model: DownloadViewModel,
    private val packageId: Int
) {
    /**
     * Resuming starts the download service rather than calling the downloader.
     */
    operator fun invoke() = DownloadService.start(packageId.toString(), model.downloader.context)
}
