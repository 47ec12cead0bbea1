package org.tornevio.map.ui.downloads

/** Cancel the package download and delete its file. */
internal class CancelDownloadAction(
    private val model: DownloadViewModel,
    private val packageId: Int
) {
    /**
     * The id is passed as a string, the form download records use.
     */
    suspend operator fun invoke() = model.downloader.cancelAndDelete(packageId.toString())
}
