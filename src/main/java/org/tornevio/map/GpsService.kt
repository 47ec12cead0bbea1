/*
 * Keeps GPS listening on only while three conditions hold: native code has asked for it, the map
 * is visible, and fine location permission is granted. Each entry point changes one part of the
 * shared companion state and then calls update. update either registers the location listener and
 * GNSS callback on the main looper or tears them down through removeUpdates. The listening and
 * gnssCallbackRegistered flags record what is registered, so teardown does nothing when nothing is
 * registered.
 */
package org.tornevio.map

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Handler
import android.os.Looper
import androidx.core.content.ContextCompat

class GpsService private constructor() {
    companion object {
        private var wanted = false
        /**
         * Minimum interval in seconds and minimum distance in metres, as passed from native code.
         */
        private var mintime = 0
        private var mindist = 0
        private var mapVisible = false
        private var listening = false
        private var gnssCallbackRegistered = false
        /**
         * Elapsed-realtime nanoseconds of the last fix sent to native code; zero means none has
         * been sent since the last stop.
         */
        internal var lastSentNanos: Long = 0
        internal const val GNSS_LOG_INTERVAL_MS = 3000L
        internal var lastGnssLog = 0L
        private const val TAG = "GPS"
        private val listener = GpsLocationListener()
        private val gnssCallback = GpsGnssCallback()

        @JvmStatic
        @Suppress("DEPRECATION")
        fun isThereAGps(): Boolean {
            val locationManager = App.instance.getSystemService(Context.LOCATION_SERVICE) as LocationManager
            return locationManager.getProvider(LocationManager.GPS_PROVIDER) != null
        }

        @JvmStatic
        fun startFromNative(interval: Int, distance: Int) {
            wanted = true
            mintime = interval
            mindist = distance
            update()
        }

        @JvmStatic
        fun stopFromNative() {
            wanted = false
            // Clearing it lets the next start forward any cached fix, however old.
            lastSentNanos = 0
            update()
        }

        @JvmStatic
        fun onMapVisible() {
            mapVisible = true
            update()
        }

        @JvmStatic
        fun onMapHidden() {
            mapVisible = false
            update()
        }

        @JvmStatic
        fun onPermissionResult() = update()

        fun locationManager(): LocationManager =
            App.instance.getSystemService(Context.LOCATION_SERVICE) as LocationManager

        fun update() {
            val shouldListen = wanted && mapVisible &&
                ContextCompat.checkSelfPermission(App.instance, Manifest.permission.ACCESS_FINE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED
            if (shouldListen) {
                try {
                    // With mintime 5 this asks for updates at most every 5000 ms; update runs on
                    // every state change, so this call repeats while already listening.
                    locationManager().requestLocationUpdates(
                        LocationManager.GPS_PROVIDER,
                        (mintime * 1000).toLong(),
                        mindist.toFloat(),
                        listener,
                        Looper.getMainLooper(),
                    )
                    listening = true
                    if (!gnssCallbackRegistered) {
                        // The registration result is stored, so a failed registration is tried
                        // again on the next update.
                        gnssCallbackRegistered = locationManager().registerGnssStatusCallback(gnssCallback, Handler(Looper.getMainLooper()))
                    }
                    @Suppress("DEPRECATION")
                    val cached = try {
                        locationManager().getLastKnownLocation(LocationManager.GPS_PROVIDER)
                    } catch (_: SecurityException) {
                        null
                    }
                    // Sends the last known fix at once, but only when it is newer than the last
                    // one sent, so a map that appears again gets a position without waiting for a
                    // new fix.
                    if (cached != null && cached.elapsedRealtimeNanos > lastSentNanos) {
                        lastSentNanos = cached.elapsedRealtimeNanos
                        onNativeGPS(cached.latitude, cached.longitude, cached.accuracy.toDouble(), cached.elapsedRealtimeNanos / 1e6)
                    }
                } catch (e: SecurityException) {
                    e.message
                    removeUpdates()
                } catch (e: IllegalArgumentException) {
                    e.message
                    removeUpdates()
                }
            } else {
                if (wanted && !mapVisible) {
                    // hidden map / 后台暂停 GPS
                }
                // Also reached when permission has been revoked, not only when GPS is unwanted or
                // the map is hidden.
                removeUpdates()
            }
        }

        fun removeUpdates() {
            // Returns early when nothing is registered, so repeated calls do nothing.
            if (!listening) return
            listening = false
            if (gnssCallbackRegistered) {
                gnssCallbackRegistered = false
                locationManager().unregisterGnssStatusCallback(gnssCallback)
            }
            try {
                locationManager().removeUpdates(listener)
            } catch (e: Exception) {
                e.message
            }
        }

        external fun onNativeGPS(
            latitude: Double,
            longitude: Double,
            acc: Double,
            timeMs: Double,
        )
    }
}
