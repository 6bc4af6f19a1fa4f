/*
 * Builds Retrofit services for the site's API, with Gson turning answers into objects.
 */
package network

import android.os.Handler
import android.os.Looper
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Retrofit for the site's API. Its address is the setting api.base_url (a system property), else the site.
 * Answers reach their callbacks on the main thread, as Retrofit delivers them on Android.
 */
object ApiClient {
    const val BASE_URL_SETTING = "api.base_url"
    const val DEFAULT_BASE_URL = "https://www.comicsite.example/"

    /**
     * Each call builds a new Retrofit and reads the setting at that moment, so the property must
     * be set before a client is created; Retrofit rejects a base address not ending in "/".
     */
    fun <T> create(service: Class<T>): T = Retrofit.Builder()
        .baseUrl(System.getProperty(BASE_URL_SETTING, DEFAULT_BASE_URL))
        .addConverterFactory(GsonConverterFactory.create())
        .callbackExecutor { Handler(Looper.getMainLooper()).post(it) }
        .build()
        .create(service)

    fun billingApi(): BillingApi = create(BillingApi::class.java)
}
