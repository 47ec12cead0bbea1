package org.tornevio.map.ui.downloads

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import org.tornevio.map.BillingInfoProvider
import org.tornevio.map.data.Repository
import org.tornevio.map.download.TornevioDownloader
import org.tornevio.map.model.MapProject

/** How a package download is authorised: open packages need nothing, premium ones a ticket. */
sealed class PackageAuth {
    object Open : PackageAuth()
    object PremiumTicket : PackageAuth()
}

/** The server's answer to a ticket request: where the file can be fetched. */
data class DownloadTicket(val url: String?)

class DownloadViewModelFactory(
    private val appCtx: Context,
    private val repository: Repository,
    private val downloader: TornevioDownloader,
    private val billingInfoProvider: BillingInfoProvider,
) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T =
        DownloadViewModel(appCtx, repository, downloader, billingInfoProvider) as T
}

/** Projects without packages have nothing to download. */
fun List<MapProject>.filterProjects(): List<MapProject> = filter { it.packages.isNotEmpty() }

/** The API's base URL: the `api_base_url` setting of "app_preferences", else [default]. */
fun apiBaseUrl(context: Context, default: String = "https://api.maps-service.example/"): String =
    context.getSharedPreferences("app_preferences", Context.MODE_PRIVATE).getString("api_base_url", null) ?: default
