/*
 * Asks the download view model for the project's file name and writes it into a Compose state,
 * which becomes null when no model is given.
 */
package org.tornevio.map.ui.catalog

import androidx.compose.runtime.MutableState
import org.tornevio.map.model.MapCatalogProject
import org.tornevio.map.ui.downloads.DownloadViewModel

private suspend fun loadProjectFileName(
    model: DownloadViewModel?,
    project: MapCatalogProject,
    projectFileName: MutableState<String?>,
) {
    projectFileName.value = model?.getProjectFileName(project.projectId)
}
