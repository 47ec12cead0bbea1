package org.tornevio.map

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.SizeKt
import androidx.compose.foundation.lazy.LazyItemScopeImpl
import androidx.compose.material3.CardColors
import androidx.compose.material3.CardKt
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.ColorSchemeKt
import androidx.compose.runtime.Composer
import androidx.compose.runtime.ComposerImpl
import androidx.compose.runtime.internal.ThreadMap_jvmKt
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.takeOrElse
import java.io.File
import kotlin.jvm.functions.Function4
import org.tornevio.map.docs.`DocumentationScreenKt$TocView$1$1$1$2`

internal class FilePickerItemContent (
    private val items: List<File>,
    private val context: Context,
    private val lastMapStart: LongArray,
    private val directory: File
) : Function4<Any?, Any?, Any?, Any?, Any?> {
    override fun invoke(
        a0: Any?,
        a1: Any?,
        a2: Any?,
        a3: Any?
    ): Any? {
        val itemScope = a0 as LazyItemScopeImpl
        val index = (a1 as Number).toInt()
        val composer = a2 as ComposerImpl
        val changed = (a3 as Number).toInt()
        var dirty = changed
        // Values 2 and 4 mark the item scope as unchanged or changed, and 16 and 32 do the same
        // for the index, unless the caller already set them.
        if ((changed and 6) == 0) {
            dirty = (if (composer.changed(itemScope)) 4 else 2) or changed
        }
        if ((changed and 0x30) == 0) {
            dirty = dirty or (if (composer.changed(index)) 32 else 16)
        }
        // Skip when neither the item scope nor the index changed
        if ((dirty and 0x93) == 146 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            val file = items[index]
            composer.startReplaceGroup(1201400580)
            // For example, "park.tornevio" becomes the title "Park". Only the final suffix is
            // removed, and only the first character is capitalized.
            val title = file.name.removeSuffix(".tornevio").replaceFirstChar {
                if (it.isLowerCase()) it.titlecase() else it.toString()
            }
            composer.startReplaceGroup(1839881946)
            // The click action is rebuilt only when one of its captured objects changes, so
            // clickable gets the same instance across recompositions.
            val invalid = composer.changedInstance(context) or composer.changedInstance(lastMapStart) or
                composer.changedInstance(file) or composer.changedInstance(directory)
            var onClick = composer.rememberedValue()
            if (invalid || onClick == Composer.Empty) {
                onClick = OpenMapAction(context, lastMapStart, file, directory)
                composer.updateRememberedValue(onClick)
            }
            composer.endReplaceGroup()
            val modifier = SizeKt.FillWholeMaxWidth.clickable(onClick = onClick as () -> Unit)
            val colorSchemeLocal = ColorSchemeKt.LocalColorScheme
            val surfaceVariant = (composer.consume(colorSchemeLocal) as ColorScheme).surfaceVariant
            val onSurface = (composer.consume(colorSchemeLocal) as ColorScheme).onSurface
            composer.startReplaceableGroup(-1589582123)
            // Disabled content uses onSurface at 38% opacity.
            val disabledContentColor = onSurface.copy(alpha = 0.38f)
            val defaultColors = CardKt.getDefaultCardColors(composer.consume(colorSchemeLocal) as ColorScheme)
            val cardColors = CardColors(
                surfaceVariant.takeOrElse { defaultColors.containerColor },
                onSurface.takeOrElse { defaultColors.contentColor },
                Color.Unspecified.takeOrElse { defaultColors.disabledContainerColor },
                disabledContentColor.takeOrElse { defaultColors.disabledContentColor }
            )
            composer.endReplaceableGroup()
            CardKt.Card(
                modifier,
                null,
                cardColors,
                null,
                ThreadMap_jvmKt.rememberComposableLambda(
                    -446981010,
                    `DocumentationScreenKt$TocView$1$1$1$2`(1, title),
                    composer
                ),
                composer,
                196608
            )
            composer.endReplaceGroup()
        }
        return Unit
    }

}
