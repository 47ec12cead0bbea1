/*
 * Forwards each GPS fix to native code through GpsService.onNativeGPS, and shows a toast when the
 * provider is switched on or off.
 */
package org.tornevio.map

import android.widget.Toast

class GpsLocationListener : android.location.LocationListener {
    override fun onLocationChanged(location: android.location.Location) {
        // Storing the fix time lets GpsService.update skip a cached fix that is not newer than
        // this one.
        GpsService.lastSentNanos = location.elapsedRealtimeNanos
        // Time is passed as milliseconds since boot, so 1,500,000,000 ns becomes 1500.0.
        GpsService.onNativeGPS(
            location.latitude,
            location.longitude,
            location.accuracy.toDouble(),
            location.elapsedRealtimeNanos / 1e6,
        )
    }

    @Deprecated("Deprecated in Java")
    override fun onStatusChanged(provider: String?, status: Int, extras: android.os.Bundle?) {
    }

    override fun onProviderEnabled(provider: String) {
        Toast.makeText(App.instance, "GPS Enabled", Toast.LENGTH_SHORT).show()
    }

    override fun onProviderDisabled(provider: String) {
        Toast.makeText(App.instance, "GPS Disabled", Toast.LENGTH_SHORT).show()
    }
}
