/*
 * Two-argument callback chosen by classId: 0 returns Unit, and any other id casts the second
 * argument to NavHostController and returns its saved state.
 */
package org.tornevio.map.ui.catalog

import androidx.navigation.NavHostController

internal class PresetDetailScreenTwoArgLambda(
    private val classId: Int,
) : (Any?, Any?) -> Any? {
    override fun invoke(
        p1: Any?,
        p2: Any?,
    ): Any? {
        return when (classId) {
            0 -> Unit
            // Saves the navigation controller state.
            else -> (p2 as NavHostController).saveState()
        }
    }
}
