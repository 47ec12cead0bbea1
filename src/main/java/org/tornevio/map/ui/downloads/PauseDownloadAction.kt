/*
 * Pauses a package's download by passing its id, as a string, to the downloader.
 */
package org.tornevio.map.ui.downloads

/** Pause the package download. */
internal class PauseDownloadAction(
    private val model: DownloadViewModel,
    private val packageId: Int
) {
    /**
     * The downloader keys downloads by string ids, so the Int id is converted.
     */
    suspend operator fun invoke() = model.downloader.pause(packageId.toString())
}
