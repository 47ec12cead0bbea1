/*
 * Fetches download tickets, which are JSON objects carrying a file URL, and passes that URL to
 * DownloadManagerTLM for the file transfer itself. requestPackageTicket builds the endpoint and
 * delegates to fetchTicket, which returns every outcome as a Result. downloadProjectWithProgress
 * makes its own ticket request and reports failures through onDone on the main thread instead.
 */
package org.tornevio.map.ui.downloads

import android.content.Context

import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.OkHttpClient
import okhttp3.Request

import org.tornevio.map.App
import org.tornevio.map.R
import org.tornevio.map.data.RetrofitApiService

import unnamed.DownloadManagerTLM

val client: OkHttpClient = RetrofitApiService.httpClient

/**
 * Switches to Dispatchers.IO itself, so it can be called from the main thread; any thrown network
 * or parse error becomes Result.failure.
 */
suspend fun fetchTicket(url: String): Result<DownloadTicket?> = withContext(Dispatchers.IO) {
    try {
        val request = Request.Builder().url(url).build()
        val response = client.newCall(request).execute()

        if (!response.isSuccessful) {
            response.close()
            return@withContext Result.failure(Exception("HTTP ${response.code}"))
        }

        val responseBody = response.body?.string()
        if (responseBody.isNullOrBlank()) {
            return@withContext Result.failure(Exception("Empty response body"))
        }

        val moshi = Moshi.Builder().add(KotlinJsonAdapterFactory()).build()
        val adapter = moshi.adapter(DownloadTicket::class.java)
        val ticket = adapter.fromJson(responseBody)

        // A ticket whose url is null, empty or whitespace-only is rejected, so success always
        // carries a non-blank URL.
        if (ticket == null || ticket.url.isNullOrBlank()) {
            return@withContext Result.failure(Exception("Invalid ticket JSON"))
        }

        // Success!
        return@withContext Result.success(ticket)

    } catch (e: Exception) {
        return@withContext Result.failure(e)
    }
}

suspend fun requestPackageTicket(projectId: Int, auth: PackageAuth): Result<DownloadTicket?> {
    // Trimming keeps exactly one slash before the path: a base ending in '/' with project 7 gives
    // base/request_open_package/7, not base//request_open_package/7.
    val base = apiBaseUrl(App.instance).trimEnd('/')

    val url = when (auth) {
        PackageAuth.Open -> "$base/request_open_package/$projectId"
        PackageAuth.PremiumTicket -> TODO()
    }

    return fetchTicket(url)
}

suspend fun downloadProjectWithProgress(
    request: Request,
    projectId: Int,
    fileName: String,
    context: Context,
    onProgress: (Long, Long?) -> Unit,
    onDone: (Boolean, String?) -> Unit
) {
    try {
        // execute() blocks, and this function switches dispatcher only for callbacks, so the
        // caller's dispatcher runs the request.
        val response = client.newCall(request).execute()

        if (!response.isSuccessful) {
            response.close()
            withContext(Dispatchers.Main) {
                onDone(false, context.getString(R.string.error_fetch_failed) + " (HTTP ${response.code})")
            }
            return
        }

        val bodyString = response.body?.string()
        if (bodyString == null) {
            withContext(Dispatchers.Main) {
                onDone(false, context.getString(R.string.error_empty_response))
            }
            return
        }

        val moshi = Moshi.Builder().add(KotlinJsonAdapterFactory()).build()
        val adapter = moshi.adapter(DownloadTicket::class.java)
        val ticket = adapter.fromJson(bodyString)
        val fileUrl = ticket?.url

        // Unlike fetchTicket, this check lets a whitespace-only URL through to the download
        // manager.
        if (fileUrl.isNullOrEmpty()) {
            withContext(Dispatchers.Main) {
                onDone(false, context.getString(R.string.error_missing_url))
            }
            return
        }

        // ---- Start background download ----
        DownloadManagerTLM.download(
            context = context,
            finalFileName = fileName,
            downloadUrl = fileUrl,
            onDone = onDone,
            onProgress = onProgress
        )

    } catch (e: Exception) {
        // Any exception, including one from the download hand-off, is reported only as a generic
        // failure message.
        withContext(Dispatchers.Main) {
            onDone(false, context.getString(R.string.error_download_failed))
        }
    }
}
