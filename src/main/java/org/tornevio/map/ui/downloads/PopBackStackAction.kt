/*
 * Returns a coroutine block that pops the navigation back stack once when run.
 */
package org.tornevio.map.ui.downloads

import androidx.navigation.NavHostController
import kotlinx.coroutines.CoroutineScope

fun PopBackStackAction(navController: NavHostController): suspend CoroutineScope.() -> Unit = {
    navController.popBackStack()
}
