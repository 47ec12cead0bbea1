/*
 * Hosts the app's Compose navigation graph, which runs from a welcome screen and a file picker
 * into a catalog of countries, projects and presets and on to package management. onCreate builds
 * one Retrofit API client and shares it between two repositories. Those repositories feed a
 * DownloadViewModel and a MapCatalogViewModel, which share one BillingInfoProvider. A long-running
 * effect watches the download list and promotes a package's pending version to its installed
 * version once the download is Completed. After setting the content, onCreate asks for runtime
 * permissions: notifications first on Android 13 and later, then fine location behind a one-time
 * disclosure dialog.
 */
package org.tornevio.map

import android.Manifest
import android.app.AlertDialog
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.runtime.collectAsState
import androidx.core.content.ContextCompat
import androidx.core.content.edit
import androidx.core.view.WindowCompat
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import kotlinx.coroutines.flow.collectLatest
import java.io.File
import org.tornevio.map.data.InstalledPackageStore
import org.tornevio.map.data.MapCatalogRepository
import org.tornevio.map.data.Repository
import org.tornevio.map.data.RetrofitApiService
import org.tornevio.map.download.DownloadComponents
import org.tornevio.map.download.DownloadStatus
import org.tornevio.map.ui.catalog.MapCatalogViewModel
import org.tornevio.map.ui.catalog.MapCatalogViewModelFactory
import org.tornevio.map.ui.catalog.PresetDetailScreen
import org.tornevio.map.ui.catalog.ProjectsScreen
import org.tornevio.map.ui.downloads.DownloadViewModel
import org.tornevio.map.ui.downloads.DownloadViewModelFactory
import org.tornevio.map.ui.downloads.apiBaseUrl
import org.tornevio.map.ui.theme.TornevioTheme
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory

class MainActivity : ComponentActivity() {
    /**
     * Handles the result of the location request. Only the ACCESS_FINE_LOCATION entry decides
     * which toast is shown, and because the check is `== true`, a missing entry counts as denied.
     */
    val requestPermissionLauncher =
        registerForActivityResult(
            ActivityResultContracts.RequestMultiplePermissions()
        ) { permissions ->
            if (permissions[Manifest.permission.ACCESS_FINE_LOCATION] == true) {
                Toast.makeText(this, getString(R.string.toast_location_permissions_granted), Toast.LENGTH_SHORT).show()
            } else {
                Toast.makeText(this, getString(R.string.toast_location_permissions_denied), Toast.LENGTH_SHORT).show()
            }
        }

    companion object {
        /**
         * Runs when the MainActivity class is initialized, before any instance exists. A failed
         * link is only printed, so the activity still starts without the native library.
         */
        init {
            try {
                System.loadLibrary("main")
            } catch (e: UnsatisfiedLinkError) {
                e.message
                e.printStackTrace()
            }
        }
    }

    // Shows an error dialog when a launched map reports failure (result code 1)
    val mapLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == 1) {
            // The extra may be absent; a null path falls through to an empty map name below.
            val projectFile = result.data?.getStringExtra("project_file")
            // Check if Activity is already finishing before showing the dialog
            if (!isFinishing) {
                // Example: "/data/maps/berlin.tornevio" gives "Berlin". A missing extra gives an
                // empty name in the message.
                val mapName = if (projectFile != null) {
                    // Only the last path segment is used, so the directory never shows in the
                    // dialog, and only the first character is capitalized.
                    File(projectFile).name.removeSuffix(".tornevio").let { name ->
                        name.replaceFirstChar { if (it.isLowerCase()) it.titlecase() else it.toString() }
                    }
                } else {
                    ""
                }

                // The map name fills the format argument of the failure message; the dialog is
                // bound to this activity, which is why the finishing check guards it.
                AlertDialog.Builder(this)
                    .setTitle(R.string.map_failed_title)
                    .setMessage(getString(R.string.map_failed_message, mapName))
                    .setPositiveButton(android.R.string.ok) { dialog, _ ->
                        dialog.dismiss()
                    }
                    .show()
            }
        }
    }

    // The system runs one permission request at a time and cancels a second one, so a location
    // request made while the notification request is open waits for its result.
    private var askLocationAfterNotifications = false

    /**
     * Handles the notification request and then starts the location request if onCreate deferred
     * it. Below Android 13 this launcher is never launched, because onCreate only asks on TIRAMISU
     * and later.
     */
    val notificationPermissionLauncher =
        registerForActivityResult(
            ActivityResultContracts.RequestPermission()
        ) { isGranted ->
            if (!isGranted && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                Toast.makeText(this, R.string.toast_notification_permission_denied, Toast.LENGTH_SHORT).show()
            }
            // The flag is set only on the path where the disclosure was already shown and a
            // notification request is open, so this is the only place that deferred request
            // starts.
            if (askLocationAfterNotifications) requestPermissionLauncher.launch(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION))
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

    // The application context is used for the long-lived objects below, such as the repositories,
    // the downloader and the view model factories, so they do not hold on to the activity.
    val appCtx = this.applicationContext
    val billingInfoProvider = BillingInfoProvider()

