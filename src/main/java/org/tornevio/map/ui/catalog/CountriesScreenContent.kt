/*
 * Shows one of four states in a padded column: a spinner while loading, an error with a
 * tap-to-retry line, a message when the list is empty, or a scrollable list of country names. Taps
 * reach the caller only through onRetry and onSelectCountry. invoke builds the content lambda and
 * runs it with the caller's padding, composer and changed flags.
 */
package org.tornevio.map.ui.catalog

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.ComposableLambda
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.tornevio.map.model.MapCatalogCountry

public class CountriesScreenContent(
    public val loading: Boolean,
    public val error: String?,
    public val onRetry: () -> Unit,
    public val countries: List<MapCatalogCountry>,
    public val onSelectCountry: (MapCatalogCountry) -> Unit
) : Function3<PaddingValues, Composer, Int, Unit> {
  override fun invoke(
    padding: PaddingValues,
    composer: Composer,
    changed: Int
  ) {
    // The cast below needs this lambda to be a ComposableLambda at runtime; any other type throws
    // ClassCastException.
    val content: @Composable (PaddingValues) -> Unit = { padding ->
    Column(modifier = Modifier.fillMaxSize().padding(padding).padding(16.dp), content =  {
        if (loading) {
          CircularProgressIndicator() 
          
        } else {
          if (error != null) {
            Text(text = error, color = MaterialTheme.colorScheme.error) 
            // Only this second line is clickable; tapping the error message itself does nothing.
            Text(text = "Tap to retry", modifier = Modifier.padding(top = 8.dp).clickable(onClick = { onRetry() })) 
          } else {
            // Reached only with no error, so a failed load never shows this message.
            if (countries.isEmpty()) {
              Text(text = "No countries available.") 
            } else {
              // Rows fill the width, so a tap anywhere across a row selects its country, and the
              // tapped item is passed to onSelectCountry.
              LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp), contentPadding = PaddingValues(vertical = 8.dp), content =  {
                items(countries) { country ->
                  Text(text = country.name, modifier = Modifier.fillMaxWidth().clickable(onClick = { onSelectCountry(country) }))
                }
              }) 
            }
          }
        }
      }) }
    (content as ComposableLambda).invoke(padding, composer, changed)
  }
}
