/*
 * Keeps one shared instance of each composable lambda. Two are keyed, untracked lambdas wrapping
 * PresetDetailScreenStaticContent members, and nine are RowScope lambdas that each render one
 * fixed label, such as "Download preset" or "Cancel". As object fields, each is created once and
 * reused rather than rebuilt on recomposition.
 */
package org.tornevio.map.ui.catalog

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.ComposableLambda
import androidx.compose.runtime.internal.composableLambdaInstance

internal object ComposableSingletonsPresetDetailScreen {
    /**
     * The integer is this lambda's fixed key, and false turns off recomposition tracking.
     */
    @JvmField
    val lambda_1: ComposableLambda = composableLambdaInstance(
        -667741243,
        false,
        PresetDetailScreenStaticContent.INSTANCE2
    )

    /**
     * The RowScope receiver means these labels can only be placed in content slots that provide a
     * row scope.
     */
    @JvmField
    val lambda_7: @Composable RowScope.() -> Unit = {
        Text("Download preset")
    }

    @JvmField
    val lambda_8: @Composable RowScope.() -> Unit = {
        Text("Update preset")
    }

    @JvmField
    val lambda_9: @Composable RowScope.() -> Unit = {
        Text("Delete preset")
    }

    @JvmField
    val lambda_10: @Composable RowScope.() -> Unit = {
        Text("Copy")
    }

    @JvmField
    val lambda_11: @Composable RowScope.() -> Unit = {
        Text("Close")
    }

    /**
     * Same pattern as lambda_1, with its own key and content member.
     */
    @JvmField
    val lambda_12: ComposableLambda = composableLambdaInstance(
        1246835703,
        false,
        PresetDetailScreenStaticContent.INSTANCE3
    )

    @JvmField
    val lambda_13: @Composable RowScope.() -> Unit = {
        Text("Pause")
    }

    @JvmField
    val lambda_14: @Composable RowScope.() -> Unit = {
        Text("Resume")
    }

    @JvmField
    val lambda_15: @Composable RowScope.() -> Unit = {
        Text("Retry")
    }

    @JvmField
    val lambda_16: @Composable RowScope.() -> Unit = {
        Text("Cancel")
    }
}
