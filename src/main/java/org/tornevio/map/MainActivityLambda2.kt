/*
 * Draws the welcome screen for classId 0, and the missing-package content for any other id. Both
 * get the same onSkip callback and the Composer taken from arg0.
 */
package org.tornevio.map

import androidx.compose.runtime.Composer
import kotlin.jvm.functions.Function2

internal class MainActivityLambda2 (private val onSkip: () -> Unit, exc: Int, private val classId: Int) : Function2<Any?, Any?, Any?> {
    override fun invoke(arg0: Any?, arg1: Any?): Any? {
        when (classId) {
            0 -> {
                val composer = arg0 as Composer
                return invokeComposable(composer) { WelcomeScreen(onSkip) }
            }
            else -> {
                val composer = arg0 as Composer
                return invokeComposable(composer) { MissingPackageContent(onSkip) }
            }
        }
    }
}
