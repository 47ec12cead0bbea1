/*
 * Holds a RetrofitApiService and declares nothing else.
 */
package org.tornevio.map.data

class MapCatalogRepository(val api: RetrofitApiService)
