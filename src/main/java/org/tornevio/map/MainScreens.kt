/*
 * Jetpack Compose screens for a map-package app: catalog screens for countries, projects and
 * presets, a documentation viewer, a local file list, a welcome screen, and a package management
 * screen that picks between delete, download and premium paths. Most screens are shells around
 * Scaffold or Column that take data and callbacks and pass layout to content composables from the
 * ui packages. DocumentationScreen switches on DocsViewModel.state to show a spinner, the
 * contents, a page or an error. PackageManageScreen finds its package in
 * DownloadViewModel.projects, reads that package's download status and passes it to
 * DownloadSection. Dialog flags and download messages are held with remember and passed down as
 * values and setter callbacks.
 */
package org.tornevio.map

import android.util.Log
import android.widget.Toast
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.ExperimentalAnimationApi
import androidx.compose.animation.fadeIn
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import org.tornevio.map.data.InstalledPackageStore
import org.tornevio.map.docs.DocLocalImage
import org.tornevio.map.docs.DocRow
import org.tornevio.map.docs.DocsState
import org.tornevio.map.docs.DocsViewModel
import org.tornevio.map.model.MapCatalogCountry
import org.tornevio.map.model.MapCatalogPackage
import org.tornevio.map.model.MapCatalogPreset
import org.tornevio.map.model.MapCatalogProject
import org.tornevio.map.model.MapPackage
import org.tornevio.map.model.getDisplayPriceText
import org.tornevio.map.download.DownloadEntity
import org.tornevio.map.ui.catalog.CountriesScreenContent
import org.tornevio.map.ui.catalog.ProjectDetailContent
import org.tornevio.map.ui.downloads.ConfirmDeleteAction
import org.tornevio.map.ui.downloads.DownloadPackageAction
import org.tornevio.map.ui.downloads.DownloadProgressBar
import org.tornevio.map.ui.downloads.DownloadViewModel
import java.io.File
import java.io.FileFilter

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CountriesScreen(
    countries: List<MapCatalogCountry>,
    loading: Boolean,
    error: String?,
    onRetry: () -> Unit,
    onSelectCountry: (MapCatalogCountry) -> Unit,
    onBack: () -> Unit
) {
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Countries") },
                navigationIcon = { TextButton(onClick = onBack) { Text("Back") } }
            )
        }
    ) { inner ->
        CountriesScreenContent(loading, error, onRetry, countries, onSelectCountry).invoke(inner, currentComposer, 0)
    }
}

@Composable
fun DeleteDialog(
    mp: MapPackage,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit
) {
    // Both buttons only report the choice through the callbacks. The dialog does not hide itself,
    // so the caller must clear its own flag in onDismiss and onConfirm, or the dialog stays on
    // screen.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            Button(onClick = onConfirm) { Text("Delete") }
        },
        dismissButton = {
            Button(onClick = onDismiss) { Text("Cancel") }
        },
        icon = { Icon(Icons.Default.Delete, contentDescription = null) },
        title = { Text(mp.name) }
    )
}