// The window draws edge to edge, and the Box below pads by the safeDrawing insets so content stays
// clear of system bars and cutouts.
WindowCompat.setDecorFitsSystemWindows(window, false)
setContent {
    TornevioTheme(false) {
        Box(modifier = Modifier.fillMaxSize().windowInsetsPadding(WindowInsets.safeDrawing)) {
                val navController = rememberNavController()
                val rootDir = filesDir
                // Remembered so the client is built once per composition. The base URL comes from
                // apiBaseUrl with the given fallback, and the Moshi KotlinJsonAdapterFactory maps
                // Kotlin classes through reflection.
                val api = remember {
                    Retrofit.Builder()
                        .baseUrl(apiBaseUrl(appCtx, "https://api.mapcatalog.example/"))
                        .client(RetrofitApiService.httpClient)
                        .addConverterFactory(MoshiConverterFactory.create(Moshi.Builder().add(KotlinJsonAdapterFactory()).build()))
                        .build()
                        .create(RetrofitApiService::class.java)
                }
    val repository = remember { Repository(api) }
    val mapRepository = remember { MapCatalogRepository(api) }
    val downloader = remember { DownloadComponents.downloader(appCtx) }
                // Kept outside the NavHost, so it survives leaving and re-entering the "countries"
                // route while this composition lives. Recreating the activity resets it.
                var countriesLoaded = remember { mutableStateOf(false) }

    // The factories are used only when the activity's ViewModelStore has no instance yet; existing
    // view models survive configuration changes.
    val downloadVm: DownloadViewModel = viewModel(factory = DownloadViewModelFactory(appCtx, repository, downloader, billingInfoProvider))
    val mapVm: MapCatalogViewModel = viewModel(factory = MapCatalogViewModelFactory(mapRepository, billingInfoProvider))
    
    // Promote pending package versions to installed once their downloads complete
    val installedStore = remember { InstalledPackageStore(appCtx) }
    // Keyed on Unit, so the collection starts once per composition and runs until the composition
    // leaves.
    LaunchedEffect(Unit) {
        downloadVm.downloadsFlow.collectLatest { downloads ->
            // Check for completed downloads that have a pending version
            downloads.forEach { download ->
                if (download.status == DownloadStatus.Completed) {
                    // Downloads whose packageId is not an integer are skipped.
                    val packageId = download.packageId.toIntOrNull() ?: return@forEach
                    val prefs = installedStore.prefs
                    // A value of -1 means no pending version. For example, pending version 3 for
                    // package 42 writes package_version_42 = 3 and then removes the pending key,
                    // so later emissions of the same completed download change nothing.
                    val pendingVersion = prefs.getInt(InstalledPackageStore.pendingKey(packageId), -1)
                    
                    if (pendingVersion >= 0) {
                        // Download completed, update installed version
                        prefs.edit { putInt("package_version_$packageId", pendingVersion) }
                        prefs.edit { remove(InstalledPackageStore.pendingKey(packageId)) }
                    }
                }
            }
        }
    }

// The start destination is "welcome"; every other route is reached through navigate calls from the
// screens below.
NavHost(navController = navController, startDestination = "welcome") {
            composable("welcome") {
                    WelcomeScreen(
                        onContinue = {
                            navController.navigate("filepicker")
                        }
                    )
            }
            composable("docs") {
                DocumentationScreen(navController)
            }
            composable("filepicker") {
                FilePickerScreen(
                    directory = rootDir,
                    onOpenDownloads = {
                        navController.navigate("countries") // next screen
                    },
                    onOpenDocs = {
                        navController.navigate("docs")
                    }
                )
            }
            composable("countries") {
                // The flag makes downloadVm.loadProjects run only on the first visit to this
                // route, not each time the user comes back to it.
                LaunchedEffect(Unit){
                    if (!countriesLoaded.value) {
                        downloadVm.loadProjects()
                        countriesLoaded.value = true
                    }
                }
                val countries by mapVm.countries.collectAsState()
                val isLoading by mapVm.loading.collectAsState()
                val error by mapVm.error.collectAsState()

                CountriesScreen(
                    countries = countries,
                    loading = isLoading,
                    error = error,
                    onRetry = { mapVm.refreshCatalog() },
                    onSelectCountry = { country -> navController.navigate("projects/${Uri.encode(country.name)}") },
                    onBack = { navController.navigate("docs") }
                )
            }
            composable("projects/{country}") { backStackEntry ->
                val encoded = backStackEntry.arguments?.getString("country") ?: ""
                val country = Uri.decode(encoded)
                // Read from the flow's current value rather than collected; the lookup yields null
                // when no country has this exact name.
                val countryPresets = mapVm.countries.value.find { it.name == country }
                val isLoading by mapVm.loading.collectAsState()
                val downloads by downloadVm.downloadsFlow.collectAsState()
                // Keys go through Int and back to String at the call, so "007" becomes "7".
                // Non-numeric ids are dropped, and for duplicate ids toMap keeps the last
                // download.
                val downloadsById = remember(downloads) { downloads.mapNotNull { it.packageId.toIntOrNull()?.let { id -> id to it } }.toMap() }
                ProjectsScreen(
                    countryName = country,
                    country = countryPresets,
                    loading = isLoading,
                    downloadsByPackageId = downloadsById.mapKeys { it.key.toString() },
                    installedStore = installedStore,
                    onSelectProject = { project -> navController.navigate("presets/${project.projectId}") },
                    onSelectPreset = { projectId: String, presetId: String ->
                        navController.navigate("preset/$projectId/$presetId")
                    },
                    onBack = { navController.popBackStack() },
                    onGoToMain = { navController.navigate("docs") }
                )
            }
            composable("presets/{projectId}") { backStackEntry ->
                val projectId = backStackEntry.arguments?.getString("projectId")?.toIntOrNull() ?: -1
                val project = mapVm.findProject(projectId)
                val isLoading by mapVm.loading.collectAsState()
                val downloads by downloadVm.downloadsFlow.collectAsState()
                val projectDownloads = remember(downloads) { downloads.mapNotNull { it.packageId.toIntOrNull()?.let { id -> id to it } }.toMap() }
                
                PresetsScreen(
                    project = project,
                    loading = isLoading,
                    downloadsByPackageId = projectDownloads.mapKeys { it.key.toString() },
                    installedStore = installedStore,
                    onSelectPreset = { preset ->
                        navController.navigate("preset/$projectId/${preset.presetId}")
                    },
                    onBack = { navController.popBackStack() },
                    onGoToMain = { navController.navigate("docs") }
                )
            }
            composable("preset/{projectId}/{presetId}") { backStackEntry ->
                val projectId = backStackEntry.arguments?.getString("projectId")?.toIntOrNull() ?: -1
                val presetId = backStackEntry.arguments?.getString("presetId")?.toIntOrNull() ?: -1
                // If either id fails to parse, the destination renders nothing.
                if (projectId != -1 && presetId != -1) {
                    PresetDetailScreen(projectId, presetId, mapVm, downloadVm, onManagePackage = { packageId: Int -> navController.navigate("manage_package/$packageId") }, onBack = { navController.popBackStack() })
                }
            }
            // As above, an unparsable package id leaves the screen empty.
            composable("manage_package/{id}") {
                val id = it.arguments?.getString("id")?.toIntOrNull() ?: -1
                if (id != -1) {
                    PackageManageScreen(navController, id, downloadVm)
                }
            }
    }
        }
}
}

         // This permission flow runs after setContent in onCreate, on every creation of the
         // activity.
         val prefs = getSharedPreferences("app_preferences", MODE_PRIVATE)

        val disclosureShown = prefs.getBoolean(
            "location_disclosure_shown", false
        )

        // True only on Android 13 and later while POST_NOTIFICATIONS is not yet granted.
        val askNotifications = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        if (askNotifications) {
            notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
        }

        // When location is already granted, onCreate stops here, though a notification request
        // launched above stays open.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            Toast.makeText(this, getString(R.string.toast_location_permissions_already), Toast.LENGTH_SHORT).show()
            return
        }

        // Once the disclosure has been accepted before, the dialog is skipped. The location
        // request is deferred if a notification request is open, since the system would cancel a
        // second concurrent request.
        if (disclosureShown) {
            if (askNotifications) askLocationAfterNotifications = true
            else requestPermissionLauncher.launch(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION))
            return
        }

        // Check if Activity is already finishing before showing permission dialog
        if (isFinishing) return

        // The disclosure flag is saved only on Continue, so cancelling shows this dialog again the
        // next time onCreate runs.
        AlertDialog.Builder(this)
            .setTitle("Location Access")
            .setMessage(getString(R.string.location_disclosure_message, getString(R.string.app_name)))
            .setPositiveButton("Continue") { dialog, _ ->
                prefs.edit { putBoolean("location_disclosure_shown", true) }
                dialog.dismiss()
                requestPermissionLauncher.launch(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION))
            }
            .setNegativeButton(android.R.string.cancel) { dialog, _ ->
                dialog.dismiss()
            }
            .show()
    }
}
