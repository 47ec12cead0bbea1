/*
 * Static entry points for native code: the permission check, the GPS hardware check, GPS start and
 * stop requests, and a reload of the open map.
 */
package org.tornevio.map

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Handler
import android.os.Looper
import androidx.core.content.ContextCompat

object JniBridge {
    private val MAIN = Handler(Looper.getMainLooper())

    @JvmStatic
    fun hasLocationPermission(): Boolean =
        MAPActivity.instance?.let { activity ->
            ContextCompat.checkSelfPermission(
                activity,
                Manifest.permission.ACCESS_FINE_LOCATION,
            ) == PackageManager.PERMISSION_GRANTED
        } ?: false

    @JvmStatic
    fun isThereAGps(): Boolean = GpsService.isThereAGps()

    @JvmStatic
    fun startGpsServiceFromJNI(interval: Int, distance: Int) {
        // The work is posted to the main thread, so this returns before listening starts.
        MAIN.post { GpsService.startFromNative(interval, distance) }
    }

    @JvmStatic
    fun stopGpsServiceFromJNI() {
        MAIN.post { GpsService.stopFromNative() }
    }

    /** After a download: an open map is reopened through MapRestartActivity with its extras. */
    @JvmStatic
    fun reload() {
        val map = MAPActivity.instance ?: return
        // The restart activity receives the current intent's extras, and then the current activity
        // finishes.
        map.startActivity(Intent(map, MapRestartActivity::class.java).putExtras(map.intent))
        map.finish()
    }
}