@Composable
fun DocPageView(title: String, rows: List<DocRow>, onBack: () -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(16.dp)
    ) {
        Text(title, fontSize = MaterialTheme.typography.headlineSmall.fontSize, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(10.dp))
        Button(onClick = onBack, colors = ButtonDefaults.buttonColors()) { Text("Back") }
        Spacer(Modifier.height(16.dp))
        // Each row kind gets its own layout, and the when has no else branch. A new DocRow subtype
        // therefore has to be added here as well.
        LazyColumn(verticalArrangement = Arrangement.spacedBy(12.dp)) {
            items(rows) { row ->
                when (row) {
                    is DocRow.Heading -> {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // The heading level picks both the icon and the size. Level 1 gives
                            // the Info icon at 22sp, level 2 the Star icon at 20sp, and level 3 or
                            // any other value the Star icon at 18sp.
                            val icon = if (row.level == 1) Icons.Default.Info else Icons.Default.Star
                            Icon(icon, contentDescription = null)
                            Spacer(Modifier.width(8.dp))
                            val size = when (row.level) { 1 -> 22; 2 -> 20; else -> 18 }
                            Text(row.text, fontSize = size.sp, fontWeight = FontWeight.Bold)
                        }
                    }
                    is DocRow.Paragraph -> {
                        Column {
                            // The html field is shown as plain text, so any markup in it appears
                            // literally on screen. The images listed for the paragraph are stacked
                            // below it, 8dp apart.
                            Text(row.html)
                            if (row.images.isNotEmpty()) {
                                Spacer(Modifier.height(6.dp))
                                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                                    for (src in row.images) {
                                        DocLocalImage(src = src)
                                    }
                                }
                            }
                        }
                    }
                    is DocRow.Blockquote -> {
                        // Plotline blockquotes take a different background color from ordinary
                        // quotes. The text inside is inset by 12dp.
                        val bg = if (row.isPlotline) Color(0xFFFFF7E6) else Color(0xFFF2F2F2)
                        Surface(color = bg, shape = MaterialTheme.shapes.medium) {
                            Text(
                                text = row.html,
                                modifier = Modifier.padding(12.dp)
                            )
                        }
                    }
                    is DocRow.ListItem -> {
                        // The ordered flag only chooses between two prefix characters. No
                        // numbering is computed.
                        Text((if (row.ordered) "• " else "– ") + row.html)
                    }
                    is DocRow.Image -> {
                        // The width from the row is passed on, so the image size can vary from row
                        // to row.
                        DocLocalImage(src = row.src, width = row.width)
                    }
                    is DocRow.PlotlineSheet -> {
                        Surface(
                            tonalElevation = 2.dp,
                            shape = MaterialTheme.shapes.medium,
                            color = Color(0xFFF5F5F5),
                            modifier = Modifier.fillMaxWidth()
                        ) {
                            Column(Modifier.padding(12.dp)) {
                                // When linespacing is set, it scales the font size, not the line
                                // height. For example, if bodyMedium is 14sp and linespacing is
                                // 1.5, the text is drawn at 21sp. A null linespacing keeps the
                                // bodyMedium size.
                                Text(
                                    row.html,
                                    fontSize = (row.linespacing?.let { v ->
                                        (MaterialTheme.typography.bodyMedium.fontSize.value * v).sp
                                    } ?: MaterialTheme.typography.bodyMedium.fontSize)
                                )
                                // isNullOrBlank skips the parent line when parent_html is null,
                                // empty or only whitespace.
                                if (!row.parent_html.isNullOrBlank()) {
                                    Spacer(Modifier.height(6.dp))
                                    Text(
                                        text = "Parent: ${row.parent_html}",
                                        fontSize = 14.sp,
                                        fontWeight = FontWeight.SemiBold,
                                        color = Color(0xFF5B2C6F)
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * @brief Displays the documentation table of contents and its pages.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DocumentationScreen(navController: NavHostController) {
    val context = LocalContext.current
    // The factory ignores modelClass and always builds a DocsViewModel from the current context.
    // viewModel() keeps the instance for the ViewModelStoreOwner, so the factory runs only when
    // none exists yet.
    val vm: DocsViewModel = viewModel(
        factory = object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T =
                DocsViewModel(context) as T
        }
    )
    val state by vm.state.collectAsState()

    // This runs when the screen enters composition, not on each recomposition. Loading therefore
    // starts once per visit.
    LaunchedEffect(Unit) { vm.load() }

    Surface(modifier = Modifier.fillMaxSize()) {
        // Binding state to current lets each branch read the subtype's fields after the smart
        // cast, because a delegated property cannot be smart-cast.
        when (val current = state) {
            is DocsState.Loading -> {
                // The spinner has no alignment, so it sits at the Surface's top-left corner.
                CircularProgressIndicator()
            }

            is DocsState.Tiles -> {
                TocView(
                    list = current.tiles,
                    onSelect = { page -> vm.openDoc(page) },
                    onBack = { navController.popBackStack() }
                )
            }

            is DocsState.Doc -> {
                // Back on a page goes to the contents through the view model, not through
                // navigation. Only the Back button in TocView pops the nav stack.
                DocPageView(
                    title = current.page.title,
                    rows = current.page.rows,
                    onBack = { vm.backToTiles() }
                )
            }

            is DocsState.Error -> {
                Column(
                    modifier = Modifier.fillMaxWidth(),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    Text(current.message, color = MaterialTheme.colorScheme.error)
                    // The error view returns to the contents rather than retrying the load.
                    Button(onClick = { vm.backToTiles() }) { Text("Back") }
                }
            }
        }
    }
}

@Composable
fun DownloadSection(
    navController: NavHostController,
    mp: MapPackage,
    vm: DownloadViewModel,
    downloading: Boolean,
    downloaded: Long,
    total: Long?,
    error: String?,
    message: String?,
    onMessage: (String?) -> Unit,
    onError: (String?) -> Unit,
    onShowDeleteDialog: (Boolean) -> Unit
) {
    val ctx = LocalContext.current

    // The order of checks matters. An installed package shows only the delete path, even if it is
    // open or owned. Only packages that are not installed and are open or owned get the download
    // button, and everything else falls through to PremiumDownloadBlock.
    val canDownload = mp.isOpen || mp.isOwned
    val installed = mp.isInstalled

    // Installed packages → delete button + optional error
    if (installed) {
        // This button only asks the parent to show DeleteDialog. The actual deletion happens in
        // the dialog's onConfirm.
        Button(
            onClick = { onShowDeleteDialog(true) },
            colors = ButtonDefaults.buttonColors(
                containerColor = MaterialTheme.colorScheme.error
            )
        ) { Text("Delete") }

        Text(
            "If needed, you can delete the package to download it again.",
            style = MaterialTheme.typography.bodySmall
        )

        if (error != null) Text(error, color = MaterialTheme.colorScheme.error)
        // The early returns keep the three paths apart, so exactly one of them is drawn.
        return
    }

    // Open or owned packages → download flow
    if (canDownload) {
        // Turning the button off while downloading stops a second download of the same package
        // from starting through this button.
        Button(
            enabled = !downloading,
            onClick = {
                onError(null)
                DownloadPackageAction(onMessage, mp, vm, ctx, navController)()
            }
        ) {
            Text(if (downloading) "Downloading…" else "Download")
        }
        if (downloading) {
            // total may be null when the size is not known, and DownloadProgressBar receives it as
            // is.
            DownloadProgressBar(downloaded, total)
        }
        if (error != null) Text(error, color = MaterialTheme.colorScheme.error)
        return
    }

    // Otherwise → premium UI
    PremiumDownloadBlock(
        navController = navController,
        mp = mp,
        vm = vm,
        downloading = downloading,
        downloaded = downloaded,
        total = total,
        error = error,
        message = message,
        onMessage = onMessage,
        onError = onError
    )
}

/**
 * @brief Lists the files of a directory with shortcuts to downloads and documentation.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun FilePickerScreen(
    directory: File,
    onOpenDownloads: () -> Unit,
    onOpenDocs: () -> Unit
) {
    val context = LocalContext.current
    // remember has no key, so the list is read once. Later changes on disk, or a new directory
    // argument, appear only after Sync folder. listFiles returns null when the path is not a readable
    // directory, which gives an empty list.
    val files = remember {
        mutableStateOf(directory.listFiles(FileFilter { it.isFile })?.toList() ?: emptyList())
    }
    // Time of the last file tap
    val lastTap = remember { longArrayOf(0L) }

    // FilePickerScreenContent receives the file list state, the tap-time array and the directory,
    // so its Sync folder action can refill the list. It is invoked with the Scaffold padding.
    Scaffold(
        topBar = { TopAppBar(title = { Text("Maps") }) }
    ) { inner ->
        FilePickerScreenContent(files, context, lastTap, directory, onOpenDocs, onOpenDownloads).invoke(inner)
    }
}

/**
 * Takes the package but draws nothing, so it adds no element to the management column.
 */
@Composable
fun FlavorInfoCard(mp: MapPackage) {
    // No flavor-specific information is shown.
}

@Composable
fun MissingPackageContent(
    onBack: () -> Unit
) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            text = "Package not found.",
            style = MaterialTheme.typography.titleMedium,
            color = MaterialTheme.colorScheme.error
        )
        Spacer(Modifier.height(16.dp))
        OutlinedButton(onClick = onBack) { Text("Back") }
    }
}

@Composable
fun PackageHeader(mp: MapPackage) {
    Column(
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = stringResource(R.string.title_manage_package),
            style = MaterialTheme.typography.headlineMedium
        )
        Text(
            text = stringResource(R.string.label_package_name, mp.name),
            style = MaterialTheme.typography.titleMedium
        )
    }
}

@Composable
fun PackageManageScreen(
    navController: NavHostController,
    packageId: Int,
    vm: DownloadViewModel
) {
    val context = LocalContext.current
    // The list is read with by, so any new projects list recomposes the screen and looks the
    // package up again.
    val list by vm.projects.collectAsState()
    // This keeps playOwnershipStatuses collected while the screen is shown. The returned State is
    // not read here.
    vm.playOwnershipStatuses.collectAsState()

    // The package is found by id across every project's packages, and the first match wins. This
    // is null until projects are loaded or when the id is absent.
    val mp = list.flatMap { it.packages }.firstOrNull { it.id == packageId }

    if (mp == null) {
        // Keyed on packageId, so the warning is logged once per id, not on every recomposition.
        LaunchedEffect(packageId) { Log.w("PackageManageScreen", "Package not found: $packageId") }
        MissingPackageContent { navController.popBackStack() }
        return
    }

    // The MutableState object is kept as a val so it can be handed to ConfirmDeleteAction. The
    // delegated var below reads and writes the same state, so writes from either side show the
    // dialog or hide it.
    val showDeleteDialogState = remember { mutableStateOf(false) }
    var showDeleteDialog by showDeleteDialogState
    var deleteTarget by remember { mutableStateOf<MapPackage?>(null) }
    // Kept as a state object for the same reason, so ConfirmDeleteAction can report delete errors
    // into the text DownloadSection shows.
    val dlErrorState = remember { mutableStateOf<String?>(null) }
    var dlError by dlErrorState
    var dlMessage by remember { mutableStateOf<String?>(null) }

    // Ownership is refreshed for this package each time a different package id is shown.
    LaunchedEffect(mp.id) { vm.refreshOwnershipForPackage(mp.id) }

    val downloadStatuses by vm.downloadStatuses.collectAsState()
    // Statuses are keyed by package id. A missing entry means not downloading, 0 bytes downloaded
    // and an unknown total.
    val status = downloadStatuses[mp.id]
    val downloading = status?.downloading == true
    val downloaded = status?.downloaded ?: 0L
    val total = status?.total

    Surface(
        modifier = Modifier.fillMaxSize(),
        color = MaterialTheme.colorScheme.background
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start
        ) {
            PackageHeader(mp)
            ProjectInfoBlock(mp)
            PriceBlock(mp)
            FlavorInfoCard(mp)
            DownloadSection(
                navController = navController,
                mp = mp,
                vm = vm,
                downloading = downloading,
                downloaded = downloaded,
                total = total,
                error = dlError,
                message = dlMessage,
                onMessage = { dlMessage = it },
                onError = { dlError = it },
                onShowDeleteDialog = { showDeleteDialog = it }
            )
        }
    }

    // The dialog is drawn outside the Surface, after the column, so it overlays the whole screen.
    if (showDeleteDialog) {
        DeleteDialog(
            mp = mp,
            onDismiss = {
                showDeleteDialog = false
            },
            onConfirm = {
                ConfirmDeleteAction(context, mp, vm, navController, showDeleteDialogState, dlErrorState)()
                deleteTarget = null
                showDeleteDialog = false
            }
        )
    }
}

/**
 * @brief Displays premium download progress and status messages.
 */
@Composable
fun PremiumDownloadBlock(
    navController: NavHostController,
    mp: MapPackage,
    vm: DownloadViewModel,
    downloading: Boolean,
    downloaded: Long,
    total: Long?,
    error: String?,
    message: String?,
    onMessage: (String?) -> Unit,
    onError: (String?) -> Unit
) {
    val context = LocalContext.current
    val input = remember { mutableStateOf("") }

    // Progress is drawn only during a download. Any message comes next and then any error, so both
    // can be visible at once.
    if (downloading) {
        DownloadProgressBar(downloaded, total)
    }
    message?.let {
        Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
    error?.let {
        Text(it, color = MaterialTheme.colorScheme.error)
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PresetsScreen(
    project: MapCatalogProject?,
    loading: Boolean,
    downloadsByPackageId: Map<String, DownloadEntity?>,
    installedStore: InstalledPackageStore,
    onSelectPreset: (MapCatalogPreset) -> Unit,
    onGoToMain: () -> Unit,
    onBack: () -> Unit
) {
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(project?.name.orEmpty()) },
                navigationIcon = { TextButton(onClick = onBack) { Text("Back") } }
            )
        }
    ) { inner ->
        // The project's presets, or the spinner while the catalog loads.
        when {
            // A loaded project takes precedence over the loading flag. If the project is null and
            // loading is false, the body stays empty.
            project != null -> ProjectDetailContent(project, downloadsByPackageId, installedStore, onSelectPreset, onGoToMain, Modifier.padding(inner).padding(16.dp))
            loading -> CircularProgressIndicator(Modifier.padding(inner))
        }
    }
}

