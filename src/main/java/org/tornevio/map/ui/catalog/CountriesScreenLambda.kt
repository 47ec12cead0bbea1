package org.tornevio.map.ui.catalog

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import org.tornevio.map.CountriesScreen
import org.tornevio.map.model.MapCatalogCountry

public class CountriesScreenLambda(
    public val countries: List<MapCatalogCountry>,
    public val loading: Boolean,
    public val error: String?,
    public val onRetry: () -> Unit,
    public val onSelectCountry: (MapCatalogCountry) -> Unit,
    public val onBack: () -> Unit
) : Function2<Composer, Int, Unit> {
  /**
   * The Composer runs the call and the Int is replaced by 1; this forwards the captured state and callbacks
   * unchanged to CountriesScreen.
   */
  override fun invoke(composer: Composer, changed: Int) {
    val content: @Composable () -> Unit = { CountriesScreen(
      countries = countries, 
      loading = loading, 
      error = error, 
      onRetry = onRetry, 
      onSelectCountry = onSelectCountry, 
      onBack = onBack, 
    ) }
    @Suppress("UNCHECKED_CAST")
    (content as (Composer, Int) -> Unit).invoke(composer, 1)
  }
}
