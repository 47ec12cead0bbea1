/*
 * Receives GNSS status updates, throttled through the shared GpsService.lastGnssLog timestamp, and
 * reduces each accepted update to the mean carrier-to-noise density of the four strongest
 * satellites; time to first fix is converted to seconds.
 */
package org.tornevio.map

class GpsGnssCallback : android.location.GnssStatus.Callback() {

    override fun onSatelliteStatusChanged(status: android.location.GnssStatus) {
        val now = android.os.SystemClock.elapsedRealtime()
        if (now - GpsService.lastGnssLog < GpsService.GNSS_LOG_INTERVAL_MS) return
        GpsService.lastGnssLog = now
        val cn0List = ArrayList<Float>(status.satelliteCount)
        for (i in 0 until status.satelliteCount) {
            status.usedInFix(i)
            val snr = status.getCn0DbHz(i)
            if (snr > 0f) cn0List.add(snr)
        }
        // Mean C/N0 of the four strongest satellites
        cn0List.sortDescending()
        val top4 = cn0List.take(4)
        // For C/N0 values 40, 35, 30, 25 and 20 the mean is 32.5; with no positive readings it is
        // 0.0.
        val snrTop4 = if (top4.isEmpty()) 0.0 else top4.average()
        "%.1f".format(snrTop4)
    }

    override fun onFirstFix(ttffMillis: Int) {
        val ttff = ttffMillis / 1000.0
        "%.1f".format(ttff)
    }
}
