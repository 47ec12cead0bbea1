/*
 * Waits for this package's ":map" process to disappear, then opens MAPActivity with the project
 * extras and closes itself. onCreate records the start time and starts poll, which re-posts itself
 * every 50 ms on the main thread. onDestroy drops any pending poll.
 */
package org.tornevio.map

import android.app.Activity
import android.app.ActivityManager
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Process
import android.os.SystemClock

/**
 * Espera a que el proceso del mapa (:map) muera y abre MAPActivity fresco.
 */
class MapRestartActivity : Activity() {

    val handler = Handler(Looper.getMainLooper())
    var startedAt = 0L

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        startedAt = SystemClock.elapsedRealtime()
        poll()
    }

    fun poll() {
        val am = getSystemService(ACTIVITY_SERVICE) as ActivityManager
        val targetProcess = "$packageName:map"
        // A null runningAppProcesses list and a missing ":map" entry both leave pid null, and both
        // count as the process being gone.
        val pid = am.runningAppProcesses?.firstOrNull { it.processName == targetProcess }?.pid
        if (pid == null) {
            // Proceso muerto, relanzar mapa limpio
            val projectFile = intent.getStringExtra("project_file")
            // If there is no project file, the activity closes without relaunching the map.
            if (projectFile == null) {
                finish()
                return
            }
            startActivity(Intent(this, MAPActivity::class.java).apply {
                putExtra("project_file", projectFile)
                putExtra("project_directory", intent.getStringExtra("project_directory"))
            })
            finish()
            return
        }
        val elapsed = SystemClock.elapsedRealtime() - startedAt
        // The timeout is checked before the kill, so between 1000 and 5000 ms every poll calls
        // killProcess again until the process is gone.
        if (elapsed > 5000) {
            // Timeout, abortar
            finish()
            return
        }
        // Si lleva >1s esperando, forzar kill
        if (elapsed > 1000) {
            Process.killProcess(pid)
        }
        handler.postDelayed({ poll() }, 50)
    }

    override fun onDestroy() {
        handler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }
}
