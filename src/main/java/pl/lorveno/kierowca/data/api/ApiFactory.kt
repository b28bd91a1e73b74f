package pl.lorveno.kierowca.data.api

import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

const val DRIVER_APP_VERSION_HEADER = "X-Driver-App-Version"

/**
 * header() replaces any earlier value of this name, so the version is never sent twice.
 */
fun Request.withDriverAppVersion(appVersion: String): Request {
    return newBuilder()
        .header(DRIVER_APP_VERSION_HEADER, appVersion)
        .build()
}

object ApiFactory {
    /** Points the app at another backend, e.g. the stand-in one that tests start on this machine. */
    const val BASE_URL_PROPERTY = "kierowca.apiBaseUrl"

    /**
     * The base URL calls go to: the system property when set, the company's server otherwise. It is
     * read each time, so an API built after the property changes uses the new value.
     */
    val baseUrl: String
        get() = System.getProperty(BASE_URL_PROPERTY)?.takeIf { it.isNotBlank() }
            ?: "https://api.transport-company.example/api/"

    fun mobileDriverApi(): MobileDriverApi {
        val logging = HttpLoggingInterceptor().apply {
            level = HttpLoggingInterceptor.Level.NONE
        }

        // Interceptors run in the order they are added, so the logging interceptor sees the
        // version header.
        val okHttp = OkHttpClient.Builder()
            // Tags every request with the app version so the backend can identify the client build.
            .addInterceptor(Interceptor { chain ->
                chain.proceed(chain.request().withDriverAppVersion("1.0.80"))
            })
            .addInterceptor(logging)
            .build()

        // Endpoint paths have no leading slash, so they resolve under the /api/ segment.
        return Retrofit.Builder()
            .baseUrl(baseUrl)
            .client(okHttp)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(MobileDriverApi::class.java)
    }
}
