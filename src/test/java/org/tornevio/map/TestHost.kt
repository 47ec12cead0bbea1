package org.tornevio.map

import android.content.pm.PackageInfo
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.tornevio.map.download.DownloadComponents
import org.tornevio.map.download.DownloadDatabase
import stubs.CatalogServer

/** Shared test setup: the app's singletons start fresh, the catalog stand-in runs behind api_base_url. */
object TestHost {
    val app get() = RuntimeEnvironment.getApplication()

    /** Drops the singletons an earlier test's app left, so each test gets its own database and downloader. */
    fun fresh() {
        DownloadComponents::class.java.getDeclaredField("downloader").apply { isAccessible = true }.set(DownloadComponents, null)
        DownloadDatabase::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        BillingInfoProvider.ownedForTests.clear()
    }

    /** Starts the stand-in server and points the app at it; call before the activity starts. */
    fun server(): CatalogServer = CatalogServer().also { s ->
        val url = s.start()
        app.getSharedPreferences("app_preferences", 0).edit().putString("api_base_url", url).commit()
    }

    /** Emulates a device with the Play Store, as the welcome check needs. */
    fun installStore() {
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.android.vending" })
    }
}
