/*
 * Turns a MutableState into a no-argument callback chosen by classId. Id 1 reads the state as a
 * back-stack list and keeps only the composable entries. Id 2 sets the state to true, and any
 * other id sets it to false.
 */
package org.tornevio.map

import androidx.compose.runtime.MutableState
import androidx.navigation.NavBackStackEntry
import kotlin.jvm.functions.Function0

internal class MainActivityLambda1(private val state: MutableState<Any?>, private val classId: Int) : Function0<Any?> {
    override fun invoke(): Any? {
        when (classId) {
            1 -> {
                // For id 1, the state must hold a List whose elements are NavBackStackEntry, or
                // the cast fails.
                val entries = state.value as List<*>
                // Keep only the entries handled by the composable navigator
                return entries.filter { (it as NavBackStackEntry).destination.navigatorName == "composable" }
            }

            2 -> {
                state.value = true
                return Unit
            }

            else -> {
                state.value = false
                return Unit
            }
        }
    }
}
