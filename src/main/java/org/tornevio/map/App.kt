/*
 * Keeps the Application as a process-wide singleton reached through App.instance, and on first
 * start in the main process deletes the gps_channel notification channel, saving a flag in
 * preferences so the deletion runs only once.
 */
package org.tornevio.map

import android.annotation.SuppressLint
import android.app.Application
import android.app.NotificationManager
import android.content.Context

class App : Application() {

    override fun onCreate() {
        super.onCreate()
        instance = this
        
        // Delete the GPS notification channel once (only in main process)
        val processName = android.app.Application.getProcessName()
        // Other processes of the app also run onCreate, so the one-time cleanup is limited to the
        // process named after the package.
        if (processName == packageName) {
            try {
                val prefs = getSharedPreferences("app_preferences", Context.MODE_PRIVATE)
                val alreadyDeleted = prefs.getBoolean("gps_channel_deleted", false)
                if (!alreadyDeleted) {
                    val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                    notificationManager.deleteNotificationChannel("gps_channel")
                    prefs.edit().putBoolean("gps_channel_deleted", true).apply()
                }
            } catch (e: Exception) {
                // ignored
            }
        }
    }

    companion object {
        @SuppressLint("StaticFieldLeak") // Application context, no leak risk
        lateinit var instance: App
    }
}
