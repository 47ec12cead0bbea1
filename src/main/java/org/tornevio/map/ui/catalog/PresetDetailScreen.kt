/*
 * Shows one preset's packages and holds the helpers that page relies on. PresetDetailScreen
 * recomputes, on each composition, which visible packages are active, missing, installed or
 * outdated. It draws on the catalog, the download rows, Play ownership and the files in filesDir.
 * It keeps the page's editable state across recompositions and hands all of it by position to
 * PresetDetailScreenContent. PackageRow draws a single package, isPackageInstalled is the file
 * check behind the installed flags, and ensureProjectFile suspends until a missing project file
 * has been fetched.
 */
package org.tornevio.map.ui.catalog

import android.content.Context
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import java.io.File
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.tornevio.map.R
import org.tornevio.map.data.InstalledPackageStore
import org.tornevio.map.download.DownloadEntity
import org.tornevio.map.download.DownloadStatus
import org.tornevio.map.model.MapCatalogPackage
import org.tornevio.map.model.isPremium
import org.tornevio.map.model.visiblePackages
import org.tornevio.map.purchase.PlayOwnershipStatus
import org.tornevio.map.ui.downloads.DownloadProgressBar
import org.tornevio.map.ui.downloads.DownloadViewModel
import org.tornevio.map.ui.downloads.apiBaseUrl
import org.tornevio.map.ui.downloads.downloadProjectWithProgress

/**
 * Route "preset/{projectId}/{presetId}": the state [PresetDetailScreenContent] draws, derived on each
 * composition; the bottom bar opens a package's own page.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PresetDetailScreen(
    projectId: Int,
    presetId: Int,
    mapVm: MapCatalogViewModel,
    downloadVm: DownloadViewModel,
    onManagePackage: (Int) -> Unit,
    onBack: () -> Unit,
) {
    val context = LocalContext.current
    val filesDir = context.filesDir
    val store = downloadVm.installedStore
    // Read so that the screen recomposes when the catalog arrives.
    mapVm.countries.collectAsState().value
    // Null while the catalog is not loaded or when either id is unknown; then no package is
    // visible and the title is blank.
    val preset = mapVm.findProject(projectId)?.presets?.firstOrNull { it.presetId == presetId }
    val visible = preset?.let { visiblePackages(it) } ?: emptyList()
    // Rows are keyed by numeric package id, e.g. "101" becomes 101; a row whose id is not a number
    // is dropped.
    val downloadsById = downloadVm.downloadsFlow.collectAsState().value
        .mapNotNull { d -> d.packageId.toIntOrNull()?.let { it to d } }.toMap()
    // Idle counts as active just like Downloading, the same rule derivePresetStatus uses; Paused,
    // Failed and Completed rows are left out.
    val active = visible.mapNotNullTo(ArrayList()) { p ->
        downloadsById[p.packageId]?.takeIf { it.status == DownloadStatus.Downloading || it.status == DownloadStatus.Idle }
    }
    // One active row with an unknown total makes the sum unknown, e.g. totals 100 and 200 give
    // 300, but 100 and null give null.
    val totalBytes = if (active.any { it.totalBytes == null }) null else active.sumOf { it.totalBytes ?: 0L }
    val productId = { p: MapCatalogPackage -> p.price?.get("google_play")?.product_id }
    val owned = downloadVm.playOwnershipStatuses.collectAsState().value
    val premium = visible.filter { isPremium(it) }
    // A premium package with no Play product id makes the configuration invalid, which also keeps
    // idle false.
    val invalidPremiumConfig = premium.any { productId(it).isNullOrBlank() }
    // True only when at least one premium package exists and every one maps to OWNED; UNKNOWN,
    // NOT_OWNED or no entry counts as not owned.
    val isPremiumOwned = premium.isNotEmpty() && premium.all { owned[productId(it)] == PlayOwnershipStatus.OWNED }
    val installed = visible.filter { isPackageInstalled(it, store, filesDir) }
    // The exact complement of installed, decided by the same file check.
    val missing = visible.filterNotTo(ArrayList()) { isPackageInstalled(it, store, filesDir) }
    // A missing catalog version and a missing stored version both read as -1, so neither alone
    // flags an update; catalog 3 against stored 2 does.
    val updates = installed.filter { (it.packageVersion ?: -1) > store.prefs.getInt("package_version_${it.packageId}", -1) }
    // Idle means nothing is downloading and the premium setup is valid.
    val idle = !invalidPremiumConfig && active.isEmpty()
    // Seeded with the current value so the first frame is already right; the collector restarts
    // only when mapVm changes.
    val loading = remember { mutableStateOf(mapVm.loading.value) }
    LaunchedEffect(mapVm) { mapVm.loading.collect { loading.value = it } }
    // These survive recomposition; ensureProjectFile writes projectFileName and actionError
    // through the content it is passed to.
    val projectFileName = remember { mutableStateOf("") }
    val accessCode = remember { mutableStateOf("") }
    val actionError = remember { mutableStateOf<String?>(null) }
    val forceCodeEntry = remember { mutableStateOf(false) }
    val playTokens = remember { mutableStateOf(emptyMap<String, String>()) }
    val playStatuses = remember { mutableStateOf(emptyMap<String, String>()) }
    val scope = rememberCoroutineScope()
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(preset?.presetTitle ?: "") },
                navigationIcon = {
                    IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null) }
                },
            )
        },
        bottomBar = {
            Row(Modifier.horizontalScroll(rememberScrollState())) {
                // One button per visible package, so hidden packages cannot be opened from here.
                for (p in visible) TextButton(onClick = { onManagePackage(p.packageId) }) { Text("Manage ${p.packageName}") }
            }
        },
    ) { padding ->
        // No store prices in this build (null price text) and no Stripe code entered (false).
        PresetDetailScreenContent(
            preset, null, premium.isNotEmpty(), invalidPremiumConfig, active, active.sumOf { it.downloadedBytes },
            totalBytes, missing.isNotEmpty(), scope, downloadVm, projectId, projectFileName, context, false, store,
            presetId, mapVm, playTokens, playStatuses, missing, idle, updates.isNotEmpty(), isPremiumOwned,
            installed.isNotEmpty(), visible, active.isEmpty(), loading, accessCode, actionError, forceCodeEntry,
            updates, idle, downloadsById, filesDir, updates.map { it.packageId }.toSet(),
        ).invoke(padding, currentComposer, 0)
    }
}

/** One package: name, state, progress while downloading or paused, and a button per given control. */
@Composable
fun PackageRow(
    mcp: MapCatalogPackage,
    entity: DownloadEntity?,
    installed: Boolean,
    hasUpdate: Boolean,
    onPause: (() -> Unit)?,
    onResume: (() -> Unit)?,
    onRetry: (() -> Unit)?,
    onCancel: (() -> Unit)?,
) {
    // The label follows the download row first; Completed or no row falls back to the file check
    // and then the update flag.
    Column {
        Text(mcp.packageName, style = MaterialTheme.typography.bodyLarge)
        val state = when (entity?.status) {
            DownloadStatus.Downloading, DownloadStatus.Idle -> "Downloading"
            DownloadStatus.Paused -> "Paused"
            DownloadStatus.Failed -> "Failed"
            else -> if (!installed) "Not installed" else if (hasUpdate) "Update available" else "Installed"
        }
        Text(state, style = MaterialTheme.typography.bodySmall)
        // Progress shows only for Downloading or Paused, so an Idle row is labelled "Downloading"
        // without a bar.
        if (entity != null && (entity.status == DownloadStatus.Downloading || entity.status == DownloadStatus.Paused)) {
            DownloadProgressBar(entity.downloadedBytes, entity.totalBytes)
        }
        // A button appears only for each control whose callback is non-null.
        Row {
            onPause?.let { TextButton(onClick = it, content = ComposableSingletonsPresetDetailScreen.lambda_13) }
            onResume?.let { TextButton(onClick = it, content = ComposableSingletonsPresetDetailScreen.lambda_14) }
            onRetry?.let { TextButton(onClick = it, content = ComposableSingletonsPresetDetailScreen.lambda_15) }
            onCancel?.let { TextButton(onClick = it, content = ComposableSingletonsPresetDetailScreen.lambda_16) }
        }
    }
}

