/*
 * Manages resumable file downloads whose state lives in a Room table, writing bytes to a ".part"
 * file under filesDir and renaming it to its final name on success. The enqueue, pause, cancel and
 * pauseAll methods change database rows and cancel coroutines held in jobs. The download method
 * does the HTTP transfer and reports progress through onProgress. Every public entry that writes
 * state waits for startupCleanup first, or cancels the running job before updating the row.
 */
package org.tornevio.map.download

import android.app.Application
import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.room.CoroutinesRoom
import androidx.room.RoomSQLiteQuery
import java.io.File
import java.io.IOException
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import okhttp3.Request
import okio.buffer
import okio.sink
import org.tornevio.map.JniBridge
import org.tornevio.map.docs.CoroutineDbExecutor
import org.tornevio.map.verifyFileIfExpectedHashExists

class TornevioDownloader(val context: Context, private val dao: DownloadDao_Impl, private val client: OkHttpClient) {
    val scope = CoroutineScope(SupervisorJob())
    /**
     * Keyed by packageId; pause, cancelAndDelete and pauseAll cancel entries here, so a download
     * only stops if its job was stored under the same string.
     */
    val jobs = ConcurrentHashMap<String, Job>()
    private val mainHandler = Handler(Looper.getMainLooper())

    // При старте основного процесса в фоне переводим все загрузки в паузу.
    private val startupCleanup: Job = scope.launch {
        // Runs only when the process name equals the package name, so other processes of the app
        // leave rows untouched.
        if (Application.getProcessName() != context.packageName) return@launch
        try {
            val currentTime = System.currentTimeMillis()
            CoroutineDbExecutor.execute(dao.__db, DownloadPauseUnfinishedCallable(dao, currentTime))
        } catch (e: Exception) {}
    }

    fun observeDownloads(): Flow<List<DownloadEntity>> {
        val query = RoomSQLiteQuery.acquire("SELECT * FROM downloads ORDER BY createdAt DESC", 0)
        return CoroutinesRoom.createFlow(dao.__db, false, arrayOf("downloads"), DownloadListQueryCallable(dao, query))
    }

    suspend fun enqueue(id: Int, fileName: String, url: String) {
        // Waits for the startup sweep so its database write cannot land after, and overwrite, the
        // row written below.
        startupCleanup.join()
        val currentTime = System.currentTimeMillis()
        val idString = id.toString()
        val file = File(context.filesDir, "$fileName.part")
        val entity = DownloadEntity(
            packageId = idString,
            url = url,
            totalBytes = null,
            downloadedBytes = if (file.exists()) file.length() else 0L,
            tempFilePath = file.absolutePath,
            fileName = fileName,
            status = DownloadStatus.Idle,
            createdAt = currentTime,
            updatedAt = currentTime
        )
        CoroutineDbExecutor.execute(dao.__db, DownloadWriteCallable(dao, entity, 1))
        DownloadService.start(idString, context)
    }

    suspend fun pause(packageId: String) {
        jobs[packageId]?.cancel()
        // If the row is missing, the progress falls back to 0.
        val currentProgress = dao.findById(packageId)?.downloadedBytes ?: 0L
        val totalBytes = dao.findById(packageId)?.totalBytes
        dao.updateProgress(packageId, currentProgress, totalBytes, DownloadStatus.Paused, System.currentTimeMillis())
    }

    suspend fun cancelAndDelete(packageId: String) {
        jobs[packageId]?.cancel()
        // The part file is deleted before the row so its path can still be read from the entity.
        dao.findById(packageId)?.let { File(it.tempFilePath).delete() }
        CoroutineDbExecutor.execute(dao.__db, DownloadWriteCallable(dao, packageId, 0))
    }

    /**
     * Same behaviour as cancelAndDelete.
     */
    suspend fun cancel(packageId: String) = cancelAndDelete(packageId)

    suspend fun pauseAll() {
        // Cancels every running job first, then updates the rows in one database call.
        jobs.values.forEach { it.cancel() }
        val currentTime = System.currentTimeMillis()
        CoroutineDbExecutor.execute(dao.__db, DownloadPauseUnfinishedCallable(dao, currentTime))
    }

    private suspend fun handleFailure(packageId: String) {
        val pkg = dao.findById(packageId) ?: return
        val file = File(pkg.tempFilePath)
        // The file length is preferred because the row is only updated about every 500 ms, so it
        // can lag behind the bytes already on disk.
        val actualBytes = if (file.exists()) file.length() else pkg.downloadedBytes
        dao.updateProgress(packageId, actualBytes, pkg.totalBytes, DownloadStatus.Failed, System.currentTimeMillis())
    }

