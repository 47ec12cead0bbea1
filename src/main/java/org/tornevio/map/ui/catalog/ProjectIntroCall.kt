/*
 * Holds a project and renders ProjectIntro for it when invoked from composable code.
 */
package org.tornevio.map.ui.catalog

import androidx.compose.runtime.Composable
import org.tornevio.map.model.MapCatalogProject

class ProjectIntroCall(
    private val project: MapCatalogProject,
) {
    @Composable
    operator fun invoke() {
        ProjectIntro(project)
    }
}
