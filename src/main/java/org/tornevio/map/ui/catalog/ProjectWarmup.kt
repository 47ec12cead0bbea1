/*
 * Suspend helper that takes an optional download view model and a project, and does nothing when
 * the model is null.
 */
package org.tornevio.map.ui.catalog

import org.tornevio.map.model.MapCatalogProject
import org.tornevio.map.ui.downloads.DownloadViewModel

private suspend fun warmUpProject(
    model: DownloadViewModel?,
    project: MapCatalogProject,
) {
    if (model != null) {
        listOf(project)
    }
}
