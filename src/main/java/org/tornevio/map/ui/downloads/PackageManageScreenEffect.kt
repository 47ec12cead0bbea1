package org.tornevio.map.ui.downloads

import kotlinx.coroutines.CoroutineScope

// Effect started by the package screen; it performs no work
fun PackageManageScreenEffect(mapPackageId: Int): suspend CoroutineScope.() -> Unit = {
}
