/*
 * Builds the country's projects screen as a Scaffold with a top app bar and a body. The bar's
 * title is drawn through ProjectsScreenSlots slot 0 with the country name, and its back arrow
 * calls onBack. The body hands the Scaffold padding and every data value and callback to
 * ProjectsScreenContent. Those arguments are positional, and onSelectProject moves to the last
 * position there, so the order must match that function's parameter list.
 */
package org.tornevio.map.ui.catalog

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import org.tornevio.map.data.InstalledPackageStore
import org.tornevio.map.model.MapCatalogCountry
import org.tornevio.map.model.MapCatalogProject

/** Экран проектов страны: список проектов или, если проект один, сразу его подробности. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ProjectsScreen(
    countryName: String,
    country: MapCatalogCountry?,
    loading: Boolean,
    downloadsByPackageId: Map<String, DownloadRecord?>,
    installedStore: InstalledPackageStore,
    onSelectProject: (MapCatalogProject) -> Unit,
    onSelectPreset: (String, String) -> Unit,
    onGoToMain: () -> Unit,
    onBack: () -> Unit
) {
    // The padding that Scaffold hands to its content lambda accounts for the top bar, so the body
    // must apply it to avoid drawing underneath the bar.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { ProjectsScreenSlots(0, countryName) },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
                    }
                }
            )
        }
    ) { padding ->
        ProjectsScreenContent(
            padding,
            loading,
            country,
            downloadsByPackageId,
            installedStore,
            onSelectPreset,
            onGoToMain,
            onSelectProject
        )
    }
}
