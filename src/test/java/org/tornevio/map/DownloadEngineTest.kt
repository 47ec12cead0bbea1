package org.tornevio.map

import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.tornevio.map.download.DownloadComponents
import org.tornevio.map.download.DownloadDatabase
import org.tornevio.map.download.DownloadStatus

/** A download left unfinished by an earlier process is paused when the main process starts. */
@RunWith(RobolectricTestRunner::class)
class DownloadEngineTest {
    @Test fun mainProcessStartPausesUnfinishedRows() = runBlocking {
        TestHost.fresh()
        // Queued, but its service never ran: the row stays Idle.
        DownloadComponents.downloader(TestHost.app).enqueue(101, "se_stockholm.map", "http://127.0.0.1/files/se_stockholm.map")
        TestHost.fresh()
        DownloadComponents.downloader(TestHost.app)
        val dao = DownloadDatabase.getInstance(TestHost.app).downloadDao()
        withTimeout(10_000) { while (dao.findById("101")?.status != DownloadStatus.Paused) delay(20) }
    }
}