@Composable
fun PriceBlock(mp: MapPackage) {
    // Open packages never show a price. For others, the line appears only when getDisplayPriceText
    // returns a value.
    if (!mp.isOpen) {
        val price = mp.getDisplayPriceText()
        if (price != null) {
            Text("Price: $price", style = MaterialTheme.typography.bodyLarge)
        }
    }
}

@Composable
fun ProjectInfoBlock(mp: MapPackage) {
    // Displayed when the server no longer provides this package.
    if (!mp.isOnServer) {
        Text(
            text = stringResource(R.string.status_missing_on_server),
            color = MaterialTheme.colorScheme.error
        )
        return
    }
    // Packages outside the project stop here, so displayName is never shown for them.
    if (!mp.isInProject) {
        Text(
            text = stringResource(R.string.status_not_in_project),
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
        return
    }
    // A null or blank displayName gives no line at all, not the label with an empty name.
    if (!mp.displayName.isNullOrBlank()) {
        Text(
            text = stringResource(R.string.status_in_project) + ": " + mp.displayName,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ProjectsScreen(
    title: String?,
    country: MapCatalogCountry?,
    loading: Boolean,
    downloadsByPackageId: Map<Int, Long>,
    installedStore: InstalledPackageStore,
    onSelectProject: (MapCatalogProject) -> Unit,
    onSelectPreset: (MapCatalogProject, MapCatalogPackage) -> Unit,
    onGoToMain: () -> Unit,
    onBack: () -> Unit
) {
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(title.orEmpty()) },
                navigationIcon = { TextButton(onClick = onBack) { Text("Back") } }
            )
        }
    ) { inner ->
        Column(Modifier.padding(inner)) {
            // The body shows only the title text, which is empty when the title is null.
            Text(title.orEmpty())
        }
    }
}

