/*
 * Runs downloads inside a foreground service, taking START, PAUSE or CANCEL intents that carry a
 * package id and passing them to the shared TornevioDownloader. Started downloads run in the
 * downloader's own scope and are recorded in its jobs map, so a second START for the same id does
 * nothing while the first job lives. A collector started in onCreate redraws one notification from
 * the downloader's list and stops the service once no item is Downloading or Idle. Removing the
 * task kills the app's processes.
 */
package org.tornevio.map.download

import android.app.ActivityManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Binder
import android.os.IBinder
import android.os.Process
import androidx.core.app.NotificationManagerCompat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

class DownloadService : Service() {
    private lateinit var downloader: TornevioDownloader
    private lateinit var notificationManager: NotificationManagerCompat
    private lateinit var notificationHelper: NotificationHelper
    /**
     * SupervisorJob keeps a failing pause or cancel coroutine from cancelling the notification
     * observer that shares this scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    private val binder = DownloadBinder()

    class DownloadBinder : Binder()

    override fun onBind(intent: Intent?): IBinder = binder

    override fun onCreate() {
        super.onCreate()
        downloader = DownloadComponents.downloader(applicationContext)
        notificationHelper = NotificationHelper(this)
        notificationManager = NotificationManagerCompat.from(this)

        // 立即启动前台服务
        val initialNotification = notificationHelper.foreground(null)
        // start() uses startForegroundService, which obliges the service to call startForeground
        // promptly, so it is done here with an empty notification before any download data exists.
        startForeground(NOTIFICATION_ID, initialNotification)

        // 观察下载列表变化并更新通知
        scope.launch {
            // collectLatest drops handling of an older list when a newer one arrives, so the
            // notification follows the latest state.
            downloader.observeDownloads().collectLatest { items ->
                // 找到第一个下载中或空闲的任务
                val activeItem = items.firstOrNull {
                    it.status == DownloadStatus.Downloading || it.status == DownloadStatus.Idle
                }

                // 更新通知内容
                notificationManager.notify(
                    NOTIFICATION_ID, notificationHelper.foreground(activeItem)
                )

                // 若没有下载中/空闲任务，停止服务
                val hasActiveItems = items.any {
                    it.status == DownloadStatus.Downloading ||
                            it.status == DownloadStatus.Idle
                }
                // An empty list, or one whose items all have other statuses, stops the service;
                // one Idle item keeps it running.
                if (!hasActiveItems) {
                    stopSelf()
                }
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        scope.cancel()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A sticky restart can deliver a null intent; that case, and an intent without an action,
        // starts nothing and asks not to be restarted.
        if (intent == null) return START_NOT_STICKY
        val action = intent.action ?: return START_NOT_STICKY
        val packageId = intent.getStringExtra(EXTRA_PACKAGE_ID)

        when (action) {
            ACTION_START -> {
                if (packageId != null) {
                    // 启动下载任务，同一任务已在运行时不重复启动
                    val jobs = downloader.jobs
                    // The job is keyed by packageId and removed on completion, failure or
                    // cancellation, so a later START for that id can launch again.
                    if (!jobs.containsKey(packageId)) {
                        val job = downloader.scope.launch {
                            // Progress from the download itself updates the shared notification
                            // directly, alongside the list observer.
                            downloader.download(packageId) { entity ->
                                notificationManager.notify(NOTIFICATION_ID, notificationHelper.foreground(entity))
                            }
                        }
                        jobs[packageId] = job
                        job.invokeOnCompletion { jobs.remove(packageId) }
                    }
                }
            }

            ACTION_PAUSE -> {
                if (packageId != null) {
                    // Pause and cancel run asynchronously so onStartCommand returns at once.
                    scope.launch {
                        downloader.pause(packageId)
                    }
                }
            }

            ACTION_CANCEL -> {
                if (packageId != null) {
                    scope.launch {
                        downloader.cancel(packageId)
                    }
                }
            }
        }
        // 返回 START_STICKY，被系统杀死后重建服务
        return START_STICKY
    }

    override fun onTaskRemoved(rootIntent: Intent?) {
        // 🔥 滑掉任务时立即强制关闭整个 App（包括 :map 进程）

        // 1️⃣ 立即杀死 :map 进程
        try {
            val am = getSystemService(ACTIVITY_SERVICE) as ActivityManager
            for (info in am.runningAppProcesses ?: emptyList()) {
                // Only the process named with the ":map" suffix after the package name is killed
                // here; the own process is killed last.
                if (info.processName == "$packageName:map") {
                    Process.killProcess(info.pid)
                }
            }
        } catch (e: Exception) {
            // 忽略异常
        }

        // 2️⃣ 取消所有协程任务
        scope.cancel()

        // 3️⃣ 尝试快速暂停所有下载（2 秒超时）
        try {
            // runBlocking holds the calling thread for at most 2000 ms; on timeout
            // withTimeoutOrNull returns null and pauseAll is abandoned unfinished.
            kotlinx.coroutines.runBlocking {
                kotlinx.coroutines.withTimeoutOrNull(2000) {
                    downloader.pauseAll()
                }
            }
        } catch (e: Exception) {
            // 忽略异常
        }

        // 4️⃣ 停止前台服务和通知
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
        notificationManager.cancel(NOTIFICATION_ID)

        // 5️⃣ 杀死主进程
        Process.killProcess(Process.myPid())
    }

    companion object {
        /**
         * Every startForeground and notify call uses this id, so each update replaces the single
         * notification.
         */
        private const val NOTIFICATION_ID = 4354
        private const val EXTRA_PACKAGE_ID = "extra_package_id"
        private const val ACTION_START = "org.tornevio.map.download.action.START"
        private const val ACTION_PAUSE = "org.tornevio.map.download.action.PAUSE"
        private const val ACTION_CANCEL = "org.tornevio.map.download.action.CANCEL"

        /** Starts the foreground service and asks it to download [packageId]. */
        fun start(packageId: String, context: Context) {
            context.startForegroundService(Intent(context, DownloadService::class.java).setAction(ACTION_START).putExtra(EXTRA_PACKAGE_ID, packageId))
        }
    }
}
