/*
 * Keeps the map catalog as read-only StateFlows of countries, loading and error for the UI to
 * collect. refreshCatalog, first run from init, fetches the v2 catalog, fills in readable preset
 * sizes and publishes the result. findProject reads whatever list is current.
 */
package org.tornevio.map.ui.catalog

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import org.tornevio.map.App
import org.tornevio.map.R
import org.tornevio.map.data.MapCatalogRepository
import org.tornevio.map.model.MapCatalogCountry
import org.tornevio.map.model.MapCatalogPreset
import org.tornevio.map.model.MapCatalogProject
import org.tornevio.map.model.toReadableSize
import retrofit2.await

class MapCatalogViewModel(
  private val repository: MapCatalogRepository
) : ViewModel() {
  private val _countries = MutableStateFlow<List<MapCatalogCountry>>(emptyList())
  public val countries: StateFlow<List<MapCatalogCountry>> = _countries
  private val _loading = MutableStateFlow(false)
  public val loading: StateFlow<Boolean> = _loading
  private val _error = MutableStateFlow<String?>(null)
  public val error: StateFlow<String?> = _error
  private val ownedPlayTokens = MutableStateFlow<Map<String, String>>(emptyMap())
  private val playOwnershipStatuses = MutableStateFlow<Map<String, String>>(emptyMap())
  private val _stripePresetOwnershipStatuses = MutableStateFlow<Map<String, String>>(emptyMap())
  public val stripePresetOwnershipStatuses: StateFlow<Map<String, String>> = _stripePresetOwnershipStatuses
  /**
   * Opened on first access, so App.instance must be set by then.
   */
  private val stripeAccessCodes by lazy {
	  App.instance.applicationContext.getSharedPreferences("stripe_access_codes", Context.MODE_PRIVATE)
    }
  /**
   * Loading starts as soon as the view model is built, with no call needed from the screen.
   */
  init { refreshCatalog() }
  /** Loads the v2 catalog; the first load runs from init, Retry runs it again. */
  fun refreshCatalog() {
    // This runs once per call. Loading is reset in finally on both success and
    // failure.
    viewModelScope.launch () {
      _loading.value = true
      // Clearing the old error first means a retry shows the spinner rather than the stale
      // message.
      _error.value = null
      try { 
        // On any failure, from the network or from parsing, the previous countries list stays as
        // it was.
        val v2Catalog: List<MapCatalogCountry> = repository.api.getMapCatalogV2().await()
        _countries.value = v2Catalog.mapCatalogForUi()
        
        // Reset only after a successful load; a failed load keeps the old statuses.
        _stripePresetOwnershipStatuses.value = emptyMap()
      } catch (exception: Exception) { 
        
        // An exception without a message still sets an error, so the retry control shows.
        _error.value = exception.message ?: App.instance.getString(R.string.error_unknown)
      } finally {
        _loading.value = false
      }
    }
  }
  /**
   * Each level is copied, so only each preset's readableSize differs from the fetched data.
   */
  private fun List<MapCatalogCountry>.mapCatalogForUi(): List<MapCatalogCountry> = map { it.withReadableSizes() }
  private fun MapCatalogCountry.withReadableSizes(): MapCatalogCountry = copy(projects = projects.map { it.withReadableSizes() })
  private fun MapCatalogProject.withReadableSizes(): MapCatalogProject = copy(presets = presets.map { it.withReadableSize() })
  /**
   * A null presetSize and one of 0 or below, such as -5, both get an empty readableSize; only a
   * positive size is formatted.
   */
  private fun MapCatalogPreset.withReadableSize(): MapCatalogPreset = copy(readableSize = presetSize?.takeIf { it > 0L }?.let { it.toReadableSize() }.orEmpty())
  /**
   * Projects are searched country by country in list order, so with duplicate ids the first match
   * wins; returns null before the first load completes.
   */
  public fun findProject(projectId: Int): MapCatalogProject? = _countries.value.flatMap{it.projects}.firstOrNull { it.projectId == projectId }
}
