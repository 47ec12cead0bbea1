/*
 * Keeps one shared composable lambda, built once from PresetDetailScreenStaticContent with a fixed
 * key and tracking off.
 */
package org.tornevio.map.ui.catalog

import androidx.compose.runtime.internal.ComposableLambda
import androidx.compose.runtime.internal.composableLambdaInstance

internal object ComposableSingletonsProjectsScreen {
    @JvmField
    val lambda_1: ComposableLambda = composableLambdaInstance(-2064387041, false, PresetDetailScreenStaticContent.INSTANCE5)
}
