/*
 * Keeps one shared composable lambda, built once from PresetDetailScreenStaticContent with a fixed
 * key and tracking off.
 */
package org.tornevio.map.ui.catalog

import androidx.compose.runtime.internal.ComposableLambda
import androidx.compose.runtime.internal.composableLambdaInstance

internal object ComposableSingletonsPresetsScreen {
    @JvmField
    val lambda_1: ComposableLambda = composableLambdaInstance(-1352323613, false, PresetDetailScreenStaticContent.INSTANCE4)
}
