/*
 * Packs six callbacks into one two-argument function type. classId picks the branch, and value0 to
 * value2 hold that branch's captured values, which are cast back on every call. Ids 0, 1, 3 and 4
 * and the fallback branch draw a screen by passing the Composer from arg0 through
 * invokeComposable. Id 2 seeks a navigation transition, and id 5 handles an operation's outcome.
 * The stored values must match the casts for their id, or the call fails with ClassCastException,
 * or with NullPointerException at a non-null assertion.
 */
package org.tornevio.map

import android.content.Context
import androidx.compose.animation.core.SeekableTransitionState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.saveable.SaveableStateHolder
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import androidx.navigation.compose.LocalOwnersProvider
import java.io.File
import kotlin.jvm.functions.Function2
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.tornevio.map.docs.DocRow
import org.tornevio.map.model.MapPackage

internal class MainActivityLambda0(
    private val value0: Any?,
    private val value1: Any?,
    private val value2: Any?,
    private val classId: Int
) : Function2<Any?, Any?, Any?> {
    override fun invoke(arg0: Any?, arg1: Any?): Any? {
        when (classId) {
            0 -> {
                val directory = value0 as File?
                val onOpenDownloads = value1 as (() -> Unit)
                val onOpenDocs = value2 as (() -> Unit)
                val composer = arg0 as Composer
                // A null directory throws NullPointerException here before the picker is drawn.
                return invokeComposable(composer) { FilePickerScreen(directory!!, onOpenDownloads, onOpenDocs) }
            }

            1 -> {
                val entry = value0 as NavBackStackEntry?
                val saveableStateHolder = value1 as SaveableStateHolder?
                val content = value2 as (@Composable () -> Unit)?
                val composer = arg0 as Composer
                return invokeComposable(composer) { entry!!.LocalOwnersProvider(saveableStateHolder!!, content!!) }

            }

            2 -> {
                // For id 2, arg0 is the seek progress and value2 is the entry being moved toward.
                // seekTo suspends, so it runs in a coroutine on the captured scope, and this call
                // returns Unit before the transition has moved.
                val progress = arg0 as Float
                val targetEntry = value2 as NavBackStackEntry
                val scope = value0 as CoroutineScope
                val transitionState = value1 as SeekableTransitionState<NavBackStackEntry>

                scope.launch {
                    transitionState.seekTo(progress, targetEntry)
                }
                return Unit
            }

            3 -> {
                val title = value0 as String?
                val onBack = value1 as (() -> Unit)?
                val sections = value2 as List<*>?
                val composer = arg0 as Composer
                // A null title, section list or onBack throws NullPointerException here rather than
                // rendering the page.
                return invokeComposable(composer) { DocPageView(title!!, sections!! as List<DocRow>, onBack!!) }
            }

            4 -> {
                val sections = value0 as List<*>?
                val onBack = value1 as (() -> Unit)?
                val onSectionClick = value2 as ((Any) -> Unit)?
                val composer = arg0 as Composer
                return invokeComposable(composer) { TocView(sections!! as List<DocRow>, onSectionClick!!, onBack!!) }
            }

            5 -> {
                // For id 5, arg0 says whether the operation succeeded and arg1 may carry its error
                // message.
                val success = arg0 as Boolean
                val message = arg1 as String?
                val setDialogMessage = value0 as ((String) -> Unit)?
                val ctx = value1 as Context?
                val navController = value2 as NavHostController?

                if (success) {
                    // The pop is launched on the main dispatcher, so the back stack is changed on
                    // the main thread.
                    CoroutineScope(Dispatchers.Main).launch {
                        navController!!.popBackStack()
                    }
                } else {
                    // When message is null, the localized error_unknown string is shown instead,
                    // and only then must ctx be non-null.
                    setDialogMessage!!.invoke(message ?: ctx!!.getString(R.string.error_unknown))
                }
                return Unit
            }

            else -> {
                // Any classId other than 0 to 5 lands here and shows the delete confirmation for
                // mapPackage.
                val mapPackage = value0 as MapPackage?
                val onDismiss = value1 as (() -> Unit)?
                val onConfirm = value2 as (() -> Unit)?
                val composer = arg0 as Composer
                return invokeComposable(composer) { DeleteDialog(mapPackage!!, onDismiss!!, onConfirm!!) }

            }

        }
    }
}

/** Draws [content] with the composer a restart lambda was handed, the way the compiled call did. */
@Suppress("UNCHECKED_CAST")
internal fun invokeComposable(composer: Composer, content: @Composable () -> Unit) = (content as (Composer, Int) -> Unit).invoke(composer, 1)