/** A package counts as installed when its file is in filesDir; the store is not consulted. */
fun isPackageInstalled(mcp: MapCatalogPackage, store: InstalledPackageStore, filesDir: File): Boolean =
    File(filesDir, mcp.fileName).exists()

/**
 * Makes sure the project file is in filesDir, fetching it through its open-package ticket when it is
 * missing. False, with the reason in actionError, when the name is unknown or the fetch fails.
 */
suspend fun ensureProjectFile(
    vm: DownloadViewModel,
    projectId: Int,
    context: Context,
    actionError: MutableState<String?>,
    projectFileName: MutableState<String>,
): Boolean {
    val name = vm.getProjectFileName(projectId)
    if (name == null) {
        actionError.value = "Project file unknown."
        return false
    }
    projectFileName.value = name
    // An existing file returns at once, before any request is made.
    if (File(context.filesDir, name).exists()) return true
    val request = Request.Builder().url(apiBaseUrl(context).trimEnd('/') + "/request_open_package/$projectId").build()
    // The deferred turns the completion callback into a value the caller can await.
    val done = CompletableDeferred<Pair<Boolean, String?>>()
    // The ticket request blocks, so it runs off the main thread; onDone completes [done].
    withContext(Dispatchers.IO) {
        downloadProjectWithProgress(request, projectId, name, context, { _, _ -> }) { ok, msg -> done.complete(ok to msg) }
    }
    // Suspends until the callback has completed the deferred.
    val (ok, msg) = done.await()
    // The server's message wins; the generic download-failed text is used only when there is none.
    if (!ok) actionError.value = msg ?: context.getString(R.string.error_download_failed)
    return ok
}
