/*
 * Supplies fixed pieces of composable content picked by classId: a no-code message with a
 * personal-use note, the Countries and Access Code labels, and a back-arrow icon. The companion
 * holds one shared instance for each id from 1 to 6, so callers can reuse them instead of building
 * new lambdas.
 */
package org.tornevio.map.ui.catalog

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class PresetDetailScreenStaticContent(
    private val classId: Int,
) : (Composer, Int) -> Unit {
    override fun invoke(
        composer: Composer,
        changed: Int,
    ) {
        val content: @Composable () -> Unit = {
            when (classId) {
                0 -> {
                    // Id 0 stacks the message and the small note with an 8.dp gap. No companion
                    // instance uses id 0, so it appears only through direct construction.
                    Column(modifier = Modifier, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                        Text("No code found.")
                        Spacer(modifier = Modifier.height(8.dp))
                        Text(text = "Personal use only", style = MaterialTheme.typography.bodySmall)
                    }
                }

                1 -> {
                    Text("Countries")
                }

                2 -> {
                    // With a null contentDescription, accessibility services announce nothing for
                    // the icon.
                    Icon(imageVector = Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
                }

                3 -> {
                    Icon(imageVector = Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
                }

                4 -> {
                    Text("Access Code")
                }

                5 -> {
                    Icon(imageVector = Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
                }

                else -> {
                    Icon(imageVector = Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
                }
            }
        }
        // Unlike the restart classes, changed is passed through unchanged.
        @Suppress("UNCHECKED_CAST")
        (content as (Composer, Int) -> Unit).invoke(composer, changed)
    }

    /**
     * Id 6 falls into the else branch and draws the same arrow as 2, 3 and 5.
     */
    companion object {
        val INSTANCE = PresetDetailScreenStaticContent(1)
        val INSTANCE1 = PresetDetailScreenStaticContent(2)
        val INSTANCE2 = PresetDetailScreenStaticContent(3)
        val INSTANCE3 = PresetDetailScreenStaticContent(4)
        val INSTANCE4 = PresetDetailScreenStaticContent(5)
        val INSTANCE5 = PresetDetailScreenStaticContent(6)
    }
}
