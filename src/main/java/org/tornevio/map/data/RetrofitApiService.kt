/*
 * Declares the Retrofit endpoints for the project list, the v2 catalog and package downloads by
 * numeric id. Each returns a Call that has not been executed. The companion shares one
 * OkHttpClient built on first access.
 */
package org.tornevio.map.data

import okhttp3.ResponseBody
import org.tornevio.map.model.MapCatalogCountry
import org.tornevio.map.model.MapProject
import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Path

interface RetrofitApiService {

    @GET("list_maps")
    fun getMapProjects(): Call<List<MapProject>>

    @GET("v2/list_maps")
    fun getMapCatalogV2(): Call<List<MapCatalogCountry>>

    /**
     * auth is sent unchanged as the Authorization header value.
     */
    @GET("request_package_stripe/{id}")
    fun getProtectedPackage(@Path("id") id: Int, @Header("Authorization") auth: String): Call<ResponseBody>

    @GET("request_open_package/{id}")
    fun getOpenPackage(@Path("id") id: Int): Call<ResponseBody>

    companion object {
        // OkHttp client, created lazily on first use.
        val httpClient: okhttp3.OkHttpClient by kotlin.lazy {
            // These timeouts limit each connect, read or write wait, not the total call duration.
            okhttp3.OkHttpClient.Builder()
                .connectTimeout(30, java.util.concurrent.TimeUnit.SECONDS)
                .readTimeout(120, java.util.concurrent.TimeUnit.SECONDS)
                .writeTimeout(60, java.util.concurrent.TimeUnit.SECONDS)
                .build()
        }
    }
}
