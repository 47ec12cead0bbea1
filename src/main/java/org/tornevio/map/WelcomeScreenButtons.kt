/*
 * Provides two buttons that close the welcome info; both write false to the caller's showInfo
 * state and differ only in style and label.
 */
package org.tornevio.map

import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/** Filled button in the primary colors that hides the info. */
@Composable
internal fun WelcomeScreenInfoConfirmButton(showInfo: MutableState<Boolean>) {
    // The container and content colors are set explicitly to the theme's primary and onPrimary
    // pair.
    Button(
        onClick = { showInfo.value = false },
        colors = ButtonDefaults.buttonColors(
            containerColor = MaterialTheme.colorScheme.primary,
            contentColor = MaterialTheme.colorScheme.onPrimary
        )
    ) {
        Text("Got it")
    }
}

/** Text button that hides the info. */
@Composable
internal fun WelcomeScreenInfoDismissButton(showInfo: MutableState<Boolean>) {
    // Has the same effect as the confirm button; the caller redraws without the info once the
    // state reads false.
    TextButton(onClick = { showInfo.value = false }) {
        Text("Close")
    }
}
