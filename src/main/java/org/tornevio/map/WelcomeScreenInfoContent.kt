/*
 * Draws the welcome screen's button column for use as AnimatedVisibility content. Continue hands
 * control to the caller's onContinue, Need help sets showInfo to true, and Close App finishes the
 * task's activities. The caller owns showInfo and decides what showing the info means.
 */
package org.tornevio.map

import android.content.Context
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment

/** Content of the welcome screen's AnimatedVisibility – continue, help and close buttons. */
internal class WelcomeScreenInfoContent(
    private val onContinue: () -> Unit,
    private val context: Context,
    private val showInfo: MutableState<Boolean>,
) {
    /**
     * The AnimatedVisibilityScope parameter matches the shape of the content lambda
     * AnimatedVisibility expects, so an instance of this class can be passed directly as that
     * content.
     */
    @Composable
    operator fun invoke(
        animatedVisibilityScope: AnimatedVisibilityScope,
    ) {
        Column(
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Top
        ) {
            Button(
                onClick = onContinue,
                colors = ButtonDefaults.buttonColors(
                    containerColor = MaterialTheme.colorScheme.primary,
                    contentColor = MaterialTheme.colorScheme.onPrimary
                )
            ) {
                Text("Continue")
            }

            // This only sets the flag; nothing here reads it back, so the info appears only if the
            // caller observes showInfo.
            TextButton(
                onClick = { showInfo.value = true },
            ) {
                Text("Need help?")
            }

            // With the safe cast, a context that is not an Activity makes the tap do nothing;
            // otherwise every activity below this one in the task is finished as well.
            TextButton(onClick = {
                (context as? android.app.Activity)?.finishAffinity()
            }) {
                Text("Close App")
            }
        }
    }
}
