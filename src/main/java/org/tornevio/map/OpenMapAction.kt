/*
 * Opens MAPActivity for one map file, passing the file and its directory as absolute paths in the
 * project_file and project_directory extras. A MainActivity launches it through its mapLauncher,
 * and any other Activity calls startActivity. A context that is not an Activity does nothing.
 */
package org.tornevio.map

import android.content.Context
import java.io.File

internal class OpenMapAction(
    private val context: Context,
    private val lastMapStart: LongArray,
    private val file: File,
    private val directory : File
) : Function0<Unit> {
    override fun invoke() {
        val activity = context as? android.app.Activity
        if (activity != null) {
            val now = android.os.SystemClock.elapsedRealtime()
            // Taps less than 1000 ms after the last launch are dropped. For example, with a last
            // start at 5000, a tap at 5800 gives 800 and is ignored, while a tap at 6000 gives
            // 1000 and launches.
            if (now - lastMapStart[0] >= 1000) {
                lastMapStart[0] = now
                val mapIntent = android.content.Intent(activity, MAPActivity::class.java)
                mapIntent.putExtra("project_file", file.absolutePath)
                mapIntent.putExtra("project_directory", directory.absolutePath)
                val mainActivity = activity as? MainActivity
                if (mainActivity != null) {
                    mainActivity.mapLauncher.launch(mapIntent)
                } else {
                    activity.startActivity(mapIntent)
                }
            }
        }
    }
}
