/*
 * Provides a callback that takes no action when it is invoked.
 */
package org.tornevio.map.ui.catalog

import androidx.compose.ui.platform.ClipboardManager

public class MapCatalogViewModelLambda(
  clipboardManager: ClipboardManager
) : () -> Unit {
  override fun invoke() {
    // Intentionally does nothing.
  }
}