    private fun parseContentRange(rangeHeader: String?): Long? {
        // Takes the text after '/', e.g. "bytes 1000-4999/5000" gives 5000; "*", a missing header
        // or a non-number gives null.
        return try { rangeHeader?.substringAfter('/')?.toLongOrNull(10) } catch (e: Exception) { null }
    }

    private fun triggerMapReload() {
        // Posted to the main looper so the reload runs on the main thread, not the download
        // coroutine.
        mainHandler.post { JniBridge.reload() }
    }

    /** Runs in the caller's coroutine; DownloadService launches it in [scope] and keeps it in [jobs]. */
    suspend fun download(packageId: String, onProgress: (DownloadEntity) -> Unit) {
        // A return inside this block leaves download entirely, e.g. when the row no longer exists.
        run {
            try {
                startupCleanup.join()

                val pkg = dao.findById(packageId) ?: return
                val file = File(pkg.tempFilePath).apply { if (!exists()) { parentFile?.mkdirs(); createNewFile() } }
                var currentBytes = file.length()
                var totalBytes = pkg.totalBytes

                dao.updateProgress(packageId, currentBytes, totalBytes, DownloadStatus.Downloading, System.currentTimeMillis())
                dao.findById(packageId)?.let(onProgress)

                var requestDownload = true
                while (requestDownload) {
                    requestDownload = false

                    val request = Request.Builder().url(pkg.url).apply {
                        // Asks only for the missing tail, e.g. "bytes=3000-" after 3000 bytes are
                        // saved.
                        if (currentBytes > 0) addHeader("Range", "bytes=$currentBytes-")
                    }.build()

                    val response = client.newCall(request).execute()
                    val statusCode = response.code

                    // Сервер проигнорировал Range: начинаем загрузку заново.
                    if (statusCode == 200 && currentBytes > 0) {
                        currentBytes = 0L
                        file.delete()
                        dao.updateProgress(packageId, 0L, null, DownloadStatus.Downloading, System.currentTimeMillis())
                        dao.findById(packageId)?.let(onProgress)
                        response.close()
                        requestDownload = true
                        // The loop repeats with currentBytes 0, so the next request has no Range
                        // header and cannot loop again on this branch.
                        continue
                    }

                    // Any other status, e.g. 416 or 404, becomes an IOException and ends in
                    // handleFailure.
                    if (statusCode !in listOf(200, 206)) {
                        response.close()
                        throw IOException("HTTP $statusCode")
                    }

                    val body = response.body ?: run { response.close(); throw IOException("Empty body") }

                    // For 200 with 4000 bytes of content and nothing saved, the total is 0 + 4000;
                    // an unknown length (-1) keeps the previous total.
                    totalBytes = if (statusCode == 206) parseContentRange(response.header("Content-Range"))
                    else if (body.contentLength() > 0) currentBytes + body.contentLength() else totalBytes

                    val source = body.source()

                    // Appends only when resuming; after a restart currentBytes is 0, so the file
                    // is written from the start.
                    source.use { src -> file.sink(append = currentBytes > 0).buffer().use { snk ->
                        val buffer = ByteArray(8192)
                        var lastReportTime = System.currentTimeMillis()
                        while (true) {
                            val bytesRead = src.read(buffer)
                            if (bytesRead == -1) break
                            snk.write(buffer, 0, bytesRead)
                            currentBytes += bytesRead
                            val currentTime = System.currentTimeMillis()
                            // Progress is written at most about every 500 ms to limit database
                            // writes.
                            if (currentTime - lastReportTime > 500) {
                                dao.updateProgress(packageId, currentBytes, totalBytes, DownloadStatus.Downloading, currentTime)
                                dao.findById(packageId)?.let(onProgress)
                                lastReportTime = currentTime
                            }
                        }
                    }}
                }

                // If this throws, the catch below marks the row Failed and the part file is kept.
                verifyFileIfExpectedHashExists(file)

                // Any old file with the final name is removed before the rename.
                val finalFile = File(context.filesDir, pkg.fileName).apply { if (exists()) delete() }
                if (!file.renameTo(finalFile)) throw IOException("Failed to move file")

                dao.updateProgress(packageId, currentBytes, totalBytes, DownloadStatus.Completed, System.currentTimeMillis())
                dao.findById(packageId)?.let(onProgress)
                triggerMapReload()

            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                handleFailure(packageId)
            }
        }
    }
}