@Composable
fun TocView(list: List<DocRow>, onSelect: (DocRow) -> Unit, onBack: () -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(16.dp)
    ) {
        Text("Documentation", fontSize = MaterialTheme.typography.headlineSmall.fontSize, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(20.dp))
        LazyColumn(verticalArrangement = Arrangement.spacedBy(12.dp)) {
            // Each entry's label is the row's toString(), and a tap hands the whole row to
            // onSelect.
            items(list) { row ->
                TextButton(onClick = { onSelect(row) }) { Text(row.toString()) }
            }
            // Back is the last item of the lazy list, so it scrolls with the entries and is
            // reached after them.
            item {
                OutlinedButton(onClick = onBack) { Text("Back") }
            }
        }
    }
}

@OptIn(ExperimentalAnimationApi::class)
@Composable
fun WelcomeScreen(onContinue: () -> Unit) {
    // Whether the store-unavailable dialog is shown
    var showNoIap by remember { mutableStateOf(false) }
    // This is kept as a MutableState, not a delegated var, because it is passed to
    // WelcomeScreenInfoContent and the dialog buttons, which open and close the help dialog
    // through it.
    val showInfo = remember { mutableStateOf(false) }

    val context = LocalContext.current

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background),
        contentAlignment = Alignment.Center
    ) {
        Column(
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // visible is the constant true, so these three blocks never hide.
            AnimatedVisibility(
                visible = true,
                enter = fadeIn()
            ) {
                Image(
                    painter = painterResource(id = R.drawable.logo),
                    contentDescription = stringResource(R.string.cd_app_logo),
                    contentScale = ContentScale.Fit
                )
            }
            AnimatedVisibility(
                visible = true,
                enter = fadeIn()
            ) {
                Text(stringResource(R.string.app_name), style = MaterialTheme.typography.headlineMedium)
            }
            AnimatedVisibility(
                visible = true,
                enter = fadeIn()
            ) {
                // This lambda is the continue handler passed to WelcomeScreenInfoContent. It
                // checks for the store package before navigating.
                WelcomeScreenInfoContent({
                    // getPackageInfo throws when the package is not installed. runCatching turns
                    // that into false, and the dialog is shown instead of calling onContinue.
                    val storeAvailable = runCatching {
                        context.packageManager.getPackageInfo("com.android.vending", 0)
                    }.isSuccess
                    if (storeAvailable) onContinue() else showNoIap = true
                }, context, showInfo).invoke(this)
            }
        }
    }

    // Blocking modal when the store is unavailable.
    if (showNoIap) {
        // Both OK and dismissing only clear the flag. The user stays on the welcome screen.
        AlertDialog(
            onDismissRequest = {
                showNoIap = false
            },
            confirmButton = {
                Button(onClick = {
                    showNoIap = false
                }) { Text("OK") }
            },
            icon = { Icon(Icons.Default.Warning, contentDescription = null) },
            title = { Text("Play Store/IAP is unavailable on this device.") },
            containerColor = MaterialTheme.colorScheme.surface
        )
    }
    if (showInfo.value) {
        // The confirm and dismiss buttons get the same state, so each of them can close the dialog
        // by writing to it.
        AlertDialog(
            onDismissRequest = { showInfo.value = false },
            confirmButton = { WelcomeScreenInfoConfirmButton(showInfo) },
            dismissButton = { WelcomeScreenInfoDismissButton(showInfo) },
            title = { Text("Need help?") },
            text = { Text("Continue opens your maps. There, Handle Downloads fetches maps from the catalog and Need help? opens the documentation.") }
        )
    }
}

/**
 * Returns true for any file without reading it.
 */
fun verifyFileIfExpectedHashExists(file: File): Boolean = true
