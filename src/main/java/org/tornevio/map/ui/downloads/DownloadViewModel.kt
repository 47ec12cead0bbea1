package org.tornevio.map.ui.downloads

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.io.FileFilter
import kotlin.math.abs
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.stateIn
import org.tornevio.map.BillingInfoProvider
import org.tornevio.map.R
import org.tornevio.map.data.InstalledPackageStore
import org.tornevio.map.data.ProjectDbEntry
import org.tornevio.map.data.ProjectFileScanner
import org.tornevio.map.data.Repository
import org.tornevio.map.download.DownloadStatus
import org.tornevio.map.download.TornevioDownloader
import org.tornevio.map.model.MapPackage
import org.tornevio.map.model.MapProject
import org.tornevio.map.purchase.PlayOwnershipStatus
import org.tornevio.map.purchase.getOwnershipSnapshot
import retrofit2.await

/**
 * Central VM for the Downloads tab.
 *
 * Owns:
 * * The project tree from [Repository.getAllProjects] (with `isInstalled`
 *   patched from the file names in the app's files directory).
 * * Google Play prices and per-package ownership.
 * * Per-row download status for the row UI.
 * * Ticket requests for package downloads.
 */
class DownloadViewModel(
    private val appContext: Context,
    val repository: Repository,
    val downloader: TornevioDownloader,
    private val billingInfoProvider                                    : BillingInfoProvider
) : ViewModel() {

    private val accessCodeStore = appContext.applicationContext.getSharedPreferences(
        "stripe_access_codes",
        Context.MODE_PRIVATE
    )

    val installedStore = InstalledPackageStore(appContext)
    internal val _projects  = kotlinx.coroutines.flow.MutableStateFlow<List<MapProject>>(emptyList())
    val projects           = _projects

    /**
     * Cached set of file names present in the app's files directory.
     * Rebuilt by [refreshLocalFileCache] or extended on download completion.
     */
    internal val _localFileNames = mutableSetOf<String>()

    /**
     * Local project entries that match no package of any server project.
     */
    private val _missingOnServerPackages =
        kotlinx.coroutines.flow.MutableStateFlow<List<MapPackage>>(emptyList())

    /** Cached Google Play prices keyed by product id. */
    private val _playPrices =
        kotlinx.coroutines.flow.MutableStateFlow<Map<String, String>>(emptyMap())
    val playPrices = _playPrices

    /** Whether Google Play prices are being loaded. */
    val playPricesLoading =
        kotlinx.coroutines.flow.MutableStateFlow(false)

    /** Cached Google Play ownership state keyed by SKU / product id. */
    private val _playOwnershipStatuses =
        kotlinx.coroutines.flow.MutableStateFlow<Map<String, PlayOwnershipStatus?>>(emptyMap<String, PlayOwnershipStatus?>())
    val playOwnershipStatuses = _playOwnershipStatuses

    private val _downloadStatuses = MutableStateFlow<Map<Int, Status?>>(emptyMap<Int, Status?>())
    val downloadStatuses = _downloadStatuses
    val downloadsFlow =
        downloader.observeDownloads().stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())
    private val processedCompleted = mutableSetOf<String>()

    init {
        // Observe downloads to publish per-row status and update install state once they complete
        viewModelScope.launch {
            downloadsFlow.collectLatest { downloads ->
                val map = mutableMapOf<Int, Status?>()
                // Downloads whose packageId is not an integer get no row status and their
                // completion is never applied.
                downloads.forEach { d ->
                    d.packageId.toIntOrNull()?.let { id ->
                        map[id] = Status(
                            downloading = d.status           == DownloadStatus.Downloading,
                            downloaded = d.downloadedBytes,
                            total = d.totalBytes
                        )
                        // add() returns false for a completion already handled (same package and
                        // completion time), so each completed download updates install state once
                        // even though every emission repeats the whole list.
                        if (d.status == DownloadStatus.Completed && processedCompleted.add("${d.packageId}@${d.updatedAt}")) {
                            // Extends the cache in place rather than rescanning the files
                            // directory.
                            _localFileNames += d.fileName          // add file name to local cache
                            // Publish the installed flags at once; matching against local project
                            // files follows separately.
                            val installed = applyInstalledState(_projects.value)
                            _projects.value = installed
                            // Launched in viewModelScope, not in the collector, so the next
                            // emission's collectLatest cancellation cannot stop it.
                            viewModelScope.launch { _projects.value = refreshProjectMatches(installed) }
                        }
                    }
                }
                // The whole map is replaced, so a package no longer reported by the downloader
                // loses its status.
                _downloadStatuses.value = map
            }
        }
    }

    data class Status(val downloading: Boolean, val downloaded: Long, val total: Long?)

    companion object {
        /** Merges fresh statuses into the previous ones; a known OWNED is not downgraded to UNKNOWN. */
        private fun mergePlayOwnershipStatuses(
            fresh     : Map<String, PlayOwnershipStatus?>,
            previous: Map<String, PlayOwnershipStatus?>
        ): Map<String, PlayOwnershipStatus?> {
            // An empty query result leaves every known status as it was.
            if (fresh.isEmpty()) return previous
            val merged = previous.toMutableMap()
            fresh.forEach { (productId, new) ->
                val old = merged[productId]
                merged[productId] = when {
                    // Previous OWNED with fresh UNKNOWN stays OWNED; every other fresh value, null
                    // included, replaces the old one.
                    old == PlayOwnershipStatus.OWNED && new == PlayOwnershipStatus.UNKNOWN -> PlayOwnershipStatus.OWNED
                    else -> new
                }
            }
            return merged
        }
    }

    /** Returns the project's file name, asking the server when the cached project has none. */
    suspend fun getProjectFileName(projId: Int): String? {
        // The non-local return exits only for a non-blank cached name; null or blank falls through
        // to the server.
        _projects.value.firstOrNull { it.id == projId }?.fileName?.also { if (it.isNotBlank()) return it }
        return try {
            // Any failure, network included, yields null, as does a project missing on the server.
            repository.api.getMapProjects().await().firstOrNull { it.id == projId }?.fileName
        } catch (_: Exception) {
            null
        }
    }

    fun enqueuePackageDownload(pkg: MapPackage, auth: PackageAuth.Open, onResult: (Boolean, String?) -> Unit) {
        viewModelScope.launch {
            val ticket = requestPackageTicket(pkg.id, auth)
            ticket.onFailure {
                // The callback runs exactly once per call; the resource text stands in when the
                // exception has no message.
                onResult(false, it.message ?: appContext.getString(R.string.error_fetch_failed)); return@launch
            }
            val link = ticket.getOrThrow()?.url
            if (link.isNullOrBlank()) {
                onResult(false, appContext.getString(R.string.error_missing_url)); return@launch
            }
            // The pending version is stored before enqueueing and only when the package has a
            // version.
            pkg.version?.let { installedStore.prefs.edit().putInt(InstalledPackageStore.pendingKey(pkg.id), it).apply() }
            downloader.enqueue(pkg.id, pkg.fileName, link)
            onResult(true, null)
        }
    }

    fun pauseDownload(packageId: Int) { viewModelScope.launch { PauseDownloadAction(this@DownloadViewModel, packageId)() } }

    fun resumeDownload(packageId: Int) = ResumeDownloadAction(this, packageId)()

    fun cancelDownload(packageId: Int) { viewModelScope.launch { CancelDownloadAction(this@DownloadViewModel, packageId)() } }

    private fun refreshLocalFileCache() {
        val dir   = appContext.filesDir
        _localFileNames.clear()
        // Clearing first drops deleted files; only ".map" names count, and an unreadable directory
        // gives an empty set.
        _localFileNames += dir.listFiles(FileFilter { file -> file.name.endsWith(".map") })?.map { it.name } ?: emptyList()
    }

    /**
     * Exact file-name match against the cache, so the cache must be current before this runs.
     */
    internal fun applyInstalledState(items: List<MapProject>) = items.mapTo(mutableListOf()) { project ->
        project.copy(packages = project.packages.map { pkg ->
            pkg.copy(isInstalled = _localFileNames.contains(pkg.fileName))
        })
    }

    suspend fun loadProjects() {
        try {
            val geoProjects = repository.getAllProjects().filterProjects()
            refreshLocalFileCache(); val withLocalState = applyInstalledState(geoProjects)
            // Packages without a google_play price add no SKU; duplicates are queried once.
            val skus = withLocalState.flatMap { it.packages }.mapNotNull { it.price["google_play"]?.product_id }.distinct()
            val snap = getOwnershipSnapshot(billingInfoProvider, skus)
                .also { _playOwnershipStatuses.value = mergePlayOwnershipStatuses(it.statusByProductId, _playOwnershipStatuses.value) }
            // Prices are only read from the cache here; an empty cache leaves every price text
            // null.
            val priceMap = _playPrices.value
            val owned = withLocalState.map { project ->
                project.copy(packages = project.packages.map { pkg ->
                    val sku = pkg.price["google_play"]?.product_id
                    // isOwned follows this snapshot alone, not the merged status map.
                    val isOwned = snap.statusFor(sku) == PlayOwnershipStatus.OWNED
                    pkg.copy(
                        isOwned = isOwned,
                        playPriceText = if (!isOwned && sku != null) priceMap[sku] else null
                    )
                })
            }
            _projects.value = refreshProjectMatches(owned)
        } catch (_: Exception) {
            // Keep the current list when loading fails
        }
    }

    /**
     * Does nothing when the package or its SKU is unknown; every exception is swallowed.
     */
    suspend fun refreshOwnershipForPackage(packageId: Int) {
        try {
            val current = _projects.value
            val pkg = current.flatMap { it.packages }
                .firstOrNull { it.id == packageId }
                ?: return
            val sku = pkg.price["google_play"]?.product_id
                ?: return

            val snap = getOwnershipSnapshot(billingInfoProvider, listOf(sku))
                .also { _playOwnershipStatuses.value = mergePlayOwnershipStatuses(it.statusByProductId, _playOwnershipStatuses.value) }
            val isOwned = snap.statusFor(sku) == PlayOwnershipStatus.OWNED

            // Writes only on a change; gaining ownership clears the price text, losing it does not
            // restore one.
            if (isOwned != pkg.isOwned) {
                _projects.value = current.map { p ->
                    p.copy(packages = p.packages.map {
                        if (it.id == packageId) it.copy(isOwned = isOwned, playPriceText = if (isOwned) null else it.playPriceText) else it
                    })
                }
            }
        } catch (_: Exception) {
        }
    }

    /**
     * Correlate the local project files with the server-provided
     * [MapProject] list and return the final UI model list.
     *
     * **Responsibilities**:
     * 1. Scan the local project files.
     * 2. Mark packages as in-project where a local project entry has a
     * matching filename, taking over that entry's display name.
     * 3. Materialize **orphans** — local entries missing from every server
     * project — into synthetic [MapPackage]s with negative ids in
     * [_missingOnServerPackages] so the UI can still show/delete them.
     */
    internal suspend fun refreshProjectMatches(list: List<MapProject>): List<MapProject> {
        val local  = ProjectFileScanner.scan(appContext)

        val matched = list.map { project ->
            project.copy(packages = project.packages.map {
                // On duplicate file names the last local entry wins.
                val localByFileName = local.associateBy(ProjectDbEntry::fileName)
                    // Every package here counts as on the server; without a local entry
                    // displayName becomes null.
                    it.copy(isInProject = localByFileName[it.fileName] != null, displayName = localByFileName[it.fileName]?.displayName, isOnServer = true)
            })
        }

        val projected = matched.flatMap { it.packages }.filter { it.isInProject }

        // Entries whose file name matches no in-project package; the first entry per file name is
        // kept.
        val orphans = local.filterNot { entry -> projected.any { it.fileName == entry.fileName } }.distinctBy(ProjectDbEntry::fileName)
            .map { entry ->
                val id = -(abs(entry.fileName.hashCode()) + 1) // negative synthetic id
                MapPackage(id, entry.displayName, true, null, null, entry.fileName, emptyList())
                    .copy(isInstalled = _localFileNames.contains(entry.fileName), isInProject = true, displayName = entry.displayName, isOnServer = false)
            }
        // Orphans are published separately; the returned list never contains them.
        _missingOnServerPackages.value = orphans
        return matched
    }
}
