/*
 * Lazily builds one shared TordaFenApi, whose OkHttp client carries two interceptors that get
 * AuthStore, and caches it. Callers go through api(), which builds it on the first call and
 * returns the cached instance after that.
 */
package app.tordafen.data.api

import android.content.Context
import app.tordafen.data.auth.AuthStore
import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.kotlinx.serialization.asConverterFactory

object RetrofitClient {

    /** System property with the backend's base URL (ending in `/`), read by TokenRefreshInterceptor too. */
    const val BASE_URL_PROPERTY = "tordafen.api.baseUrl"

    /**
     * Volatile, so a thread that reads this outside the lock sees a fully built instance.
     */
    @Volatile private var apiInstance: TordaFenApi? = null

    private val json = Json {
        // Extra fields from the server are skipped instead of failing decoding.
        ignoreUnknownKeys = true
        isLenient = true
    }

    fun api(ctx: Context): TordaFenApi =
        apiInstance ?: synchronized(this) {
            // The second check inside the lock stops two racing callers from each building a
            // client.
            apiInstance ?: build(ctx.applicationContext).also { apiInstance = it }
        }

    private fun build(ctx: Context): TordaFenApi {
        val auth = AuthStore.get(ctx)

        // Interceptors run in the order they are added, so the refresh interceptor wraps the auth
        // one.
        val ok = OkHttpClient.Builder()
            .addInterceptor(TokenRefreshInterceptor(auth)) // outermost
            .addInterceptor(AuthInterceptor(auth))
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .build()

        // The property is read only at build time, so later changes never reach the cached
        // instance.
        return Retrofit.Builder()
            .baseUrl(System.getProperty(BASE_URL_PROPERTY) ?: "https://app.example/api/")
            .client(ok)
            .addConverterFactory(json.asConverterFactory("application/json".toMediaType()))
            .build()
            .create(TordaFenApi::class.java)
    }
}
