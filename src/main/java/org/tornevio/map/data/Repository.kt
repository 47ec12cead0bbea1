/*
 * Fetches the map projects and rebuilds ProductCatalog.packagesById from their packages.
 */
package org.tornevio.map.data

import org.tornevio.map.model.MapProject
import org.tornevio.map.purchase.ProductCatalog
import retrofit2.await

class Repository(val api: RetrofitApiService) {
    suspend fun getAllProjects(): List<MapProject> {
        // If await throws, the catalog is never cleared.
        val projects: List<MapProject> = api.getMapProjects().await()
        // Rebuild catalog from fresh data
        ProductCatalog.packagesById.clear()
        // When package ids repeat, the last one stored wins.
        projects.flatMap { it.packages }.forEach { ProductCatalog.packagesById[it.id] = it }
        return projects
    }
}
