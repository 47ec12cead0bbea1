/*
 * Builds the download stack once and hands every caller the same downloader, made from the
 * download database's DAO and an HTTP client with a longer read timeout.
 */
package org.tornevio.map.download

import android.content.Context
import java.util.concurrent.TimeUnit
import org.tornevio.map.data.RetrofitApiService

/**
 * Composition root for download dependencies.
 *
 * Keeps one shared downloader instance.
 */
object DownloadComponents {

    @Volatile
    private var downloader: TornevioDownloader? = null

    /**
     * Double-checked locking: the volatile read skips the lock once the downloader is set, and
     * only the first caller's context is ever used.
     */
    fun downloader(context: Context): TornevioDownloader {
        return downloader ?: synchronized(this) {
            downloader ?: run {
                // Keeps only the application context, not the caller's possibly short-lived one.
                val appContext = context.applicationContext
                val dao = DownloadDatabase.getInstance(appContext).downloadDao()
                val client = RetrofitApiService.httpClient.newBuilder()
                    .readTimeout(60, TimeUnit.SECONDS)
                    .build()
                TornevioDownloader(appContext, dao, client)
                    .also { downloader = it }
            }
        }
    }
}
