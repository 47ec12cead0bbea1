/*
 * Keeps two shared composable lambdas. Each is built once from its own
 * PresetDetailScreenStaticContent member, with a fixed key and recomposition tracking off.
 */
package org.tornevio.map.ui.catalog

import androidx.compose.runtime.internal.ComposableLambda
import androidx.compose.runtime.internal.composableLambdaInstance

internal object ComposableSingletonsCountriesScreen {
    @JvmField
    val lambda_1: ComposableLambda = composableLambdaInstance(865906962, false, PresetDetailScreenStaticContent.INSTANCE)

    @JvmField
    val lambda_2: ComposableLambda = composableLambdaInstance(772898481, false, PresetDetailScreenStaticContent.INSTANCE1)
}
