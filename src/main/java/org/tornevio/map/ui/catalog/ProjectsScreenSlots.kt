/*
 * Draws one of three pieces of UI chosen by slot and casts the untyped value to the type that slot
 * expects. Slot 0 expects a String, slot 1 expects a ClipboardManager, and every other number
 * expects a MapPackage. A value of the wrong type throws ClassCastException at the cast.
 */
package org.tornevio.map.ui.catalog

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import org.tornevio.map.R
import org.tornevio.map.model.MapPackage

/** Слоты: 0 — заголовок с названием страны, 1 — кнопка копирования, иначе — текст подтверждения удаления пакета. */
@Composable
fun ProjectsScreenSlots(slot: Int, value: Any) {
    when (slot) {
        0 -> {
            Text(text = value as String)
        }
        1 -> {
            val clipboard = value as ClipboardManager
            // Because remember is keyed on the clipboard, the same onClick lambda is reused until
            // a different ClipboardManager instance is passed in.
            TextButton(onClick = remember(null, clipboard) { { clipboard.setText(AnnotatedString("")) } }) {
                Text("Copy")
            }
        }
        else -> {
            // Any slot other than 0 or 1 lands here, for example 2 or -1. The package name fills
            // the placeholder in the confirm-delete resource.
            Text(
                text = stringResource(
                    R.string.dialog_confirm_delete_message,
                    (value as MapPackage).name,
                ),
            )
        }
    }
}
