package unnamed

import android.content.Context
import java.io.File
import java.io.RandomAccessFile
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import okio.buffer
import okio.sink

object DownloadManagerTLM {
    /**
     * SupervisorJob keeps one failed download from cancelling the others running in this scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val client = OkHttpClient()
    /**
     * Shared by every call on this object, so the 200 ms throttle applies to all running downloads
     * together, not to each one separately.
     */
    private var lastUpdate = System.currentTimeMillis()

    /**
     * Download [downloadUrl] to [finalFileName] inside context.filesDir with .tmp then atomic rename.
     * The download runs in the background on the IO scope.
     *
     * - onProgress(downloaded: Long, total: Long?) called on Main thread and throttled to ~5Hz
     * - onDone(success: Boolean, error: String?) called at end on Main thread
     */
    fun download(
        context: Context,
        finalFileName: String,
        downloadUrl: String,
        onDone: (Boolean, String?) -> Unit,
        onProgress: (Long, Long?) -> Unit
    ) {
        scope.launch {
            // The temp file sits in the same directory as the target, which lets the move below be
            // done atomically on one filesystem.
            val tempFile = File(context.filesDir, "$finalFileName.tmp")
            val destFile = File(context.filesDir, finalFileName)

            try {
                val request = Request.Builder().url(downloadUrl).build()
                val response = client.newCall(request).execute()
                // A non-2xx code, such as 404, ends the call before any temp file is created.
                if (!response.isSuccessful) {
                    response.close()
                    withContext(Dispatchers.Main) {
                        onDone(false, "Nedladdning misslyckades (${response.code})")
                    }
                    return@launch
                }

                val body = response.body
                if (body == null) {
                    withContext(Dispatchers.Main) {
                        onDone(false, "Empty response body")
                    }
                    return@launch
                }

                // contentLength may be -1L if unknown
                val totalLength: Long? = body.contentLength().takeIf { it > 0 }

                var downloadedBytes = 0L

                // Write to temp file using okio
                body.source().use { source ->
                    tempFile.sink().buffer().use { sink ->
                        val buffer = ByteArray(8192)
                        var read: Int
                        while (true) {
                            read = source.read(buffer)
                            if (read == -1) break
                            sink.write(buffer, 0, read)
                            downloadedBytes += read

                            val now = System.currentTimeMillis()
                            // A 200 ms gap allows at most about 5 progress calls per second.
                            if (now - lastUpdate >= 200L) {
                                lastUpdate = now
                                // report progress on Main thread
                                withContext(Dispatchers.Main) {
                                    onProgress(downloadedBytes, totalLength)
                                }
                            }
                        }
                    }
                }
                // ensure final progress is reported
                withContext(Dispatchers.Main) {
                    // Runs even when the throttle skipped the last chunks, so the final count
                    // always reaches the caller.
                    onProgress(downloadedBytes, totalLength)
                }

                try {
                    // Ensure OS flushes file to disk (force(true) writes metadata too).
                    RandomAccessFile(tempFile, "rws").channel.use { ch ->
                        ch.force(true)
                    }
                } catch (e: Exception) {
                    // non-fatal; still continue to rename
                }

                // Attempt atomic move
                val success = try {
                    // With ATOMIC_MOVE and REPLACE_EXISTING the target holds either its previous
                    // content or the complete new file, never a partial one.
                    Files.move(
                        tempFile.toPath(),
                        destFile.toPath(),
                        StandardCopyOption.REPLACE_EXISTING,
                        StandardCopyOption.ATOMIC_MOVE
                    )
                    true
                } catch (e: Exception) {
                    false
                }

                // On failure an existing target file is left as it was.
                if (!success) {
                    // Clean up temp to avoid loops
                    tempFile.delete()
                }

                withContext(Dispatchers.Main) {
                    onDone(success, if (success) null else "Rename/move failed")
                }

            } catch (e: Exception) {
                // Delete partial temp to avoid corrupt re-use
                try { tempFile.delete() } catch (_: Exception) {}
                withContext(Dispatchers.Main) {
                    // e.message can be null, so onDone may receive (false, null).
                    onDone(false, e.message)
                }
            }
        }
    }
}
