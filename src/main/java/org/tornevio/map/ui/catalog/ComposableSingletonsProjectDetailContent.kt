/*
 * Keeps one shared RowScope lambda that renders the fixed label "Go to main" and is created once,
 * then reused.
 */
package org.tornevio.map.ui.catalog

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ComposableSingletonsProjectDetailContent {
    @JvmField
    val lambda_1: @Composable RowScope.() -> Unit = {
        Text("Go to main")
    }
}
