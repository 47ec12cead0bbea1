/*
 * Renders the body by checking states in a fixed order: loading, then a missing country, then an
 * empty project list, then a single project, and otherwise a list. Each early branch returns from
 * the Column lambda, so exactly one state's content appears. A single project goes to
 * ProjectDetailContent with a preset callback that reports both ids as strings. Each card in the
 * list hands its project to onSelectProject.
 */
package org.tornevio.map.ui.catalog

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.tornevio.map.data.InstalledPackageStore
import org.tornevio.map.model.MapCatalogCountry
import org.tornevio.map.model.MapCatalogPreset
import org.tornevio.map.model.MapCatalogProject

/**
 * Содержимое экрана проектов: индикатор загрузки, сообщение об ошибке,
 * подробности единственного проекта или список проектов [country].
 */
@Composable
fun ProjectsScreenContent(

    padding: PaddingValues,

    loading: Boolean,

    country: MapCatalogCountry?,

    downloadsByPackageId: Map<String, DownloadRecord?>,

    installedStore: InstalledPackageStore,

    onSelectPreset: (String, String) -> Unit,

    onGoToMain: () -> Unit,

    onSelectProject: (MapCatalogProject) -> Unit
) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(padding)
            .padding(16.dp)
    ) {
        // Loading is checked first, so a country that is still null while loading shows the
        // spinner and not the "not found" error.
        if (loading) {
            CircularProgressIndicator()
            return@Column
        }
        // This is computed before the null check. When country is null it yields an empty list,
        // which is never read because the next branch returns.
        val projects = country?.projects.orEmpty()
        if (country == null) {
            Text("Country not found.", color = MaterialTheme.colorScheme.error)
            return@Column
        }
        // This branch is reached only when the country exists but holds zero projects.
        if (projects.isEmpty()) {
            Text("No projects available.")
            return@Column
        }
        // Единственный проект открывается сразу, без списка.
        if (projects.size == 1) {
            // first() cannot throw here because the branch guarantees exactly one element.
            val project = projects.first()
            // The preset callback is wrapped to pass the project and preset ids. Because remember is keyed
            // on both values, the lambda is rebuilt only when either one changes.
            ProjectDetailContent(
                project,
                downloadsByPackageId,
                installedStore,
                remember(onSelectPreset, project) { { preset: MapCatalogPreset -> onSelectPreset(project.projectId.toString(), preset.presetId.toString()) } },
                onGoToMain,
                null
            )
            // Returning here skips the "Projects" heading and the list, so the detail view fills
            // the column alone.
            return@Column
        }
        Text("Projects", style = MaterialTheme.typography.titleMedium)
        LazyColumn(
            contentPadding = PaddingValues(vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // Keying by projectId keeps each card's composition tied to its project when the list
            // changes. The ids must be unique, because LazyColumn fails when the same key appears
            // twice.
            items(projects, key = { it.projectId }) { project ->
                Card(
                    onClick = { onSelectProject(project) },
                    modifier = Modifier.fillMaxWidth()
                ) {
                    Text(project.name, modifier = Modifier.padding(16.dp))
                }
            }
        }
    }
}
