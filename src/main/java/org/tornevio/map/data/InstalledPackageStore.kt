package org.tornevio.map.data

import android.content.Context
import android.content.SharedPreferences

/**
 * Installed package versions ("package_version_<id>") and versions waiting for their download to
 * complete ([pendingKey]).
 */
class InstalledPackageStore(context: Context) {
    val prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences("installed_packages", Context.MODE_PRIVATE)

    companion object {
        fun pendingKey(packageId: Int): String = "pending_version_$packageId"
    }
}
