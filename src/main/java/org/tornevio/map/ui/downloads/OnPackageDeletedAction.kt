package org.tornevio.map.ui.downloads

import org.tornevio.map.model.MapProject

/** Callback invoked after a package file is deleted — refreshes the project match tree. */
internal class OnPackageDeletedAction(
    private val model: DownloadViewModel,
    private val installedProjects: List<MapProject>
) {
    /**
     * Replaces the whole list with matches built from the list captured at construction.
     */
    suspend operator fun invoke() { model._projects.value = model.refreshProjectMatches(installedProjects) }
}
