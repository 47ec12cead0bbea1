/*
 * Suspend effect body that holds the view model, preset id and access-code holder, yet its invoke
 * returns at once without reading any of them.
 */
package org.tornevio.map.ui.catalog

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class PresetDetailScreenPresetEffect(
    private val catalogViewModel: MapCatalogViewModel,
    private val presetId: Int,
    private val accessCode: MutableState<String>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // The effect does no work.
    }
}
