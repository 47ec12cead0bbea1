/*
 * Runs one of three no-argument actions chosen by classId. Id 0 finishes the activity and those
 * below it in its task, but only when the context is an Activity. Id 1 returns a new
 * NavHostController. Any other id opens a privacy page with an ACTION_VIEW intent.
 */
package org.tornevio.map

import android.content.Context
import androidx.navigation.NavHostController
import androidx.navigation.compose.ComposeNavigator
import androidx.navigation.compose.DialogNavigator
import kotlin.jvm.functions.Function0

internal class FilePickerScreenAction(private val context: Context,
                             private val classId: Int) : Function0<Any?> {
    override fun invoke(): Any? {
        when (classId) {
            0 -> {
                val activity = context as? android.app.Activity
                if (activity != null) {
                    activity.finishAffinity()
                }
                return Unit
            }
            1 -> return NavHostController(context).apply {
                // Both navigators are registered so that the controller can show composable and
                // dialog destinations.
                navigatorProvider.addNavigator(ComposeNavigator())
                navigatorProvider.addNavigator(DialogNavigator())
            }
            else -> return context.startActivity(android.content.Intent(android.content.Intent.ACTION_VIEW, android.net.Uri.parse("https://mapapp.example/privacy_en.html")))
        }
    }
}
