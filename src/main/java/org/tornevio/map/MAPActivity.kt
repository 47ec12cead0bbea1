// The map view here is a stand-in for the native map engine: it renders nothing and only names the map.
package org.tornevio.map

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import java.io.File

/**
 * The map screen, in process ":map". It opens the "project_file" extra; a file that cannot be read
 * ends it with result code 1 and that path, which MainActivity.mapLauncher reports.
 */
class MAPActivity : Activity() {
    companion object {
        init {
            // The engine's library; the map process has no MainActivity to load it.
            runCatching { System.loadLibrary("main") }
        }

        var instance: Activity? = null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        instance = this
        val path = intent.getStringExtra("project_file")
        if (path == null || !File(path).canRead()) {
            setResult(1, Intent().putExtra("project_file", path))
            finish()
            return
        }
        setContentView(TextView(this).apply { text = "Map engine stand-in: ${getProjectLabel(this@MAPActivity, File(path).name)}" })
    }

    override fun onResume() {
        super.onResume()
        GpsService.onMapVisible()
    }

    override fun onPause() {
        GpsService.onMapHidden()
        super.onPause()
    }

    override fun onDestroy() {
        // A map reopened by MapRestartActivity may already have replaced this one.
        if (instance === this) instance = null
        super.onDestroy()
    }
}
